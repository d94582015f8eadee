/*
 * Reacts to storage mount and eject, boot completion and its own refresh action. On mount it
 * restarts the main UI through NoSDCardActivity and refills category data. On boot it schedules a
 * repeating alarm that sends REFRESH_SDCARD_INTENT back to this receiver every GAP_TIME. Each
 * refresh refills categories in the background only if the stored last update is older than
 * GAP_TIME. The alarm service is cached in the static alarmManager, which also gates scheduling.
 */
package com.pelravik.androidmaster.filemanager.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.methods.FillCategoryData;
import com.pelravik.androidmaster.filemanager.ui.MyApplication;
import com.pelravik.androidmaster.filemanager.ui.NoSDCardActivity;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.utils.Util;

public class MountReceiver extends BroadcastReceiver {
	/**
	 * Action of the alarm broadcast this receiver sends to itself.
	 */
	private static final String REFRESH_SDCARD_INTENT = "filemanager.receiver.refreshSdcardIntent";
	
	/**
	 * 1000*60*60*8 = 28,800,000 ms, eight hours; it fits in an int before widening to long.
	 */
	private static final long GAP_TIME = 1000*60*60*8;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i("test", "mountreceiver"+action);
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			NoSDCardActivity.startTabsActivity();
			FillCategoryData.getInstance(context).startThread();
		}else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
			// The category rows of card type 2, the second card, are deleted, and the info is
			// refreshed only if that delete succeeds. Otherwise NoSDCardActivity opens, but only
			// while TabsActivity is alive.
			if(Util.warnIfNoExternalStorage()&&!Util.isSD2Mount()){
				if(DatabaseAdapter.getInstance(context).deleteFileManagerCategory(2)){
					DatabaseAdapter.getInstance(context).updateFileManagerCategoryInfor();
				}
				
			}else{
				if(TabsActivity.s_tabsActivity != null){
					Intent noSdCardintent = new Intent(context, NoSDCardActivity.class);
					noSdCardintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(noSdCardintent);
				}
			}
			
		}else if(REFRESH_SDCARD_INTENT.equals(action)){
			// A missing key reads as 0, so the first refresh always passes the gap test.
			long lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(context).
					getLong("extras.category.last.update.time", 0);
			long currentTime = System.currentTimeMillis();
			if(currentTime-lastUpdateTime>GAP_TIME){
				FillCategoryData.getInstance(context).startThreadOnFree();
			}
		}else if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
			sendUpdateBroadcastRepeat();
		}
	}
	
	public static void sendUpdateBroadcastRepeat(){
		// alarmManager is set only by getAlarmManager, which this block calls, so the alarm is
		// scheduled at most once per process unless getAlarmManager already ran.
		if(alarmManager==null){
			Intent intent = new Intent(MyApplication.getInstance(), MountReceiver.class);
        intent.setAction(REFRESH_SDCARD_INTENT);
        // Request code 0 and no flags.
        PendingIntent sender = PendingIntent.getBroadcast(MyApplication.getInstance(), 0, intent, 0);
        // The first broadcast is due at once, then every eight hours, waking the device if it
        // sleeps.
        long firstTime = SystemClock.elapsedRealtime();
    		Log.i("test", "sendUpdateBroadcastRepeat");
    		getAlarmManager().setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, GAP_TIME, sender);
		}
	}
	
	private static AlarmManager alarmManager;
	public static AlarmManager getAlarmManager(){
		if(alarmManager == null){
			alarmManager = (AlarmManager)MyApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		}
		return alarmManager;
	}
}
