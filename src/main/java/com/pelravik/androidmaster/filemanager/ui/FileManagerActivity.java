/*
 * Shows a file browser inside a tab host. It builds a FileManagerContentView that starts at the SD
 * card path, and wires the top-bar buttons and a popup menu to filtering, sorting, searching,
 * folder creation and hidden-file toggling. It reports each path change to the tab bar through
 * TabsEventManager. Other code drives the screen through the static MyHandler, which onCreate
 * hands to TabsActivity; its messages switch directory, refresh the list, jump between storage
 * roots and show the progress of an incoming file. The handler must exist before any message is
 * posted, so onCreate creates it before posting the first UPDATE_LIST.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.ads.FeedBackDialog;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.methods.MusicManager;
import com.pelravik.androidmaster.filemanager.methods.PopupMenu;
import com.pelravik.androidmaster.filemanager.methods.SortModeHelper;
import com.pelravik.androidmaster.filemanager.methods.TabsEventManager;
import com.pelravik.androidmaster.filemanager.send.MyWifiManager;
import com.pelravik.androidmaster.utils.Constants;
import com.pelravik.androidmaster.utils.DeviceUtils;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;

/**
 * the ui for file manager.
 *
 */
public class FileManagerActivity extends ChildActivity implements View.OnClickListener, PopupMenu.OnMenuClickListener {
	// popup menu item ids
	private static final int MENU_ID_SEARCH = 2;
	/**
	 * Ids passed to PopupMenu.addMenu and updateMenu come back in onMenuClick, where the switch
	 * matches on them.
	 */
	private static final int MENU_ID_BROWSER_MODE = 4;
	private static final int MENU_ID_NEW_FILE = 5;
	private static final int MENU_ID_SHOW_HIDING_FILE = 6;
	private static final int MENU_ID_FEED_BACK = 7;
	private static final int MENU_ID_ABOUT_US = 8;

	/**
	 * Static so other screens can post to it; each onCreate replaces it, so messages reach the
	 * content view of the newest instance.
	 */
	public static MyHandler myHandler;
	/**
	 * Built once when the class loads, from the SD path, the app name and the inbox folder name
	 * joined by slashes; later changes to these are not picked up.
	 */
	public static final String inboxPath = Util.getSDPath() + "/"
			+ MyApplication.getInstance().getString(R.string.app_name) + "/"
			+ MyApplication.getInstance().getString(R.string.FileManager_MyInbox);
	/**
	 * Index into filterArray chosen in the filter dialog; being static, the choice outlives a
	 * recreated activity, and 0 selects the first entry.
	 */
	public static int s_file_filterMode = 0;
	/**
	 * Filter labels indexed by s_file_filterMode, so the array must have an entry for every mode
	 * that can be stored.
	 */
	private String[] filterArray;

	// view
	private FileManagerContentView contentView;

	private Button topFilterBtn;

	private TextView topMenuBtn;
	private TextView topRefreshBtn;
	private TextView topSortBtn;
	private TextView topSendBtn;

	private LinearLayout layout;
	private LinearLayout topNormalLayout;
	/**
	 * Bar shown in place of the normal top bar; it gets topNormalLayout in onCreate so it can
	 * switch between the two.
	 */
	private FileManagerTopSendLayout topSendLayout;
	private PopupMenu popupMenu;

	private SharedPreferences settings;

