/*
 * Lists score rules by title, date range and score value, reusing row views through a holder kept
 * in each view's tag. Rules whose status is STATUS_INVALID are drawn in light grey text, and all
 * others use normal colours. The score gets a "+" prefix for TYPE_TIME_ADD rules and an "x" prefix
 * for every other type.
 */
package me.obroria.wumiapp.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.ScoreRule;

public class TimeRuleAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<ScoreRule> mDatas;
    private List<Boolean> mIsUse;

    public TimeRuleAdapter(Context context, List<ScoreRule> datas) {
        this.mInflater = LayoutInflater.from(context);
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
        ViewHolder hodler;
        ScoreRule scoreRule = mDatas.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_timerule,
                    parent, false);
            hodler = new ViewHolder();
            hodler.title = (TextView) convertView
                    .findViewById(R.id.title);
            hodler.date = (TextView) convertView
                    .findViewById(R.id.date);
            hodler.num = (TextView) convertView
                    .findViewById(R.id.num);
            convertView.setTag(hodler);
        } else {
            hodler = (ViewHolder) convertView.getTag();
        }
        // All three colours are set in both branches because a recycled row keeps the colours of
        // whatever rule it showed before.
        if (scoreRule.getStatus() == ScoreRule.STATUS_INVALID) {
            hodler.title.setTextColor(Color.rgb(200,200,200));
            hodler.date.setTextColor(Color.rgb(200,200,200));
            hodler.num.setTextColor(Color.rgb(200,200,200));
        } else {
            hodler.title.setTextColor(Color.rgb(0,0,0));
            // For valid rules the date takes the TextHint colour resource, while the title and
            // score are black.
            hodler.date.setTextColor(convertView.getResources().getColor(R.color.TextHint));
            hodler.num.setTextColor(Color.rgb(0,0,0));
        }
        hodler.title.setText(scoreRule.getTitle());
        // The start and end strings each pass through GlobalVariable.getDateForamt and are joined
        // with "-".
        hodler.date.setText(GlobalVariable.getDateForamt(scoreRule.getStartTimeStr())+"-"+
                GlobalVariable.getDateForamt(scoreRule.getEndTimeStr()));
        // getType() is called before equals, so every rule in the list needs a non-null type.
        if (scoreRule.getType().equals(ScoreRule.TYPE_TIME_ADD)) {
            hodler.num.setText("+"+scoreRule.getScore());
        } else {
            hodler.num.setText("x"+scoreRule.getScore());
        }
        return convertView;
    }

    private class ViewHolder{
        private TextView title, date, num;
    }
}
