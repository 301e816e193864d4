/*
 * Extends XListView so that each row can slide left to reveal a row of buttons. setAdapter wraps
 * the caller's adapter in MenuAdapter, which puts every row view inside a SwipeMenuLayout and
 * gives that layout a menu built by the SwipeMenuCreator. dispatchTouchEvent sorts each gesture
 * into a tap, a vertical scroll or a horizontal swipe and moves the touched row's scroll offset
 * while swiping. mOpenLayout remembers the one row whose menu is left open. Rows bound while no
 * creator is set receive a menu on a later getView, once a creator has been set.
 */
package me.obroria.wumiapp.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import me.maxwin.view.XListView;

/**
 * 可侧滑出菜单的XListView：每一行包在SwipeMenuLayout里（行内容 + 右侧菜单），
 * 向左滑动一行露出SwipeMenuCreator建的菜单，点菜单项回调OnMenuItemClickListener。
 */
public class SwipeMenuListView extends XListView {

	public interface OnMenuItemClickListener {
		/**
		 * @param position 数据下标（不含列表头）
		 * @param index 菜单项下标
		 * @return false 关闭菜单；true 保持打开
		 */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	/**
	 * Distance in pixels a finger must travel before a gesture counts as a swipe or a vertical
	 * scroll, taken from the platform's scaled touch slop.
	 */
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	/**
	 * The touched row's scroll offset when the swipe began. Using it as the base means dragging an
	 * already open row continues from where it is.
	 */
	private int mStartScroll;
	/**
	 * These three flags are reset on every ACTION_DOWN. mSwiping means horizontal moves drive the
	 * row. mVertical means the list is scrolling and no swipe can start in this gesture. mSwallow
	 * means every later event of the gesture is consumed after a menu was closed.
	 */
	private boolean mSwiping;
	private boolean mVertical;
	private boolean mSwallow;
	/**
	 * mTouchLayout is the row under the finger for the current gesture. mOpenLayout is the single
	 * row whose menu is open, or null when none is.
	 */
	private SwipeMenuLayout mTouchLayout;
	private SwipeMenuLayout mOpenLayout;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The list only ever holds the MenuAdapter; the caller's adapter stays reachable through
		// getWrappedAdapter.
		super.setAdapter(new MenuAdapter(adapter));
	}

