/*
 * Builds and runs one file-browsing pane that shows a directory listing, a category list, a
 * net-drive list or the safe box, depending on the mode passed to the constructor. Paths flow from
 * setDirFileByPath, or from a caller-supplied list through setDirFile, into fileList.
 * updateAdapter then sorts that list, hands it to the FileAdapter shared by the list and the grid,
 * and restores the saved scroll position. Clicks open files or folders, and long clicks open an
 * action menu chosen by mode. The bottom toolbar follows the static batch mode in
 * SelectFileManager, which this class both reads and writes, while slow safe-box moves run on
 * worker threads that report back through the handler.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.batch.BatchWorkItem;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.methods.FileAdapter;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.methods.MyFile;
import com.pelravik.androidmaster.filemanager.methods.SafeBoxOperator;
import com.pelravik.androidmaster.filemanager.methods.SelectFileManager;
import com.pelravik.androidmaster.filemanager.methods.SortModeHelper;
import com.pelravik.androidmaster.filemanager.methods.TabsEventManager;
import com.pelravik.androidmaster.filemanager.send.IpMessageProtocol;
import com.pelravik.androidmaster.filemanager.send.WillSendFileList;
import com.pelravik.androidmaster.filemanager.ui.cropimage.CropImageActivity;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;
import com.pelravik.androidmaster.zixing.cap.GenerateQRCodeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The same object listens for item clicks, item long clicks and toolbar button clicks, so each
 * callback switches on mode or on the clicked view id.
 */
public class FileManagerContentView implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {

	/**
	 * Holds one of CATEGORY_MODE, BOX_SD_MODE, DRIVER_MODE or SAFEBOX_SD_MODE. It selects the
	 * refresh path, the long-click menu, the toolbar buttons and the key used to save scroll
	 * positions.
	 */
	public int mode;// 标识所属视图,取值是本类中的常量
	private Context mContext;
	private SharedPreferences settings;
	private LinearLayout layout;
	private LayoutInflater inflater;
	private FileAdapter adapter;
	/**
	 * Holds the entries currently shown. Each setDirFile call replaces it rather than appending to
	 * it, and doSort sorts it in place before the adapter gets it. Click positions index straight
	 * into this list.
	 */
	private List<FileItemMethod> fileList = new ArrayList<FileItemMethod>();// 保存从哪个文件目录中正在加载的文件
	/**
	 * An empty path means no directory is shown, and saveListPosition then falls back to the
	 * category key.
	 */
	private String currentPath = "";
	public ListView listView;
	public GridView gridView;
	private LinearLayout operateLayout;
	private LinearLayout contentLayout;
	private LinearLayout noFileLayout;// 没有文件的界面
	private Button selectAllBtn;
	private Button copyBtn;
	private Button cutBtn;
	private Button deleteBtn;
	private Button outOfSafeBoxBtn;// 移除出密保
	private Button saveBtn;
	private Button pasteBtn;
	private Button cancelBtn;
	private Button sendBtn;

	public boolean isSearchResultShowing = false;
	private FileContentClickListerner listerner;
	private OnStateListener stateListener;
	/**
	 * Keyed by directory path, or by "CATEGORY_MODE" plus the category type. Directory entries are
	 * consumed when restored, while category entries are kept.
	 */
	private Map<String, Integer> listPositionMap = new HashMap<String, Integer>();// 用来保存，打开文件夹之前，列表滚动到的位置
	private ProgressDialog progressDialog;
	private DatabaseAdapter da;

	/**
	 * whichView must be one of the mode constants. init runs at once, so the view is ready when
	 * construction returns.
	 */
	public FileManagerContentView(Context activity, int whichView) {
		this.mContext = activity;
		this.mode = whichView;
		init();
	}

	/**
	 * Inflates the layout and wires the list and the grid to the same adapter and listeners, so
	 * both always hold the same data and switching browser mode only toggles visibility. Calling
	 * it again would inflate a new layout and replace every view reference.
	 */
	public void init() {
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (LinearLayout) inflater.inflate(
				R.layout.file_manager_content_view, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// The adapter gets a reference back to this view, and both views share its image worker's
		// scroll listener.
		adapter = new FileAdapter(mContext);
		adapter.setFileManagerContentView(this);
		listView = (ListView) layout.findViewById(R.id.FileManager_ListView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter.mImageWorker.onScrollListener);
		gridView = (GridView) layout.findViewById(R.id.FileManager_GridView);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(adapter.mImageWorker.onScrollListener);

		sendBtn = (Button) layout.findViewById(R.id.FileManager_Operate_Send);
		selectAllBtn = (Button) layout
				.findViewById(R.id.FileManager_Operate_SelectAll);
		copyBtn = (Button) layout.findViewById(R.id.FileManager_Operate_Copy);
		cutBtn = (Button) layout.findViewById(R.id.FileManager_Operate_Cut);
		outOfSafeBoxBtn = (Button) layout
				.findViewById(R.id.FileManager_Operate_OutOfSafeBox);
		saveBtn = (Button) layout.findViewById(R.id.FileManager_Operate_Save);
		deleteBtn = (Button) layout
				.findViewById(R.id.FileManager_Operate_Delete);
		pasteBtn = (Button) layout.findViewById(R.id.FileManager_Operate_Paste);
		cancelBtn = (Button) layout
				.findViewById(R.id.FileManager_Operate_Cancel);
		operateLayout = (LinearLayout) layout
				.findViewById(R.id.FileManager_OperateLayout);
		contentLayout = (LinearLayout) layout
				.findViewById(R.id.FileManager_ContentLayout);
		noFileLayout = (LinearLayout) layout
				.findViewById(R.id.FileManager_NoFileLayout);

		// Tag 0 means the next click on the select-all button selects everything, and tag 1 means
		// it clears the selection. onClick and showOperateButton read the tag back as an Integer.
		selectAllBtn.setTag(0);
		sendBtn.setOnClickListener(this);
		selectAllBtn.setOnClickListener(this);
		copyBtn.setOnClickListener(this);
		cutBtn.setOnClickListener(this);
		outOfSafeBoxBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		pasteBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		// Used to remove category and favorite rows for files that have vanished, and to add
		// favorites.
		da = DatabaseAdapter.getInstance(mContext);
	}

	/**
	 * 得到不同视图模式的View
	 * 
	 * @return
	 */
	public View getContentView() {
		return layout;
	}

	/**
	 * 根据浏览模式切换显示列表模式 ListView 和 GridView
	 */
	public void switchBrowserMode() {
		// Only 0 (list) and 1 (grid) change visibility. Any other value leaves both views as they
		// are but is still stored below.
		switch (TabsActivity.s_BrowserMode) {
		case 0:
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			break;
		case 1:
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			break;
		}
		// The mode is written under "file.manager.browser.mode" on every call, even when it has
		// not changed.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("file.manager.browser.mode",
				TabsActivity.s_BrowserMode);
		editor.commit();
	}

