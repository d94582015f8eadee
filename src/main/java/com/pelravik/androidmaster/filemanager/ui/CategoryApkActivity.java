/*
 * Shows APK files in two panes the user switches between: installed apps read from the package
 * manager, and a path set that DatabaseAdapter returns for category 5. Each pane has its own
 * ApkAdapter, and that adapter serves both a ListView and a GridView. refresh builds both lists on
 * a worker thread and posts them to the handler, which swaps them into the adapters and sorts them
 * on the main thread while a progress dialog is shown. Selection lives in the shared
 * SelectFileManager, so checkbox taps, select-all and the bottom operate bar all change that one
 * store and then ask the handler to redraw the visible pane. Long-click menus, top-bar buttons and
 * the popup menu run copy, cut, delete, send, archive and safe-box actions on one path or on the
 * selection.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.batch.BatchWorkItem;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.methods.FillCategoryData;
import com.pelravik.androidmaster.filemanager.methods.ImageCache;
import com.pelravik.androidmaster.filemanager.methods.ImageResizer;
import com.pelravik.androidmaster.filemanager.methods.PopupMenu;
import com.pelravik.androidmaster.filemanager.methods.SafeBoxOperator;
import com.pelravik.androidmaster.filemanager.methods.SelectFileManager;
import com.pelravik.androidmaster.filemanager.methods.SortModeHelper;
import com.pelravik.androidmaster.filemanager.methods.TabsEventManager;
import com.pelravik.androidmaster.filemanager.send.IpMessageProtocol;
import com.pelravik.androidmaster.filemanager.send.WillSendFileList;
import com.pelravik.androidmaster.utils.DeviceUtils;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;
import com.pelravik.androidmaster.zixing.cap.GenerateQRCodeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * The activity is the one listener for clicks, long clicks, item clicks and popup-menu clicks on
 * both panes, so each handler uses isInstalledLayoutShow to decide which adapter a position or
 * action refers to.
 */
