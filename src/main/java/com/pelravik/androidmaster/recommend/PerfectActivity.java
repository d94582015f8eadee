/*
 * Collects nickname, mobile and password to complete the user profile. The submit button checks
 * the fields in that order and toasts about the first empty one; otherwise it shows a progress
 * dialog and sends the data on a worker thread. handler dismisses the dialog and, on success,
 * copies the returned nick, password and info into the shared TabsActivity.userinfo, saves uid and
 * password through SharedPreferenceUtil, and finishes with result code 1.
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
import com.pelravik.androidmaster.filemanager.methods.UserInfo;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.utils.TextUtil;

public class PerfectActivity extends Activity {

	private EditText et_nickname;
	private EditText et_mobile;
	private EditText et_password;
	private Button btn_submit;
	private String str_nickname;
	private String str_mobile;
	private String str_password;
	private Result result;
	private UserInfo info;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_perfect);
		// uid and token for the request come from this shared object, so TabsActivity.userinfo
		// must be set before this activity starts.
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
				// The three checks run in order, so one click shows at most one toast.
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
					pd = new ProgressDialog(PerfectActivity.this);
					pd.setMessage(getString(R.string.rfad_FeedBackDialog_waitTitle_Str));
					pd.show();
					// The network call runs off the main thread. The result reaches handler as what 0
					// (empty reply or unparsed result) or 1.
					new Thread() {
						@Override
						public void run() {
							// updatauinfo
							String content = GetResult.perfect(info.getUid(),
									info.getToken(), info.getUid(),
									str_nickname, "", str_password, str_mobile,
									"", "");
							// result is written here on the worker thread and read in handler only after the
							// success message arrives.
							result = PaseUtil.Parseresult(content);
							if (TextUtil.isEmpty(content) || result == null) {
								handler.sendEmptyMessage(0);
							} else {
								handler.sendEmptyMessage(1);
							}
						}

					}.start();
				}
			}
		});
	}
	/**
	 * Created while the activity is constructed on the main thread, so the no-argument constructor
	 * binds it to that looper and messages are handled where views and toasts may be used.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (pd != null && pd.isShowing() && !PerfectActivity.this.isFinishing()) {

				pd.dismiss();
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
				// The worker set result before sending what 1, so it is non-null on this path.
				TabsActivity.userinfo.setInfop(result.getInfop());
				TabsActivity.userinfo.setNickname(result.getNick());
				TabsActivity.userinfo.setPwd(result.getPassword());
				SharedPreferenceUtil.saveFastUuid(
						TabsActivity.userinfo.getUid(), result.getPassword());
				// The caller gets result code 1 only here; a failure leaves the activity open.
				PerfectActivity.this.setResult(1);
				PerfectActivity.this.finish();
				break;
			}
		}
	};

	@Override
	protected void onPause() {

		// A reply arriving after this still reaches handler, where pd.isShowing() is then false,
		// so only the toast and, on success, the data update and finish run.
		if (pd != null && pd.isShowing() && !PerfectActivity.this.isFinishing()) {

			pd.dismiss();
		}
		super.onPause();
	}

}