	/**
	 * 根据当前批处理模式决定底部Btn工具条显示
	 */
	public void updateBottomBtnState() {
		// Maps the global batch mode to the toolbar. NO_BATCH hides it and clears the selection,
		// the four transfer modes show a paste or save bar, and SELECT shows the selection
		// actions. Any other value leaves the toolbar as it is.
		switch (SelectFileManager.mBatchMode) {
		case SelectFileManager.NO_BATCH:
			dismissOperate();// 返回原来状态
			break;
		case SelectFileManager.COPY:
		case SelectFileManager.CUT:
		case SelectFileManager.COMPRESS:
		case SelectFileManager.EXTRACT:
			// In category mode the toolbar is only hidden, without clearing the selection or
			// resetting the batch mode, so a pending copy or cut remains for a later directory
			// view.
			if (mode == CATEGORY_MODE) {
				dismissOperateInCate();// 3个分类视图不显示底部工具条
			} else {
				// 压缩或解压模式显示保存,否则显示粘贴
				if (SelectFileManager.mBatchMode == SelectFileManager.COMPRESS
						|| SelectFileManager.mBatchMode == SelectFileManager.EXTRACT) {
					showSaveButton();
				} else {
					showPasteButton();
				}

			}
			break;
		case SelectFileManager.SELECT:
			showOperateButton();// 显示选择的按钮功能
			break;
		}
	}

