/*
 * A 3x3 grid of points that the user links by dragging, to enter a pattern. onDraw lays out the
 * grid the first time it runs. It then draws each point's bitmap for its state, the lines between
 * the chosen points in order, and, while a finger is down, a line out to the finger. onTouchEvent
 * starts a fresh pattern on each press and adds every new point the finger passes over. On release
 * it reports the chosen point numbers to the listener, and each event asks for a redraw.
 */
package me.obroria.wumiapp.pojo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.R;

public class LockPatternView extends View {

	/**
	 * Indexed by row and then column; the entries stay null until initPoints runs.
	 */
	private Point[][] mPoints = new Point[3][3];
	private Bitmap ptNormal;
	private Bitmap ptPressed;
	private Bitmap ptError;
	/**
	 * Half the normal bitmap's height. It sets both where a bitmap is drawn around its point and
	 * how close a touch must be to hit that point.
	 */
	private float mPtRadius;
	private float mMoveX;
	private float mMoveY;
	private boolean mIsInit;
	private boolean mIsMovingNoPt;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * True only when the press landed on a point. If the press misses, moving later onto points
	 * selects nothing.
	 */
	private boolean isSelect;
	/**
	 * Set on release. It stops the line to the finger and makes the pattern get reported.
	 */
	private boolean isFinish;
	private final int MIN_POINT = 3;
	private OnPatterChangeListener onPatterChangeListener;
	private List<Point> mPtList = new ArrayList<Point>();
	
