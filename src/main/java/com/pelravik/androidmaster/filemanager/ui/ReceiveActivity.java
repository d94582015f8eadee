/*
 * Joins the network described by a scanned code and then hands control to the file manager's
 * inbox. onCreate reads the "result" extra and tests it with isMatch. On a match,
 * MyWifiManager.addIntoNetWork runs on a background thread; otherwise the failure panel is shown
 * at once. The activity registers with ConnectionEventController and the Wi-Fi receiver in
 * onCreate and removes both in onDestroy. stateChanged turns connection events into messages for
 * handler, so view and socket calls run on the main thread: open the UDP socket, announce this
 * device online, then finish and open the inbox path through TabsEventManager.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.TabsEventManager;
import com.pelravik.androidmaster.filemanager.send.ConnectionEventController;
import com.pelravik.androidmaster.filemanager.send.ConnectionStateListener;
import com.pelravik.androidmaster.filemanager.send.MyWifiManager;
import com.pelravik.androidmaster.filemanager.send.UDPThreadHelper;

import java.util.ArrayList;
import java.util.List;

public class ReceiveActivity extends Activity implements ConnectionStateListener{

	private RelativeLayout rl_connecting;
	private LinearLayout connect_fail;
	private LinearLayout connecting;
	private LinearLayout receive_fail;
	private LinearLayout receive_complete;
	private LinearLayout layout_listView;
	private Button cancel;

	private MyWifiManager myWifiManager;
	
	private String scanResult;
	
	private boolean isConnected = false;
	
	private UDPThreadHelper udpThreadHelper = UDPThreadHelper.newInstance();
	
	/**
	 * Message codes for handler. handleMessage has cases only for 6, 7 and 8 and the literal 10
	 * (connection failure); codes 3, 4, 5 and 9 fall to its default branch and do nothing.
	 */
	private final int SHOW_TOP_CONNECTION_BTN = 3;
	private final int SHOW_TOP_CONNECTION_STATE_TEXT = 4;
	private final int UPDATE_TOP_CONNECTION_STATE_TEXT = 5;
	private final int OPEN_UDP_LISTENER_THREAD = 6;
	private final int ON_LINE_NOTIFICATION = 7;
	private final int USER_LIST_CHANGED = 8;
	private final int SHOW_SHAKE_SEND_DIALOG = 9;
	
	
	/**
	 * Static, so one list is shared by every instance and outlives any single activity.
	 */
	public static List<ProgressBar> pb_list = new ArrayList<ProgressBar>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_receive);
		// Registered before the join thread starts, so a state change raised during the join
		// reaches stateChanged; onDestroy removes it again.
		ConnectionEventController.getInstance().addListener(this);
		findView();

		scanResult = this.getIntent().getExtras().getString("result");
		myWifiManager = MyWifiManager.getInstance();
		myWifiManager.registerWifiReceiver(this);
		// isMatch returns false for a null extra, so a missing "result" value takes the failure
		// branch instead of attempting a join.
		if(this.isMatch(scanResult)){
			// addIntoNetWork runs off the main thread. On failure it posts message 10 instead of
			// changing views here, because views may only be touched on the thread that owns
			// handler.
			new Thread(){
				@Override
				public void run() {
					isConnected = myWifiManager.addIntoNetWork(scanResult);
					if(!isConnected){
						handler.sendEmptyMessage(10);
					}
				}
			}.start();
		}else{
			// A code that does not match never starts a join: the failure panel replaces the
			// connecting panel straight away.
			connect_fail.setVisibility(View.VISIBLE);
			rl_connecting.setVisibility(View.GONE);
		}
	}

	/**
	 * Must run after setContentView, since the ids are looked up in the file_manager_receive
	 * layout.
	 */
	private void findView() {
		rl_connecting = (RelativeLayout) findViewById(R.id.connect_connecting);
		connect_fail = (LinearLayout) findViewById(R.id.connect_fail);
		layout_listView = (LinearLayout)findViewById(R.id.layout_listView);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ConnectionEventController.getInstance().removeListener(this);
		// Pairs with registerWifiReceiver in onCreate.
		myWifiManager.unregisterWifiReceiver(this);
	}
	
	/**
	 * Created with no Looper, so it binds to the thread that builds the activity (the main
	 * thread). Messages sent from the join thread and from stateChanged are therefore handled
	 * there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case OPEN_UDP_LISTENER_THREAD:
				udpThreadHelper.connectSocket();
				break;
			case ON_LINE_NOTIFICATION:
				udpThreadHelper.noticeClientOnline();
				break;
			case USER_LIST_CHANGED:
				// The activity closes first. The intent carrying FileManagerActivity.inboxPath is
				// then passed to TabsEventManager so a tab opens the inbox folder.
				finish();
				Intent intent2 = new Intent();
				intent2.putExtra("extra.file.manager.open.path", FileManagerActivity.inboxPath);
				TabsEventManager.getInstance().performListener(intent2);
				break;
			case 10:
				// Unlike the failure path in onCreate, this leaves rl_connecting visible.
				connect_fail.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void stateChanged(int state) {
		switch(state){
		case SERVER_DISCONNECTED:
			//连接失败
			handler.sendEmptyMessage(10);
			break;
		case CLIENT_DISCONNECTED:
			//热点连接完毕
			handler.sendEmptyMessage(SHOW_TOP_CONNECTION_BTN);
			break;
		case CLIENT_JOINED:
			//热点与终端连接完毕
			MyWifiManager.getInstance().unregisterWifiReceiver(TabsActivity.s_tabsActivity);
			// Both messages are queued in this order, and handler processes them first-in
			// first-out. The socket is therefore connected before the online notice is sent.
			handler.sendEmptyMessage(OPEN_UDP_LISTENER_THREAD);
			handler.sendEmptyMessage(ON_LINE_NOTIFICATION);
			break;
		// Qualified because this class's own USER_LIST_CHANGED field (8) hides the interface
		// constant of the same name. The case label uses the interface value, and the message sent
		// uses the field.
		case ConnectionStateListener.USER_LIST_CHANGED:
			//接收到其他终端消息
			handler.sendEmptyMessage(USER_LIST_CHANGED);
			break;
		}
	}
	
	/**
	 * Takes the text between the first "S:" and the next ";" and accepts it only if it starts with
	 * "RFAP". For example, "WIFI:S:RFAP01;T:WPA;" yields "RFAP01", which matches. A null code, or
	 * one without "S:" and a ";" after it, returns false.
	 */
	protected boolean isMatch(String wificode) {
		boolean result = false;
		if(wificode != null){
			int index = wificode.indexOf("S:") + 2;
			int endIndex = wificode.indexOf(";", index);
			// indexOf returns -1 when "S:" is absent, so index becomes 1; index < 2 catches that
			// case. For example, "T:WPA;" gives index 1 and mac "", which fails startsWith.
			String mac = index < 2 || endIndex < 0 ? "" : wificode.substring(index, endIndex);
			if(mac.startsWith("RFAP")){
				result = true;
			}
		}
		return result;
	}
}
