package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.ads.UpdateForced;
import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.ADSInfo;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.methods.FillCategoryData;
import com.pelravik.androidmaster.filemanager.methods.GetResult;
import com.pelravik.androidmaster.filemanager.methods.Login;
import com.pelravik.androidmaster.filemanager.methods.MusicManager;
import com.pelravik.androidmaster.filemanager.methods.PaseUtil;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.methods.TabsEventManager;
import com.pelravik.androidmaster.filemanager.methods.UserInfo;
import com.pelravik.androidmaster.filemanager.receiver.ADSReceiver;
import com.pelravik.androidmaster.filemanager.receiver.MountReceiver;
import com.pelravik.androidmaster.filemanager.receiver.TimingUpApkReceiver;
import com.pelravik.androidmaster.filemanager.send.MyWifiManager;
import com.pelravik.androidmaster.filemanager.send.UDPThreadHelper;
import com.pelravik.androidmaster.utils.Constants;
import com.pelravik.androidmaster.utils.DeviceUtils;
import com.pelravik.androidmaster.utils.DialogUtils;
import com.pelravik.androidmaster.utils.HttpManager;
import com.pelravik.androidmaster.utils.Util;

import java.util.ArrayList;

/**TabActivity类
 * 1：实现文件管理器左右的滚动效果
 * **/
