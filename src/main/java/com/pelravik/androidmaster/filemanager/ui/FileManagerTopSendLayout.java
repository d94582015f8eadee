/*
 * A top bar that takes the place of a normal bar and lets the user open a connect-friend dialog,
 * send an SMS invite, close the Wi-Fi link or open the connected-user list. After setup, the
 * handler is the only code that changes which of these parts are visible. Its message codes switch
 * between the connect and invite buttons, a spinning "connecting" status and the user-list entry,
 * which appears once the user map holds two or more users. The showing flag is static, so every
 * instance shares it and syncVisibility reapplies it.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.send.MyWifiManager;
import com.pelravik.androidmaster.filemanager.send.UDPThreadHelper;
import com.pelravik.androidmaster.filemanager.send.User;
import com.pelravik.androidmaster.filemanager.send.UserManager;
import com.pelravik.androidmaster.utils.Constants;

import java.util.Map;

public class FileManagerTopSendLayout extends LinearLayout implements View.OnClickListener {

	private LayoutInflater inflater;
	private TextView topBackBtn;
	private Button topConnectBtn;
	private TextView topInviteBtn;
	private TextView topConnectionStateText;
	private ImageView topConnectionStateIcon;
	private View topCloseConnectBtn;
	private View topUserListBtn;
	private TextView topUserListText;
	private View topUserListLayout;
	private Animation animation;
	private OnBackBtnClickListener backClickListener;
	/**
	 * Static, so it is shared by all instances: whichever instance last called showTopSendLayout
	 * sets what isShowing() returns for every other one.
	 */
	private static boolean isShowing;
	
	private View topConnectionStateLayout;
	
	/**
	 * Static flag that limits the shake-send dialog to one showing while the class stays loaded,
	 * whatever the preference says later.
	 */
	private static boolean hasShowShakeSendDialog = false;

	// 用来显示连接好友几个Handler消息类型
	private final int SHOW_TOP_CONNECTION_BTN = 3;
	/**
	 * These codes are read by the handler's switch; only UPDATE_TOP_CONNECTION_STATE_TEXT,
	 * SHOW_TOP_CONNECTION_STATE_TEXT and SHOW_TOP_CONNECTION_BTN are sent from this class.
	 */
	private final int SHOW_TOP_CONNECTION_STATE_TEXT = 4;
	private final int UPDATE_TOP_CONNECTION_STATE_TEXT = 5;
	private final int OPEN_UDP_LISTENER_THREAD = 6;
	private final int ON_LINE_NOTIFICATION = 7;
	private final int USER_LIST_CHANGED = 8;
	private final int SHOW_SHAKE_SEND_DIALOG = 9;

	private UDPThreadHelper udpThreadHelper = UDPThreadHelper.newInstance();
	/**
	 * The bar this one swaps with; until setNormalLayout is called, showTopSendLayout does
	 * nothing, and that includes leaving isShowing unchanged.
	 */
	View topNormalLayout;

	public interface OnBackBtnClickListener {
		void onClick();
	}

	public FileManagerTopSendLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public FileManagerTopSendLayout(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no root, so the XML root's layout params are dropped and addView applies
		// match_parent width and wrap_content height instead.
		View layout = inflater.inflate(R.layout.file_manager_top_send_layout, null);
		addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		topBackBtn = (TextView) layout.findViewById(R.id.FileManager_Top_Back);
		topConnectBtn = (Button) layout.findViewById(R.id.FileManager_Top_ConnectBtn);
		topInviteBtn = (TextView) layout.findViewById(R.id.FileManager_Top_InviteBtn);
		topConnectionStateText = (TextView) layout.findViewById(R.id.FileManager_Top_Connection_State_Text);
		topConnectionStateIcon = (ImageView) layout.findViewById(R.id.FileManager_Top_Connection_State_Icon);
		topCloseConnectBtn = layout.findViewById(R.id.FileManager_Top_Close_Connection_Btn);
		topUserListBtn = layout.findViewById(R.id.FileManager_Top_User_List_Btn);
		topUserListText = (TextView) layout.findViewById(R.id.FileManager_Top_User_List_Text);
		topUserListLayout = layout.findViewById(R.id.FileManager_Top_User_List_Layout);
		topConnectionStateLayout = layout.findViewById(R.id.FileManager_Top_Connection_State_Layout);

		topBackBtn.setOnClickListener(this);
		topConnectBtn.setOnClickListener(this);
		topInviteBtn.setOnClickListener(this);
		topCloseConnectBtn.setOnClickListener(this);
		topUserListBtn.setOnClickListener(this);

		// Linear interpolation keeps the spin at a constant speed; the animation starts when the
		// connecting state shows and is cleared once two users are present.
		animation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.FileManager_Top_Back) {
			// 返回
			if (backClickListener != null) {
				backClickListener.onClick();
			}
			// The listener runs first, then this bar hides and the normal bar comes back.
			showTopSendLayout(false);
		} else if (v.getId() == R.id.FileManager_Top_ConnectBtn) {
			// 连接好友
			ConnectFriendDialog dialog = new ConnectFriendDialog(TabsActivity.s_tabsActivity);
			dialog.show();
		} else if (v.getId() == R.id.FileManager_Top_InviteBtn) {
			// 邀请短信
			Uri smsToUri = Uri.parse("smsto:");
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
			intent.putExtra("sms_body", getContext().getString(R.string.FileManager_Share));
			getContext().startActivity(intent);
		} else if (v.getId() == R.id.FileManager_Top_Close_Connection_Btn) {
			// 关闭链接
			udpThreadHelper.noticeOffline();
			udpThreadHelper.disconnectSocket();
			// Both branches run on a background thread; on the server side the thread waits 500 ms
			// before closing the hotspot, and on the client side it leaves the network and then
			// turns Wi-Fi off.
			if (MyWifiManager.myStatus == MyWifiManager.STATUS_SERVER) {
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						MyWifiManager.getInstance().closeWifiAp();
					}
				}.start();
			} else {
				new Thread() {
					@Override
					public void run() {
						MyWifiManager.getInstance().leaveNetWork();
						MyWifiManager.getInstance().closeWifi();
					}
				}.start();
			}
		} else if (v.getId() == R.id.FileManager_Top_User_List_Btn) {
			// 弹对话框
			SendUserListDialog dialog = new SendUserListDialog(TabsActivity.s_tabsActivity);
			dialog.show();
		}
	}

	/**
	 * 发送handler消息，更新正在连接好友的文字..
	 * 
	 * @param updateText
	 */
	private void updateConnectionStateText(String updateText) {
		// The text is set later, when the handler runs on its looper thread, not during this call.
		Message msg = new Message();
		msg.what = UPDATE_TOP_CONNECTION_STATE_TEXT;
		msg.obj = updateText;
		handler.sendMessage(msg);
	}

	public void setNormalLayout(View view) {
		topNormalLayout = view;
	}

	/**
	 * If no normal layout is set, the call is a no-op, so isShowing keeps its old value.
	 */
	public void showTopSendLayout(boolean show) {
		if (topNormalLayout != null) {
			if (show) {
				setVisibility(View.VISIBLE);
				topNormalLayout.setVisibility(View.GONE);
			} else {
				setVisibility(View.GONE);
				topNormalLayout.setVisibility(View.VISIBLE);
			}
			isShowing = show;
		}
	}
	
	public boolean isShowing() {
		return isShowing;
	}

	/**
	 * Reapplies the shared static flag; for example, if another instance hid its bar, this
	 * instance also hides itself and shows its normal bar.
	 */
	public void syncVisibility(){
		showTopSendLayout(isShowing());
	}
	
	public void setOnBackBtnClickListener(OnBackBtnClickListener listener) {
		backClickListener = listener;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	// 创建一个handler，负责处理初始化UDP消息
	// 处理完“连接好友”和“邀请短信”按钮之间的显示情况
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_TOP_CONNECTION_BTN:
				// 此时可以显示“连接好友”与“邀请短信”两个按钮
				topConnectionStateLayout.setVisibility(View.GONE);
				topUserListLayout.setVisibility(View.GONE);
				topInviteBtn.setVisibility(View.VISIBLE);
				topConnectBtn.setVisibility(View.VISIBLE);
				break;
			case SHOW_TOP_CONNECTION_STATE_TEXT:
				// 显示“正在连接好友......”的文字
				// 显示旋转的动画
				topUserListLayout.setVisibility(View.GONE);
				topConnectBtn.setVisibility(View.GONE);
				topInviteBtn.setVisibility(View.GONE);
				topConnectionStateIcon.setVisibility(View.VISIBLE);
				topConnectionStateIcon.startAnimation(animation);
				topConnectionStateText.setVisibility(View.VISIBLE);
				topConnectionStateLayout.setVisibility(View.VISIBLE);
				break;
			case UPDATE_TOP_CONNECTION_STATE_TEXT:
				// 更新“连接好友......”之后的文字
				handler.sendEmptyMessage(SHOW_TOP_CONNECTION_STATE_TEXT);
				topConnectionStateText.setText((CharSequence) msg.obj);
				break;
			case OPEN_UDP_LISTENER_THREAD:
				// 打开UDP服务精灵
				udpThreadHelper.connectSocket();
				break;
			case ON_LINE_NOTIFICATION:
				// 触发onLine事件
				udpThreadHelper.noticeClientOnline();
				break;
			case USER_LIST_CHANGED:
				// 根据用户列表是否大于1，来判断是否已经连接上好友
				Log.i("test", "用户列表改变");
				Map<String, User> map = UserManager.getUserList();
				// Two or more entries count as connected, and the label then shows
				// MyWifiManager.phoneModel() rather than any value from the map. With one entry, a
				// server device shows the "created" text through updateConnectionStateText, while
				// a client goes back to the connect and invite buttons.
				if (map.size() >= 2) {
					topConnectBtn.setVisibility(View.GONE);
					topInviteBtn.setVisibility(View.GONE);
					topConnectionStateLayout.setVisibility(View.VISIBLE);
					topConnectionStateText.setVisibility(View.GONE);
					topConnectionStateIcon.clearAnimation();
					topConnectionStateIcon.setVisibility(View.GONE);
					topUserListLayout.setVisibility(View.VISIBLE);
					topUserListText.setText(MyWifiManager.phoneModel());
				} else {
					if (MyWifiManager.myStatus == MyWifiManager.STATUS_SERVER) {
						updateConnectionStateText(MyWifiManager.phoneModel()
								+ getContext().getString(R.string.FileManager_Connect_Server_Create_Succeed));
					} else {
						handler.sendEmptyMessage(SHOW_TOP_CONNECTION_BTN);
					}
				}
				break;
			case SHOW_SHAKE_SEND_DIALOG:
				// 显示在发送方发送时，如何摇动另一个设备接受的对话框。
				boolean shouldShow = PreferenceManager.getDefaultSharedPreferences(getContext())
						.getBoolean(Constants.EXTRA_IS_SHOW_SHAKE_SEND_DIALOG, true);
				if (!hasShowShakeSendDialog && shouldShow) {
					hasShowShakeSendDialog = true;
					ShakeSendDialog shakeSendDialog = new ShakeSendDialog(TabsActivity.s_tabsActivity);
					shakeSendDialog.show();
					Log.i("test", "ShakeSendDialog");
				}
				break;
			}
		}
	};
}
