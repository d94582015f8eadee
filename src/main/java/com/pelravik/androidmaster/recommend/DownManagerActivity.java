/*
 * Shows the download tasks held by DownManagerService, one row per SoftInfo in softList, each
 * reading its DownAsync from the map at the same index of listTask. Rows register their bar,
 * percent label, pause box and install button in DownAsync's static maps so progress updates reach
 * them directly. Deleting a task removes it through the service and from softList, then message 1
 * re-reads both lists, refreshes the adapter and notification, and closes the activity once no
 * task remains. Leaving clears finished tasks in the service and sets result code 1.
 */
package com.pelravik.androidmaster.recommend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownManagerActivity extends Activity {
	downAdapater adapater;
	private ListView list;
	/**
	 * Holds the service's own list object, so entries removed from DownManagerService.softList
	 * disappear here too.
	 */
	List<SoftInfo> netSoftList;
	/**
	 * Parallel to netSoftList: the map at index i holds the task for row i's package, keyed by
	 * package name.
	 */
	List<Map<String, DownAsync>> taskList;
	/**
	 * Shown while a delete runs; dismissed by message 1 or on pause.
	 */
	private ProgressDialog pd;

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent after a task is deleted; both lists are re-read from the service before the
			// adapter is notified.
			case 1:
				try {
					if(pd!=null && pd.isShowing()){
						if(!DownManagerActivity.this.isFinishing()){
							pd.dismiss();
						}
					}
					netSoftList = DownManagerService.softList;
					taskList = DownManagerService.listTask;
					adapater.notifyDataSetChanged();
					DownManagerService.notification(getResources()
							.getString(R.string.rfad_bq_downmanager));
					// An empty task list leaves nothing to show, so the activity closes.
					if (taskList.size() < 1) {
						DownManagerActivity.this.finish();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service's static lists are read right after this call, so it runs first.
		DownManagerService.getInstance(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rfad_downmanager_activity);

		list = (ListView) findViewById(R.id.rf_boutiques_downlist);
		netSoftList = DownManagerService.softList;
		Log.d("debug", " netSoftList size====" + netSoftList.size());
		taskList = DownManagerService.listTask;
		Log.d("debug", " taskList size====" + taskList.size());
		adapater = new downAdapater(this, netSoftList);
		list.setAdapter(adapater);

		BoutiqueSoftListAdapter.clicked = true;
	}

	protected void onStart() {
		super.onStart();

	}

	private String getMIMEType(File file) {

		String type = "*";
		String fName = file.getName();
		// 获取扩展名
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			// UNKNOWN
			type = "*";
		}
		// Only the apk type is a full MIME type; the others are a top-level type that needs the
		// wildcard subtype.
		if (!end.equals("apk")) {
			type += "/*";
		}

		return type;
	}

	protected void onResume() {
		super.onResume();

	}

	/**
	 * Finished tasks are cleared in the service before the references are dropped; result code 1
	 * is set here as well as on back.
	 */
	protected void onDestroy() {
		// 清除已下载过的任务
		DownManagerService.getInstance(this).ClearDownedFinishTask();
		netSoftList = null;
		adapater = null;
		taskList = null;
		list = null;
		System.gc();
		setResult(1);
		super.onDestroy();
	};

	@Override
	protected void onPause() {
		if(pd!=null && pd.isShowing()){
			if(!DownManagerActivity.this.isFinishing()){
				pd.dismiss();
			}
		}
		super.onPause();
	}

	// 按返回键后退出下载应用中心
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets result 1, finishes directly and returns false; other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(1);
			finish();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adapter over the list passed in at construction; each position also indexes taskList.
	 */
	class downAdapater extends BaseAdapter {
		List<SoftInfo> netSoftList;
		private Context context = null;

		public downAdapater(Context context, List<SoftInfo> softList) {
			this.context = context;
			this.netSoftList = softList;
		}

		@Override
		public int getCount() {
			return this.netSoftList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.netSoftList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			DownHolder holder;
			// Child views are looked up only when a row view is first inflated; recycled views
			// reuse the holder kept in the tag.
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.rfad_downmanager_item,
						parent, false);
				holder = new DownHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.rf_bq_downApp_icon);
				holder.name = (TextView) convertView
						.findViewById(R.id.rf_bq_downApp_name);

				holder.pro = (ProgressBar) convertView
						.findViewById(R.id.rf_bq_downApp_progress);

				holder.proVal = (TextView) convertView
						.findViewById(R.id.rf_bq_downApp_proVal);

				holder.size = (TextView) convertView
						.findViewById(R.id.rf_bq_downApp_size);

				holder.btn = (CheckBox) convertView
						.findViewById(R.id.rf_bq_downApp_btn);

				holder.install = (TextView) convertView
						.findViewById(R.id.rf_bq_downApp_install);

				holder.delete = (TextView) convertView
						.findViewById(R.id.rf_bq_downApp_delete);

				convertView.setTag(holder);
			} else {
				holder = (DownHolder) convertView.getTag();
			}

			SoftInfo soft = netSoftList.get(position);
			if (soft.getAppShowIcon() != null) {
				BitmapDrawable drawable = new BitmapDrawable(
						soft.getAppShowIcon());
				holder.icon.setImageDrawable(drawable);
				
			} else {
				holder.icon
						.setImageResource(R.drawable.rfsoft_default_appicon);
			}

			holder.name.setText(soft.getTitle());

			String appSize = soft.getSize();
			if (appSize != null && !appSize.equals("")) {
				holder.size.setText(appSize);
			}

			final String pkgName = soft.getPackageName();
			try {
				// The task comes from the same index in taskList; a missing index or package
				// throws into the catch below.
				DownAsync da = taskList.get(position).get(pkgName);
				holder.proVal.setText(da.getProVal() + "%"); // 显示下载百分比
				holder.pro.setProgress(da.getProVal());
				// 更新下载进度
				DownAsync.proValMap.put(soft.getPackageName(), holder.proVal);
				DownAsync.listPb.put(soft.getPackageName(), holder.pro);
				// a recycled row still has its previous package's listener, which must not hear this
				holder.btn.setOnCheckedChangeListener(null);
				// getDownState true is shown as paused: the box is checked with the continue label
				// and icon.
				if (da.getDownState()) {
					// 当这个任务暂停下载
					holder.btn.setChecked(true);
					holder.btn.setText(context.getResources().getString(
							R.string.rfad_bq_continue));
					Drawable img_update = context.getResources().getDrawable(
							R.drawable.rf_bq_downapp_continue);
					img_update.setBounds(0, 0,
							img_update.getMinimumWidth(),
							img_update.getMinimumHeight());
					holder.btn.setCompoundDrawables(null, img_update, null,
							null);

				} else {
					holder.btn.setChecked(false);
					holder.btn.setText(context.getResources().getString(
							R.string.rfad_bq_Pause));
					Drawable img_update = context.getResources().getDrawable(
							R.drawable.rf_bq_downapp_pause);
					img_update.setBounds(0, 0,
							img_update.getMinimumWidth(),
							img_update.getMinimumHeight());
					holder.btn.setCompoundDrawables(null, img_update, null,
							null);
				}
				// Completed tasks show install in place of the pause box, matching what DownAsync
				// does at 100.
				if (da.getProVal() == 100) {
					holder.btn.setVisibility(View.GONE);
					holder.install.setVisibility(View.VISIBLE);
				} else {
					holder.btn.setVisibility(View.VISIBLE);
					holder.install.setVisibility(View.GONE);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				return convertView;
			}
			// Copied to a final local so the listener can change this row's button text and icon.
			final DownHolder holder1 = holder;
			// 暂停/继续下载
			holder.btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Checked means paused: the task is paused through the service and the
							// button then offers continue; unchecking resumes it and offers pause
							// again.
							if (isChecked) {
								DownManagerService.getInstance(context)
										.executePauseDown(pkgName);
								// 暂停下载
								holder1.btn.setText(context.getResources()
										.getString(R.string.rfad_bq_continue));
								Drawable img_update = context.getResources()
										.getDrawable(
												R.drawable.rf_bq_downapp_continue);
								img_update.setBounds(0, 0, img_update.getMinimumWidth(),
										img_update.getMinimumHeight());
								holder1.btn.setCompoundDrawables(
										null, img_update, null, null);

							} else {
								// 继续下载
								DownManagerService.getInstance(context)
										.executeContinueDown(pkgName);
								holder1.btn.setText(context.getResources()
										.getString(R.string.rfad_bq_Pause));
								Drawable img_update = context.getResources()
										.getDrawable(
												R.drawable.rf_bq_downapp_pause);
								img_update.setBounds(0, 0, img_update
										.getMinimumWidth(),
										img_update.getMinimumHeight());
								holder1.btn.setCompoundDrawables(
										null, img_update, null, null);

							}
						}
					});
			// Lets DownAsync hide this box when the download reaches 100.
			DownAsync.checkMap.put(soft.getPackageName(), holder.btn);
			final String appName = soft.getTitle();
			// 安装应用
			holder.install.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// The downloaded file's path comes from this package's download log entry;
						// with no path nothing is opened.
						String filePath = (String) DatabaseAdapter
								.getInstance(context).queryDownLog(pkgName).get("path");
						if (filePath != null) {
							File file = new File(filePath);
							// An ACTION_VIEW intent with the type from getMIMEType lets the system
							// pick a handler, which for an apk is the package installer.
							Intent intent = new Intent();
							// 添加一个标记
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// 设置一个动作
							intent.setAction(android.content.Intent.ACTION_VIEW);
							// 设置将被打开的文件及打开方式
							intent.setDataAndType(Uri.fromFile(file),
									getMIMEType(file));
							// 开启新的Activity
							context.startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			DownAsync.installMap.put(soft.getPackageName(),
					holder.install);
			// Delete asks for confirmation first; the cancel button does nothing.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 删除任务
					new AlertDialog.Builder(context)
							.setTitle(
									context.getString(R.string.rfad_bq_deleteTask))
							.setMessage(
									context.getString(R.string.rfad_bq_submit_deleteTask)
											+ appName + "?")
							.setNegativeButton(R.string.rfad_cancel_str,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})
							.setPositiveButton(R.string.rfad_submit_str,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// A new progress dialog is created only when none is
											// showing and the activity is still open.
											if(pd==null || (pd!=null && !pd.isShowing())){
												if(!DownManagerActivity.this.isFinishing()){
													pd = new ProgressDialog(context);
													pd.setMessage(context.getString(R.string.rfad_bq_deleteing));
													pd.show();
												}
												
											}
											// The task is removed in the service, then every
											// softList entry for this package is removed through
											// the iterator, which avoids a
											// ConcurrentModificationException; each removal sends
											// message 1 to refresh the list.
											DownManagerService.getInstance(context).deleteDownTask(pkgName);
											Iterator<SoftInfo> it = DownManagerService.softList.iterator();
											while(it.hasNext()){
												SoftInfo s = it.next();
												if(s.getPackageName().equals(pkgName)){
													System.gc();
													it.remove();
													myHandler.sendEmptyMessage(1);
												}
											}

										}
									}).show();

				}
			});
			return convertView;
		}

	}

	/**
	 * Caches one row's child views so getView looks them up only when inflating.
	 */
	static class DownHolder {
		private ImageView icon;
		private TextView name;
		private ProgressBar pro;
		private TextView proVal; // 下载百分比
		private TextView size;
		private CheckBox btn;
		private TextView install;
		private TextView delete;
	}
}
