/*
 * Shows the files of one category, chosen by the static s_type. The files are read from the
 * category database on a worker thread, narrowed by a per-category filter and handed to a
 * FileManagerContentView. refresh() fetches and filters off the UI thread, then posts NORMAL so
 * the handler updates the adapter on the UI thread. updateData() first rebuilds the database
 * through FillCategoryData, whose finish posts FINISHED and so runs refresh() again. The top
 * buttons open the filter list, the sort dialog, the send screen and a popup menu. The filter
 * index chosen for each category lives in filterChoiceArray and also selects the label on the
 * filter button.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelravik.androidmaster.ads.FeedBackDialog;
import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.methods.FillCategoryData;
import com.pelravik.androidmaster.filemanager.methods.PopupMenu;
import com.pelravik.androidmaster.filemanager.methods.SortModeHelper;
import com.pelravik.androidmaster.utils.DeviceUtils;
import com.pelravik.androidmaster.utils.Util;

import java.util.HashSet;

public class CategoryDetailActivity extends ChildActivity implements
		View.OnClickListener, PopupMenu.OnMenuClickListener {
	/**
	 * Category index shared by all instances; it selects the database query in refresh(), the
	 * branch in filterArray(), the label list in getFilterArray() and the slot of
	 * filterChoiceArray in use.
	 */
	public static int s_type;
	/**
	 * Paths currently shown; written by the worker thread in refresh() and reread by refreshView()
	 * after a sort.
	 */
	private HashSet<String> array;
	private FileManagerContentView contentView;
	/**
	 * Handler codes: show the progress dialog, rerun refresh() after a database rebuild, and apply
	 * a freshly fetched list.
	 */
	private static final int STARTED = 0, FINISHED = 1, NORMAL = 2;
	private LinearLayout mainLayout;
	private DatabaseAdapter da;
	private Button topFilterBtn;
	private TextView topMenuBtn, topRefreshBtn, topSortBtn, topSendBtn;
	private FileManagerTopSendLayout topSendLayout;
	private LinearLayout topNormalLayout;
	private String[] filterArray;
	/**
	 * Chosen filter index per category, indexed by s_type; the default 0 keeps every path, and the
	 * ten slots cover s_type values 0 to 9.
	 */
	private int[] filterChoiceArray = new int[10];


	private SharedPreferences settings;
	/**
	 * Category last applied to the view, compared with s_type so the list scrolls to top only when
	 * the category changed.
	 */
	private int currentType;
	public static boolean s_image_folder_mode = false;
	private ProgressDialog progress;
	private FillCategoryData fillCategoryData;
	private PopupMenu popupMenu;

	/**
	 * Created on the UI thread, so the dialog and adapter calls below run there even though
	 * refresh() posts from a worker thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case STARTED:
				progress.show();

				break;
			case FINISHED:
				refresh();
				break;
			case NORMAL:
				if (progress.isShowing()) {
					progress.dismiss();
				}

				contentView.updateAdapter();

				Log.i("TAG", "s_type=" + s_type);
				// Example: moving from type 0 to type 2 finds currentType 0, so the list jumps to
				// top and currentType becomes 2; a later refresh of type 2 keeps the scroll
				// position.
				if (currentType != s_type) {
					contentView.scrollToTop();
					currentType = s_type;
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_category_detail);
		settings = PreferenceManager.getDefaultSharedPreferences(this);



		mainLayout = (LinearLayout) findViewById(R.id.FileManger_Category_Detail_Layout);
		array = new HashSet<String>();
		contentView = new FileManagerContentView(CategoryGroupTab.group, FileManagerContentView.CATEGORY_MODE);

		mainLayout.addView(contentView.getContentView());

		topFilterBtn = (Button) findViewById(R.id.FileManager_FilterBtn);
		topMenuBtn = (TextView) findViewById(R.id.FileManager_Top_MenuBtn);

		topRefreshBtn = (TextView) findViewById(R.id.FileManager_Top_RefreshBtn);
		topSortBtn = (TextView) findViewById(R.id.FileManager_Top_SortBtn);
		topSendBtn = (TextView) findViewById(R.id.FileManager_Top_SendBtn);

		topNormalLayout = (LinearLayout) findViewById(R.id.FileManager_Top_Normal_Layout);
		topSendLayout = (FileManagerTopSendLayout) findViewById(R.id.FileManager_Top_Send_Layout);
		topSendLayout.setNormalLayout(topNormalLayout);

		topFilterBtn.setOnClickListener(this);

		topMenuBtn.setOnClickListener(this);
		topRefreshBtn.setOnClickListener(this);
		topSortBtn.setOnClickListener(this);
		topSendBtn.setOnClickListener(this);

		popupMenu = new PopupMenu(this);
		popupMenu.setOnMenuClickListener(this);
		initPopupMenu();

		progress = new ProgressDialog(CategoryGroupTab.group);
		progress.setTitle(R.string.FileManager_Category_Progress_Title);
		progress.setMessage(getString(R.string.FileManager_Category_Progress_Message));
		progress.setIndeterminate(false);
		progress.setCanceledOnTouchOutside(false);
		// Back cancels the dialog but outside touches do not; the cancel listener then stops a
		// running FillCategoryData rebuild.
		progress.setCancelable(true);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (fillCategoryData != null) {
					fillCategoryData.ThreadCancel();
				}

			}
		});
	}

	@Override
	public void refresh() {
		// The query and filtering run off the UI thread; the result reaches the screen only
		// through the NORMAL message.
		new Thread() {

			@Override
			public void run() {
				da = DatabaseAdapter.getInstance(CategoryGroupTab.group);
				// Both branches run the same query; they differ only in whether the second card's
				// stale rows are purged first.
				if (Util.isSD2Mount()) {

					array = da.fetchFileMangagerCategory(s_type);
				} else {

					// Second card present but not mounted: drop its entries
					if (Util.isSD2exists()) {

						if (da.deleteFileManagerCategory(2)) {
							da.updateFileManagerCategoryInfor();
						}
					}

					array = da.fetchFileMangagerCategory(s_type);
				}

				// Filtering happens after the fetch, so the database always returns the whole
				// category and a filter change only needs another refresh().
				array = filterArray(array);

				// Only the data is set here; the adapter update waits for the handler on the UI
				// thread.
				contentView.setDirFile(array);
				handler.sendEmptyMessage(NORMAL);
			};
		}.start();
	}

	/**
	 * Reapplies the current set without a database query, so a new sort order takes effect
	 * cheaply.
	 */
	public void refreshView() {
		contentView.setDirFile(array);
		contentView.updateAdapter();
	}

	/**
	 * Order matters: view updates stop and progress shows before the rebuild, and the listener is
	 * registered before startThread() so its finish is reported.
	 */
	public void updateData() {
		contentView.stopUpdate();
		handler.sendEmptyMessage(STARTED);
		fillCategoryData = FillCategoryData.getInstance(this);
		fillCategoryData
				.setOnThreadFinishedListenter(new FillCategoryData.OnThreadFinishedListenter() {

					@Override
					public void onThreadFinished() {
						// Sent from the fill thread; the handler turns it into refresh() so the
						// rebuilt database is read.
						handler.sendEmptyMessage(FINISHED);

					}
				});
		fillCategoryData.startThread();
	}


	// Keeps the paths matching the filter chosen for the current category
	private HashSet<String> filterArray(HashSet<String> array) {

		HashSet<String> filterArray = new HashSet<String>();

		// Mode 0 returns the input set itself, any other mode a new set; a mode with no case, such
		// as 9 for type 0, gives an empty set and an empty list.
		int filterMode = filterChoiceArray[s_type];

		switch (s_type) {
		case 0:

			switch (filterMode) {
			case 0:

				filterArray = array;

				break;

			case 1:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "mp3")) {
						filterArray.add(path);
					}
				}

				break;

			case 2:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "wav")) {
						filterArray.add(path);
					}
				}
				break;
			case 3:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "wma")) {
						filterArray.add(path);
					}
				}
				break;

			case 4:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "ogg")) {
						filterArray.add(path);
					}
				}
				break;

			case 5:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "mid")) {
						filterArray.add(path);
					}
				}
				break;
			case 6:

				// Last audio option keeps paths that isFileType rejects for all five extensions,
				// the complement of modes 1 to 5; a path passing neither test appears under no
				// mode but 0.
				String[] extendStr = { "mp3", "wav", "wma", "ogg", "mid" };
				for (String path : array) {

					if (!FileOperator.isFileType(path, extendStr)) {
						filterArray.add(path);
					}

				}
				break;

			default:
				break;
			}

			break;
		case 1:

			switch (filterMode) {
			case 0:

				filterArray = array;

				break;

			case 1:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "mp4")) {
						filterArray.add(path);
					}
				}

				break;

			case 2:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "rmvb")) {
						filterArray.add(path);
					}
				}

				break;

			case 3:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "avi")) {
						filterArray.add(path);
					}
				}
				break;

			case 4:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "3gp")) {
						filterArray.add(path);
					}
				}
				break;

			case 5:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "wmv")) {
						filterArray.add(path);
					}
				}
				break;
			case 6:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "mpeg")) {
						filterArray.add(path);
					}
				}
				break;

			case 7:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "mov")) {
						filterArray.add(path);
					}
				}
				break;
			case 8:
				// Last video option is the complement of modes 1 to 7, keeping paths that match
				// none of the seven extensions.
				String[] extendStr = { "mp4", "rmvb", "avi", "3gp", "wmv",
						"mpeg", "mov" };
				for (String path : array) {

					if (!FileOperator.isFileType(path, extendStr)) {
						filterArray.add(path);
					}

				}
				break;

			default:
				break;
			}
			break;

			
			
		// Types 7 and 2 share the image filters, just as getFilterArray() gives both the same
		// label list.
		case 7:
		case 2:

			switch (filterMode) {
			case 0:

				filterArray = array;

				break;

			case 1:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "png")) {
						filterArray.add(path);
					}
				}

				break;

			case 2:
				for (String path : array) {
					// Option 2 accepts both jpg and jpeg spellings.
					if (FileOperator.extendFileNameCompare(path, "jpg")
							|| FileOperator.extendFileNameCompare(path, "jpeg")) {
						filterArray.add(path);
					}
				}

				break;

			case 3:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "gif")) {
						filterArray.add(path);
					}
				}

				break;

			case 4:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "bmp")) {
						filterArray.add(path);
					}
				}

				break;

			case 5:
				// Last image option keeps paths matching none of the five listed extensions.
				String[] extendStr = { "png", "jpg", "jpeg", "gif", "bmp" };
				for (String path : array) {

					if (!FileOperator.isFileType(path, extendStr)) {
						filterArray.add(path);
					}

				}
				break;
			default:
				break;
			}

			break;
		case 4:

			switch (filterMode) {
			case 0:

				filterArray = array;

				break;

			case 1:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "zip")) {
						filterArray.add(path);
					}
				}

				break;

			case 2:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "tar")) {
						filterArray.add(path);
					}
				}

				break;

			case 3:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "rar")) {
						filterArray.add(path);
					}
				}
				break;

			case 4:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "7z")) {
						filterArray.add(path);
					}
				}
				break;

			case 5:
				for (String path : array) {
					if (FileOperator.extendFileNameCompare(path, "jar")) {
						filterArray.add(path);
					}
				}

			default:
				break;
			}

			break;

		// Document modes use FileOperator's type checks rather than single extensions, and there
		// is no complement option.
		case 3:

			switch (filterMode) {
			case 0:

				filterArray = array;

				break;

			case 1:
				for (String path : array) {
					if (FileOperator.isTxtFile(path)) {
						filterArray.add(path);
					}
				}

				break;

			case 2:
				for (String path : array) {
					if (FileOperator.isWordFile(path)) {
						filterArray.add(path);
					}
				}

				break;

			case 3:
				for (String path : array) {
					if (FileOperator.isPowerPointFile(path)) {
						filterArray.add(path);
					}
				}

				break;

			case 4:
				for (String path : array) {
					if (FileOperator.isExcelFile(path)) {
						filterArray.add(path);
					}
				}
				break;

			case 5:
				for (String path : array) {
					if (FileOperator.isPdfFile(path)) {
						filterArray.add(path);
					}
				}
				break;

			case 6:
				for (String path : array) {
					if (FileOperator.isHtmlFile(path)) {
						filterArray.add(path);
					}
				}
				break;

			case 7:
				for (String path : array) {
					if (FileOperator.isXmlFile(path)) {
						filterArray.add(path);
					}
				}
				break;
			case 8:
				for (String path : array) {
					if (FileOperator.isLogFile(path)) {
						filterArray.add(path);
					}
				}
				break;

			default:
				break;
			}

			break;

		// Type 5 ignores the chosen mode and always returns the fetched set.
		case 5:

			filterArray = array;

			break;
		// Any other type yields an empty set, so nothing is listed.
		default:
			break;
		}

		return filterArray;
	}

	/**
	 * Label i of each list must describe mode i in filterArray(), because one stored index drives
	 * both. Types without a list get null, which setFilterBtnText() skips.
	 */
	private String[] getFilterArray() {
		String[] filterStr = null;
		switch (s_type) {
		case 0:

			filterStr = getResources().getStringArray(
					R.array.filemanager_audio_filter_array);

			break;
		case 1:
			filterStr = getResources().getStringArray(
					R.array.filemanager_video_filter_array);

			break;
			
		case 7:
			
		case 2:
			filterStr = getResources().getStringArray(
					R.array.filemanager_image_filter_array);
			break;
		case 3:
			filterStr = getResources().getStringArray(
					R.array.filemanager_document_filter_array);
			break;

		case 4:
			filterStr = getResources().getStringArray(
					R.array.filemanager_zip_filter_array);

			break;
		case 5:
			filterStr = getResources().getStringArray(
					R.array.filemanager_apk_filter_array);
			break;
		default:
			break;
		}
		return filterStr;
	}

	/**
	 * Item ids here must match the cases in onMenuClick(); item 4 starts with an empty title and
	 * no icon and is filled in by showPopupMenu().
	 */
	private void initPopupMenu() {

		popupMenu
				.addMenu(
						4,
						"",
						0);

		popupMenu
				.addMenu(
						5,
						getString(R.string.FileManager_Menu_Settings),
						R.drawable.file_manager_activity_popupmenu_setting);

	}

	@Override
	protected void onResume() {
		Log.i("TAG", "onResume");
		contentView.switchBrowserMode();
		contentView.updateBottomBtnState();
		// s_type is static and may have changed while paused, so the labels and button text are
		// rebuilt before the refresh.
		filterArray = getFilterArray();
		setFilterBtnText();
		mainLayout.setVisibility(View.VISIBLE);
		refresh();

		topSendLayout.syncVisibility();

		super.onResume();

	}

	/**
	 * Switches category in place; because currentType still holds the old type, the handler
	 * scrolls to top once the new list arrives.
	 */
	public void update(int type) {
		s_type = type;
		contentView.switchBrowserMode();
		contentView.updateBottomBtnState();
		refresh();

	}

	private void setFilterBtnText() {
		if (filterArray != null) {
			// Example: with filterChoiceArray[s_type] at 2, the button shows the ShowType prefix
			// followed by label 2 of the current list.
			topFilterBtn.setText(getString(R.string.FileManger_Category_ShowType)
					+ filterArray[filterChoiceArray[s_type]]);
		}
	}

	@Override
	protected void onPause() {
		contentView.stopUpdate();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not finish this activity: CategoryActivity is started in the tab group's
		// LocalActivityManager, its decor view becomes the group's content, and true consumes the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			contentView.stopUpdate();

			Intent intent = new Intent(this, CategoryActivity.class);

			Window window = CategoryGroupTab.group.getLocalActivityManager()
					.startActivity("CategoryActivity", intent);

			View decorView = window.getDecorView();

			CategoryGroupTab.group.setContentView(decorView);

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.FileManager_FilterBtn:

			AlertDialog.Builder builder = new AlertDialog.Builder(
					CategoryGroupTab.group.getParent());

			// The dialog preselects the stored choice for the current category.
			builder.setSingleChoiceItems(filterArray, filterChoiceArray[s_type],
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The index is stored first so refresh() and setFilterBtnText() both
							// read the new value.
							filterChoiceArray[s_type] = which;
							refresh();
							dialog.dismiss();
							setFilterBtnText();
						}
					});

			Dialog dialog = builder.create();

			dialog.show();

			break;

		case R.id.FileManager_Top_SortBtn:

			SortModeHelper sortHelper = new SortModeHelper(
					CategoryGroupTab.group);
			AlertDialog sortAlertDialog = sortHelper
					.createAlertDialog(SortModeHelper.SORT_MODE_SDCARD);
			// Any dismissal, chosen or cancelled, reapplies the set so a changed order shows.
			sortAlertDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {

							refreshView();

						}
					});
			sortAlertDialog.show();

			break;

		case R.id.FileManager_Top_RefreshBtn:

			updateData();
			break;

		case R.id.FileManager_Top_SendBtn:

			Intent chooseIntent = new Intent(this, ChoiseActivity.class);
			startActivity(chooseIntent);

			break;

		case R.id.FileManager_Top_MenuBtn:

			// The menu button toggles the popup open and closed.
			if (!popupMenu.isShowing()) {
				showPopupMenu();
			} else {
				dismissPopupMenu();
			}
			break;

		default:
			break;
		}

	}

	private void showPopupMenu() {

		// Mode 0 gets the grid string and icon, any other mode the list ones; tapping item 4 then
		// flips the mode.
		if (TabsActivity.s_BrowserMode == 0) {
			popupMenu.updateMenu(4, getString(R.string.FileManager_Menu_BrowserMode_Grid), R.drawable.file_manager_browser_gridmode);
		} else {
			popupMenu
					.updateMenu(
							4,
							getString(R.string.FileManager_Menu_BrowserMode_List),
							R.drawable.file_manager_browser_listmode);
		}

		popupMenu.show(topMenuBtn);
	}

	private void dismissPopupMenu() {
		popupMenu.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A placeholder item so the options menu has an entry and a menu key press reaches
		// onMenuOpened().
		menu.add("menu");

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (!s_image_folder_mode) {
			showPopupMenu();
		}

		// Returning false keeps the system menu closed, so only the popup appears, and not at all
		// in image folder mode.
		return false;
	}

	@Override
	public void onMenuClick(int id) {

		switch (id) {
		case 4:
			// Toggle: 0 becomes 1 and any other value becomes 0.
			if (TabsActivity.s_BrowserMode == 0) {
				TabsActivity.s_BrowserMode = 1;
			} else {
				TabsActivity.s_BrowserMode = 0;
			}
			contentView.switchBrowserMode();

			break;


		case 5:
			startActivity(new Intent(CategoryGroupTab.group,
					PrefsActivity.class));
			break;

		case 6:
			new FeedBackDialog(CategoryGroupTab.group).show();
			break;

		case 7:

			// The About text is formatted with the app's version name.
			String version = DeviceUtils.getVersionName(this);

			InformationDialog dialog = new InformationDialog(
					CategoryGroupTab.group);
			dialog.setTitle(getString(R.string.AboutUs));
			dialog.setMessage(String.format(
					getResources().getString(R.string.AboutUs_Str), version));
			dialog.show();
			break;

		default:
			break;
		}
		// Every click, handled or not, closes the popup.
		dismissPopupMenu();
	}



}
