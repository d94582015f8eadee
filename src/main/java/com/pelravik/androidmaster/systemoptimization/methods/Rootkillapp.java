/*
 * Kills running processes that belong to user-installed apps by sending kill through a root shell.
 * killapp first gathers the installed packages that isUserApp accepts into one delimited string.
 * It then walks the running processes, skips the one named by notKillappNames, and kills any
 * process whose package list matches that string.
 */
package com.pelravik.androidmaster.systemoptimization.methods;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class Rootkillapp {
	static String TAG = "test";
	/**
	 * A package counts as a user app if it is an updated system app or lacks the system flag. Any
	 * exception leaves the answer false.
	 */
	public static boolean isUserApp(ApplicationInfo info){  
        boolean isUserApp = false;  
        try{  
            if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0){  
                isUserApp=true;  
            }else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0){  
                isUserApp=true;  
            }  
        }catch (Exception e){      
        }  
        return isUserApp;  
    }
	public static void killapp(Context context) {
		// 调用系统服务获取系统进程

		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// 获取正在运行的进程集合
		List<RunningAppProcessInfo> appProcessList = mActivityManager
				.getRunningAppProcesses();
			List<PackageInfo> pInfos = context.getApplicationContext()
					.getPackageManager()
					.getInstalledPackages(0);
			String Installpackage=new String("");
			
			for (Iterator iterator = pInfos.iterator(); iterator.hasNext();) {
				PackageInfo packageInfo = (PackageInfo) iterator.next();
				if(isUserApp(packageInfo.applicationInfo)){
					// Each name is wrapped in semicolons so that the later indexOf matches whole
					// names only; for example, ";com.a;" is not found inside ";com.ab;".
					Installpackage+=";"+packageInfo.packageName.toLowerCase()+";";
				}
			}
			pInfos.clear();
			
			String notKillappNames = new String("com.pelravik.androidbodyguard");
		for (RunningAppProcessInfo appProcess : appProcessList) {
			// 获取进程name（即包名）
			String processName = appProcess.processName;
			if(!processName.equalsIgnoreCase(notKillappNames)){
				// 获取进程的标识id
				int pid = appProcess.pid;
				boolean isKill=false;
				// 将进程的所有包名赋值到字符串数组中，可见服务会随着应用一起被杀
				String[] pkgNameList = appProcess.pkgList;
				for (int i = 0; i < pkgNameList.length; i++) {// 遍历包名
					String pkgName = pkgNameList[i];
					// Both sides are lowercased, so the match ignores case.
					if(Installpackage.indexOf(";"+pkgName.toLowerCase()+";")!=-1){
						isKill=true;
						break;
					}
				}// 遍历所有地包名结束
				
				// 杀死进程
				if(isKill){
					StringBuilder sb=new StringBuilder();
					try {
						// Runs a plain kill of the pid. An IOException from the root shell is
						// ignored and the loop moves on to the next process.
						Api.runScriptAsRoot(context, "kill "+pid, sb);
					} catch (IOException e) {
					}
				}
			}
			
		}// 遍历运行进程结束
		// 清理
		appProcessList.clear();
		
	}

}
