/*
 * Binds a list of GoodsReturned records to rows of item_return. Amount, member name and mobile
 * come from each record's nested Consume; status, applying shop and the two reason lines come from
 * the record itself. Rows are recycled through a ViewHodler kept in the view tag. Each item's
 * isExpand field decides whether the reason section shows. A tap on a row's "more" image expands
 * that item, collapses all others, and calls notifyDataSetChanged so every visible row rebinds.
 * Status maps to three text and colour pairs, and empty reasons are replaced with a placeholder
 * label.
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

import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.GoodsReturned;

public class ConsumeReturnAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private List<GoodsReturned> mDatas;

    public ConsumeReturnAdapter(Context context, List<GoodsReturned> datas) {
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        // Row count is the backing list size; the list is the caller's reference, so changes to it
        // need notifyDataSetChanged.
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across list changes.
        return position;
    }

    /**
     * 继承中的方法
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Read before recycling so the listener and the binding below refer to the same record.
        final GoodsReturned goodsReturned = mDatas.get(position);
        // 1 性能的优化
        ViewHodler hodler;
        // Inflated only when no recycled view is supplied; attachToRoot is false because ListView
        // adds the row itself.
        if (convertView == null) {
        /*
		 * 1 缓存的布局 2 根据布局填充成 view
		 */
            convertView = mInflater.inflate(R.layout.item_return,
                    parent, false);
			/*
			 * 3 把view 中布局的控件都是通过 findviewById
			 */
            hodler = new ViewHodler();
            hodler.moneyView = (TextView) convertView.findViewById(R.id.money);
            hodler.nameView = (TextView) convertView.findViewById(R.id.name);
            hodler.mobileView = (TextView) convertView.findViewById(R.id.mobile);
            hodler.statusView = (TextView) convertView.findViewById(R.id.status);
            hodler.approvereasonView = (TextView) convertView.findViewById(R.id.approve_reason);
            hodler.applyreasonView = (TextView) convertView.findViewById(R.id.apply_reason);
            hodler.moreView = (ImageView) convertView.findViewById(R.id.more);
            hodler.reasonLayout = (LinearLayout) convertView.findViewById(R.id.reason);
            hodler.applyShopView = (TextView) convertView.findViewById(R.id.apply_shop);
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

            // The listener is replaced on every bind so a reused row reports its current position.
            @Override
            public void onClick(View v) {
                // Only the tapped item may end up expanded. Example: items 0..3 with item 1 open;
                // tapping item 3 closes item 1 and opens item 3, and tapping item 3 again leaves
                // none open.
                for (int i = 0; i < mDatas.size(); i++) {
                    if (position == i) {
                        mDatas.get(i).isExpand = !mDatas.get(i).isExpand;
                    } else {
                        mDatas.get(i).isExpand = false;
                    }
                }
                // Triggers getView for all visible rows, so the previously open row also collapses
                // on screen.
                notifyDataSetChanged();
            }
        });

        // Both states are set explicitly because a recycled row may still show the previous item's
        // expansion.
        if (goodsReturned.isExpand) {
            hodler.reasonLayout.setVisibility(View.VISIBLE);
            hodler.lineView.setVisibility(View.VISIBLE);
        } else {
            hodler.reasonLayout.setVisibility(View.GONE);
            hodler.lineView.setVisibility(View.GONE);
        }
        // These three fields go through getConsume(), so every record needs a non-null Consume.
        // The empty string turns the amount into text rather than a resource id.
        hodler.moneyView.setText(goodsReturned.getConsume().getMoney() + "");// 金额
        hodler.nameView.setText(goodsReturned.getConsume().getMemberName());// 名字
        hodler.mobileView.setText(goodsReturned.getConsume().getMemberMobile());// 电话
        // Three-way mapping: waiting shows green-tinted text, pass shows blue-tinted text, and any
        // other value falls through to the not-passed text.
        if (GoodsReturned.APPROVE_STATUS_WAITING == goodsReturned.getApproveStatus()) {
            // 等待审批
            hodler.statusView.setText(R.string.APPROVE_STATUS_WAITING);
            hodler.statusView.setTextColor(Color.rgb(100, 200, 100));
        } else if (GoodsReturned.APPROVE_STATUS_PASS == goodsReturned.getApproveStatus()) {
            // 审批通过
            hodler.statusView.setText(R.string.APPROVE_STATUS_PASS);
            hodler.statusView.setTextColor(Color.rgb(100, 100, 200));
        } else {
            // 审批失败
            hodler.statusView.setText(R.string.APPROVE_STATUS_NOT_PASS);
            // The fallback grey covers every status that is neither waiting nor pass.
            hodler.statusView.setTextColor(Color.rgb(100, 100, 100));
        }
        hodler.applyShopView.setText("申请店铺：" + goodsReturned.getShopName());
        String applyReason = goodsReturned.getApplicationReason();
        // When StringUtil.isEmpty reports the reason empty, the same label is shown with a
        // placeholder instead of a blank value.
        if (!StringUtil.isEmpty(applyReason)) {
            hodler.applyreasonView.setText("申请理由：" + applyReason);
        }else{
            hodler.applyreasonView.setText("申请理由：未填写");
        }
        // Handled like the application reason: a label plus the text, or the placeholder when
        // empty.
        String approveReason = goodsReturned.getApproveReason();
        if (!StringUtil.isEmpty(approveReason)) {
            hodler.approvereasonView.setText("审批理由：" + approveReason);
        }else{
            hodler.approvereasonView.setText("审批理由：未填写");
        }
        // Every bound field is reset on each call, so recycled rows carry no stale text.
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
        /**
         * Holds the reason lines. It is toggled together with lineView by the item's isExpand
         * flag.
         */
        private LinearLayout reasonLayout;// 更多信息布局
        private TextView remarkView;// 理由
        private View lineView;// 分割线
        private TextView applyreasonView;// 申请理由
        private TextView approvereasonView;// 审批理由
        private TextView applyShopView;// 申请店铺

    }
}
