/*
 * Shows each row of a two-dimensional string array as one list item, displaying the second column.
 * One row, given by selectedIndex, gets a highlight background. A selectedIndex of -1, the
 * default, matches no position, so nothing is highlighted.
 */
package me.obroria.wumiapp.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import me.obroria.wumiapp.R;

public class SearchAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private String[][] items;
    private int selectedIndex = -1;
    public SearchAdapter(Context context, String[][] items) {
        this.mInflater = LayoutInflater.from(context);
        this.items = items;
    }

    public SearchAdapter(Context context, String[][] items, int selectedIndex) {
        this.mInflater = LayoutInflater.from(context);
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the whole inner array for the row, not just the displayed text.
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored. Each row therefore
        // starts from the layout's default background, and only the selected row needs changing.
        View view = mInflater.inflate(R.layout.item_search_expand, parent, false);
        TextView itemContext = (TextView) view.findViewById(R.id.search_expand_item_text);
        if (position == selectedIndex) {
            itemContext.setBackgroundResource(R.color.TextLightBlue);
        }
        // Every inner array must have at least two elements, because index 1 is read for each row.
        itemContext.setText(items[position][1]);
        return view;
    }
}
