/*
 * Shows one network-drive directory in a FileManagerContentView and lets the user browse, filter,
 * sort and download from it. showFile first shows the list from NetFileOperator.getFileList,
 * filtered by s_file_filterMode. refresh() then fetches the listing on a worker thread and swaps
 * it in only if the user is still on that path. Worker threads never touch views: the refresh
 * spinner, adapter updates and download notifications all go through handler on the main thread.
 * The current path is kept in the saved state and restored when the activity is recreated.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.methods.PopupMenu;
import com.pelravik.androidmaster.filemanager.methods.SortModeHelper;
import com.pelravik.androidmaster.filemanager.netdrive.NetFileOperator;
import com.pelravik.androidmaster.utils.Constants;
import com.pelravik.androidmaster.utils.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NetDriveFileActivity extends ChildActivity implements
		View.OnClickListener,PopupMenu.OnMenuClickListener {

	private Button topFilterBtn;

	private TextView preDirectoryBtn;

	private TextView topMenuBtn;

	private View topRefreshBtn;

	private TextView topSortBtn;

	private View topRefreshImg;

	private String[] filterArray;

	private Animation animation;
	
	/**
	 * The static NetDriveGroupActivity.group rather than this activity; dialogs, the content view
	 * and NetFileOperator calls all use it as their context.
	 */
	private Activity activity;

	private FileManagerContentView contentView;
	
	/**
	 * The list currently displayed; onItemClick indexes into it by adapter position, so it must
	 * stay the same list last passed to contentView.setDirFile.
	 */
	private List<FileItemMethod> fileList;
	
	private PopupMenu popupMenu;

	private final int REFRESH_BTN_STATE_LOADING = 0;

	private final int REFRESH_BTN_STATE_HIDE = 1;
	
	private final int REFRESH_VIEW = 2;
	
	/**
	 * handler is handed to NetFileOperator.copyFile; for these two codes, DOWNLOAD reads its text
	 * from the "copy_msg" bundle entry and DOWNLOAD_FINISH appends msg.obj to the success text.
	 */
	public static final int DOWNLOAD = 3;
	
	public static final int DOWNLOAD_FINISH = 4;

	/**
	 * Index into filterArray and the mode filterArray() switches on: 0 keeps everything, 1 only
	 * directories, 2 only files.
	 */
	private int s_file_filterMode = 0;
	
	/**
	 * Initial value only; onCreate overwrites it with NetFileOperator.getNetDriveRootPath() before
	 * the first showFile.
	 */
	private String rootPath = Constants.NET_PATH_PREFIX + Constants.NET_PATH_DELIMITER + "/";
	
	private NotificationManager mNotificationManager;

	/**
	 * Built on the main thread together with the activity, so every case below runs on the UI
	 * thread.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case REFRESH_BTN_STATE_LOADING:
				topRefreshImg.startAnimation(animation);
				break;
			case REFRESH_BTN_STATE_HIDE:
				topRefreshImg.clearAnimation();
				break;
			case REFRESH_VIEW:
				contentView.updateAdapter();
				break;
			case DOWNLOAD:
				setNotification(msg.getData().getString("copy_msg"));
				break;
			case DOWNLOAD_FINISH:
				setNotification(getString(R.string.FileManager_NetDrive_Download_Succeed) + "\n" + msg.obj);
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_drive_file_activity);

		activity = NetDriveGroupActivity.group;
		mNotificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
		
		topFilterBtn = (Button) findViewById(R.id.FileManager_FilterBtn);
		preDirectoryBtn = (TextView) findViewById(R.id.FileManager_Top_PreDirectory);
		topMenuBtn = (TextView) findViewById(R.id.FileManager_Top_MenuBtn);
		topRefreshBtn = findViewById(R.id.FileManager_Top_RefreshBtn);
		topRefreshImg = findViewById(R.id.FileManager_Top_RefreshImg);
		topSortBtn = (TextView) findViewById(R.id.FileManager_Top_SortBtn);

		topFilterBtn.setOnClickListener(this);
		preDirectoryBtn.setOnClickListener(this);
		topMenuBtn.setOnClickListener(this);
		topRefreshBtn.setOnClickListener(this);
		topSortBtn.setOnClickListener(this);

		animation = AnimationUtils.loadAnimation(this,R.anim.top_refresh_rotate);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.NetDrive_FileActivity_Layout);
		contentView = new FileManagerContentView(activity, 2);
		contentView.setFileContentClickListerner(contentViewClickListerner);
		contentView.setOnStateListener(new FileManagerContentView.OnStateListener() {
			
			@Override
			public void onCurrentPathChange(String curPath) {
				// Paths are compared after removeNetPathPrefix so the same directory matches with
				// or without the prefix; at the root the up button stops being clickable and shows
				// the invisible drawable.
				if(TextUtil.removeNetPathPrefix(rootPath).equals(TextUtil.removeNetPathPrefix(curPath))){
					preDirectoryBtn.setClickable(false);
					Drawable d = getResources().getDrawable(R.drawable.file_manager_previous_btn_invisible);
					// setCompoundDrawables needs explicit bounds; the drawable's minimum size is
					// used and it is placed above the text.
					d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
					preDirectoryBtn.setCompoundDrawables(null, d, null, null);
				}else{
					preDirectoryBtn.setClickable(true);
					Drawable d = getResources().getDrawable(R.drawable.file_manager_previous_btn_bg);
					d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
					preDirectoryBtn.setCompoundDrawables(null, d, null, null);
				}
			}
		});
		layout.addView(contentView.getContentView());

		filterArray = getResources().getStringArray(
				R.array.filemanager_file_filter_array);
		topFilterBtn.setText(getString(R.string.FileManger_Category_ShowType) + filterArray[s_file_filterMode]);
		popupMenu = new PopupMenu(this);
		popupMenu.setOnMenuClickListener(this);
		initPopupMenu();
		
		// Must be set before showFile, because onCurrentPathChange and onKeyDown compare paths
		// against rootPath.
		rootPath = NetFileOperator.getNetDriveRootPath();
		if (savedInstanceState == null) {
			showFile(rootPath);
		}else{
			// 横竖屏切换
			showFile(savedInstanceState.getString("extra.state.path"));
		}
			
	}
	
	@Override
	public void refresh(){
		// The path is captured now, so the fetch targets the directory shown at call time. Each
		// call starts its own thread, and overlapping fetches are settled by the path check in
		// refreshRunnable.
		new Thread(new refreshRunnable(contentView.getCurrentPath())).start();
	}
	
	class refreshRunnable implements Runnable{
		
		String path;
		
		public refreshRunnable(String url){
			this.path = url;
		}
		
		@Override
		public void run() {
			handler.sendEmptyMessage(REFRESH_BTN_STATE_LOADING);
			// Both NetFileOperator calls block this worker thread, not the UI thread.
			String hash = NetFileOperator.getPathHash(activity, path);
			final List<FileItemMethod> recivedList = NetFileOperator.getFileListFromNet(
					activity, path, hash);
			// A result is applied only if it is non-null and the user is still on the requested
			// path, so a slow fetch cannot overwrite a newer directory. The check, setDirFile and
			// updateAdapter run on the main thread, through handler.
			handler.post(new Runnable() {
				public void run() {
					if(recivedList != null && 
							TextUtil.removeNetPathPrefix(contentView.getCurrentPath()).equals(TextUtil.removeNetPathPrefix(path))){
						fileList = filterArray(recivedList);
						contentView.setDirFile(fileList);
						contentView.updateAdapter();
					}
				}
			});
			// Queued after the posted update, so the spinner stops after the list is applied; it
			// is sent even when the fetch returned null.
			handler.sendEmptyMessage(REFRESH_BTN_STATE_HIDE);
		}
		
	}

	/**
	 * Shows the list from getFileList at once, then refresh() replaces it. setCurrentPath must
	 * come before refresh, because refresh reads the path to fetch from contentView.
	 */
	public void showFile(String path) {
		Log.i("TAG", "showFile" + path);
		fileList = NetFileOperator.getFileList(activity, path);
		fileList = filterArray(fileList);
		contentView.setDirFile(fileList);
		contentView.setCurrentPath(path);
		contentView.updateAdapter();
		refresh();
	}
	
	/**
	 * Returns the input list itself for mode 0 and a new list otherwise; any mode other than 0, 1
	 * or 2 yields an empty list. With mode 1, [dirA, file.txt, dirB] becomes [dirA, dirB].
	 */
	private List<FileItemMethod> filterArray(List<FileItemMethod> list){
		//Filter the source list into a new list
		List<FileItemMethod> fileList = new ArrayList<FileItemMethod>();
		switch (s_file_filterMode) {
		case 0:
			return list;
		case 1: {
			for(FileItemMethod item : list){
				if( item.isDirectory ){
					fileList.add(item);
				}
			}
			break;
		}
		case 2: {
			for(FileItemMethod item : list){
				if( !item.isDirectory ){
					fileList.add(item);
				}
			}
			break;
		}	
		}
		return fileList;
	}
	
	private void setNotification(String msg){
		System.out.println(msg);
		Intent notificationIntent = new Intent(activity, TabsActivity.class);
        // Tapping the notification opens TabsActivity with FLAG_ACTIVITY_SINGLE_TOP, and
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        
    	Notification mNoti = new Notification(
                  R.drawable.icon,          	// the icon for the status bar 
                  msg,						// the text to display in the ticker
                  System.currentTimeMillis()); 	// the timestamp for the notification
        mNoti.flags |= Notification.FLAG_AUTO_CANCEL;
        mNoti.setLatestEventInfo(activity, 				// the context to use
 			    getString(R.string.FileManager_NetDrive_Download),  // the title for the notification
 			    msg,  						// the details to display in the notification
 			    contentIntent);     			// the contentIntent (see above)
		// Every call uses the same id, so a newer download message replaces the previous
		// notification instead of adding another.
		mNotificationManager.notify(R.id.NetDrive_FileActivity_Layout, mNoti);
	}
	
	FileManagerContentView.FileContentClickListerner contentViewClickListerner = new FileManagerContentView.FileContentClickListerner() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Directories open through showFile; files already present locally need no action
			// here; any other file prompts for a download.
			final FileItemMethod item = fileList.get(position);
			if (item.isDirectory) {
				showFile(item.path);
			} else if(!NetFileOperator.isFileExists(activity,item.path)){
				// 判断文件是否存在本地
				new AlertDialog.Builder(activity).setMessage(R.string.FileManager_NetDrive_whetherToDownload)
					.setPositiveButton(getString(R.string.Dialog_Confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The download runs on its own thread. It first posts a ready
									// message through handler, then calls copyFile with the parent
									// of the remote path, the item name and the parent of its
									// local mirror path.
									new Thread(){
										@Override
										public void run(){
											Message msg = new Message();
											msg.what = DOWNLOAD;
											msg.getData().putString("copy_msg", getString(R.string.FileManager_NetDrive_ReadyToDownload));
											handler.sendMessage(msg);
											
											String localPath = NetFileOperator.getLocalReflectPath(item.path);
											NetFileOperator.copyFile(activity,DirTreeHelper.getPreviousDir(item.path),
													item.name,DirTreeHelper.getPreviousDir(localPath),false,handler);
										}
									}.start();
								}
							}).setNegativeButton(getString(R.string.Dialog_Cancel), null)
							.setTitle("").create().show();
			}

		}
		
	};

	private void initPopupMenu() {
		// Ids 2, 4 and 5 are the cases onMenuClick handles; item 4 is added blank, and
		// showPopupMenu sets its text and icon each time the menu opens.
		popupMenu.addMenu(2,
				getString(R.string.FileManager_Menu_NewFolder),R.drawable.file_manager_activity_menu_newfolder);
		popupMenu.addMenu(4, "", 0);
		popupMenu.addMenu(5,
				getString(R.string.FileManager_Menu_Exit), R.drawable.file_manager_activity_menu_exit);
	}

	private void showPopupMenu() {
		// The entry offers the mode not in use: mode 0 shows the grid option, any other value
		// shows the list option.
		if(TabsActivity.s_BrowserMode == 0){
			popupMenu.updateMenu(4,getString(R.string.FileManager_Menu_BrowserMode_Grid),
					R.drawable.file_manager_browser_gridmode);
		}else{
			popupMenu.updateMenu(4,getString(R.string.FileManager_Menu_BrowserMode_List),
					R.drawable.file_manager_browser_listmode);
		}
		popupMenu.show(topMenuBtn);
	}

	private void dismissPopupMenu() {
		popupMenu.dismiss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One item is added so the options menu is not empty; onMenuOpened shows the custom popup
		// when it opens.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onMenuOpened(int featureId, android.view.Menu menu) {
		showPopupMenu();
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.FileManager_FilterBtn:
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setSingleChoiceItems(filterArray, s_file_filterMode,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Choosing a mode re-reads the listing with getFileList and re-filters
							// it without starting a fetch; the label is updated to the new mode's
							// name.
							s_file_filterMode = which;
							fileList = NetFileOperator.getFileList(activity,
									contentView.getCurrentPath());
							fileList = filterArray(fileList);
							contentView.setDirFile(fileList);
							contentView.updateAdapter();
							dialog.dismiss();
							topFilterBtn.setText(getString(R.string.FileManger_Category_ShowType) + filterArray[s_file_filterMode]);
						}
					});
			builder.create().show();
			break;
		case R.id.FileManager_Top_SortBtn: {
			SortModeHelper sortModeHelper = new SortModeHelper(
					CategoryGroupTab.group);
			// The adapter is redrawn when the dialog closes, so a changed sort order shows at
			// once.
			AlertDialog alertDialog = sortModeHelper.createAlertDialog(0);
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					contentView.updateAdapter();
				}
			});
			alertDialog.show();
			break;
		}
		case R.id.FileManager_Top_RefreshBtn:
			// Calls the content view's own refresh, not refresh() of this activity.
			contentView.refresh();
			break;
		case R.id.FileManager_Top_MenuBtn:
			if (!popupMenu.isShowing()) {
				showPopupMenu();
			} else {
				dismissPopupMenu();
			}
			break;
		case R.id.FileManager_Top_PreDirectory: {
			String path = contentView.getCurrentPath();
			// At the root this listener is not reached, because onCurrentPathChange makes the
			// button unclickable there.
			showFile(DirTreeHelper.getPreviousDir(path));
			break;
		}
		}
	}

	@Override
	public void onMenuClick(int menuId) {
		switch (menuId) {
		case 2: {
			NewFileDialog newFileDialog = new NewFileDialog(activity,
					contentView.getCurrentPath());
			newFileDialog.show();
			// The listing is refreshed when the dialog closes, whether or not a folder was
			// created.
			newFileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					contentView.refresh();
				}
			});
			break;
		}
		case 4: {
			if(TabsActivity.s_BrowserMode == 0){
				// Flips the static TabsActivity.s_BrowserMode between 0 and 1, so the choice is
				// shared with TabsActivity and read back by showPopupMenu.
				TabsActivity.s_BrowserMode = 1;
			}else{
				TabsActivity.s_BrowserMode = 0;
			}
			contentView.switchBrowserMode();
			break;
		}
		case 5: {
			new AlertDialog.Builder(activity).setMessage(R.string.FileManager_NetDrive_Exit_Warning)
			.setPositiveButton(getString(R.string.Dialog_Confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On confirm, deletes the stored row for the current user name and
							// type and deletes the local mirror directory. It then starts
							// NetDriveMainActivity and destroys this activity.
							DatabaseAdapter da = DatabaseAdapter.getInstance(activity);
				        	da.delectNetDriveUserInformation(NetFileOperator.getCurrentUserName(), NetFileOperator.getCurrentType());
				        	String path = NetFileOperator.getLocalReflectPath("");
				        	FileOperator.delete(new File(path));
				        	NetDriveGroupActivity.startActivity(NetDriveMainActivity.class, "NetDriveMainActivity");
				        	NetDriveGroupActivity.destroyActivity("NetDriveFileActivity");
						}
					}).setNegativeButton(getString(R.string.Dialog_Cancel), null).setTitle("").create().show();
			
			break;
		}	
		}
		
		// Runs after every choice, including 5, whose confirmation dialog stays open on its own.
		dismissPopupMenu();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume reapplies the shared browser mode and starts refresh(); on first start this
		// adds a second fetch to the one begun by showFile in onCreate.
		contentView.updateBottomBtnState();
		contentView.switchBrowserMode();
		contentView.updateAdapter();
		refresh();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate under the same key.
		outState.putString("extra.state.path", contentView.getCurrentPath());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			handled = true;

			String path = contentView.getCurrentPath();
			// At the root, back stops the content view's updates and returns to
			// NetDriveMainActivity; anywhere else it moves to the parent directory.
			if(TextUtil.removeNetPathPrefix(rootPath).equals(TextUtil.removeNetPathPrefix(path))){
				contentView.stopUpdate();
				NetDriveGroupActivity.startActivity(NetDriveMainActivity.class, "NetDriveMainActivity");
	        	NetDriveGroupActivity.destroyActivity("NetDriveFileActivity");
			}else{
				Log.i("TAG", "getPreviousDir=" + path);
				showFile(DirTreeHelper.getPreviousDir(path));
			}
			break;
		}
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

}
