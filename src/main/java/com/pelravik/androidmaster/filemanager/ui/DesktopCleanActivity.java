/*
 * Runs a one-tap memory clean from a launch intent, and refuses to run again within 15 seconds of
 * the last run, whose time it keeps in default shared preferences. When a run is allowed, it
 * cancels notifications and adds a floating CleanView through the WindowManager, centred on the
 * intent's source bounds. It then starts the view's animation and passes the Handler to
 * RunTaskManager. RunTaskManager's messages drive the view: a RAM percentage updates its text and
 * warning level, and the freed-bytes message shows a toast, removes the view and finishes the
 * activity.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.systemoptimization.methods.RunTaskManager;

public class DesktopCleanActivity extends Activity{
	private CleanView cleanView;
	private SharedPreferences settings;
	private WindowManager wm;
	/**
	 * Built during field initialisation; getWMLayoutParams assigns this same field itself and
	 * returns it, so both refer to one object, which showCleanView later positions.
	 */
	private WindowManager.LayoutParams wmParams = getWMLayoutParams();
	private NotificationManager notiManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent() == null) {
			finish();
		}
		settings =  PreferenceManager.getDefaultSharedPreferences(this);
		long lastTime = settings.getLong("extra.file.manager.one.key.clean.last.time", 0);
		// Throttle check: with a stored time of 10000 ms, a launch at 20000 ms gives 5000 <= 10000
		// and is refused, while one at 30000 ms gives 15000 and proceeds. The default of 0 lets
		// the first launch through.
		if(System.currentTimeMillis() - 15000 <= lastTime) {
			Toast.makeText(this, getString(R.string.ClearCache_OnekeyClear_High_Frequency_Notice_Str), android.widget.Toast.LENGTH_SHORT).show();
			finish();
		}else {
			// The time is saved before the clean begins, so a launch within 15 seconds is refused
			// even while this clean is still running.
			settings.edit().putLong("extra.file.manager.one.key.clean.last.time", System.currentTimeMillis()).commit();
			
			// The bounds are the on-screen rectangle of what launched the intent; when null, no
			// floating view is added, no clean starts and the activity finishes.
			Rect rect = getIntent().getSourceBounds();
			if(rect != null) {
				showCleanView(rect);
			} else {
				finish();
			}
		}
	}
	/**
	 *  显示清理悬浮窗
	 * @param rect
	 */
	public void showCleanView(Rect rect) {
		notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notiManager.cancelAll();//首先取消通知
		cleanView = new CleanView(getApplicationContext());
		wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// Centres the view on the source bounds and then raises it 45 px; with LEFT|TOP gravity
		// these are offsets from the screen's top-left. Example: a centre of (300, 500) and a
		// 100×100 view give x = 250 and y = 405.
		wmParams.x = rect.centerX() - cleanView.getmWidth()/2;
		wmParams.y = rect.centerY() - cleanView.getmHeight()/2 - 45;
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wm.addView(cleanView, wmParams);//显示窗口
		cleanView.startAnim();//开启动画
		// Started only after cleanView is assigned and added, because the handler dereferences
		// cleanView when a percentage message arrives.
		executeOneKeyClean();
	}
	/**
	 * 执行一键清理
	 */
	private void executeOneKeyClean() {
		RunTaskManager localKill = new RunTaskManager(DesktopCleanActivity.this);
		localKill.getRunTaskPercentage(handler);
		localKill.oneKeyKillProgram(handler);
	}
	
	//设置WMLayoutParams
	private WindowManager.LayoutParams getWMLayoutParams() {
		wmParams = new WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.format = PixelFormat.TRANSLUCENT;
		// The view takes neither focus nor touches, so input passes through to the windows beneath
		// it.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;// 调整悬浮窗口至左上角
		return wmParams;
	}
	
	private final int UPDATE_TEXT = 1;
	private final int FINISH_CLEAN = 2;
	/**
	 * Created with the activity on the main thread, so RunTaskManager's messages are handled on
	 * that thread, where the views may be changed.
	 */
	Handler handler = new  Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RunTaskManager.HANDLER_RAM_PERCENT:
				
				// arg1 holds the percentage, which serves both as the label (72 becomes "72%") and
				// as the warning level.
				int per = msg.arg1;
				cleanView.setText(per + "%");
				cleanView.setWarmLevel(per);
				break;
			case RunTaskManager.HANDLER_RAM_OPTIMIZE_NUMBER:
				// obj must be a Double; longValue truncates, so 1536.9 bytes becomes 1536 before
				// formatting.
				double freed = (Double) msg.obj;
				long freedBytes = new Double(freed).longValue();
				Toast.makeText(DesktopCleanActivity.this,
						getString(R.string.TaskManagementActivity_noClear1_Str)
						+ FileOperator.getFileSize(freedBytes)
						+ getString(R.string.TaskManagementActivity_noClear2_Str),
						Toast.LENGTH_SHORT).show();
				if (cleanView != null) {
					cleanView.cancelAnim();
					try {
						wm.removeView(cleanView);
					}catch(Exception e) {
						//可能抛出，没有添加到显示的异常
					}
				}
				
				finish();
				break;
			}
		}
		
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Covers an activity destroyed before the freed-bytes message arrives; if the handler
		// already removed the view, the repeated removal throws and is absorbed.
		if (cleanView != null) {
			cleanView.cancelAnim();
			try {
				wm.removeView(cleanView);
			}catch(Exception e) {
				//可能抛出，没有添加到显示的异常
			}
		}
	}


/**
 * Simulates a falling percentage: every 500 ms it lowers percent by 10, starting from 100, and
 * sends it with what UPDATE_TEXT under the Bundle key "percent". That gives eight messages (90,
 * 80, …, 20), followed by a single FINISH_CLEAN.
 */
class runnable implements Runnable{

	@Override
	public void run() {
		int percent = 100;
		//模拟内存百分比从100%逐渐减少到20%
		while(percent > 20){
			try {
				// An interruption is only printed; the loop keeps counting down.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			percent -= 10;
			Message percentage = new Message();
			percentage.what = UPDATE_TEXT;
			Bundle b = new Bundle();
			b.putInt("percent", percent);
			percentage.setData(b);
			handler.sendMessage(percentage);
		}
		handler.sendEmptyMessage(FINISH_CLEAN);
		
	}
	
}
}
