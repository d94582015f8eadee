/*
 * Walks a folder tree depth-first and runs each folder as one BatchBase item, parent before
 * children. The walk stops at the first item that stops the batch, at Stop or at cancel. When the
 * task ends, onFinish reports whether every folder was reached and whether the user stopped it.
 */
package com.pelravik.androidmaster.filemanager.batch;

import com.pelravik.androidmaster.filemanager.ui.FileManagerActivity;

import java.io.File;

/**
 * 目录批量处理基类<br>
 * Makes one work item per folder: the top folder first, then, when recursive, each subfolder
 * below it.
 */
public abstract class DirBatchBase extends BatchBase
{
  private boolean mRecursive;
  private File mTop;
  private volatile boolean mUserStop = false;
  /**
   * True only when walk returned true for the top folder, meaning every folder in the tree was
   * processed.
   */
  private boolean mProcessAll = false;

  public DirBatchBase(FileManagerActivity act, boolean recursive, File top)
  {
    super(act);
    mRecursive = recursive;
    mTop = top;
  }

  /**
   * Stops the batch after the current folder.
   */
  public void Stop()
  {
    mUserStop = true;
  }

  /**
   * Runs once when the batch ends.
   */
  public void onFinish(boolean processAll, boolean userStop)
  {
  }

  @Override
  protected Long doInBackground(Void... params)
  {
    // A one-element array so every level of the recursion adds to the same counter.
    long[] count = new long[1];
    mProcessAll = walk(mTop, count);
    return count[0];
  }

  /**
   * Returns false as soon as any folder stops the batch. Each caller level then returns at once,
   * so no later folders are visited.
   */
  private boolean walk(File dir, long[] count)
  {
    if (mUserStop || isCancel()) {
      return false;
    }
    BatchWorkItem wi = new BatchWorkItem();
    wi.mSrcPath = dir.getPath();
    wi.mSrcName = dir.getName();
    if (!processItem(wi)) {
      return false;
    }
    count[0]++;
    if (mRecursive) {
      // listFiles returns null for an unreadable path or one that is not a folder; such a folder
      // is counted but has no children to walk.
      File[] files = dir.listFiles();
      if (files != null) {
        for (File f : files) {
          // Plain files are skipped. Only subfolders become items.
          if (f.isDirectory() && !walk(f, count)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  @Override
  protected void onPostExecute(Long result)
  {
    // onFinish runs on the UI thread after the result is delivered.
    super.onPostExecute(result);
    onFinish(mProcessAll, mUserStop);
  }
}
