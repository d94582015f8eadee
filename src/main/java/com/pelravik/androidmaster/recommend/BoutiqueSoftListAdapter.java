/*
 * Binds a list of SoftInfo records to ListView rows, one boutiquesoftware_item layout per row, and
 * reuses inflated rows through a BoutiqueViewHolder stored as the view tag. For each row, getView
 * picks the button text, the icon and the click listener from the record's stype, msgType and
 * downed values. The three shared listeners find their record through the clicked button's id,
 * which getView sets to the row position, so the list and those ids must stay in step. A click
 * starts a download through DownManagerService, opens a saved file by its MIME type, or opens the
 * record's URL.
 */
package com.pelravik.androidmaster.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;

import java.io.File;
import java.util.List;

public class BoutiqueSoftListAdapter  extends BaseAdapter{

	/**
	 * Filled only by the two-argument constructor; every view and listener reads records and
	 * resources through these two fields.
	 */
	Context mcontext;
	List<SoftInfo> netSoftList;
	String infoUrl;
	String downName;
	String packageName;
	/**
	 * Static, so every adapter and BoutiquesoftwarInfoPage share one flag. It is set to true by
	 * the download and open-file clicks here and by the info page's open click.
	 */
	public static boolean clicked=false;
	/**
	 * Leaves mcontext and netSoftList null. getCount and getView dereference both, so use the
	 * two-argument constructor before the adapter is attached to a list.
	 */
	public BoutiqueSoftListAdapter(){
		
	}
	public BoutiqueSoftListAdapter(Context mcontext,List<SoftInfo> netSoftList){
		this.mcontext=mcontext;
		this.netSoftList=netSoftList;
	}
	
	@Override
	public int getCount() {
		return netSoftList.size();
	}

