/*
 * Keeps one process-wide registry of background downloads keyed by package name and drives them
 * from the UI. Each element of listTask is a one-entry map from a package name to its DownAsync,
 * and softList holds the matching SoftInfo records; both are static and shared by every caller.
 * Creating the instance first reloads unfinished downloads from the database as paused tasks, and
 * start, pause, continue and delete then look tasks up by package name. Starting and restoring
 * refresh one ongoing notification that counts the tasks and opens DownManagerActivity; clearing
 * finished tasks cancels it once the list is empty.
 */
package com.pelravik.androidmaster.recommend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelravik.androidmaster.filemanager.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownManagerService {

	private static DownManagerService dms = null;

	/**
	 * Replaced by every getInstance call, so the methods use the most recently passed context; it
	 * is static because notification is static.
	 */
	private static Context mContext;

	/**
	 * An entry stays here until deleteDownTask or ClearDownedFinishTask removes it, and the list
	 * size is the count shown in the notification.
	 */
	public static List<Map<String, DownAsync>> listTask = new ArrayList<Map<String, DownAsync>>();
	/**
	 * Filled by start and restore; entries leave only through clearSoftList, matched on package
	 * name.
	 */
	public static List<SoftInfo> softList = new ArrayList<SoftInfo>();

	/**
	 * mContext is set before the constructor runs because the constructor's restore step reads it
	 * through DatabaseAdapter and the resources.
	 */
	public static DownManagerService getInstance(Context c) {
		mContext = c;
		if (dms == null) {
			dms = new DownManagerService();
		}
		return dms;
	}

	private DownManagerService() {
		getUnfinishedTask();
	}

	/**
	 * If any list entry already has a task for the package, that task is resumed with continued()
	 * and nothing is added. Otherwise a new DownAsync is registered, started with the package name
	 * as its argument, and its progress value is copied into the SoftInfo's click field before the
	 * SoftInfo joins softList. The notification is refreshed in both cases.
	 */
	public void executeStartDownFile(SoftInfo netSoft) {

		String url = netSoft.getUrl();
		boolean isHas = false;
		for (int i = 0; i < listTask.size(); i++) {
			Log.d("lisTask.size", "listTask.size()=======" + listTask.size());

			DownAsync startTask = listTask.get(i).get(netSoft.getPackageName());

			if (startTask != null) {

				startTask.continued();
				isHas = true;
				break;
			}
		}
		if (!isHas) {

			DownAsync asyncTask = new DownAsync(url, mContext);
			Map<String, DownAsync> map = new Hashtable<String, DownAsync>();
			map.put(netSoft.getPackageName(), asyncTask);
			listTask.add(map);

			asyncTask.execute(netSoft.getPackageName());
			netSoft.setClick(asyncTask.getProVal());
			softList.add(netSoft);
		}
		notification(mContext.getResources().getString(
				R.string.rfad_bq_downmanager));
	}

	/**
	 * The loop does not stop at the first match, so every entry registered under key is paused; a
	 * missing key does nothing.
	 */
	public void executePauseDown(String key) {

		for (int i = 0; i < listTask.size(); i++) {

			DownAsync pauseTask = listTask.get(i).get(key);
			if (pauseTask != null) {

				pauseTask.pause();
			}
		}
	}

	/**
	 * Pauses and cancels the task, deletes its download log row and removes its list entry; i--
	 * keeps the index on the element that slid into the removed slot, so adjacent matches are not
	 * skipped. softList and the notification are left as they are.
	 */
	public void deleteDownTask(String appPkgname) {
		for (int i = 0; i < listTask.size(); i++) {
			Map<String, DownAsync> map = listTask.get(i);
			DownAsync pauseTask = map.get(appPkgname);
			if (pauseTask != null) {
				pauseTask.pause();
				pauseTask.cancel(true);
				DatabaseAdapter.getInstance(mContext).delDownLog(appPkgname);
				Log.d("debug", "delete --" + appPkgname);
				listTask.remove(i);
				i--;
			}
		}
	}

	/**
	 * Resumes every task registered under key; a missing key does nothing.
	 */
	public void executeContinueDown(String key) {

		for (int i = 0; i < listTask.size(); i++) {

			DownAsync continueTask = listTask.get(i).get(key);
			if (continueTask != null) {
				continueTask.continued();
			}
		}
	}

	/**
	 * With 3 tasks the text is "3" followed by the rfad_bq_download_msg1 string. The lights and
	 * ongoing flags are combined so the notification stays until cancelled; with no tasks the same
	 * id is cancelled instead.
	 */
	public static void notification(String title) {
		int down = listTask.size();
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// ClearDownedFinishTask cancels this same id, so both places must change together.
		int jNotifId = 120098980;
		if (down > 0) {
			CharSequence jNotifTitle = title;
			String str = "";
			str += new StringBuilder(String.valueOf(down)).append(
					mContext.getResources().getString(
							R.string.rfad_bq_download_msg1)).toString();
			CharSequence jNotifTextContent = str;
			Notification jNotif = new Notification(R.drawable.rf_bq_down,
					jNotifTitle, System.currentTimeMillis());
			Intent intent = new Intent(mContext, DownManagerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
					intent, 0);
			jNotif.setLatestEventInfo(mContext, jNotifTitle, jNotifTextContent,
					contentIntent);
			jNotif.flags = Notification.FLAG_SHOW_LIGHTS;
			jNotif.flags = (Notification.FLAG_ONGOING_EVENT | jNotif.flags);
			nm.notify(jNotifId, jNotif);
		} else {

			nm.cancel(jNotifId);
		}
	}

	/**
	 * Runs once from the constructor. Each logged row becomes a paused DownAsync unless its
	 * package is already registered, with progress set to length * 100 / filesize, so 512 of 2048
	 * gives 25.
	 */
	public void getUnfinishedTask() {
		try {
			DatabaseAdapter db = DatabaseAdapter.getInstance(mContext);
			List<Map<String, Object>> taskList = db.queryAllDownLog();
			System.out.println("未完成：" + taskList.size());
			for (Map<String, Object> map : taskList) {

				String url = (String) map.get("downurl");
				String pkgName = (String) map.get("package");
				// The casts assume these columns come back as Integer. Any exception, including a
				// zero filesize in the division below, is caught at the end and skips the
				// remaining rows and the notification.
				int length = (Integer) map.get("length");
				int countSize = (Integer) map.get("filesize");
				if (!isAddlistTask(pkgName)) {
					String path = (String) map.get("path");
					DownAsync asyncTask = new DownAsync(url, mContext);
					// Integer division truncates, and the product overflows int once length passes
					// 21474836.
					asyncTask.setProVal(length * 100 / countSize);
					asyncTask.paused = true;
					Map<String, DownAsync> dmap = new Hashtable<String, DownAsync>();
					dmap.put(pkgName, asyncTask);
					listTask.add(dmap);
					asyncTask.execute(pkgName);
					// A null result here makes setApkSavePath throw, which the catch below
					// handles, leaving this task in listTask without a SoftInfo.
					SoftInfo s = db.queryBoutiqueOneSoftWare(pkgName);
					s.setApkSavePath(path);
					softList.add(s);
				}
			}
			String title = mContext.getResources().getString(
					R.string.rfad_bq_finished_msg);
			notification(title);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan used so restoring never registers the same package twice.
	 */
	private boolean isAddlistTask(String pkgName) {

		boolean is = false;
		for (Map<String, DownAsync> map : listTask) {

			if (map.containsKey(pkgName)) {
				is = true;
				break;
			}
		}
		return is;
	}

	/**
	 * Runs later on the main thread, where the lists are used, and drops every task whose progress
	 * is above 99, together with its SoftInfo. The notification is cancelled when no tasks remain.
	 */
	public void ClearDownedFinishTask() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				DownAsync da;
				// Removal goes through the iterator, which avoids ConcurrentModificationException,
				// and break stops the inner loop so it.remove() is not called twice for one list
				// element, which would throw IllegalStateException.
				for (Iterator<Map<String, DownAsync>> it = listTask.iterator(); it.hasNext();) {
					Map<String, DownAsync> map = it.next();
					for (Map.Entry<String, DownAsync> m : map.entrySet()) {
						da = m.getValue();
						if (da.getProVal() > 99) {
							it.remove();
							clearSoftList(m.getKey());
							break;
						}
					}
				}
				if (listTask.size() < 1) {
					NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(120098980);
				}
			}
		});
	}
	/**
	 * Removes only the first SoftInfo whose package name matches; every entry passed over must
	 * have a non-null package name or equals throws.
	 */
	private void clearSoftList(String pkgName){
		for (Iterator<SoftInfo> it = softList.iterator(); it.hasNext();) {
			SoftInfo s = it.next();
			if (s.getPackageName().equals(pkgName)) {
				it.remove();
				break;
			}
		}
	}

}
