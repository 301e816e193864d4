/*
 * A bottom-anchored PopupWindow listing strings. The constructor builds the ListView, configures
 * the window and shows it at once, so creating one is enough to display it. Clicks go only to the
 * caller's listener, and the popup stays open after a selection until HidePopSelect or another
 * dismiss call.
 */
package me.obroria.wumiapp.Custom;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * 从屏幕底部弹出的选择列表：构造即显示，点击一项回调给定的OnItemClickListener(position = 数组下标)
 */
public class SelectPopup extends PopupWindow {

    public SelectPopup(Activity context, AdapterView.OnItemClickListener itemsOnClick, String[] items) {
        super(context);
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(itemsOnClick);
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus plus outside touch and a non-null background let a tap outside the list or the
        // back key dismiss the window.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Anchored to the activity's decor view at the bottom edge with no offset; the activity
        // window must already be attached.
        showAtLocation(context.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * 关闭弹出框
     */
    public void HidePopSelect(Activity context) {
        dismiss();
    }
}
