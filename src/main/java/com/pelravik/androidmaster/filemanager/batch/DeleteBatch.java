/*
 * Deletes batch items. onPreExecute creates and shows a cancellable progress dialog. process sets
 * the dialog's message, then creates and starts a new DeleteHelper for the item's combined path.
 * Helper callbacks remove deleted paths from the category and favorite tables, record success, or
 * toast a failure message chosen by whether the path is writable. onPostExecute shows a success
 * toast if any item finished, scans, refreshes and dismisses the dialog.
 */
package com.pelravik.androidmaster.filemanager.batch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.DeleteHelper;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.methods.SafeBoxOperator;
import com.pelravik.androidmaster.filemanager.ui.FileManagerContentView;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;

/**
 * 删除批量处理<br>
 */
public class DeleteBatch extends BatchBase implements BatchWorker
{
  private DeleteHelper deleteHelper;
  private ProgressDialog m_pd = null;
  /**
   * Set by any onFinish and never reset, so one finished item is enough for the success toast.
   */
  private boolean isDeleteSuccess = false;
  /**
   * Holds the current item's full path so onError can check it; process's local variable of the
   * same name shadows it.
   */
  String path = "";//当前正在删除的路径

  /**
   * Stays -1 until setMode is called, which selects the plain path message.
   */
  private int showMode = -1;

  public DeleteBatch(Context act)
  {
    super(act);
    setWorker(this);
  }

  @Override
  public boolean onProcessFaild(BatchWorkItem wi)
  {
    return true;
  }

  public void setMode(int mode)
  {
    showMode = mode;
  }

  @Override
  public boolean process(BatchWorkItem wi)
  {
    if (deleteHelper != null) {
      deleteHelper = null;
    }
    // This copy has the network prefix removed and is used only for display.
    String path = TextUtil.removeNetPathPrefix(DirTreeHelper.combinPath(wi.mSrcPath, wi.mSrcName));
    // 模式 3 下显示经保险箱解密后的路径
    if (showMode == FileManagerContentView.SAFEBOX_SD_MODE) {
      // m_pd is created in onPreExecute, so process relies on that having run first.
      m_pd.setMessage(SafeBoxOperator.getInstance().getDecryptionPath(wi.mSrcName));
    } else {
      m_pd.setMessage(path);
    }
    // The path is recomputed without removing the prefix, and this full form is what gets deleted.
    path = DirTreeHelper.combinPath(wi.mSrcPath, wi.mSrcName);
    this.path = path;
    deleteHelper = new DeleteHelper(mContext, mSync);
    deleteHelper.setDelParams(path);
    deleteHelper.setOnStateChangedListener(myStateChangedListener);
    deleteHelper.start();
    return true;
  }

  private DeleteHelper.OnStateChangedListener myStateChangedListener = new DeleteHelper.OnStateChangedListener()
  {

    public void onUpdateView(String m_path)
    {
      // Each path the helper reports is dropped from the category and favorite records before the
      // view refreshes.
      DatabaseAdapter da = DatabaseAdapter.getInstance(mContext);
      da.delectFileManagerCategory(m_path);
      da.delectFileManagerFavorite(m_path);
      refresh();
    }

    public void onFinish()
    {
      isDeleteSuccess = true;
    }

    public void onError(String msg)
    {
      File file = new File(path);
      // An unwritable path gets the system-file failure message, and anything else gets the
      // generic one.
      if (!file.canWrite()) {
        Toast.makeText(mContext,
            mContext.getString(R.string.FileManager_LongClick_Delete_Fail_System), Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(mContext,
            mContext.getString(R.string.FileManager_LongClick_Delete_Fail), Toast.LENGTH_SHORT).show();
      }
    }
  };

  @Override
  public boolean thread_work(BatchWorkItem wi)
  {

    return true;
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
    // Built here rather than in the constructor, so each run gets a fresh dialog.
    m_pd = new ProgressDialog(mContext);
    m_pd.setCanceledOnTouchOutside(false);
    m_pd.setIndeterminate(false);
    m_pd.setCancelable(true);
    m_pd.setTitle(R.string.FileManager_LongClick_Deleteing);
    m_pd.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        cancel();
      }
    });
    m_pd.show();
  }

  @Override
  protected void onPostExecute(Long result)
  {
    super.onPostExecute(result);
    if (isDeleteSuccess) {
      Toast.makeText(mContext, mContext.getString(R.string.FileManager_LongClick_Delete_Succeed), Toast.LENGTH_SHORT).show();
    }
    Util.systemScan();
    refresh();
    m_pd.dismiss();
  }
}
