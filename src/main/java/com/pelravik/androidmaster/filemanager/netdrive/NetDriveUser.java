/*
 * Holds one drive account's name, alias and the type code that NetFileOperator reads as its
 * current drive.
 */
package com.pelravik.androidmaster.filemanager.netdrive;

public class NetDriveUser {
	public String name;
	public String alias;
	public int type;
}
