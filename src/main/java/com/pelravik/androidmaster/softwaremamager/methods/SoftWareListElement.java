/*
 * Contract for one software list entry: whether it reacts to clicks, which layout it uses, and how
 * it builds its row view.
 */
package com.pelravik.androidmaster.softwaremamager.methods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface SoftWareListElement {
	public boolean isClickable();
	public int getLayoutId();
	public View getViewForListElement(LayoutInflater inflater,Context context,View with_convertView);
}
