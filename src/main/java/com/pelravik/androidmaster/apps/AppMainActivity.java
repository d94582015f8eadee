/*
 * Shows a title-less screen of three image buttons, each opening the system optimization, software
 * manager or battery manager screen. onCreate makes this activity the click listener of each
 * button, and onClick picks the screen to start from the tapped view's id.
 */
package com.pelravik.androidmaster.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;

import com.pelravik.androidmaster.batterymanager.BatteryManagerMainActivity;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.softwaremamager.SoftWareManagerActivity;
import com.pelravik.androidmaster.systemoptimization.ui.activities.SystemOptimizationActivity;

public class AppMainActivity extends Activity implements OnClickListener {
	private ImageButton mAppsBtn_optimization, mAppsBtn_softwaremanager,mAppsBtn_batterymanager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because Android throws if a window feature is
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.apps_activity);
		mAppsBtn_optimization = (ImageButton)findViewById(R.id.apps_btn_optimization);
		mAppsBtn_optimization.setOnClickListener(this);
		mAppsBtn_softwaremanager = (ImageButton)findViewById(R.id.apps_btn_softwaremanager);
		mAppsBtn_softwaremanager.setOnClickListener(this);
		mAppsBtn_batterymanager = (ImageButton)findViewById(R.id.apps_btn_batterymanager);
		mAppsBtn_batterymanager.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A view id that matches none of the cases falls to default and does nothing.
		switch (v.getId()) {
		case R.id.apps_btn_optimization:
			// This activity is not finished, so pressing Back from the started screen returns
			// here.
			startActivity(new Intent(AppMainActivity.this, SystemOptimizationActivity.class));
			break;
		case R.id.apps_btn_softwaremanager:
			startActivity(new Intent(AppMainActivity.this, SoftWareManagerActivity.class));
			break;
		case R.id.apps_btn_batterymanager:
			startActivity(new Intent(AppMainActivity.this, BatteryManagerMainActivity.class));
			break;
		default:
			break;
		}
	}

}
