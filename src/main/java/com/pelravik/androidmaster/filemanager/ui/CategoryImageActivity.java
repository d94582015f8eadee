/*
 * Shows image files from the category database as a list or a grid, after a folder screen that
 * picks one of two image categories, and supports multi-select batch actions and per-file
 * long-press actions. refresh reads paths for s_type on a worker thread, filters them by extension
 * mode, drops hidden files unless they are shown, and posts the items to handler. The handler
 * swaps them into ImageAdapter, which sorts before each redraw. Selection lives in selectList and
 * is pushed into SelectFileManager before batch actions and on pause. The static s_type,
 * s_file_filterMode and s_image_folder_mode keep the screen state across instances, and onResume
 * and the back key move between the folder screen and the file list.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.pelravik.androidmaster.filemanager.ui.cropimage.CropImageActivity;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;
import com.pelravik.androidmaster.zixing.cap.GenerateQRCodeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Dialogs, toasts and batch operations take CategoryGroupTab.group as their context, and the back
 * key swaps the group's content view rather than finishing this activity.
 */
public class CategoryImageActivity extends ChildActivity implements
		View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		PopupMenu.OnMenuClickListener {

	private View folderLayout, mainLayout;
	private ImageView photoFolder, imageFolder;
	private ImageAdapter mAdapter;
	/**
	 * Assigned only inside the refresh worker thread; the long-press favorite action reads it, and
	 * items to long-press exist only after a refresh has filled the list.
	 */
	private DatabaseAdapter da;
	private GridView gridview;
	private ListView listView;
	private LinearLayout operateLayout;
	private Button sendBtn, selectAllBtn, copyBtn, cutBtn, deleteBtn, cancelBtn,
			topFilterBtn;
	/**
	 * Set only by the move-to-safebox long-press action; the separate progress field serves list
	 * loading.
	 */
	ProgressDialog progressDialog;
	Bitmap iconImage;

	private LayoutInflater mInflater;

	// 当前满足需求list
	private List<FileItemMethod> imageArray = new ArrayList<FileItemMethod>();
	/**
	 * Labels for the filter dialog, indexed by s_file_filterMode, so their order must match cases
	 * 0 to 5 in filterArray.
	 */
	private String[] filterStrArray;

	/**
	 * Insertion-ordered set, so the arrays handed to SelectFileManager follow the order items were
	 * checked; membership depends on FileItemMethod equality, and refresh builds new item objects
	 * each time.
	 */
	HashSet<FileItemMethod> selectList = new LinkedHashSet<FileItemMethod>();
	private FileManagerTopSendLayout mTopInfoLayout;
	/**
	 * Category id passed to fetchFileMangagerCategory; the folder entries set it to 7 or 2, and
	 * onKeyDown treats only those two values as having a folder screen.
	 */
	public static int s_type = 0;
	/**
	 * Static, so the chosen extension filter survives across instances of this activity.
	 */
	public static int s_file_filterMode = 0;
	/**
	 * True shows the folder chooser; false shows the file list; onResume and the back key read it
	 * to pick a screen.
	 */
	public static boolean s_image_folder_mode = true;

	/**
	 * what codes for handler; REFRESH_IMAGE_VIEW may carry a new list in obj or none to just
	 * re-sort and redraw.
	 */
	private final int REFRESH_IMAGE_VIEW = 0;
	private final int SHOW_PROGRESS = 1;
	private final int DISMISS_PROGRESS = 32;
	
	private SharedPreferences settings;
	/**
	 * 0 means list view, 1 means grid view; it also selects the item layout in getView and is
	 * persisted by switchBrowserMode.
	 */
	private int browserMode;
	private PopupMenu popupMenu;
	private TextView topMenuBtn;
	private TextView topRefreshBtn;
	private TextView topSortBtn;
	private TextView topSendBtn;
	private LinearLayout topNormalLayout;

	/**
	 * Loads thumbnails asynchronously into the icons; its exit-early flag is toggled by stopUpdate
	 * and update.
	 */
	private ImageResizer mImageWorker;

	/**
	 * Loading dialog shown and dismissed through handler messages around refresh and updateData.
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_category_image);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		listView = (ListView) findViewById(R.id.FileManager_Category_Image_ListView);
		gridview = (GridView) findViewById(R.id.FileManager_Category_Image_GridView);

		operateLayout = (LinearLayout) findViewById(R.id.FileManager_OperateLayout);
		sendBtn = (Button) findViewById(R.id.FileManager_Operate_Send);
		selectAllBtn = (Button) findViewById(R.id.FileManager_Operate_SelectAll);
		copyBtn = (Button) findViewById(R.id.FileManager_Operate_Copy);
		cutBtn = (Button) findViewById(R.id.FileManager_Operate_Cut);
		deleteBtn = (Button) findViewById(R.id.FileManager_Operate_Delete);
		cancelBtn = (Button) findViewById(R.id.FileManager_Operate_Cancel);

		selectAllBtn.setTag(0);
		selectAllBtn.setOnClickListener(this);
		copyBtn.setOnClickListener(this);
		cutBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);

		mainLayout = (LinearLayout) findViewById(R.id.FileManger_Category_Image_Main_Layout);
		folderLayout = findViewById(R.id.FileManager_Category_Detail_ImageLayout);
		photoFolder = (ImageView) findViewById(R.id.FileManager_Category_Detail_Photo);
		imageFolder = (ImageView) findViewById(R.id.FileManager_Category_Detail_Image);
		photoFolder.setOnClickListener(this);
		imageFolder.setOnClickListener(this);
		
		// Thumbnail edge in pixels from resources, passed to the image worker as its target size.
		int mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		Log.i("test", "mImageThumbSize=" + mImageThumbSize);
		// Placeholder bitmap handed to every loadImage call for the time before a thumbnail is
		// ready.
		iconImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.file_manager_cate_image_grid_icon);

		// The worker fades images in, shows the grid icon while loading, and stores results in the
		// shared local image cache.
		mImageWorker = new ImageResizer(this, mImageThumbSize);
		mImageWorker.setImageFadeIn(true);
		mImageWorker.setLoadingImage(R.drawable.file_manager_cate_image_grid_icon);
		mImageWorker.setImageCache(ImageCache.getLocalImageCache());
		mAdapter = new ImageAdapter();

		// The list and the grid share one adapter, so switching modes only toggles visibility;
		// both forward scrolling to the image worker.
		listView.setAdapter(mAdapter);
		listView.setOnItemLongClickListener(this);
		listView.setOnScrollListener(mImageWorker.onScrollListener);
		listView.setOnItemClickListener(this);

		gridview.setAdapter(mAdapter);
		gridview.setOnItemLongClickListener(this);
		gridview.setOnScrollListener(mImageWorker.onScrollListener);
		gridview.setOnItemClickListener(this);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Built once with the group as its context and not cancelable by outside taps, so it stays
		// until DISMISS_PROGRESS arrives.
		progress = new ProgressDialog(CategoryGroupTab.group);
		progress.setTitle(R.string.FileManager_Category_Progress_Title);
		progress.setMessage(getString(R.string.FileManager_Category_Progress_Message));
		progress.setIndeterminate(false);
		progress.setCanceledOnTouchOutside(false);
		
		// Defaults to 1, the grid, when nothing has been saved under this key.
		browserMode = settings.getInt("file.manager.cate.image.browser.mode", 1);
		
		initTopView();
	}
	
	private void initTopView() {
		// Indexes filterStrArray with the static filter mode, so a mode beyond the array's length
		// would throw here.
		filterStrArray = getResources().getStringArray(
				R.array.filemanager_image_filter_array);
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
		topFilterBtn.setText(getString(R.string.FileManger_Category_ShowType)
				+ filterStrArray[s_file_filterMode]);
		topNormalLayout = (LinearLayout) findViewById(R.id.FileManager_Top_Normal_Layout);
		mTopInfoLayout = (FileManagerTopSendLayout) findViewById(R.id.FileManager_Top_Send_Layout);
		// The send layout gets the normal top bar so it can manage that bar's visibility; onResume
		// calls syncVisibility to restore it.
		mTopInfoLayout.setNormalLayout(topNormalLayout);
		
		popupMenu = new PopupMenu(this);
		popupMenu.setOnMenuClickListener(this);
		// Menu entries are added once here; showPopupMenu relabels entry 4 each time the menu
		// opens.
		initPopupMenu();
	}
	
	@Override
	public void refresh() {
		handler.sendEmptyMessage(SHOW_PROGRESS);
		new Thread() {
			public void run() {
				da = DatabaseAdapter.getInstance(CategoryGroupTab.group);
				HashSet<String> paths;
				// When the second card is not mounted but still exists, category rows for 2 are
				// deleted and the category info rebuilt before paths are fetched.
				if (Util.isSD2Mount()) {
					paths = da
							.fetchFileMangagerCategory(CategoryImageActivity.s_type);
				} else {
					if (Util.isSD2exists()) {
						if (da.deleteFileManagerCategory(2)) {
							da.updateFileManagerCategoryInfor();
						}
					}
					paths = da
							.fetchFileMangagerCategory(CategoryImageActivity.s_type);
				}
				// filterArray may return the same set for mode 0 or a new subset for the other
				// modes.
				paths = filterArray(paths);
				List<FileItemMethod> array = new ArrayList<FileItemMethod>();
				for (Iterator<String> iterator = paths.iterator(); iterator
						.hasNext();) {
					String path = iterator.next();
					FileItemMethod item = new FileItemMethod();
					File temp = new File(path);
					// Hidden files are kept only when TabsActivity.s_IsShowFile is on; both
					// branches fill the item the same way.
					if (TabsActivity.s_IsShowFile) {
						item.name = temp.getName();
						item.path = temp.getPath();
						item.size = temp.length();
						item.lastModified = temp.lastModified();
						array.add(item);
					} else {
						if (!temp.isHidden()) {
							item.name = temp.getName();
							item.path = temp.getPath();
							item.size = temp.length();
							item.lastModified = temp.lastModified();
							array.add(item);
						}
					}
				}
				// Refresh is queued before dismiss, so the list is swapped in, redrawn and sorted
				// on the main thread before the progress dialog goes away.
				handler.obtainMessage(REFRESH_IMAGE_VIEW, array).sendToTarget();
				handler.sendEmptyMessage(DISMISS_PROGRESS);
			};
		}.start();
	}

	/**
	 * Picks paths by extension for the current mode: 1 png, 2 jpg or jpeg, 3 gif, 4 bmp, 5
	 * anything else; any other mode leaves the result empty.
	 */
	private HashSet<String> filterArray(HashSet<String> array) {
		HashSet<String> res = new HashSet<String>();
		switch (s_file_filterMode) {
		case 0:
			// Mode 0 returns the input set itself instead of a copy.
			res = array;
			break;
		case 1:
			for (String path : array) {
				boolean bool = FileOperator
						.extendFileNameCompare(path, "png");
				if (bool) {
					res.add(path);
				}
			}
			break;
		case 2:
			for (String path : array) {
				boolean bool = FileOperator.extendFileNameCompare(
						path, "jpg")
						|| FileOperator.extendFileNameCompare(path,
								"jpeg");
				if (bool) {
					res.add(path);
				}
			}
			break;
		case 3:
			for (String path : array) {
				boolean bool = FileOperator
						.extendFileNameCompare(path, "gif");
				if (bool) {
					res.add(path);
				}
			}
			break;
		case 4:
			for (String path : array) {
				boolean bool = FileOperator
						.extendFileNameCompare(path, "bmp");
				if (bool) {
					res.add(path);
				}
			}
			break;
		case 5:
			// Mode 5 keeps paths whose type is none of the five listed, for example a webp file.
			String[] exArray = new String[] { "png", "jpg", "jpeg", "gif",
					"bmp" };
			for (String path : array) {
				boolean bool = FileOperator.isFileType(path, exArray);
				if (!bool) {
					res.add(path);
				}
			}
			break;
		}
		return res;
	}

	/**
	 * Sorts in place with the comparator for the saved image sort mode; a null comparator or empty
	 * list leaves the order as it is.
	 */
	private void doSort(List<FileItemMethod> fileList) {
		try{
			int sortMode = SortModeHelper.getCategoryImageSortMode();
			Comparator<FileItemMethod> com = FileOperator.getComparator(sortMode);
			// Any exception from the lookup or the sort is swallowed, so a redraw still goes
			// ahead.
			if(com != null && fileList != null && fileList.size() > 0){
				Collections.sort(fileList, com);
			}
		}catch(Exception e){}
		
	}
	
	/**
	 * Clears the worker's exit-early flag after setting it, then re-sorts and redraws without
	 * replacing the list; the sort dialog's dismiss calls this.
	 */
	public void update(){
		stopUpdate();
		mImageWorker.setExitTasksEarly(false);
		handler.sendEmptyMessage(REFRESH_IMAGE_VIEW);
	}
	
	/**
	 * Sets the image worker's exit-early flag; called on stop and before each reload.
	 */
	public void stopUpdate(){
		mImageWorker.setExitTasksEarly(true);
	}
	
	/**
	 * Rescans through FillCategoryData and chains refresh when its thread finishes; the second
	 * SHOW_PROGRESS from refresh is ignored while the dialog is up.
	 */
	public void updateData(){
		stopUpdate();
		handler.sendEmptyMessage(SHOW_PROGRESS);
		FillCategoryData fillCategoryData = FillCategoryData
				.getInstance(this);
		fillCategoryData.setOnThreadFinishedListenter(new FillCategoryData.OnThreadFinishedListenter() {
			@Override
			public void onThreadFinished() {
				refresh();
			}
		});
		fillCategoryData.startThread();
	}

	/**
	 * Adds the item, updates the select-all label, redraws so the checkbox shows the state, and
	 * shows the bottom bar.
	 */
	public void addSelectItem(FileItemMethod item) {
		selectList.add(item);
		updateSelectBtnMode();
		handler.sendEmptyMessage(REFRESH_IMAGE_VIEW);
		if (selectList.size() != 0) {
			showOperateButton();
		}
	}

	/**
	 * Removing the last checked item hides the bottom bar and sets the batch mode back to
	 * NO_BATCH; otherwise the bar and label are refreshed.
	 */
	public void cancelSelectItem(FileItemMethod item) {
		selectList.remove(item);
		if (selectList.size() == 0) {
			dismissOperate();
			SelectFileManager.mBatchMode = SelectFileManager.NO_BATCH;
		} else {
			showOperateButton();
			updateSelectBtnMode();
		}
		handler.sendEmptyMessage(REFRESH_IMAGE_VIEW);
	}

	/**
	 * If any listed item is unchecked, the button offers select all (mode 0); otherwise it offers
	 * unselect all (mode 1). For example, with 3 items and 2 checked, it offers select all. An
	 * empty list yields mode 1.
	 */
	private void updateSelectBtnMode() {
		boolean selectAll = false;
		List<FileItemMethod> list = mAdapter.getList();
		for (FileItemMethod item : list) {
			if (!selectList.contains(item)) {
				selectAll = true;
				break;
			}
		}
		if (selectAll) {
			setSelectBtnMode(0);
		} else {
			setSelectBtnMode(1);
		}
	}

	/**
	 * Clears both the local selection and SelectFileManager's list, then resets the batch mode so
	 * tapping items opens files again.
	 */
	public void clearSelectList() {
		selectList.clear();
		SelectFileManager.clearList();
		handler.sendEmptyMessage(REFRESH_IMAGE_VIEW);
		SelectFileManager.mBatchMode = SelectFileManager.NO_BATCH;
		Util.gc();
	}

	/**
	 * Adds every listed item but leaves the button label and bottom bar to the caller; onClick
	 * sets mode 1 right after.
	 */
	public void selectAll() {
		selectList.addAll(mAdapter.getList());
		handler.sendEmptyMessage(REFRESH_IMAGE_VIEW);
	}

	/**
	 * The tag is the state read by onClick and showOperateButton: 0 shows the select-all text,
	 * anything else the unselect-all text.
	 */
	public void setSelectBtnMode(int mode) {
		selectAllBtn.setTag(mode);
		if (mode == 0) {
			selectAllBtn.setText(R.string.FileManager_Operate_SelectAll_Str);
		} else {
			selectAllBtn.setText(R.string.FileManager_Operate_UnSelectAll_Str);
		}
	}

	/**
	 * Re-applies the current label from the tag and marks SelectFileManager as selecting, which
	 * updateBottomBtnState and onItemClick depend on.
	 */
	public void showOperateButton() {
		setSelectBtnMode((Integer) selectAllBtn.getTag());
		// Delete and cut are hidden while SelectFileManager reports an installed apk among the
		// selection.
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

	public void dismissOperate() {
		operateLayout.setVisibility(View.GONE);
	}

	/**
	 * Syncs the bottom bar with the shared batch mode, for example after a batch copy or cut has
	 * changed it.
	 */
	public void updateBottomBtnState() {
		switch (SelectFileManager.mBatchMode) {
		case SelectFileManager.SELECT:
			showOperateButton();
			break;
		default:
			dismissOperate();
			break;
		}
	}
	
	/**
	 * Shows the view matching browserMode; any other value changes neither view.
	 */
	public void switchBrowserMode(){
		switch (browserMode) {
		case 0:
			listView.setVisibility(View.VISIBLE);
			gridview.setVisibility(View.GONE);
			break;
		case 1:
			listView.setVisibility(View.GONE);
			gridview.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
		// Writes the preference only when it differs from the stored value, to avoid a commit on
		// every resume.
		if(browserMode != settings.getInt("file.manager.cate.image.browser.mode",
				1)){
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("file.manager.cate.image.browser.mode", browserMode);
			editor.commit();
		}
	}

	/**
	 * Wraps imageArray directly, so updateList replaces the list it reads; it sorts in
	 * notifyDataSetChanged.
	 */
	class ImageAdapter extends BaseAdapter {

		public List<FileItemMethod> getList() {
			return imageArray;
		}

		/**
		 * Keeps the caller's list object without copying; the worker thread's array becomes the
		 * adapter's data.
		 */
		public void updateList(List<FileItemMethod> list) {
			imageArray = list;
		}

		@Override
		public int getCount() {
			return imageArray.size();
		}

		/**
		 * Returns the position rather than the item; callers here read items through getList
		 * instead.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds or reuses a row for the current browserMode, starts its thumbnail load, and binds
		 * the checkbox to selectList.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position past the current list yields null instead of throwing, which can happen
			// if the list shrank before a redraw.
			if (getCount() <= position) {
				return null;
			}
			final FileItemMethod fileItem = imageArray.get(position);
			ViewHolder holder;

			if (null == convertView) {
				holder = new ViewHolder();
				// The list layout has name and info views; the grid layout leaves holder.name and
				// holder.info null, so only mode 0 writes them below.
				switch (browserMode) {
				case 0:
					convertView = mInflater.inflate(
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
					convertView = mInflater.inflate(
							R.layout.file_manager_image_grid_view_item, null);
					holder.icon = (ImageView) convertView
							.findViewById(R.id.FileManager_GridView_Item_Icon);
					holder.checkBox = (CheckedTextView) convertView
							.findViewById(R.id.FileManager_GridView_Item_CheckBox);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The path serves as both the data and the cache key.
			mImageWorker.loadImage(fileItem.path, fileItem.path, holder.icon,
					iconImage);
			if (browserMode == 0) {
				holder.name.setText(fileItem.name);
				if (holder.info != null) {
					holder.info.setText(new StringBuilder().append(
							FileOperator.getFileSize(fileItem.size)).append("  ").append(
							FileOperator.getFileLastModified(fileItem.lastModified)).toString());
				}
			}
			// The check state always comes from selectList, so a recycled view never keeps another
			// item's mark.
			holder.checkBox.setChecked(selectList.contains(fileItem));
			final ViewHolder holder1 = holder;
			// The listener is set on every bind so the closure holds this row's current item;
			// toggling first makes isChecked report the new state.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder1.checkBox.toggle();
					if (holder1.checkBox.isChecked()) {
						addSelectItem(fileItem);
					} else {
						cancelSelectItem(fileItem);
					}
				}
			});
			return convertView;
		}

		/**
		 * Sorting here means every redraw, including selection changes, reapplies the current sort
		 * mode.
		 */
		@Override
		public void notifyDataSetChanged() {
			doSort(imageArray);
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Caches child views per row so recycled rows skip findViewById; name and info are null in
	 * grid rows.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView info;
		CheckedTextView checkBox;
	}
	
	/**
	 * Returns installed packages whose application flags lack FLAG_SYSTEM, read with flags 0 from
	 * the package manager.
	 */
	public static List<PackageInfo> getAllApps(Context context) {
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		PackageManager pManager = context.getPackageManager();
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			// keep only non-system apps
			if ((pak.applicationInfo.flags & pak.applicationInfo.FLAG_SYSTEM) <= 0) {
				apps.add(pak);
			}
		}
		return apps;
	}

	/**
	 * Pushes the selection into SelectFileManager before the dialog, which reads it from there;
	 * confirming clears the selection, reloads and hides the bar.
	 */
	public void showBatchDeleteDialog() {
		SelectFileManager.addList(selectList.toArray(new FileItemMethod[] {}));
		BatchDeleteDialog deleteDialog = new BatchDeleteDialog(
				CategoryGroupTab.group);
		deleteDialog.setOnConfirmDeleteListener(new BatchDeleteDialog.OnConfirmDeleteListener() {
			@Override
			public void onDelete() {
				clearSelectList();
				refresh();
				dismissOperate();
			}
		});
		deleteDialog.show();
	}

	/**
	 * Builds the list of files to send from the selection and opens the QR code screen with their
	 * count.
	 */
	private void flashSend() {
		IpMessageProtocol ipMsg = new IpMessageProtocol();
		ipMsg.type = IpMessageProtocol.IPMSG_SEND_FILE;

		SelectFileManager.addList(selectList
				.toArray(new FileItemMethod[] {}));
		List<FileItemMethod> selectFileList = SelectFileManager
				.getSelectedList();
		// WillSendFileList is cleared before filling so only this selection is sent.
		if (selectFileList != null && selectFileList.size() > 0) {
			WillSendFileList.clearFileList();
			for (FileItemMethod f : selectFileList) {
				String toastStr = "";
				// Net-drive files, safebox files and unreadable files each stop the whole send at
				// the first such file with a warning toast.
				if (TextUtil.isNetPath(f.path)) {
					toastStr = getString(R.string.FileManager_Send_NetDrive_File_Warm);
				} else if (f.path
						.startsWith(SafeBoxOperator.SAFEBOX_FOLDER)
						|| f.path.startsWith(SafeBoxOperator.SAFEBOX_FOLDER2)) {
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
				} else {
					ipMsg.addFileList(f.name, f.size);
					WillSendFileList.addFileList(new File(f.path));
				}
			}
			// The QR screen reads the files from WillSendFileList; the intent carries only the
			// count.
			try {
				Intent i = new Intent(this, GenerateQRCodeActivity.class);
				i.putExtra("size", WillSendFileList.getFileList().size());
				startActivity(i);
				// Sent: onPause must not put this selection back for the next send.
				selectList.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches the top bar, bottom bar and folder buttons; batch copy and cut hand the
		// selection to SelectFileManager and then open TabsActivity to pick a target.
		switch (v.getId()) {
		case R.id.FileManager_FilterBtn:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CategoryGroupTab.group);
			// Choosing a filter saves the mode statically, reloads, and updates the button text
			// with the new label.
			builder.setSingleChoiceItems(filterStrArray, s_file_filterMode,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							s_file_filterMode = which;
							refresh();
							dialog.dismiss();
							setFilterBtnText();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.FileManager_Top_SortBtn :
			SortModeHelper helper = new SortModeHelper(CategoryGroupTab.group);
			// The sort dialog saves the mode itself; update on dismiss re-sorts the current list
			// without reloading it.
			int sortMode = SortModeHelper.SORT_MODE_CATEGORY_IMAGE;
			AlertDialog sortDialog = helper.createAlertDialog(sortMode);
			sortDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					update();
				}
			});
			sortDialog.show();
			break;
		case R.id.FileManager_Top_RefreshBtn :
			updateData();
			break;
		case R.id.FileManager_Top_SendBtn :
			Intent intent = new Intent(this, ChoiseActivity.class);
			startActivity(intent);
			break;
		case R.id.FileManager_Top_MenuBtn :
			if(popupMenu.isShowing()){
				dismissPopupMenu();
			}else{
				showPopupMenu();
			}
			break;
		case R.id.FileManager_Operate_SelectAll:
			// Tag 0 means the button currently offers select all.
			if (selectAllBtn.getTag().equals(0)) {
				selectAll();
				setSelectBtnMode(1);
			} else {
				clearSelectList();
				setSelectBtnMode(0);
			}
			break;
		case R.id.FileManager_Operate_Copy:
			// Selection is pushed into SelectFileManager first because batchCopyProcess takes its
			// result from there.
			SelectFileManager.addList(selectList.toArray(new FileItemMethod[] {}));
			SelectFileManager.batchCopyProcess(CategoryGroupTab.group,
					SelectFileManager.getSelectedResult());
			updateBottomBtnState();
			intent = new Intent(this, TabsActivity.class);
			intent.putExtra("extra.file.manager.show.sdcard", "");
			startActivity(intent);
			break;
		case R.id.FileManager_Operate_Send:
			flashSend();
			break;
		case R.id.FileManager_Operate_Cut:
			SelectFileManager.addList(selectList.toArray(new FileItemMethod[] {}));
			SelectFileManager.batchCutProcess(CategoryGroupTab.group,
					SelectFileManager.getSelectedResult());
			updateBottomBtnState();
			intent = new Intent(this, TabsActivity.class);
			intent.putExtra("extra.file.manager.show.sdcard", "");
			startActivity(intent);
			break;
		// Delete goes through a confirmation dialog that reloads on success.
		case R.id.FileManager_Operate_Delete:
			showBatchDeleteDialog();
			break;
		case R.id.FileManager_Operate_Cancel:
			dismissOperate();
			clearSelectList();
			break;
		// Each folder entry picks its category, leaves folder mode and loads the list; onKeyDown
		// returns here for these two types.
		case R.id.FileManager_Category_Detail_Photo:
			s_type = 7;
			s_image_folder_mode = false;
			showMainLayout();
			refresh();
			break;
		case R.id.FileManager_Category_Detail_Image:
			s_type = 2;
			s_image_folder_mode = false;
			showMainLayout();
			refresh();
			break;
		}
	}

	/**
	 * Null-guarded because the array is set in initTopView.
	 */
	private void setFilterBtnText() {
		if (filterStrArray != null)
			topFilterBtn.setText(getString(R.string.FileManger_Category_ShowType)
					+ filterStrArray[s_file_filterMode]);
	}

	private void showImageFolder() {
		folderLayout.setVisibility(View.VISIBLE);
		mainLayout.setVisibility(View.GONE);
	}

	private void showMainLayout() {
		folderLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps the local selection only while SelectFileManager still holds one, then restores
	 * buttons, view mode, filter label and the right screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		List<FileItemMethod> selectFileList = SelectFileManager
				.getSelectedList();
		// An empty shared list means a batch action finished elsewhere, so stale checks are
		// dropped.
		if (selectFileList == null || selectFileList.size() == 0) {
			selectList.clear();
		}
		updateBottomBtnState();
		switchBrowserMode();
		setFilterBtnText();
		// The file list is reloaded on every resume outside folder mode.
		if (s_image_folder_mode) {
			showImageFolder();
		} else {
			showMainLayout();
			refresh();
		}
		mTopInfoLayout.syncVisibility();
	}

	/**
	 * Copies the selection into SelectFileManager on a background thread so it survives leaving
	 * the screen; flashSend clears selectList before this so a sent selection is not copied back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		new Thread() {
			public void run() {
				if (null != selectList && 0 != selectList.size()) {
					SelectFileManager.addList(selectList
							.toArray(new FileItemMethod[] {}));
				}
			};
		}.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		stopUpdate();
	}

	public void onDestory() {
		super.onDestroy();
		stopUpdate();
	}

	/**
	 * Confirms and deletes one file through batchDeleteProcess with a single item split into name
	 * and parent folder.
	 */
	public void ask4Delete(final String path) {
		String info;
		int imgId = 0;
		// Paths that are neither net nor on the sdcard get the system warning title and icon;
		// otherwise imgId stays 0 and no icon is set.
		if (!TextUtil.isNetPath(path) && !Util.isSdcardFile(path)) {
			info = getString(R.string.FileManager_LongClick_ConfirmDelete_System);
			imgId = R.drawable.file_manager_delete_dialog_system_icon;
		} else {
			info = getString(R.string.FileManager_LongClick_ConfirmDelete);
		}
		new AlertDialog.Builder(CategoryGroupTab.group).setIcon(imgId).
		setPositiveButton(getString(R.string.Dialog_Confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<BatchWorkItem> list = new ArrayList<BatchWorkItem>();
				BatchWorkItem item = new BatchWorkItem();
				item.mSrcName = DirTreeHelper
						.getNameFromPath(path);
				item.mSrcPath = DirTreeHelper.getPreviousDir(path);
				list.add(item);
				SelectFileManager.batchDeleteProcess(
						CategoryGroupTab.group, list, -1);
			}
		}).setNegativeButton(
				getString(R.string.Dialog_Cancel), null).setMessage(
				DirTreeHelper.getNameFromPath(TextUtil
						.removeNetPathPrefix(path))).setTitle(info)
				.create().show();
	}
	
	/**
	 * Builds the long-press dialog for one file; labels come from one resource array and action
	 * ids from a parallel int array.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final String path = mAdapter.getList().get(position).path;
		final String[] longArray = getResources().getStringArray(R.array.filemanager_category_image_longClick_array);
		final int[] array_integer = getResources().getIntArray(R.array.filemanager_category_image_longClick_array_integer);

		// For .jar and .zip files, label slot 6 becomes the extract text; action 9 later reads
		// that label to tell compress from extract.
		String mPath = path.toLowerCase();
		if(mPath.endsWith(".jar") || mPath.endsWith(".zip")){
			longArray[6] = getString(R.string.FileManager_Archive_Extract_Str);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				CategoryGroupTab.group);
		builder.setTitle("").setItems(longArray,
                new DialogInterface.OnClickListener() {

                    @Override
					public void onClick(DialogInterface dialog, int which) {
						// The tapped index maps through array_integer, so rearranging the labels
						// needs the same change in the integer array.
						switch (array_integer[which]) {
						case 0:// Add to favorites
							FileItemMethod fileItem = new FileItemMethod();
							File f = new File(path);
							fileItem.name = f.getName();
							fileItem.path = f.getPath();
							// Only the name and path are filled for the favorite entry.
							da.addFileManagerFavorite(fileItem);
							Toast.makeText(
									CategoryImageActivity.this,
									getString(R.string.FileManger_AddFavorite_Succeed),
									Toast.LENGTH_SHORT).show();
							break;
						case 1:
							FileOperator
									.sendFile(CategoryImageActivity.this,
											new File(path));
							break;
						case 2:
							List<BatchWorkItem> list = new ArrayList<BatchWorkItem>();
							BatchWorkItem item = new BatchWorkItem();
							item.mSrcName = DirTreeHelper
									.getNameFromPath(path);
							item.mSrcPath = DirTreeHelper
									.getPreviousDir(path);
							list.add(item);
							SelectFileManager
									.batchCopyProcess(
											CategoryGroupTab.group,
											list);
							updateBottomBtnState();
							Intent intent = new Intent(
									CategoryImageActivity.this,
									TabsActivity.class);
							intent.putExtra(
									"extra.file.manager.show.sdcard",
									"");
							startActivity(intent);
							break;
						case 3:
							List<BatchWorkItem> cutlist = new ArrayList<BatchWorkItem>();
							BatchWorkItem cutitem = new BatchWorkItem();
							cutitem.mSrcName = DirTreeHelper
									.getNameFromPath(path);
							cutitem.mSrcPath = DirTreeHelper
									.getPreviousDir(path);
							cutlist.add(cutitem);
							SelectFileManager.batchCutProcess(
									CategoryGroupTab.group, cutlist);
							updateBottomBtnState();
							Intent cutIntent = new Intent(
									CategoryImageActivity.this,
									TabsActivity.class);
							cutIntent
									.putExtra(
											"extra.file.manager.show.sdcard",
											"");
							startActivity(cutIntent);
							break;
						case 4:
							RenameDialog renameDialog = new RenameDialog(
									CategoryGroupTab.group, path);
							renameDialog.show();
							renameDialog
									.setOnRenameListenter(new RenameDialog.OnRenameListenter() {
										@Override
										public void onSucceeded(
												String newName) {
											refresh();
										}
									});

							break;
						case 5:// delete
							ask4Delete(path);
							break;
						// Only writable sdcard files outside a .rf_SafeBox path can be moved; the
						// move runs on a new thread and reloads afterwards.
						case 6:
							File file = new File(path);
							if (Util.isSdcardFile(path)
									&& file.canWrite()
									&& !path.contains(".rf_SafeBox")) {
								progressDialog = ProgressDialog
										.show(CategoryGroupTab.group,
												getString(R.string.FileManager_Category_Progress_Title),
												"", true, false);
								new Thread() {

									@Override
									public void run() {
										SafeBoxOperator.getInstance()
												.moveToSafebox(path);
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
										refresh();
									}

								}.start();
							} else {
								Toast.makeText(
										CategoryImageActivity.this,
										R.string.FileManger_SafeBox_System_File,
										Toast.LENGTH_SHORT).show();
							}
							break;
						case 7:
							DetailDialog detailDialog = new DetailDialog(
									CategoryGroupTab.group, new File(
											path));
							detailDialog.show();
							break;
						case 9:
							if (path.startsWith(Util.getSDPath())
									&& (!Util.isSD2exists() || Util
											.isSd2File(path))) {
								boolean isCompress = false;
								// If slot 6 does not hold the extract label, the file is not a jar
								// or zip and is compressed; otherwise it is extracted.
								if (!longArray[6].equals(getString(R.string.FileManager_Archive_Extract_Str))) {
									isCompress = true;
								}
								List<BatchWorkItem> fileList = new ArrayList<BatchWorkItem>();
								BatchWorkItem archiveItem = new BatchWorkItem();
								archiveItem.mSrcName = DirTreeHelper
										.getNameFromPath(path);
								archiveItem.mSrcPath = DirTreeHelper
										.getPreviousDir(path);
								fileList.add(archiveItem);
								SelectFileManager.batchArchiveProcess(
										CategoryGroupTab.group,
										fileList, isCompress);
								updateBottomBtnState();
								Intent intentArchive = new Intent(
										CategoryImageActivity.this,
										TabsActivity.class);
								intentArchive
										.putExtra(
												"extra.file.manager.show.sdcard",
												"");
								startActivity(intentArchive);
							} else {
								Toast.makeText(
										CategoryGroupTab.group,
										R.string.FileManager_Archive_NoReadFile,
										Toast.LENGTH_SHORT)
										.show();
							}
							break;
						// Asks the tab event manager to open the file's parent folder through an
						// intent extra.
						case 10:
							String parentPath = DirTreeHelper.getPreviousDir(path);
							Intent folderIntent = new Intent();
							folderIntent.putExtra("extra.file.manager.open.path", parentPath);
							TabsEventManager.getInstance().performListener(folderIntent);
							break;
						// Failures while launching the wallpaper crop are ignored.
						case 11:
							try {
								CropImageActivity.launchWallPaperIntent(CategoryImageActivity.this, new File(path), null);
							} catch (Exception e) {
							}
							break;
						}
					}
				});
		AlertDialog longClickDialog = builder.create();
		longClickDialog.show();
		return true;
	}

	/**
	 * A tap opens the file unless SelectFileManager already lists it as selected.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String path = mAdapter.getList().get(position).path;
		if (!SelectFileManager.isSelected(path)) {
			FileOperator.performFileOperation(new File(path),
					CategoryGroupTab.group);
		}
	}

	/**
	 * Runs on the main thread, so worker threads reach the adapter and the dialog only through
	 * these messages.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_IMAGE_VIEW:
				// Without obj the current list is only re-sorted and redrawn, which is how update
				// and selection changes use it.
				if (msg.obj != null) {
					mAdapter.updateList((List<FileItemMethod>) msg.obj);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case SHOW_PROGRESS:
				if(progress != null && !progress.isShowing()){
					progress.show();
				}
				break;
			case DISMISS_PROGRESS:
				if(progress != null && progress.isShowing()){
					progress.dismiss();
				}
				break;
			}
		};
	};
	
	/**
	 * Starts a send animation from the icon of each visible checked row; rows scrolled off screen
	 * are skipped because only the view's children are walked.
	 */
	public boolean startSendFileAnim(){
		int checkedId;
		int imageId;
		ViewGroup group;
		if(browserMode == 0){
			checkedId = R.id.FileManager_ListView_Item_CheckBox;
			imageId = R.id.FileManager_ListView_Item_Icon;
			group = listView;
		}else{
			checkedId = R.id.FileManager_GridView_Item_CheckBox;
			imageId = R.id.FileManager_GridView_Item_Icon;
			group = gridview;
		}
		// Returns true when any rows are on screen, whether or not one was checked.
		int count = group.getChildCount();
		if(count > 0){
    		for (int i = 0; i < count; i++) {
    			ViewGroup child = (ViewGroup) group.getChildAt(i);
    			if(child != null){
    				final CheckedTextView checkBox = (CheckedTextView) child
    					.findViewById(checkedId);
    				if (checkBox != null && checkBox.isChecked()){
    					// animation
    					ImageView imageView = (ImageView) child.findViewById(imageId);
    					// The drawing cache supplies the bitmap the animation view flies from the
    					// icon's screen position.
    					imageView.setDrawingCacheEnabled(true);
    					int[] location = new int[2];
    					imageView.getLocationOnScreen(location);
    					SendFileAnimView animView = new SendFileAnimView(
    							CategoryGroupTab.group);
    					animView.startAnim(imageView.getDrawingCache(), location[0], location[1]);
    				}
    			}
			}
    		return true;
    	}
    	return false;
    }
	
	/**
	 * Entry 4 is relabeled to name the mode it switches to: grid when in list mode, list
	 * otherwise.
	 */
	private void showPopupMenu(){
		if(browserMode == 0){
			popupMenu.updateMenu(4, getString(R.string.FileManager_Menu_BrowserMode_Grid), R.drawable.file_manager_browser_gridmode);
		}else{
			popupMenu.updateMenu(4, getString(R.string.FileManager_Menu_BrowserMode_List), R.drawable.file_manager_browser_listmode);
		}
		popupMenu.show(topMenuBtn);
	}
	
	private void dismissPopupMenu(){
		popupMenu.dismiss();
	}
	
	/**
	 * Entry 4 starts empty because showPopupMenu sets its text and icon before each showing.
	 */
	private void initPopupMenu(){
		popupMenu.addMenu(4, "", 0);
		popupMenu.addMenu(5, getString(R.string.FileManager_Menu_Settings), R.drawable.file_manager_activity_popupmenu_setting);
	}

	/**
	 * Gives the options menu an item so the menu key reaches onMenuOpened.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Shows the popup menu outside folder mode and returns false so the system menu stays closed.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if(!s_image_folder_mode){
			showPopupMenu();
		}
		return false;
	}

	/**
	 * 4 toggles between list and grid and saves it; 5 opens settings; the popup closes afterwards
	 * either way.
	 */
	@Override
	public void onMenuClick(int id) {
		switch (id) {
		case 4 :
			if(browserMode == 0){
				browserMode = 1;
			}else{
				browserMode = 0;
			}
			switchBrowserMode();
			break;
		case 5 :
			Intent intent = new Intent(CategoryGroupTab.group, PrefsActivity.class);
    		startActivity(intent);
			break;
		}
		dismissPopupMenu();
	}

	/**
	 * Back always returns true, so it never finishes this activity directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first else pairs with the folder-mode check, the second with the type check:
			// types 2 and 7 go from list to folders, then to CategoryActivity; other types go
			// straight back.
			if (s_type == 2
					|| s_type == 7)
				if (s_image_folder_mode) {
					Intent intent = new Intent(this,
							CategoryActivity.class);
					Window window = CategoryGroupTab.group
							.getLocalActivityManager().startActivity(
									"CategoryActivity", intent);
					View view = window.getDecorView();
					CategoryGroupTab.group.setContentView(view);
				} else {
					s_image_folder_mode = true;
					showImageFolder();
				}
			else {
				Intent intent = new Intent(this,
						CategoryActivity.class);
				Window window = CategoryGroupTab.group
						.getLocalActivityManager().startActivity(
								"CategoryActivity", intent);
				View view = window.getDecorView();
				CategoryGroupTab.group.setContentView(view);
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * A directory sums the lengths of its files plus the recursive results of its subdirectories,
	 * as an int; a path that is not a directory yields 1. For example, a folder holding a 10-byte
	 * file and an empty folder yields 10.
	 */
	public int getFileSize(File f) {
		int size = 0;
		if (f.isDirectory()) {
			File flist[] = f.listFiles();
			// listFiles() returns null for unreadable directories
			if (flist != null) {
				for (int i = 0; i < flist.length; i++) {
					if (flist[i].isDirectory()) {
						size = size + getFileSize(flist[i]);
					} else {
						size = (int) (size + flist[i].length());
					}
				}
			}
		} else {
			size = 1;
		}

		return size;
	}
}
