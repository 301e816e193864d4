/*
 * Lists member score levels, showing each level's title, score threshold and a remark that opens
 * and closes. A tap on a row's more icon flips that row's isExpand flag, clears it on all other
 * entries and calls notifyDataSetChanged. The redraw then shows or hides each remark and divider
 * from the entry's flag and plays a short scale animation on the open remark.
 */
package me.obroria.wumiapp.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.MemberScoreLevel;

public class RuleLevelAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<MemberScoreLevel> mDatas;
    private List<Boolean> mIsCheck = new ArrayList<Boolean>();
    private Context mContext;
    /**
     * The holder is kept in a field, but getView assigns it again at the start of every bind, so
     * it always points at the row currently being bound.
     */
    ViewHodler hodler = null;

    public RuleLevelAdapter(Context context, List<MemberScoreLevel> datas) {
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
        final MemberScoreLevel memberScoreLevel = mDatas.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_rulelevel,
                    parent, false);
            hodler = new ViewHodler();
            hodler.nameView = (TextView) convertView
                    .findViewById(R.id.name);
            hodler.valueView = (TextView) convertView
                    .findViewById(R.id.value);
            hodler.moreView = (ImageView) convertView.
                    findViewById(R.id.more);
            hodler.remarkView = (TextView) convertView.
                    findViewById(R.id.remark);
            hodler.lineView = convertView.
                    findViewById(R.id.line);
            convertView.setTag(hodler);
        } else {
            hodler = (ViewHodler) convertView.getTag();
        }
        // The listener is replaced on every bind so a recycled icon acts on the position it shows
        // now. The loop leaves at most one entry expanded.
        hodler.moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i=0; i<mDatas.size(); i++) {
                    if (position == i) {
                        mDatas.get(i).isExpand = !mDatas.get(i).isExpand;
                    } else {
                        mDatas.get(i).isExpand = false;
                    }
                }
                notifyDataSetChanged();
            }
        });
        // Visibility is set in both branches because recycled rows carry over the previous row's
        // visibility.
        if (memberScoreLevel.isExpand) {
            hodler.remarkView.setVisibility(View.VISIBLE);
            hodler.lineView.setVisibility(View.VISIBLE);
            // The animation starts every time an expanded row is bound, so it replays after each
            // tap's notifyDataSetChanged and when the open row scrolls back into view.
            Animation hyperspaceJumpAnimation = new ScaleAnimation(1.0f, 1.0f, 0.1f, 1.0f); // 宽度不变，高度从0.1倍展开到原高度
            hyperspaceJumpAnimation.setDuration(200);
            hodler.remarkView.startAnimation(hyperspaceJumpAnimation);
        } else {
            hodler.remarkView.setVisibility(View.GONE);
            hodler.lineView.setVisibility(View.GONE);
        }
        // The same entry as memberScoreLevel above, read again by position.
        MemberScoreLevel bean = mDatas.get(position);
        hodler.nameView.setText(bean.getTitle());
        hodler.valueView.setText("积分≥"+bean.getMaxScoreValue());
        hodler.remarkView.setText("说明:"+bean.getRemark());
        return convertView;
    }

    private class ViewHodler{
        private TextView nameView, valueView, remarkView;
        private ImageView moreView;
        private View lineView;
    }
}
