/*
 * Builds the search dialog from its layout and, on OK, turns the typed text and the three check
 * boxes into a SearchBatch run against the target folder. setTarget and setFileManagerContentView
 * must be called before OK is pressed, since their values are passed to the batch as they stand,
 * null included.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.batch.SearchBatch;
import com.pelravik.androidmaster.utils.TextUtil;

import java.io.File;

/**
 * 文件搜索对话框: a name or pattern plus the subfolder, regex and ignore-case options. The results
 * replace the list of the content view.
 */
public class SearchDialog extends Dialog implements View.OnClickListener {
	private FileManagerActivity mActivity;
	private FileManagerContentView mContentView;
	private File mTarget;
	private EditText mText;
	private CheckBox mSubFolder;
	private CheckBox mRegex;
	private CheckBox mIgnoreCase;

	/**
	 * Views are looked up right after setContentView. Both buttons use this dialog as their click
	 * listener.
	 */
	public SearchDialog(FileManagerActivity activity) {
		super(activity);
		mActivity = activity;
		setTitle(activity.getString(R.string.SearchDialog_Title));
		setContentView(R.layout.search_dialog);
		mText = (EditText) findViewById(R.id.SearchDialog_Text);
		mSubFolder = (CheckBox) findViewById(R.id.SearchDialog_SubFolder);
		mRegex = (CheckBox) findViewById(R.id.SearchDialog_Regex);
		mIgnoreCase = (CheckBox) findViewById(R.id.SearchDialog_IgnoreCase);
		Button okButton = (Button) findViewById(R.id.SearchDialog_Ok);
		okButton.setOnClickListener(this);
		Button cancelButton = (Button) findViewById(R.id.SearchDialog_Cancel);
		cancelButton.setOnClickListener(this);
	}

	public void setTarget(File target) {
		mTarget = target;
	}

	public void setFileManagerContentView(FileManagerContentView view) {
		mContentView = view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.SearchDialog_Ok:
			String text = mText.getText().toString();
			// An empty query only shows a toast; the dialog stays open so the text can be
			// corrected.
			if (TextUtil.isEmpty(text)) {
				Toast.makeText(mActivity, R.string.SearchDialog_EmptyText, Toast.LENGTH_SHORT).show();
				break;
			}
			// The dialog is dismissed before the batch starts, so it is gone while the search
			// runs.
			dismiss();
			SearchBatch batch = new SearchBatch(mActivity, mSubFolder.isChecked(),
					mRegex.isChecked(), mIgnoreCase.isChecked(), mTarget, text);
			// The content view is attached before execute, so the batch already has it when it
			// starts.
			batch.setFileManagerContentView(mContentView);
			batch.execute();
			break;
		case R.id.SearchDialog_Cancel:
			dismiss();
			break;
		}
	}
}
