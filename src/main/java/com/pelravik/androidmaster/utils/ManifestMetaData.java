/*
 * Looks up one meta-data entry declared for this application and returns it as text via toString,
 * or null when the package, the meta-data bundle or the key is missing.
 */
package com.pelravik.androidmaster.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Manifest.xml文件里meta-data读取
 * 
 */
public class ManifestMetaData {

	/**
	 * 读取Meta-data key对应的值
	 * 
	 * @param context
	 * @param keyName
	 * @return
	 */
	public static String readValue(Context context, String keyName) {

		String value = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);

			Bundle bundle = appInfo.metaData;
			Object metaValue = bundle == null ? null : bundle.get(keyName);
			if (metaValue != null)
				value = metaValue.toString();
		} catch (PackageManager.NameNotFoundException e) {
		}

		return value;
	}
}
