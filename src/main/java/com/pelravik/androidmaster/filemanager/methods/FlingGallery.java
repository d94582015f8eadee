/*
 * Pages horizontally through adapter views, keeping at most three children. mViews holds PREV,
 * CURRENT and NEXT, laid out at -width, 0 and +width, and the scroll offset moves between them. A
 * drag or fling ends in a Scroller snap to -width, 0 or +width. When the snap finishes,
 * onScrollEnd shifts the three slots, moves mPosition and resets the scroll to 0, reusing the page
 * that drops out as the convertView for the new neighbour. A missing slot at either end stops
 * scrolling past it.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import com.pelravik.androidmaster.filemanager.ui.ImageViewer;

/**
 * Horizontal pager for ImageViewer. It holds the previous, current and next pages; a swipe or
 * fling moves one position, clamped at the ends. Swipes are ignored while zoom mode is on.
 */
public class FlingGallery extends ViewGroup {
	private static final int PREV = 0, CURRENT = 1, NEXT = 2;
	private static final int SNAP_DURATION = 250;

	private Adapter mAdapter;
	private int mPosition = 0;
	/**
	 * A slot is null when the position on that side is outside the adapter, or before setAdapter.
	 */
	private View[] mViews = new View[3];
	private boolean mZoomMode = false;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinFlingVelocity;
	private float mDownX, mDownY, mLastX;
	private boolean mDragging = false;

