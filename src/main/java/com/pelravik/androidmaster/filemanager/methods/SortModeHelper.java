/*
 * Keeps the sort choice for three views (sdcard listing, index box and image category) in default
 * preferences, and offers a single-choice dialog to change it. Each choice is cached in a static
 * field that starts at -1, meaning not yet read. The getters load from preferences on first use,
 * and setSortMode writes both the preference and the cache, so the cache stays correct only while
 * every write goes through setSortMode. createAlertDialog preselects the current value for the
 * requested view and saves the new pick on click.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.ui.FileManagerActivity;
import com.pelravik.androidmaster.filemanager.ui.MyApplication;
import com.pelravik.androidmaster.utils.TextUtil;

public class SortModeHelper {

	private Context context;

	public static final int SORT_MODE_SDCARD = 0;
	public static final int SORT_MODE_INDEX_BOX = 1;
	public static final int SORT_MODE_CATEGORY_IMAGE = 2;

	/**
	 * The caches are static, so all instances and callers share them; -1 is replaced by the stored
	 * or default value on the first get.
	 */
	private static int indexBoxSortMode = -1;
	private static int sdcardSortMode = -1;
	private static int categoryImageSortMode = -1;
	private SharedPreferences.Editor editor;

	public SortModeHelper(Context context) {
		this.context = context;
		editor = PreferenceManager.getDefaultSharedPreferences(
				MyApplication.getInstance()).edit();

	}

	/**
	 * Default 2 applies when the key is unset; once loaded, the preference is not read again.
	 */
	public static int getIndexBoxSortMode() {
		if (indexBoxSortMode == -1) {
			indexBoxSortMode = PreferenceManager
					.getDefaultSharedPreferences(
							MyApplication.getInstance()).getInt(
							"file.manager.index.box.sort.mode",
							2);
		}
		return indexBoxSortMode;
	}

	public static int getSdcardSortMode() {
		if (sdcardSortMode == -1) {
			sdcardSortMode = PreferenceManager
					.getDefaultSharedPreferences(
							MyApplication.getInstance()).getInt(
							"file.manager.sort.mode",
							0);
		}
		return sdcardSortMode;
	}

	public static int getCategoryImageSortMode() {
		if (categoryImageSortMode == -1) {
			categoryImageSortMode = PreferenceManager
					.getDefaultSharedPreferences(
							MyApplication.getInstance()).getInt(
							"file.manager.cate.image.sort.mode",
							2);
		}
		return categoryImageSortMode;
	}

	/**
	 * True for paths starting with FileManagerActivity.inboxPath; null or empty paths return false
	 * before startsWith is reached.
	 */
	public static boolean isIndexBoxPath(String currentPath) {
		return !TextUtil.isEmpty(currentPath)
				&& currentPath.startsWith(FileManagerActivity.inboxPath);
	}

	public AlertDialog createAlertDialog(final int sortMode) {

		// Stays 1 for a sortMode outside the three constants, so the dialog then preselects the
		// second entry.
		int type = 1;

		switch (sortMode) {
		case SORT_MODE_SDCARD:
			type = getSdcardSortMode();
			break;

		case SORT_MODE_INDEX_BOX:
			type = getIndexBoxSortMode();
			break;
		case SORT_MODE_CATEGORY_IMAGE:
			type = getCategoryImageSortMode();
			break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.FileManager_Menu_Sort)
				.setSingleChoiceItems(R.array.filemanager_sort_array, type,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Positions 0 to 3 map to the same numbers; any other position
								// leaves -1, which is still passed to setSortMode.
								int changedSortMode = -1;
								switch (which) {
								case 0:
									changedSortMode = 0;
									break;
								case 1:
									changedSortMode = 1;
									break;
								case 2:
									changedSortMode = 2;
									break;
								case 3:
									changedSortMode = 3;
									break;
								}
								setSortMode(sortMode, changedSortMode);
								dialog.dismiss();

							}
						});

		return builder.create();
	}

	/**
	 * which picks the view and sortMode is the value to store; createAlertDialog passes its own
	 * sortMode argument as which. A which outside the three constants writes nothing.
	 */
	public static void setSortMode(int which, int sortMode) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				MyApplication.getInstance()).edit();
		switch (which) {
		case SORT_MODE_SDCARD:
			editor.putInt("file.manager.sort.mode", sortMode);
			// The preference is committed before the cache is updated, so the disk value is
			// written first.
			editor.commit();
			sdcardSortMode = sortMode;
			break;

		case SORT_MODE_INDEX_BOX:
			editor.putInt("file.manager.index.box.sort.mode",
					sortMode);
			editor.commit();
			indexBoxSortMode = sortMode;
			break;
		case SORT_MODE_CATEGORY_IMAGE:
			editor.putInt("file.manager.cate.image.sort.mode",
					sortMode);
			editor.commit();
			categoryImageSortMode = sortMode;
			break;
		}
	}

}
