/*
 * Lists the user-installed apps and lets the user pick apps to uninstall or to move between
 * internal storage and the SD card. On every resume a background thread scans the installed
 * packages and fills three adapters: one sectioned install list and two move lists. It then posts
 * a message to the main-thread handler, which binds the adapters, writes the counts and dismisses
 * the loading dialog. Item clicks toggle a chosen flag on the list element and record its package
 * name in one of three position-keyed maps; each toggle sends a handler message that rewrites the
 * matching action label with the selection count. The action buttons walk a map, while the header
 * tabs and the two sub-list buttons only switch visibility, colours and backgrounds.
 */
package com.pelravik.androidmaster.softwaremamager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.softwaremamager.methods.SoftWareContentListElement;
import com.pelravik.androidmaster.softwaremamager.methods.SoftWareListElement;
import com.pelravik.androidmaster.softwaremamager.methods.SoftWareManagerUtile;
import com.pelravik.androidmaster.softwaremamager.methods.SoftWareMoveContentListElement;
import com.pelravik.androidmaster.softwaremamager.methods.SoftWareSectionListElement;
import com.pelravik.androidmaster.systemoptimization.utils.PackageUtil;
import com.pelravik.androidmaster.systemoptimization.utils.SystemProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The three adapter fields are replaced on every onResume by the loader thread, so the lists keep
 * showing the previous adapters until the refresh message binds the new ones.
 */
public class SoftWareManagerActivity extends Activity {

	/**
	 * Header tabs; the active tab is marked by its pressed background and white text, the inactive
	 * one by black text.
	 */
	private TextView mSoftWareUnintallBtn;
	private TextView mSoftWareMoveBtn;
	// 隐藏组件
	private TextView mSoftWareMoveToSD;
	private TextView mSoftWareMoveToPhone;
	private LinearLayout mSoftWareListLayout;
	private LinearLayout mSoftWareMoveListLayout;
	// 卸载组件
	private TextView mSoftWareExecuteUninstall;
	/**
	 * Shows the count taken from the refresh bundle, which is the sum of the two move lists.
	 */
	private TextView mSoftWareTatalNumber;
	private ListView mSoftWareList;
	private FrameLayout mSoftList_section;

	/**
	 * Sectioned install list: phone header, phone apps, SD header, SD apps; the headers occupy
	 * adapter positions too.
	 */
	mySoftListAdapter mysoftListAdapter;

	/**
	 * Message codes handled by myhandler: one full refresh, then one label update per selection
	 * map.
	 */
	private static final int MSG_REFERSHSOFT_LIST = 0;
	private static final int MSG_CHOOSE_SOFTNUMBER = 1;
	private static final int MSG_CHOOSE_SD_MOVETO_PHONE = 2;
	private static final int MSG_CHOOSE_PHONE_MOVETO_SD = 3;

	/**
	 * Keys of the map built by getPhoneInstalledSoftWareInfo; all four are always present, each
	 * mapped to a possibly empty list.
	 */
	private static final String INSTALLDIRTO_PHONE = "installDirTo_Phone";
	private static final String INSTALLDIRTO_SD = "installDirTo_SD";
	private static final String MOVE_SOFTWARE_INSTALLDIRTO_SD = "move_software_installDirTo_SD"; // 手机移动到SD软件
	private static final String MOVE_SOFTWARE_INSTALLDIRTO_PHONE = "move_software_installDirTo_Phone"; // SD移动到手机软件

	/**
	 * Bundle keys for MSG_REFERSHSOFT_LIST; the two move counts travel as strings, the total as an
	 * int.
	 */
	private static final String SOFTTO_COUNT = "soft_count";

	private static final String MOVE_SOFTTO_SD_COUNT = "move_soft_sd_count";
	private static final String MOVE_SOFTTO_PHONE_COUNT = "move_soft_phone_count";

	/**
	 * Shown in onResume before the loader starts and dismissed by the refresh message.
	 */
	SystemProgressDialog systemDialog;
	/**
	 * Number of app rows under the phone header, written by the loader thread; with 3 phone apps
	 * the rows are positions 1 to 3 and the SD header sits at 4. It is only assigned when the
	 * phone list is non-empty.
	 */
	private int phoneSoftCount = 0; // 手机原始软件数量
	private int SDSoftCount = 0; // SD原始软件数量

	/**
	 * Key is the row position in mSoftWareList and value is the package name, so clicking the same
	 * row twice removes exactly what it added.
	 */
	private Map<Integer, String> UnintallSoftMap; // 记录卸载程序包名

	/**
	 * Keyed by row position in mSoftWareMoveToSDList, which has no headers.
	 */
	private Map<Integer, String> PhoneMoveToSDSoftMap; // 手机移动到SD程序包名

