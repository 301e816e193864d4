/*
 * A vertical letter index. onDraw splits the view height into equal rows, one per letter given by
 * setLetter, and highlights the row at mChoose. onTouchEvent maps the touch Y to a row; when the
 * row changes it stores it, calls the listener and shows the letter in the dialog TextView.
 * Lifting or cancelling clears the choice and hides the dialog. Each event ends with invalidate so
 * the highlight is redrawn.
 */
package me.obroria.wumiapp.Custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 字母侧边栏：竖排画出setLetter给的字母，触摸到某个字母时回调并在setTextView给的TextView上显示它
 */
public class SideBar extends View {
    // 触摸字母改变的回调接口
    public interface OnTouchingLetterChangedListener {
        public void onTouchingLetterChanged(String s);
    }

    private List<String> mLetters = new ArrayList<String>();
    /**
     * -1 means no letter is selected; 0 to size - 1 is the highlighted row.
     */
    private int mChoose = -1;
    private Paint mPaint = new Paint();
    private TextView mTextDialog;
    private OnTouchingLetterChangedListener mListener;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView textDialog) {
        mTextDialog = textDialog;
    }

    public void setLetter(List<String> letters) {
        mLetters = letters;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLetters.size() == 0) {
            return;
        }
        int width = getWidth();
        // Integer division: height 500 with 26 letters gives 19px rows, leaving the last 6px
        // empty.
        int singleHeight = getHeight() / mLetters.size();
        mPaint.setAntiAlias(true);
        // Text is 70% of the smaller of row height and width, for example rows of 19 and width 40
        // give 13.3.
        mPaint.setTextSize(Math.min(singleHeight, width) * 0.7f);
        for (int i = 0; i < mLetters.size(); i++) {
            mPaint.setColor(i == mChoose ? Color.BLUE : Color.DKGRAY);
            mPaint.setFakeBoldText(i == mChoose);
            String letter = mLetters.get(i);
            float x = (width - mPaint.measureText(letter)) / 2;
            // ascent is negative, so this centres the text in its row: with row 19, ascent -12 and
            // descent 3, y = 19i + (19 + 12 - 3) / 2 = 19i + 14.
            float y = singleHeight * i + (singleHeight - mPaint.ascent() - mPaint.descent()) / 2;
            canvas.drawText(letter, x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLetters.size() == 0) {
            return false;
        }
        // Uses the full height rather than singleHeight: y = 250 on a 500px bar with 26 letters
        // gives 13. Touches far above or below the bar give indexes the range check below ignores.
        int index = (int) (event.getY() / getHeight() * mLetters.size());
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mChoose = -1;
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                // Only a change of row triggers the callback, so dragging within one row does not
                // repeat it.
                if (index != mChoose && index >= 0 && index < mLetters.size()) {
                    mChoose = index;
                    String letter = mLetters.get(index);
                    if (mListener != null) {
                        mListener.onTouchingLetterChanged(letter);
                    }
                    if (mTextDialog != null) {
                        mTextDialog.setText(letter);
                        mTextDialog.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
        invalidate();
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }
}