public class CategoryApkActivity extends ChildActivity implements
		View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		PopupMenu.OnMenuClickListener {
	private ListView installedListView;
	private GridView installedGridView;
	private ListView sdcardListView;
	private GridView sdcardGridView;
	private View installedLayout;
	private View sdcardLayout;
	private CheckBox installedLayoutCheckBox;
	private CheckBox sdcardLayoutCheckBox;
	private View installedTitle;
	private View sdcardTitle;
	private LinearLayout operateLayout;

	private Button deleteBtn;
	private Button cutBtn;
	private Button copyBtn;
	private Button sendBtn;
	private Button selectAllBtn;
	private Button cancelBtn;

	/**
	 * Handler message codes. The two refresh codes may carry a new list in obj; without one, the
	 * handler only re-sorts and redraws the adapter's current list.
	 */
	private final int REFRESH_INSTALLED_APK_VIEW = 0;
	private final int REFRESH_SDCARD_APK_VIEW = 1;
	private final int SHOW_PROGRESS = 2;
	private final int DISMISS_PROGRESS = 3;
	/**
	 * Built on CategoryGroupTab.group, the activity group whose LocalActivityManager shows these
	 * screens (see onKeyDown), rather than on this child activity.
	 */
	private ProgressDialog progress;

	/**
	 * One icon loader is shared by all four views. stopUpdate and update switch its early-exit
	 * flag so loading pauses while the screen is stopped.
	 */
	private ImageResizer mImageWorker;

	/**
	 * Each adapter backs one ListView and one GridView, so switching browser mode only changes
	 * visibility and never reloads data.
	 */
	private ApkAdapter installedAdapter;
	private ApkAdapter sdcardAdapter;

	private LayoutInflater inflater;

	private SharedPreferences settings;
	/**
	 * Assigned on the refresh worker thread and later read by the long-click "add favorite"
	 * action, so it stays null until the first refresh thread has started.
	 */
	private DatabaseAdapter da;

	private TextView topSortBtn;

	private TextView topRefreshBtn;

	private TextView topMenuBtn;

	private PopupMenu popupMenu;

	private PackageManager pManager;
	
	/**
	 * Used only for the safe-box move in long-click action 6; it is separate from the refresh
	 * progress dialog.
	 */
	ProgressDialog progressDialog;
	
	private TextView topSendBtn;
	
	private Button topFilterBtn;
	
	private String[] filterArray;
	
	/**
	 * Static index into filterArray, shared by every instance; it picks both the filter button
	 * label and the checked row of the filter dialog, so it must stay within that array's range.
	 */
	public static  int s_file_filterMode = 0;
	
	private FileManagerTopSendLayout topSendLayout;
	
	private LinearLayout topNormalLayout;


	/**
	 * Setup order matters: the image worker is created before the adapters, because getView and
	 * the scroll listeners use it. initTopView runs before refresh, so the top bar exists before
	 * the first data arrives.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_category_apk);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		pManager = getPackageManager();
		/* 初始化View */
		installedListView = (ListView) findViewById(R.id.FileManager_Category_Apk_Installed_ListView);
		installedGridView = (GridView) findViewById(R.id.FileManager_Category_Apk_Installed_GridView);
		sdcardListView = (ListView) findViewById(R.id.FileManager_Category_Apk_Sdcard_ListView);
		sdcardGridView = (GridView) findViewById(R.id.FileManager_Category_Apk_Sdcard_GridView);
		installedLayout = findViewById(R.id.FileManager_Category_Apk_Installed_Layout);
		sdcardLayout = findViewById(R.id.FileManager_Category_Apk_Sdcard_Layout);
		installedLayoutCheckBox = (CheckBox) findViewById(R.id.FileManager_Category_Apk_Installed_CheckBox);
		sdcardLayoutCheckBox = (CheckBox) findViewById(R.id.FileManager_Category_Apk_Sdcard_CheckBox);
		sdcardTitle = findViewById(R.id.FileManger_Category_Apk_Sdcard_Title);
		installedTitle = findViewById(R.id.FileManger_Category_Apk_Installed_Title);

		operateLayout = (LinearLayout) findViewById(R.id.FileManager_OperateLayout);
		selectAllBtn = (Button) findViewById(R.id.FileManager_Operate_SelectAll);
		sendBtn = (Button) findViewById(R.id.FileManager_Operate_Send);
		copyBtn = (Button) findViewById(R.id.FileManager_Operate_Copy);
		cutBtn = (Button) findViewById(R.id.FileManager_Operate_Cut);
		deleteBtn = (Button) findViewById(R.id.FileManager_Operate_Delete);
		cancelBtn = (Button) findViewById(R.id.FileManager_Operate_Cancel);

		// Tag 0 means the button offers "select all". showOperateButton casts this tag back to
		// Integer, so it has to be set before any selection can occur.
		selectAllBtn.setTag(0);

		// 添加监听器
		selectAllBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		copyBtn.setOnClickListener(this);
		cutBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		installedLayout.setOnClickListener(this);
		sdcardLayout.setOnClickListener(this);
		sdcardTitle.setOnClickListener(this);
		installedTitle.setOnClickListener(this);

		// ImageWorker 初始化
		mImageWorker = new ImageResizer(this, 80);
		mImageWorker.setLoadingImage(R.drawable.file_manager_icon_apk);
		mImageWorker.setImageCache(ImageCache.getLocalImageCache());

		// 初始化 Adapter
		installedAdapter = new ApkAdapter();
		installedListView.setAdapter(installedAdapter);
		installedListView.setOnItemLongClickListener(this);
		// Each list and grid passes its scroll events to the image worker's listener.
		installedListView.setOnScrollListener(mImageWorker.onScrollListener);
		installedGridView.setAdapter(installedAdapter);
		installedGridView.setOnItemLongClickListener(this);
		installedGridView.setOnScrollListener(mImageWorker.onScrollListener);

		sdcardAdapter = new ApkAdapter();
		sdcardListView.setAdapter(sdcardAdapter);
		sdcardListView.setOnItemLongClickListener(this);
		sdcardListView.setOnScrollListener(mImageWorker.onScrollListener);
		// Only the sdcard views get an item-click listener, because onItemClick always reads
		// sdcardAdapter; tapping an installed app does nothing.
		sdcardListView.setOnItemClickListener(this);

		sdcardGridView.setAdapter(sdcardAdapter);
		sdcardGridView.setOnItemLongClickListener(this);
		sdcardGridView.setOnScrollListener(mImageWorker.onScrollListener);
		sdcardGridView.setOnItemClickListener(this);

		// Start with the installed pane visible and checked and the sdcard pane gone, so
		// isInstalledLayoutShow is true until a title is tapped.
		installedLayoutCheckBox.setChecked(true);
		sdcardLayoutCheckBox.setChecked(false);

		installedLayout.setVisibility(View.VISIBLE);
		sdcardLayout.setVisibility(View.GONE);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The dialog is indeterminate-off and ignores outside touches; the handler's SHOW_PROGRESS
		// and DISMISS_PROGRESS messages open and close it.
		progress = new ProgressDialog(CategoryGroupTab.group);
		progress.setTitle(R.string.FileManager_Category_Progress_Title);
		progress.setMessage(getString(R.string.FileManager_Category_Progress_Message));
		progress.setIndeterminate(false);
		progress.setCanceledOnTouchOutside(false);
		
		initTopView();

		refresh();

	}
	
	/**
	 * Wires the top bar buttons and sets the filter label to the fixed prefix plus
	 * filterArray[s_file_filterMode]. It gives topSendLayout the normal layout to switch against
	 * and builds the popup menu, whose slot 4 text is only filled in by showPopupMenu.
	 */
	private void initTopView() {
		filterArray = getResources().getStringArray(R.array.filemanager_apk_filter_array);
		// 顶端按钮
		topFilterBtn = (Button) findViewById(R.id.FileManager_FilterBtn);
		topMenuBtn = (TextView) findViewById(R.id.FileManager_Top_MenuBtn);
		topRefreshBtn = (TextView) findViewById(R.id.FileManager_Top_RefreshBtn);
		topSortBtn = (TextView) findViewById(R.id.FileManager_Top_SortBtn);
		topSendBtn = (TextView) findViewById(R.id.FileManager_Top_SendBtn);

		topFilterBtn.setOnClickListener(this);
		topSendBtn.setOnClickListener(this);
		topMenuBtn.setOnClickListener(this);
		topRefreshBtn.setOnClickListener(this);
		topSortBtn.setOnClickListener(this);
		
		topFilterBtn.setText(getString(R.string.FileManger_Category_ShowType) + filterArray[s_file_filterMode]);
		
		topNormalLayout = (LinearLayout) findViewById(R.id.FileManager_Top_Normal_Layout);
		topSendLayout = (FileManagerTopSendLayout) findViewById(R.id.FileManager_Top_Send_Layout);
		
		topSendLayout.setNormalLayout(topNormalLayout);

		// 弹出式菜单
		popupMenu = new PopupMenu(this);
		popupMenu.setOnMenuClickListener(this);
		initPopupMenu();
	}

	/**
	 * Created with no Looper argument during construction, so it runs on the main thread. Every
	 * refresh message ends in the adapter's own notifyDataSetChanged, which sorts first, so even a
	 * message with no obj re-sorts with the current sort mode. The progress cases check isShowing,
	 * so repeated show or dismiss messages are harmless.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_INSTALLED_APK_VIEW:
				if (msg.obj != null) {
					installedAdapter.updateList((List<FileItemMethod>) msg.obj);
				}
				installedAdapter.notifyDataSetChanged();
				break;
			case REFRESH_SDCARD_APK_VIEW:
				if (msg.obj != null) {
					sdcardAdapter.updateList((List<FileItemMethod>) msg.obj);
				}
				sdcardAdapter.notifyDataSetChanged();
				break;
			case SHOW_PROGRESS:
				if (progress != null && !progress.isShowing()) {
					progress.show();
				}
				break;
			case DISMISS_PROGRESS:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				break;
			}
		}
	};

	/**
	 * Posts SHOW_PROGRESS, then the worker posts the sdcard list, the installed list and
	 * DISMISS_PROGRESS, in that order. The handler processes them in queue order, so the dialog
	 * closes only after both lists are swapped in. onCreate, onResume, the delete, rename and
	 * safe-box actions, and updateData's finish listener all call this.
	 */
	@Override
	public void refresh() {
		// 显示进度对话框
		handler.sendEmptyMessage(SHOW_PROGRESS);
		new Thread() {
			@Override
			public void run() {
				// This runs off the main thread. All view changes go through handler messages, and
				// the adapters receive finished lists with them, via updateList on the main thread.
				da = DatabaseAdapter.getInstance(CategoryGroupTab.group);
				HashSet<String> apkHash;
				// If the second storage is mounted, the stored set is read as is. If that storage
				// exists but is not mounted, category 2 records are deleted first, and
				// updateFileManagerCategoryInfor runs only when that delete reports success.
				if (Util.isSD2Mount()) {
					apkHash = da.fetchFileMangagerCategory(5);
				} else {
					if (Util.isSD2exists()) {
						if (da.deleteFileManagerCategory(2)) {
							da.updateFileManagerCategoryInfor();
						}
					}
					apkHash = da.fetchFileMangagerCategory(5);
				}
				List<FileItemMethod> array = new ArrayList<FileItemMethod>();
				FileItemMethod item;
				// A HashSet has no order, so sorting in the adapter gives the display order. A
				// path whose file is gone still becomes an item, with size and date 0 from File.
				// Hidden files are skipped unless TabsActivity.s_IsShowFile is set.
				for (String path : apkHash) {
					item = new FileItemMethod();
					File file = new File(path);
					if (TabsActivity.s_IsShowFile) {
						item.name = file.getName();
						item.path = file.getPath();
						item.size = file.length();
						item.lastModified = file.lastModified();
						array.add(item);
					} else {
						if (!file.isHidden()) {
							item.name = file.getName();
							item.path = file.getPath();
							item.size = file.length();
							item.lastModified = file.lastModified();
							array.add(item);
						}
					}

				}
				// The list goes with REFRESH_SDCARD_APK_VIEW and is swapped in on the main thread,
				// which sorts it first.
				// 驱动主线程刷新 sdcard 选项卡列表
				handler.obtainMessage(REFRESH_SDCARD_APK_VIEW, array).sendToTarget();

				/**
				 * 已安装选项卡
				 */
				array = new ArrayList<FileItemMethod>();
				// One item per PackageInfo: the path is the APK's publicSourceDir, the name is the
				// app label, and versionName is kept so getView shows the version instead of a
				// date. isInstalledApk is set only here.
				List<PackageInfo> list = DeviceUtils.getAllApps(CategoryApkActivity.this);
				for (PackageInfo info : list) {
					String path = info.applicationInfo.publicSourceDir;
					File file = new File(path);
					item = new FileItemMethod();
					item.name = pManager.getApplicationLabel(info.applicationInfo).toString();
					item.path = path;
					item.size = file.length();
					item.lastModified = file.lastModified();
					item.versionName = info.versionName;
					item.isInstalledApk = true;
					array.add(item);
				}
				// 驱动主线程刷新 installed 选项卡列表
				handler.obtainMessage(REFRESH_INSTALLED_APK_VIEW, array).sendToTarget();

				// 关闭进度
				handler.sendEmptyMessage(DISMISS_PROGRESS);
			}
		}.start();
	}

	/**
	 * 对文件列表进行排序
	 * 
	 * @param fileList
	 */
	private void doSort(List<FileItemMethod> fileList) {
		// Both panes use the sdcard sort mode from SortModeHelper. A null comparator, null list or
		// empty list leaves the list as is, and any exception from the comparator is swallowed,
		// leaving the list partly or not sorted.
		try {
			int sortMode = SortModeHelper.getSdcardSortMode();
			Comparator<FileItemMethod> comparator = FileOperator.getComparator(sortMode);
			if (comparator != null && fileList != null && fileList.size() > 0) {
				Collections.sort(fileList, comparator);
			}
		} catch (Exception e) {
			// ignore it
		}
	}

	/**
	 * 刷新列表显示
	 */
	public void update() {
		// Re-enables the image worker and redraws both panes. Because redrawing sorts, the sort
		// dialog calls this on dismiss to apply a new mode.
		stopUpdate();
		mImageWorker.setExitTasksEarly(false);
		handler.sendEmptyMessage(REFRESH_INSTALLED_APK_VIEW);
		handler.sendEmptyMessage(REFRESH_SDCARD_APK_VIEW);
	}

	/**
	 * 停止后台工作线程
	 */
	public void stopUpdate() {
		mImageWorker.setExitTasksEarly(true);
	}

	/**
	 * 响应顶部更新按钮
	 */
	public void updateData() {
		// Asks the FillCategoryData singleton to rescan, and calls refresh when its thread reports
		// it has finished. The progress shown here is closed by that refresh's final
		// DISMISS_PROGRESS; refresh's own SHOW_PROGRESS is skipped because the dialog is already
		// showing.
		stopUpdate();
		// 显示进度对话框
		handler.sendEmptyMessage(SHOW_PROGRESS);
		FillCategoryData fillCategoryData = FillCategoryData.getInstance(this);
		fillCategoryData.setOnThreadFinishedListenter(new FillCategoryData.OnThreadFinishedListenter() {
			public void onThreadFinished() {
				refresh();
			}
		});
		fillCategoryData.startThread();
	}

	/**
	 * 选择单个文件
	 */
	public void addSelectItem(FileItemMethod item) {
		// Redraws only the visible pane so its checkboxes match the store, and shows the operate
		// bar once the store has at least one entry.
		SelectFileManager.add(item);
		updateSelectBtnMode();
		if (isInstalledLayoutShow()) {
			handler.sendEmptyMessage(REFRESH_INSTALLED_APK_VIEW);
		} else {
			handler.sendEmptyMessage(REFRESH_SDCARD_APK_VIEW);
		}
		if (SelectFileManager.getSelectedCount() != 0) {
			showOperateButton();
		}
	}

	/**
	 * 取消选择当前显示的单个文件或文件夹
	 * 
	 * @param item
	 */
	public void cancelSelectItem(FileItemMethod item) {
		// Walks the selection backwards so removing by index does not shift entries not yet
		// checked; every entry with the same path is removed, duplicates included. When nothing is
		// left, the bar is hidden and batch mode goes back to NO_BATCH.
		List<FileItemMethod> list = SelectFileManager.getSelectedList();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).path.equals(item.path)) {
				SelectFileManager.remove(i);
			}
		}
		if (SelectFileManager.getSelectedCount() == 0) {
			dismissOperate();
			// 重置批处理模式
			SelectFileManager.mBatchMode = SelectFileManager.NO_BATCH;
		} else {
			showOperateButton();
			updateSelectBtnMode();
		}
		if (isInstalledLayoutShow()) {
			handler.sendEmptyMessage(REFRESH_INSTALLED_APK_VIEW);
		} else {
			handler.sendEmptyMessage(REFRESH_SDCARD_APK_VIEW);
		}
	}

	/**
	 * 根据选择的结果动态更新全选按钮显示
	 */
	private void updateSelectBtnMode() {
		// selectAll becomes true as soon as one item in the visible pane is not selected, which
		// picks mode 0 ("select all"). Example: 3 items with 2 selected gives mode 0; all 3
		// selected gives mode 1. An empty pane also gives mode 1.
		boolean selectAll = false;
		List<FileItemMethod> list;
		if (isInstalledLayoutShow()) {
			list = installedAdapter.getList();
			for (FileItemMethod item : list) {
				if (!SelectFileManager.isSelected(item.path)) {
					selectAll = true;
					break;
				}
			}
		} else {
			list = sdcardAdapter.getList();
			for (FileItemMethod item : list) {
				if (!SelectFileManager.isSelected(item.path)) {
					selectAll = true;
					break;
				}
			}
		}
		if (selectAll) {
			setSelectBtnMode(0);
		} else {
			setSelectBtnMode(1);
		}
	}

	/**
	 * 取消选择当前列表显示数据
	 */
	public void clearCurrentShowSelectList() {
		// 区分sdcard和installed
		if (isInstalledLayoutShow()) {
			// Removes only the visible pane's items from the store, so items selected in the other
			// pane stay selected.
			SelectFileManager.remove(installedAdapter.getList());
			handler.sendEmptyMessage(REFRESH_INSTALLED_APK_VIEW);
		} else {
			SelectFileManager.remove(sdcardAdapter.getList());
			handler.sendEmptyMessage(REFRESH_SDCARD_APK_VIEW);
		}
		if (SelectFileManager.getSelectedCount() == 0) {
			SelectFileManager.mBatchMode = SelectFileManager.NO_BATCH;
		}
		Util.gc();
	}

	/**
	 * 清空已选择列表
	 */
	public void clearSelectList() {
		// Clears the whole store and redraws both panes, since the cleared items may belong to
		// either one.
		SelectFileManager.clearList();
		handler.sendEmptyMessage(REFRESH_INSTALLED_APK_VIEW);
		handler.sendEmptyMessage(REFRESH_SDCARD_APK_VIEW);
		SelectFileManager.mBatchMode = SelectFileManager.NO_BATCH;
		Util.gc();
	}

	/**
	 * 清空已选择列表，静态方法，提供外部接口访问
	 */
	public static void clearSelectList2() {
		// Same clearing as clearSelectList but with no view redraw, so it can be called without an
		// instance.
		SelectFileManager.clearList();
		SelectFileManager.mBatchMode = SelectFileManager.NO_BATCH;
		Util.gc();
	}

	/**
	 * 选择当前浏览方式下的所有数据(注意：只是当前显示模式下的所有数据)
	 */
	public void selectAll() {
		// Adds every item of the visible pane only; the other pane's selection is left unchanged.
		if (isInstalledLayoutShow()) {
			SelectFileManager.addList(installedAdapter.getList());
			handler.sendEmptyMessage(REFRESH_INSTALLED_APK_VIEW);
		} else {
			SelectFileManager.addList(sdcardAdapter.getList());
			handler.sendEmptyMessage(REFRESH_SDCARD_APK_VIEW);
		}
	}

	/**
	 * 设置全选按钮的展现模式
	 * 
	 * @param selectMode 0 为全选显示，1为反选显示
	 */
	public void setSelectBtnMode(int selectMode) {
		// The tag keeps the mode as a boxed Integer. onClick tests it with equals(0) and
		// showOperateButton casts it, so the tag must always be an Integer.
		selectAllBtn.setTag(selectMode);
		if (selectMode == 0) {
			selectAllBtn.setText(R.string.FileManager_Operate_SelectAll_Str);
		} else {
			selectAllBtn.setText(R.string.FileManager_Operate_UnSelectAll_Str);
		}
	}

	/**
	 * 显示修改删除等按钮
	 */
	public void showOperateButton() {
		// 根据tag值显示相应按钮
		setSelectBtnMode((Integer) selectAllBtn.getTag());
		if (SelectFileManager.isSelectInstalledApk()) {
			deleteBtn.setVisibility(View.GONE);
			cutBtn.setVisibility(View.GONE);
		} else {
			deleteBtn.setVisibility(View.VISIBLE);
			cutBtn.setVisibility(View.VISIBLE);
		}
		operateLayout.setVisibility(View.VISIBLE);
		SelectFileManager.mBatchMode = SelectFileManager.SELECT;
	}

	/**
	 * 隐藏修改删除等按钮
	 */
	public void dismissOperate() {
		operateLayout.setVisibility(View.GONE);
	}

	/**
	 * 根据全局变量，更新底部按钮显示
	 */
	public void updateBottomBtnState() {
		// Only SELECT shows the bar; every other batch mode hides it.
		switch (SelectFileManager.mBatchMode) {
		case SelectFileManager.SELECT:
			showOperateButton();
			break;
		default:
			dismissOperate();
		}
	}

	/**
	 * 根据全局浏览模式变量来确定是使用 listView 或是 gridView，并更新UI
	 */
	public void switchBrowserMode() {
		// Mode 0 shows the lists and 1 shows the grids; any other value leaves visibility
		// unchanged. The preference is written only when it differs from the stored value, which
		// defaults to 0.
		switch (TabsActivity.s_BrowserMode) {
		case 0:
			// listView browser mode.
			installedListView.setVisibility(View.VISIBLE);
			sdcardListView.setVisibility(View.VISIBLE);
			sdcardGridView.setVisibility(View.GONE);
			installedGridView.setVisibility(View.GONE);

			break;
		case 1:
			installedListView.setVisibility(View.GONE);
			sdcardListView.setVisibility(View.GONE);
			sdcardGridView.setVisibility(View.VISIBLE);
			installedGridView.setVisibility(View.VISIBLE);
			break;
		}
		if (TabsActivity.s_BrowserMode != settings.getInt(
				"file.manager.browser.mode", 0)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("file.manager.browser.mode",
					TabsActivity.s_BrowserMode);
			editor.commit();
		}
	}

	/**
	 * 弹出批量删除确认对话框
	 */
	public void showBatchDeleteDialog() {
		// On confirm, the selection is cleared and refresh reloads both lists, so deleted files
		// drop out of the sdcard pane.
		BatchDeleteDialog deleteDialog = new BatchDeleteDialog(
				CategoryGroupTab.group);
		deleteDialog
				.setOnConfirmDeleteListener(new BatchDeleteDialog.OnConfirmDeleteListener() {
					public void onDelete() {
						clearSelectList();
						refresh();
						dismissOperate();
					}
				});
		deleteDialog.show();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		
		// Opens a single-choice dialog with the current filter mode checked; choosing any row only
		// dismisses it.
		case R.id.FileManager_FilterBtn:
			AlertDialog.Builder builder = new AlertDialog.Builder(CategoryGroupTab.group);
			  builder.setSingleChoiceItems(filterArray,
					  s_file_filterMode, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		    builder.create().show();
			break;
		case R.id.FileManager_Top_SortBtn:
			// The sort dialog is always built in sdcard mode to match doSort, and dismissing it
			// calls update so both panes re-sort.
			SortModeHelper sortModeHelper = new SortModeHelper(
					CategoryGroupTab.group);
			// 固定为默认模式
			int sortMode = SortModeHelper.SORT_MODE_SDCARD;
			AlertDialog alertDialog = sortModeHelper
					.createAlertDialog(sortMode);
			alertDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							update();
						}
					});
			alertDialog.show();
			break;

		case R.id.FileManager_Top_RefreshBtn:
			updateData();
			break;
		case R.id.FileManager_Top_SendBtn:
			Intent i = new Intent(this,
					ChoiseActivity.class);
			startActivity(i);
			break;

		case R.id.FileManager_Top_MenuBtn:
			if (popupMenu.isShowing()) {
				dismissPopupMenu();
			} else {
				showPopupMenu();
			}
			break;

		// Checking the sdcard title shows its pane and hides the installed one. Unchecking makes
		// the sdcard pane INVISIBLE without showing the installed pane, so isInstalledLayoutShow
		// stays false and actions still target the sdcard adapter.
		case R.id.FileManger_Category_Apk_Sdcard_Title:
			sdcardLayoutCheckBox.toggle();
			if (sdcardLayoutCheckBox.isChecked()) {
				sdcardLayout.setVisibility(View.VISIBLE);
				if (installedLayout.getVisibility() != View.GONE) {
					installedLayout.setVisibility(View.GONE);
					installedLayoutCheckBox.setChecked(false);
				}
			} else {
				sdcardLayout.setVisibility(View.INVISIBLE);

			}
			updateSelectBtnMode();
			break;

		// Unlike the sdcard title, unchecking here swaps to the sdcard pane and checks its box, so
		// one pane is always visible afterwards.
		case R.id.FileManger_Category_Apk_Installed_Title:
			installedLayoutCheckBox.toggle();
			if (installedLayoutCheckBox.isChecked()) {
				installedLayout.setVisibility(View.VISIBLE);
				if (sdcardLayout.getVisibility() != View.GONE) {
					sdcardLayout.setVisibility(View.GONE);
					sdcardLayoutCheckBox.setChecked(false);
				}
			} else {
				installedLayout.setVisibility(View.GONE);
				sdcardLayout.setVisibility(View.VISIBLE);
				sdcardLayoutCheckBox.setChecked(true);
			}
			updateSelectBtnMode();
			break;

		// Tag 0 selects the visible pane and flips the button to 1; any other tag clears the
		// visible pane's items and flips it to 0. The bar is shown in both cases.
		case R.id.FileManager_Operate_SelectAll:
			if (selectAllBtn.getTag().equals(0)) {
				selectAll();
				setSelectBtnMode(1);
			} else {
				clearCurrentShowSelectList();
				setSelectBtnMode(0);
			}
			showOperateButton();
			break;

		case R.id.FileManager_Operate_Copy:
			// Copy and cut hand the selection to SelectFileManager's batch process, then start
			// TabsActivity with the show-sdcard extra, whose value is an empty string.
			SelectFileManager.batchCopyProcess(CategoryGroupTab.group,
					SelectFileManager.getSelectedResult());
			updateBottomBtnState();
			Intent intent = new Intent(this, TabsActivity.class);
			intent.putExtra("extra.file.manager.show.sdcard", "");
			startActivity(intent);
			break;

		case R.id.FileManager_Operate_Send:
			flashSend();
			break;

		case R.id.FileManager_Operate_Cut:
			SelectFileManager.batchCutProcess(CategoryGroupTab.group,
					SelectFileManager.getSelectedResult());
			updateBottomBtnState();
			Intent intent2 = new Intent(this, TabsActivity.class);
			intent2.putExtra("extra.file.manager.show.sdcard", "");
			startActivity(intent2);
			break;

		case R.id.FileManager_Operate_Delete:
			showBatchDeleteDialog();
			break;

		case R.id.FileManager_Operate_Cancel:
			dismissOperate();
			clearSelectList();
			break;

		}

	}

	/**
	 * Clears WillSendFileList, then checks each selected path in order. The first path that is a
	 * net path, lies under either safe-box folder, or cannot be read shows its warning toast and
	 * ends the method, so earlier items stay in WillSendFileList and no screen opens. When every
	 * path passes, GenerateQRCodeActivity starts with the file count as "size".
	 */
	private void flashSend(){
		IpMessageProtocol ipMsg = new IpMessageProtocol();
		ipMsg.type = IpMessageProtocol.IPMSG_SEND_FILE;
		List<FileItemMethod> selectFileList = SelectFileManager
				.getSelectedList();
		if (selectFileList != null && selectFileList.size() > 0) {
			WillSendFileList.clearFileList();
			for (FileItemMethod f : selectFileList) {
				String toastStr = "";
				if (TextUtil.isNetPath(f.path)) {
					toastStr = getString(R.string.FileManager_Send_NetDrive_File_Warm);
				} else if (f.path.startsWith(SafeBoxOperator.SAFEBOX_FOLDER)||f.path.startsWith(SafeBoxOperator.SAFEBOX_FOLDER2)) {
					toastStr = getString(R.string.FileManager_Send_Safebox_File_Warm);
				} else {
					File file = new File(f.path);
					if (!file.canRead()) {
						toastStr = getString(R.string.FileManager_Send_System_File_Warm);
					}
				}
				if (!TextUtil.isEmpty(toastStr)) {
					Toast.makeText(this, toastStr, Toast.LENGTH_SHORT).show();
					return;
				}
				ipMsg.addFileList(f.name, f.size);
				WillSendFileList.addFileList(new File(f.path));
			}
			try {
				Intent i = new Intent(this,
						GenerateQRCodeActivity.class);
				i.putExtra("size", WillSendFileList.getFileList().size());
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
	}
	
	/**
	 * Restores the bottom bar from the shared batch mode, applies the browser mode the menu may
	 * have changed, then reloads both lists.
	 */
	public void onResume() {
		super.onResume();
		updateBottomBtnState();
		switchBrowserMode();
		refresh();
		topSendLayout.syncVisibility();
	}

	/**
	 * Stops icon loading while the screen is not visible; update turns it back on.
	 */
	public void onStop() {
		super.onStop();
		stopUpdate();
	}

	public void onDestory() {
		super.onDestroy();
		stopUpdate();
	}

	/**
	 * Net and sdcard paths get the plain confirm title with icon 0. Any other path gets the system
	 * title and warning icon. Confirming wraps the path as one BatchWorkItem, with its name and
	 * parent directory, and runs the batch delete with -1. The message shows the file name with
	 * any net prefix removed.
	 */
	public void ask4Delete(String path) {
		String dialogTitle;
		int iconId = 0;
		if (TextUtil.isNetPath(path) || Util.isSdcardFile(path)) {
			dialogTitle = getString(R.string.FileManager_LongClick_ConfirmDelete);
		} else {
			dialogTitle = getString(R.string.FileManager_LongClick_ConfirmDelete_System);
			iconId = R.drawable.file_manager_delete_dialog_system_icon;
		}
		final String finalPath = path;
		new AlertDialog.Builder(CategoryGroupTab.group)
				.setIcon(iconId)
				.setPositiveButton(getString(R.string.Dialog_Confirm),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								List<BatchWorkItem> list = new ArrayList<BatchWorkItem>();
								BatchWorkItem item = new BatchWorkItem();
								item.mSrcName = DirTreeHelper
										.getNameFromPath(finalPath);
								item.mSrcPath = DirTreeHelper
										.getPreviousDir(finalPath);
								list.add(item);
								SelectFileManager.batchDeleteProcess(
										CategoryGroupTab.group, list,
										-1);
							}
						})
				.setNegativeButton(getString(R.string.Dialog_Cancel), null)
				.setMessage(
						DirTreeHelper.getNameFromPath(TextUtil
								.removeNetPathPrefix(finalPath))).setTitle(dialogTitle)
				.create().show();
	}
	
	/**
	 * Only VISIBLE counts, so a GONE or INVISIBLE installed pane means every position and action
	 * refers to the sdcard adapter.
	 */
	public boolean isInstalledLayoutShow() {
		return installedLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * position indexes the visible pane's list. The label and id arrays from resources are
	 * parallel, and the tapped row's id, not its index, picks the action. For a .jar or .zip path,
	 * label 6 becomes the extract text, and action 9 later compares that label to choose extract
	 * or compress. Example: "/x/a.ZIP" lowercases to end in ".zip", so label 6 becomes extract and
	 * action 9 runs with isCompress false.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		String path;
		String[] longArray;
		int[] array_integer;
		if (isInstalledLayoutShow()) {
			path = installedAdapter.getList()
					.get(position).path;
			longArray = getResources().getStringArray(R.array.filemanager_installed_apk_longClick_array);
			array_integer = getResources().getIntArray(R.array.filemanager_installed_apk_longClick_array_integer);
		} else {
			path = sdcardAdapter.getList().get(position).path;
			longArray = getResources().getStringArray(R.array.filemanager_category_longClick_array);
			array_integer = getResources().getIntArray(R.array.filemanager_category_longClick_array_integer);
		}
		String mPath = path.toLowerCase();
		if(mPath.endsWith(".jar")||mPath.endsWith(".zip")){
			longArray[6] = getString(R.string.FileManager_Archive_Extract_Str);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(CategoryGroupTab.group);
		final String itemPath = path;
		final String[] itemLabels = longArray;
		final int[] itemIds = array_integer;

		AlertDialog longClickDialog = builder
				.setTitle("")
				.setItems(longArray,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Ids: 0 adds a favorite, 1 shares, 2 and 3 copy and cut one file,
								// 4 renames, 5 deletes, 6 moves to the safe box, 7 shows details,
								// 9 archives and 10 opens the parent folder. Any other id does
								// nothing.
								switch (itemIds[which]) {
								case 0:
									FileItemMethod fileItem = new FileItemMethod();
									File f = new File(itemPath);
									fileItem.name = f.getName();
									fileItem.path = f.getPath();
									da.addFileManagerFavorite(fileItem);
									Toast.makeText(
											CategoryApkActivity.this,
											getString(R.string.FileManger_AddFavorite_Succeed),
											Toast.LENGTH_SHORT).show();
									break;
								
								case 1:
									FileOperator.sendFile(CategoryApkActivity.this, new File(itemPath));
									break;
								case 7:
									new DetailDialog(
											CategoryGroupTab.group,
											new File(itemPath)).show();
									break;
								case 2:
									List<BatchWorkItem> list = new ArrayList<BatchWorkItem>();
									BatchWorkItem item = new BatchWorkItem();
									item.mSrcName = DirTreeHelper
											.getNameFromPath(itemPath);
									item.mSrcPath = DirTreeHelper
											.getPreviousDir(itemPath);
									list.add(item);
									SelectFileManager.batchCopyProcess(
											CategoryGroupTab.group, list);
									// Same path as the bottom copy button, but with a one-item
									// list built from this path instead of the selection.
									updateBottomBtnState();
									Intent intent = new Intent(
											CategoryApkActivity.this,
											TabsActivity.class);
									intent.putExtra(
											"extra.file.manager.show.sdcard",
											"");
									startActivity(intent);
									break;

								case 3:
									List<BatchWorkItem> cutList = new ArrayList<BatchWorkItem>();
									BatchWorkItem cutItem = new BatchWorkItem();
									cutItem.mSrcName = DirTreeHelper
											.getNameFromPath(itemPath);
									cutItem.mSrcPath = DirTreeHelper
											.getPreviousDir(itemPath);
									cutList.add(cutItem);
									SelectFileManager.batchCutProcess(
											CategoryGroupTab.group, cutList);
									updateBottomBtnState();
									Intent intent2 = new Intent(
											CategoryApkActivity.this,
											TabsActivity.class);
									intent2.putExtra(
											"extra.file.manager.show.sdcard",
											"");
									startActivity(intent2);
									break;

								case 4:
									RenameDialog renameDialog = new RenameDialog(
											CategoryGroupTab.group, itemPath);
									renameDialog.show();
									renameDialog
											.setOnRenameListenter(new RenameDialog.OnRenameListenter() {
												@Override
												public void onSucceeded(
														String newName) {
													// Reloads both lists only when the rename reports
													// success.
													refresh();
												}
											});
									break;

								case 5:
									ask4Delete(itemPath);
									break;

								case 6:
									File file = new File(itemPath);
									// Only writable sdcard files not already under a ".rf_SafeBox"
									// path may move. The move runs on its own thread behind a
									// non-cancelable indeterminate dialog, and refresh then
									// reloads the lists.
									if(Util.isSdcardFile(itemPath)&&file.canWrite()&&!itemPath.contains(".rf_SafeBox")){
										progressDialog =  ProgressDialog.show(CategoryGroupTab.group,
												getString(R.string.FileManager_Category_Progress_Title),
												"",true, false);
										new Thread(){
											@Override
											public void run() {
												SafeBoxOperator.getInstance().moveToSafebox(itemPath);
												if (progressDialog != null) {
													progressDialog.dismiss();
												}
												refresh();
											}
										}.start();
									}else{
										Toast.makeText(CategoryApkActivity.this,R.string.FileManger_SafeBox_System_File, Toast.LENGTH_SHORT).show();
									}
									break;

								case 10:
									String parentPath = DirTreeHelper
											.getPreviousDir(itemPath);
									Intent folderIntent = new Intent();
									folderIntent.putExtra("extra.file.manager.open.path",parentPath);
									// Sends the parent directory to every tab listener through
									// TabsEventManager as the "extra.file.manager.open.path"
									// extra.
									TabsEventManager.getInstance().performListener(folderIntent);
									break;
								case 9:
									// The path must start with the SD path. When a second storage
									// exists, it must also pass isSd2File; otherwise a toast is
									// shown and nothing is archived.
									if (!itemPath.startsWith(Util.getSDPath())||(Util.isSD2exists()&&!Util.isSd2File(itemPath))) {
										Toast.makeText(CategoryGroupTab.group, R.string.FileManager_Archive_NoReadFile, Toast.LENGTH_SHORT).show();
										return;
									}
									boolean isCompress = false;
									if(!itemLabels[6].equals(CategoryApkActivity.this.getString(R.string.FileManager_Archive_Extract_Str))){
										isCompress = true;
									}
									List<BatchWorkItem> fileList = new ArrayList<BatchWorkItem>();
									BatchWorkItem archiveItem = new BatchWorkItem();
									archiveItem.mSrcName = DirTreeHelper.getNameFromPath(itemPath);
									archiveItem.mSrcPath = DirTreeHelper.getPreviousDir(itemPath);
									fileList.add(archiveItem);
									SelectFileManager.batchArchiveProcess(CategoryGroupTab.group, fileList,isCompress);
									updateBottomBtnState();
									Intent archiveIntent = new Intent(CategoryApkActivity.this,TabsActivity.class);
									archiveIntent.putExtra("extra.file.manager.show.sdcard",
											"");
									startActivity(archiveIntent);
									break;
								}
							}

						}).create();
		longClickDialog.show();
		return true;
	}
	
	/**
	 * 点击 sdcard 列表项时打开文件
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap opens the file only when it is not selected, so tapping a selected row does
		// nothing.
		String path = sdcardAdapter.getList().get(position).path;
		if (!SelectFileManager.isSelected(path)) {
			FileOperator.performFileOperation(new File(path),
					CategoryGroupTab.group);
		}

	}


	/**
	 * 启动文件发射动画
	 * 
	 * @return 返回是否有启动动画
	 */
	public boolean startSendFileAnim() {
		// Picks the list or grid of the visible pane to match the browser mode, then walks only
		// its on-screen children. For each checked row it starts a SendFileAnimView from the
		// icon's drawing cache at its screen position. The result is true whenever the view has
		// any children, even if none is checked.
		boolean result = false;

		int checkBoxId;
		int imageViewId;
		ViewGroup viewGroup;
		if (TabsActivity.s_BrowserMode == 0) {
			checkBoxId = R.id.FileManager_ListView_Item_CheckBox;
			imageViewId = R.id.FileManager_ListView_Item_Icon;
			if (isInstalledLayoutShow()) {
				viewGroup = installedListView;
			} else {
				viewGroup = sdcardListView;
			}
		} else {
			checkBoxId = R.id.FileManager_GridView_Item_CheckBox;
			imageViewId = R.id.FileManager_GridView_Item_Icon;
			if (isInstalledLayoutShow()) {
				viewGroup = installedGridView;
			} else {
				viewGroup = sdcardGridView;
			}
		}

		int count = viewGroup.getChildCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				ViewGroup itemView = (ViewGroup) viewGroup.getChildAt(i);
				if (itemView != null) {
					CheckedTextView checkBox = (CheckedTextView) itemView
							.findViewById(checkBoxId);
					if (checkBox != null && checkBox.isChecked()) {
						ImageView imageView = (ImageView) itemView
								.findViewById(imageViewId);
						imageView.setDrawingCacheEnabled(true);
						int[] location = new int[2];
						imageView.getLocationOnScreen(location);
						SendFileAnimView sendView = new SendFileAnimView(
								CategoryGroupTab.group);
						sendView.startAnim(imageView.getDrawingCache(),
								location[0], location[1]);
					}
				}
			}

			result = true;
		}
		return result;

	}

	/**
	 * 显示弹出菜单
	 */
	private void showPopupMenu() {
		// Slot 4 is labelled with the mode the user would switch to: grid while in list mode, list
		// while in grid mode.
		if (TabsActivity.s_BrowserMode == 0) {
			popupMenu.updateMenu(4,
					getString(R.string.FileManager_Menu_BrowserMode_Grid),
					R.drawable.file_manager_browser_gridmode);
		} else {
			popupMenu.updateMenu(4,
					getString(R.string.FileManager_Menu_BrowserMode_List),
					R.drawable.file_manager_browser_listmode);
		}
		popupMenu.show(topMenuBtn);
	}

	private void dismissPopupMenu() {
		popupMenu.dismiss();
	}

	private void initPopupMenu() {
		// Slot 4 is added with empty text and no icon; showPopupMenu fills it in before each show.
		popupMenu.addMenu(4, "", 0);
		popupMenu
				.addMenu(5,
						getString(R.string.FileManager_Menu_Settings),
						R.drawable.file_manager_activity_popupmenu_setting);
	}

	/**
	 * A dummy item lets the hardware menu key trigger onMenuOpened at all.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Shows the custom popup instead, and returns false so the system options menu stays closed.
	 */
	public boolean onMenuOpened(int featureId, Menu menu) {
		showPopupMenu();
		return false;
	}

	/**
	 * Id 4 flips the shared browser mode between 0 and 1, then applies and saves it; id 5 opens
	 * settings. The popup is dismissed for every id.
	 */
	public void onMenuClick(int id) {
		switch (id) {
		case 4:
			if (TabsActivity.s_BrowserMode == 0) {
				TabsActivity.s_BrowserMode = 1;
			} else {
				TabsActivity.s_BrowserMode = 0;
			}
			switchBrowserMode();
			break;

		case 5:
			Intent intent = new Intent(CategoryGroupTab.group,
					PrefsActivity.class);
			startActivity(intent);
			break;
		}
		dismissPopupMenu();
	}

	/**
	 * Back does not finish this activity. It starts CategoryActivity in the group's
	 * LocalActivityManager under the id "CategoryActivity", puts that window's decor view into the
	 * group, and consumes the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(this, CategoryActivity.class);
			Window w = CategoryGroupTab.group.getLocalActivityManager()
					.startActivity("CategoryActivity", intent);
			View view = w.getDecorView();
			CategoryGroupTab.group.setContentView(view);
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}
	
	/**
	 * For a directory, sizes are summed recursively through subdirectories, and a directory whose
	 * listFiles returns null counts as 0.
	 */
	public int getFileSize(File f) {
		int size = 0;
		if (f.isDirectory()) {

			File flist[] = f.listFiles();
			// 无法读取的目录返回 null
			if (flist == null) {
				return size;
			}

			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSize(flist[i]);
				} else {
					size = (int) (size + flist[i].length());
				}
			}
			return size;
		} else {
			return 1;
		}
	}


	/**
	 * info is found only in the list item layout, so it stays null for grid rows, and getView
	 * checks it before use.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView info;
		CheckedTextView checkBox;
	}

	/**
	 * getItem and getItemId both return the position; callers read the data through
	 * getList().get(position) instead.
	 */
	class ApkAdapter extends BaseAdapter {
		private List<FileItemMethod> apkArray = new ArrayList<FileItemMethod>();

		/**
		 * 获取当前列表数据
		 */
		public List<FileItemMethod> getList() {
			return apkArray;
		}

		/**
		 * 更新当前列表数据
		 * 
		 * @param list
		 */
		public void updateList(List<FileItemMethod> list) {
			// Keeps the given list itself, with no copy, so the sort in notifyDataSetChanged
			// reorders the very list the refresh thread built.
			this.apkArray = list;
		}

		public int getCount() {
			return apkArray.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row's layout is picked from s_BrowserMode only when it is inflated; recycled rows keep
		 * theirs. A position at or past the count returns null. Icons load asynchronously keyed by
		 * path, with FileOperator.iconApk as the fallback.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			FileItemMethod fileItem;
			if (getCount() > position) {
				fileItem = apkArray.get(position);

				/* 直接引用缓存 View */
				final ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					switch (TabsActivity.s_BrowserMode) {
					case 0:
						convertView = inflater.inflate(
								R.layout.file_manager_list_view_item, null);
						holder.icon = (ImageView) convertView
								.findViewById(R.id.FileManager_ListView_Item_Icon);
						holder.name = (TextView) convertView
								.findViewById(R.id.FileManager_ListView_Item_Name);
						holder.info = (TextView) convertView
								.findViewById(R.id.FileManager_ListView_Item_Info);
						holder.checkBox = (CheckedTextView) convertView
								.findViewById(R.id.FileManager_ListView_Item_CheckBox);
						break;

					case 1:
						convertView = inflater.inflate(
								R.layout.file_manager_grid_view_item, null);
						holder.icon = (ImageView) convertView
								.findViewById(R.id.FileManager_GridView_Item_Icon);
						holder.name = (TextView) convertView
								.findViewById(R.id.FileManager_GridView_Item_Name);
						holder.checkBox = (CheckedTextView) convertView
								.findViewById(R.id.FileManager_GridView_Item_CheckBox);
						break;
					}

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// 异步加载图片
				mImageWorker.loadImage(fileItem.path, fileItem.path,
						holder.icon, FileOperator.iconApk);

				holder.name.setText(fileItem.name);
				
				// The info line exists only in list mode. Installed items, which have a
				// versionName, show size and version; stored APK files show size and last-modified
				// date.
				if (TabsActivity.s_BrowserMode == 0) {
					if (holder.info != null) {
						if (!TextUtil.isEmpty(fileItem.versionName)) {
							holder.info
									.setText(FileOperator
											.getFileSize(fileItem.size)
											+ "  "
											+ getString(R.string.FileManager_Category_Apk_Activity_ListItem_VersionName)
											+ fileItem.versionName);
						} else {
							holder.info
									.setText(FileOperator
											.getFileSize(fileItem.size)
											+ "  "
											+ FileOperator
													.getFileLastModified(fileItem.lastModified));
						}
					}
				}

				holder.checkBox.setChecked(SelectFileManager
						.isSelected(fileItem.path));
				// A new listener is set on every bind so it holds this row's current item. It
				// toggles the box itself, then adds or removes the item in the shared store.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Log.i("CategoryApkActivity", "file=path="
								+ fileItem.name);

						holder.checkBox.toggle();
						if (holder.checkBox.isChecked()) {
							addSelectItem(fileItem);
						} else {
							cancelSelectItem(fileItem);
						}
					}
				});
				view = convertView;
			}

			return view;
		}


		/**
		 * Sorting before notifying means every refresh message the handler processes also applies
		 * the current sort mode.
		 */
		public void notifyDataSetChanged() {
			doSort(apkArray);
			super.notifyDataSetChanged();
		}

	}

}