	@Override
	public Object getItem(int position) {
		return netSoftList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id; SoftInfo supplies no id of its own.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BoutiqueViewHolder holder;
		// Child views are inflated and looked up only for a new row. A recycled row reuses the
		// holder saved in its tag, which avoids repeated findViewById calls.
		if (convertView == null) {		
			holder = new BoutiqueViewHolder();
			LayoutInflater mInflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the ListView adds the row itself, while parent still
			// supplies the layout params.
			convertView = mInflater.inflate(R.layout.boutiquesoftware_item, parent,false);
			holder.appIcon = (ImageView) convertView.findViewById(R.id.rf_bqApp_icon); 
			holder.appStar= (ImageView) convertView.findViewById(R.id.rf_bqApp_star);
			holder.appMenory=(TextView)convertView.findViewById(R.id.rf_bqApp_size);
			holder.appName=(TextView)convertView.findViewById(R.id.rf_bqApp_name);
			holder.appBtnDown=(TextView)convertView.findViewById(R.id.rf_bq_btn_downapp);
			holder.appBtninstall=(TextView)convertView.findViewById(R.id.rf_bq_btn_installed);
			holder.appLayout=(LinearLayout)convertView.findViewById(R.id.rf_boutque_list_layout);
			holder.appRemark =(TextView)convertView.findViewById(R.id.rf_bqApp_remark);
			holder.appTimes=(TextView)convertView.findViewById(R.id.rf_bqApp_times);
			holder.appVer=(TextView)convertView.findViewById(R.id.rf_bqApp_ver);
			convertView.setTag(holder);
		}else{
			holder = (BoutiqueViewHolder) convertView.getTag();
		}
		
		// True for positions 0, 2, 4 and so on, because position+1 is odd there; these rows get
		// the alternate background.
		if((position+1)%2!=0){
			holder.appLayout.setBackgroundResource(R.drawable.rf_bq_listitem1_bg);
		}
		
		final SoftInfo soft = netSoftList.get(position);
		holder.appName.setText(soft.getTitle());
		holder.appRemark.setText(soft.getPoint()+"积分");
		
		holder.appTimes.setText("下载次数:"+soft.getTimes());
		holder.appVer.setText(mcontext.getString(R.string.rfad_bq_ver)+soft.getVer());
		// Stays at three stars when the star text is not a number, including null, since
		// parseInt(null) also throws NumberFormatException. A number outside 1..5 falls to the
		// two-star image below.
		int star=3;
		try { 
			star = Integer.parseInt(soft.getStar()); 
		  } catch (NumberFormatException e) {
		  }
		switch (star) {
			case 1:
				holder.appStar.setImageResource(R.drawable.rf_bq_star1);
				break;
			case 2:
				holder.appStar.setImageResource(R.drawable.rf_bq_star2);
				break;
			case 3:
				holder.appStar.setImageResource(R.drawable.rf_bq_star3);
				break;
			case 4:
				holder.appStar.setImageResource(R.drawable.rf_bq_star4);
				break;
			case 5:
				holder.appStar.setImageResource(R.drawable.rf_bq_star5);
				break;
			default:
				holder.appStar.setImageResource(R.drawable.rf_bq_star2);
				break;
		}
		
		
		// stype picks which button shows: 0 is download, 1 is update, and 2 is the installed
		// button that launches the app. For 0 and 1 the label becomes install when downed is 1.
		switch (soft.getStype()) {
		case 0:
			holder.appBtnDown.setVisibility(View.VISIBLE);
			holder.appBtninstall.setVisibility(View.GONE);
			holder.appBtnDown.setText(mcontext.getResources().getString(R.string.rfad_bq_down));
			if(soft.getDowned()==1){
				holder.appBtnDown.setText(mcontext.getResources().getString(R.string.rfad_bq_install));
			}
			break;
		case 1:
			holder.appBtnDown.setText(mcontext.getResources().getString(R.string.rfad_bq_update));
			holder.appBtnDown.setVisibility(View.VISIBLE);
			holder.appBtninstall.setVisibility(View.GONE);
			if(soft.getDowned()==1){
				holder.appBtnDown.setText(mcontext.getResources().getString(R.string.rfad_bq_install));
			}
			break;
		case 2:
			holder.appBtnDown.setVisibility(View.GONE);
			holder.appBtninstall.setVisibility(View.VISIBLE);
			holder.appBtninstall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					PackageManager packagemanager = mcontext.getPackageManager();
					// getLaunchIntentForPackage returns null when the package has no launcher
					// activity or is not installed, and in that case the click does nothing.
					intent = packagemanager.getLaunchIntentForPackage(soft.getPackageName());
					if (intent != null) {
						mcontext.startActivity(intent);
					}
				}
			});
			break;
		default:
			break;
		} 
		// the button id carries the list position for the click listeners
		holder.appBtnDown.setId(position);
		// msgType decides what a click does. Values 0 and 1 behave the same: they download, or
		// open the saved APK with the install icon when downed is 1. Value 2 turns the button into
		// a link that opens a web page.
		switch (Integer.parseInt(soft.getMsgType())) {
		case 0:
			holder.appBtnDown.setOnClickListener(appClickOnClickListener);
			if(soft.getDowned()==1){
				holder.appBtnDown.setOnClickListener(appClickOnOpenFileClickListener);
				Drawable img=mcontext.getResources().getDrawable(R.drawable.rf_bq_downapp_install);
				// setCompoundDrawables draws the drawable with its own bounds, so the bounds are
				// set to its minimum size first; without this step the icon has zero size.
				img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
				holder.appBtnDown.setCompoundDrawables(img, null, null, null);
			}
			break;
			case 1:
				holder.appBtnDown.setOnClickListener(appClickOnClickListener);
				if(soft.getDowned()==1){
					holder.appBtnDown.setOnClickListener(appClickOnOpenFileClickListener);
					Drawable img=mcontext.getResources().getDrawable(R.drawable.rf_bq_downapp_install);
					img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
					holder.appBtnDown.setCompoundDrawables(img, null, null, null);
				    }
				break;
			case 2:
				holder.appBtnDown.setOnClickListener(webPageOpenOnClicklistener);
				
				holder.appBtnDown.setText(mcontext.getResources().getString(R.string.rfad_bq_see));
				
				holder.appBtnDown.setVisibility(View.VISIBLE);
				
				holder.appBtninstall.setVisibility(View.GONE);
				
				Drawable img_update=mcontext.getResources().getDrawable(R.drawable.rf_bq_downapp_see);
				img_update.setBounds(0, 0, img_update.getMinimumWidth(), img_update.getMinimumHeight());
				holder.appBtnDown.setCompoundDrawables(img_update, null, null, null);
				break;
		default:
			break;
		}
		
		String appSize=soft.getSize();
		// The size text is blanked when missing so that a recycled row does not show the previous
		// record's size.
		if(appSize!=null&&!appSize.equals("")){
			holder.appMenory.setText(appSize);
		}else{
			holder.appMenory.setText("");
		}
		
		// Falls back to the default icon so that a recycled row does not keep another record's
		// icon.
		if(soft.getAppShowIcon()!=null){
			BitmapDrawable drawable = new BitmapDrawable(soft.getAppShowIcon());
			holder.appIcon.setImageDrawable(drawable);
		}else{
			holder.appIcon.setImageResource(R.drawable.rfsoft_default_appicon);
		}
		
		return convertView;
	}
	
  /**
   * Reads the record at the button's id and hands it to the DownManagerService singleton. It then
   * opens DownManagerActivity with request code 1, which needs mcontext to be an Activity. Any
   * exception is only printed.
   */
  private android.view.View.OnClickListener appClickOnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			try {
				SoftInfo netSoft = netSoftList.get(v.getId());
				infoUrl=netSoft.getUrl();
				downName=netSoft.getTitle();
				packageName=netSoft.getPackageName();
				DownManagerService.getInstance(mcontext).executeStartDownFile(netSoft);
		    	Intent pIntent = new Intent(mcontext, DownManagerActivity.class); 
		    	((Activity)mcontext).startActivityForResult(pIntent, 1);
		    	clicked=true;
		    	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Opens the file at the record's APK save path through openFile, and only when a path is set.
	 */
	private android.view.View.OnClickListener appClickOnOpenFileClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			try {
				SoftInfo netSoft = netSoftList.get(v.getId());
				String savePath=netSoft.getApkSavePath();
				if(savePath!=null){
				   openFile(savePath);
				}
				clicked=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Opens the record's URL with ACTION_VIEW, so any app that handles that URI shows it.
	 */
	private android.view.View.OnClickListener webPageOpenOnClicklistener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			SoftInfo netSoft = netSoftList.get(v.getId());
			try {
				infoUrl=netSoft.getUrl();
				downName=netSoft.getTitle();
				packageName=netSoft.getPackageName();
			    Uri uri = Uri.parse(infoUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mcontext.startActivity(intent);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Starts a viewer for the file. FLAG_ACTIVITY_NEW_TASK lets startActivity work even when
	 * mcontext is not an Activity, and getMIMEType gives an .apk path the package-archive type.
	 */
	private void openFile(String filePath) {
		File file = new File(filePath);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		mcontext.startActivity(intent);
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
}