public class TabsActivity extends TabActivity implements View.OnTouchListener,
		TabHost.OnTabChangeListener, TabsEventManager.OnTabEventClickListener {

	public final static int OUTSIDE_OPERATOR_NULL = -1;
	// 内部浏览器
	public final static int OUTSIDE_OPERATOR_PICK_FILE = 0;
	// 外部裁剪图片
	public final static int OUTSIDE_OPERATOR_CROP_IMG = 1;
	// 外部设为壁纸
	public final static int OUTSIDE_OPERATOR_PUT_WALLPAPER =2;
	// 外部打开文件目来
	public final static int AGINLE_CODE_PICK_DIRECTORY = 3;
	private static int s_ActionOperator = OUTSIDE_OPERATOR_NULL;

	/**当期Tab处在时的正常显示页面**/
	private static final int MESSAGE_SHOW_MAIN_VIEW = 0;
	/**刷新树视图**/
	private static final int MESSAGE_INIT_TREE_VIEW = 1;

	public static ArrayList<ADSInfo> ADSInfos;

	public static UserInfo userinfo;

	public final static String AGINLE_PICK_DIRECTORY_ACTION = "com.aginle.action.PICK_DIRECTORY";

	public static Activity s_tabsActivity;

	/**当前的浏览模式**/
	public static int s_BrowserMode = 0;

	public static boolean s_IsShowFile = false;

	private static Handler s_fileManageHandler;

	private static Handler s_categoryActHandler;

	private static Handler s_netDriveActHandler;

	private static Handler UserInfoHandler;

	public static String postAction;

	private MyHorizontalScrollView scrollView;

	private final String TAB1 = "category";

	private final String TAB2 = "fileManager";

	private final String TAB3 = "Share";

	private TextView tab1, tab2, tab3;

	public static TabHost tabHost;

	private ViewGroup treeDirLayout;

	/**
	 * These message codes stay distinct from the view messages 0 and 1 handled by the same
	 * handler.
	 */
	private static final int SIGN_ERRO = 20141218;
	private static final int UPDATEFORCED = 20141219;

	private View inditorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_activity);

		// 第一次注册这个注册提交到服务器；有啦userinfo的时候登陆我的用户信息
		boolean isregist = SharedPreferenceUtil.isRegist();
		// The first launch registers and then logs in from the registration thread; later launches
		// log in directly.
		if (isregist) {
			login();
		} else {
			regist();
		}
		s_tabsActivity = this;
		onValidationSign();

		// s_ActionOperator is set only here; onNewIntent replaces the intent but does not
		// recompute it.
		s_ActionOperator = getViewIntent();
		s_BrowserMode = SharedPreferenceUtil.getFileManagerBrowserMode();
		s_IsShowFile = SharedPreferenceUtil.getExtrasIsShowFile();

		// 判断SD卡状态
		if (!Util.warnIfNoExternalStorage())
			startActivity(new Intent(TabsActivity.this,
					NoSDCardActivity.class));

		tab1 = (TextView) findViewById(R.id.FileManager_TabsActivity_Tab1);
		tab2 = (TextView) findViewById(R.id.FileManager_TabsActivity_Tab2);
		tab3 = (TextView) findViewById(R.id.FileManager_TabsActivity_Tab3);
		tab1.setOnTouchListener(this);
		tab2.setOnTouchListener(this);
		tab3.setOnTouchListener(this);

		tabHost = getTabHost();
		// The tab host is exactly one screen wide, so the horizontal scroll view snaps between the
		// tree panel and the tab page; snapToScreen(1) shows the tab page.
		tabHost.setLayoutParams(new LinearLayout.LayoutParams(
				Constants.SCREEN_WIDTH, LinearLayout.LayoutParams.FILL_PARENT));
		tabHost.setOnTabChangedListener(this);
		// 添加一个标签以到分类到
		tabHost.addTab(tabHost
				.newTabSpec(TAB1)
				.setIndicator(getString(R.string.FileManager_TabActivity_Tab1))
				.setContent(new Intent(this, CategoryGroupTab.class)));
		// 添加一个标签到文件
		tabHost.addTab(tabHost
				.newTabSpec(TAB2)
				.setIndicator(getString(R.string.FileManager_TabActivity_Tab2))
				.setContent(new Intent(this, FileManagerActivity.class)));
		// 添加一个标签到共享
		tabHost.addTab(tabHost
				.newTabSpec(TAB3)
				.setIndicator(getString(R.string.FileManager_TabActivity_Tab3))
				.setContent(new Intent(this, NetDriveGroupActivity.class)));
		// 初始化跳转到上次关闭的页面
		int tabId = SharedPreferenceUtil.getExtraFileManagerLastCloseTab();
		// The saved value is the tab index stored in onPause, so the three addTab calls above must
		// keep this order: category 0, file manager 1, share 2.
		tabHost.setCurrentTab(tabId);
		treeDirLayout = (ViewGroup) findViewById(R.id.FileManager_TreeDir_ScrollView);
		// The tree panel is 0.625 of the screen width plus one pixel, e.g. 480 px gives 301.
		// onConfigurationChanged recomputes it for the current orientation.
		treeDirLayout.setLayoutParams(new LinearLayout.LayoutParams(
				(int) (Constants.SCREEN_WIDTH * 0.625 + 1),
				LinearLayout.LayoutParams.FILL_PARENT));
		// The tree view is added one second later through the handler, not inline; it is built
		// with s_tabsActivity, which is set above.
		tabsActivityHandler.sendEmptyMessageDelayed(MESSAGE_INIT_TREE_VIEW,
				1000);

		/**--提示语版块--**/
		if (SharedPreferenceUtil.getExtraFileManagerIsShowInditor()) {
			ViewStub inditorViewStub = (ViewStub) findViewById(R.id.FileManager_FirstIndicator_View);
			inditorView = inditorViewStub.inflate();
			inditorView.setOnClickListener(new View.OnClickListener() {
				
				// The empty listener makes the hint overlay clickable, so it takes the clicks
				// instead of the views beneath it.
				@Override
				public void onClick(View v) {
				}
			});
			inditorView.setVisibility(View.VISIBLE);
		}

		scrollView = (MyHorizontalScrollView) findViewById(R.id.FileManager_Scrollview);
		scrollView
				.setOnStateChangedListenter(new MyHorizontalScrollView.OnStateChangedListenter() {

					@Override
					public void onSnapToScreen(int tab) {
						// Snapping to screen 0 hides the first-run hint and saves the flag, so it
						// is shown only until the user first reaches the tree panel.
						if ((tab == 0) && (inditorView!=null)) {
							if(inditorView.getVisibility() == View.VISIBLE){
								inditorView.setVisibility(View.GONE);
								SharedPreferenceUtil
										.saveExtraFileManagerIsShowInditor(false);
							}
						}
					}

					@Override
					public void onMove(int left) {
					}
				});

		getRoot();
		TabsEventManager.getInstance().setTabEventListener(this);
		FileOperator.initDefaultImage();
		MountReceiver.sendUpdateBroadcastRepeat();
		FillCategoryData.getInstance(this).startThreadOnFree();
		tabsActivityHandler.obtainMessage(MESSAGE_SHOW_MAIN_VIEW)
				.sendToTarget();
		MusicManager.initSoundPool(this);
		new ADSReceiver(this).begin();
		new TimingUpApkReceiver(this).begin();
	}

	public void getRoot(){
		new Thread(){
			@Override
			public void run() {
				try {
					DeviceUtils.getRoot(TabsActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	Handler tabsActivityHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SHOW_MAIN_VIEW:
				findViewById(R.id.FileManager_Tabs).setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.VISIBLE);
				break;
			case MESSAGE_INIT_TREE_VIEW:
				TreeDirectoryView child = new TreeDirectoryView(s_tabsActivity);
				treeDirLayout.addView(child);
				break;
			case SIGN_ERRO:
				DialogUtils.showDownDialog(TabsActivity.this);
				break;
			case UPDATEFORCED:
				// userinfo is written by the login thread, so it is checked before use.
				if (userinfo != null)
					new UpdateForced(TabsActivity.this,
							userinfo.getUpDowndesc(), userinfo.getUpDownUrl())
							.checkUpdate();
				break;
			}
		}
	};

	/**判断当前是否为指定的tab**/
	private boolean isCurrentTag(String tag) {
		return tabHost.getCurrentTabTag().equals(tag);
	}

	/**根据当前启动文件管理器的Intent判断其页面显示**/
	private int getViewIntent() {
		Intent i = getIntent();
		String action = i.getAction();
		int value = OUTSIDE_OPERATOR_NULL;
		Bundle myExtras = getIntent().getExtras();
		if (myExtras != null) {
			myExtras.getString("crop");
		}

		if (Intent.ACTION_PICK.equals(action)
				|| Intent.ACTION_GET_CONTENT.equals(action)
				|| AGINLE_PICK_DIRECTORY_ACTION.equals(action)) {
			if (i.getExtras() != null
					&& "true".equals(i.getExtras().getString("crop"))
					&& "image/*".equals(i.getType())) {
				// myExtras is non-null here because the check above already required extras on the
				// same intent.
				if (myExtras.getBoolean("return-data")) {
					value = OUTSIDE_OPERATOR_CROP_IMG;
				} else if (myExtras.getBoolean("set_wallpaper")) {
					value = OUTSIDE_OPERATOR_PUT_WALLPAPER;
				} else {
					value = OUTSIDE_OPERATOR_PICK_FILE;
				}
			} else {
				value = OUTSIDE_OPERATOR_PICK_FILE;
			}

		} else {
			value = OUTSIDE_OPERATOR_NULL;
		}
		return value;
	}

	public static Intent getMainIntent() {
		// s_tabsActivity is set in onCreate and cleared in onDestroy, so this method and
		// finishForResult need a live activity.
		return s_tabsActivity.getIntent();
	}

	public static int getActionOperatorValue() {
		return s_ActionOperator;
	}

	public static void finishForResult(Intent intent) {
		s_tabsActivity.setResult(RESULT_OK, intent);
		s_tabsActivity.finish();
	}

	public static void setFileManagerActivityHandler(Handler handler) {
		s_fileManageHandler = handler;
	}

	public static void setCategoryActivityHandler(Handler handler) {
		s_categoryActHandler = handler;
	}

	public static void setNetDriveMainActivityHandler(Handler handler) {
		s_netDriveActHandler = handler;
	}

	public static void setUserInfoHandler(Handler handler) {
		UserInfoHandler = handler;
	}

	/**重写该方法 在onResume之前被激活来通知活动有新的意图过来 **/
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		Intent i = getIntent();
		onTabEvent(i);
	}
	
	@Override
	public void onTabEvent(Intent i) {
		// Only the first matching extra is handled, in this order. If the target tab's handler is
		// not registered yet, the tab still switches but no message is sent.
		if (i.hasExtra("extra.file.manager.open.path")) {
			// 显示文件管理tab
			if (!isCurrentTag(TAB2))
				tabHost.setCurrentTabByTag(TAB2);
			if (s_fileManageHandler != null) {
				String path = i
						.getStringExtra("extra.file.manager.open.path");
				Message message = s_fileManageHandler.obtainMessage();
				message.what = 0;
				message.obj = path;
				s_fileManageHandler.sendMessage(message);
			}
		} else if (i.hasExtra("extra.file.manager.open.cate")) {
			// 显示分类管理tab
			if (!isCurrentTag(TAB1))
				tabHost.setCurrentTabByTag(TAB1);
			int selectType = i.getIntExtra(
					"extra.file.manager.open.cate", -1);
			// -1 means no category was given, so the default category view opens instead of
			// sending OPEN_CATEGORY_CONTENT.
			if (selectType == -1) {
				// 打开默认
				CategoryGroupTab.openDefaultCategoryView();
			} else if (s_categoryActHandler != null) {
				Message message = new Message();
				message.what = CategoryActivity.OPEN_CATEGORY_CONTENT;
				message.arg1 = selectType;
				s_categoryActHandler.sendMessage(message);
			}
		} else if (i.hasExtra("extra.file.manager.open.netdrive")) {
			// 显示共享tab
			if (!isCurrentTag(TAB3))
				tabHost.setCurrentTabByTag(TAB3);
			int position = i.getIntExtra("extra.file.manager.open.netdrive",
					-1);
			// A missing or -1 position only switches to the share tab.
			if (s_netDriveActHandler != null && position != -1) {
				Message message = s_netDriveActHandler.obtainMessage();
				message.what = NetDriveMainActivity.START_NET_FILE_ACTIVITY;
				message.arg1 = position;
				s_netDriveActHandler.sendMessage(message);
			}
		} else if (i.hasExtra("extra.file.manager.show.sdcard")) {
			// 显示文件管理tab
			if (!isCurrentTag(TAB2))
				tabHost.setCurrentTabByTag(TAB2);

		} else if (i.getBooleanExtra(
				"extra.file.manager.ftp.notification", false)) {
			if (!isCurrentTag(TAB3))
				tabHost.setCurrentTabByTag(TAB3);

		} else if (i.hasExtra("extra.file.manager.change.tab2.text")) {
			String tab2Str = i
					.getStringExtra("extra.file.manager.change.tab2.text");
			tab2.setText(tab2Str);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();
		// The screen size is stored in Constants, which the layout widths here are computed from.
		Constants.SCREEN_WIDTH = display.getWidth();
		Constants.SCREEN_HEIGHT = display.getHeight();
		int leftWidth = Constants.SCREEN_WIDTH;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			leftWidth = (int) (Constants.SCREEN_WIDTH * .375 + 1);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			leftWidth = (int) (Constants.SCREEN_WIDTH * .625 + 1);
		}
		this.findViewById(R.id.FileManager_TreeDir_ScrollView)
				.setLayoutParams(
						new LinearLayout.LayoutParams(leftWidth,
								LinearLayout.LayoutParams.FILL_PARENT));
		tabHost.setLayoutParams(new LinearLayout.LayoutParams(
				Constants.SCREEN_WIDTH, LinearLayout.LayoutParams.FILL_PARENT));
		tabHost.requestLayout();
		// Outside tree mode the view snaps back to the tab page after the resize.
		if (!scrollView.isTreeMode())
			scrollView.snapToScreen(1);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.FileManager_TabsActivity_Tab1:
			scrollView.snapToScreen(1);
			if (isCurrentTag(TAB1)) {
				CategoryGroupTab.openDefaultCategoryView();
			} else {
				tabHost.setCurrentTabByTag(TAB1);
			}
			break;
		case R.id.FileManager_TabsActivity_Tab2:
			scrollView.snapToScreen(1);
			
			if (isCurrentTag(TAB2)) {
				s_fileManageHandler
						.sendEmptyMessage(1);
			} else {
				tabHost.setCurrentTabByTag(TAB2);
			}
			break;
		case R.id.FileManager_TabsActivity_Tab3:
			scrollView.snapToScreen(1);
			if (isCurrentTag(TAB3)) {
				// 跳回关闭的界面
			NetDriveGroupActivity.startActivity(NetDriveMainActivity.class, "NetDriveMainActivity");	
			} else {
				tabHost.setCurrentTabByTag(TAB3);
			}
			break;
		}
		return false;
	}

	@Override
	public void onTabChanged(String tabId) {
		if (TAB1.equals(tabId)) {
			tab1.setTextAppearance(this, R.style.Tab_Text_Select);
			tab2.setTextAppearance(this, R.style.Tab_Text);
			tab3.setTextAppearance(this, R.style.Tab_Text);
			tab1.setBackgroundResource(R.drawable.file_manager_tabs_selected);
			tab2.setBackgroundResource(0);
			tab3.setBackgroundResource(0);
		} else if (TAB2.equals(tabId)) {
			tab1.setTextAppearance(this, R.style.Tab_Text);
			tab2.setTextAppearance(this, R.style.Tab_Text_Select);
			tab3.setTextAppearance(this, R.style.Tab_Text);
			tab2.setBackgroundResource(R.drawable.file_manager_tabs_selected);
			tab1.setBackgroundResource(0);
			tab3.setBackgroundResource(0);
		} else if (TAB3.equals(tabId)) {
			tab1.setBackgroundResource(0);
			tab2.setBackgroundResource(0);
			tab3.setBackgroundResource(R.drawable.file_manager_tabs_selected);
			tab1.setTextAppearance(this, R.style.Tab_Text);
			tab2.setTextAppearance(this, R.style.Tab_Text);
			tab3.setTextAppearance(this, R.style.Tab_Text_Select);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferenceUtil
				.saveExtraFileManagerLastCloseTab(tabHost.getCurrentTab());
	}

	@Override
	protected void onDestroy() {
		// Only the file manager handler and the activity reference are cleared here; the process
		// exits at the end of this method.
		s_fileManageHandler = null;
		s_tabsActivity = null;
		FileOperator.recycleDefaultImage();
		DatabaseAdapter.close();
		MusicManager.release();
		UDPThreadHelper.newInstance().noticeOffline();
		UDPThreadHelper.newInstance().disconnectSocket();
		// The Wi-Fi hotspot is closed only when this device is acting as the server.
		if (MyWifiManager.myStatus == MyWifiManager.STATUS_SERVER)
			MyWifiManager.getInstance().closeWifiAp();
		super.onDestroy();
		System.gc();
		// Ends the whole process, so every static field here (handlers, userinfo, ADSInfos,
		// exitTime) is gone on the next launch; all cleanup must come before this line.
		System.exit(0);
	}

	public static long exitTime;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back must be pressed twice within 2000 ms to exit. exitTime starts at 0, so the
			// first press always shows the toast and records the time.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(),getString(R.string.Warn_exit), Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
				return true;
			} else {
				System.gc();
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key event is handed to the activity of the selected tab, and the super dispatch is
		// not called here, so this activity's own key handling does not run on this path;
		// returning false reports the event as not consumed.
		getCurrentActivity().dispatchKeyEvent(event);
		return false;
	}

	/**签名检测是否合法**/
	protected void onValidationSign() {
		if (HttpManager.isNetworkAvailable(this))
			new Thread() {
				@Override
				public void run() {
					if (!DeviceUtils.onValidationSign()) {
						tabsActivityHandler.sendEmptyMessage(SIGN_ERRO);
					}
				}
			}.start();
	}

	/**
	 * Runs off the main thread; results reach the UI only through tabsActivityHandler, and any
	 * exception ends the attempt with just a log line.
	 */
	public void login() {
		new Thread() {
			@Override
			public void run() {
				try {
					String uid = SharedPreferenceUtil.getFastUuid();
					String psd = SharedPreferenceUtil.getFastPsd();
					String result;
					if (uid != null && uid.length() > 0 && psd != null
							&& psd.length() > 0) {
						result = Login.login(uid, psd,
								DeviceUtils.getVersionCode(TabsActivity.this),
								getPackageName());
						// An empty server reply falls back to the last cached user info; a
						// non-empty reply replaces the cache.
						if (TextUtils.isEmpty(result)) {
							// 返回结果为空，从手机看是否保存了最新的用户信息
							result = SharedPreferenceUtil.getUserInfo();
						} else {
							SharedPreferenceUtil.saveUserInfo(result);
						}
						userinfo = PaseUtil.ParseUserInfo(result);
					}

					if (userinfo != null) {
						// Update status 2 triggers the forced-update check on the main thread.
						if (userinfo.getUpdateStatus() == 2) {
							tabsActivityHandler
									.sendEmptyMessage(UPDATEFORCED);
						}

						Log.e("我的积分是", userinfo.getAccu() + "");

						// Ads are fetched only when the points balance is zero or below.
						if (userinfo.getAccu() <= 0) {
							result = GetResult.getADS(userinfo.getUid());
							ADSInfos = PaseUtil.ParseADSInfo(result);
						}

						// The server device id replaces the local one only when the server id is
						// above 100 and the local id is 100 or below.
						if (userinfo.getDid() > 100
								&& DeviceUtils
										.getDeviceId(TabsActivity.this) <= 100) {
							DeviceUtils
									.saveDeviceId(TabsActivity.this,
											userinfo.getDid(), true);
						}

						SharedPreferenceUtil.Saveispoints(userinfo.getAccu());
					}
				} catch (Exception e) {
					Log.i("login", "登录失败");
				}
			}
		}.start();
	}

	public void regist() {
		new Thread() {
			@Override
			public void run() {
				try {
					UserInfo registuserinfo = PaseUtil.ParseRegist(Login
							.getFastUuid());
					// The registered flag and credentials are saved before login() runs, because
					// login() reads the credentials from preferences; login() starts its own
					// thread.
					if (registuserinfo != null) {
						// 保存注册
						SharedPreferenceUtil.SaveisRegist();
						// 保存用户名密码
						SharedPreferenceUtil.saveFastUuid(
								registuserinfo.getUid(),
								registuserinfo.getPwd());

						login();
					}
				} catch (Exception e) {
					Log.i("regist", "注册失败");
				}
			}
		}.start();
	}
}
