package com.pelravik.androidmaster.filemanager.batch;

public interface BatchWorker
{
  /**
   * Returns false when the item cannot be started.
   */
  public boolean process(BatchWorkItem wi);
}