	/**
	 * Keyed by row position in mSoftWareMoveToPhoneList, which has no headers.
	 */
	private Map<Integer, String> SDMoveToPhoneSoftMap; // SD移动到手机程序包名

	private LinearLayout mSoftWareUnintallMessageLayout;
	private LinearLayout mSoftWareMoveMessageLayout;

	private TextView mSoftWareMovePhoneBtn, mSoftWareMoveSDBtn;

	private ListView mSoftWareMoveToPhoneList, mSoftWareMoveToSDList;

	mySoftListAdapter mSoftWareMoveToPhoneListAdapter;

	mySoftListAdapter mSoftWareMoveToSDListAdapter;

	private TextView mSoftWareMoveToPhoneMsg, mSoftWareMoveToSDMsg;

	/**
	 * Only views and empty maps are prepared here; the package scan runs from onResume so it
	 * repeats on every return to the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.softwaremanager_activity);
		// The maps must exist before onResume clears them and before any click can write to them.
		UnintallSoftMap = new HashMap<Integer, String>();
		PhoneMoveToSDSoftMap = new HashMap<Integer, String>();
		SDMoveToPhoneSoftMap = new HashMap<Integer, String>();
		initUI();
	}

	/**
	 * Each clickable view gets its own ClickEnvent, which dispatches on the view id, so the
	 * instances behave the same.
	 */
	private void initUI() {
		mSoftWareUnintallBtn = (TextView) this
				.findViewById(R.id.softwareManager_software_uninstall);
		mSoftWareUnintallBtn.setOnClickListener(new ClickEnvent());
		mSoftWareMoveBtn = (TextView) this
				.findViewById(R.id.softwareManager_software_move);
		mSoftWareMoveBtn.setOnClickListener(new ClickEnvent());
		mSoftWareMoveToSD = (TextView) this
				.findViewById(R.id.softwareManager_software_moveToSD);
		mSoftWareMoveToSD.setOnClickListener(new ClickEnvent());
		mSoftWareMoveToPhone = (TextView) this
				.findViewById(R.id.softwareManager_software_moveToPhone);
		mSoftWareMoveToPhone.setOnClickListener(new ClickEnvent());
		mSoftWareMoveListLayout = (LinearLayout) this
				.findViewById(R.id.softwareManager_moveSoftware_layout);
		mSoftWareListLayout = (LinearLayout) this
				.findViewById(R.id.softwareManager_software_layout);
		mSoftWareExecuteUninstall = (TextView) this
				.findViewById(R.id.softwareManager_software_executeUninstall);
		mSoftWareExecuteUninstall.setOnClickListener(new ClickEnvent());
		mSoftWareTatalNumber = (TextView) this
				.findViewById(R.id.softwareManager_tatalNumberMsg1);
		mSoftWareList = (ListView) this
				.findViewById(R.id.softwareManager_sostware_list);
		mSoftWareList.setOnItemClickListener(mSoftWareListOnItemClickListener);
		mSoftList_section = (FrameLayout) this
				.findViewById(R.id.softwareManager_sostware_phoneSoft_section);

		mSoftWareMovePhoneBtn = (TextView) this
				.findViewById(R.id.softwareManager_moveSoftware_phone_Btn);
		mSoftWareMovePhoneBtn.setOnClickListener(new ClickEnvent());
		mSoftWareMoveSDBtn = (TextView) this
				.findViewById(R.id.softwareManager_moveSoftware_SD_Btn);
		mSoftWareMoveSDBtn.setOnClickListener(new ClickEnvent());

		mSoftWareMoveToSDMsg = (TextView) findViewById(R.id.softwareManager_MoveToSD_Msg);

		mSoftWareMoveToPhoneMsg = (TextView) findViewById(R.id.softwareManager_MoveToPhone_Msg);

		mSoftWareMoveToPhoneList = (ListView) findViewById(R.id.softwareManager_software_SDMoveToPhonelist);

		mSoftWareMoveToPhoneList
				.setOnItemClickListener(mSoftWareMoveToPhoneListOnItemClickListener);

		mSoftWareMoveToSDList = (ListView) findViewById(R.id.softwareManager_software_phoneMoveToSDlist);
		mSoftWareMoveToSDList
				.setOnItemClickListener(mSoftWareMoveToSDListOnItemClickListener);

		mSoftWareUnintallMessageLayout = (LinearLayout) findViewById(R.id.softwareManager_uninstall_msglayout);

		mSoftWareMoveMessageLayout = (LinearLayout) findViewById(R.id.softwareManager_move_msglayout);

		// 移动软件控件隐藏
		mSoftWareMoveListLayout.setVisibility(View.GONE);
		// Start state: uninstall tab shown, move tab widgets hidden.
		mSoftWareMoveToSD.setVisibility(View.GONE);
		mSoftWareMoveToPhone.setVisibility(View.GONE);
		mSoftWareMoveToPhoneList.setVisibility(View.GONE);
		// The phone-to-SD message is the visible one, matching the phone sub-button being
		// highlighted and the SD-to-phone list hidden.
		mSoftWareMoveToPhoneMsg.setVisibility(View.VISIBLE);
		mSoftWareMoveToSDMsg.setVisibility(View.GONE);
		mSoftWareMoveBtn.setTextColor(Color.BLACK);
		mSoftWareUnintallBtn.setTextColor(Color.WHITE);

		mSoftWareMovePhoneBtn.setTextColor(Color.BLUE);
		mSoftWareMoveSDBtn.setTextColor(Color.BLACK);

		mSoftWareUnintallBtn
				.setBackgroundResource(R.drawable.software_btn_header_left_pressed);
	}

