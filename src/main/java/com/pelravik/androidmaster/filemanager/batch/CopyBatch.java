/*
 * Copies batch items, or moves them in cut mode. process builds a new CopyHelper for each item
 * with its source, name, overwrite flags and destination, sets the shared progress dialog's
 * message and starts the helper. Helper callbacks update that message and turn error codes into
 * toasts that cancel the batch and close the dialog. They also open a CopyDialog when a target
 * already exists and refresh on finish. After the base class finishes, onPostExecute closes the
 * dialog and calls Util.systemScan.
 */
package com.pelravik.androidmaster.filemanager.batch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.CopyHelper;
import com.pelravik.androidmaster.filemanager.ui.CopyDialog;
import com.pelravik.androidmaster.utils.Util;

/**
 * 复制批量操作 <br>
 */
public class CopyBatch extends BatchBase implements BatchWorker
{
  /**
   * 进度对话框 <br>
   */
  private ProgressDialog progress = null;

  /**
   * 目标 <br>
   */
  private String mDst = null;

  /**
   * Replaced for each item; the cancel listener, setIsOverwrite and onAlreadyExist all act on
   * whichever helper is current.
   */
  private CopyHelper copyHelper;

  /**
   * These flags are passed to every new helper in process, so a choice made for one item carries
   * over to later ones.
   */
  public boolean m_copy_exit;
  public boolean m_overwrite;

  /**
   * 剪切模式 <br>
   */
  private boolean isCutMode;

  /**
   * 复制批量操作 <br>
   * 构造器 <br>
   *
   * @param activity 上下文
   * @param isCutMode 剪切模式
   */
  public CopyBatch(Context activity, boolean isCutMode)
  {
    super(activity);
    setWorker(this);
    this.isCutMode = isCutMode;
    // isCutMode must be set before this call because the dialog title depends on it.
    initProgress();
  }

  /**
   * 初始化进度 <br>
   */
  private void initProgress()
  {
    progress = new ProgressDialog(mContext);
    progress.setCanceledOnTouchOutside(false);
    if (isCutMode) {
      progress.setTitle(R.string.FileManager_Cuting);
    } else {
      progress.setTitle(R.string.FileManager_Copying);
    }
    progress.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialog)
      {
        Log.i("test", "onDismiss");
      }
    });
    progress.setIndeterminate(false);
    progress.setCancelable(true);
    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        cancel();
        if (copyHelper != null) {
          // The flag is set only on the current helper; with no helper yet, just the batch is
          // cancelled.
          copyHelper.isCopyOperatorCancel = true;
        }
      }
    });
  }

  /**
   * 设置是否覆盖 <br>
   *
   * @param isCopyExit 目标已存在时是否仍复制
   * @param isOverWrite 是否覆盖
   */
  public void setIsOverwrite(boolean isCopyExit, boolean isOverWrite)
  {
    m_copy_exit = isCopyExit;
    m_overwrite = isOverWrite;
    // Calls the current helper directly, so process must already have created one; before that
    // copyHelper is null.
    copyHelper.setCopyExit(m_copy_exit, m_overwrite);
  }

  /**
   * 设置目标 <br>
   *
   * @param dst dst
   */
  public void setDst(String dst)
  {
    mDst = dst;
  }

  @Override
  public boolean process(BatchWorkItem wi)
  {
    Log.i("TAG", "process");
    if (copyHelper != null) {
      copyHelper = null;
    }
    copyHelper = new CopyHelper(mContext, mSync, isCutMode);
    copyHelper.setSrcPath(wi.mSrcPath);
    copyHelper.setSrcName(wi.mSrcName);
    copyHelper.setCopyExit(m_copy_exit, m_overwrite);
    copyHelper.setOnStateChangedListener(myStateChangedListener);
    // The batch-wide destination wins over the item's own; with neither, the item fails before
    // anything is shown or started.
    if (mDst != null) {
      copyHelper.setDstPath(mDst);
    } else if (wi.mDst != null) {
      copyHelper.setDstPath(wi.mDst);
    } else {
      return false;
    }
    // For example, "a.txt --> /sdcard/Backup".
    progress.setMessage(wi.mSrcName + " --> " + (mDst != null ? mDst : wi.mDst));
    // The dialog is shown only once, and later items just change its message.
    if (!progress.isShowing()) {
      progress.show();
    }
    copyHelper.start();
    return true;
  }

  /**
   * 处理失败时 <br>
   *
   * @param wi
   * @return
   */
  @Override
  public boolean onProcessFaild(BatchWorkItem wi)
  {
    return true;
  }

  private CopyHelper.OnStateChangedListener myStateChangedListener = new CopyHelper.OnStateChangedListener()
  {
    public void onMassageChanged(String msg)
    {
      // Prefixes the helper's message with the localized "dealing with" text.
      progress.setMessage(mContext.getString(R.string.FileManager_DealWith) + msg);
    }

    public void onError(String msg)
    {
      String error_msg;
      // Known error codes each map to their own message, and unknown codes fall back to the
      // general copy error. Every error cancels the batch and closes the dialog.
      if ("copy_error_invalid_path".equals(msg)) {
        error_msg = mContext.getString(R.string.FileManager_InvalidCopyPath);
      } else if ("copy_error_create_folder".equals(msg)) {
        error_msg = mContext.getString(R.string.FileManager_CannotCreateFolder);
      } else if ("copy_error_delete".equals(msg)) {
        error_msg = mContext.getString(R.string.FileManager_CutErrorDel);
      } else if ("copy_Outofmemory_error".equals(msg)) {
        error_msg = mContext.getString(R.string.FileManager_Outofmemory);
      } else {
        error_msg = mContext.getString(R.string.FileManager_Copy_Error);
      }
      Toast.makeText(mContext, error_msg, Toast.LENGTH_SHORT).show();
      cancel();
      progress.dismiss();
    }

    public void onAlreadyExist(String msg)
    {
      // Passes the conflict to a CopyDialog along with the helper's m_atomic and this batch; the
      // batch itself is neither cancelled nor resumed here.
      new CopyDialog(mContext, copyHelper.m_atomic,
          CopyBatch.this, msg);
    }

    public void onFinish()
    {
      refresh();
    }
  };

  /**
   * 线程工作 <br>
   *
   * @param wi
   * @return
   */
  @Override
  public boolean thread_work(BatchWorkItem wi)
  {
    return true;
  }

  /**
   * 执行完成后 <br>
   *
   * @param result
   */
  @Override
  protected void onPostExecute(Long result)
  {
    super.onPostExecute(result);
    progress.dismiss();
    Log.i("TAG", "onPostExecute");
    // Runs after the dialog closes, once the whole batch is done.
    Util.systemScan();
  }
}
