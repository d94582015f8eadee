/*
 * Builds one app row of the software list and fills it from this object's fields.
 * getViewForListElement reuses a convert view only when it already carries a SoftWareViewHolder.
 * Otherwise it inflates the row layout and caches the child views in a new holder. It then binds
 * the icon, name, size, version text and checked state. The selection flag lives here rather than
 * in the view, so a reused row always shows the state of the item it now displays.
 */
package com.pelravik.androidmaster.softwaremamager.methods;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;

/**
 * App row of the software list: icon, name, size, version and, at child index 2 of the row, the
 * selection RadioButton.
 */
public class SoftWareContentListElement implements SoftWareListElement {
	private String appPackage;
	private String appVersion;
	private String appVolume;
	private String appName;
	private Drawable appIcon;
	/**
	 * Selection state; the radio button is set from it on every bind.
	 */
	private boolean chooseed = false;

	public String getAppPackage() {
		return appPackage;
	}

	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setAppVolume(String appVolume) {
		this.appVolume = appVolume;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public boolean isChooseed() {
		return chooseed;
	}

	public void setChooseed(boolean chooseed) {
		this.chooseed = chooseed;
	}

	@Override
	public boolean isClickable() {
		return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.softwaremanager_software_item;
	}

	@Override
	public View getViewForListElement(LayoutInflater inflater, Context context, View with_convertView) {
		View view = with_convertView;
		SoftWareViewHolder holder;
		// Section rows come back as convertView too; only a row holding our holder is reused.
		if (view != null && view.getTag() instanceof SoftWareViewHolder) {
			holder = (SoftWareViewHolder) view.getTag();
		} else {
			view = inflater.inflate(getLayoutId(), null);
			holder = new SoftWareViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.softwaremanager_software_item_icon);
			holder.softName = (TextView) view.findViewById(R.id.softwaremanager_software_item_name);
			holder.volume = (TextView) view.findViewById(R.id.softwaremanager_software_item_volume);
			holder.version = (TextView) view.findViewById(R.id.softwaremanager_software_item_version);
			holder.chk_btn = (RadioButton) view.findViewById(R.id.softwaremanager_software_item_radio);
			view.setTag(holder);
		}
		// Every field is set on each bind, so nothing from the row's previous item stays visible.
		holder.icon.setImageDrawable(appIcon);
		holder.softName.setText(appName);
		holder.volume.setText(appVolume);
		// A null version shows the label alone.
		holder.version.setText(context.getString(R.string.SoftwareItem_Version)
				+ (appVersion == null ? "" : appVersion));
		holder.chk_btn.setChecked(chooseed);
		return view;
	}
}