	/**
	 * 扫描路径,刷新当前值
	 * 
	 * @param path
	 */
	public void setDirFileByPath(String path) {
		// Without external storage the no-SD screen is started and fileList is left unchanged.
		if (!Util.warnIfNoExternalStorage()) {// 如果没有SD卡
			mContext.startActivity(new Intent(mContext, NoSDCardActivity.class));
			return;
		}
		MyFile f = new MyFile(path);
		// A missing path on the second card, while that card is unmounted, falls back to the
		// primary SD root. Other missing directories are retried with their parent: for example, a
		// deleted /sdcard/a/b is retried as /sdcard/a, and so on until an existing path is
		// reached.
		if (!f.exists()) {
			if (Util.isSd2File(path) && !Util.isSD2Mount()) {// TF卡文件路径
				setDirFileByPath(Util.getSDPath());
				Toast.makeText(mContext,
						mContext.getString(R.string.FileManager_Sdcard2NotFound),
						Toast.LENGTH_LONG).show();
				return;
			} else if (f.isFile()) {
				// A listed file that no longer exists is removed from the category and favorite
				// tables, and refresh then reloads the view without it.
				da.delectFileManagerCategory(path);// 列表中存在该文件，那么就删除
				da.delectFileManagerFavorite(path);
				Toast.makeText(mContext,
						mContext.getString(R.string.FileManager_FileNotFound),
						Toast.LENGTH_LONG).show();
				refresh();
				return;
			} else {
				setDirFileByPath(f.getParent());
				return;
			}
		} else {
			if (f.isFile()) {// 如果是文件,调用默认的打开方式
				// Any value other than -1 means the screen was opened to pick a file. A value of 0
				// returns the file as the activity result and finishes. A value of 1 opens the
				// cropper and 2 sets a wallpaper, both only for image files. Each case returns
				// without the normal open.
				if (TabsActivity.getActionOperatorValue() != -1) {
					Intent i = new Intent();
					switch (TabsActivity.getActionOperatorValue()) {
					case 0:// 创建快捷方式
						i.setData(Uri.fromFile(f));
						TabsActivity.s_tabsActivity.setResult(Activity.RESULT_OK,
								i);
						TabsActivity.s_tabsActivity.finish();
						return;
					case 1:// 进入图片剪裁页面，也就是图片编辑页面
						if (FileOperator.isImageFile(f.getName())) {
							i.setClass(mContext, CropImageActivity.class);
							i.putExtras(TabsActivity.getMainIntent());
							i.setData(Uri.fromFile(f));
							mContext.startActivity(i);
						} else {
							Toast.makeText(
									mContext,
									mContext.getString(R.string.FileManager_CropImage_NoImageFile),
									Toast.LENGTH_SHORT).show();
						}
						return;
					case 2:
						if (FileOperator.isImageFile(f.getName())) {
							CropImageActivity.launchWallPaperIntent(mContext,
									f, TabsActivity.getMainIntent());
						} else {
							Toast.makeText(
									mContext,
									mContext.getString(R.string.FileManager_CropImage_NoImageFile),
									Toast.LENGTH_SHORT).show();
						}
						return;
					}
				}
				// The image viewer receives the whole current list, not only the tapped file.
				if (FileOperator.isImageFile(f.getName())) {
					ImageViewer.setImageList(fileList);
				}
				// A false result from performFileOperation only produces a toast, and the listing
				// is left as it is.
				if (!FileOperator.performFileOperation(f,
						(Activity) mContext)) {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.FileManger_OpenFile_Unavailable),
							Toast.LENGTH_SHORT).show();
				}
			} else {// 如果是目录
				// The list is rebuilt before the path is set, so OnStateListener sees the new path
				// when fileList already holds its entries. updateAdapter then sorts, displays and
				// restores the scroll position.
				File[] files = f.listFiles();
				setDirFile(files);
				setCurrentPath(path);
				updateAdapter();
			}
		}
	}

	/**
	 * 过滤当前目录下文件
	 * 
	 * @param files
	 */
	public void setDirFile(File[] files) {
		// Filters one directory level. Filter mode 0 keeps folders and files, 1 keeps only
		// folders, and 2 keeps only files. Hidden entries are skipped unless
		// TabsActivity.s_IsShowFile is set. A null array, which listFiles returns for a
		// non-directory or on an I/O error, yields an empty list.
		List<FileItemMethod> list = new ArrayList<FileItemMethod>();
		if (files != null) {
			for (File file : files) {
				FileItemMethod fileItem = new FileItemMethod();
				// Folder items are marked isDirectory and get no size. File items below get their
				// length in bytes.
				if (file.isDirectory()
						&& (FileManagerActivity.s_file_filterMode == 0 || FileManagerActivity.s_file_filterMode == 1)) {
					if (TabsActivity.s_IsShowFile) {// 显示隐藏文件
						fileItem.name = file.getName();
						fileItem.path = file.getPath();
						fileItem.lastModified = file.lastModified();
						fileItem.isDirectory = true;
						list.add(fileItem);
					} else {// 不显示隐藏文件
						if (!file.isHidden()) {
							fileItem.name = file.getName();
							fileItem.path = file.getPath();
							fileItem.lastModified = file.lastModified();
							fileItem.isDirectory = true;
							list.add(fileItem);
						}
					}
				} else if (!file.isDirectory()
						&& (FileManagerActivity.s_file_filterMode == 0 || FileManagerActivity.s_file_filterMode == 2)) {
					if (TabsActivity.s_IsShowFile) {
						fileItem.name = file.getName();
						fileItem.path = file.getPath();
						fileItem.size = file.length();
						fileItem.lastModified = file.lastModified();
						list.add(fileItem);
					} else {
						if (!file.isHidden()) {
							fileItem.name = file.getName();
							fileItem.path = file.getPath();
							fileItem.size = file.length();
							fileItem.lastModified = file.lastModified();
							list.add(fileItem);
						}
					}
				}
			}
		}
		fileList = list;
	}

	/**
	 * 用来加载后台分类文件数据
	 * 
	 * @param lists
	 */
	public void setDirFile(List<FileItemMethod> lists) {
		// A null argument keeps the previous list instead of clearing it.
		if (lists != null) {// 如果有数据传过来,否则继续用上一次
			fileList = lists;
		}
	}

	/**
	 * 设置文件集合
	 * 
	 * @param lists
	 */
	public void setDirFile(HashSet<String> lists) {
		// The paths become File objects and pass through the same filter as a directory listing,
		// so the hidden-file setting and the filter mode apply here too. Until doSort runs, the
		// order is the set's iteration order. A null set leaves fileList unchanged.
		if (lists != null) {
			File[] files = new File[lists.size()];
			Iterator<String> it = lists.iterator();
			for (int i = 0; i < files.length; i++) {
				files[i] = new File(it.next());
			}
			setDirFile(files);
		}
	}

	/**
	 * Paths that SortModeHelper treats as index-box paths use their own sort setting, and all
	 * others use the SD-card setting. A null comparator or an empty list leaves the order as it
	 * is, and any exception is swallowed, with the same result.
	 */
	private void doSort() {
		try {
			int sortCode;
			if (SortModeHelper.isIndexBoxPath(getCurrentPath())) {
				sortCode = SortModeHelper.getIndexBoxSortMode();
			} else {
				sortCode = SortModeHelper.getSdcardSortMode();
			}
			Comparator<FileItemMethod> comparator = FileOperator.getComparator(sortCode);// 得到类型
			if ((comparator != null) && (fileList != null)
					&& (fileList.size() > 0)) {
				Collections.sort(fileList, comparator);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * The listener fires only on a real change, so reloading the same directory does not notify
	 * it.
	 */
	public void setCurrentPath(String path) {
		if (!currentPath.equals(path)) {
			currentPath = path;
			if (stateListener != null) {
				stateListener.onCurrentPathChange(currentPath);
			}
		}
	}

	public String getCurrentPath() {
		return currentPath;
	}

	/**
	 * Returns the live list, not a copy. A caller that changes it changes what the adapter shows
	 * on its next update.
	 */
	public List<FileItemMethod> getCurrentList() {
		return fileList;
	}

	/**
	 * 刷新
	 */
	public void updateAdapter() {
		// An empty list swaps the content area for the no-file layout. The content area is
		// switched back only when it is currently gone.
		if (adapter != null) {
			if (fileList.size() == 0) {
				contentLayout.setVisibility(View.GONE);
				noFileLayout.setVisibility(View.VISIBLE);
			} else {
				if (contentLayout.getVisibility() == View.GONE) {
					contentLayout.setVisibility(View.VISIBLE);
					noFileLayout.setVisibility(View.GONE);
				}
			}
			// Sorting happens before the adapter receives the list, so the positions that clicks
			// use match the displayed order.
			doSort();
			adapter.setFileList(fileList);
			adapter.update();
			restoreListPosition();
		}
	}

	public void stopUpdate() {
		if (adapter != null) {
			adapter.stopUpdate();
		}
	}

	/**
	 * The position is saved first so the reload's restoreListPosition can return to it. For
	 * BOX_SD_MODE the chain is reloadCurrentPath, then setDirFileByPath, then updateAdapter, then
	 * restoreListPosition. Other modes delegate to their host screens, and SAFEBOX_SD_MODE
	 * requires mContext to be a ChildActivity.
	 */
	public void refresh() {
		saveListPosition();// 保存当前位置
		switch (mode) {
		case CATEGORY_MODE:
			CategoryGroupTab.refresh();
			break;
		case BOX_SD_MODE:
			reloadCurrentPath();
			break;
		case DRIVER_MODE:
			NetDriveGroupActivity.refresh();
			break;
		case SAFEBOX_SD_MODE:
			((ChildActivity) mContext).refresh();
			break;
		}
	}

	public void reloadCurrentPath() {
		// If the current directory was deleted, setDirFileByPath climbs to the nearest existing
		// parent.
		setDirFileByPath(getCurrentPath());
	}

	/**
	 * 显示粘贴状态
	 */
	public void showPasteButton() {
		// Only paste and cancel stay visible. Paste writes the pending copy or cut into the
		// current path through onClick.
		operateLayout.setVisibility(View.VISIBLE);
		pasteBtn.setVisibility(View.VISIBLE);
		cancelBtn.setVisibility(View.VISIBLE);
		selectAllBtn.setVisibility(View.GONE);
		copyBtn.setVisibility(View.GONE);
		cutBtn.setVisibility(View.GONE);
		deleteBtn.setVisibility(View.GONE);
		outOfSafeBoxBtn.setVisibility(View.GONE);
		saveBtn.setVisibility(View.GONE);
	}

	/**
	 * Only save and cancel stay visible. Save hands the current path to
	 * SelectFileManager.saveProcess.
	 */
	public void showSaveButton() {
		operateLayout.setVisibility(View.VISIBLE);
		pasteBtn.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.VISIBLE);
		selectAllBtn.setVisibility(View.GONE);
		copyBtn.setVisibility(View.GONE);
		cutBtn.setVisibility(View.GONE);
		deleteBtn.setVisibility(View.GONE);
		outOfSafeBoxBtn.setVisibility(View.GONE);
		saveBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * A value of 0 shows the select-all text, and any other value shows the unselect-all text. The
	 * value is stored as the tag that the next click checks.
	 */
	public void setSelectBtnMode(int selectMode) {
		selectAllBtn.setTag(selectMode);
		if (selectMode == 0) {
			selectAllBtn.setText(R.string.FileManager_Operate_SelectAll_Str);
		} else {
			selectAllBtn.setText(R.string.FileManager_Operate_UnSelectAll_Str);
		}
	}

	/**
	 * 显示批处理选择的状态
	 */
	public void showOperateButton() {
		// In the safe box, copy and cut are hidden and the move-out button is shown instead.
		if (mode == SAFEBOX_SD_MODE) {// 处于保密箱
			operateLayout.setVisibility(View.VISIBLE);
			selectAllBtn.setVisibility(View.VISIBLE);
			// Re-applies the stored tag so the label matches the state left by the last select-all
			// click.
			setSelectBtnMode((Integer) selectAllBtn.getTag());
			copyBtn.setVisibility(View.GONE);
			cutBtn.setVisibility(View.GONE);
			outOfSafeBoxBtn.setVisibility(View.VISIBLE);
			saveBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.VISIBLE);
			pasteBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.VISIBLE);
		} else {// 处于普通的文件视图
			operateLayout.setVisibility(View.VISIBLE);
			selectAllBtn.setVisibility(View.VISIBLE);
			setSelectBtnMode((Integer) selectAllBtn.getTag());
			// When the selection includes an installed APK, delete and cut are hidden and copy
			// remains.
			if (SelectFileManager.isSelectInstalledApk()) {// 如果有安装的Apk
				deleteBtn.setVisibility(View.GONE);
				cutBtn.setVisibility(View.GONE);
			} else {
				deleteBtn.setVisibility(View.VISIBLE);
				cutBtn.setVisibility(View.VISIBLE);
			}

			outOfSafeBoxBtn.setVisibility(View.GONE);
			saveBtn.setVisibility(View.GONE);
			copyBtn.setVisibility(View.VISIBLE);
			pasteBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.VISIBLE);
		}
		// Every call switches the shared batch mode to SELECT, which other views pick up through
		// updateBottomBtnState.
		SelectFileManager.mBatchMode = SelectFileManager.SELECT;// 设置选择模式
	}

	/**
	 * 如果处于批处理状态，就回到初始状态
	 */
	public void dismissOperate() {
		// Hides the toolbar, clears the adapter's selection and resets the shared batch mode to
		// NO_BATCH, so a later updateBottomBtnState in any view hides its toolbar.
		if (operateLayout != null) {
			operateLayout.setVisibility(View.GONE);
		}
		if (adapter != null) {
			adapter.clearSelectList();
		}
		SelectFileManager.mBatchMode = SelectFileManager.NO_BATCH;

	}

	/**
	 * 应用到3个分类相关界面，在分类界面不会有选择，复制，剪贴，保存，不需要显示批处理相关工具条
	 */
	private void dismissOperateInCate() {
		operateLayout.setVisibility(View.GONE);
	}

	/**
	 * 长按删除的确认提示框
	 */
	public void ask4Delete(final String path) {
		// Paths that are neither net paths nor on the SD card get the system-file title and icon.
		// Other paths keep iconID at 0.
		int iconID = 0;
		String title;
		if (TextUtil.isNetPath(path) || Util.isSdcardFile(path)) {
			title = mContext
					.getString(R.string.FileManager_LongClick_ConfirmDelete);
		} else { // 系统文件
			title = mContext
					.getString(R.string.FileManager_LongClick_ConfirmDelete_System);
			iconID = R.drawable.file_manager_delete_dialog_system_icon;
		}
		String msg;
		// In safe-box mode the message shows the name returned by getDecryptionPath, while the
		// delete itself still uses the original path.
		if (mode == SAFEBOX_SD_MODE) { // 保密箱的文件要反解密后才能正确获取
			msg = SafeBoxOperator.getInstance().getDecryptionPath(
					DirTreeHelper.getNameFromPath(path));
		} else {
			msg = path;
		}
		new AlertDialog.Builder((Activity) mContext)
				.setIcon(iconID)
				.setPositiveButton(mContext.getString(R.string.Dialog_Confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The single path is split into its name and its parent directory
								// so it can go through the same batch delete as a multi-selection.
								List<BatchWorkItem> list = new ArrayList<BatchWorkItem>();
								BatchWorkItem item = new BatchWorkItem();
								item.mSrcName = DirTreeHelper.getNameFromPath(path);
								item.mSrcPath = DirTreeHelper.getPreviousDir(path);
								list.add(item);
								SelectFileManager.batchDeleteProcess(mContext,
										list, mode);

							}
						})
				.setNegativeButton(mContext.getString(R.string.Dialog_Cancel),
						null)
				.setMessage(
						DirTreeHelper.getNameFromPath(TextUtil
								.removeNetPathPrefix(msg))).setTitle(title)
				.create().show();
	}

	/**
	 * 显示批量删除对话框
	 */
	public void showBatchDeleteDialog() {
		// A confirmed delete leaves batch mode through dismissOperate, which clears the selection
		// and hides the toolbar.
		BatchDeleteDialog deleteDialog = new BatchDeleteDialog(mContext, mode);
		deleteDialog
				.setOnConfirmDeleteListener(new BatchDeleteDialog.OnConfirmDeleteListener() {

					@Override
					public void onDelete() {
						dismissOperate();
					}

				});
		deleteDialog.show();
	}

	/**
	 * 滚动到首个位置
	 */
	public void scrollToTop() {
		// Goes through the handler, like restoreListPosition, so the scroll runs in a later
		// message rather than inside the current call.
		Message msg = new Message();
		msg.what = MSG_LIST_POSITION_SCROLL;
		msg.arg1 = 0;
		handler.sendMessage(msg);
	}

	/**
	 * 滚动到上次的位置
	 */
	private void restoreListPosition() {
		// A position of -1 means no scroll. Category positions are kept after use, so the same
		// category type scrolls back every time. Directory positions are removed once applied, and
		// a directory with no saved entry starts at 0.
		int position = -1;
		String key;
		if (mode == CATEGORY_MODE) {
			key = "CATEGORY_MODE" + CategoryDetailActivity.s_type;
			if (listPositionMap.get(key) != null) {
				position = listPositionMap.get(key);
			}
		} else {
			key = getCurrentPath();
			if (listPositionMap.get(key) != null) {
				position = listPositionMap.get(key);
				listPositionMap.remove(key);
			} else {
				position = 0;
			}
		}
		if (position != -1) {
			Message msg = new Message();
			msg.what = MSG_LIST_POSITION_SCROLL;
			msg.arg1 = position;
			handler.sendMessage(msg);
		}
	}

	/**
	 * The directory path is the key whenever one is set, and the category key is used only in
	 * category mode with an empty path. Only the view of the current browser mode is read, and its
	 * first visible position is what restoreListPosition later scrolls to.
	 */
	public void saveListPosition() {
		String key = null;
		if (!TextUtil.isEmpty(getCurrentPath())) {
			key = getCurrentPath();
		} else if (mode == CATEGORY_MODE) {
			key = "CATEGORY_MODE" + CategoryDetailActivity.s_type;
		}
		if (key != null) {
			switch (TabsActivity.s_BrowserMode) {
			case 0:
				listPositionMap.put(key, listView.getFirstVisiblePosition());
				break;
			case 1:
				listPositionMap.put(key, gridView.getFirstVisiblePosition());
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes fileList directly, which matches the adapter because updateAdapter
		// passed it this same sorted list.
		String path = fileList.get(position).path;
		File f = new File(path);
		// Opening a folder from search results leaves search mode, while tapping a file keeps it.
		if (isSearchResultShowing && f.isDirectory()) { // 如果是搜索结果显示，点击的是文件夹，取消搜索结果显示
			isSearchResultShowing = false;
		}
		// Tapping an item the adapter reports as selected does nothing. Otherwise the scroll
		// position is saved, and an external listener, when set, replaces the default of opening
		// the path.
		if (!adapter.isSelectItem(path)) {
			saveListPosition();
			if (listerner != null) {
				listerner.onItemClick(parent, view, position, id);
			} else {
				setDirFileByPath(path);
			}
		}
	}

	/**
	 * Holds the labels of the last long-click menu. The menu callback reads index 6 from this
	 * field to tell compress from extract.
	 */
	String[] longArray = null;
	boolean isLongClick = false;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		final String path = fileList.get(position).path;
		final int[] array;
		// Each mode has a label array and a parallel integer array. array[which] turns the tapped
		// row into an OPERATION code, so the two resources must match in length and order.
		switch (mode) {
		case CATEGORY_MODE:
			longArray = mContext
					.getResources()
					.getStringArray(
							R.array.filemanager_category_longClick_array);
			array = mContext.getResources().getIntArray(
					R.array.filemanager_category_longClick_array_integer);
			break;
		case DRIVER_MODE:
			longArray = mContext.getResources().getStringArray(
					R.array.filemanager_netdrive_longClick_array);
			array = mContext.getResources().getIntArray(
					R.array.filemanager_netdrive_longClick_array_integer);
			break;
		case SAFEBOX_SD_MODE:
			longArray = mContext.getResources().getStringArray(
					R.array.filemanager_safebox_longClick_array);
			array = mContext.getResources().getIntArray(
					R.array.filemanager_safebox_longClick_array_integer);
			break;
		default:
			longArray = mContext.getResources().getStringArray(
					R.array.filemanager_longClick_array);
			// For .jar and .zip names, checked case-insensitively, the label at index 6 is
			// replaced with the extract label. OPERATION_ARCHIVE compares that slot with the same
			// string to choose extract over compress.
			String mPath=path.toLowerCase();
			if (mPath.endsWith(".jar")||mPath.endsWith(".zip")) {
				longArray[6]=mContext.getString(R.string.FileManager_Archive_Extract_Str);
			}
			array = mContext.getResources().getIntArray(
					R.array.filemanager_longClick_array_integer);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder((Activity) mContext);
		builder.setTitle("").setItems(longArray,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (array[which]) {
						case OPERATION_ADD_FAVORITES:
							// A favorite stores only the name and the path.
							FileItemMethod fileItem = new FileItemMethod();
							File f = new File(path);
							fileItem.name = f.getName();
							fileItem.path = f.getPath();
							da.addFileManagerFavorite(fileItem);
							Toast.makeText(
									mContext,
									mContext.getString(R.string.FileManger_AddFavorite_Succeed),
									Toast.LENGTH_SHORT).show();
							break;
						case OPERATION_SEND:
							FileOperator.sendFile(mContext, new File(path));
							break;
						// Copy and cut pass a one-item list to SelectFileManager and then update
						// the toolbar, which outside category mode shows the paste bar. In
						// category mode, TabsActivity is started with the show-sdcard extra.
						case OPERATION_COPY: {
							List<BatchWorkItem> list = new ArrayList<BatchWorkItem>();
							BatchWorkItem item = new BatchWorkItem();
							item.mSrcName = DirTreeHelper.getNameFromPath(path);
							item.mSrcPath = DirTreeHelper.getPreviousDir(path);
							list.add(item);
							SelectFileManager.batchCopyProcess(mContext, list);
							updateBottomBtnState();// 底部批处理工具栏状态特殊处理
							if (mode == CATEGORY_MODE) {// 如果是在分类界面，截取到sd卡主视图
								Intent intent = new Intent(mContext,
										TabsActivity.class);
								intent.putExtra(
										"extra.file.manager.show.sdcard", "");
								mContext.startActivity(intent);
							}
						}
							break;
						case OPERATION_CUT: {
							List<BatchWorkItem> cutList = new ArrayList<BatchWorkItem>();
							BatchWorkItem item = new BatchWorkItem();
							item.mSrcName = DirTreeHelper.getNameFromPath(path);
							item.mSrcPath = DirTreeHelper.getPreviousDir(path);
							cutList.add(item);
							SelectFileManager.batchCutProcess(mContext, cutList);
							updateBottomBtnState();// 底部批处理工具栏状态特殊处理
							if (mode == CATEGORY_MODE) {// 如果是在分类界面，截取到sd卡主视图
								Intent intent = new Intent(mContext,
										TabsActivity.class);
								intent.putExtra(
										"extra.file.manager.show.sdcard", "");
								mContext.startActivity(intent);
							}
						}
							break;
						case OPERATION_RENAME:
							RenameDialog renameDialog = new RenameDialog(
									mContext, path);
							renameDialog.show();
							renameDialog
									.setOnRenameListenter(new RenameDialog.OnRenameListenter() {
										@Override
										public void onSucceeded(String newName) {
											refresh();
										}
									});
							break;
						case OPERATION_DELETE:
							ask4Delete(path);
							break;
						case OPERATION_ADD_SAFEBOX:
							// 添加到保密箱，
							File file = new File(path);
							// Only writable SD-card files whose path does not already contain
							// ".rf_SafeBox" can be moved in. Any other file gets the system-file
							// toast.
							if (Util.isSdcardFile(path)
									&& file.canWrite()
									&& !path.contains(".rf_SafeBox")) {
								progressDialog = ProgressDialog
										.show(mContext,
												mContext.getString(R.string.FileManager_Category_Progress_Title),
												"", true, false);
								// The move runs on a worker thread behind a progress dialog that
								// cannot be cancelled. MSG_REFRESH then makes refresh run on the
								// handler's thread.
								new Thread() {
									public void run() {
										SafeBoxOperator.getInstance()
												.moveToSafebox(path);
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
										handler.sendEmptyMessage(MSG_REFRESH);
									}
								}.start();
							} else {
								Toast.makeText(mContext,
										R.string.FileManger_SafeBox_System_File,
										Toast.LENGTH_SHORT).show();
							}
							break;
						case OPERATION_DETAIL:
							new DetailDialog(mContext, new File(path)).show();
							break;
						case OPERATION_OUTOF_SAFEBOX:
							progressDialog = ProgressDialog
									.show(mContext,
											mContext.getString(R.string.FileManager_Category_Progress_Title),
											"", true, false);
							new Thread() {
								public void run() {
									int re = SafeBoxOperator.getInstance()
											.moveOutOfSafebox(path);
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
									// A result of 1 posts the exists warning through the handler.
									// The view is refreshed whatever the result.
									if (re == 1) {
										Message msg = handler.obtainMessage();
										msg.what = MSG_SHOW_TOAST;
										msg.obj = mContext
												.getString(R.string.FileManager_SafeBox_Exist_Warning);
										handler.sendMessage(msg);
									}
									handler.sendEmptyMessage(MSG_REFRESH);
								}
							}.start();
							break;
						case OPERATION_ARCHIVE: {// 压缩或解压
							// Archiving goes ahead only for paths under the primary SD path, and,
							// when a second card exists, only for paths that Util.isSd2File
							// accepts. Other paths get a toast.
							if (path.startsWith(Util.getSDPath())
									&& (!Util.isSD2exists() || Util
											.isSd2File(path))) {
								// isCompress is true unless slot 6 holds the extract label that
								// was set for .jar or .zip files.
								boolean isCompress = false;
								if (!longArray[6]
										.equals(mContext
												.getString(R.string.FileManager_Archive_Extract_Str))) {
									isCompress = true;
								}
								// This local list shadows the fileList field, which is not touched
								// here.
								List<BatchWorkItem> fileList = new ArrayList<BatchWorkItem>();
								BatchWorkItem item = new BatchWorkItem();
								item.mSrcName = DirTreeHelper.getNameFromPath(path);
								item.mSrcPath = DirTreeHelper.getPreviousDir(path);
								fileList.add(item);
								SelectFileManager.batchArchiveProcess(mContext,
										fileList, isCompress);
								updateBottomBtnState();// 底部批处理工具栏状态特殊处理
								// Runs after updateBottomBtnState, so the save bar ends up visible
								// whichever branch that call took.
								showSaveButton();
								if (mode == CATEGORY_MODE) {// 如果是在分类界面，截取到sd卡主视图
									Intent intent = new Intent(mContext,
											TabsActivity.class);
									intent.putExtra(
											"extra.file.manager.show.sdcard",
											"");
									mContext.startActivity(intent);
								}
							} else {// 不支持的路径
								Toast.makeText(
										mContext,
										R.string.FileManager_Archive_NoReadFile,
										Toast.LENGTH_SHORT).show();
							}

						}
							break;
						case OPERATION_JUMP_TO_FOLDER:
							// The parent directory goes out as the open-path extra through
							// TabsEventManager.performListener.
							String parentPath = DirTreeHelper
									.getPreviousDir(path);
							Intent intent = new Intent();
							intent.putExtra(
									"extra.file.manager.open.path",
									parentPath);
							TabsEventManager.getInstance().performListener(
									intent);
							break;
							
						}

					}
				});
		AlertDialog longClickDialog = builder.create();
		longClickDialog.show();
		// Returning true consumes the long click, so onItemClick does not also fire for it.
		return true;
	}

	/**
	 * Returns false when neither view is shown, and true whenever the active view has at least one
	 * child, even if none is checked. Only rows attached to the view are inspected, so checked
	 * items scrolled off screen get no animation.
	 */
	public boolean startSendFileAnim() {
		boolean result = false;
		if ((!listView.isShown()) & (!gridView.isShown())) {// 如果2个视图都没有显示
			return false;
		}

		int checkBoxId;
		int imageId;
		ViewGroup viewGroup;
		if (TabsActivity.s_BrowserMode == 0) {
			checkBoxId = R.id.FileManager_ListView_Item_CheckBox;
			imageId = R.id.FileManager_ListView_Item_Icon;
			viewGroup = listView;
		} else {
			checkBoxId = R.id.FileManager_GridView_Item_CheckBox;
			imageId = R.id.FileManager_GridView_Item_Icon;
			viewGroup = gridView;
		}
		int childCount = viewGroup.getChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				ViewGroup itemView = (ViewGroup) viewGroup.getChildAt(i);
				if (itemView != null) {
					CheckedTextView checkBox = (CheckedTextView) itemView
							.findViewById(checkBoxId);
					if (checkBox != null) {
						if (checkBox.isChecked()) {
							ImageView img = (ImageView) itemView
									.findViewById(imageId);
							// SendFileAnimView starts from the icon's cached bitmap at the icon's
							// screen coordinates.
							img.setDrawingCacheEnabled(true);
							int location[] = { 0, 0 };
							img.getLocationOnScreen(location);
							SendFileAnimView animView = new SendFileAnimView(
									mContext);
							animView.startAnim(img.getDrawingCache(),
									location[0], location[1]);
						}
					}
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Checks each selected item in turn: a net-drive file, a safe-box file or an unreadable file
	 * stops the whole send with a matching toast. WillSendFileList is cleared first and filled as
	 * items pass, so after a stop it holds only the items checked before the rejected one.
	 */
	private void flashSend() {
		IpMessageProtocol ipMsg = new IpMessageProtocol();
		ipMsg.type = IpMessageProtocol.IPMSG_SEND_FILE;
		List<FileItemMethod> selectFileList = SelectFileManager
				.getSelectedList();
		if (selectFileList != null && selectFileList.size() > 0) {
			WillSendFileList.clearFileList(); // 发送前先清空上次的待发送的文件列表
			for (FileItemMethod f : selectFileList) {
				String toastStr = "";
				if (TextUtil.isNetPath(f.path)) { // 网络文件暂时不支持
					toastStr = mContext
							.getString(R.string.FileManager_Send_NetDrive_File_Warm);
				} else if (f.path
						.startsWith(SafeBoxOperator.SAFEBOX_FOLDER)
						|| f.path
								.startsWith(SafeBoxOperator.SAFEBOX_FOLDER2)) { // 保密箱文件不支持
					toastStr = mContext
							.getString(R.string.FileManager_Send_Safebox_File_Warm);
				} else {
					File file = new File(f.path);
					if (!file.canRead()) { // 系统文件不支持
						toastStr = mContext
								.getString(R.string.FileManager_Send_System_File_Warm);
					}
				}
				if (!TextUtil.isEmpty(toastStr)) {
					Toast.makeText(mContext, toastStr, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				ipMsg.addFileList(f.name, f.size);
				WillSendFileList.addFileList(new File(f.path));
			}
		} else {
			Toast.makeText(
					mContext,
					mContext.getString(R.string.FileManager_sendFile_add_willsend),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The "size" extra is a file count, not bytes. For example, one file plus one folder
		// holding 3 files gives 1 + 3 = 4.
		int size = 0;
		List<File> fileList = WillSendFileList.getFileList();
		for(int i=0;i<fileList.size();i++){
			size+=getFileSize(fileList.get(i));
		}
		Intent i = new Intent(mContext, GenerateQRCodeActivity.class);
		i.putExtra("size", size);
		mContext.startActivity(i);
	}

	/**
	 * 统计文件数量
	 * 文件夹递归计算其中的文件数
	 */
	public int getFileSize(File f) {
		// Counts files, not bytes. A directory starts from its entry count, and each subdirectory
		// swaps its own 1 for its recursive count. For example, 2 files plus a subfolder of 3
		// files gives 3, then 3 + 3 - 1 = 5. An empty subfolder contributes 0.
		if (f.isDirectory()) {
			File flist[] = f.listFiles();
			int size = flist.length;
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSize(flist[i]) - 1;
				}
			}
			return size;
		} else {
			return 1;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.FileManager_Operate_Send:
			flashSend();
			break;
		case R.id.FileManager_Operate_SelectAll:

			// The tag is the boxed Integer set by init or setSelectBtnMode, so equals(0) is true
			// only in the select-all state.
			if (selectAllBtn.getTag().equals(0)) {
				adapter.selectAll();
				setSelectBtnMode(1);
			} else {
				adapter.cancelSelectAll();
				setSelectBtnMode(0);
			}
			break;
		case R.id.FileManager_Operate_Copy:
			// The current selection goes to batch copy. In category mode the SD-card tab is opened
			// so a paste target can be chosen.
			SelectFileManager.batchCopyProcess(mContext,
					SelectFileManager.getSelectedResult());
			updateBottomBtnState();// 底部批处理工具栏状态特殊处理
			if (mode == CATEGORY_MODE) {// 如果是在分类界面，截取到sd卡主视图
				Intent intent = new Intent(mContext, TabsActivity.class);
				intent.putExtra("extra.file.manager.show.sdcard", "");
				mContext.startActivity(intent);
			}
			break;
		case R.id.FileManager_Operate_Cut:
			SelectFileManager.batchCutProcess(mContext,
					SelectFileManager.getSelectedResult());
			updateBottomBtnState();// 底部批处理工具栏状态特殊处理
			if (mode == CATEGORY_MODE) {// 如果是在分类界面，截取到sd卡主视图
				Intent intent = new Intent(mContext, TabsActivity.class);
				intent.putExtra("extra.file.manager.show.sdcard", "");
				mContext.startActivity(intent);
			}
			break;
		case R.id.FileManager_Operate_Delete:
			showBatchDeleteDialog();
			break;
		case R.id.FileManager_Operate_Cancel:
			dismissOperate();
			break;
		case R.id.FileManager_Operate_OutOfSafeBox:
			// The selection is read here, before dismissOperate below clears it, and the worker
			// thread keeps this list.
			final List<BatchWorkItem> list = SelectFileManager.getSelectedResult();
			if (list != null && list.size() > 0) {
				progressDialog = ProgressDialog
						.show(mContext,
								mContext.getString(R.string.FileManager_Category_Progress_Title),
								"", true, false);
				new Thread() {
					public void run() {
						for(BatchWorkItem item:list){
							// Only items whose parent path contains either safe-box folder are
							// moved out. Each result of 1 posts its own toast, so several existing
							// items give several toasts.
							if(item.mSrcPath.contains(SafeBoxOperator.SAFEBOX_FOLDER) || item.mSrcPath.contains(SafeBoxOperator.SAFEBOX_FOLDER2)){
								int re = SafeBoxOperator.getInstance().moveOutOfSafebox(item.mSrcPath+"/"+item.mSrcName);
								if (re == 1) { // 返回1时提示用户
									Message msg = handler.obtainMessage();
									msg.what = MSG_SHOW_TOAST;
									msg.obj = mContext.getString(R.string.FileManager_SafeBox_Exist_Warning);
									handler.sendMessage(msg);
								}
							}
						}
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						handler.sendEmptyMessage(MSG_REFRESH);
					}
				}.start();
				// The toolbar and the selection are reset at once, while the moves are still
				// running on the worker thread.
				dismissOperate();
			}
			break;
		case R.id.FileManager_Operate_Save:// 保存压缩包
			// The current directory is where the pending compress or extract result is saved.
			SelectFileManager.saveProcess(mContext, getCurrentPath());
			dismissOperate();
			break;
		case R.id.FileManager_Operate_Paste:
			// The current directory is the destination of the pending copy or cut.
			SelectFileManager.pasteProcess(mContext, getCurrentPath());
			dismissOperate();
			break;
		}
	}

	public void setOnStateListener(OnStateListener stateListener) {
		this.stateListener = stateListener;
	}

	public void setFileContentClickListerner(
			FileContentClickListerner listerner) {
		this.listerner = listerner;
	}

	/**
	 * Set through setFileContentClickListerner. When present, it receives item clicks instead of
	 * the built-in navigation in setDirFileByPath.
	 */
	public interface FileContentClickListerner {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id);
	}

	/**
	 * Called from setCurrentPath only when the path actually changes.
	 */
	public interface OnStateListener {
		public void onCurrentPathChange(String path);
	}

	/**
	 * Values for mode, passed as whichView to the constructor.
	 */
	public static final int CATEGORY_MODE = 0;
	public static final int BOX_SD_MODE = 1;
	public static final int DRIVER_MODE = 2;
	public static final int SAFEBOX_SD_MODE = 3;

	/**
	 * These codes must match the integer arrays that sit parallel to the long-click labels,
	 * because the menu maps each row to a code through those arrays.
	 */
	private static final int OPERATION_ADD_FAVORITES = 0;
	private static final int OPERATION_SEND = 1;
	private static final int OPERATION_COPY = 2;
	private static final int OPERATION_CUT = 3;
	private static final int OPERATION_RENAME = 4;
	private static final int OPERATION_DELETE = 5;
	private static final int OPERATION_ADD_SAFEBOX = 6;// 添加到保密箱文件夹
	private static final int OPERATION_DETAIL = 7;
	private static final int OPERATION_OUTOF_SAFEBOX = 8;
	private static final int OPERATION_ARCHIVE = 9;// 压缩或解压
	private static final int OPERATION_JUMP_TO_FOLDER = 10;// 跳转到该文件所在的目录

	private static final int MSG_LIST_POSITION_SCROLL = 0;
	private static final int MSG_REFRESH = 1;// 刷新
	private static final int MSG_SHOW_TOAST = 2;

	/**
	 * Created in a field initializer, so it uses the Looper of the thread that constructs this
	 * view. Worker threads post refresh and toast messages here to run that work on it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String tip;
			switch (msg.what) {
			case MSG_LIST_POSITION_SCROLL:
				int position = msg.arg1;
				if (TabsActivity.s_BrowserMode == 0) {
					listView.setSelection(position);
				} else if (TabsActivity.s_BrowserMode == 1) {
					gridView.setSelected(true);
					gridView.setSelection(position);
				}
				break;
			case MSG_REFRESH:
				refresh();
				break;
			case MSG_SHOW_TOAST:
				tip = "";
				// A non-String obj makes the cast throw, leaving tip empty. Null or empty tips
				// show no toast.
				try {
					tip = (String) msg.obj;
				} catch (Exception e) {
				}
				if (!TextUtil.isEmpty(tip)) {
					Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
				}
				break;

			}
		}
	};
}