	private ProgressBar pb;//显示接收文件时的进度条
	/**
	 * Holds pb and filename; UPDATE_PROGRESSBAR shows it, while SUCCESS_RECEIVED_FILE and
	 * SERVER_IS_BREAK hide it again.
	 */
	private LinearLayout ll_progress;
    private TextView filename;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_activity);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Created on the UI thread with the no-argument constructor, so it uses that thread's
		// looper and every message runs on the UI thread.
		myHandler = new MyHandler();
		TabsActivity.setFileManagerActivityHandler(myHandler);
		filterArray = this.getResources().getStringArray(R.array.filemanager_file_filter_array);
		topFilterBtn = (Button) this.findViewById(R.id.FileManager_FilterBtn);

		topMenuBtn = (TextView) this.findViewById(R.id.FileManager_Top_MenuBtn);
		topRefreshBtn = (TextView) this.findViewById(R.id.FileManager_Top_RefreshBtn);
		topSortBtn = (TextView) this.findViewById(R.id.FileManager_Top_SortBtn);
		pb = (ProgressBar) this.findViewById(R.id.progressbar);
		ll_progress = (LinearLayout) this.findViewById(R.id.ll_progress);
		topSendBtn = (TextView) this.findViewById(R.id.FileManager_Top_SendBtn);
		filename = (TextView) this.findViewById(R.id.file_name);
		topFilterBtn.setOnClickListener(this);
		topSendBtn.setOnClickListener(this);
		topMenuBtn.setOnClickListener(this);
		topRefreshBtn.setOnClickListener(this);
		topSortBtn.setOnClickListener(this);
		
		// Label is the "show type" prefix plus the current filter name, kept in step with the
		// filter dialog.
		topFilterBtn.setText(getString(R.string.FileManger_Category_ShowType) + filterArray[s_file_filterMode]);
		layout = (LinearLayout) this.findViewById(R.id.FileManager_Activity_Layout);
		topNormalLayout = (LinearLayout) this.findViewById(R.id.FileManager_Top_Normal_Layout);
		topSendLayout = (FileManagerTopSendLayout) this.findViewById(R.id.FileManager_Top_Send_Layout);
		topSendLayout.setNormalLayout(topNormalLayout);
		contentView = new FileManagerContentView(this, FileManagerContentView.BOX_SD_MODE);
		layout.addView(contentView.getContentView());

		contentView.setOnStateListener(new FileManagerContentView.OnStateListener() {
			@Override
			public void onCurrentPathChange(String path) {

				// Picks the tab-2 label: a path on the second card gets the SDcard2 text, then any
				// path containing the SD path gets the SDcard text, and anything else gets root;
				// for example SD path + "/Music" gets the SDcard text.
				if (Util.isSD2exists() && Util.isSd2File(path)) {
					Intent it = new Intent();
					it.putExtra(
							"extra.file.manager.change.tab2.text",
							FileManagerActivity.this.getString(R.string.FileManager_Type_SDcard2));
					TabsEventManager.getInstance().performListener(it);
				} else if (path.contains(Util.getSDPath())) {
					Intent it = new Intent();
					it.putExtra(
							"extra.file.manager.change.tab2.text",
							FileManagerActivity.this.getString(R.string.FileManager_Type_SDcard));
					TabsEventManager.getInstance().performListener(it);
				} else {
					Intent it = new Intent();
					it.putExtra(
							"extra.file.manager.change.tab2.text",
							FileManagerActivity.this.getString(R.string.FileManager_Type_Root_Directory));
					TabsEventManager.getInstance().performListener(it);
				}
				if (!Constants.IS_EXIT_ON_SDCARD_DIRECTORY
						|| !Util.getSDPath().equals(path) && !Util.getSD2Path()
								.equals(path) && !"/sdcard".equals(path)) {
					Util.getRootPath().equals(path);
				}
			}
		});

		popupMenu = new PopupMenu(this);
		popupMenu.setOnMenuClickListener(this);
		initPopupMenu();

		// First directory is loaded through the handler rather than directly, so it runs after
		// onCreate returns; UPDATE_LIST does nothing if the view is already on that path.
		Message msg = myHandler.obtainMessage();
		msg.what = MyHandler.UPDATE_LIST;
		msg.obj = Util.getSDPath();
		myHandler.sendMessage(msg);
		Log.e("FileManagerActivity_init", "path:" + msg.obj);
	}

	/**
	 * Posts REFRESH_VIEW from a new thread; the refresh itself runs later on the UI thread, when
	 * the handler processes the message.
	 */
	public void refreshView() {
		new Thread() {
			public void run() {
				Message m = myHandler.obtainMessage();
				m.what = MyHandler.REFRESH_VIEW;
				myHandler.sendMessage(m);
			};
		}.start();
	}

	/**
	 * A path that is a regular file gets an error dialog. Any other path, a directory or one that
	 * does not exist, opens SearchDialog with contentView, so results can be shown in the list.
	 */
	public void showSearchDialog(String currentPath) {
		File mSearchDir = new File(currentPath);
		if (mSearchDir != null && mSearchDir.isFile()) {
			InformationDialog informationDialog = new InformationDialog(this);
			informationDialog.setTitle(getString(R.string.error));
			informationDialog.setMessage(getString(R.string.FileManager_Search_Dialog_IsFile));
			informationDialog.show();
		} else {
			SearchDialog searchDialog = new SearchDialog(this);
			searchDialog.setTarget(mSearchDir);
			searchDialog.setFileManagerContentView(contentView);
			searchDialog.show();
		}
	}

	@Override
	protected void onResume() {
		// Reapplies browser mode and refreshes on every resume, since s_BrowserMode and the files
		// may have changed while the screen was hidden.
		contentView.updateBottomBtnState();
		contentView.switchBrowserMode();
		refreshView();
		topSendLayout.syncVisibility();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One placeholder item makes the system menu key trigger onMenuOpened, which shows the
		// custom popup instead.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		showPopupMenu();
		return false; // 返回false，使Menu不弹出
	}

	private void showPopupMenu() {
		// Each label offers the opposite of the current state: when hidden files are shown, the
		// item offers to hide them.
		if (TabsActivity.s_IsShowFile) {
			popupMenu.updateMenu(
					MENU_ID_SHOW_HIDING_FILE,
					getString(R.string.FileManager_Menu_DontShowHidingFile),
					R.drawable.file_manager_activity_menu_show_all_file);
		} else {
			popupMenu.updateMenu(
					MENU_ID_SHOW_HIDING_FILE,
					getString(R.string.FileManager_Menu_ShowHidingFile),
					R.drawable.file_manager_activity_menu_show_all_file);
		}

		// Mode 0 offers switching to grid; any other value offers switching to list, matching the
		// toggle in onMenuClick.
		if (TabsActivity.s_BrowserMode == 0) {
			popupMenu.updateMenu(
					MENU_ID_BROWSER_MODE,
					getString(R.string.FileManager_Menu_BrowserMode_Grid),
					R.drawable.file_manager_browser_gridmode);
		} else {
			popupMenu.updateMenu(
					MENU_ID_BROWSER_MODE,
					getString(R.string.FileManager_Menu_BrowserMode_List),
					R.drawable.file_manager_browser_listmode);
		}

		popupMenu.show(topMenuBtn);
	}
	

	private void dismissPopupMenu() {
		popupMenu.dismiss();
	}

	private void initPopupMenu() {
		popupMenu
				.addMenu(MENU_ID_SEARCH,
						getString(R.string.FileManager_Menu_Search),
						R.drawable.file_manager_activity_menu_search);
		// Blank placeholder; showPopupMenu fills in its label and icon before every show.
		popupMenu.addMenu(
				MENU_ID_BROWSER_MODE, "", 0);
		popupMenu
				.addMenu(MENU_ID_NEW_FILE,
						getString(R.string.FileManager_Create_Title),
						R.drawable.file_manager_activity_menu_newfolder);
		popupMenu.addMenu(
				MENU_ID_SHOW_HIDING_FILE, "",
				R.drawable.file_manager_activity_menu_show_all_file);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.FileManager_FilterBtn:
			// The dialog is built on getParent(), the hosting activity, rather than on this child
			// activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setSingleChoiceItems(filterArray, s_file_filterMode,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The mode is stored before refresh, so the refreshed list already
							// uses the new filter.
							s_file_filterMode = which;
							contentView.refresh();
							dialog.dismiss();
							topFilterBtn.setText(getString(R.string.FileManger_Category_ShowType) + filterArray[which]);
						}
					});
			builder.create().show();
			break;
		case R.id.FileManager_Top_SortBtn:
			SortModeHelper sortModeHelper = new SortModeHelper(CategoryGroupTab.group);
			// The SD-card sort mode is the default; only paths that isIndexBoxPath accepts use the
			// index-box mode.
			int mode = SortModeHelper.SORT_MODE_SDCARD;
			if (SortModeHelper.isIndexBoxPath(contentView.getCurrentPath())) {
				mode = SortModeHelper.SORT_MODE_INDEX_BOX;
			}

			final AlertDialog alertDialog = sortModeHelper.createAlertDialog(mode);
			// The list is refreshed on every dismiss, whether or not the sort choice changed.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {

					contentView.refresh();
				}
			});
			alertDialog.show();
			break;
		case R.id.FileManager_Top_RefreshBtn:
			contentView.refresh();
			break;

		case R.id.FileManager_Top_SendBtn:
			Intent i = new Intent(this, ChoiseActivity.class);
			startActivity(i);
			break;
		case R.id.FileManager_Top_MenuBtn:
			if (popupMenu.isShowing()) {
				dismissPopupMenu();
			} else {
				showPopupMenu();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onMenuClick(int id) {
		switch (id) {
		case MENU_ID_SEARCH:
			showSearchDialog(contentView.getCurrentPath());
			break;

		case MENU_ID_BROWSER_MODE:
			// Toggles 0 to 1; any nonzero value goes back to 0.
			if (TabsActivity.s_BrowserMode == 0) {
				TabsActivity.s_BrowserMode = 1;
			} else {
				TabsActivity.s_BrowserMode = 0;
			}
			contentView.switchBrowserMode();
			break;

		case MENU_ID_NEW_FILE:
				NewFileDialog newFileDialog = new NewFileDialog(this, contentView.getCurrentPath());
				newFileDialog.show();
				// The listener is attached after show, and the list reloads when the dialog
				// closes, so a new folder appears.
				newFileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						contentView.refresh();
					}
				});
			break;

		case MENU_ID_SHOW_HIDING_FILE:
			// The hidden-file choice is stored under "extras.is.show.file" and mirrored in the
			// static flag; commit writes it synchronously before the refresh.
			SharedPreferences.Editor editor = settings.edit();
			if (TabsActivity.s_IsShowFile) {
				editor.putBoolean("extras.is.show.file",
						false);
				editor.commit();
				TabsActivity.s_IsShowFile = false;
				contentView.refresh();
			} else {
				editor.putBoolean("extras.is.show.file",
						true);
				editor.commit();
				TabsActivity.s_IsShowFile = true;
				contentView.refresh();
			}
			break;

		case MENU_ID_FEED_BACK:
			FeedBackDialog feedBackDialog = new FeedBackDialog(this);
			feedBackDialog.show();
			break;

		case MENU_ID_ABOUT_US:
			String versionName = DeviceUtils.getVersionName(FileManagerActivity.this);
			InformationDialog aboutUsDialog = new InformationDialog(this);
			aboutUsDialog.setTitle(this.getString(R.string.AboutUs));
			aboutUsDialog.setMessage(String.format(getResources().getString(R.string.AboutUs_Str), versionName));
			aboutUsDialog.show();
			break;

		default:
			break;
		}
		// The popup is closed after every id, including unhandled ones.
		dismissPopupMenu();
	}


	/**
	 * Returns true when back was used here. Search results go back to the directory listing. The
	 * SD root or "/sdcard" (when IS_EXIT_ON_SDCARD_DIRECTORY is set) and the root path return
	 * false. Anything else moves up one level through DirTreeHelper.getPreviousDir.
	 */
	public boolean onPressBack() {
		if (contentView.isSearchResultShowing) {

			contentView.reloadCurrentPath();
			contentView.isSearchResultShowing = false;
			return true;
		}

		String currentPath = contentView.getCurrentPath();

		if (Constants.IS_EXIT_ON_SDCARD_DIRECTORY
				&& (Util.getSDPath().equals(currentPath) || "/sdcard".equals(currentPath))) {
			return false;
		} else if (Util.getRootPath().equals(currentPath)) {
			return false;
		} else {
			contentView.setDirFileByPath(DirTreeHelper
					.getPreviousDir(currentPath));
		}
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the content view's updates once the screen is no longer visible.
		contentView.stopUpdate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The current path is stored under "extra.state.path"; onRestoreInstanceState sends it
		// back through UPDATE_LIST.
		outState.putString("extra.state.path",
				contentView.getCurrentPath());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		String path = savedInstanceState.getString("extra.state.path");
		Message m = myHandler.obtainMessage();
		m.what = MyHandler.UPDATE_LIST;
		m.obj = path;
		myHandler.sendMessage(m);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// at the top directory the back key is handed to the tabs activity
			if (!onPressBack()) {
				TabsActivity.s_tabsActivity.onKeyDown(keyCode, event);
			}
			// Back is always consumed here, whether this screen or TabsActivity handled it.
			return true;
		}
		// The search key opens the dialog but still falls through to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			showSearchDialog(contentView.getCurrentPath());
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void refresh() {
		contentView.refresh();
	}

	public class MyHandler extends Handler {
		/**
		 * Values for Message.what; any value not listed is ignored by handleMessage.
		 */
		private static final int UPDATE_LIST = 0;
		private static final int UPDATE_TO_OUTSIDE = 1;
		private static final int REFRESH_VIEW = 2;
		private static final int RECEIVE_FROM_TRANSFER_ACTIVITY = 3;
		private static final int UPDATE_PROGRESSBAR = 11;
		private static final int REFRESH_CHILD_FILEMANAGER = 12;
		private static final int SUCCESS_RECEIVED_FILE = 13;
		private static final int ADD_FILE_NAME = 14;
		private static final int SERVER_IS_BREAK = 15;
		private static final int REFRESH_VIEW_AFTER_OPERATED = 16;
		public MyHandler() {}
		public MyHandler(Looper L) {super(L);}	
		// 子类必须重写此函数，接收数据
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_LIST:
				// msg.obj must be a String path; when it equals the current path nothing is
				// reloaded, so posting the same path twice costs nothing.
				String path = (String)msg.obj;
				Log.e("FileManagerActivity", contentView.getCurrentPath() + "path:" + path);
				if (!contentView.getCurrentPath().equals(
						path)) {
	    			contentView.setDirFileByPath((String)msg.obj);
	    			contentView.refresh();
	    			contentView.updateAdapter();
	    			Log.e("FileManagerActivity", "path:" + path);
				}
				break; 
			case REFRESH_VIEW:
				contentView.refresh();
				break;
			case UPDATE_TO_OUTSIDE:
				// Cycles between storage roots. SD root goes to SD2 if present, otherwise root;
				// SD2 root goes to root; root goes to SD. A path inside SD2 goes to the SD2 root,
				// a path inside SD goes to the SD root, and any other path goes to root. For
				// example, SD path + "/Music" goes to the SD root. The exit flag is true only when
				// the target is a card root, so onPressBack stops there.
				String currentPath = contentView.getCurrentPath();
				String tempPath = "";
				if (currentPath.equals(Util.getSDPath())) {
					if (Util.isSD2exists()) {
						tempPath = Util.getSD2Path();
						Constants.IS_EXIT_ON_SDCARD_DIRECTORY = true;
					} else {
						tempPath = Util.getRootPath();
						Constants.IS_EXIT_ON_SDCARD_DIRECTORY = false;
					}
				} else if (Util.isSD2exists()
						&& currentPath.equals(Util.getSD2Path())) {
					tempPath = Util.getRootPath();
					Constants.IS_EXIT_ON_SDCARD_DIRECTORY = false;
				} else if (currentPath.equals(Util.getRootPath())) {
					tempPath = Util.getSDPath();
					Constants.IS_EXIT_ON_SDCARD_DIRECTORY = true;
				} else if (Util.isSD2exists()
						&& currentPath.contains(Util.getSD2Path())) {
					tempPath = Util.getSD2Path();
					Constants.IS_EXIT_ON_SDCARD_DIRECTORY = true;
				} else if (currentPath.contains(Util.getSDPath())) {
					tempPath = Util.getSDPath();
					Constants.IS_EXIT_ON_SDCARD_DIRECTORY = true;
				} else {
					tempPath = Util.getRootPath();
					Constants.IS_EXIT_ON_SDCARD_DIRECTORY = false;
				}

				// The adapter is only rebuilt when the target differs, so pressing this at a path
				// that maps to itself does nothing.
				if (!currentPath.equals(tempPath)) {
					contentView.setDirFileByPath(tempPath);
					contentView.updateAdapter();
				}
				break;
			case RECEIVE_FROM_TRANSFER_ACTIVITY:
				// Shows the send bar and opens ConnectFriendDialog for a transfer started from
				// another screen.
				topSendLayout.showTopSendLayout(true);
				new ConnectFriendDialog(FileManagerActivity.this).show();
				break;
			case UPDATE_PROGRESSBAR:
		    	ll_progress.setVisibility(View.VISIBLE);
		    	// arg1 carries the progress value set on the bar; the container is made visible on
		    	// every update.
		    	pb.setProgress(msg.arg1);
		    	break;
		    case REFRESH_CHILD_FILEMANAGER:
		    	contentView.refresh();
		    	break;
		    case SUCCESS_RECEIVED_FILE:
		    	// On completion: toast, hide progress, play the receive sound, run a system scan
		    	// so new files are picked up, then turn off both Wi-Fi and the access point.
		    	Toast.makeText(FileManagerActivity.this, getResources().getString(R.string.FileManager_receiveFile_over), 3000).show();
		    	ll_progress.setVisibility(View.GONE);
				MusicManager.playPool(MyApplication.getInstance(), MusicManager.receive_complete_id);
				Util.systemScan();
				
				MyWifiManager.getInstance().closeWifi();
				MyWifiManager.getInstance().closeWifiAp();
				break;
			case ADD_FILE_NAME:
				// msg.obj must be a String; it is shown as the name of the file being received.
				filename.setText((String)msg.obj);
				break;
			case SERVER_IS_BREAK:
				ll_progress.setVisibility(View.GONE);
				Toast.makeText(FileManagerActivity.this, getResources().getString(R.string.FileManager_server_break), 3000).show();
				break;
			case REFRESH_VIEW_AFTER_OPERATED:
				// Only dismisses the content view's operation state; the list is not refreshed
				// here.
				contentView.dismissOperate();
				break;
			}
		}

	}
}
