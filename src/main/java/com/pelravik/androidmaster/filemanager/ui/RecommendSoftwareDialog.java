/*
 * Shows a dialog listing the installed activities that can view a given file, and opens the file
 * with the one chosen. The constructor builds apkInfoList by asking PackageManager which
 * activities handle an ACTION_VIEW intent carrying the file's Uri and the MIME type derived from
 * its lowercased name; it then attaches adapter. adapter draws one icon-and-label row per entry.
 * onItemClick either opens a download page, when the row's package equals duomiPackageName, or
 * passes the file with the chosen package and class to FileOperator.openApkByPackageName, then
 * dismisses the dialog.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecommendSoftwareDialog extends Dialog implements OnItemClickListener {
	private File file;
	private ListView listView;
	private PackageManager packageManager;
	private List<ApkInfo> apkInfoList;
	private LayoutInflater inflater;
	private Activity activity;
	
	/**
	 * Package name that onItemClick treats specially: choosing it opens a web download instead of
	 * opening the file.
	 */
	public static String duomiPackageName = "com.duomi.android";
	public RecommendSoftwareDialog(Activity context, File file) {
		super(context, R.style.Dialog);
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.file_manager_recommend_software_dialog, null);
		setContentView(layout);
		this.activity = context;
		this.file = file;
		listView = (ListView)findViewById(R.id.FileManager_Recommend_Dialog_ListView);
		// The list must exist before setAdapter, because getCount reads apkInfoList. adapter
		// itself is a field initializer, which runs after super() and before this body, so it is
		// already non-null at setAdapter.
		apkInfoList = getLocalApplicationList();
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
	}
	
	/**
	 * getItem returns the position rather than an ApkInfo; callers index apkInfoList directly
	 * instead.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return apkInfoList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = new TextView(activity);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(layoutParams);
			textView.setTextSize(22);
			textView.setTextColor(RecommendSoftwareDialog.this.getContext().getResources().getColor(R.color.black));
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setPadding(15, 5, 15, 5);
			textView.setCompoundDrawablePadding(15);
			
			ImageView imageView = new ImageView(activity);
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			imageView.setPadding(15, 15, 15, 15);
			
			ApkInfo apkInfo = apkInfoList.get(position);
			Drawable icon = apkInfo.icon;
			String name= apkInfo.name;
			
			imageView.setImageDrawable(icon);
			textView.setText(name);
			LinearLayout layout = new LinearLayout(activity);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.addView(imageView);
			layout.addView(textView);
			return layout;
		}
	};
	
	
	private List<ApkInfo> getLocalApplicationList(){
		String path = file.getName();
		// Lowercased so the type lookup sees the same string whatever the name's case; for
		// example, "Song.MP3" is looked up as "song.mp3".
		path = path.toLowerCase();
		String type = FileOperator.mimeType(path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.fromFile(file);
		intent.setDataAndType(data, type);
		this.packageManager = this.activity.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which are the ones
		// an implicit ACTION_VIEW intent can start.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		List<ApkInfo> list2 = new ArrayList<ApkInfo>();
		// A null result yields an empty list, so getCount returns 0 and the dialog shows no rows.
		if(list == null) return list2;
		for(ResolveInfo resolveInfo : list){
			ApkInfo apkInfo = new ApkInfo();
			apkInfo.icon = resolveInfo.loadIcon(packageManager);
			apkInfo.name = resolveInfo.loadLabel(packageManager).toString();
			// Package and class are kept so onItemClick can target this exact activity rather than
			// re-resolving the intent.
			apkInfo.packageName = resolveInfo.activityInfo.packageName;
			apkInfo.className = resolveInfo.activityInfo.name;
			list2.add(apkInfo);
		}
		return list2;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list position maps straight into apkInfoList, in the order the query returned.
		ApkInfo apkInfo = apkInfoList.get(position);
		String packageName = apkInfo.packageName;
		if(duomiPackageName.equals(packageName)){
			String url = "http://download.example/soft/duomi.apk";
			Uri u = Uri.parse(url);
			Intent it = new  Intent(Intent.ACTION_VIEW,u);
			getContext().startActivity(it);
		}else{
			FileOperator.openApkByPackageName(activity, file, packageName, apkInfo.className);
		}
		// Runs after either branch, so one tap always closes the dialog.
		dismiss();
	}
	
	/**
	 * Plain holder with one instance per resolved activity; its fields are filled only in
	 * getLocalApplicationList.
	 */
	class ApkInfo{
		Drawable icon;
		String packageName;
		String name;
		String className;
	}
}
