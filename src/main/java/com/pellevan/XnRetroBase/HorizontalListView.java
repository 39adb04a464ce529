/*
 * Builds one child per adapter item on every layout pass, left to right at the view's full height,
 * and records their total width, which bounds the scroll to between 0 and that width minus the
 * view's width. Touches go to a GestureDetector: a drag moves the scroll, a fling starts the
 * Scroller that computeScroll plays frame by frame, and a tap selects and clicks the child under
 * it. setSelection raises a flag that the next onLayout consumes to bring the selection into view.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays its adapter's views side by side from the left, as tall as itself. A drag scrolls the row,
 * a fling keeps it going, and a tap clicks and selects the item under it.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	protected ListAdapter mAdapter;
	/**
	 * Doubles as a child index, since child i always shows adapter position i; INVALID_POSITION
	 * makes getSelectedView return null.
	 */
	private int mSelectedPosition = INVALID_POSITION;
	private boolean mShowSelection = false;
	/**
	 * Sum of the children's measured widths from the last layout; 0 before any layout, so clamp
	 * gives 0 then.
	 */
	private int mContentWidth = 0;
	private Scroller mScroller;
	private GestureDetector mGesture;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling so the finger takes over; returning true lets the detector
				// see the rest of the gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a finger moving right scrolls back toward 0; the
				// invalidate leads to computeScroll, which plays the fling out.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Puts the tap in content coordinates, where children are laid out: with scroll
				// 300, a tap at 50 gives 350 and hits a child spanning 320 to 400.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						setSelection(i);
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Drops the old children so that onLayout does not hand another adapter's views to the new
		// adapter as convert views.
		removeAllViewsInLayout();
		scrollTo(0, 0);
		requestLayout();
	}

	@Override
	public int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return getChildAt(mSelectedPosition);
	}

	@Override
	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	@Override
	public void setSelection(int position) {
		setSelection(position, false);
	}

	/**
	 * Marks the position as selected and brings it into view, tells the OnItemSelectedListener
	 * when the position changed.
	 */
	public void setSelection(int position, boolean animate) {
		boolean changed = position != mSelectedPosition;
		mSelectedPosition = position;
		mShowSelection = true;
		if (animate) {
			int target = scrollTarget();
			// While this scroll runs, onLayout leaves the scroll to computeScroll instead of
			// jumping to the selection.
			mScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
		}
		requestLayout();
		invalidate();
		if (changed && getOnItemSelectedListener() != null) {
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, position);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int count = getCount();
		int height = bottom - top;
		int x = 0;
		for (int i = 0; i < count; i++) {
			View old = getChildAt(i);
			// The child at index i is offered as the convert view; a different returned view
			// replaces it at the same index.
			View child = mAdapter.getView(i, old, this);
			if (child != old) {
				if (old != null) {
					removeViewInLayout(old);
				}
				LayoutParams lp = child.getLayoutParams();
				addViewInLayout(child, i, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
			}
			int width = child.getLayoutParams().width;
			// A positive width in the params is measured exactly, while WRAP_CONTENT, MATCH_PARENT
			// or 0 leave the width unbounded.
			child.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			child.setSelected(i == mSelectedPosition);
			x += child.getMeasuredWidth();
		}
		if (getChildCount() > count) {
			removeViewsInLayout(count, getChildCount() - count);
		}
		mContentWidth = x;
		if (mShowSelection && mScroller.isFinished()) {
			scrollTo(scrollTarget(), 0);
		} else {
			// Re-clamps because the content may have shrunk: content 1000, view 400 and scroll 700
			// end at 600.
			scrollTo(clamp(getScrollX()), 0);
		}
		mShowSelection = false;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(clamp(mScroller.getCurrX()), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

	private int maxScroll() {
		return Math.max(0, mContentWidth - getWidth());
	}

	private int clamp(int x) {
		return Math.max(0, Math.min(x, maxScroll()));
	}

	/**
	 * The scroll that shows the selected item, or the current one when it is in view already.
	 */
	private int scrollTarget() {
		View child = getSelectedView();
		if (child == null) {
			return clamp(getScrollX());
		}
		// Example: with scroll 200 and view width 400, a child from 500 to 620 passes the right
		// edge at 600, so the target is 220.
		if (child.getLeft() < getScrollX()) {
			return clamp(child.getLeft());
		}
		if (child.getRight() > getScrollX() + getWidth()) {
			return clamp(child.getRight() - getWidth());
		}
		return clamp(getScrollX());
	}
}
