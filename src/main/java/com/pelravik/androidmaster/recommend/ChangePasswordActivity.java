/*
 * Lets the signed-in user change their password. The submit button checks three text fields, shows
 * a progress dialog, then runs GetResult.ChangePassword on a background thread using the uid and
 * token from the shared TabsActivity.userinfo. The thread parses the reply with
 * PaseUtil.Parpwdseresult and posts message 1 on success or 0 otherwise to handler, which
 * dismisses the dialog and shows a toast. On success the new password is written to userinfo and
 * through SharedPreferenceUtil, result code 1 is set and the activity closes.
 */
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
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;

/**
 * 修改用户密码
 */

public class ChangePasswordActivity extends Activity {

	private EditText et_oldpwd;
	private EditText et_newpwd;
	private EditText et_newpwd2;
	private Button submit;
	/**
	 * Snapshots of the field texts taken on click; the worker thread and the success branch of
	 * handler read them later, so str_newpwd1 is the value that ends up stored.
	 */
	private String str_oldpwd;
	private String str_newpwd1;
	private String str_newpwd2;
	/**
	 * Written by the worker thread; only its isResult flag chooses which message is sent.
	 */
	private PasswordResult result;
	private ProgressDialog progress;

	/**
	 * Built in a field initializer, so it is bound to the thread that constructs the activity, and
	 * the worker's messages are handled there rather than on the worker.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// For either message the dialog is dismissed only if the activity is not already
			// finishing.
			if (progress != null && progress.isShowing()) {
				if (!isFinishing()) {
					progress.dismiss();
				}
			}
			switch (msg.what) {
			// Both a null parse result and a false result land here; the fields keep their text so
			// the user can submit again.
			case 0:
				Toast.makeText(
						ChangePasswordActivity.this,
						ChangePasswordActivity.this.getResources()
								.getString(R.string.FileManager_userinfo_xiugaifail),
						3000).show();
				break;
			case 1:
				Toast.makeText(
						ChangePasswordActivity.this,
						ChangePasswordActivity.this.getResources()
								.getString(
										R.string.FileManager_recommend_xiugaisuc),
						3000).show();

				// The in-memory user record is updated before the stored copy, both with the same
				// new password.
				TabsActivity.userinfo.setPwd(str_newpwd1);

				SharedPreferenceUtil.saveFastUuid(TabsActivity.userinfo.getUid(),
						str_newpwd1);
				// Result code 1 tells the launching activity that the password changed.
				setResult(1);
				ChangePasswordActivity.this.finish();
				break;
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_manager_changepwd);
		findView();
	}

	
	private void findView() {
		et_oldpwd = (EditText) findViewById(R.id.userinfo_changepwd_oldpwd);
		et_newpwd = (EditText) findViewById(R.id.userinfo_changepwd_newpwd);
		et_newpwd2 = (EditText) findViewById(R.id.userinfo_changepwd_newpwd2);
		submit = (Button) findViewById(R.id.userinfo_changepwd_submit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// getText().toString() does not return null, so in practice the length checks
				// below decide each case.
				str_oldpwd = et_oldpwd.getText().toString();
				str_newpwd1 = et_newpwd.getText().toString();
				str_newpwd2 = et_newpwd2.getText().toString();

				if (str_oldpwd == null || str_oldpwd.length() == 0) {
					Toast.makeText(
							ChangePasswordActivity.this,
							ChangePasswordActivity.this.getResources()
									.getString(
											R.string.FileManager_userinfo_t_oldpwd),
							3000).show();
					return;

				}

				if (str_newpwd1 == null || str_newpwd1.length() == 0) {
					Toast.makeText(
							ChangePasswordActivity.this,
							ChangePasswordActivity.this.getResources()
									.getString(
											R.string.FileManager_userinfo_t_newpwd),
							3000).show();
					return;
				}

				if (str_newpwd2 == null || str_newpwd2.length() == 0) {
					Toast.makeText(
							ChangePasswordActivity.this,
							ChangePasswordActivity.this.getResources()
									.getString(
											R.string.FileManager_userinfo_t_newpwd2),
							3000).show();
					return;

				}

				// Exact, case-sensitive comparison: "abc1" and "abc1 " differ and stop the request
				// before any dialog or thread starts.
				if (!str_newpwd1.equals(str_newpwd2)) {

					Toast.makeText(
							ChangePasswordActivity.this,
							ChangePasswordActivity.this.getResources()
									.getString(
											R.string.FileManager_userinfo_t_again),
							3000).show();
					return;
				}

				progress = new ProgressDialog(ChangePasswordActivity.this);
				progress.setMessage(getString(R.string.rfad_FeedBackDialog_waitTitle_Str));
				progress.show();

				// The network call runs off the UI thread; results come back only through handler
				// messages.
				new Thread() {
					public void run() {

						String content = GetResult.ChangePassword(
								TabsActivity.userinfo.getUid(),
								TabsActivity.userinfo.getToken(), str_oldpwd,
								str_newpwd1);

						result = PaseUtil.Parpwdseresult(content);

						if (result != null) {
							if (result.isResult()) {

								handler.sendEmptyMessage(1);

							} else {
								handler.sendEmptyMessage(0);
							}
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				}.start();
			}
		});

	}


	@Override
	protected void onPause() {
		// Uses the same not-finishing check as handler before dismissing the dialog.
		if (progress != null && progress.isShowing()) {
			if (!isFinishing()) {
				progress.dismiss();
			}
		}
		super.onPause();
	}
}
