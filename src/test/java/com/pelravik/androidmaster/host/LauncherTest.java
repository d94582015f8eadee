/*
 * Launches the app through Host and checks its first screen. The launched activity must be
 * TabsActivity with three tabs, the first one selected and the labels as expected. The first tab's
 * group must show CategoryActivity, and the scroll view must hold the directory tree view.
 */
package com.pelravik.androidmaster.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.ui.CategoryActivity;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.filemanager.ui.TreeDirectoryView;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsTabsCategoryPageAndTree() throws Exception {
		Host.setUp();
		Activity activity = Host.launch();
		// Gives the background work started at launch 1.5 s, with the UI thread handling whatever
		// it posts.
		Host.pass(1500);

		assertTrue(activity instanceof TabsActivity);
		assertEquals("Categories", ((TextView) activity.findViewById(R.id.FileManager_TabsActivity_Tab1)).getText().toString());
		assertEquals("Share", ((TextView) activity.findViewById(R.id.FileManager_TabsActivity_Tab3)).getText().toString());
		TabHost tabs = ((TabsActivity) activity).getTabHost();
		assertEquals(3, tabs.getTabWidget().getTabCount());
		assertEquals(0, tabs.getCurrentTab());
		// The current tab's content is itself an ActivityGroup, so the page is that group's
		// current activity, two levels down.
		Activity page = ((ActivityGroup) ((TabsActivity) activity).getCurrentActivity()).getCurrentActivity();
		assertTrue(page instanceof CategoryActivity);
		// The tree is looked up in the tab activity's own window and must be the scroll view's
		// first child.
		ViewGroup tree = (ViewGroup) activity.findViewById(R.id.FileManager_TreeDir_ScrollView);
		assertTrue(tree.getChildAt(0) instanceof TreeDirectoryView);
	}
}
