/*
 * Plain holder for the views of one software row: icon, name, size, version and a selection radio
 * button.
 */
package com.pelravik.androidmaster.softwaremamager.methods;

import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class SoftWareViewHolder {
		ImageView 	icon;
		TextView 	volume; //软件容量
		TextView 	version; //软件版本
		RadioButton	chk_btn; //选择框
		TextView softName;
		
}
