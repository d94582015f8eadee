/*
 * Dialog that asks for a name and creates a file or folder under currentPath. A radio group
 * switches type between file and folder and resets the default name; for a network path the group
 * is hidden and only folders can be made. On OK the name is checked for length and forbidden
 * characters. It is then created locally on the UI thread or remotely on a worker thread, and
 * either result goes through handler, which shows a toast and closes the dialog.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.netdrive.NetFileOperator;
import com.pelravik.androidmaster.utils.TextUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 文件管理器新建文件对话框的Dialog部分
 */
public class NewFileDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Passed unchanged to FileOperator.createDirOrFile as the kind to create.
	 */
	private int type = 0; // 0=文件，1=文件夹
	private String currentPath;
	private EditText editText;
	private TextView infoText;

	public NewFileDialog(Context context, String path) {
		super(context);
		this.currentPath = path;
		this.setTitle(this.getContext().getString(R.string.FileManager_Create_Title));
		this.setContentView(R.layout.file_manager_new_file_dialog);
		infoText = (TextView) this.findViewById(R.id.FileManager_Create_Info);
		// 获取确定按钮并注册监听器
		Button okButton = (Button) this.findViewById(R.id.btn_new_dir_ok);
		okButton.setOnClickListener(this);
		// 获取取消按钮并注册监听器
		Button cancelButton = (Button) this.findViewById(R.id.btn_new_dir_cancel);
		cancelButton.setOnClickListener(this);
		// 获取RadioGroup并注册监听器
		RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.FileManager_Create_RadioGroup);
		radioGroup.setOnCheckedChangeListener(this);

		editText = (EditText) this.findViewById(R.id.new_dir_et);
		editText.setText(R.string.FileManager_Create_Default_NewFile_Name);
		// Network paths hide the choice and force folder creation, type 1.
		if (TextUtil.isNetPath(currentPath)) {// 网盘路径，只创建文件夹
			radioGroup.setVisibility(View.GONE);
			editText.setText(R.string.FileManager_Create_Default_NewFolder_Name);
			type = 1;
		}
		// Puts the cursor after the default name so typing appends to it.
		editText.setSelection(editText.getText().toString().length());

		// 延迟弹出软键盘
		Timer timer = new Timer();
		// The keyboard request runs once, 500 ms later on the Timer's thread, giving the dialog
		// time to show the field first.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				im.showSoftInput(editText, 0);
			}
		}, 500);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_new_dir_ok:
			if (TextUtil.isTooLongString(editText.getText().toString())) {
				Toast.makeText(getContext(), getContext().getString(R.string.FileManager_Rename_TooLong_Name),
						Toast.LENGTH_SHORT).show();
				// Breaking here keeps the dialog open so the user can correct the name.
				break;
			}
			if (TextUtil.hasLimitString(editText.getText().toString())) {
				Toast.makeText(getContext(), getContext().getString(R.string.FileManager_Rename_WrongFormat),
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (TextUtil.isNetPath(currentPath)) {
				final ProgressDialog progress = ProgressDialog.show(getContext(), "",
						getContext().getString(R.string.FileManager_Create_Default_NewFolder_Name), false, true);
				new Thread() {
					@Override
					public void run() {
						// Remote creation does network work, so it runs off the UI thread; the
						// outcome (1 success, 0 failure) is posted to handler, and the progress
						// dialog is dismissed after the call returns either way.
						if (NetFileOperator.createFolder(getContext(), currentPath, editText.getText().toString()))
							handler.sendEmptyMessage(1);
						else
							handler.sendEmptyMessage(0);
						progress.dismiss();
					}
				}.start();
				break;
			}
			// Local creation runs synchronously on the UI thread, with the same 1/0 result
			// protocol as the network branch.
			if (FileOperator.createDirOrFile(editText.getText().toString(), currentPath, this.type)) {
				handler.sendEmptyMessage(1);

			} else {
				handler.sendEmptyMessage(0);
			}
			break;
		case R.id.btn_new_dir_cancel:
			dismiss();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switching kind replaces whatever the user typed with the default name for that kind.
		switch (checkedId) {
		case R.id.FileManager_Create_NewFile:
			editText.setText(R.string.FileManager_Create_Default_NewFile_Name);

			editText.setSelection(editText.getText().toString().length());
			infoText.setText(R.string.FileManager_Create_File_Info_Str);
			type = 0;
			break;
		case R.id.FileManager_Create_NewFolder:
			editText.setText(R.string.FileManager_Create_Default_NewFolder_Name);

			editText.setSelection(editText.getText().toString().length());
			infoText.setText(R.string.FileManager_Create_Folder_Info_Str);
			type = 1;
			break;
		}
	}

	/**
	 * what 0 shows the failure toast and 1 the success toast; any other value shows none, and the
	 * dialog is dismissed in every case.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(NewFileDialog.this.getContext(), R.string.FileManager_Create_Cannot_Create_File,
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(NewFileDialog.this.getContext(), R.string.FileManager_Create_File_Succeed,
						Toast.LENGTH_SHORT).show();
				break;

			}
			NewFileDialog.this.dismiss();
		}
	};

}
