/*
 * Fixed values of the ZIP format. Each record type has a four-byte signature, the length of its
 * fixed part, and the byte offsets of its fields from the start of that record.
 */
package com.pelravik.androidmaster.filemanager.zip.util;

/**
 *
 * 包含ZIP相关的常量，如值，参数大小，参数明字
 * 
 */
interface ZipConstants 
{
  /**
   *
   * ZIP文件定义的参数值，大小，名字
   * 
   */
  static final long LOCSIG = 0x4034b50L;
  /**
   * The variable-length file name begins right after the 30-byte fixed part. For example, with a
   * name length of 8 read at LOCNAM, the extra field starts at 38.
   */
  static final int LOCHDR = 30,
               LOCVER = 4,
               LOCFLG = 6,
               LOCHOW = 8,
               LOCTIM = 10,
               LOCCRC = 14,
               LOCSIZ = 18,
               LOCLEN = 22,
               LOCNAM = 26,
               LOCEXT = 28;
               
  static final long CENSIG = 0x2014b50L;
  /**
   * The central header's fixed part is 46 bytes, followed by the name, extra field and comment.
   */
  static final int CENHDR = 46,
               CENVEM = 4,
               CENVER = 6,
               CENFLG = 8,
               CENHOW = 10,
               CENTIM = 12,
               CENCRC = 16,
               CENSIZ = 20,
               CENLEN = 24,
               CENNAM = 28,
               CENEXT = 30,
               CENCOM = 32,
               CENDSK = 34,
               CENATT = 36, //只是一个标记 加上1 若给出的被放在ZIP文件中以数据ascii形式
               // 不含此标记 用除1为二进制形式外的数值
               CENATX = 38,
               CENOFF = 42;
             
  static final long ENDSIG = 0x6054b50L;
  /**
   * The end record's fixed part is 22 bytes, followed by a comment whose length is stored at
   * ENDCOM.
   */
  static final int ENDHDR = 22,
               ENDSUB = 8,
               ENDTOT = 10,
               ENDSIZ = 12,
               ENDOFF = 16,
               ENDCOM = 20;
             
  static final long EXTSIG = 0x8074b50L;
  /**
   * The 16 bytes include the signature itself, so the CRC sits at offset 4.
   */
  static final int EXTHDR = 16,
               EXTCRC = 4,
               EXTSIZ = 8,
               EXTLEN = 12;
             
}
