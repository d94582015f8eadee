/*
 * Deletes one path on its own thread and reports back through a Handler made on the constructing
 * thread. Net paths go to NetFileOperator; local paths go to FileOperator.delete. That call posts
 * per-folder messages and waits on m_atomic, and handleMessage releases each wait by setting it to
 * 1. Messages carry a single Bundle key. Once performDelete returns, ui_sync is set to 1 whatever
 * the outcome.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelravik.androidmaster.filemanager.netdrive.NetFileOperator;
import com.pelravik.androidmaster.utils.TextUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one delete job on its own thread; results arrive as Bundle keys handled in handleMessage on
 * the constructing thread.
 */
public class DeleteHelper extends Thread implements Handler.Callback {
	private String del_path;

	private Context mContext;
	private Handler m_Handler = null;
	private FileOperator m_FileOper = null;

	private OnStateChangedListener mListener = null;
	/**
	 * Supplied by the caller and set to 1 when performDelete ends, on success or failure.
	 */
	private AtomicInteger ui_sync;
	/**
	 * Set to 1 by handleMessage for each del_msg or del_finish, to release the matching wait in
	 * FileOperator.delete.
	 */
	public AtomicInteger m_atomic;

	public interface OnStateChangedListener {
		public void onUpdateView(String path);

		public void onFinish();

		public void onError(String errMsg);
	}

	public DeleteHelper(Context c, AtomicInteger ui_lock) {
		mContext = c;
		// The Handler binds to the constructing thread's Looper, which must exist.
		m_Handler = new Handler(this);
		m_FileOper = new FileOperator();
		m_atomic = new AtomicInteger(0);
		ui_sync = ui_lock;
	}

	/**
	 * Call this before start(), because run reads del_path.
	 */
	public void setDelParams(String fullPath) {
		del_path = fullPath;
	}

	public void performDelete() {
		boolean result;
		try {
			if (TextUtil.isNetPath(del_path)) {
				result = NetFileOperator.deleteFile(mContext, del_path);
				if (result) {
					sendMessage("update_view", "yes");
				}
			} else {
				// Sends del_msg per folder and del_finish at the end, each waiting for m_atomic,
				// then update_view.
				result = m_FileOper.delete(new File(del_path), m_Handler, m_atomic, true);
			}
		} catch (Exception e) {
			// An exception counts as a failed delete, so the listener gets onError.
			Log.v("FE", "Exception occured while deleting: " + e.toString());
			result = false;
		}
		if (!result) {
			sendMessage("del_error", "yes");
		}
		// Set last, after any error message has been queued.
		ui_sync.set(1);
	}

	private void sendMessage(String key, String value) {
		Message msg = m_Handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		m_Handler.sendMessage(msg);
	}

	/**
	 * Runs the delete on this new thread, while the Handler stays on the thread that built it.
	 */
	public void run() {
		performDelete();
	}

	public boolean handleMessage(Message msg) {
		Bundle data = msg.getData();

		// Both keys release the deleting thread; only update_view and del_error reach the
		// listener.
		if (null != data.getString("del_msg") || null != data.getString("del_finish")) {
			m_atomic.set(1);
		}

		// A successful delete gives onUpdateView followed by onFinish. With no listener set, the
		// message is dropped.
		if (null != data.getString("update_view") && null != mListener) {
			mListener.onUpdateView(del_path);
			mListener.onFinish();
		}

		if (null != data.getString("del_error") && null != mListener) {
			mListener.onError("del_error");
		}
		return true;
	}

	public void setOnStateChangedListener(OnStateChangedListener l) {
		mListener = l;
	}

}
