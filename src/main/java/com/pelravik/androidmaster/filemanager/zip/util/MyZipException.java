package com.pelravik.androidmaster.filemanager.zip.util;

/**
 *
 * ZIP文件异常类
 * 
 */
public class MyZipException extends Exception 
{
  /**
   *
   * 生成一个异常
   * 
   */
  public MyZipException() 
  {
  }
 
  /**
   *
   * 生成一个异常同时将一个异常属性放入其中  
   * 
   * @param s 异常属性  String
   * 
   */
  public MyZipException(String s) 
  {
    // The text is kept as the message returned by getMessage().
    super(s);
  }
}
