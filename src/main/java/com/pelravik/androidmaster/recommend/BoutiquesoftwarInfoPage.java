/*
 * Shows the details of one recommended app, read entirely from Intent extras such as appName,
 * appVer, appStar, msgType, downed and an icon byte array. onCreate fills the views and picks the
 * action button's label and listener from appType, msgType and downed, matching the list adapter.
 * It also copies the extras into a SoftInfo, which the download listener hands to
 * DownManagerService. Each action closes the page afterwards, except a failed attempt to open the
 * web page.
 */
package com.pelravik.androidmaster.recommend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;

import java.io.File;

public class BoutiquesoftwarInfoPage extends Activity {

	/**
	 * Copied from the launching Intent in onCreate and read later by the click listeners.
	 */
	String downurl;
	String name;
	SoftInfo netSoft;
	String path;
	String packageName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.boutiquesoftware_info_page);
		netSoft=new SoftInfo();
		downurl=getIntent().getStringExtra("infourl");
		name=getIntent().getStringExtra("appName");
		packageName=getIntent().getStringExtra("appPackageName");
		ImageButton closeBtn = (ImageButton) findViewById(R.id.rf_bq_downapp_closebtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView downApp=(TextView)findViewById(R.id.rf_bq_downapgebtn_downapp);
		TextView downAppInstalled=(TextView)findViewById(R.id.rf_bq_downapgebtn_installed);
		// A missing appType extra defaults to 2, which shows the installed button and hides the
		// download one. Any value other than 1 or 2 leaves the layout's own visibility unchanged.
		int state=getIntent().getIntExtra("appType", 2);
		switch (state) {
		case 1:
			downApp.setText(getString(R.string.rfad_bq_update));
			downApp.setVisibility(View.VISIBLE);
			downAppInstalled.setVisibility(View.GONE);
			break;
		case 2:
			downApp.setVisibility(View.GONE);
			downAppInstalled.setVisibility(View.VISIBLE);
			break;
		default:
			break;
	}
		path = getIntent().getStringExtra("apkpath");
		int downed=0;
		try {
			downed=getIntent().getIntExtra("downed",0);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		System.out.println("下载="+downed);
		int m_type;
		// A missing msgType extra comes back as null, and parseInt(null) throws
		// NumberFormatException, so the type falls back to 0, the download case.
		try {
		  m_type=Integer.parseInt(getIntent().getStringExtra("msgType"));
		} catch (NumberFormatException e) {
		  m_type=0;
		}
		
		// Uses the same mapping as the list adapter. Values 0 and 1 download, or open the saved
		// APK when downed is 1; value 2 opens the URL.
		switch (m_type) {
			case 0:
				if(downed==1){
					downApp.setOnClickListener(appOpenOnClickListener);
					downApp.setText(getString(R.string.rfad_bq_install));
				}else{
					downApp.setOnClickListener(appClickOnClickListener);
				}
				break;
			case 1:
				if(downed==1){
					downApp.setText(getString(R.string.rfad_bq_install));
					downApp.setOnClickListener(appOpenOnClickListener);
				}else{
					downApp.setOnClickListener(appClickOnClickListener);
				}
				break;
			case 2:
				downApp.setOnClickListener(webPageOpenOnClicklistener);
				downApp.setText(R.string.rfad_bq_see);
				break;
			default:
				break;
		}
		
		ImageView appIcon=(ImageView)findViewById(R.id.rf_bqApp_infoicon);
		Bitmap bp=null;
		try {
			// The icon arrives as encoded image bytes. The decoded bitmap is kept in bp for the
			// SoftInfo below, and bp stays null when no bytes are sent.
			byte[] icon=getIntent().getByteArrayExtra("appicon");
			if(icon!=null){
			    bp=BitmapFactory.decodeByteArray(icon, 0, icon.length);
				appIcon.setImageBitmap(bp);
			}else{
				appIcon.setImageResource(R.drawable.rfsoft_default_appicon);
			}
		} catch (Exception e) {
		}

		String appName=getIntent().getStringExtra("appName");
		TextView name=(TextView)findViewById(R.id.rf_bqApp_infoName);
		name.setText(getString(R.string.rfad_bq_appName)+appName);
		
		String AppAuthor=getIntent().getStringExtra("appAuthor");
		TextView author=(TextView)findViewById(R.id.rf_bqApp_infoAuthor);
		author.setText(getString(R.string.rfad_bq_appAuthor)+AppAuthor);
		
		String appInfo=getIntent().getStringExtra("appinfo");
		TextView appinfo=(TextView)findViewById(R.id.rf_bqApp_infoContext);
		appinfo.setText(appInfo);
		
		TextView appVer=(TextView)findViewById(R.id.rf_bq_downapge_verson);
		String ver=getIntent().getStringExtra("appVer");
		// The version line is filled only when a non-empty version was passed.
		if(ver!=null&&!ver.equals("")){
			appVer.setText(getString(R.string.rfad_bq_ver)+ver);
		}
		
		ImageView appStar=(ImageView)findViewById(R.id.rf_bq_downapge_star);
		// Here the star arrives as an int, with a default of 3; values outside 1..5 show the
		// two-star image.
		int star=getIntent().getIntExtra("appStar",3);
		
		switch (star) {
		case 1:
			appStar.setImageResource(R.drawable.rf_bq_star1);
			break;
		case 2:
			appStar.setImageResource(R.drawable.rf_bq_star2);
			break;
		case 3:
			appStar.setImageResource(R.drawable.rf_bq_star3);
			break;
		case 4:
			appStar.setImageResource(R.drawable.rf_bq_star4);
			break;
		case 5:
			appStar.setImageResource(R.drawable.rf_bq_star5);
			break;
		default:
			appStar.setImageResource(R.drawable.rf_bq_star2);
			break;
		}
		// Builds the record handed to DownManagerService. Star and msgType are stored back as
		// strings, and downed is set to 0 so that the record counts as not yet downloaded.
		netSoft.setTitle(appName);
		netSoft.setAppShowIcon(bp);
		netSoft.setPackageName(packageName);
		netSoft.setUrl(downurl);
		netSoft.setVer(ver);
		netSoft.setAppInfo(appInfo);
		netSoft.setAuthor(AppAuthor);
		netSoft.setStar(String.valueOf(star));
		netSoft.setMsgType(String.valueOf(m_type));
		netSoft.setDowned(0);
	}
	
	/**
	 * Starts the download of the SoftInfo built in onCreate, then closes the page even if starting
	 * the download threw.
	 */
	private android.view.View.OnClickListener appClickOnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			try {
				DownManagerService.getInstance(BoutiquesoftwarInfoPage.this).executeStartDownFile(netSoft);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		}
	};
	/**
	 * Opens the saved APK when a path was passed, sets the adapter's shared clicked flag, and then
	 * closes the page.
	 */
	private android.view.View.OnClickListener appOpenOnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			try {
				if(path!=null){
					openFile(path);
				}
				BoutiqueSoftListAdapter.clicked=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		}
	};
	/**
	 * Opens downurl with ACTION_VIEW. On failure the exception is printed and the return skips
	 * finish, so the page stays open.
	 */
	private android.view.View.OnClickListener webPageOpenOnClicklistener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			try {
			Uri uri = Uri.parse(downurl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			finish();
		}
	};
	/**
	 * Works like the adapter's openFile: it sets the NEW_TASK flag and takes the type from
	 * getMIMEType.
	 */
	private void openFile(String filePath) {
		File file = new File(filePath);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}
	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		String end = fName
				.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		}else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		}else {
			type = "*";
		}
		if (!end.equals("apk")) {
			type += "/*";
		}
		return type;
	}
	/**
	 * Drops the SoftInfo reference and requests a garbage collection before the activity is torn
	 * down.
	 */
	@Override
	protected void onDestroy() {
		netSoft=null;
		System.gc();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

}
