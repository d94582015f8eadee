/*
 * Checks that the quick-send tile opens a chooser whose send button closes the chooser and
 * switches the tab host to tab 1, which holds FileManagerActivity.
 */
package com.pelravik.androidmaster.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelravik.androidmaster.category.Card;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.ui.FileManagerActivity;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the chooser's "send" goes to the Files tab, where the files are chosen. */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest {

	@Test
	public void sendGoesToTheFilesTab() throws Exception {
		Host.setUp();
		TabsActivity tabs = Card.start();
		// Earlier starts are cleared so that startNext returns the chooser.
		Card.clearStarted();
		Card.click(R.id.FileManager_Category_QuickSend);
		Activity choice = Card.startNext().get();
		choice.findViewById(R.id.fileManager_sendFile_button_send).performClick();
		// Gives the tab switch time to run before the checks.
		Host.pass(500);
		assertTrue(choice.isFinishing());
		assertEquals(1, tabs.getTabHost().getCurrentTab());
		assertEquals(FileManagerActivity.class, tabs.getCurrentActivity().getClass());
	}
}
