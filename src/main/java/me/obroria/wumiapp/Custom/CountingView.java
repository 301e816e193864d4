/*
 * Draws a bordered strip cut into three equal thirds showing "-", the current count and "+", and
 * turns a press on the left or right third into a decrement or an increment. onDraw stores the
 * third's width in wLeft, wCenter and wRight, and onTouchEvent reads wLeft back, so hit-testing
 * follows the size at the last draw. Each change made by a touch also tells the registered
 * listener which way the count moved, then redraws.
 */
package me.obroria.wumiapp.Custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CountingView extends View{
    private Paint mPaintRect;
    private Paint mPaintText;
    /**
     * Starts at 1 from initView; a touch never takes it below 1, while setCount stores whatever it
     * is given.
     */
    private Integer mCount;
    private float wLeft,wCenter,wRight;        // 左中右三块的长度
    private OnClickListener mOnClickListener;

    /**
     * Takes the nested OnClickListener of this class, not View's, so this is an overload and View
     * click handling is left as it is.
     */
    public void setOnClickListener(OnClickListener l) {
        this.mOnClickListener = l;
    }

    public CountingView(Context context) {
        super(context);
        initView();
    }

    public Integer getCount() {
        return mCount;
    }

    public void setCount(Integer count){
        this.mCount = count;
        invalidate();
    }

    public CountingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CountingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void initView() {
        mCount = 1;
        mPaintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintRect.setStyle(Paint.Style.STROKE);
        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setTextSize(30);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaintRect.setColor(Color.rgb(200, 200, 200));
        mPaintText.setColor(Color.BLACK);
        // Integer division runs before the cast, so a width of 301 px gives thirds of 100 and the
        // last column belongs to no segment.
        wLeft = wCenter = wRight = (float)(getWidth()/3);

        // draw rectangular
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaintRect);
        canvas.drawLine(wLeft, 0, wLeft, getWidth(), mPaintRect);
        canvas.drawLine(2*wLeft, 0, 2*wLeft, getWidth(), mPaintRect);

        // draw left and right symbol
        Rect rectR = new Rect();
        String strR = "+";
        // The offsets for both symbols come from the bounds of "+" alone.
        mPaintRect.getTextBounds(strR, 0, strR.length(), rectR);
        float wR = rectR.width();
        float hR = rectR.height();
        String strL = "-";
        canvas.drawText(strL, wLeft/2 - wR, getHeight()/2+hR, mPaintText);
        canvas.drawText(strR, 2*wLeft + wRight/2 - wR, getHeight()/2 + hR, mPaintText);
        // draw center number
        Rect rect = new Rect();
        String str = mCount.toString();
        mPaintRect.getTextBounds(str, 0, str.length(), rect);
        float w = rect.width();
        float h = rect.height();
        canvas.drawText(str, wLeft+wCenter/2 - w, getHeight()/2 + h, mPaintText);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // With width 300, wLeft is 100: x=50 lowers the count only when it is at least 2,
                // and x=250 raises it with no upper limit. Before the first onDraw wLeft is 0, so
                // neither range can match.
                if(event.getX() > 0 && event.getX()<wLeft && mCount>=2){
                    mCount--;
                    // Called with no null check, so a listener has to be set before a press lands
                    // in either side.
                    mOnClickListener.onClick(this, false);
                    invalidate();
                }
                if(event.getX()>2*wLeft && event.getX()<3*wLeft){
                    mCount++;
                    mOnClickListener.onClick(this, true);
                    invalidate();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public interface OnClickListener {
        /**
         * 当事件发生时被调用，在该方法中更新 GUI。
         *
         * @param view
         *            事件源
         * @param add
         *            true：数目增加了    false：数目减少了
         */
        public abstract void onClick(View view, boolean add);
    }
}
