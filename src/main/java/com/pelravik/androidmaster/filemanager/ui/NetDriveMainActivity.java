/*
 * Shows the network-drive screen: a grid of saved drive accounts ending in an "add" cell, and a
 * sliding drawer that starts or stops an FTP server over Wi-Fi and shows its address. Grid clicks,
 * drawer events, FTP refreshes from UiUpdater and state restore all post messages to one Handler,
 * which changes the views. onResume reloads the account list from the database. The last opened
 * grid position is saved, then replayed on restore to reopen the file screen.
 * NetDriveGroupActivity.group must already be set, as it supplies the context for dialogs, the
 * service intent and the database.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.ftp.FTPServerService;
import com.pelravik.androidmaster.filemanager.ftp.Globals;
import com.pelravik.androidmaster.filemanager.ftp.UiUpdater;
import com.pelravik.androidmaster.filemanager.netdrive.NetDriveUser;
import com.pelravik.androidmaster.filemanager.netdrive.NetFileOperator;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NetDriveMainActivity extends ChildActivity implements View.OnClickListener{

	private GridView gridView;
	private NetDriveAdapter netDirveAdapter;
	/**
	 * Replaced wholesale in onResume; the adapter reads this field on every call, so
	 * notifyDataSetChanged picks up the new list.
	 */
	private List<NetDriveUser> netDriveList;
	private LayoutInflater inflater;
	/**
	 * Set only by the start/stop button, not read back from the service, so refresh shows whatever
	 * the last press chose.
	 */
	private boolean isOpen = false;	// 服务在线，或离线标志
	private Intent intent;
	/**
	 * Grid position last sent through START_NET_FILE_ACTIVITY; 0 until a drive is opened.
	 */
	private int gridSelectPosition;	// 保存Grid选中位置

	private TextView addressTextView;
	private TextView stateTextView;
	private TextView declareTextView;
	private ImageView icon;
	private Button button;
	private Button settingWiFiBtn;
	private Button copyBtn;
	private Button sendBtn;
	private SlidingDrawer slidingdrawer;
	private ImageView slideIcon;
	private AnimationDrawable animation;// 抽屉滑动动画
	private AnimationDrawable ftpAnimation;// ftp启动动画
	private WifiManager wifi_service;

	/**
	 * Codes 3 to 8 share the handler with 0, 1 and 2, which trigger refreshes, so they must not
	 * reuse those values.
	 */
	private static final int START_SLIDE_ANIM = 3;	// 开始滑动动画
	private static final int STOP_SLIDE_ANIM = 4;	// 停止滑动动画
	private static final int START_FTP_ANIM = 5;	// 显示ftp状态动画
	private static final int DISMISS_PROGRESS = 6;
	private static final int SHOW_PROGRESS = 7;
	/**
	 * Public so other classes can post it with arg1 set to a grid position.
	 */
	public static final int START_NET_FILE_ACTIVITY = 8;

	private ProgressDialog m_pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_drive_main_activity);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// 初始化资源
		netDriveList = new ArrayList<NetDriveUser>();
		gridView = (GridView) findViewById(R.id.NetDrive_Main_GridView);
		netDirveAdapter = new NetDriveAdapter();
		gridView.setAdapter(netDirveAdapter);
		gridView.setOnItemClickListener(new ItemClicker());

		//ftp界面
		slidingdrawer = (SlidingDrawer)findViewById(R.id.slidingdrawer);
		slideIcon = (ImageView)findViewById(R.id.slideIcon);

		slidingdrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){

			@Override
			public void onDrawerOpened() {
				handler.sendEmptyMessage(STOP_SLIDE_ANIM);
			}
		});

		slidingdrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){

			@Override
			public void onDrawerClosed() {
				handler.sendEmptyMessage(START_SLIDE_ANIM);
			}
		});
		// Created once and reused; SHOW_PROGRESS and DISMISS_PROGRESS check isShowing, so repeated
		// messages do nothing extra.
		m_pd = new ProgressDialog(NetDriveGroupActivity.group);
		m_pd.setMessage(getString(R.string.FileManager_Category_Progress_Loading));
		m_pd.setIndeterminate(false);
		m_pd.setCancelable(true);
		// The slide-hint animation is posted 500 ms later rather than started here; the drawer
		// close listener restarts it on every close.
		handler.sendEmptyMessageDelayed(START_SLIDE_ANIM, 500);

		//ftp服务的Intent
		intent = new Intent(NetDriveGroupActivity.group, FTPServerService.class);

		stateTextView = (TextView)findViewById(R.id.FileManager_ShareActivity_State);
		icon = (ImageView)findViewById(R.id.FileManager_ShareActivity_Icon);
		declareTextView = (TextView)findViewById(R.id.FileManager_ShareActivity_Declare);
		addressTextView = (TextView)findViewById(R.id.FileManager_ShareActivity_Address);
		button = (Button)findViewById(R.id.FileManager_ShareActivity_Btn);
		settingWiFiBtn = (Button)findViewById(R.id.FileManager_ShareActivity_SettingWiFi);
		copyBtn = (Button)findViewById(R.id.FileManager_ShareActivity_Copy);
		sendBtn = (Button)findViewById(R.id.FileManager_ShareActivity_Send);

		button.setOnClickListener(this);
		settingWiFiBtn.setOnClickListener(this);
		copyBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);

		// Loaded here so updateWifiIconImage can stop it even before START_FTP_ANIM has run; that
		// case later swaps in the icon's own drawable.
		ftpAnimation = (AnimationDrawable)getResources().getDrawable(R.anim.ftp_connecting_anim);
		wifi_service = (WifiManager)getSystemService(WIFI_SERVICE);
		Globals.setContext(this);
		//把Handler设置到全局变量中，以便在首界面为网络磁盘的Grid设置当前显示文件页面
		TabsActivity.setNetDriveMainActivityHandler(handler);
	}

	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				// Codes 0 and 1 first drop queued copies of themselves, so a burst of update
				// messages yields one refresh.
				case 0:
					removeMessages(0);
					refresh();
					break;
				case 1:
					removeMessages(1);
					refresh();
					break;
				// Code 2 is the one-second retry that refresh posts while no Wi-Fi address is
				// known, so no copies are dropped.
				case 2:
					refresh();
					break;
				case START_SLIDE_ANIM:
					// The drawable must be read back from the view after setImageResource, because
					// that is the instance being drawn and the one to start.
					slideIcon.setImageResource(R.anim.ftp_slide_btn_src_anim);
					animation = (AnimationDrawable)slideIcon.getDrawable();
					animation.start();
					break;
				case STOP_SLIDE_ANIM:
					// The drawer may open before the delayed START_SLIDE_ANIM has run, leaving
					// animation null.
					if(animation != null && animation.isRunning()){
						animation.stop();
					}
					slideIcon.setImageResource(R.drawable.file_manager_ftp_slide_btn_down);
					break;
				case START_FTP_ANIM:
					icon.setImageResource(R.anim.ftp_connecting_anim);
					ftpAnimation = (AnimationDrawable)icon.getDrawable();
					ftpAnimation.start();
					break;
				case DISMISS_PROGRESS:
					if(m_pd != null && m_pd.isShowing()){
						m_pd.dismiss();
					}
					break;
				case SHOW_PROGRESS:
					if(m_pd != null && !m_pd.isShowing()){
						m_pd.show();
					}
					break;
				case START_NET_FILE_ACTIVITY:
					int position = msg.arg1;
					// A position beyond the list, such as a restored position after an account was
					// removed, skips setting the drive type, but the file screen is still shown.
					if(netDriveList.size() > position){
						NetFileOperator.setNetDriveType(NetDriveGroupActivity.group, netDriveList.get(position));
					}
					//已经在"NetDriveFileActivity"页面,则更新当前视图
					if(NetDriveGroupActivity.getCurrentActivityId().equals("NetDriveFileActivity")){
						// 跳转到文件界面;若已在NetDriveFileActivity界面，则只需更新视图
						NetDriveFileActivity fileAtivity = (NetDriveFileActivity)NetDriveGroupActivity.group.getCurrentActivity();
						fileAtivity.showFile(NetFileOperator.getNetDriveRootPath());
					}else{
						NetDriveGroupActivity.startActivity(NetDriveFileActivity.class, "NetDriveFileActivity");
					}
					gridSelectPosition = position;
					break;
			}
		}
	};

	//刷新ftp界面
	@Override
	public void refresh() {
		if(isOpen){
			InetAddress address = FTPServerService.getWifiIp();
			if(address != null){
				addressTextView.setText("ftp://" + address.getHostAddress() + ":" + FTPServerService.getPort());
				handler.sendEmptyMessageDelayed(START_FTP_ANIM, 500);
			}else{
				handler.sendEmptyMessageDelayed(2, 1000);
			}
			declareTextView.setText(R.string.FileManager_ShareActivity_Declare_Linked);
			button.setText(R.string.FileManager_ShareActivity_StopService);
			copyBtn.setVisibility(View.VISIBLE);
			sendBtn.setVisibility(View.VISIBLE);
		}else{
			declareTextView.setText(R.string.FileManager_ShareActivity_Declare_UnLink);
			addressTextView.setText("");
			button.setText(R.string.FileManager_ShareActivity_StartService);
			copyBtn.setVisibility(View.GONE);
			sendBtn.setVisibility(View.GONE);
			updateWifiIconImage();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.FileManager_ShareActivity_Btn:
				if(isOpen){
					stopService(intent);
					UiUpdater.unregisterClient(handler);
					isOpen = false;
					refresh();
				}else{
					// With Wi-Fi not enabled a press does nothing; updateWifiIconImage hides this
					// button in that state anyway.
					if(wifi_service.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
						// If the service is already running, only the flag is set, with no second
						// start or registration.
						if(!FTPServerService.isRunning()){
							// When this check returns false, break leaves isOpen false and the
							// service unstarted.
							if(!Util.warnIfNoExternalStorage()){
								break;
							}
							startService(intent);	//启动服务
							UiUpdater.registerClient(handler);
						}
						isOpen = true;
						refresh();
					}
				}
				break;
			case R.id.FileManager_ShareActivity_SettingWiFi:
				// This local intent shadows the FTP service intent field within this case.
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException e){
					Toast.makeText(this, R.string.FileManager_ShareActivity_LinkWifiFirst, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.FileManager_ShareActivity_Copy:
				String address = addressTextView.getText().toString();
				// The address is empty while offline or before an address is known, and then
				// nothing is copied.
				if(address.length() > 0){
					ClipboardManager clip = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
					clip.setText(address);
					Toast.makeText(this, R.string.FileManager_ShareActivity_CopyToClipboard, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.FileManager_ShareActivity_Send:
				String smsText = addressTextView.getText().toString();
				if(smsText.length() > 0){
					Intent sms = new Intent(Intent.ACTION_VIEW);
					sms.setType("vnd.android-dir/mms-sms");
					sms.putExtra("sms_body", smsText);
					startActivity(Intent.createChooser(sms, getString(R.string.FileManager_ShareActivity_ChooseOperator)));
				}
				break;
		}
	}

	//更新wifi图标
	private void updateWifiIconImage(){
		// Wi-Fi counts as linked only when enabled and the SSID is non-null; linked shows the
		// start button and hides the settings button, otherwise the reverse, and any running FTP
		// animation is stopped either way.
		WifiInfo connectionInfo = wifi_service.getConnectionInfo();
		String ssidStr = connectionInfo.getSSID();
		if(wifi_service.getWifiState() == WifiManager.WIFI_STATE_ENABLED && ssidStr != null){
			stateTextView.setText(ssidStr);
			if(ftpAnimation != null && ftpAnimation.isRunning()){
				ftpAnimation.stop();
			}
			icon.setImageResource(R.drawable.file_manager_wifi_state_linked);
			button.setVisibility(View.VISIBLE);
			settingWiFiBtn.setVisibility(View.GONE);
		}else{
			stateTextView.setText(R.string.FileManager_ShareActivity_State_Str);
			if(ftpAnimation != null && ftpAnimation.isRunning()){
				ftpAnimation.stop();
			}
			icon.setImageResource(R.drawable.file_manager_wifi_state_unlink);
			button.setVisibility(View.GONE);
			settingWiFiBtn.setVisibility(View.VISIBLE);
		}
	}

// ===============================注册广播接收器================================================
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("test", "netMain--onStart");
		// Registered here and unregistered in onStop, so FTP refreshes and Wi-Fi changes reach the
		// screen only while it is visible.
		UiUpdater.registerClient(handler);	// 接收ftp界面刷新消息
		refresh();	// 启动该Activity时立即更新界面
		// Keeps the icon and buttons in step as Wi-Fi is switched on or off.
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	//恢复活动时，更新网络磁盘列表
	@Override
	protected void onResume() {
		Log.i("test", "netMain--onResume");
		// The list is replaced before notifying the adapter, so the grid redraws from the fresh
		// data, including the trailing add cell.
		DatabaseAdapter da = DatabaseAdapter.getInstance(NetDriveGroupActivity.group);
		netDriveList = da.getNetDriveUserInformation();
		netDirveAdapter.notifyDataSetChanged();	// 更新应用里的数据
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Exceptions from either unregistration are ignored.
		try{
			UiUpdater.unregisterClient(handler);
			unregisterReceiver(wifiReceiver);
		}catch(Exception e){}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("test", "netMain--onDestroy");
		// Only the notification is cleared; the service itself is not stopped here.
		if(FTPServerService.isRunning()){
			FTPServerService.clearNotification(this);
		}
	}

	/**
	 *	保存状态：记录Grid选中位置
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// This key must match the one read in onRestoreInstanceState.
		outState.putInt("extra.state.netdrive.position", gridSelectPosition);
		Log.i("test", "netMain--onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	// 恢复以前状态：按保存的Grid选中位置重新打开网盘文件界面
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Replays the saved position through START_NET_FILE_ACTIVITY, the same path a grid click
		// takes; a missing key reads as 0.
		int position = savedInstanceState.getInt("extra.state.netdrive.position");
		Message msg = new Message();
		msg.what = START_NET_FILE_ACTIVITY;
		msg.arg1 = position;
		handler.sendMessage(msg);
		Log.i("test", "netMain--onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	//按键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is handed to the tabs activity and reported as handled, so this child never
		// finishes itself on back.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			TabsActivity.s_tabsActivity.onKeyDown(keyCode, event);
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	BroadcastReceiver wifiReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context ctx, Intent intent) {
			updateWifiIconImage();
		}
	};
// ===============================内部类================================================
	/**
	 * Grid点击监听：最后一项弹出添加网盘对话框，其余项打开对应网盘的文件界面。
	 */
	class ItemClicker implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// After show, setContentView replaces the dialog's content with the custom layout;
			// only one entry gets a listener, which dismisses the dialog and starts authorization
			// with type 2, the same type the adapter draws with its third icon.
			if(position == netDirveAdapter.getCount() - 1){
				LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.net_drive_main_list_dialog, null);
				TextView baidu = (TextView)layout.findViewById(R.id.NetDrive_Main_List_Dialog_Baidu);
				final AlertDialog alert = new AlertDialog.Builder(NetDriveGroupActivity.group).show();
				alert.setContentView(layout);
				baidu.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						alert.dismiss();
						NetFileOperator.startOAuthActivity(NetDriveGroupActivity.group, 2);
					}
				});
			}else{
				// Opening a drive goes through the handler, like restore, so both share the bounds
				// check and file-screen switching.
				Message msg = new Message();
				msg.what = START_NET_FILE_ACTIVITY;
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Grid适配器
	 */
	class NetDriveAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// One cell more than the accounts: with two accounts, positions 0 and 1 are accounts
			// and 2 is the add cell; an empty list shows only the add cell.
			return netDriveList.size()+1;
		}
		@Override
		public Object getItem(int position){
			// Returns the position itself, not the account.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = (LinearLayout)inflater.inflate(R.layout.net_drive_grid_view_item, null);
			ImageView imageView = (ImageView)itemView.findViewById(R.id.NetDrive_Main_GridView_Item_Icon);
			TextView textView = (TextView)itemView.findViewById(R.id.NetDrive_Main_GridView_Item_Name);
			if(position == getCount()-1){
				imageView.setImageResource(R.drawable.netdrive_main_grid_item_add);
				textView.setText(R.string.FileManager_NetDrive_Create);
			}else{
				NetDriveUser user = netDriveList.get(position);
				// The alias is shown when set; otherwise the account name.
				if(!TextUtil.isEmpty(user.alias)){
					textView.setText(user.alias);
				}else{
					textView.setText(user.name);
				}
				// Types 0, 1 and 2 each pick their own drawable; any other type keeps the item
				// layout's default image.
				switch (user.type) {
					case 0:
						imageView.setImageResource(R.drawable.kanbox_icon);
						break;
					case 1:
						imageView.setImageResource(R.drawable.kuaipan_icon);
						break;
					case 2:
						imageView.setImageResource(R.drawable.baidu_icon);
						break;
				}
			}
			return itemView;
		}
	}
}
