/*
 * Runs a zip or unzip of one path on a background thread and reports back through a Handler bound
 * to the constructing thread's Looper. Callers set the source path, destination folder and
 * optional name, then call start(). performCopy and ZipUtil.upZipFile post bundles on that
 * Handler, and handleMessage turns their keys into listener callbacks. m_atomic and ui_sync are
 * set to 1 as messages and the finished job arrive, letting other threads wait on them, and
 * cancel() raises ZipUtil's cancel flag.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelravik.androidmaster.utils.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class ArchiveHelper extends Thread implements Handler.Callback, DialogInterface.OnCancelListener
{
	private boolean m_overwrite;
	private boolean isCompress;
	public boolean m_copy_exit;
	private String src_full_path;//包括文件名
	private String dst_path;
	private String dst_name;
	private Handler m_Handler = null;	
	private OnStateChangedListener mListener = null;
	private AtomicInteger ui_sync;
	public AtomicInteger m_atomic;
	
	public interface OnStateChangedListener
	{
		public void onMassageChanged(String msg);
		public void onAlreadyExist(String existFilename);
		public void onError(String errMsg);
		public void onFinish();
	}
	
	public ArchiveHelper(Context c, AtomicInteger ui_lock, boolean compress)
	{	
		// Created here so messages are handled on the thread that builds this helper, not on the
		// worker thread.
		m_Handler = new Handler(this);
		m_atomic = new AtomicInteger(0);
		ui_sync = ui_lock;
		isCompress=compress;
	}
	
	public void setSrcFullPath(String path)
	{
		src_full_path = path;
	}
	
	public void setDstPath(String path)
	{
		dst_path = path;
	}
	
	public void setDstName(String name)
	{
		dst_name = name;
	}
	
	public boolean isReadyForCopy()
	{
		return !(null == src_full_path);
	}
	
	public void performCopy()
	{
		try
		{
			if(isCompress){
				if(TextUtil.isEmpty(dst_name)){
	                // Default archive name, e.g. /sdcard/docs gives docs.zip written into
	                // dst_path.
	                dst_name = DirTreeHelper.getNameFromPath(src_full_path)+".zip";
	            }
				
				File srcFile=new File(src_full_path);
			    Collection<File> fis=new ArrayList<File>();
			    fis.add(srcFile);
				// Clears any cancel request left by an earlier cancel() before this job starts.
				ZipUtil.setCancel(false);
				ZipUtil.zipFiles(fis, new File(dst_path+"/"+ dst_name));
			}else{
				if(TextUtil.isEmpty(dst_name)){
	                String dstName = DirTreeHelper.getNameFromPath(src_full_path);
	                int index = dstName.lastIndexOf(".");
	                // Default folder name drops the last extension, e.g. /sdcard/a.zip unzips into
	                // dst_path/a; a name with no dot makes substring throw, which the catch turns
	                // into an error message.
	                dst_name = dstName.substring(0, index);
				}
				ZipUtil.setCancel(false);
				ZipUtil.upZipFile(new File(src_full_path), dst_path+"/"+dst_name,
						m_Handler);
			}
			
		}
		catch (Exception e)
		{
			Log.v("FE", "Exception occured while copying: " + e.toString());
			// The catch returns early, so ui_sync is only set on the success path below.
			Message msg = m_Handler.obtainMessage();
   		 	Bundle bundle = new Bundle();
   		 	bundle.putString("copy_error_invalid_path", "yes");
   		 	msg.setData(bundle);

			m_Handler.sendMessage(msg);
			return;
		}
		
		Message msg = m_Handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("update_view", "yes");
			
		msg.setData(bundle);
		m_Handler.sendMessage(msg);
			
		ui_sync.set(1);
	}
	
	public void cancel()
	{
		ZipUtil.setCancel(true);
	}
	
	
	public void run()
	{
		performCopy();
	}
	
	public void start()
	{
		super.start();
		return;
	}

	public void onCancel(DialogInterface dialog)
	{
		return;
	}

	public boolean handleMessage(Message msg)
	{
		Bundle data = msg.getData();
		
		String copy_msg = data.getString("copy_msg");
		if (null != copy_msg)
		{
			if(null != mListener)
				mListener.onMassageChanged(copy_msg);
		}
		
		String exist_msg = data.getString("already_exist");
		if (null != exist_msg)
		{
			// Without overwrite the listener decides; with it, m_copy_exit is cleared and m_atomic
			// released so the worker carries on.
			if(!m_overwrite)
			{
				if(null != mListener)
					mListener.onAlreadyExist(exist_msg);		
			}
			else
			{
				//Overwrite all: keep going without asking
				m_copy_exit = false;
				m_atomic.set(1);
			}
		}
		else
		{
			// Any message without already_exist, including update_view and errors, also sets
			// m_atomic to 1.
			m_atomic.set(1);
		}
		
		String update_view = data.getString("update_view");
		if (null != update_view)
		{	
			if(null != mListener)
				mListener.onFinish();
		    // Clearing the source makes isReadyForCopy false until a new path is set.
		    src_full_path = null;
		    dst_path = null;
		}	
		
		String error = data.getString("copy_error_invalid_path");
		// Each error key is checked on its own, and the bundle value itself, here yes, is what
		// reaches onError.
		if (null != error)
		{
			if(null != mListener)
				mListener.onError(error);
		}
		
		error=data.getString("copy_error_create_folder");
		if (null != error)
		{
			if(null != mListener)
				mListener.onError(error);
		}	
		
		error = data.getString("copy_error_delete");
		if (null != error)
		{
			if(null != mListener)
				mListener.onError(error);
		}
		
		return true;
	}
	
	public void setOnStateChangedListener(OnStateChangedListener l)
	{
		mListener = l;
	}
}
