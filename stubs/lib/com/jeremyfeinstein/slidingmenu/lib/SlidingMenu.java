// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (jfeinstein10's SlidingMenu):
// a two-layer layout, the menu (behind) at the left and the content (above) over it; showing the
// menu slides the content right by the behind width.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mBehindWidth;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mMenuShowing;
	private float mDownX;
	private float mDownY;
	private final int mTouchSlop;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehindWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(INVISIBLE);
		addView(mBehind, new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT));
		mAbove = new FrameLayout(context);
		mAbove.setClickable(true);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		mBehind.getLayoutParams().width = width;
		mBehind.requestLayout();
		if (mMenuShowing) {
			mAbove.setTranslationX(width);
		}
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(VISIBLE);
		mAbove.setTranslationX(mBehindWidth);
	}

	public void showContent() {
		mMenuShowing = false;
		mAbove.setTranslationX(0);
		mBehind.setVisibility(INVISIBLE);
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// 菜单打开时，点在内容上只收起菜单
			return mMenuShowing && ev.getX() >= mBehindWidth;
		case MotionEvent.ACTION_MOVE:
			if (mMenuShowing || mTouchModeAbove == TOUCHMODE_NONE) {
				return false;
			}
			float dx = ev.getX() - mDownX;
			boolean fromEdge = mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX < getWidth() / 10;
			// 向右拖动内容打开菜单
			return fromEdge && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return mMenuShowing;
		case MotionEvent.ACTION_MOVE:
			if (!mMenuShowing) {
				showMenu();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mMenuShowing && mDownX >= mBehindWidth && Math.abs(ev.getX() - mDownX) < mTouchSlop) {
				showContent();
			}
			return true;
		}
		return true;
	}
}
