/*
 * A ListView whose rows reveal edit and delete buttons after a leftward fling. onTouch notes the
 * row under the finger on the down event, then either closes open buttons or passes the event to a
 * GestureDetector. Its onFling inflates both buttons, adds them to that row's view and scrolls the
 * row's first child 200 px aside. mShow, mSelectedItem and mViewGroup carry state between these
 * steps: removeBtn and both clicks act on the row stored in mViewGroup. A click on either button
 * closes them and hands the row position to the matching listener.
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
import android.widget.ListView;
import android.widget.RelativeLayout;

import me.obroria.wumiapp.R;

/**
 * @detail 带滑动删除功能的ListView
 */
public class DelEditListView extends ListView implements View.OnTouchListener, GestureDetector.OnGestureListener{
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

    public DelEditListView(Context context, AttributeSet attrs) {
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
     * Relies on mViewGroup from the fling that opened the buttons; it takes both out and scrolls
     * the row content back to 0.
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

        // The position is taken where the gesture goes down, not where it moves or ends.
        // pointToPosition gives -1 when the point is on no row.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            mSelectedItem = pointToPosition((int) event.getX(), (int) event.getY());
        // Only the first event seen while buttons are open closes them, since mShow is cleared
        // here; the rest of that gesture goes to the detector.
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
        // While buttons are open, the row noted on the down event is kept.
        if (!mShow) {
            mSelectedItem = pointToPosition((int) e.getX(), (int) e.getY());
        }
        // Not consumed, so the list still handles the touch (row clicks, scrolling); the detector
        // reports the fling all the same.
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
        // A fling that started on no row (position -1) changes nothing.
        if (INVALID_POSITION == mSelectedItem) {
            return false;
        }
        // Needs start x minus end x above 50 px and a horizontal speed above 10. For example, down
        // at 400 and up at 320 gives 80 and opens the buttons. A rightward fling never opens them.
        if (!mShow && e1.getX() - e2.getX() > 50
                && Math.abs(velocityX) > 10) {
            mBtnDelete = LayoutInflater.from(this.getContext()).inflate(R.layout.btn_delete, null);
            mBtnEditor = LayoutInflater.from(this.getContext()).inflate(R.layout.btn_editor, null);
            mBtnEditor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Buttons are removed and mShow cleared before the listener runs, so the row
                    // is at scroll 0 when the data changes.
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
            // Children exist only for rows on screen, so the position is made relative. For
            // example, position 7 with 5 first visible is child 2.
            mViewGroup = (ViewGroup) this.getChildAt(mSelectedItem - this.getFirstVisiblePosition());
            // One params object serves both buttons: wrapped width, full row height, no placement
            // rules.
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
        // A positive scrollX moves the row content 200 px left; only the delete button gets the
        // show animation.
        mViewGroup.getChildAt(0).scrollTo(200,0);
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.btn_show);
        mBtnDelete.startAnimation(animation);
    }
    private void btnHide(){
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.btn_hide);
        mBtnDelete.startAnimation(animation);
    }

}