	/**
	 * Created while the activity is constructed on the main thread, so it runs on the main looper;
	 * the loader thread uses it to get its results back to the views.
	 */
	private Handler myhandler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			// Runs once per loader pass: binds the new adapters, then fills the two move messages.
			case MSG_REFERSHSOFT_LIST: {

				Bundle bundle = msg.getData();

				String phoneCount = bundle.getString(MOVE_SOFTTO_PHONE_COUNT);
				// Only the SD-side text gets the literal suffix; the phone-side text is the bare
				// number.
				String SDCount = bundle.getString(MOVE_SOFTTO_SD_COUNT) + "款";

				int count = bundle.getInt(SOFTTO_COUNT);
				refreshSoftWareList(count);

				mSoftWareMoveToPhoneMsg.setText(phoneCount
						+ getString(R.string.softwareManager_software_moveToSD_Str));

				mSoftWareMoveToSDMsg.setText(getString(R.string.softwareManager_software_moveToPhone_Str)+SDCount);

				// Closes the dialog opened in onResume, so the screen stays behind it until this
				// message arrives.
				systemDialog.dismiss();
				break;
			}
			// Rewrites the uninstall label from the map size: with 2 selected rows it is the base
			// text plus "2"; with 0, as after onResume clears the map, it is the base text alone.
			case MSG_CHOOSE_SOFTNUMBER:

				int tatalChoose = UnintallSoftMap.size();

				if (tatalChoose > 0) {
					mSoftWareExecuteUninstall.setText(getString(R.string.software_fastuninstall_Str)
							+ tatalChoose);
				} else {
					mSoftWareExecuteUninstall.setText(getString(R.string.software_fastuninstall_Str));
				}

				break;

			// Same label rule for the SD-to-phone action, driven by SDMoveToPhoneSoftMap.
			case MSG_CHOOSE_SD_MOVETO_PHONE:

				int phoneMap = SDMoveToPhoneSoftMap.size();

				if (phoneMap > 0) {
					mSoftWareMoveToPhone.setText(getString(R.string.software_moveToPhone_Str)
							+ phoneMap);
				} else {
					mSoftWareMoveToPhone.setText(getString(R.string.software_moveToPhone_Str));
				}

				break;
			// Same label rule for the phone-to-SD action, driven by PhoneMoveToSDSoftMap.
			case MSG_CHOOSE_PHONE_MOVETO_SD:

				int sdMap = PhoneMoveToSDSoftMap.size();

