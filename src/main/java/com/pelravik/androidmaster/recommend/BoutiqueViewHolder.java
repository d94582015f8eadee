/*
 * Holds one list row's child views, so BoutiqueSoftListAdapter looks them up once per inflated row
 * and reuses them through the view tag.
 */
package com.pelravik.androidmaster.recommend;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BoutiqueViewHolder {
	ImageView appIcon;
	ImageView appStar;
	TextView  appName;
	TextView  appRemark;
	TextView  appTimes;
	TextView  appVer;
	TextView  appMenory;
	TextView  appBtnDown;
	TextView  appBtninstall;
	LinearLayout appLayout;
	
}
