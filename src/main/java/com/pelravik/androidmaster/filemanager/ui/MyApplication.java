/*
 * Copies the screen size into Constants when the process starts, and stores the application object
 * so other code can reach it without a Context, as ImageViewer does when it sizes its memory
 * limits. It also holds broadcast action names and a shared Handler.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Application;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.pelravik.androidmaster.utils.Constants;

public class MyApplication extends Application {

	public static final String UPDATE_UI = "com.pelravik.androidmaster.UPDATE_UI";
	public static final String SEND_SUCCESS = "com.pelravik.androidmaster.SEND.SUCCESS";
	public static final String SEND_ERRO = "com.pelravik.androidmaster.SEND.ERRO";
	public static final String SEND_SCHEDULE = "com.pelravik.androidmaster.SEND.SCHEDULE";
	public static final String RECEIVE_FINISH = "com.pelravik.androidmaster.RECEIVE_ALL";
	public static final String SEND_FILELIST = "com.pelravik.androidmaster.SEND_FILELIST";

	public static Handler handler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Constants.SCREEN_WIDTH = dm.widthPixels;
		Constants.SCREEN_HEIGHT = dm.heightPixels;

		instance = this;

	}

	private static MyApplication instance = null;

	/**
	 * Returns null until onCreate has run.
	 */
	public static MyApplication getInstance() {
		return instance;
	}

}
