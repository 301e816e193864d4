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

/**
 * List whose rows slide sideways on a horizontal fling to reveal or hide edit and delete buttons.
 * Each row must be a ViewGroup whose child 0 is the content LinearLayout and whose child 1 is a
 * LinearLayout holding the edit Button first and the delete Button second.
 */
public class SlidingXListView extends XListView implements View.OnTouchListener, GestureDetector.OnGestureListener{
    private int marginWidth=200;
    private int transDuration=100;
    private int transVelocity=10;
    private int selectedItem;
    private LinearLayout.LayoutParams contentParams;
    private LinearLayout contentLayout, operationLayout;
    private Button editBtn,delBtn;
    private ViewGroup viewGroup;
    /**
     * Per list position, true while that row's buttons are shown. onTouch adds a false entry on
     * first touch so later lookups never unbox null.
     */
    private Map<Integer,Boolean> map=new HashMap<>();
    private GestureDetector gestureDetector=new GestureDetector(getContext(),this);
    private OnItemDeleteListener onItemDeleteListener;
    private OnItemEditListener onItemEditListener;

    public SlidingXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Taken where the gesture goes down. pointToPosition gives -1 when the touch is not over a
        // row; that key is stored in the map too.
        if (event.getAction()==MotionEvent.ACTION_DOWN)
            selectedItem=pointToPosition((int)event.getX(),(int)event.getY());
        if (map.get(selectedItem)==null){
            map.put(selectedItem,false);
        }
        // onDown returns false, so the list's own onTouchEvent still gets the down event (row
        // clicks, scrolling).
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting lets the row's buttons receive their own clicks.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Relies on onTouch having already put an entry for selectedItem; a missing key would
        // throw on unboxing.
        if (!map.get(selectedItem)){
            selectedItem=pointToPosition((int)e.getX(),(int)e.getY());
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * A fling from right to left shows the operation buttons of the touched item; a fling from
     * left to right hides them again.
     * @param e1 MotionEvent,start point
     * @param e2 MotionEvent,stop point
     * @param velocityX float,velocity with x direction
     * @param velocityY float,velocity with y direction
     * @return always false
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // -1 means the fling did not start over a row.
        if (selectedItem!=INVALID_POSITION) {
            // Needs over 100 px of travel and a speed over 20 px/s. A left fling only opens a
            // closed row and a right fling only closes an open one.
            if (!map.get(selectedItem) && ((e1.getX() - e2.getX()) > 100) && Math.abs(velocityX) > 20) {
                showButton();
            } else if (map.get(selectedItem) && ((e2.getX()-e1.getX()) > 100) && Math.abs(velocityX) > 20) {
                hideButton();
            }
        }
        return false;
    }

    /**
     * Shows the operation buttons by translating the content to the left, and sets click listeners
     * on the edit and delete buttons that report the selected item's position.
     */
    private void showButton(){
        // getChildAt counts visible children only, e.g. position 12 with first visible 10 is child
        // 2.
        viewGroup=(ViewGroup)getChildAt(selectedItem-getFirstVisiblePosition());
        contentLayout=(LinearLayout)viewGroup.getChildAt(0);
        operationLayout=(LinearLayout)viewGroup.getChildAt(1);
        // Buttons stay hidden while sliding; TranslateLeftAnimTask shows them when it ends.
        operationLayout.setVisibility(View.INVISIBLE);
        contentParams=(LinearLayout.LayoutParams)contentLayout.getLayoutParams();
        // Start state for the left slide: right -200, left 0. Twenty steps of 10 end at right 0,
        // left -200.
        contentParams.rightMargin=marginWidth*(-1);
        contentParams.leftMargin=0;
        contentLayout.setLayoutParams(contentParams);
        editBtn=(Button)operationLayout.getChildAt(0);
        // The row whose buttons are shown, kept apart from selectedItem, which every later touch
        // sets.
        final int position=selectedItem;
        editBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the row whose buttons were shown. The edit listener must be set before a
                // click, or this call throws NullPointerException.
                onItemEditListener.onItemEdit(position);
            }
        });

        delBtn=(Button)operationLayout.getChildAt(1);
        delBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete listener must be set before a click, or this call throws
                // NullPointerException.
                onItemDeleteListener.onItemDelete(position);
            }
        });
        // Margins step off the UI thread, and each step is applied on the UI thread through
        // publishProgress.
        new TranslateLeftAnimTask().execute();
    }

    private void hideButton(){
        viewGroup=(ViewGroup)getChildAt(selectedItem-getFirstVisiblePosition());
        contentLayout=(LinearLayout)viewGroup.getChildAt(0);
        operationLayout=(LinearLayout)viewGroup.getChildAt(1);
        operationLayout.setVisibility(View.INVISIBLE);
        contentParams=(LinearLayout.LayoutParams)contentLayout.getLayoutParams();
        contentParams.rightMargin=0;
        // Start state for the right slide, the reverse of showButton.
        contentParams.leftMargin=marginWidth*(-1);
        contentLayout.setLayoutParams(contentParams);
        new TranslateRightAnimTask().execute();
    }

    public void setOnItemDeleteListener(OnItemDeleteListener onItemDeleteListener) {
        this.onItemDeleteListener = onItemDeleteListener;
    }

    public void setOnItemEditListener(OnItemEditListener onItemEditListener) {
        this.onItemEditListener = onItemEditListener;
    }

    //Called with the item's position when its delete button is clicked.
    public interface OnItemDeleteListener{
        public void onItemDelete(int position);
    }

    public interface OnItemEditListener{
        public void onItemEdit(int position);
    }

    /**
     * Moves the content back to the right over transDuration and hides the operation buttons.
     */
    class TranslateRightAnimTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... params) {
            int timeConsume=transDuration;
            int xDis=marginWidth;
            int xVelocity=transVelocity;
            // With the defaults: 200 / 10 = 20 steps, each 100 / 20 = 5 ms.
            int times=xDis/xVelocity;
            int eachTimeConsume=timeConsume/times;
            if (times>0){
                for (int index=0;index<times;index++){
                    contentParams.rightMargin-=transVelocity;
                    contentParams.leftMargin+=transVelocity;
                    publishProgress();
                    try {
                        Thread.sleep(eachTimeConsume);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            contentLayout.setLayoutParams(contentParams);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Snaps to the exact closed state and marks the row closed, whatever the steps
            // reached.
            contentParams.rightMargin=marginWidth*(-1);
            contentParams.leftMargin=0;
            contentLayout.setLayoutParams(contentParams);
            operationLayout.setVisibility(View.INVISIBLE);
            map.put(selectedItem,false);
        }
    }

    /**
     * Moves the content to the left over transDuration and shows the operation buttons.
     */
    class TranslateLeftAnimTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... params) {
            int timeConsume=transDuration;
            int xDis=marginWidth;
            int xVelocity=transVelocity;
            int times=xDis/xVelocity;
            int eachTimeConsume=timeConsume/times;
            if (times>0){
                for (int index=0;index<times;index++){
                    contentParams.rightMargin+=transVelocity;
                    contentParams.leftMargin-=transVelocity;
                    publishProgress();
                    try {
                        Thread.sleep(eachTimeConsume);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            contentLayout.setLayoutParams(contentParams);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Snaps to the exact open state and marks the row open, so the next fling on it can
            // only close it.
            contentParams.rightMargin=0;
            contentParams.leftMargin=marginWidth*(-1);
            contentLayout.setLayoutParams(contentParams);
            operationLayout.setVisibility(View.VISIBLE);
            map.put(selectedItem,true);
        }
    }
}
