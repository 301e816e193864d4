/*
 * Only setIcon uses the Context kept from the constructor, loading the drawable by resource id at
 * the time of the call. Every other setter stores its value as given. Unset sizes stay 0, and an
 * unset title, background or icon stays null.
 */
package me.obroria.wumiapp.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单的一项：背景、宽高（像素）、标题（颜色、字号sp）、图标
 */
public class SwipeMenuItem {

	private Context mContext;
	private Drawable mBackground;
	private int mWidth;
	private int mHeight;
	private String mTitle;
	private int mTitleColor;
	private int mTitleSize;
	private Drawable mIcon;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public Drawable getBackground() {
		return mBackground;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	/**
	 * SwipeMenuListView uses this as the button's fixed layout width. With the default 0 the
	 * button takes no space and adds nothing to the menu width.
	 */
	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	/**
	 * Applied only as a minimum height, so the button can still grow to the row's full height.
	 */
	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getTitleColor() {
		return mTitleColor;
	}

	public void setTitleColor(int titleColor) {
		mTitleColor = titleColor;
	}

	public int getTitleSize() {
		return mTitleSize;
	}

	public void setTitleSize(int titleSize) {
		mTitleSize = titleSize;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setIcon(int resId) {
		mIcon = mContext.getResources().getDrawable(resId);
	}
}
