/*
 * Copies or moves one named file or folder on a background thread, sending the job to
 * NetFileOperator.copyFile when either path is a network path and to FileOperator.copyTo
 * otherwise. Callers set source folder, name and destination, then call start(); the worker and
 * those operators post bundles on a Handler bound to the constructing thread, and handleMessage
 * maps their keys to listener callbacks. m_atomic, m_copy_exit and m_overwrite carry the answer to
 * a name clash between that thread and the worker. ui_sync is set to 1 at the end unless a non-IO
 * exception aborts a local copy.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.netdrive.NetFileOperator;
import com.pelravik.androidmaster.utils.TextUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class CopyHelper extends Thread implements Handler.Callback, 
		DialogInterface.OnCancelListener {
	private boolean m_overwrite;
	private boolean m_cut;
	public boolean m_copy_exit;
	private String src_path;
	private String src_name;
	private String dst_path;
	private boolean isNetOperator;
	
	private Context mContext;
	private Handler m_Handler = null;
	private FileOperator m_FileOper = null;
	public boolean isCopyOperatorCancel=false;
	
	private OnStateChangedListener mListener = null;
	private AtomicInteger ui_sync;
	public AtomicInteger m_atomic;

	public interface OnStateChangedListener {
		public void onMassageChanged(String msg);

		public void onAlreadyExist(String existFilename);

		public void onError(String errMsg);

		public void onFinish();
	}

	public CopyHelper(Context c, AtomicInteger ui_lock, boolean cut_mode) {
		mContext = c;
		m_Handler = new Handler(this);
		m_FileOper = new FileOperator();
		m_atomic = new AtomicInteger(0);
		ui_sync = ui_lock;
		m_cut = cut_mode;
	}

	public void setCutMode(boolean cut) {
		m_cut = cut;
	}

	public void setSrcPath(String path) {
		src_path = path;
	}

	public void setSrcName(String name) {
		src_name = name;
	}

	public void setDstPath(String path) {
		dst_path = path;
	}

	public boolean isReadyForCopy() {
		return !(null == src_path || null == src_name);
	}

	public void performCopy() {
		isNetOperator=TextUtil
				.isNetPath(src_path)||TextUtil.isNetPath(dst_path);
		if(isNetOperator){
			// Net transfers get no exception handling here and always post update_view afterwards.
			NetFileOperator.copyFile(mContext,src_path, src_name,
					dst_path,m_cut, m_Handler);
			Message msg = m_Handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("update_view", "yes");
			msg.setData(bundle);
			m_Handler.sendMessage(msg);
		}else{
			try {
			// copyTo gets the Handler and this helper, whose public m_copy_exit and m_atomic
			// fields handleMessage updates.
			m_FileOper.copyTo(src_path, src_name, dst_path, mContext,
					m_Handler, CopyHelper.this, m_cut, true);
			} catch (IOException e) {
				Message msg = m_Handler.obtainMessage();
				Bundle bundle = new Bundle();
				// String.valueOf stores the text null when the exception has no message.
				bundle.putString("copy_Outofmemory_error",String.valueOf(e.getMessage()));
				msg.setData(bundle);
				m_Handler.sendMessage(msg);
			} catch (Exception e) {
				Log.v("FE", "Exception occured while copying: " + e.toString());
	
				Message msg = m_Handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("copy_unknow_error", "yes");
				msg.setData(bundle);
				m_Handler.sendMessage(msg);
				// Unlike the IOException case, this return skips setting ui_sync.
				return;
			}	
		}
		ui_sync.set(1);
	}

	/**
	 * Records the user's answer to a clash; overwrite true makes handleMessage release later
	 * clashes without asking.
	 */
	public void setCopyExit(boolean exit, boolean overwrite) {
		m_copy_exit = exit;
		m_overwrite = overwrite;
	}

	public void run() {
		performCopy();
	}

	public void start() {
		super.start();
		return;
	}

	public void onCancel(DialogInterface dialog) {
		isCopyOperatorCancel=true;
		return;
	}  

	public boolean handleMessage(Message msg) {
		Bundle data = msg.getData();
		
		String copy_msg = data.getString("copy_msg");
		// Logs every incoming bundle, whatever its keys.
		Log.i("TAG","copy_error_create_folder"+data.toString());
		if (null != copy_msg && null != mListener) {
			mListener.onMassageChanged(copy_msg);
		}

		String exist_msg = data.getString("already_exist");
		if (null != exist_msg) {
			// Without overwrite, m_atomic is left as is and the listener is asked.
			if(!m_overwrite) {
				if(null != mListener)
					mListener.onAlreadyExist(exist_msg);
			} else {
				// Overwrite all: keep going without asking
				m_copy_exit = false;
				m_atomic.set(1);
			}
		} else if (null != copy_msg) {
			// No clash: a skip chosen for an earlier item does not carry over to this one. Only a
			// copy_msg is waited on; an update_view must not release the next item's wait.
			m_copy_exit = false;
			m_atomic.set(1);
		}

		String update_view = data.getString("update_view");
		if (null != update_view) {
			
	        if (null != mListener) {
	            mListener.onFinish();
	        }
	        
	        // For local cuts only, records the move in the database, e.g. /a plus x.txt gives
	        // /a/x.txt to /b/x.txt. It must run before the fields are cleared below.
	        if(!isNetOperator && m_cut){
		        DatabaseAdapter da = DatabaseAdapter.getInstance(mContext);
		        String oldPath=src_path+"/"+src_name;
		        String newPath=dst_path+"/"+src_name;
		        da.updateFileMangagerCategory(oldPath, newPath);
	        }
	        
			// Clearing src_path and src_name makes isReadyForCopy false until both are set again.
			src_path = null;
			src_name = null;
			dst_path = null;
		}

		String error = data.getString("copy_error_invalid_path");
		if (null != error) {
			if (null != mListener) {
				// Unlike ArchiveHelper, onError receives the key name rather than the bundle
				// value.
				mListener.onError("copy_error_invalid_path");
			}
		}

		error = data.getString("copy_error_create_folder");
		if (null != error) {
			if (null != mListener) {
				mListener.onError("copy_error_create_folder");
			}
		}

		error = data.getString("copy_error_delete");
		if (null != error) {
			if (null != mListener) {
				mListener.onError("copy_error_delete");
			}
		}
		
		error = data.getString("copy_unknow_error");
		if (null != error) {
			if (null != mListener) {
				mListener.onError("copy_unknow_error");
			}
		}

		error = data.getString("copy_Outofmemory_error");
		if (null != error) {
			if (null != mListener) {
				// Only the key reaches the listener; the IOException text stored in this value
				// goes no further.
				mListener.onError("copy_Outofmemory_error");
			}
		}
		return true;
		}

	public void setOnStateChangedListener(OnStateChangedListener l) {
		mListener = l;
	}

}