	public LockPatternView(Context context) {
		super(context);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockPatternView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnPatterChangeListener(
	        OnPatterChangeListener onPatterChangeListener) {
        // A null listener is ignored, so any listener already set stays in place.
        if(null != onPatterChangeListener){
            this.onPatterChangeListener = onPatterChangeListener;
        }
    }
	/*初始化九个点*/
	private void initPoints() {
		mIsInit = true;
		float offsetsX = 0;
		float offsetsY = 0; //偏移
		int w = getWidth();
		int h = getHeight();
		// The grid uses a centered square as wide as the shorter side. For example, at 1080x1920,
		// w=1080 and offsetsY=420, so the x values are 270/540/810 and the y values are
		// 690/960/1230.
		if(w > h) {
			w = h;
			offsetsX = (getWidth() - h) / 2;
		}else {
			offsetsY = (getHeight() - w) / 2;
		}
		
		ptNormal = BitmapFactory.decodeResource(getResources(), R.mipmap.pt_normal);
		ptPressed = BitmapFactory.decodeResource(getResources(), R.mipmap.pt_pressed);
		ptError = BitmapFactory.decodeResource(getResources(), R.mipmap.pt_error);
		
		mPtRadius = ptNormal.getHeight()/2;
		
		mPoints[0][0] = new Point(w/4 + offsetsX, w/4 + offsetsY);
		mPoints[0][1] = new Point(w/2 + offsetsX, w/4 + offsetsY);
		mPoints[0][2] = new Point((w + offsetsX) - w/4, w/4 + offsetsY);
		mPoints[1][0] = new Point(w/4 + offsetsX, w/2 + offsetsY);
		mPoints[1][1] = new Point(w/2 + offsetsX, w/2 + offsetsY);
		mPoints[1][2] = new Point((w + offsetsX) - w/4, w/2 + offsetsY);
		mPoints[2][0] = new Point(w/4 + offsetsX, w/2 + offsetsY + w/4);
		mPoints[2][1] = new Point(w/2 + offsetsX, w/2 + offsetsY + w/4);
		mPoints[2][2] = new Point((w + offsetsX) - w/4, w/2 + offsetsY + w/4);
		// Row by row, the points are numbered 0 to 8; a pattern reads as these numbers.
		for(int i=0; i<9; i++) {
			mPoints[i/3][i%3].index = i;
		}
	}
	/*画出九个点*/
	private void pointCanvas(Canvas canvas) {
		
		for(int i=0; i<mPoints.length; i++) {
			for(int j=0; j<mPoints[i].length; j++) {
				Point pt = mPoints[i][j];
				
				if(pt.state == Point.STATE_NORMAL) {
					canvas.drawBitmap(ptNormal, pt.x - mPtRadius, pt.y - mPtRadius, paint);
				}else if(pt.state == Point.STATE_PRESSED) {
					canvas.drawBitmap(ptPressed, pt.x - mPtRadius, pt.y - mPtRadius, paint);
				}else {
					canvas.drawBitmap(ptError, pt.x - mPtRadius, pt.y - mPtRadius, paint);
				}
			}
		}
	}
	/*画出点连成的线*/
	private void lineCanvas(Canvas canvas, Point pt1, Point pt2) {
		// The line's color comes from the first point's state: green if it is pressed, red
		// otherwise.
		if(pt1.state == Point.STATE_PRESSED) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.rgb(0, 255, 0));
			canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);
		}else {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.rgb(255, 0, 0));
			canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mMoveX = event.getX();
		mMoveY = event.getY();
		Point pt = null;
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch starts a new pattern: the points are released and drawn normal again.
			isFinish = false;
			for(int i=0; i<9; i++) {
				mPoints[i/3][i%3].state = Point.STATE_NORMAL;
			}
			mPtList.clear();//清除所有点
			pt = checkSelectPoint(mMoveX, mMoveY);
			if(null != pt) {
				isSelect = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			pt = checkSelectPoint(mMoveX, mMoveY);
			if(null == pt) {
				mIsMovingNoPt = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			isFinish = true;
			isSelect = false;
			break;
		}
		// A point already in mPtList is not added again, so each number appears at most once.
		if(!isFinish && isSelect && null != pt) {
			if(crossPoint(pt)) { //穿过连接过的点
				mIsMovingNoPt = true;
			}else {
				pt.state = Point.STATE_PRESSED;
				mPtList.add(pt);
			}
		}
		/*当触摸手势离开屏幕时*/
		if(isFinish) {

			// One point is dropped without a callback. Zero or two points report null. Three or
			// more report the numbers joined in order, so 0,4,8 gives "048".
			int iSize = mPtList.size();
			if (iSize == 1) {
				mPtList.clear();
			}else if(iSize < MIN_POINT) {
				if(onPatterChangeListener != null){
					onPatterChangeListener.onPatterChange(null);
				}
			}else {
				if(onPatterChangeListener != null){
					String sPsw = "";
					for(int i=0; i< mPtList.size(); i++){
						sPsw += mPtList.get(i).index;
					}
					onPatterChangeListener.onPatterChange(sPsw);
				}
			}
			
		}
		
		postInvalidate();
		// Returning true keeps the move and up events of this gesture coming to this view.
		return true;
	}
	
	/**
	 * 检测穿过的点集合中是否存在已穿过的点
	 */
	private boolean crossPoint(Point pt) {
		if(mPtList.contains(pt)){
			return true;
		}
		return false;
	}
	
	/**
	 * 检测触摸坐标与所给点集合的坐标误差半径
	 */
	private Point checkSelectPoint(float x, float y) {
		for(int i=0; i<mPoints.length; i++) {
			for(int j=0; j<mPoints[i].length; j++) {
				Point pt = mPoints[i][j];
				// Hits a point when the touch is strictly within mPtRadius of its center. The
				// first hit in row order wins.
				if(Math.sqrt(Math.pow(pt.x - x, 2) + Math.pow(pt.y - y, 2)) < mPtRadius) {
					return pt;	
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The grid is built on the first draw, once getWidth and getHeight hold the laid-out size.
		if(!mIsInit) {
			initPoints();
		}
		
		pointCanvas(canvas);
		
		int size = mPtList.size();
		if(size > 0) {
			Point pt1 = mPtList.get(0);
			for(int i=1; i<size; i++) {
				Point pt2 = mPtList.get(i);
				
				lineCanvas(canvas, pt1, pt2);
				
				pt1 = pt2;
			}
			
			/*当触摸中时绘制线*/
			if(!isFinish) {
				// A temporary Point at the last touch position ends the trailing line.
				lineCanvas(canvas, pt1, new Point(mMoveX, mMoveY));
			}
		}
	}
	
	/**
	 * onPatterChange gets the string of point numbers, or null for a pattern that is too short.
	 */
	public static interface OnPatterChangeListener {
		public void onPatterChange(String password);
		public void onPatterStart();
	}

	/**
	 * x and y are view coordinates, index is 0 to 8 and state is one of the STATE constants.
	 */
	public static class Point {
		
		public static int STATE_NORMAL = 0;       //正常状态
		public static int STATE_PRESSED = 1;      //按下状态
		public static int STATE_ERROR = 2;        //错误状态 
		
		public float x;
		public float y;
		public int index;
		public int state;
		
		public Point() {}
		
		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
	
	
}
