/*
 * Shows a file's name, type, last-modified time, size and path in a dialog, with each value
 * coloured by getColorText. For paths that don't contain the SD-card path, it also loads the
 * nine-character rwx string from LinuxCommon.getPermission into nine check boxes and stores the
 * resulting three-digit mode as a baseline. On Confirm, changePermission rebuilds the mode from
 * the boxes and runs chmod through LinuxCommon.RootCommand, but only when root is available and
 * the mode has changed. Directory sizes are summed recursively in computeTask behind a progress
 * dialog and written to the size field once finished.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.methods.LinuxCommon;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class DetailDialog extends Dialog implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private CheckBox ownerReadCheckBox;
	private CheckBox ownerWriteCheckBox;
	private CheckBox ownerExecuteCheckBox;

	private CheckBox groupReadCheckBox;
	private CheckBox groupWriteCheckBox;
	private CheckBox groupExecuteCheckBox;

	private CheckBox othersReadCheckBox;
	private CheckBox othersWriteCheckBox;
	private CheckBox othersExecuteCheckBox;

	private View permissionLayout;

	private File file;
	/**
	 * Baseline mode such as "750", set only by initCheckBox after a successful parse; while it is
	 * null or empty, Confirm changes nothing.
	 */
	private String permissionCode;

	private TextView mTitle;
	private TextView mType;
	private TextView mLastModified;
	private TextView mSize;
	private TextView mPath;

	/**
	 * Every view must be looked up before setContent, which fills them at the end of construction.
	 */
	public DetailDialog(Context context, File file) {
		super(context, R.style.Dialog);
		this.file = file;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.file_manager_detail_dialog, null);

		this.setContentView(layout);
		mTitle = (TextView) layout
				.findViewById(R.id.FileManager_DetailDialog_Title);
		mType = (TextView) layout
				.findViewById(R.id.FileManager_DetailDialog_Type);
		mLastModified = (TextView) layout
				.findViewById(R.id.FileManager_DetailDialog_LastModified);
		mSize = (TextView) layout
				.findViewById(R.id.FileManager_DetailDialog_Size);
		mPath = (TextView) layout
				.findViewById(R.id.FileManager_DetailDialog_Path);

		((Button) layout.findViewById(R.id.FileManager_DetailDialog_Confirm))
				.setOnClickListener(this);
		((Button) layout.findViewById(R.id.FileManager_DetailDialog_Cancel))
				.setOnClickListener(this);

		permissionLayout = layout
				.findViewById(R.id.FileManager_Detail_Permission_Layout);

		ownerReadCheckBox = (CheckBox) layout
				.findViewById(R.id.Owner_Read_CheckBox);
		ownerWriteCheckBox = (CheckBox) layout
				.findViewById(R.id.Owner_Write_CheckBox);
		ownerExecuteCheckBox = (CheckBox) layout
				.findViewById(R.id.Owner_Execute_CheckBox);

		groupReadCheckBox = (CheckBox) layout
				.findViewById(R.id.Group_Read_CheckBox);
		groupWriteCheckBox = (CheckBox) layout
				.findViewById(R.id.Group_Write_CheckBox);
		groupExecuteCheckBox = (CheckBox) layout
				.findViewById(R.id.Group_Execute_CheckBox);

		othersReadCheckBox = (CheckBox) layout
				.findViewById(R.id.Others_Read_CheckBox);
		othersWriteCheckBox = (CheckBox) layout
				.findViewById(R.id.Others_Write_CheckBox);
		othersExecuteCheckBox = (CheckBox) layout
				.findViewById(R.id.Others_Execute_CheckBox);

		setContent();
	}

	public void setContent() {
		// Substring test: any absolute path containing the SD path anywhere gets no permission
		// panel, e.g. /mnt/sdcard/a.txt when the SD path is /mnt/sdcard.
		if (!file.getAbsolutePath().contains(Util.getSDPath())) {
			permissionLayout.setVisibility(View.VISIBLE);
			initCheckBox();
		}

		mTitle.setText(file.getName());
		if (!file.isDirectory()) {
			mType.setText(getColorText(getContext().getString(
					R.string.FileManager_Detail_Dialog_Type_Str), getContext()
					.getString(R.string.FileManager_Detail_Dialog_File_Str)));
		} else {
			mType.setText(getColorText(getContext().getString(
					R.string.FileManager_Detail_Dialog_Type_Str), getContext()
					.getString(R.string.FileManager_Detail_Dialog_Directory_Str)));
		}
		// File.lastModified returns 0 for a missing file, so the date shown would then be the
		// epoch.
		Date date = new Date(file.lastModified());
		mLastModified.setText(getColorText(getContext().getString(
				R.string.FileManager_Detail_Dialog_LastModified_Str),
				date.toLocaleString()));
		// Only regular files are sized directly; directories and anything else go to the
		// background task.
		if (file.isFile()) {
			mSize.setText(getColorText(getContext().getString(
					R.string.FileManager_Detail_Dialog_Size_Str),
					FileOperator.getFileSize(file.length())));
		} else {
			computeTask task = new computeTask();
			task.execute(null, null, null);
		}
		mPath.setText(getColorText(getContext().getString(
				R.string.FileManager_Detail_Dialog_Path_Str), file.getPath()));
	}

	private void initCheckBox() {
		String permission = null;
		try {
			permission = LinuxCommon.getPermission(file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		permissionLayout.setVisibility(View.VISIBLE);
		// Characters 0–2 are the owner's, 3–5 the group's and 6–8 the others'. Any other length
		// leaves the boxes as laid out and permissionCode unset. Boxes are only ever checked here,
		// never cleared.
		if (permission != null && permission.length() == 9) {

			if ("r".equals("" + permission.charAt(0))) {
				ownerReadCheckBox.setChecked(true);
			}

			if ("w".equals("" + permission.charAt(1))) {
				ownerWriteCheckBox.setChecked(true);
			}
			if ("x".equals("" + permission.charAt(2))) {
				ownerExecuteCheckBox.setChecked(true);
			}
			if ("r".equals("" + permission.charAt(3))) {
				groupReadCheckBox.setChecked(true);
			}
			if ("w".equals("" + permission.charAt(4))) {
				groupWriteCheckBox.setChecked(true);
			}
			if ("x".equals("" + permission.charAt(5))) {
				groupExecuteCheckBox.setChecked(true);
			}
			if ("r".equals("" + permission.charAt(6))) {
				othersReadCheckBox.setChecked(true);
			}
			if ("w".equals("" + permission.charAt(7))) {
				othersWriteCheckBox.setChecked(true);
			}
			if ("x".equals("" + permission.charAt(8))) {
				othersExecuteCheckBox.setChecked(true);
			}

			// The baseline is read back from the boxes, so it uses the same form changePermission
			// compares against. Example: "rwxr-x---" gives 7, 5 and 0, stored as "750".
			int ownerPermission = getPermissionCodeByCheckBox(
					ownerReadCheckBox, ownerWriteCheckBox, ownerExecuteCheckBox);
			int groupPermission = getPermissionCodeByCheckBox(
					groupReadCheckBox, groupWriteCheckBox, groupExecuteCheckBox);
			int othersPermission = getPermissionCodeByCheckBox(
					othersReadCheckBox, othersWriteCheckBox,
					othersExecuteCheckBox);
			permissionCode = "" + ownerPermission + groupPermission
					+ othersPermission;
		}
	}

	private int getPermissionCodeByCheckBox(CheckBox read, CheckBox write,
			CheckBox execute) {
		// Adds 4 for read, 2 for write and 1 for execute, giving one octal digit from 0 to 7; read
		// plus execute gives 5.
		int result = 0;
		if (read.isChecked()) {
			result = result + 4;
		}
		if (write.isChecked()) {
			result = result + 2;
		}
		if (execute.isChecked()) {
			result = result + 1;
		}
		return result;
	}

	private void changePermission() {
		try {
			// Without a baseline there is nothing to compare against, so the call returns
			// silently; this includes every path containing the SD path.
			if (TextUtil.isEmpty(permissionCode)) {
				return;
			}

			// Without root, no chmod is attempted and the failure message is shown at once.
			boolean isRoot = LinuxCommon.isRoot();
			if (!isRoot) {
				Toast.makeText(getContext(),
						R.string.FileManager_Detail_Permission_Change_Fail, Toast.LENGTH_SHORT)
						.show();
			} else {
				int ownerPermission = getPermissionCodeByCheckBox(
						ownerReadCheckBox, ownerWriteCheckBox,
						ownerExecuteCheckBox);
				int groupPermission = getPermissionCodeByCheckBox(
						groupReadCheckBox, groupWriteCheckBox,
						groupExecuteCheckBox);
				int othersPermission = getPermissionCodeByCheckBox(
						othersReadCheckBox, othersWriteCheckBox,
						othersExecuteCheckBox);

				// Built in the same owner-group-others digit form as permissionCode, so a plain
				// string comparison detects any change to a box.
				String result = "" + ownerPermission + groupPermission
						+ othersPermission;

				// 如果有变化
				if (!result.equals(permissionCode)) {
					// 路径加单引号，防止空格或特殊字符被 shell 解析
					String command = "chmod " + result + " '"
							+ file.getAbsolutePath().replace("'", "'\\''") + "'";
					// Example: mode 644 on /a/it's yields chmod 644 '/a/it'\''s'; the toast
					// reports whichever boolean RootCommand returns.
					boolean isSuccess = LinuxCommon.RootCommand(command);
					String s = null;
					if (isSuccess) {
						s = getContext()
								.getString(
										R.string.FileManager_Detail_Permission_Change_Succeed);
					} else {
						s = getContext().getString(
								R.string.FileManager_Detail_Permission_Change_Fail);
					}

					Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			// Any exception from the root check or the command ends in the same failure toast.
			Toast.makeText(getContext(),
					R.string.FileManager_Detail_Permission_Change_Fail, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The permission change runs before the dialog closes; Cancel skips it and leaves the file
		// untouched.
		case R.id.FileManager_DetailDialog_Confirm:
			// 权限修改
			changePermission();
			dismiss();
			break;
		case R.id.FileManager_DetailDialog_Cancel:
			dismiss();
			break;
		}
	}

	private SpannableStringBuilder getColorText(String first, String second) {
		// Only the second part is coloured: with first = "Size: " (6 characters), the span runs
		// from index 6 to the end.
		SpannableStringBuilder ssb = new SpannableStringBuilder(first + second);
		ssb.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.blue)), first.length(),
				ssb.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		buttonView.getId();
	}

	/**
	 * Keeps the summed size in a field so that onProgressUpdate, on the UI thread, can show it
	 * once doInBackground has finished summing.
	 */
	protected class computeTask extends AsyncTask<Void, Void, Void> {
		private long size;
		private ProgressDialog mpd;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				size = computeDirSize(file);
			} catch (Exception e) {
				size = 0;
			}
			// Progress is published once, after the whole tree is summed, so the size text changes
			// only a single time.
			publishProgress();
			Util.gc();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mpd != null)
				mpd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mpd = ProgressDialog
					.show(getContext(),
							getContext()
									.getString(
											R.string.FileManager_Detail_Dialog_Working_Str),
							getContext()
									.getString(
											R.string.FileManager_Detail_Dialog_ComputingDirSize_Str));
			// Backing out dismisses the progress dialog but does not stop the task, which still
			// writes the size afterwards.
			mpd.setCancelable(true);
		}

		/**
		 * Depth-first sum of regular file lengths. listFiles returns null for unreadable or
		 * non-directory entries, which then add 0. An exception resets only the current level's
		 * total to 0. Example: a folder holding a 100-byte file and a subfolder with 50 bytes
		 * gives 150.
		 */
		private long computeDirSize(File dir) {
			long size = 0;
			try {
				File[] files = dir.listFiles();
				if (files != null) {
					for (int n = 0; n < files.length; n++) {
						if (files[n].isFile()) {
							size += files[n].length();
						} else {
							size += computeDirSize(files[n]);
						}
					}
				}
			} catch (Exception e) {
				size = 0;
			}
			return size;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			mSize.setText(getContext().getString(
					R.string.FileManager_Detail_Dialog_Size_Str)
					+ FileOperator.getFileSize(size));
		}
	}
}
