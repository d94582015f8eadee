package com.pelravik.androidmaster.filemanager.batch;

/**
 * 文件管理工作条目<br>
 */
public class BatchWorkItem
{
  /**
   * This is the directory. It is joined with mSrcName to form the full source path.
   */
  public String mSrcPath;
  public String mSrcName;
  /**
   * Used only when the batch has no destination of its own.
   */
  public String mDst;
}
