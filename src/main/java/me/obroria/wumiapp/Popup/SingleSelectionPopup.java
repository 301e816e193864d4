/*
 * Shows a list of strings in a popup and dims the host activity's window while the popup is open.
 * The caller builds it with the item array, may set a listener, then calls one of the show
 * methods. Each show method sets the window alpha to 0.7, and the overridden dismiss sets it back
 * to 1. Item clicks and outside taps both close the popup through dismiss, so the alpha is
 * restored either way.
 */
package me.obroria.wumiapp.Popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.R;

public class SingleSelectionPopup extends PopupWindow {

    /**
     * Kept so that show and dismiss can change the alpha of the window of the activity that owns
     * the popup.
     */
    private Activity mActivity;
    private View mView;
    /**
     * Stays null until setOnItemClickListener is called, and list clicks do nothing while it is
     * null.
     */
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public SingleSelectionPopup(Activity activity, final String[] sItem) {
        super(activity);
        mActivity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.popup_select_single, null);
        ListView listView = (ListView) mView.findViewById(R.id.listView);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity,
                R.layout.simple_list_item_center, sItem);
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener the click is ignored and the popup stays open; with one, the
                // callback runs first and the popup is then dismissed.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, position);
                    dismiss();
                }
            }
        });

        this.setContentView(mView);
        // The division runs first, so a reported width of 1000 gives 1000 / 3 = 333, and 333 * 2 =
        // 666 pixels; the height is half the reported height.
        this.setWidth(GlobalVariable.getWidth() / 3 * 2);
        this.setHeight(GlobalVariable.getHeight() / 2);
        this.setFocusable(true);
        // An empty ColorDrawable has color 0, so the popup gets a transparent background.
        this.setBackgroundDrawable(new ColorDrawable());
        mView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Closes on finger release when the point lies outside mView's left, right, top
                // and bottom bounds; returning true consumes every event this listener receives.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && (x < mView.getLeft() || x > mView.getRight()
                        || y < mView.getTop() || y > mView.getBottom())) {
                    dismiss();
                }
                return true;
            }
        });
    }

    /**
     * Replaces the two-thirds-width, half-height sizes set in the constructor.
     */
    public void setSize(int width, int height) {
        this.setWidth(width);
        this.setHeight(height);
    }

    /**
     * Dims the activity, then shows the popup below the anchor view, shifted by x and y.
     */
    public void show(View view, int x, int y) {
        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        params.alpha = 0.7f;
        mActivity.getWindow().setAttributes(params);
        this.showAsDropDown(view, x, y);
    }

    /**
     * flag is the Gravity passed to showAtLocation, and x and y offset the popup from that
     * position.
     */
    public void show(View view, int flag, int x, int y) {
        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        params.alpha = 0.7f;
        mActivity.getWindow().setAttributes(params);
        this.showAtLocation(view, flag, x, y);
    }

    /**
     * Uses bottom gravity with no offset and passes the popup's own content view as the parent
     * view.
     */
    public void showBottom() {
        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        params.alpha = 0.7f;
        mActivity.getWindow().setAttributes(params);
        this.showAtLocation(mView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Restores full window opacity before closing, which undoes the 0.7 alpha that every show
     * method applies.
     */
    @Override
    public void dismiss() {
        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        params.alpha = 1f;
        mActivity.getWindow().setAttributes(params);
        super.dismiss();
    }

    /**
     * position is the index into the sItem array that was given to the constructor.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
