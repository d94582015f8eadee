/*
 * Shows the signed-in or signed-out state of the user's account and lets the user register, sign
 * in, refresh points or open related screens. The user record is read from, and written back to,
 * the static TabsActivity.userinfo, so both screens see the same account. Network work in login()
 * and regist() runs on plain threads and reports back through the handler with message codes, and
 * each handled message can re-render the screen through findView(). A first sign-in runs regist()
 * and then login(), chained on the UI thread.
 */
package com.pelravik.androidmaster.recommend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.ads.UpdateForced;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.Login;
import com.pelravik.androidmaster.filemanager.methods.PaseUtil;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.methods.UserInfo;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.utils.Constants;
import com.pelravik.androidmaster.utils.DeviceUtils;

public class UserInfoActivity extends Activity implements View.OnClickListener{

	private LinearLayout ll_exchange;
	private LinearLayout ll_changepwg;
	private LinearLayout ll_perfect;
	
	private TextView tv_state;
	private TextView tv_account;
	private TextView tv_account2;
	private TextView tv_point;
	
	private Button btn_refresh;
	private Button btn_paihang;
	private Button btn_login;
			
	private UserInfo userinfo;
	
	private ProgressDialog pd;
	/**
	 * Message code for a forced update; it differs from the result codes 0 to 3 so the handler's
	 * switch can tell it apart.
	 */
	private static final int UPDATEFORCED = 20141225;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_userinfo);
		
		// This copy is replaced by login() and re-read in onActivityResult, so it can differ from
		// the static field between those points.
		userinfo = TabsActivity.userinfo;
		
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.rfad_FeedBackDialog_waitTitle_Str));
		
		findView();
	}
	
	
	/**
	 * Each call sets the visibility of every view from the current userinfo, so it can be called
	 * again after sign-in or a profile change to re-render the whole screen.
	 */
	private void findView(){
		
		tv_state = (TextView)findViewById(R.id.userinfo_state);
		tv_account = (TextView)findViewById(R.id.userinfo_account);
		tv_account2 = (TextView)findViewById(R.id.userinfo_account2);
		tv_point = (TextView)findViewById(R.id.userinfo_point);
		
		ll_exchange = (LinearLayout)findViewById(R.id.userinfo_ll_exchangepoint);
		ll_changepwg = (LinearLayout)findViewById(R.id.userinfo_ll_changepwd);
		ll_perfect = (LinearLayout)findViewById(R.id.userinfo_ll_perfectinfo);
		
		btn_refresh = (Button)findViewById(R.id.userinfo_btn_refresh);
		btn_paihang = (Button)findViewById(R.id.userinfo_btn_paihang);
		btn_login = (Button)findViewById(R.id.userinfo_btn_login);
		
		ll_exchange.setOnClickListener(this);
		ll_changepwg.setOnClickListener(this);
		ll_perfect.setOnClickListener(this);
		
		btn_login.setOnClickListener(this);
		btn_paihang.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
	
		if(userinfo!=null){
			tv_account2.setText(userinfo.getUid());
			btn_login.setVisibility(View.GONE);
			btn_refresh.setVisibility(View.VISIBLE);
			btn_paihang.setVisibility(View.VISIBLE);
			ll_exchange.setVisibility(View.VISIBLE);
			ll_changepwg.setVisibility(View.VISIBLE);
			ll_perfect.setVisibility(View.VISIBLE);
			tv_state.setText(getResources().getString(R.string.FileManager_userinfo_online));
			tv_point.setText(userinfo.getAccu()+"");
			tv_account.setText(userinfo.getNickname());
			// With 50 points the notice appears and with 51 it does not; setting the flag
			// afterwards stops later findView calls in this process from showing it again while
			// the flag stays true.
			if(!Constants.DIA_SHOW && userinfo.getAccu()<=50){
				 new AlertDialog.
				    Builder(this).setMessage(getResources().getString(R.string.FileManager_userinfo_paihang_accout_buzu)).
				    setPositiveButton(getResources().getString(R.string.queding), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
					Constants.DIA_SHOW = true;
			}
			
			
			// A value of "0" hides change-password and leaves complete-profile visible, any other
			// value does the reverse, and null leaves both visible.
			if(userinfo.getInfop()!=null){
				if (userinfo.getInfop().equals("0")) {
					ll_changepwg.setVisibility(View.GONE);
				} else {
					ll_perfect.setVisibility(View.GONE);
				}
			}
			
		}else {
			tv_account2.setText(SharedPreferenceUtil.getFastUuid());
			tv_state.setText(getResources().getString(R.string.FileManager_userinfo_offline));
			btn_login.setVisibility(View.VISIBLE);
			
			ll_exchange.setVisibility(View.GONE);
			ll_changepwg.setVisibility(View.GONE);
			ll_perfect.setVisibility(View.GONE);
			
			btn_refresh.setVisibility(View.GONE);
			btn_paihang.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the main thread, so the worker threads in login() and regist() touch the views only
	 * through messages sent here.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Dismissing is skipped once the activity is finishing, because its window may already
			// be gone.
			if(pd!=null&&pd.isShowing()&&!isFinishing()){
				pd.dismiss();
			}
			switch (msg.what) {
			case 0:
					Toast.makeText(UserInfoActivity.this, getResources().getString(R.string.fileManager_userinfo_longinsuccess), 3000).show();
					// findView() uses the userinfo field that the login thread has already
					// assigned, so the screen switches to its signed-in form.
					findView();
				break;
			case 1:
					Toast.makeText(UserInfoActivity.this, getResources().getString(R.string.fileManager_userinfo_longinfail), 3000).show();
					// login() has set the userinfo field to null: the screen shows signed out.
					findView();
				break;
			case 2:
					Toast.makeText(UserInfoActivity.this, getResources().getString(R.string.fileManager_userinfo_registsuccess), 3000).show();
				break;
			case 3:
					Toast.makeText(UserInfoActivity.this, getResources().getString(R.string.fileManager_userinfo_registfail), 3000).show();
				break;
			// The login thread sends this after code 0, so the success toast and redraw come
			// before the update check.
			case UPDATEFORCED:
				if (userinfo != null) {
					new UpdateForced(TabsActivity.s_tabsActivity, userinfo.getUpDowndesc(),
							userinfo.getUpDownUrl()).checkUpdate();
				}
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.userinfo_ll_exchangepoint:
			 new AlertDialog.
			    Builder(this).setMessage(getResources().getString(R.string.wait)).
			    setPositiveButton(getResources().getString(R.string.queding), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
			break;
		case R.id.userinfo_ll_changepwd:
			 i = new Intent(this,ChangePasswordActivity.class);
			 startActivityForResult(i, 2);
			break;
		case R.id.userinfo_ll_perfectinfo:
			Intent intent = new Intent(this,PerfectActivity.class);
			startActivityForResult(intent,1);
			break;
		case R.id.userinfo_btn_refresh:
			login();
			break;
		case R.id.userinfo_btn_paihang:
			Intent intent2 = new Intent(this,PaiActivity.class);
			// This button is visible only when userinfo is not null, so these values are present
			// here.
			intent2.putExtra("uid", userinfo.getUid());
			intent2.putExtra("token", userinfo.getToken());
			startActivity(intent2);
			break;
		case R.id.userinfo_btn_login:
			// On the regist() path the handler dismisses this dialog on message 2, and login()
			// then shows it again until its own result arrives.
			pd.show();
			boolean isregist = SharedPreferenceUtil.isRegist();
			if(isregist){
				login();
			}else {
				regist();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the complete-profile screen, request 1, triggers a reload; the change-password
		// result, request 2, leaves the screen as it is.
		if(requestCode ==1 ){
			userinfo = TabsActivity.userinfo;
			findView();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * 登录
	 */
	public void login(){
		pd.show();
		new Thread(){
			@Override
			public void run() {
				try {
					String uid = SharedPreferenceUtil.getFastUuid();
					String password = SharedPreferenceUtil.getFastPsd();
					// With no saved id or password the server is not called, and the userinfo
					// field keeps its earlier value, which then decides between codes 0 and 1.
					if(uid!=null&&uid.length() >0 && password!=null&&password.length()>0){
						String longin = Login.login(uid, password, DeviceUtils.getVersionCode(UserInfoActivity.this), getPackageName());
						userinfo = PaseUtil.ParseUserInfo(longin);
						// Writing back to the static field lets TabsActivity and later instances
						// of this screen see the new account.
						TabsActivity.userinfo =userinfo;
					}
					if(userinfo!=null){
						SharedPreferenceUtil.Saveispoints(userinfo.getAccu());
						handler.sendEmptyMessage(0);
						// Status 2 is the only value that triggers the forced-update message.
						if (userinfo.getUpdateStatus() == 2) {
							handler.sendEmptyMessage(UPDATEFORCED);
						}
					}else {
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					Log.i("login", "登录失败");
				}
			}
		}.start();
	}	

	public void regist(){
		new Thread(){
			@Override
			public void run() {
				try {
					// The parsed reply supplies the new id and password, which are saved before
					// login() reads them back through getFastUuid and getFastPsd.
					UserInfo registuserinfo= PaseUtil.ParseRegist(Login.getFastUuid());
					if(registuserinfo!=null){
						SharedPreferenceUtil.SaveisRegist();
						SharedPreferenceUtil.saveFastUuid(registuserinfo.getUid(), registuserinfo.getPwd());
						handler.sendEmptyMessage(2);
						// login() shows its dialog, so it runs on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								login();
							}
						});
						
					}else {
						handler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					Log.i("regist", "注册失败");
					// Unlike login(), a failure here still sends the failure code, so the handler
					// shows the toast and dismisses the dialog.
					handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

}
