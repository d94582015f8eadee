/*
 * Builds a section header for the software list that shows a title and a percentage bar, and it
 * cannot be clicked. The caller sets the title and the memory value first. getViewForListElement
 * then inflates a fresh layout and fills both text views and both progress bars with 100 minus
 * memory. It shows either the red bar or the normal bar, depending on a threshold.
 */
package com.pelravik.androidmaster.softwaremamager.methods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;

public class SoftWareSectionListElement implements SoftWareListElement {
	private String titeName;
	private int memory;
	public static final int ELEMENTVIEW_ID =99999 ;
	/**
	 * Threshold for the red bar: only a percentage strictly above 79 switches to it, so 80 is red
	 * and 79 is normal.
	 */
	static private final int Rollout=79;
	public void setMemory(int memory) {
		this.memory = memory;
	}
	public void setTiteName(String titeName) {
		this.titeName = titeName;
	}
	@Override
	public int getLayoutId() {
		return R.layout.softwaremanager_softwarelist_section;
	}

	
	@Override
	public View getViewForListElement(LayoutInflater inflater,Context context,View with_convertView){
		FrameLayout frameLayout=(FrameLayout) (inflater.inflate(getLayoutId(), null));
		TextView section_title=(TextView) frameLayout.findViewById(R.id.softwaremanager_software_section_title);
		section_title.setText(titeName);
		
		ProgressBar mProgressBar_red=(ProgressBar)frameLayout.findViewById(R.id.softwaremanager_software_list_section_progressBar_red);
		LinearLayout mProgressBar_red_layout=(LinearLayout)frameLayout.findViewById(R.id.softwaremanager_software_list_section_progressBar_red_layout);
		
		ProgressBar mProgressBar_normll=(ProgressBar)frameLayout.findViewById(R.id.softwaremanager_software_list_section_progressBar_normal);
		LinearLayout mProgressBar_normal_layout=(LinearLayout)frameLayout.findViewById(R.id.softwaremanager_software_list_section_progressBar_normal_framlayout);
		
		TextView menoryNumber=(TextView) frameLayout.findViewById(R.id.softwaremanager_software_section_menoryNumber);
		TextView red_menoryNumber=(TextView) frameLayout.findViewById(R.id.softwaremanager_software_section_red_menoryNumber);
		// The shown value is the complement of memory. For example, memory 15 gives degree 85,
		// which is displayed as "85%" and, being above Rollout, drawn in the red bar.
		int degree=(100-memory);
		String str=degree+"%";
		menoryNumber.setText(str);
		red_menoryNumber.setText(str);
		mProgressBar_red.setProgress(degree);
		
		// The normal bar gets an explicit maximum of 100 so that degree reads as a percentage. The
		// red bar's maximum is not set here.
		mProgressBar_normll.setMax(100);
		mProgressBar_normll.setProgress(degree);
		
		
		
		if(degree>Rollout){
			mProgressBar_red_layout.setVisibility(View.VISIBLE);
			mProgressBar_normal_layout.setVisibility(View.GONE);
		}else{
			mProgressBar_red_layout.setVisibility(View.GONE);
			mProgressBar_normal_layout.setVisibility(View.VISIBLE);
		}
		
		
		// Tags the returned root view with the fixed ELEMENTVIEW_ID before handing it back.
		frameLayout.setId(SoftWareSectionListElement.ELEMENTVIEW_ID);
		return frameLayout;
		
	}
	
	
	
	


	@Override
	public boolean isClickable() {
		return false;
	}

}
