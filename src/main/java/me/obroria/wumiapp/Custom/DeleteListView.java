/*
 * A ListView where a left fling on a row adds one delete button on that row's right edge and
 * scrolls the row's first child 200 px aside. onTouch notes the row under the finger on each down
 * event. While the button is shown, the next touch hides and removes it; otherwise the event goes
 * to a GestureDetector whose onFling builds the button. selectedItem, mShow and mViewGroup connect
 * these steps. Clicking the button removes it and reports the row's position to the listener.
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
public class DeleteListView extends ListView implements View.OnTouchListener, GestureDetector.OnGestureListener{
    // 删除回调接口
    public interface OnItemDeleteListener {
        public abstract void onItemDelete(int id);
    }
    private int selectedItem;           //触屏的当前选项
    private boolean mShow;              //当前是否显示删除按钮
    private View btnDelete;             //删除按钮
    private ViewGroup mViewGroup;       //selectedItem对应的Item
    private GestureDetector gestureDetector = new GestureDetector(this.getContext(), this);
    private OnItemDeleteListener onItemDeleteListener;

    public DeleteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
    }

    public void setOnItemDeleteListener(OnItemDeleteListener onItemDeleteListener) {
        this.onItemDeleteListener = onItemDeleteListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The position is taken where the gesture goes down, not where it moves or ends.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            selectedItem = pointToPosition((int) event.getX(), (int) event.getY());
        // Clearing mShow here means only the first event while open closes the button; the rest of
        // the gesture reaches the detector.
        if (mShow) { // 当前已显示“删除按钮”的项
            btnHide(btnDelete); // 隐藏删除按钮
            mViewGroup.removeView(btnDelete);
            btnDelete = null;
            mShow= false;
            return false;
        } else {
            return gestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The down position is kept while the button is shown.
        if (!mShow){
            selectedItem = pointToPosition((int) e.getX(), (int) e.getY());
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
        // -1 means the gesture began on no row, so nothing opens.
        if(INVALID_POSITION == selectedItem){
            return false;
        }
        // Needs start x minus end x above 50 px and a speed above 10. For example, 500 to 430 is
        // 70 px and opens the button. A rightward fling never opens it.
        if (!mShow && e1.getX() - e2.getX() > 50
                && Math.abs(velocityX) > 10) {
            btnDelete = LayoutInflater.from(this.getContext()).inflate(R.layout.btn_delete, null);
            btnDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is removed and mShow cleared before the listener receives
                    // selectedItem.
                    mViewGroup.removeView(btnDelete);
                    btnDelete = null;
                    mShow = false;
                    onItemDeleteListener.onItemDelete(selectedItem);
                }
            });
            // Converts the position to an index among visible children. For example, position 4
            // with first visible 2 is child 2.
            mViewGroup = (ViewGroup) this.getChildAt(selectedItem - this.getFirstVisiblePosition());

            System.out.println(mViewGroup.getChildCount());
            // 200 px wide, matching the 200 px scroll in btnShow; pinned to the right edge and
            // centred vertically.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(200, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            btnDelete.setLayoutParams(params);
            mViewGroup.addView(btnDelete);
            btnShow(btnDelete); // 显示删除按钮
            mShow = true;
        }else{
            this.setOnTouchListener(this);
        }
        return false;
    }

    private void btnShow(View v) {
        // A positive scrollX moves the row content left, uncovering the right-aligned button.
        mViewGroup.getChildAt(0).scrollTo(200,0);
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.btn_show);
        v.startAnimation(animation);
    }
    private void btnHide(View v){
        // Scrolls the content back over the button's place before the hide animation starts.
        mViewGroup.getChildAt(0).scrollTo(0,0);
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.btn_hide);
        v.startAnimation(animation);
    }

}
