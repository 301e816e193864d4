/*
 * Binds a list of Consume records to rows of item_consume_approve: amount, member name, mobile and
 * an approval status, plus a hidden detail section with shop name, operator and receipt number.
 * Rows are recycled through a ViewHodler stored in each view's tag. Expansion state lives in each
 * item's isExpand field. Tapping a row's "more" image flips that item, collapses every other item,
 * then calls notifyDataSetChanged so all visible rows rebind and reapply their visibility. The
 * constructor keeps the caller's list reference, so later changes to that list need
 * notifyDataSetChanged too.
 */
package me.obroria.wumiapp.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Consume;
import me.obroria.wumiapp.entity.GoodsReturned;

public class ConsumeApproveAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private List<Consume> mDatas;

    public ConsumeApproveAdapter(Context context, List<Consume> datas) {
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        // Row count follows the backing list directly; an empty list produces no rows.
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list is reordered or items are
        // removed.
        return position;
    }

    /**
     * 继承中的方法
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The item is read once and used for both the listener and the binding below.
        final Consume consume = mDatas.get(position);
        // 1 性能的优化
        ViewHodler hodler;
        // A null convertView means ListView has no recycled row to reuse. Inflating with the
        // parent but attachToRoot false keeps the layout params while letting ListView attach the
        // row itself.
        if (convertView == null) {
        /*
		 * 1 缓存的布局 2 根据布局填充成 view
		 */
            convertView = mInflater.inflate(R.layout.item_consume_approve,
                    parent, false);
			/*
			 * 3 把view 中布局的控件都是通过 findviewById
			 */
            hodler = new ViewHodler();
            hodler.moneyView = (TextView) convertView.findViewById(R.id.money);
            hodler.nameView = (TextView) convertView.findViewById(R.id.name);
            hodler.mobileView = (TextView) convertView.findViewById(R.id.mobile);
            hodler.statusView = (TextView) convertView.findViewById(R.id.status);
            hodler.moreView = (ImageView) convertView.findViewById(R.id.more);
            hodler.infoLayout = (LinearLayout) convertView.findViewById(R.id.more_info);
            hodler.shopName = (TextView) convertView.findViewById(R.id.shopname);
            hodler.shopUser = (TextView) convertView.findViewById(R.id.shopuser);
            hodler.receipt = (TextView) convertView.findViewById(R.id.receipt);
            hodler.lineView = convertView.findViewById(R.id.line);
			/*
			 * 4 把view 对象 设置 tag 里面
			 */
            convertView.setTag(hodler);

        } else {
            // 2 重新去值
			/*
			 * 1 先去把对象 get 出来 相当于 new ViewHodler 2 获取其子孩子
			 */
            hodler = (ViewHodler) convertView.getTag();
        }

        // 点击更多，展示更多信息
        hodler.moreView.setOnClickListener(new View.OnClickListener() {

            // A new listener is set on every bind, so a recycled row's image always reports the
            // position it now shows, not the one it was first created for.
            @Override
            public void onClick(View v) {
                // Accordion behaviour: at most one item stays expanded. Example: with items 0..2
                // and item 0 expanded, tapping item 2 sets 0 and 1 to false and 2 to true; tapping
                // item 2 again collapses it.
                for (int i = 0; i < mDatas.size(); i++) {
                    if (position == i) {
                        mDatas.get(i).isExpand = !mDatas.get(i).isExpand;
                    } else {
                        mDatas.get(i).isExpand = false;
                    }
                }
                // Rebinding all visible rows is what collapses the previously expanded row on
                // screen.
                notifyDataSetChanged();
            }
        });

        // Both branches set visibility explicitly because a recycled view still carries the
        // previous item's state.
        if (consume.isExpand) {
            hodler.infoLayout.setVisibility(View.VISIBLE);
            hodler.lineView.setVisibility(View.VISIBLE);
        } else {
            hodler.infoLayout.setVisibility(View.GONE);
            hodler.lineView.setVisibility(View.GONE);
        }
        // Appending an empty string turns the amount into text; a bare int passed to setText would
        // be taken as a string resource id.
        hodler.moneyView.setText(consume.getMoney() + "");// 金额
        hodler.nameView.setText(consume.getMemberName());// 名字
        hodler.mobileView.setText(consume.getMemberMobile());// 电话
        // Only the waiting constant, taken from GoodsReturned, is tested here; any other status
        // value is shown with the pass text and colour.
        if (GoodsReturned.APPROVE_STATUS_WAITING == consume.getApproveStatus()) {
            // 等待审批
            hodler.statusView.setText(R.string.APPROVE_STATUS_WAITING);
            hodler.statusView.setTextColor(Color.rgb(100, 200, 100));
        } else {
            hodler.statusView.setText(R.string.APPROVE_STATUS_PASS);
            hodler.statusView.setTextColor(Color.rgb(100, 100, 200));
        }
        // Each detail line gets a fixed label prefix before its value.
        hodler.shopName.setText("店铺名称：" + consume.getShopName());// 店铺名称
        hodler.shopUser.setText("操作人：" + consume.getActionUserName());// 操作人
        hodler.receipt.setText("小票号：" + consume.getTickerNo());// 小票号
        return convertView;

    }

    /**
     * 内部类
     */
    private class ViewHodler {
        private TextView moneyView;// 金额
        private TextView nameView;// 名称
        private TextView mobileView;// 电话
        private TextView statusView;// 状态
        private ImageView moreView;// 更多
        private LinearLayout infoLayout;// 更多信息布局
        private TextView shopName;// 店铺名称
        private TextView shopUser;// 操作人
        private TextView receipt;// 小票号
        /**
         * Shown and hidden together with infoLayout.
         */
        private View lineView;// 分割线

    }
}
