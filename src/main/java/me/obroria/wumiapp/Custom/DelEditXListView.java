/*
 * The same swipe-to-reveal edit and delete buttons, built on XListView instead of a plain
 * ListView. onTouch records the row position on each down event, then either closes buttons that
 * are already open or lets a GestureDetector see the event. A qualifying left fling in onFling
 * inflates both buttons into the row's view and scrolls the row's first child aside. mShow,
 * mSelectedItem and mViewGroup link the steps, and removeBtn undoes what onFling added. A button
 * click closes them and reports the position to the edit or delete listener.
 */
package me.obroria.wumiapp.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.R;

public class DelEditXListView extends XListView implements View.OnTouchListener, GestureDetector.OnGestureListener{
    // 删除回调接口
    public interface OnItemDeleteListener {
        public abstract void onItemDelete(int id);
    }
    // 编辑回调接口
    public interface OnItemEditorListener {
        public abstract void onItemEditor(int id);
    }
    private int mSelectedItem;          //触屏的当前选项
    private boolean mShow;              //当前是否显示删除按钮
    private View mBtnDelete;            //删除按钮
    private View mBtnEditor;
    private ViewGroup mViewGroup;       //mSelectedItem对应的Item
    private GestureDetector gestureDetector = new GestureDetector(this.getContext(), this);
    private OnItemDeleteListener onItemDeleteListener;
    private OnItemEditorListener onItemEditorListener;

    public DelEditXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
    }

    public void setOnItemDeleteListener(OnItemDeleteListener onItemListener) {
        this.onItemDeleteListener = onItemListener;
    }

    public void setOnItemEditorListener(OnItemEditorListener onItemListener) {
        this.onItemEditorListener = onItemListener;
    }

    /**
     * Undoes onFling: removes both buttons from the stored row and scrolls its first child back to
     * 0, so it needs a row that was opened.
     */
    public void removeBtn() {
        mViewGroup.removeView(mBtnDelete);
        mViewGroup.removeView(mBtnEditor);
        mBtnEditor = null;
        mBtnDelete = null;
        mViewGroup.getChildAt(0).scrollTo(0, 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Taken where the gesture goes down. It becomes -1 when the point is on no row.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            mSelectedItem = pointToPosition((int) event.getX(), (int) event.getY());
        // mShow is cleared on the first event that arrives while open, so only that event closes
        // the buttons and later events of the gesture reach the detector.
        if (mShow) { // 当前已显示“删除按钮”的项
            btnHide(); // 隐藏删除按钮
            removeBtn();
            mShow= false;
            return false;
        } else {
            return gestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The down position from onTouch stays in place while buttons are shown.
        if (!mShow) {
            mSelectedItem = pointToPosition((int) e.getX(), (int) e.getY());
        }
        // Not consumed, so the list still handles the touch; the detector delivers onFling all the
        // same.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float
            distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent
            e2, float velocityX, float velocityY) {
        // Position -1, a gesture begun off every row, ends the fling here.
        if (INVALID_POSITION == mSelectedItem) {
            return false;
        }
        // Opening needs a leftward travel over 50 px and a horizontal speed over 10. For example,
        // 300 to 240 is 60 px and opens the buttons. A rightward fling leaves them as they are.
        if (!mShow && e1.getX() - e2.getX() > 50
                && Math.abs(velocityX) > 10) {
            mBtnDelete = LayoutInflater.from(this.getContext()).inflate(R.layout.btn_delete, null);
            mBtnEditor = LayoutInflater.from(this.getContext()).inflate(R.layout.btn_editor, null);
            mBtnEditor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal and the mShow reset come before the listener, so the row is restored
                    // before the data behind it changes.
                    removeBtn();
                    mShow = false;
                    onItemEditorListener.onItemEditor(mSelectedItem);
                }
            });
            mBtnDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeBtn();
                    mShow = false;
                    onItemDeleteListener.onItemDelete(mSelectedItem);
                }
            });
            // getChildAt counts only rows on screen. For example, position 12 with first visible
            // 10 is child 2.
            mViewGroup = (ViewGroup) this.getChildAt(mSelectedItem - this.getFirstVisiblePosition());
            // Shared by both buttons: content width, parent height, and no rules for where they
            // sit.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mBtnDelete.setLayoutParams(params);
            mBtnEditor.setLayoutParams(params);
            mViewGroup.addView(mBtnEditor);
            mViewGroup.addView(mBtnDelete);
            btnShow(); // 显示删除按钮
            mShow = true;
        } else {
            this.setOnTouchListener(this);
        }
        return false;
    }

    private void btnShow() {
        // Scrolls the row content 200 px to the left; only the delete button is animated in.
        mViewGroup.getChildAt(0).scrollTo(200,0);
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.btn_show);
        mBtnDelete.startAnimation(animation);
    }
    private void btnHide(){
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.btn_hide);
        mBtnDelete.startAnimation(animation);
    }

}
