package com.pelravik.androidmaster.recommend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.GetResult;
import com.pelravik.androidmaster.filemanager.methods.PaseUtil;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.methods.UserInfo;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.utils.TextUtil;

/**
 * Form that submits nickname, mobile and password for the user held in TabsActivity.userinfo.
 */
public class PerfectActivity extends Activity {

	private EditText et_nickname;
	private EditText et_mobile;
	private EditText et_password;
	private Button btn_submit;
	private String str_nickname;
	private String str_mobile;
	private String str_password;
	private Result r;
	private UserInfo info;
	private ProgressDialog p;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_perfect);
		info = TabsActivity.userinfo;
		findView();

	}

	private void findView() {
		et_nickname = (EditText) findViewById(R.id.userinfo_nickname);
		et_mobile = (EditText) findViewById(R.id.userinfo_mobile);
		et_password = (EditText) findViewById(R.id.userinfo_password);
		btn_submit = (Button) findViewById(R.id.filemaneger_perfect_btn);
		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				str_nickname = et_nickname.getText().toString();
				str_mobile = et_mobile.getText().toString();
				str_password = et_password.getText().toString();
				// Fields are checked in order, and only the first empty one is reported.
				if (str_nickname == null || str_nickname.length() == 0) {
					Toast.makeText(
							PerfectActivity.this,
							getResources().getString(
									R.string.FileManager_userinfo_t_nickname),
							3000).show();
				} else if (str_mobile == null || str_mobile.length() == 0) {
					Toast.makeText(
							PerfectActivity.this,
							getResources().getString(
									R.string.FileManager_userinfo_t_mobile),
							3000).show();
				} else if (str_password == null || str_password.length() == 0) {
					Toast.makeText(
							PerfectActivity.this,
							getResources().getString(
									R.string.FileManager_userinfo_perfect),
							3000).show();
				} else {
					p = new ProgressDialog(PerfectActivity.this);
					p.setMessage(getString(R.string.rfad_FeedBackDialog_waitTitle_Str));
					p.show();
					// The network call runs off the main thread. The result reaches h as what 0
					// (empty reply or unparsed result) or 1.
					new Thread() {
						@Override
						public void run() {
							// updatauinfo
							String content = GetResult.perfect(info.getUid(),
									info.getToken(), info.getUid(),
									str_nickname, "", str_password, str_mobile,
									"", "");
							// r is written here on the worker thread and read in h only after the
							// success message arrives.
							r = PaseUtil.Parseresult(content);
							if (TextUtil.isEmpty(content) || r == null) {
								h.sendEmptyMessage(0);
							} else {
								h.sendEmptyMessage(1);
							}
						}

					}.start();
				}
			}
		});
	}
	/**
	 * Built during construction on the main thread, so the no-argument Handler delivers its
	 * messages there.
	 */
	Handler h = new Handler() {
		public void handleMessage(Message msg) {
			if (p != null && p.isShowing() && !PerfectActivity.this.isFinishing()) {

				p.dismiss();
			}

			switch (msg.what) {
			case 0:
				Toast.makeText(
						PerfectActivity.this,
						PerfectActivity.this.getResources().getString(
								R.string.FileManager_userinfo_subfail), 3000)
						.show();
				break;
			case 1:
				Toast.makeText(
						PerfectActivity.this,
						PerfectActivity.this.getResources().getString(
								R.string.FileManager_recommend_subsuc), 3000).show();
				// On success, the returned profile is copied into the shared
				// TabsActivity.userinfo, and the uid is stored with the new password. The activity
				// then closes with result code 1.
				TabsActivity.userinfo.setInfop(r.getInfop());
				TabsActivity.userinfo.setNickname(r.getNick());
				TabsActivity.userinfo.setPwd(r.getPassword());
				SharedPreferenceUtil.saveFastUuid(
						TabsActivity.userinfo.getUid(), r.getPassword());
				PerfectActivity.this.setResult(1);
				PerfectActivity.this.finish();
				break;
			}
		}
	};

	/**
	 * Dismisses the dialog when the activity leaves the foreground, unless it is already
	 * finishing.
	 */
	@Override
	protected void onPause() {

		if (p != null && p.isShowing() && !PerfectActivity.this.isFinishing()) {

			p.dismiss();
		}
		super.onPause();
	}

}
