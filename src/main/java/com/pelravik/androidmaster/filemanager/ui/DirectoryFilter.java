/*
 * Accepts only directories, and rejects hidden ones unless TabsActivity.s_IsShowFile is true.
 */
package com.pelravik.androidmaster.filemanager.ui;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {
	@Override
	public boolean accept(File pathname) {
		if (TabsActivity.s_IsShowFile) {
			return pathname.isDirectory();
		} else {
			return pathname.isDirectory() && !pathname.isHidden();
		}
	}
}
