/*
 * Record of one peer: address, port, name, version, offer flag, last-seen time.
 */
package com.pelravik.androidmaster.filemanager.send;

public class User{
	public String ip;
	public int port;
	public String name;
	public String version;
	public boolean isSend = true;
	public long lastVisitTime=0;
}
