/*
 * Builds a confirmation dialog that lists the names of the files selected in SelectFileManager. On
 * confirm it deletes them through batchDeleteProcess with the given mode, then notifies the
 * listener. The content is put together once in the constructor into an AlertDialog.Builder, and
 * show() displays a new dialog created from that builder instead of this instance.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.SelectFileManager;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;

import java.util.List;

public class BatchDeleteDialog extends AlertDialog {
	private Context mContext;
	private Builder builder;
	/**
	 * Stays -1 unless the two-argument constructor is used, and is passed unchanged to
	 * batchDeleteProcess.
	 */
	private int mode = -1;
	OnConfirmDeleteListener listener;

	public BatchDeleteDialog(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public BatchDeleteDialog(Context context, int mode) {
		super(context);
		mContext = context;
		this.mode = mode;
		init();
	}

	private void init() {
		String msg = mContext
				.getString(R.string.FileManager_LongClick_ConfirmDelete);
		int iconId = 0;
		// count sets the array length and the loop bound, so it must not exceed the size of mList.
		int count = SelectFileManager.getSelectedCount();
		List<FileItemMethod> mList = SelectFileManager.getSelectedList();

		if (mList.size() > 0) {
			String[] info = new String[count];
			for (int i = 0; i < count; i++) {
				info[i] = mList.get(i).name;
				String sPath = mList.get(i).path.toLowerCase();

				// A path on the network, the first SD card or an existing second SD card keeps the
				// plain prompt. Any other path switches the title and icon to the system warning
				// for the whole dialog.
				if (TextUtil.isNetPath(sPath)
						|| Util.isSdcardFile(sPath)
						|| (Util.isSD2exists() && Util.isSd2File(sPath))) {

				} else {
					msg = mContext
							.getString(R.string.FileManager_LongClick_ConfirmDelete_System);
					iconId = R.drawable.file_manager_delete_dialog_system_icon;
				}

			}
			builder = new AlertDialog.Builder(mContext)
					.setTitle(msg)
					.setIcon(iconId)
					.setItems(info, null)
					.setPositiveButton(mContext.getString(R.string.Dialog_Confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SelectFileManager.batchDeleteProcess(
											mContext,
											SelectFileManager
													.getSelectedResult(), mode);
									// The listener runs on the button click, after
									// batchDeleteProcess has returned.
									if (listener != null) {
										listener.onDelete();
									}
								}
							})
					.setNegativeButton(mContext.getString(R.string.Dialog_Cancel), null);

		}

	}

	@Override
	public void show() {
		builder.create().show();
	}

	public void setOnConfirmDeleteListener(OnConfirmDeleteListener listener) {
		this.listener = listener;
	}

	public interface OnConfirmDeleteListener {
		void onDelete();
	}
}
