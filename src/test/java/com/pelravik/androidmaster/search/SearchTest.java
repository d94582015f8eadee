/*
 * Checks search from the category page: clicking the search box makes SearchActivity the category
 * group's current activity, typing a keyword lists the matching files and folders, and back steps
 * out of a browsed folder, then the results, to CategoryActivity. Five files spread over three top
 * folders give names that match in different cases.
 */
package com.pelravik.androidmaster.search;

import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;

import com.pelravik.androidmaster.category.Card;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.ui.CategoryGroupTab;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 5: keyword search over the index from the category page's search box. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void keywordFindsFilesAndFoldersOfTheIndexWhichBrowse() throws Exception {
		Host.setUp();
		Card.put("Music/Rock/song.mp3");
		Card.put("Music/Rock/other.mp3");
		Card.put("Docs/rocket.txt");
		Card.put("Docs/plain.txt");
		Card.put("Rocks/notes.unknownext");
		TabsActivity tabs = Card.start();

		Card.click(R.id.SearchActivity_EditText);
		assertEquals("SearchActivity", CategoryGroupTab.group.getLocalActivityManager().getCurrentId());
		// The upper-case keyword must find lower-case and mixed-case names; only Rock and
		// rocket.txt are expected, and the Rocks folder, whose only file has an unknown type, is
		// not.
		Card.type(Card.page(), R.id.SearchActivity_EditText, "RO");
		Host.pass(1000);
		assertEquals(Arrays.asList("Rock", "rocket.txt"), Ui.names(Card.page()));

		AbsListView list = (AbsListView) Card.page().findViewById(R.id.FileManager_ListView);
		// Clicking the Rock result browses into that folder, which lists its files sorted by name.
		list.performItemClick(null, 0, 0);
		Host.pass(500);
		assertEquals(Arrays.asList("other.mp3", "song.mp3"), Ui.names(Card.page()));
		// The first back returns to the same results, the second to the category page.
		Ui.back(tabs);
		assertEquals(Arrays.asList("Rock", "rocket.txt"), Ui.names(Card.page()));
		Ui.back(tabs);
		assertEquals("CategoryActivity", CategoryGroupTab.group.getLocalActivityManager().getCurrentId());
	}
}
