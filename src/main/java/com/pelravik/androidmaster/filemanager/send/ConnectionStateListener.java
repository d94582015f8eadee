/*
 * Callback contract for connection state changes, with the integer codes passed to it: 1 to 5 for
 * server-side states, 6 to 10 for client-side states, and 12 for a changed user list.
 */
package com.pelravik.androidmaster.filemanager.send;

public interface ConnectionStateListener {

	int NULL = 0;
	int SERVER_PREPARING = 1;
	int SERVER_CREATING = 2;
	int SERVER_CREATE_SUCCEED = 3;
	int SERVER_DISCONNECTING = 4;
	int SERVER_DISCONNECTED = 5;

	int CLIENT_PREPARING = 6;
	int CLIENT_JOINING = 7;
	int CLIENT_JOINED = 8;
	int CLIENT_DISCONNECTING = 9;
	int CLIENT_DISCONNECTED = 10;
	
	int USER_LIST_CHANGED = 12;
	
	/**
	 * 连接状态变化时回调
	 * 
	 * @param state
	 */
	void stateChanged(int state);
}
