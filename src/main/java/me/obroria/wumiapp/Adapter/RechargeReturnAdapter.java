/*
 * Shows one row per recharge return request: amount, member name and mobile, approval status,
 * applying shop, and a collapsible block with the application and approval reasons. getView reuses
 * row views through a holder kept in each view's tag. A tap on a row's more icon flips that row's
 * isExpand flag and clears the flag on every other entry, then notifyDataSetChanged redraws the
 * list so each row shows or hides its reason block from its own flag. The entries in the list
 * passed to the constructor are shared with the caller, and the adapter writes isExpand into them.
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
import me.obroria.wumiapp.entity.RechargeReturned;

public class RechargeReturnAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    private List<RechargeReturned> mDatas;
    private Context mContext;
    public RechargeReturnAdapter(Context context, List<RechargeReturned> datas) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHodler hodler;
        // The bean is read before the view is inflated or recycled, so both paths below bind from
        // the same entry.
        RechargeReturned rechargeReturned = mDatas.get(position);
        // A view is inflated and its children looked up only when the list has no recycled view to
        // give. The holder stored with setTag lets later binds of that view skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_return,
                    parent, false);
            hodler = new ViewHodler();
            hodler.moneyView = (TextView) convertView
                    .findViewById(R.id.money);
            hodler.nameView = (TextView) convertView
                    .findViewById(R.id.name);
            hodler.mobileView = (TextView) convertView
                    .findViewById(R.id.mobile);
            hodler.statusView = (TextView) convertView
                    .findViewById(R.id.status);
            hodler.approvereasonView = (TextView) convertView
                    .findViewById(R.id.approve_reason);
            hodler.applyreasonView = (TextView) convertView
                    .findViewById(R.id.apply_reason);
            hodler.moreView =  (ImageView) convertView
                    .findViewById(R.id.more);
            hodler.reasonLayout = (LinearLayout) convertView
                    .findViewById(R.id.reason);
            hodler.applyShopView = (TextView) convertView
                    .findViewById(R.id.apply_shop);
            hodler.lineView = convertView
                    .findViewById(R.id.line);
            convertView.setTag(hodler);
        } else {
            hodler = (ViewHodler) convertView.getTag();
        }
        // The listener is set again on every bind because a recycled icon would otherwise keep a
        // listener that captured an earlier row's position.
        hodler.moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Say rows 0 to 2 exist with row 2 open and row 1 is tapped: row 1 becomes true
                // and rows 0 and 2 become false. A second tap on row 1 turns it false, so every
                // row is closed.
                for (int i = 0; i < mDatas.size(); i++) {
                    if (position == i) {
                        mDatas.get(i).isExpand = !mDatas.get(i).isExpand;
                    } else {
                        mDatas.get(i).isExpand = false;
                    }
                }
                notifyDataSetChanged();
            }
        });
        // Both branches set visibility because a recycled view keeps whatever state the previous
        // row left on it.
        if (rechargeReturned.isExpand) {
            hodler.reasonLayout.setVisibility(View.VISIBLE);
            hodler.lineView.setVisibility(View.VISIBLE);
        } else {
            hodler.reasonLayout.setVisibility(View.GONE);
            hodler.lineView.setVisibility(View.GONE);
        }
        hodler.moneyView.setText("" + rechargeReturned.getRechargeLog().getMoney());
        hodler.nameView.setText(rechargeReturned.getRechargeLog().getMemberName());
        hodler.mobileView.setText(rechargeReturned.getRechargeLog().getMemberMobile());
        // Only WAITING and PASS are matched; any other status value is shown as not passed. Each
        // case also sets its own text colour.
        if (RechargeReturned.APPROVE_STATUS_WAITING == rechargeReturned.getApproveStatus()) {
            hodler.statusView.setText(R.string.APPROVE_STATUS_WAITING);
            hodler.statusView.setTextColor(Color.rgb(100, 200, 100));
        } else if(RechargeReturned.APPROVE_STATUS_PASS == rechargeReturned.getApproveStatus()){
            hodler.statusView.setText(R.string.APPROVE_STATUS_PASS);
            hodler.statusView.setTextColor(Color.rgb(100, 100, 200));
        } else {
            hodler.statusView.setText(R.string.APPROVE_STATUS_NOT_PASS);
            hodler.statusView.setTextColor(Color.rgb(100, 100, 100));
        }

        hodler.applyShopView.setText("申请店铺："+rechargeReturned.getShopName());
        String applicationReason = rechargeReturned.getApplicationReason();
        // An empty reason is replaced with a fixed placeholder rather than leaving the label
        // without a value.
        if (!StringUtil.isEmpty(applicationReason)) {
            hodler.applyreasonView.setText("申请理由："+applicationReason);
        } else {
            hodler.applyreasonView.setText("申请理由：未填写");
        }
        String approveReason = rechargeReturned.getApproveReason();
        if (!StringUtil.isEmpty(approveReason)) {
            hodler.approvereasonView.setText("审批理由："+approveReason);
        } else {
            hodler.approvereasonView.setText("审批理由：未填写");
        }
        return convertView;
    }

    /**
     * Caches the child views of one inflated row so they are looked up once per view, not once per
     * bind.
     */
    private class ViewHodler{
        private TextView moneyView;
        private TextView nameView;
        private TextView mobileView;
        private TextView remarkView;
        private TextView statusView;
        private TextView applyreasonView;
        private TextView approvereasonView;
        private ImageView moreView;
        private LinearLayout reasonLayout;
        private TextView applyShopView;
        private View lineView;
    }
}
