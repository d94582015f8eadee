/*
 * Contract for one system optimization list entry: whether it is clickable, its layout resource,
 * and how to build its row view.
 */
package com.pelravik.androidmaster.systemoptimization.methods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface ListElement {
	/**
	 * 是否使列表内数据可点击
	 */
	public boolean isClickable();
	public int     getLayoutId();
	public View	   getViewForListElement(LayoutInflater inflater, Context context, View convertView);
}
