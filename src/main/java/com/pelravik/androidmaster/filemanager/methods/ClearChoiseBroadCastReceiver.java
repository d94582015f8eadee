/*
 * A broadcast receiver whose onReceive is empty, so any broadcast it gets has no effect.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ClearChoiseBroadCastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
