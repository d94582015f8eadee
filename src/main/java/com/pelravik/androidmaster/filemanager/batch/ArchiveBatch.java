/*
 * Compresses or extracts batch items, depending on isCompress. process refuses network
 * destinations, then creates a new ArchiveHelper for each item. It points the helper at the item's
 * source and the chosen destination, shows one progress dialog shared by all items, and starts the
 * helper. The helper's callbacks report errors and existing targets with a toast, cancel the batch
 * and close the dialog; onFinish refreshes. Cancelling the dialog cancels the current helper and
 * then the batch, and onPostExecute dismisses the dialog.
 */
package com.pelravik.androidmaster.filemanager.batch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.ArchiveHelper;
import com.pelravik.androidmaster.utils.TextUtil;

/**
 * 归档批量处理任务<br>
 */
public class ArchiveBatch extends BatchBase implements BatchWorker
{

  private ProgressDialog progress = null;
  private String mDst = null;
  /**
   * Holds only the current item's helper; process replaces it, and the cancel listener reads it.
   */
  private ArchiveHelper archiveHelper;
  public boolean m_copy_exit;
  public boolean m_overwrite;
  private boolean isCompress;

  public ArchiveBatch(Context act, boolean isCompress)
  {
    super(act);
    setWorker(this);
    this.isCompress = isCompress;
    // isCompress is assigned first because initProgress picks the dialog's title and message from
    // it.
    initProgress();
  }

  private void initProgress()
  {
    progress = new ProgressDialog(mContext);
    if (isCompress) {
      progress.setTitle(R.string.FileManager_Archive_Compressing_Str);
      progress.setMessage(mContext.getString(R.string.FileManager_Archive_Compressing_Str));
    } else {
      progress.setTitle(R.string.FileManager_Archive_Extracting_Str);
      progress.setMessage(mContext.getString(R.string.FileManager_Archive_Extracting_Str));
    }
    progress.setIndeterminate(false);
    progress.setCancelable(true);
    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        // The helper is still null if the dialog is cancelled before any item reaches process.
        if (archiveHelper != null)
        {
          archiveHelper.cancel();
        }
        cancel();
      }
    });
  }


  public void setDst(String dst)
  {
    mDst = dst;
  }

  @Override
  public boolean process(BatchWorkItem wi)
  {
    Log.i("TAG", "process");
    // Destinations on a network drive (the batch's, else the item's own) are refused with a
    // message before any helper exists. The item then reports failure.
    if (TextUtil.isNetPath(mDst != null ? mDst : wi.mDst)) {
      Toast.makeText(mContext, R.string.FileManager_Archive_Cannot_Operate_On_NetDrive, Toast.LENGTH_SHORT).show();//路径不支持归档
      return false;
    }
    if (archiveHelper != null) {
      archiveHelper = null;
    }
    archiveHelper = new ArchiveHelper(mContext, mSync, isCompress);
    archiveHelper.setSrcFullPath(wi.mSrcPath + "/" + wi.mSrcName);
    archiveHelper.setOnStateChangedListener(myStateChangedListener);
    // The batch-wide destination wins over the item's own. With neither, the item fails before the
    // dialog is shown or the helper is started.
    if (mDst != null) {
      archiveHelper.setDstPath(mDst);
    } else if (wi.mDst != null) {
      archiveHelper.setDstPath(wi.mDst);
    } else {
      return false;
    }
    // The dialog is shown once, and later items reuse it while it is still open.
    if (!progress.isShowing()) {
      progress.show();
    }
    archiveHelper.start();
    return true;
  }

  @Override
  public boolean onProcessFaild(BatchWorkItem wi)
  {
    return true;
  }

  private ArchiveHelper.OnStateChangedListener myStateChangedListener = new ArchiveHelper.OnStateChangedListener()
  {
    public void onMassageChanged(String msg) {}

    public void onError(String msg)
    {
      // A folder-creation failure gets its own message; any other error text picks the compress or
      // extract message by mode.
      if ("copy_error_create_folder".equals(msg)) {
        Toast.makeText(mContext, R.string.FileManager_CannotCreateFolder, Toast.LENGTH_SHORT).show();
      } else if (isCompress) {
        Toast.makeText(mContext, R.string.FileManager_Archive_Compress_Error, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(mContext, R.string.FileManager_Archive_Extract_Error, Toast.LENGTH_SHORT).show();
      }
      cancel();
      progress.dismiss();
    }

    public void onAlreadyExist(String msg)
    {
      Toast.makeText(mContext,
          R.string.FileManager_Archive_File_Exists,
          Toast.LENGTH_SHORT).show();
      cancel();
      progress.dismiss();
    }

    public void onFinish()
    {
      refresh();
    }
  };

  /**
   * Returns true without doing any work; the archiving is driven by the helper that process
   * started.
   */
  @Override
  public boolean thread_work(BatchWorkItem wi)
  {
    return true;
  }

  @Override
  protected void onPostExecute(Long result)
  {
    super.onPostExecute(result);
    progress.dismiss();
    Log.i("TAG", "onPostExecute");
  }
}
