/*
 * Lets each row of an XListView slide 200 px left on a left fling to uncover its operation panel,
 * and slide back on a right fling. map keeps one open flag per position and selectedItem holds the
 * row from the latest down event. showButton and hideButton set the starting margins on the row's
 * content and start an AsyncTask. The task steps the margins on a worker thread, applies each step
 * on the UI thread, and at the end sets the final margins, panel visibility and the row's flag.
 * The panel's delete button reports its row to the listener.
 */
package me.obroria.wumiapp.Custom;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import me.maxwin.view.XListView;

public class DelXListView extends XListView implements View.OnTouchListener, GestureDetector.OnGestureListener {
    // 删除回调接口
    public interface OnItemDeleteListener {
        public abstract void onItemDelete(int id);
    }
    private int selectedItem;
    private int marginWidth = 200;           //内容右移宽度
    private int transDuration = 200;         //右移的时间，单位：ms
    /**
     * Pixels per step; marginWidth divided by this gives the step count.
     */
    private int transVelocity = 10;          //右移的速度，10ms移动多少像素，右移的速度根据此参数设定
    private ViewGroup viewGroup;
    private LinearLayout.LayoutParams contentParams;
    private LinearLayout contentLayout;
    private LinearLayout operationLayout;
    private Button delBtn;
    private GestureDetector gestureDetector = new GestureDetector(this.getContext(), this);
    private OnItemDeleteListener onItemDeleteListener;
    /**
     * Keyed by list position, so a flag stays with a position, not with a data item.
     */
    private Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();    //标记选择的项上面是否显示"删除"按钮

    public DelXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //每次触摸确定选中的项，方便下面使用和记录 (where the gesture goes down, not where it ends)
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            selectedItem = pointToPosition((int) event.getX(), (int) event.getY());
        // Puts a false entry in first, because onDown and onFling unbox map.get and need a value.
        // This covers -1 when the touch hits no row.
        if (map.get(selectedItem) == null) {
            map.put(selectedItem, false);
        }
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // While this row is open, the position noted on the down event is kept.
        if (!map.get(selectedItem)) {
            selectedItem = pointToPosition((int) e.getX(), (int) e.getY());
        }
        // Not consumed, so the list still receives the down event for its clicks and scrolling.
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
        if (INVALID_POSITION == selectedItem) {
            return false;
        }
        // A left fling of more than 100 px at a speed above 20 opens a closed row. A right fling
        // with the same limits closes an open one. Any other fling does nothing.
        if (!map.get(selectedItem) && e1.getX() - e2.getX() > 100
                && Math.abs(velocityX) > 20) {
            showButton();
        } else if (map.get(selectedItem) && e2.getX() - e1.getX() > 100
                && Math.abs(velocityX) > 20) {
            hideButton();
        }
        return false;
    }

    private void showButton() {
        // Position minus the first visible position gives the child index among the rows on
        // screen.
        viewGroup = (ViewGroup) getChildAt(selectedItem
                - getFirstVisiblePosition());
        // Rows are cast as a content LinearLayout at index 0 and an operation LinearLayout at
        // index 1, with the delete Button at index 1 inside that.
        contentLayout = (LinearLayout) viewGroup.getChildAt(0);
        operationLayout = (LinearLayout) viewGroup.getChildAt(1);
        operationLayout.setVisibility(View.INVISIBLE);
        contentParams = (LinearLayout.LayoutParams) contentLayout
                .getLayoutParams();
        // Starting point of the left slide: right margin -200, left margin 0; the task moves these
        // to 0 and -200.
        contentParams.rightMargin = -1 * marginWidth;
        contentParams.leftMargin = 0;
        contentLayout.setLayoutParams(contentParams);
        delBtn = (Button) operationLayout.getChildAt(1);
        // The row whose button is shown, kept apart from selectedItem, which every later touch sets.
        final int position = selectedItem;
        delBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next item moves into the deleted one's position, closed.
                map.put(position, false);
                // Gets the row captured here, reset to closed first.
                onItemDeleteListener.onItemDelete(position);
            }
        });
        // The task changes contentParams off the UI thread and applies them in onProgressUpdate,
        // which runs on it.
        new TranslateLeftAnimTask().execute();
    }

    private void hideButton() {
        viewGroup = (ViewGroup) getChildAt(selectedItem
                - getFirstVisiblePosition());
        contentLayout = (LinearLayout) viewGroup.getChildAt(0);
        operationLayout = (LinearLayout) viewGroup.getChildAt(1);
        operationLayout.setVisibility(View.INVISIBLE);
        contentParams = (LinearLayout.LayoutParams) contentLayout
                .getLayoutParams();
        contentParams.rightMargin = 0;
        contentParams.leftMargin = -1 * marginWidth;
        contentLayout.setLayoutParams(contentParams);
        new TranslateRightAnimTask().execute();
    }

    /**
     * 给ListView的每一项添加横向滑动动画（向左）
     */
    class TranslateLeftAnimTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            int temp, duration, velocity;
            velocity = transVelocity;
            duration = transDuration;
            // 200 px at 10 per step gives 20 steps, and 200 ms over 20 steps gives a 10 ms sleep.
            temp = marginWidth / velocity;
            duration /= temp;
            if (temp > 0) {
                for (int i = 0; i < temp; i++) {
                    // Each step shifts the content 10 px left; after 20 steps the margins are 0
                    // and -200.
                    contentParams.rightMargin += velocity;
                    contentParams.leftMargin -= velocity;
                    publishProgress();
                    try {
                        Thread.sleep(duration); // 每次横移间歇10毫秒
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            contentLayout.setLayoutParams(contentParams);
        }

        @Override
        protected void onPostExecute(Void param) {
            // Sets the end margins outright, so the final layout does not depend on the stepped
            // sums.
            contentParams.rightMargin = 0;
            contentParams.leftMargin = -1 * marginWidth;
            contentLayout.setLayoutParams(contentParams);
            // 显示删除按钮
            operationLayout.setVisibility(View.VISIBLE);
            // Uses selectedItem as it stands when the slide ends.
            map.put(selectedItem, true);
        }
    }

    /**
     * 给ListView的每一项添加横向滑动动画（向右）
     */
    class TranslateRightAnimTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            int temp, duration, velocity;
            velocity = transVelocity;
            duration = transDuration;
            // Uses the same 20 steps of 10 ms, moving the margins from 0 and -200 back to -200 and
            // 0.
            temp = marginWidth / velocity;
            duration /= temp;
            if (temp > 0) {
                for (int i = 0; i < temp; i++) {
                    contentParams.rightMargin -= velocity;
                    contentParams.leftMargin += velocity;
                    publishProgress();
                    try {
                        Thread.sleep(duration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            contentLayout.setLayoutParams(contentParams);
        }

        @Override
        protected void onPostExecute(Void param) {
            // Restores the closed layout, hides the panel and marks the row closed.
            contentParams.rightMargin = -1 * marginWidth;
            contentParams.leftMargin = 0;
            contentLayout.setLayoutParams(contentParams);
            operationLayout.setVisibility(View.INVISIBLE);
            map.put(selectedItem, false);
        }
    }

    public void setOnItemDeleteListener(OnItemDeleteListener onItemDeleteListener) {
        this.onItemDeleteListener = onItemDeleteListener;
    }
}
