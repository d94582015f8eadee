/*
 * Plain holder with public fields for a result code, message, URL and description.
 */
package com.pelravik.androidmaster.filemanager.methods;

public class UpdateMessage {

	public int result;
	public String msg;
	public String url;
	public String desc;
}