	public FlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		// Four times the system minimum fling speed, so only firm flings change page on speed
		// alone.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
	}

	/**
	 * startIndex may be -1 or out of range; it is clamped to the adapter.
	 */
	public void setAdapter(Adapter adapter, int startIndex) {
		freeResource();
		mAdapter = adapter;
		int count = adapter.getCount();
		// Clamped into range. For example, startIndex -1 with 5 items gives 0, and 9 gives 4. With
		// 0 items it gives 0, and no views are made.
		mPosition = Math.max(0, Math.min(startIndex, count - 1));
		if (count > 0) {
			mViews[CURRENT] = obtainView(mPosition, null);
			mViews[PREV] = obtainView(mPosition - 1, null);
			mViews[NEXT] = obtainView(mPosition + 1, null);
		}
		if (getContext() instanceof ImageViewer) {
			((ImageViewer) getContext()).updateState(View.GONE);
		}
		requestLayout();
	}

	public void freeResource() {
		// A running snap is dropped without onScrollEnd, so mPosition is not moved.
		mScroller.forceFinished(true);
		for (int i = 0; i < mViews.length; i++) {
			recycle(mViews[i]);
			mViews[i] = null;
		}
		removeAllViews();
		scrollTo(0, 0);
		mDragging = false;
	}

	public int getCurrentPosition() {
		return mPosition;
	}

	public void setZoomMode(boolean zoom) {
		mZoomMode = zoom;
	}

	private View obtainView(int position, View convertView) {
		// For a position outside the adapter, the offered convertView is recycled and the slot
		// becomes null.
		if (position < 0 || position >= mAdapter.getCount()) {
			recycle(convertView);
			return null;
		}
		View v = mAdapter.getView(position, convertView, this);
		addView(v);
		return v;
	}

	private void recycle(View v) {
		if (v instanceof ImageViewer.GalleryViewItem) {
			((ImageViewer.GalleryViewItem) v).recycleBitmap();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (View v : mViews) {
			if (v != null) {
				v.measure(w, h);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < mViews.length; i++) {
			if (mViews[i] != null) {
				// Slot index minus CURRENT times width: PREV at -width, CURRENT at 0, NEXT at
				// +width.
				int left = (i - CURRENT) * width;
				mViews[i].layout(left, 0, left + width, height);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN :
				// Any snap still running is finished first, so the slots and mPosition match the
				// screen before a new gesture starts.
				completeScroll();
				mDownX = mLastX = ev.getX();
				mDownY = ev.getY();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE :
				float dx = ev.getX() - mDownX;
				float dy = ev.getY() - mDownY;
				// Taken over from the child only for a single-finger, mostly horizontal move past
				// the touch slop, and never in zoom mode.
				if (!mZoomMode && ev.getPointerCount() == 1
						&& Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
					mDragging = true;
					mLastX = ev.getX();
				}
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN :
				completeScroll();
				mDownX = mLastX = ev.getX();
				mDownY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE :
				// In zoom mode, only a drag that has already begun keeps moving the pages.
				if (mZoomMode && !mDragging) {
					break;
				}
				mDragging = true;
				// Moving the finger left raises the scroll offset toward NEXT.
				int x = getScrollX() + (int) (mLastX - ev.getX());
				mLastX = ev.getX();
				// At either end, the offset cannot pass 0 toward the missing side.
				if (mViews[PREV] == null && x < 0) {
					x = 0;
				}
				if (mViews[NEXT] == null && x > 0) {
					x = 0;
				}
				scrollTo(x, 0);
				break;
			case MotionEvent.ACTION_UP :
			case MotionEvent.ACTION_CANCEL :
				// Velocity in pixels per second, read before the tracker is recycled.
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				int width = getWidth();
				int target = 0;
				// A page change needs a drag and an existing neighbour, plus a fling past the
				// threshold or a drag past a third of the width. For example, with width 900, a
				// slow drag to scroll 350 snaps to NEXT, and one to 250 snaps back.
				if (mDragging && mViews[NEXT] != null
						&& (velocity < -mMinFlingVelocity || getScrollX() > width / 3)) {
					target = width;
				} else if (mDragging && mViews[PREV] != null
						&& (velocity > mMinFlingVelocity || getScrollX() < -width / 3)) {
					target = -width;
				}
				mDragging = false;
				// Snaps from where the finger left off to the target; onScrollEnd runs when the
				// snap finishes.
				mScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, SNAP_DURATION);
				invalidate();
				break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			if (mScroller.isFinished()) {
				// The slot shift happens only once the snap has fully finished.
				onScrollEnd();
			} else {
				postInvalidate();
			}
		}
	}

	private void completeScroll() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			// Jumps to the snap's end so onScrollEnd sees a full-page offset.
			scrollTo(mScroller.getFinalX(), 0);
			onScrollEnd();
		}
	}

	/**
	 * A finished snap onto a neighbour makes it the current page; the page left behind is reset and
	 * the page that drops out is recycled into the new neighbour.
	 */
	private void onScrollEnd() {
		int width = getWidth();
		// A snap back to 0, or a view not yet laid out, leaves the slots unchanged.
		if (width == 0 || getScrollX() == 0) {
			return;
		}
		View left = mViews[CURRENT];
		// Reaching +width means the NEXT page is now centred; reaching -width means PREV is.
		if (getScrollX() >= width) {
			mPosition++;
			View dropped = mViews[PREV];
			mViews[PREV] = mViews[CURRENT];
			mViews[CURRENT] = mViews[NEXT];
			if (dropped != null) {
				// The dropped view is removed before obtainView, which may hand it back as the new
				// neighbour and add it again.
				removeView(dropped);
			}
			mViews[NEXT] = obtainView(mPosition + 1, dropped);
		} else if (getScrollX() <= -width) {
			mPosition--;
			View dropped = mViews[NEXT];
			mViews[NEXT] = mViews[CURRENT];
			mViews[CURRENT] = mViews[PREV];
			if (dropped != null) {
				removeView(dropped);
			}
			mViews[PREV] = obtainView(mPosition - 1, dropped);
		} else {
			return;
		}
		if (left instanceof ImageViewer.GalleryViewItem) {
			((ImageViewer.GalleryViewItem) left).resetMatrix();
		}
		// Resetting to 0 with the slots shifted keeps the same page on screen at the new layout.
		scrollTo(0, 0);
		requestLayout();
		if (getContext() instanceof ImageViewer) {
			((ImageViewer) getContext()).setTitleText(mPosition + 1);
		}
	}
}