	private void closeOpenMenu() {
		// Scrolls the open row back and forgets it. When no menu is open, nothing happens.
		if (mOpenLayout != null) {
			mOpenLayout.close();
			mOpenLayout = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Working at dispatch level lets this code see every event before the list or any row
		// does. Each path that returns true without calling super keeps the event from both of
		// them.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
			mVertical = false;
			mSwallow = false;
			mTouchLayout = null;
			// pointToPosition gives an adapter position, so subtracting the first visible position
			// yields the child index. Children that are not a SwipeMenuLayout, such as header
			// views, leave mTouchLayout null and cannot be swiped.
			int position = pointToPosition((int) mDownX, (int) mDownY);
			if (position != INVALID_POSITION) {
				View child = getChildAt(position - getFirstVisiblePosition());
				if (child instanceof SwipeMenuLayout) {
					mTouchLayout = (SwipeMenuLayout) child;
				}
			}
			// 有打开的菜单时，点在菜单以外只收起菜单
			if (mOpenLayout != null && !(mTouchLayout == mOpenLayout && mOpenLayout.isOnMenu(mDownX))) {
				// Closing the menu consumes the whole gesture: mSwallow makes the later MOVE, UP
				// and CANCEL events return true as well. So a touch elsewhere while a menu is open
				// neither clicks a row nor starts a swipe. A press on the open row's own menu area
				// falls through, so its buttons stay clickable.
				closeOpenMenu();
				mSwallow = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mSwallow) {
				return true;
			}
			// Example with a slop of 8px: moving 3px across and 10px down marks the gesture
			// vertical, and no swipe can start afterwards. Moving 12px across and 4px down starts
			// a swipe, provided the touched row has a menu.
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			if (!mSwiping && !mVertical && dy > mTouchSlop && dy >= dx) {
				mVertical = true;
			}
			if (!mSwiping && !mVertical && mTouchLayout != null && mTouchLayout.hasMenu() && dx > mTouchSlop) {
				// 开始横向滑动：取消列表对这次按下的处理
				mSwiping = true;
				// mDownX is reset to the current point so the row moves from where the slop was
				// crossed instead of jumping by the slop distance.
				mStartScroll = mTouchLayout.getScrollX();
				mDownX = ev.getX();
				// A copied event turned into ACTION_CANCEL makes the list and the pressed row drop
				// the press, so the swipe does not end in a click or long press. The copy is
				// recycled once it has been dispatched.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				// Moving the finger left raises the offset. For example, starting at offset 0 with
				// mDownX 300, a finger at 220 gives 80, which setOffset then clamps to between 0
				// and the menu width.
				mTouchLayout.setOffset(mStartScroll + (int) (mDownX - ev.getX()));
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		// A cancelled gesture settles the row the same way as a lifted finger, so a row is never
		// left half open.
		case MotionEvent.ACTION_CANCEL:
			if (mSwallow) {
				return true;
			}
			if (mSwiping) {
				mSwiping = false;
				// 滑过菜单一半宽度就打开，否则收回
				if (mTouchLayout.getScrollX() > mTouchLayout.getMenuWidth() / 2) {
					// Example with a 200px menu: releasing at offset 120 opens the menu fully and
					// records this row as open, while releasing at 90 snaps the row shut. Any
					// other open row was already closed at ACTION_DOWN, because a swipe can only
					// start when no menu is open or when the press lands on the open row's own
					// menu. So at most one row stays open.
					mTouchLayout.open();
					mOpenLayout = mTouchLayout;
				} else {
					mTouchLayout.close();
					if (mOpenLayout == mTouchLayout) {
						mOpenLayout = null;
					}
				}
				return true;
			}
			break;
		}
		// Events not consumed above, including taps on an open menu and every vertical scroll,
		// reach XListView unchanged.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 包装应用的Adapter：每一行放进SwipeMenuLayout
	 */
	private class MenuAdapter implements WrapperListAdapter {

		private ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled SwipeMenuLayout keeps its menu and offers its old content view to the
			// wrapped adapter for reuse. The content is swapped only when the adapter returns a
			// different view.
			SwipeMenuLayout layout;
			if (convertView instanceof SwipeMenuLayout) {
				layout = (SwipeMenuLayout) convertView;
				View content = mAdapter.getView(position, layout.mContent, parent);
				if (content != layout.mContent) {
					layout.setContentView(content);
				}
			} else {
				layout = new SwipeMenuLayout(getContext());
				layout.setContentView(mAdapter.getView(position, null, parent));
			}
			// Every bind closes the row and drops it from mOpenLayout. The layout may now show a
			// different item, and a menu left open would otherwise appear on a row the user never
			// swiped.
			if (layout == mOpenLayout) {
				mOpenLayout = null;
			}
			layout.close();
			// This is the adapter position passed to getView, which the click listener later
			// reports. It is refreshed on every bind because layouts are reused for other
			// positions.
			layout.mPosition = position;
			// The creator is given no position, so the menu cannot depend on the item. The menu is
			// built once per layout and kept when the layout is reused.
			if (!layout.hasMenu() && mMenuCreator != null) {
				SwipeMenu menu = new SwipeMenu();
				mMenuCreator.create(menu);
				layout.setMenu(menu);
			}
			return layout;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// This and the remaining methods delegate to the wrapped adapter, so counts, ids, view
			// types and data observers all stay the caller's.
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}

	/**
	 * 一行：左边是行内容（占满宽度），右边接着菜单；横向滚动露出菜单
	 */
	private class SwipeMenuLayout extends ViewGroup {

		/**
		 * mContent is always child 0, and mMenuView, when present, is added after it. mPosition
		 * holds the adapter position from the latest bind.
		 */
		private View mContent;
		private LinearLayout mMenuView;
		private int mPosition;

		SwipeMenuLayout(Context context) {
			super(context);
		}

		void setContentView(View content) {
			// The old content is removed first and the new one inserted at index 0, so it stays
			// ahead of the menu in child order.
			if (mContent != null) {
				removeView(mContent);
			}
			mContent = content;
			addView(content, 0);
		}

		boolean hasMenu() {
			return mMenuView != null;
		}

		void setMenu(final SwipeMenu menu) {
			// Builds one vertical, centred LinearLayout per SwipeMenuItem, placed side by side,
			// with the icon above the title when each is set. Each button gets its item's fixed
			// width and fills the row's height.
			mMenuView = new LinearLayout(getContext());
			mMenuView.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < menu.getMenuItems().size(); i++) {
				// The index is copied into a final local so that each click listener reports its
				// own button's position in the menu.
				final int index = i;
				SwipeMenuItem item = menu.getMenuItems().get(i);
				LinearLayout itemView = new LinearLayout(getContext());
				itemView.setOrientation(LinearLayout.VERTICAL);
				itemView.setGravity(Gravity.CENTER);
				itemView.setBackground(item.getBackground());
				itemView.setMinimumHeight(item.getHeight());
				if (item.getIcon() != null) {
					ImageView icon = new ImageView(getContext());
					icon.setImageDrawable(item.getIcon());
					itemView.addView(icon);
				}
				if (item.getTitle() != null) {
					TextView title = new TextView(getContext());
					title.setText(item.getTitle());
					title.setGravity(Gravity.CENTER);
					title.setTextColor(item.getTitleColor());
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
					itemView.addView(title);
				}
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no listener set, the menu stays open after a tap. Otherwise it
						// closes only when the listener returns false, and the list then forgets
						// this row as the open one so the next touch is not swallowed.
						if (mOnMenuItemClickListener != null
								&& !mOnMenuItemClickListener.onMenuItemClick(mPosition, menu, index)) {
							close();
							if (mOpenLayout == SwipeMenuLayout.this) {
								mOpenLayout = null;
							}
						}
					}
				});
				mMenuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
						LinearLayout.LayoutParams.MATCH_PARENT));
			}
			addView(mMenuView);
		}

		int getMenuWidth() {
			// This is the measured width, so it is 0 before the first measure pass and for rows
			// without a menu. Both the swipe clamp and the half-width open threshold depend on it.
			return mMenuView == null ? 0 : mMenuView.getMeasuredWidth();
		}

		boolean isOnMenu(float x) {
			// x is in list coordinates, and subtracting getLeft makes it relative to the row. With
			// a width of 1080 and a scroll of 200, the visible menu starts at 880, so x 900 counts
			// as on the menu and 500 does not. With a scroll of 0, no point inside the row counts.
			return x - getLeft() >= getWidth() - getScrollX();
		}

		void setOffset(int x) {
			// Keeps the content from sliding right of its home position or beyond the full menu
			// width. For example, with a 200px menu an offset of -30 becomes 0 and 260 becomes
			// 200.
			scrollTo(Math.max(0, Math.min(x, getMenuWidth())), 0);
		}

		void open() {
			scrollTo(getMenuWidth(), 0);
		}

		void close() {
			scrollTo(0, 0);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The content always takes the full given width, and the menu is first measured
			// unbounded to find its natural size. The row is as tall as the taller of the two. If
			// the menu is taller, the content is measured again at exactly that height, and the
			// menu is then remeasured at the final height so its buttons fill it.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int contentWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			ViewGroup.LayoutParams lp = mContent.getLayoutParams();
			mContent.measure(contentWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
			int height = mContent.getMeasuredHeight();
			if (mMenuView != null) {
				int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				mMenuView.measure(unspecified, unspecified);
				if (mMenuView.getMeasuredHeight() > height) {
					height = mMenuView.getMeasuredHeight();
					mContent.measure(contentWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				mMenuView.measure(unspecified, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			// Only the content's width is reported, so the menu lies outside the row's bounds and
			// comes into view only by scrolling.
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The content sits at 0..width and the menu starts at x = width, just past the right
			// edge. For example, a 1080px row with a 200px menu places the menu at 1080..1280, and
			// open() scrolls by 200 to reveal it.
			int width = r - l;
			mContent.layout(0, 0, width, mContent.getMeasuredHeight());
			if (mMenuView != null) {
				mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), mMenuView.getMeasuredHeight());
			}
		}
	}
}
