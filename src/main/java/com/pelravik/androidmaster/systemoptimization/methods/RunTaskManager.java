/*
 * Measures RAM use and frees memory by ending other apps' processes, reporting to a Handler. The
 * constructor records whether root access is available and reads total RAM once; later readings
 * compare current available memory against that total. oneKeyKillProgram collects the processes
 * that are neither system processes nor this app and skips whitelisted ones. It ends the rest, by
 * pid or by package name, and posts a HANDLER_RAM_PERCENT message after each one. It finishes with
 * a HANDLER_RAM_OPTIMIZE_NUMBER message.
 */
package com.pelravik.androidmaster.systemoptimization.methods;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.systemoptimization.model.BasicProgramUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RunTaskManager {
	Context context;
	boolean IS_ROOT = false;
	public static final int HANDLER_RAM_PERCENT = 6;
	public static final int HANDLER_RAM_OPTIMIZE_NUMBER = 7;
	/**
	 * Total RAM in bytes, read once in the constructor. It is the divisor for every percentage and
	 * stays 0 if /proc/meminfo could not be read.
	 */
	private Double totalAvail = 0.0;

	public RunTaskManager(Context con) {
		context = con;
		IS_ROOT = Api.hasRootAccess(con, false);
		totalAvail = getTotalAvailMemory();// 计算总内存

	}

	// 获取内存百分比
	public void getRunTaskPercentage(Handler h) {
		// Rounds the free share to two decimals before converting. For example, 512 MB free of
		// 2048 MB gives 0.25, so arg1 is 75, the used percentage.
		double freeShare = new BigDecimal(getAvailMemory(context) / totalAvail)
				.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		Message msg = new Message();
		msg.arg1 = (int) (100.0 - freeShare * 100.0);
		msg.what = HANDLER_RAM_PERCENT;
		h.sendMessage(msg);
	}

	// 获取运行进程
	private List<BasicProgramUtil> getRunningAppProcesses() {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = activityManager
				.getRunningAppProcesses();
		List<BasicProgramUtil> list = new ArrayList<BasicProgramUtil>();
		String packageName = context.getPackageName();
		if (packageName == null) {
			return list;
		}
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = procList
				.iterator();
		while (iterator.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = iterator
					.next();
			// 跳过本应用自身和系统进程
			if (packageName.equals(info.processName) || info.uid < 10001) {
				continue;
			}
			BasicProgramUtil basicProgramUtil = new BasicProgramUtil();
			basicProgramUtil.setProcessName(info.processName);
			basicProgramUtil.setPid(info.pid);
			basicProgramUtil.setUid(info.uid);
			// Matches the process name to an installed app. Only matched processes get a package
			// name and a whitelist lookup; unmatched ones keep the defaults of BasicProgramUtil.
			ApplicationInfo tempAppInfo = getAppInfo(info.processName);
			if (tempAppInfo != null) {
				basicProgramUtil.setProgramPackageName(tempAppInfo.packageName);
				boolean isadd = DatabaseAdapter.getInstance(context).quryIsAddWhitelist(tempAppInfo.packageName);
				if(isadd){
					basicProgramUtil.setAddWhite(true);
				}
			}
			list.add(basicProgramUtil);
		}
		return list;
	}

	public void oneKeyKillProgram(final Handler handler) {

		// All work runs on a new thread, and the call returns at once. Results arrive only as
		// handler messages, in order: one percentage per ended process, then the amount freed.
		new Thread(new Runnable() {

			@Override
			public void run() {
				double availBefore = getAvailMemory(context);
				List<BasicProgramUtil> Programlist = getRunningAppProcesses();
				// With root, each process is ended by pid using kill -9. Without root,
				// ActivityManager is asked to end the package's background processes.
				if (IS_ROOT) {
					for (BasicProgramUtil basicpro : Programlist) {
						// 不是在白名单里面 应该关闭
						if (!basicpro.isAddWhite()) {
							killProgram(basicpro.getPid());
							// 发送优化进度
							double freeShare = new BigDecimal(getAvailMemory(context)
									/ totalAvail).setScale(2,
									BigDecimal.ROUND_HALF_UP).doubleValue();
							Message msg = new Message();
							msg.what = HANDLER_RAM_PERCENT;
							msg.arg1 = (int) (100.0 - 100.0 * freeShare);
							handler.sendMessage(msg);
						}
					}
				} else {
					for (BasicProgramUtil basicpro : Programlist) {
						// 不是在白名单里面 应该关闭
						if (!basicpro.isAddWhite()) {
							closeProgram(basicpro.getProgramPackageName());
							// 发送优化进度
							double freeShare = new BigDecimal(getAvailMemory(context)
									/ totalAvail).setScale(2,
									BigDecimal.ROUND_HALF_UP).doubleValue();
							Message msg = new Message();
							msg.what = HANDLER_RAM_PERCENT;
							msg.arg1 = (int) (100.0 - 100.0 * freeShare);
							handler.sendMessage(msg);
						}
					}
				}
				// 发送优化内存
				Message msg = new Message();
				msg.what = HANDLER_RAM_OPTIMIZE_NUMBER;
				double availAfter = getAvailMemory(context);
				double value = availAfter - availBefore;
				// A gain under one byte, including a negative one when available memory dropped,
				// is reported as 0. msg.obj holds the gain as a Double count of bytes.
				if (value < 1) {
					value = 0;
				}
				msg.obj = value;
				handler.sendMessage(msg);
			}
		}).start();

	}

	// 获取当前可用内存
	private Double getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return (double) mi.availMem;

	}

	// 获取总内存
	private Double getTotalAvailMemory() {
		BufferedReader localBufferedReader = null;
		double initial_memory = 0;
		try {
			FileReader localFileReader = new FileReader("/proc/meminfo");
			localBufferedReader = new BufferedReader(localFileReader, 8192);

			// Takes the second whitespace token of the first line, the figure in kB, truncates it
			// to an int and multiplies by 1024. For example, "MemTotal: 2048000 kB" gives
			// 2097152000 bytes. Any failure leaves 0.
			initial_memory = Double.valueOf(localBufferedReader.readLine()
					.split("\\s+")[1]).intValue()
					* 1024L;
			localBufferedReader.close();
		} catch (Exception e) {
		}
		return initial_memory;
	}

	// 杀掉程序
	private void killProgram(int pid) {
		StringBuilder sb = new StringBuilder();
		try {
			Api.runScriptAsRoot(context, "kill -9 " + pid, sb);
		} catch (IOException e) {
		}

	}

	private void closeProgram(String pkgName) {

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// API levels above 7 use killBackgroundProcesses, with any exception swallowed; older
		// levels call restartPackage.
		if (Build.VERSION.SDK_INT > 7) {
			try {
				am.killBackgroundProcesses(pkgName);
			} catch (Exception e) {
			}
		} else {
			am.restartPackage(pkgName);
		}
	}

	// 按进程名查找已安装应用的信息
	private ApplicationInfo getAppInfo(String appName) {
		List<ApplicationInfo> allAppList = context.getApplicationContext()
				.getPackageManager().getInstalledApplications(8192);
		for (ApplicationInfo appinfo : allAppList) {
			if (appName.equals(appinfo.processName)) {
				return appinfo;
			}
		}
		return null;
	}
}
