/*
 * A horizontal scroll view with two snap positions: offset 0 (tree mode) and offset
 * treeScreenWidth, which onLayout measures once. onInterceptTouchEvent passes events to a
 * GestureDetector. Its listener takes over a gesture once the finger is more than 50 px sideways
 * from its down point, except drags inside the tree area in tree mode. onTouchEvent then moves the
 * content with the finger, and on release picks a screen by fling speed or by nearness.
 * snapToScreen starts a Scroller animation that computeScroll advances, sets isTreeMode and
 * reports the screen to the listener.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

public class MyHorizontalScrollView extends HorizontalScrollView {

	private float mLastMotionX = 210; // 初始化值

	public int mTouchState;

	public int STATE_SCROLLING = 1; 

	public int STATE_NULL = 0;
	
	private boolean isTreeMode = false;
	
	/**
	 * -1 means not yet measured; onLayout sets it on the first pass only, so later size changes
	 * keep the first width.
	 */
	private int treeScreenWidth = -1;

	/**
	 * 跟踪滑动速度
	 */
	private VelocityTracker mVelocityTracker;

	/**
	 * 滑动检测最小速度
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;

	private OnStateChangedListenter stateListener;

	public MyHorizontalScrollView(Context context) {
		super(context);
		mScroller = new Scroller(context);
		mInterruptDetector = new GestureDetector(
				new InterruptGestureDetectorListener());
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mInterruptDetector = new GestureDetector(
				new InterruptGestureDetectorListener());
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mInterruptDetector = new GestureDetector(
				new InterruptGestureDetectorListener());
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(treeScreenWidth == -1){
			// Requires the only child to be a ViewGroup with at least two children; their summed
			// width becomes the scroll offset of screen 1.
			int leftview = ((ViewGroup)getChildAt(0)).getChildAt(0).getWidth();
			treeScreenWidth = ((ViewGroup)getChildAt(0)).getChildAt(1).getWidth() + leftview;
		}
		// Every layout pass jumps without animation to the offset of the current mode, dropping
		// any partial drag.
		if(isTreeMode){
			scrollTo(0, 0);
		}else{
			scrollTo(treeScreenWidth, 0);
		}
	}
	
	public boolean isTreeMode(){
		return isTreeMode;
	}
	
	public void snapToScreen(int whichScreen) {
		// Screen n sits at treeScreenWidth * n and the animation takes 2 ms per pixel: going from
		// scrollX 100 to screen 1 with width 300 gives delta 200 and a duration of 400 ms.
		if (getScrollX() != (treeScreenWidth * whichScreen)) {
			final int delta = (treeScreenWidth * whichScreen) - getScrollX();
			mScroller.startScroll(getScrollX(), 0, delta, 0,
					Math.abs(delta) * 2); // 最后一个参数：滑动时长
			invalidate();
		}
		isTreeMode = (whichScreen == 0);
		// Called with no null check, so setOnStateChangedListenter must run before the first snap.
		stateListener.onSnapToScreen(whichScreen);
	}

	/**
	 * 根据当前偏移值设置tab页
	 */
	public void snapToDestination() {
		final int screenWidth = treeScreenWidth;
		// Adding half a screen rounds to the nearer one: with width 300, scrollX 160 gives 310 /
		// 300 = 1, while scrollX 140 gives 290 / 300 = 0.
		final int destScreen = (getScrollX() + screenWidth / 2)
				/ screenWidth;
		snapToScreen(destScreen);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		final int action = event.getAction();
		final float x = event.getX();
		// A new touch stops a running snap, so the finger carries on from the current offset.
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (mLastMotionX > 200) {
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			if (velocityX >= SNAP_VELOCITY && velocityX <= -SNAP_VELOCITY) {
				break;
			}
			// Scroll to follow the motion event
			final int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollBy(deltaX, 0);
			Log.i("test", "scrollBy" + deltaX);
			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker1 = mVelocityTracker;
			// Velocity is in pixels per second and is compared against plus and minus 600.
			velocityTracker1.computeCurrentVelocity(1000);
			int velocityX1 = (int) velocityTracker1.getXVelocity();
			if (velocityX1 > SNAP_VELOCITY) {// 手指快速向右滑动
				snapToScreen(0);
			} else if (velocityX1 < -SNAP_VELOCITY) {// 手指快速向左滑动
				snapToScreen(1);
			} else {
				snapToDestination();
			}
			Log.i("test", "ACTION_UP");
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		}
		return true;
	}

	// 拦截横向滑动手势
	private GestureDetector mInterruptDetector;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mInterruptDetector.onTouchEvent(ev);

	}

	public void setOnStateChangedListenter(OnStateChangedListenter listener) {
		this.stateListener = listener;
	}

	public interface OnStateChangedListenter {
		public void onSnapToScreen(int whichScreen);

		public void onMove(int dt);
	}

	private class InterruptGestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

		int mGalleryWidth = 320;
		// 一定时间内水平移动的距离超过该值才被识别为滑动
		int mDetectScrollX = 50;
		int mAnimationDuration = 250;
		private long mScrollTimestamp = 0;

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// In tree mode, drags that start within the first treeScreenWidth pixels stay with the
			// children.
			if(isTreeMode && e1.getX() < treeScreenWidth){
				return false;
			}
			// MotionEvent e1 是down event
			if (e2.getAction() == MotionEvent.ACTION_MOVE) {
				// Maximum horizontal scroll velocity in pixels/second
				float maxVelocity = mGalleryWidth
						/ (mAnimationDuration / 1000f);
				// maxVelocity is 320 / 0.25 = 1280 px/s, and the elapsed milliseconds turn it into
				// a distance cap; 100 ms would allow 128 px.
				long timestampDelta = System.currentTimeMillis() - mScrollTimestamp;
				float maxScrollDelta = maxVelocity * (timestampDelta / 1000f);

				// Measured from the down point rather than the last move, so a slow drag also
				// crosses the 50 px threshold.
				float currentScrollDelta = e1.getX() - e2.getX();
				
				if (currentScrollDelta < maxScrollDelta * -1) {
					currentScrollDelta = maxScrollDelta * -1;
				}
				if (currentScrollDelta > maxScrollDelta) {
					currentScrollDelta = maxScrollDelta;
				}
				// 保证了偏移量在极大值和极小值的范围内
				if (Math.abs(currentScrollDelta) > mDetectScrollX){
					// Replaying the down event resets mLastMotionX to the down x. The first move
					// after interception then scrolls the whole distance already covered, e.g. 60
					// px for a down at 300 intercepted at 240.
					MyHorizontalScrollView.this.onTouchEvent(e1);
					return true;
				}
			}
			
			return false;
		}
	}
}
