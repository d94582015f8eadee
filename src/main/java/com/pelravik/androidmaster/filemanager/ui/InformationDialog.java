/*
 * A dialog whose only content is a padded TextView; setMessage replaces the text, and every kind
 * of link that Linkify detects in it can be tapped.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

public class InformationDialog extends Dialog {
	
	private TextView text;
	public InformationDialog(Context context) {
		super(context);
		
		text = new TextView(context);
		text.setPadding(10, 10, 10, 10);
		text.setAutoLinkMask(Linkify.ALL);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		setContentView(text);
		
	}

	
	public void setMessage(String information){
		text.setText(information);
	}
	
}
