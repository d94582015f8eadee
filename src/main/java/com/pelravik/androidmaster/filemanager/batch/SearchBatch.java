/*
 * Searches file names under a directory for a target string, either as a plain substring or as a
 * regular expression, optionally ignoring case, and shows the matching files in the file list. The
 * base class drives the work: process shows or updates a progress dialog, thread_work lists one
 * directory and adds matching children to searchList, and onFinish posts a message that
 * handleMessage turns into a not-found dialog or a refreshed content view.
 */
package com.pelravik.androidmaster.filemanager.batch;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.ui.FileManagerActivity;
import com.pelravik.androidmaster.filemanager.ui.FileManagerContentView;
import com.pelravik.androidmaster.filemanager.ui.InformationDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchBatch extends DirBatchBase implements BatchWorker,
		Handler.Callback {
	private ProgressDialog m_pd = null;
	private String mTarget;
	private FileManagerActivity mParent;
	private boolean mReg;
	private boolean mIgnoreCase;
	public ArrayList<BatchWorkItem> searchList;
	private Handler mHandler;
	private boolean mFound;
	private Bundle mBdl;
	private FileManagerContentView fileManagerContentView;

	public SearchBatch(FileManagerActivity act, boolean mode, boolean reg,
			boolean ignore_case, File TopDir, String Target) {
		super(act, mode, TopDir);
		mTarget = Target;
		mParent = act;
		mReg = reg;
		mIgnoreCase = ignore_case;
		mHandler = new Handler(this);
		mBdl = new Bundle();
		mFound = false;
		searchList = new ArrayList<BatchWorkItem>();
		// Registers this object as its own worker, so the batch base calls the callbacks defined
		// below.
		setWorker(this);
	}

	public void setFileManagerContentView(FileManagerContentView fmcv) {
		fileManagerContentView = fmcv;
	}

	public boolean onProcessFaild(BatchWorkItem wi) {
		return false;
	}

	public boolean thread_work(BatchWorkItem wi) {
		boolean result = true;

		File file = new File(wi.mSrcPath);
		File[] files;
		try {
			files = file.listFiles();
			// listFiles gives null for a path that is not a readable directory; that item is
			// marked done with no matches rather than failing.
			if (files == null) {
				mSync.set(1);
				return result;
			}
		} catch (Exception e) {
			return false;
		}

		for (int i = 0; i < files.length; i++) {
			// Only the child's name is tested, not its path. For example, target "log" in name
			// "Catalog.txt" gives index 4 and matches, and "LOG" also matches when case is
			// ignored.
			if (match(files[i].getName(), mTarget) != -1) {
				mFound = true;
				BatchWorkItem item = new BatchWorkItem();
				item.mSrcName = files[i].getName();
				item.mSrcPath = files[i].getPath();
				searchList.add(item);
			}
		}
		mSync.set(1);

		return result;
	}

	public boolean process(BatchWorkItem wi) {
		// The first call creates a cancelable dialog whose cancel stops the batch; later calls
		// only replace its message with the current path.
		if (m_pd == null) {
			m_pd = ProgressDialog.show(mParent,
					mParent.getString(R.string.FileManager_DealWith),
					wi.mSrcPath);
			m_pd.setCanceledOnTouchOutside(false);
			m_pd.setCancelable(true);
			m_pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					Stop();
				}
			});
		} else {
			m_pd.setMessage(wi.mSrcPath);
		}
		return true;
	}

	private void sendMsg(String k, String v) {
		// One Bundle is reused for every message, so it is cleared first to keep a key from an
		// earlier message from showing up.
		mBdl.clear();
		Message msg = mHandler.obtainMessage();
		mBdl.putString(k, v);
		msg.setData(mBdl);
		mHandler.sendMessage(msg);
	}

	public boolean handleMessage(Message msg) {
		Bundle bdl = msg.getData();
		String dlg_msg = bdl.getString("not_found");
		if (dlg_msg != null) {
			InformationDialog dialog = new InformationDialog(mContext);
			dialog.setTitle(mContext.getString(R.string.error));
			dialog.setMessage(mContext
					.getString(R.string.FileManager_Search_Dialog_NotFound));
			dialog.show();
		}

		dlg_msg = bdl.getString("found");
		if (dlg_msg != null) {

			// Builds the File array in the order matches were found.
			File[] files = new File[searchList.size()];
			int index = 0;
			for (BatchWorkItem wi : searchList) {
				File file = new File(wi.mSrcPath);
				files[index++] = file;
			}
			if (null != fileManagerContentView) {
				fileManagerContentView.setDirFile(files);
				fileManagerContentView.updateAdapter();
				fileManagerContentView.isSearchResultShowing = true;
			}

		}

		// Dismissed on either outcome and reset to null, so the next process call creates a fresh
		// dialog.
		if (m_pd != null) {
			m_pd.dismiss();
			m_pd = null;
		}

		return true;
	}

	/**
	 * Returns -1 for no match, the substring index (0 or more) in plain mode, or 1 in regex mode.
	 * An invalid pattern throws, is caught and gives -1, so every name fails to match.
	 */
	private int match(String src, String target) {
		int result = -1;
		if (mReg == false) {
			if (mIgnoreCase == false) {
				result = src.indexOf(target);
			} else {
				result = src.toLowerCase().indexOf(target.toLowerCase());
			}
		} else {
			// regex
			Pattern p;
			Matcher m;
			try {
				if (mIgnoreCase) {
					p = Pattern
							.compile(target, Pattern.CASE_INSENSITIVE);
					m = p.matcher(src);
					if (m.find())
						result = 1;
				} else {
					p = Pattern.compile(target);
					m = p.matcher(src);
					if (m.find())
						result = 1;
				}
			} catch (Exception e) {
				result = -1;
			}
		}
		return result;
	}

	public void onFinish(boolean processAll, boolean userStop) {
		if (mFound == false) {
			// Only the key matters; handleMessage checks the value just for non-null.
			sendMsg("not_found", " ");
		} else {
			sendMsg("found", " ");
		}
	}
}
