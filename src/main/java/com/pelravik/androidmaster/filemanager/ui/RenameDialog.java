/*
 * Shows a dialog for renaming a file or directory identified by path, which may be a local path or
 * a network path. The constructor pre-fills the edit text with the current name and asks for the
 * soft keyboard after 500 ms. Confirm validates the new name first. Network paths are then renamed
 * on a background thread, with the result passed to handler as message 0 or 1. Local paths are
 * renamed at once through FileOperator; on success the stored category and favorite records are
 * updated and a media scan is started. In both cases renameListener, if set, receives the parent
 * directory joined with "/" and the new name.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.netdrive.NetFileOperator;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;

import java.util.Timer;
import java.util.TimerTask;

public class RenameDialog extends Dialog implements OnClickListener {
	private OnRenameListenter renameListener;
	private EditText m_ev;
	/**
	 * Fixed once in the constructor from path; selects the network or local branch in onClick.
	 */
	private boolean isNetFile;
	private String path;
	
	public RenameDialog(final Context context,String path) {
		super(context);
		this.path = path;
		setTitle(getContext().getString(R.string.FileManager_Rename_Dialog_Title_Str));
		setContentView(R.layout.file_manager_rename_dialog);
		Button confirmBtn = (Button)findViewById(R.id.FileManager_Rename_Dialog_Confirm);
		confirmBtn.setOnClickListener(this);
		Button cancelBtn = (Button)findViewById(R.id.FileManager_Rename_Dialog_Cancel);
		cancelBtn.setOnClickListener(this);
		m_ev = (EditText)findViewById(R.id.FileManager_Rename_Dialog_EditText);
		isNetFile = TextUtil.isNetPath(path);
		try {
			// Shows only the last path segment, with any network prefix removed. If extracting it
			// throws, the dialog is dismissed straight away.
			m_ev.setText(TextUtil.removeNetPathPrefix(DirTreeHelper.getNameFromPath(path)));
		} catch (Exception e) {
			dismiss();
		}
		// Puts the cursor after the last character; for "notes.txt" the selection index is 9.
		m_ev.setSelection(m_ev.getText().toString().length());
		// Requests the keyboard once, 500 ms after construction, on the Timer's own thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				im.showSoftInput(m_ev, 0);
			};
		}, 500);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.FileManager_Rename_Dialog_Confirm:
			final String newName = m_ev.getText().toString();
			// The length check runs before the forbidden-character check. Either failure shows a
			// toast and breaks without dismissing, so the user can edit the name and confirm
			// again.
			if(TextUtil.isTooLongString(newName)){
				Toast.makeText(getContext(), getContext().getString(R.string.FileManager_Rename_TooLong_Name), Toast.LENGTH_SHORT).show();
				break;
			}else if(TextUtil.hasLimitString(newName)){
				Toast.makeText(getContext(), getContext().getString(R.string.FileManager_Rename_WrongFormat), Toast.LENGTH_SHORT).show();
				break;
			}
			if(isNetFile){	//网络文件、网络目录都是在此执行
				// Not indeterminate and cancelable by the user; the worker thread dismisses it
				// after the rename finishes.
				final ProgressDialog progress = ProgressDialog.show(getContext(), "", getContext().getString(R.string.FileManager_Category_Progress_Title), false, true);
				new Thread(){
					@Override
					public void run() {
						// renameFile runs off the main thread. Success posts what 0 with the new
						// path in the "newPath" bundle entry, and failure posts what 1, so the
						// toasts and the listener run on handler's thread.
						if(NetFileOperator.renameFile(getContext(), path,newName)){
							Message msg = new Message();
							msg.what = 0;
							Bundle bundle = new Bundle();
							String newPath = DirTreeHelper.getPreviousDir(path) + "/" + newName;
							bundle.putString("newPath", newPath);
							msg.setData(bundle);
							handler.sendMessage(msg);
						}else{
							handler.sendEmptyMessage(1);
						}
						progress.dismiss();
					}
				}.start();
			}else{	//本地文件
				// rename reports its outcome as a message string. Success is recognised only when
				// that string equals the FileManager_Rename_Succeed text, and any other string is
				// simply shown as the toast.
				String reStr = FileOperator.rename(getContext(),path,newName);
				if(reStr.equals(getContext().getString(R.string.FileManager_Rename_Succeed))){
					/** 更新数据库*/
					String parentPath =  DirTreeHelper.getPreviousDir(path);
					String newPath = parentPath + "/" + newName;
				    DatabaseAdapter da= DatabaseAdapter.getInstance(getContext());
				    // Moves the category and favorite records stored under the old path to the new
				    // one, before the listener reloads its list from them.
				    da.updateFileMangagerCategory(path, newPath);
				    da.updateFileManagerFavorite(path, newPath);
				    // The listener is optional; with none set, the database update and the rescan
				    // still happen.
				    if(renameListener != null){
						renameListener.onSucceeded(newPath);
					}
					
					/** 重新扫描SDCard */
					Util.systemScan();
				}
				Toast.makeText(getContext(), reStr, Toast.LENGTH_SHORT).show();
				// The local branch closes the dialog here. The network branch closes it inside
				// handler once the result message arrives.
				dismiss();
			}
			break;
		case R.id.FileManager_Rename_Dialog_Cancel:
			dismiss();
			break;
		}
	}
	
	/**
	 * Bound to the thread that constructed the dialog. Message 0 carries the new path for the
	 * listener, and message 1 means failure. dismiss runs after every message, including unknown
	 * codes.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(renameListener != null){
					Bundle bundle = msg.getData();
					String newPath = bundle.getString("newPath");
					renameListener.onSucceeded(newPath);
				}
				Toast.makeText(getContext(), R.string.FileManager_Rename_Succeed, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getContext(), R.string.FileManager_Rename_Failed, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			dismiss();
		};
	};
	
	/**
	 * Must be set before confirm is pressed to receive the new path. Passing null simply turns the
	 * callback off.
	 */
	public void setOnRenameListenter(OnRenameListenter listenter){
		renameListener = listenter;
	}
	
	public interface OnRenameListenter{
		public void onSucceeded(String newPath);
	}
}