				if (sdMap > 0) {
					mSoftWareMoveToSD.setText(getString(R.string.software_moveToSD_Str)
							+ sdMap);
				} else {
					mSoftWareMoveToSD.setText(getString(R.string.software_moveToSD_Str));
				}
				break;
			default: {
				break;
			}
			}
			// Returning false lets Handler fall through to its own handleMessage, which does
			// nothing for this plain Handler.
			return false;
		}
	});

	/**
	 * Toggles selection of one install-list row and keeps the element flag, the radio button and
	 * UnintallSoftMap in step.
	 */
	private AdapterView.OnItemClickListener mSoftWareListOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Section headers carry this view id, so clicking them only logs and never touches the
			// map.
			if (view.getId() == SoftWareSectionListElement.ELEMENTVIEW_ID) {
				System.out.println("分隔栏...");
			} else {
				// The row view is cast to LinearLayout and its child at index 2 to RadioButton; a
				// change to the row layout order would break this cast.
				LinearLayout list_item_layout = (LinearLayout) view;
				RadioButton mRadioButton = (RadioButton) list_item_layout
						.getChildAt(2);
				SoftWareContentListElement softelement = (SoftWareContentListElement) mysoftListAdapter
						.getItem(position);

				// The element's flag decides the toggle direction, and the radio button is set to
				// match it.
				boolean chosen = softelement.isChooseed();

				if (chosen) {
					mRadioButton.setChecked(false);
					UnintallSoftMap.remove(position);
					softelement.setChooseed(false);
				} else {
					mRadioButton.setChecked(true);
					UnintallSoftMap
							.put(position, softelement.getAppPackage());
					softelement.setChooseed(true);
				}
				// The label update is queued on the handler and runs after this click returns.
				myhandler.sendEmptyMessage(MSG_CHOOSE_SOFTNUMBER);
			}
		}
	};
	private AbsListView.OnScrollListener mSoftWareListOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (firstVisibleItem == (1) || firstVisibleItem == (phoneSoftCount - 1)) { // 如果上一个item是section
				// header

				mSoftList_section.setVisibility(View.VISIBLE);
				View v1 = mysoftListAdapter.getView(0, null, mSoftList_section);
				mSoftList_section.addView(v1);
			} else {
				if (firstVisibleItem == (phoneSoftCount)) { // 如果当前可见的item是section header

				} else if (firstVisibleItem == (phoneSoftCount + 1)) { // 第一次出现的section出现时进行特殊处理
					mSoftList_section.setVisibility(View.VISIBLE);
					View v1 = mysoftListAdapter.getView(phoneSoftCount + 1,
							null, mSoftList_section);
					mSoftList_section.removeViewAt(0);
					mSoftList_section.addView(v1);
				}
			}
		}
	};

	/**
	 * Same toggle pattern for the SD-to-phone list; with no headers each position is an app row.
	 */
	private AdapterView.OnItemClickListener mSoftWareMoveToPhoneListOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			LinearLayout list_item_layout = (LinearLayout) view;
			RadioButton mRadioButton = (RadioButton) list_item_layout
					.getChildAt(2);
			SoftWareMoveContentListElement moveSoftList = (SoftWareMoveContentListElement) mSoftWareMoveToPhoneListAdapter
					.getItem(position);

			boolean chosen = moveSoftList.isChooseed();

			if (chosen) {
				mRadioButton.setChecked(false);
				SDMoveToPhoneSoftMap.remove(position);
				moveSoftList.setChooseed(false);
			} else {

				mRadioButton.setChecked(true);
				SDMoveToPhoneSoftMap.put(position,
						moveSoftList.getAppPackage());
				moveSoftList.setChooseed(true);

			}

			myhandler.sendEmptyMessage(MSG_CHOOSE_SD_MOVETO_PHONE);

		}
	};

	/**
	 * Same toggle pattern for the phone-to-SD list, recording into PhoneMoveToSDSoftMap.
	 */
	private AdapterView.OnItemClickListener mSoftWareMoveToSDListOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			LinearLayout list_item_layout = (LinearLayout) view;

			RadioButton mRadioButton = (RadioButton) list_item_layout
					.getChildAt(2);
			SoftWareMoveContentListElement moveSoftList = (SoftWareMoveContentListElement) mSoftWareMoveToSDListAdapter
					.getItem(position);

			boolean chosen = moveSoftList.isChooseed();

			if (chosen) {
				mRadioButton.setChecked(false);
				PhoneMoveToSDSoftMap.remove(position);
				moveSoftList.setChooseed(false);
			} else {

				mRadioButton.setChecked(true);
				PhoneMoveToSDSoftMap.put(position,
						moveSoftList.getAppPackage());
				moveSoftList.setChooseed(true);

			}

			myhandler.sendEmptyMessage(MSG_CHOOSE_PHONE_MOVETO_SD);
		}
	};

	/**
	 * 刷新列表数据
	 */

	private void refreshSoftWareList(int count) {
		// Runs on the main thread through the refresh message, binding the adapters the loader
		// thread just filled.
		mSoftWareList.setAdapter(mysoftListAdapter);
		mSoftWareList.invalidate();
		mysoftListAdapter.notifyDataSetChanged();

		// Concatenating with "" turns the int into text; passing a bare int to setText would be
		// read as a string resource id.
		mSoftWareTatalNumber.setText(count + "");

		mSoftWareMoveToPhoneList
				.setAdapter(mSoftWareMoveToPhoneListAdapter);
		mSoftWareMoveToPhoneList.invalidate();

		mSoftWareMoveToPhoneListAdapter.notifyDataSetChanged();

		mSoftWareMoveToSDList.setAdapter(mSoftWareMoveToSDListAdapter);
		mSoftWareMoveToSDList.invalidate();
		mSoftWareMoveToSDListAdapter.notifyDataSetChanged();
	}

	/**
	 * 显示所有安装软件
	 */
	private void initThread() {
		// Each call builds fresh adapters, so earlier rows and chosen flags are discarded and
		// every selection starts cleared.
		new Thread() {
			public void run() {
				try {

					mysoftListAdapter = new mySoftListAdapter(
							SoftWareManagerActivity.this);

					mSoftWareMoveToPhoneListAdapter = new mySoftListAdapter(
							SoftWareManagerActivity.this);

					mSoftWareMoveToSDListAdapter = new mySoftListAdapter(
							SoftWareManagerActivity.this);
					// All four keys are always present, so the get calls below never return null.
					Map<String, List<SoftWareListElement>> softMap = getPhoneInstalledSoftWareInfo();
					List<SoftWareListElement> inPhone = softMap
							.get(INSTALLDIRTO_PHONE);
					// A header is added only for a non-empty group; with 3 phone apps and 2 SD
					// apps the positions are 0 header, 1 to 3 phone apps, 4 header, 5 to 6 SD
					// apps.
					if (inPhone.size() > 0) {
						// The header's memory figure comes from SoftWareManagerUtile and is stored
						// on the header element.
						int phoneRom = SoftWareManagerUtile.getPhoneUseROM();
						mysoftListAdapter.addSectionHeaderItem("手机内存",
								phoneRom);
						mysoftListAdapter.addList(inPhone);
						phoneSoftCount = inPhone.size();
					}
					List<SoftWareListElement> moveToPhoneSoftMap = softMap
							.get(MOVE_SOFTWARE_INSTALLDIRTO_PHONE);
					if (moveToPhoneSoftMap.size() > 0) {
						mSoftWareMoveToPhoneListAdapter.addList(moveToPhoneSoftMap);
					}
					List<SoftWareListElement> inSD = softMap
							.get(INSTALLDIRTO_SD);
					if (inSD.size() > 0) {
						int sdrom = SoftWareManagerUtile.getSDUseROM();
						mysoftListAdapter.addSectionHeaderItem("手机存储卡",
								sdrom);
						mysoftListAdapter.addList(inSD);
						SDSoftCount = inSD.size();
					}
					List<SoftWareListElement> moveToSDsoftMap = softMap
							.get(MOVE_SOFTWARE_INSTALLDIRTO_SD);

					if (moveToSDsoftMap.size() > 0) {
						mSoftWareMoveToSDListAdapter.addList(moveToSDsoftMap);
					}

					Message msg = new Message();
					msg.what = MSG_REFERSHSOFT_LIST;
					Bundle bundle = new Bundle();

					// The phone-count key carries the size of the phone-to-SD list and the
					// SD-count key the SD-to-phone list; the total is their sum, e.g. 4 and 2 give
					// 6.
					bundle.putString(MOVE_SOFTTO_PHONE_COUNT, ""
							+ moveToSDsoftMap.size());
					bundle.putString(MOVE_SOFTTO_SD_COUNT, ""
							+ moveToPhoneSoftMap.size());
					bundle.putInt(SOFTTO_COUNT, moveToSDsoftMap.size()
							+ moveToPhoneSoftMap.size());

					msg.setData(bundle);
					// Hands the results to the main thread; the view work happens in the handler,
					// not on this thread.
					myhandler.sendMessage(msg);
					super.run();
				} catch (Exception e) {

					// If anything above throws, no refresh message is sent and the loading dialog
					// stays open.
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Called on the loader thread; it sorts every installed package into four lists: two install
	 * lists and two move lists.
	 */
	public Map<String, List<SoftWareListElement>> getPhoneInstalledSoftWareInfo() {

		Map<String, List<SoftWareListElement>> softMap = new HashMap<String, List<SoftWareListElement>>();

		List<SoftWareListElement> SoftWareListPhone = new ArrayList<SoftWareListElement>(); // 手机内存安装软件信息

		List<SoftWareListElement> SoftWareListSD = new ArrayList<SoftWareListElement>(); // 手机存储设备安装软件信息
		List<SoftWareListElement> softPhoneMoveSDList = new ArrayList<SoftWareListElement>(); // 手机移动到SD
		List<SoftWareListElement> softSDMovePhoneList = new ArrayList<SoftWareListElement>(); // SD移动到手机
		// 得到程序包
		List<PackageInfo> packageInfoList = getPackageManager()
				.getInstalledPackages(0);

		// Three separate elements per package keep the chosen flags of the install list and the
		// two move lists independent.
		for (PackageInfo info : packageInfoList) {
			SoftWareContentListElement wareinfo = new SoftWareContentListElement();

			SoftWareMoveContentListElement PhonemoveToSDWareInfo = new SoftWareMoveContentListElement();

			SoftWareMoveContentListElement SDMoveToPhoneWareInfo = new SoftWareMoveContentListElement();

			// 跳过本程序
			if (!info.packageName.equals(getApplicationInfo().packageName)) {
				// The current app's own package is skipped, so it never appears in any list.
				wareinfo.setAppPackage(info.packageName);
				PhonemoveToSDWareInfo.setAppPackage(info.packageName);
				SDMoveToPhoneWareInfo.setAppPackage(info.packageName);
				wareinfo.setAppVersion(info.versionName);
				PhonemoveToSDWareInfo.setAppVersion(info.versionName);
				SDMoveToPhoneWareInfo.setAppVersion(info.versionName);

				// Packages for which PackageUtil.isOsAppProcessInfo is true are dropped from all
				// lists.
				ApplicationInfo app = info.applicationInfo;
				// 判断是否系统进程
				if (!PackageUtil.isOsAppProcessInfo(app)) {
					String appName = app.loadLabel(getPackageManager())
							.toString();
					Drawable icon = app.loadIcon(getPackageManager());
					// Size is the length of the APK at publicSourceDir, cast from long to int
					// before formatting.
					String dir = app.publicSourceDir;
					int size = (int) new File(dir).length();
					new Date(new File(dir).lastModified())
							.toGMTString();
					// The same formatted size, name and icon are copied onto all three elements.
					wareinfo.setAppVolume(PackageUtil.formatFileSize(size));

					PhonemoveToSDWareInfo.setAppVolume(PackageUtil
							.formatFileSize(size));

					SDMoveToPhoneWareInfo.setAppVolume(PackageUtil
							.formatFileSize(size));

					wareinfo.setAppName(appName);

					PhonemoveToSDWareInfo.setAppName(appName);
					SDMoveToPhoneWareInfo.setAppName(appName);
					wareinfo.setAppIcon(icon);
					PhonemoveToSDWareInfo.setAppIcon(icon);
					SDMoveToPhoneWareInfo.setAppIcon(icon);

					// 按安装位置（手机或SD）分组
					if (PackageUtil.isSoftInstllSDorPhone(app) == 0) {
						// 装载程序进SoftWareListPhone,
						SoftWareListPhone.add(wareinfo);
						// A result of 0 from PackageUtil.isSoftInstllSDorPhone files the app under
						// phone storage; any other value files it under SD. Each app therefore
						// lands in one install list and one move list.
						softPhoneMoveSDList.add(PhonemoveToSDWareInfo);
					} else {
						// 装载程序进SoftWareListSD
						SoftWareListSD.add(wareinfo);
						softSDMovePhoneList.add(SDMoveToPhoneWareInfo);
					}

				}
			}
		}

		// The keys here must match the ones read in initThread.
		softMap.put(INSTALLDIRTO_PHONE, SoftWareListPhone);
		softMap.put(INSTALLDIRTO_SD, SoftWareListSD);
		softMap.put(MOVE_SOFTWARE_INSTALLDIRTO_SD, softPhoneMoveSDList);
		softMap.put(MOVE_SOFTWARE_INSTALLDIRTO_PHONE, softSDMovePhoneList);
		return softMap;
	}

	/**
	 * 卸载
	 */

	private void UninstallProgram() {

		// Walks the map in HashMap order, not in list order.
		Iterator<Entry<Integer, String>> ite = UnintallSoftMap.entrySet()
				.iterator();

		while (ite.hasNext()) {

			Entry<Integer, String> entry = ite.next();

			String pkgName = entry.getValue().toString();

			// Repeats the own-package exclusion even though the scan already leaves this app out.
			if (!pkgName.equals(getApplication().getPackageName())) { // 禁止卸载自己
				Uri packageURI = Uri.parse("package:" + pkgName);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
						packageURI);
				// One system delete request per selected package, launched back to back; the map
				// stays filled until the next onResume clears it.
				startActivity(uninstallIntent);
			}
		}
	}

	/**
	 * 移动到手机
	 */
	private void SoftWareMoveToPhone() {

		// Both move directions are gated on PackageUtil.checkSDCard; without a card only a toast
		// is shown.
		if (PackageUtil.checkSDCard()) {
			
			Iterator<Entry<Integer, String>> ite = SDMoveToPhoneSoftMap
					.entrySet().iterator();

			while (ite.hasNext()) {

				Entry<Integer, String> entry = ite.next();

				String packAgeName = entry.getValue();

				// Each selected package name is passed to PackageUtil.showInstalledAppDetails;
				// nothing here waits for a result.
				PackageUtil.showInstalledAppDetails(getApplicationContext(),
						packAgeName);
			}
		} else {
			// Shown instead of any per-package action when the SD check fails.
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.softwareManager_software_moveError_Str),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 移动到SD
	 */
	private void SoftWareMoveToSD() {
		// Mirrors SoftWareMoveToPhone, but walks the phone-to-SD selections.
		if (PackageUtil.checkSDCard()) {
			
			Iterator<Entry<Integer, String>> ite = PhoneMoveToSDSoftMap
					.entrySet().iterator();

			while (ite.hasNext()) {

				Entry<Integer, String> entry = ite.next();

				String packAgeName = entry.getValue();
				 // The call is the same as in SoftWareMoveToPhone; only the source map differs.
				 PackageUtil.showInstalledAppDetails(getApplicationContext(), packAgeName);
			}
		} else {
			// Same failure toast text as the other direction.
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.softwareManager_software_moveError_Str),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		// The dialog must exist before the loader thread starts, because the refresh message
		// dismisses it.
		systemDialog = SystemProgressDialog.show(this,getString(R.string.system_lodingDialog_Str));
		initThread();
		// Maps are cleared because the loader rebuilds unchosen adapters, and the old positions
		// would no longer match those rows.
		PhoneMoveToSDSoftMap.clear();
		UnintallSoftMap.clear();
		SDMoveToPhoneSoftMap.clear();
		// Resets all three action labels to their base text without counts.
		myhandler.sendEmptyMessage(MSG_CHOOSE_SOFTNUMBER);
		myhandler.sendEmptyMessage(MSG_CHOOSE_PHONE_MOVETO_SD);
		myhandler.sendEmptyMessage(MSG_CHOOSE_SD_MOVETO_PHONE);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No request code is used; uninstall and move results come back only through onResume
		// rescanning.
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Single click dispatcher for the tabs, the action buttons and the two move sub-buttons, keyed
	 * on view id.
	 */
	class ClickEnvent implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// Uninstall tab: shows the install list and its action, and hides every move widget
			// and both message layouts.
			case R.id.softwareManager_software_uninstall:
				mSoftWareUnintallBtn
						.setBackgroundResource(R.drawable.software_btn_header_left_pressed);
				mSoftWareMoveBtn
						.setBackgroundResource(R.drawable.software_btn_header_center_default);
				mSoftWareMoveBtn.setTextColor(Color.BLACK);
				mSoftWareUnintallBtn.setTextColor(Color.WHITE);
				mSoftWareListLayout.setVisibility(View.VISIBLE);
				mSoftWareExecuteUninstall.setVisibility(View.VISIBLE);
				mSoftWareMoveListLayout.setVisibility(View.GONE);
				mSoftWareMoveToSD.setVisibility(View.GONE);
				mSoftWareMoveToPhone.setVisibility(View.GONE);
				mSoftWareUnintallMessageLayout.setVisibility(View.GONE);
				mSoftWareMoveMessageLayout.setVisibility(View.GONE);
				// Redraws the install list from the current adapter's element flags.
				mysoftListAdapter.notifyDataSetChanged();
				break;
			// Move tab: hides the install list and its action, then restores the sub-list state
			// below.
			case R.id.softwareManager_software_move:
				mSoftWareMoveBtn
						.setBackgroundResource(R.drawable.software_btn_header_center_pressed);
				mSoftWareUnintallBtn
						.setBackgroundResource(R.drawable.software_btn_header_left_default);
				mSoftWareMoveBtn.setTextColor(Color.WHITE);
				mSoftWareUnintallBtn.setTextColor(Color.BLACK);
				mSoftWareListLayout.setVisibility(View.GONE);
				mSoftWareExecuteUninstall.setVisibility(View.GONE);
				// Entering the move tab shows the action and message of the sub-list still shown.
				boolean sdList = mSoftWareMoveToPhoneList.getVisibility() == View.VISIBLE;
				mSoftWareMoveListLayout.setVisibility(View.VISIBLE);
				// E.g. with the SD-to-phone list visible, the move-to-phone action and the SD
				// message show, and the phone-to-SD pair is hidden.
				mSoftWareMoveToSD.setVisibility(sdList ? View.GONE : View.VISIBLE);
				mSoftWareMoveToPhone.setVisibility(sdList ? View.VISIBLE : View.GONE);
				mSoftWareMoveToPhoneMsg.setVisibility(sdList ? View.GONE : View.VISIBLE);
				mSoftWareMoveToSDMsg.setVisibility(sdList ? View.VISIBLE : View.GONE);
				mSoftWareUnintallMessageLayout.setVisibility(View.GONE);
				mSoftWareMoveMessageLayout.setVisibility(View.GONE);
				break;
			// Each action button only reads the current selection map; selection changes happen in
			// the item listeners.
			case R.id.softwareManager_software_executeUninstall:
				UninstallProgram();
				break;
			case R.id.softwareManager_software_moveToSD:
				SoftWareMoveToSD();
				break;
			case R.id.softwareManager_software_moveToPhone:
				SoftWareMoveToPhone();
				break;
			// Shows the phone-to-SD list with its action and message, and highlights the phone
			// sub-button.
			case R.id.softwareManager_moveSoftware_phone_Btn: // 手机软件移动到SD
				mSoftWareMoveToPhoneList.setVisibility(View.GONE);
				mSoftWareMoveToSDList.setVisibility(View.VISIBLE);
				mSoftWareMoveToSD.setVisibility(View.VISIBLE);
				mSoftWareMoveToPhone.setVisibility(View.GONE);
				mSoftWareMoveToPhoneMsg.setVisibility(View.VISIBLE);
				mSoftWareMoveToSDMsg.setVisibility(View.GONE);
				mSoftWareMovePhoneBtn
						.setBackgroundResource(R.drawable.software_radio_vert_bg_checked);
				mSoftWareMoveSDBtn
						.setBackgroundResource(R.drawable.software_radio_vert_bg_default);

				Drawable dw1 = getResources().getDrawable(
						R.drawable.software_radio_phone_checked);
				// setCompoundDrawables needs explicit bounds; starting at -2 enlarges the box by 2
				// pixels, so a 48 by 48 icon gets bounds (-2,-2,48,48), a 50 by 50 area.
				dw1.setBounds(-2, -2, dw1.getIntrinsicWidth(),
						dw1.getIntrinsicHeight());
				mSoftWareMovePhoneBtn.setCompoundDrawables(null, dw1, null,
						null);
				Drawable dw2 = getResources().getDrawable(
						R.drawable.software_radio_sd_default);
				dw2.setBounds(-2, -2, dw2.getIntrinsicWidth(),
						dw2.getIntrinsicHeight());
				mSoftWareMoveSDBtn
						.setCompoundDrawables(null, dw2, null, null);

				mSoftWareMovePhoneBtn.setTextColor(Color.BLUE);
				mSoftWareMoveSDBtn.setTextColor(Color.BLACK);
				break;
			// Mirror of the phone case: shows the SD-to-phone list and highlights the SD
			// sub-button.
			case R.id.softwareManager_moveSoftware_SD_Btn: // SD移动到手机
				mSoftWareMoveToPhoneList.setVisibility(View.VISIBLE);
				mSoftWareMoveToSDList.setVisibility(View.GONE);
				mSoftWareMoveToSD.setVisibility(View.GONE);
				mSoftWareMoveToPhone.setVisibility(View.VISIBLE);
				mSoftWareMoveToPhoneMsg.setVisibility(View.GONE);
				mSoftWareMoveToSDMsg.setVisibility(View.VISIBLE);
				mSoftWareMovePhoneBtn
						.setBackgroundResource(R.drawable.software_radio_vert_bg_default);
				mSoftWareMoveSDBtn
						.setBackgroundResource(R.drawable.software_radio_vert_bg_checked);

				Drawable dw3 = getResources().getDrawable(
						R.drawable.software_radio_phone_default);
				dw3.setBounds(-2, -2, dw3.getIntrinsicWidth(),
						dw3.getIntrinsicHeight());
				mSoftWareMovePhoneBtn.setCompoundDrawables(null, dw3, null,
						null);
				Drawable dw4 = getResources().getDrawable(
						R.drawable.software_radio_sd_checked);
				dw4.setBounds(-2, -2, dw4.getIntrinsicWidth(),
						dw4.getIntrinsicHeight());
				mSoftWareMoveSDBtn
						.setCompoundDrawables(null, dw4, null, null);

				mSoftWareMovePhoneBtn.setTextColor(Color.BLACK);
				mSoftWareMoveSDBtn.setTextColor(Color.BLUE);
				break;

			}

		}

	}

	/**
	 * Holds a mixed list of headers and app elements; each element inflates its own row view.
	 */
	class mySoftListAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<SoftWareListElement> listElement;
		private LayoutInflater inflater;

		public mySoftListAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listElement = new ArrayList<SoftWareListElement>();
		}

		@Override
		public int getCount() {
			// Headers count as rows, so the count is apps plus headers.
			return listElement.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the element at the position, header or app; the click listeners cast it to
			// the app type.
			return listElement.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, as the selection maps also use positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row building is left entirely to the element, which gets the recycled view to reuse.
			return listElement.get(position).getViewForListElement(inflater,
					context, convertView);
		}

		/**
		 * 增加数据列表
		 * 
		 */
		public void addList(List<SoftWareListElement> elements) {
			// Appends in the order given, so the call order in initThread fixes the section
			// layout.
			listElement.addAll(elements);
		}

		/**
		 * 增加标题
		 * 
		 * @param text
		 */
		public void addSectionHeaderItem(String text, int memory) {
			// The header element stores the title and the memory figure passed in; getView renders
			// it like any other element.
			SoftWareSectionListElement element = new SoftWareSectionListElement();
			element.setTiteName(text);
			element.setMemory(memory);
			listElement.add(element);
		}
	}

}
