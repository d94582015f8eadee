/*
 * Floats a bitmap in a system overlay window and slides it from a start point toward a target near
 * the top-right corner, fading it, then removes it. startAnim adds the window, locks the
 * activity's orientation and starts a thread that posts a message every refreshTime ms. The
 * handler moves the window on the UI thread and calls stopAnim once the window rises above the
 * target. stopAnim removes the view, ends the thread's loop and restores the saved orientation.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.utils.Constants;

public class SendFileAnimView {
	private LinearLayout layout;
	private ImageView imageView;
	private WindowManager windowManager;
	private Context context;
	private WindowManager.LayoutParams windowParams;
	int screenType;
	
	private boolean isStop = false;
	private int x_decrement = 10;
	private int y_decrement = 10;
	private int refreshTime = 40;
	/**
	 * Target point for the image's center, 120 px in from the right edge and 120 px down from the
	 * top.
	 */
	private int desX = Constants.SCREEN_WIDTH - 120;
	private int desY = 120;
	private int directionX = 1;
	
	public SendFileAnimView(Context context) {
		this.context = context;
	}
	
	private WindowManager.LayoutParams getWMLayoutParams() {
        windowParams = new WindowManager.LayoutParams();
        windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowParams.format = PixelFormat.TRANSLUCENT;  
        // The overlay takes neither focus nor touches, so the app below keeps receiving input
        // while the image flies.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;  
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        return windowParams;
    }
	
	public void startAnim(Bitmap bitmap, int x, int y) {
		// The current orientation is saved so stopAnim can restore it after the rotation lock.
		screenType = TabsActivity.s_tabsActivity.getRequestedOrientation();
		TabsActivity.s_tabsActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		windowParams = getWMLayoutParams();
        
        windowParams.x = x;
        windowParams.y = y;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        
        layout = new LinearLayout(context);
        imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        layout.addView(imageView);
        
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(layout, windowParams);
        
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.send_file_anim);
        imageView.startAnimation(anim);
        
        // Shifts the target from the image's center to its top-left, which is what windowParams.x
        // and y position.
        desX -= bitmap.getWidth() / 2;
        desY -= bitmap.getHeight() / 2;
        if (x < desX) { // the start position is left of desX
        	// Step sized to reach the target in about one second: 1000 / 40 = 25 ticks. Starting
        	// at x = 100 with desX = 600 gives 500 / 25 = 20 px per tick; integer division drops
        	// any remainder.
        	x_decrement = (desX - x) / (1000 / refreshTime);
        	directionX = 1;
        } else {
        	x_decrement = (x - desX) / (1000 / refreshTime);
        	directionX = 0; // direction is left
        }
        // Vertical step, also over 25 ticks, moving upward from a start below the target.
        y_decrement = (y - desY) / (1000 / refreshTime);
        
        new Thread() {
			@Override
			public void run() {
				// Posts one tick per refreshTime until stopAnim sets isStop.
				while (!isStop) {
					handler.sendEmptyMessage(0);
					try {
						Thread.sleep(refreshTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
        }.start();
	}
	
	public void stopAnim() {
		isStop = true;
		if (imageView != null) {
			imageView.clearAnimation();
			windowManager.removeView(layout);
			imageView = null; 		// stop animation and remove view
		}
		TabsActivity.s_tabsActivity.setRequestedOrientation(screenType);
	}
	
	/**
	 * Each tick moves x toward the target only until it passes desX, and moves y up while it is
	 * still at or below desY.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (directionX == 0) { // direction is left
					if (windowParams.x >= desX) {
						windowParams.x -= x_decrement;
					}
				} else {
					if (windowParams.x <= desX) {
						windowParams.x += x_decrement;
					}
				}
				if (windowParams.y >= desY) {
					windowParams.y -= y_decrement;
					if (windowParams.alpha >= 0) {
						// Fades by 0.01 per tick while alpha is non-negative.
						windowParams.alpha -= 0.01;
					}
					windowManager.updateViewLayout(layout, windowParams);
				} else {
					// The window has risen above the target, so the animation ends.
					stopAnim();
				}
				break;
			}
		}
	};
}
