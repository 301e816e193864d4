/*
 * A ListView adapter over GroupMemberBean rows that shows a letter header above the first row of
 * each group. A row's group is the first char of its sortLetters. getView asks
 * getPositionForSection for the first row with that char and shows the header only on that row. So
 * rows that share a letter form one visible group only when they are next to each other in the
 * list.
 */
package me.obroria.wumiapp.Custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.obroria.wumiapp.R;

/**
 * 按字母分组的列表：每组第一行显示字母标题，每行显示名称
 */
public class SortGroupMemberAdapter extends BaseAdapter {
    private List<GroupMemberBean> list;
    private Context mContext;

    public SortGroupMemberAdapter(Context mContext, List<GroupMemberBean> list) {
        this.mContext = mContext;
        this.list = list;
    }

    /**
     * 数据改变时刷新列表
     */
    public void updateListView(List<GroupMemberBean> list) {
        // The reference is replaced, not copied, so the adapter shows the caller's list object
        // from then on.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Row views are recycled, which is why the header visibility is set in both branches
        // below; otherwise a reused row could keep an old header.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_sort_group, parent, false);
        }
        TextView catalog = (TextView) view.findViewById(R.id.sort_catalog);
        TextView name = (TextView) view.findViewById(R.id.sort_name);
        GroupMemberBean bean = list.get(position);
        // 该组的第一行显示字母标题
        if (position == getPositionForSection(getSectionForPosition(position))) {
            catalog.setVisibility(View.VISIBLE);
            catalog.setText(bean.getSortLetters());
        } else {
            catalog.setVisibility(View.GONE);
        }
        name.setText(bean.getName());
        return view;
    }

    /**
     * 该行所在分组：首字母的char值
     */
    public int getSectionForPosition(int position) {
        // Returns the char as an int, for example 'A' gives 65. Every row needs a non-empty
        // sortLetters.
        return list.get(position).getSortLetters().charAt(0);
    }

    /**
     * 首字母为section的第一行，没有则-1
     */
    public int getPositionForSection(int section) {
        // Linear scan from the top, so each getView call costs time proportional to the list size.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSortLetters().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }
}
