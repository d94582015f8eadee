/*
 * Extends DownAsyncBase to mirror download progress into list rows. Static maps keyed by package
 * name hold the row widgets that DownManagerActivity's adapter registers in getView, so a running
 * task updates whichever row currently shows its package.
 */
package com.pelravik.androidmaster.recommend;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * 异步下载类
 */

public class DownAsync extends DownAsyncBase {

	// 下载任务列表中每个软件对应的进度条
	public static Map<String, ProgressBar> listPb = new HashMap<String, ProgressBar>();
	// 下载任务列表中每个软件的下载百分比
	public static Map<String, TextView> proValMap = new HashMap<String, TextView>();
	// 下载任务列表中每个任务暂停、继续复选框
	public static Map<String, CheckBox> checkMap = new HashMap<String, CheckBox>();
	// 下载任务列表中每个任务安装按钮
	public static Map<String, TextView> installMap = new HashMap<String, TextView>();

	public DownAsync(String downUrl, Context context) {
		super(downUrl, context);
	}

	/**
	 * progress[0] is the percent as text and progress[1] the package name; e.g. ("40", "x") sets
	 * x's bar to 40 and its label to "40%". Any exception, such as a missing map entry, is printed
	 * and super is skipped.
	 */
	protected void onProgressUpdate(String... progress) {
		try {
			int val = Integer.parseInt(progress[0]);
			System.out.println("下载进度："+progress[1]+"=="+progress[0]);

			ProgressBar pb = listPb.get(progress[1]);
			// Stored even when no row is registered for the package.
			proVal = val;
			if (pb != null) {
				pb.setProgress(val);// 进度条也更新
				proValMap.get(progress[1]).setText(progress[0] + "%");
			}

			// At 100 the pause/continue box is hidden and the install button shown.
			if (proVal == 100 && checkMap != null) { // 更新暂停、继续显示 当下载完成

				checkMap.get(progress[1]).setVisibility(View.GONE);
				installMap.get(progress[1]).setVisibility(View.VISIBLE);
			}

			super.onProgressUpdate(progress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
