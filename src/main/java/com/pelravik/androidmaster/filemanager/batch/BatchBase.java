/*
 * Base for batches that run a list of work items inside an AsyncTask. For each item, the
 * background thread hands the item to a BatchWorker on the UI thread through publishProgress and
 * blocks on a latch for its answer. It then runs thread_work in the background and polls mSync
 * until something sets it or the batch is cancelled. doInBackground returns how many items
 * finished before a stop. Call setWorker and AddWorkItems before execute.
 */
package com.pelravik.androidmaster.filemanager.batch;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.os.AsyncTask;

import com.pelravik.androidmaster.filemanager.ui.ChildActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 批量处理任务基类<br>
 * Each item is started by the worker on the UI thread, then thread_work runs in the background and
 * the batch waits until mSync is set or the batch is cancelled.
 */
public abstract class BatchBase extends AsyncTask<Void, BatchWorkItem, Long>
{
  protected Context mContext;
  /**
   * The handshake flag: 0 while an item is in progress. Any nonzero value lets processItem move on
   * to the next item.
   */
  protected AtomicInteger mSync = new AtomicInteger(0);

  private BatchWorker mWorker;
  private List<BatchWorkItem> mItems = new ArrayList<BatchWorkItem>();
  private volatile boolean mCancel = false;

  /**
   * Written on the UI thread in onProgressUpdate and read on the background thread after the latch
   * opens.
   */
  private volatile boolean mProcessResult;
  /**
   * A new latch is made for each item, so each onProgressUpdate releases exactly one waiting
   * runProcess.
   */
  private CountDownLatch mProcessLatch;

  public BatchBase(Context context)
  {
    mContext = context;
  }

  public void setWorker(BatchWorker worker)
  {
    mWorker = worker;
  }

  public void AddWorkItems(List<BatchWorkItem> items)
  {
    mItems.addAll(items);
  }

  public void setContext(Context context)
  {
    mContext = context;
  }

  /**
   * Stops the batch after the current item and ends the wait on mSync. onPostExecute still runs.
   */
  public void cancel()
  {
    mCancel = true;
  }

  protected boolean isCancel()
  {
    return mCancel;
  }

  /**
   * Reloads the list that is showing: the context itself, or the current child of an ActivityGroup.
   */
  public void refresh()
  {
    // The context can be a ChildActivity or an ActivityGroup hosting one. Any other context is
    // left alone.
    if (mContext instanceof ChildActivity) {
      ((ChildActivity) mContext).refresh();
    } else if (mContext instanceof ActivityGroup) {
      Activity current = ((ActivityGroup) mContext).getLocalActivityManager().getCurrentActivity();
      if (current instanceof ChildActivity) {
        ((ChildActivity) current).refresh();
      }
    }
  }

  /**
   * Called after the worker rejects an item. Returning true skips the item and continues;
   * returning false ends the batch.
   */
  public abstract boolean onProcessFaild(BatchWorkItem wi);

  public abstract boolean thread_work(BatchWorkItem wi);

  @Override
  protected Long doInBackground(Void... params)
  {
    // Only items that fully finish are counted. For example, if the third of five items fails, the
    // result is 2.
    long count = 0;
    for (BatchWorkItem wi : mItems) {
      if (mCancel || !processItem(wi)) {
        break;
      }
      count++;
    }
    return count;
  }

  /**
   * Runs one item. Returns false when the batch must stop.
   */
  protected boolean processItem(BatchWorkItem wi)
  {
    // Reset before the item starts, so a set left over from the previous item cannot end this
    // item's wait early.
    mSync.set(0);
    if (!runProcess(wi)) {
      // The wait below is skipped on this path. mSync is set to 1 so the flag does not stay at 0
      // once the item is over.
      mSync.set(1);
      return onProcessFaild(wi);
    }
    if (!thread_work(wi)) {
      return false;
    }
    // Checks every 20 ms. A cancel ends the wait even if mSync never changes, and the batch then
    // stops.
    while (mSync.get() == 0 && !mCancel) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return false;
      }
    }
    return !mCancel;
  }

  /**
   * Hands the item to the worker on the UI thread and waits for its answer.
   */
  private boolean runProcess(BatchWorkItem wi)
  {
    mProcessResult = false;
    // A latch of count 1 means runProcess waits for exactly one onProgressUpdate.
    mProcessLatch = new CountDownLatch(1);
    publishProgress(wi);
    try {
      mProcessLatch.await();
    } catch (InterruptedException e) {
      return false;
    }
    return mProcessResult;
  }

  @Override
  protected void onProgressUpdate(BatchWorkItem... values)
  {
    try {
      // With no worker set, every item counts as rejected.
      mProcessResult = mWorker != null && mWorker.process(values[0]);
    } finally {
      // The latch is counted down in finally, so an exception thrown by the worker cannot leave
      // the background thread waiting forever.
      mProcessLatch.countDown();
    }
  }
}
