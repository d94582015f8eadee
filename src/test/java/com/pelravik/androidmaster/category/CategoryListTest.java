/*
 * Walks the audio, video, document and archive lists of the category tab after one card scan. The
 * files are given set sizes first, so the largest-first sort has a known order. The audio detail
 * page is kept to check the filter label and the list and grid views. Ui.back returns to the
 * category page between lists.
 */
package com.pelravik.androidmaster.category;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.ui.CategoryDetailActivity;
import com.pelravik.androidmaster.filemanager.ui.CategoryGroupTab;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 2: the lists of audio, video, documents and archives with filter, sort, refresh and list/grid. */
@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {

	@Test
	public void categoryListsFilterSortRefreshAndGrid() throws Exception {
		Host.setUp();
		Card.put("Music/b.mp3");
		Card.put("Music/a.wav");
		// c.mp3 is 3000 bytes, against 22 for b.mp3, which fixes their order under the size sort.
		Ui.write(Host.SDCARD, "Ring/c.mp3", new byte[3000]);
		Ui.write(Host.SDCARD, "Movies/v.avi", new byte[4000]);
		Card.put("Movies/w.mp4");
		Card.put("Documents/x.txt");
		Ui.write(Host.SDCARD, "Documents/y.pdf", new byte[4000]);
		Card.put("Download/z.zip");
		Ui.write(Host.SDCARD, "Download/t.rar", new byte[4000]);
		TabsActivity tabs = Card.start();

		Card.click(R.id.FileManager_Category_Audio);
		CategoryDetailActivity audio = (CategoryDetailActivity) Card.page();
		// Audio from both Music and Ring is listed together.
		assertEquals(Arrays.asList("a.wav", "b.mp3", "c.mp3"), Ui.names(Card.page()));

		// filter: mp3 only
		Card.click(R.id.FileManager_FilterBtn);
		Ui.choose("MP3");
		assertEquals(Arrays.asList("b.mp3", "c.mp3"), Ui.names(Card.page()));
		assertEquals("Show: MP3", Ui.text(audio, R.id.FileManager_FilterBtn));

		// sort by size, the largest first
		Card.click(R.id.FileManager_Top_SortBtn);
		Ui.choose("Size");
		// c.mp3 (3000 bytes) comes before b.mp3 (22 bytes).
		assertEquals(Arrays.asList("c.mp3", "b.mp3"), Ui.names(Card.page()));

		// refresh rescans the card
		Ui.write(Host.SDCARD, "Music/d.mp3", new byte[5000]);
		Card.click(R.id.FileManager_Top_RefreshBtn);
		Host.pass(1500);
		assertEquals(Arrays.asList("d.mp3", "c.mp3", "b.mp3"), Ui.names(Card.page()));

		// grid from the popup menu, and back to the page
		Ui.menu(Card.page(), Ui.text(R.string.FileManager_Menu_BrowserMode_Grid));
		assertEquals(View.GONE, audio.findViewById(R.id.FileManager_ListView).getVisibility());
		assertEquals(View.VISIBLE, audio.findViewById(R.id.FileManager_GridView).getVisibility());
		Ui.back(tabs);
		// Back leaves the detail page for the category page in the same tab.
		assertEquals("CategoryActivity", CategoryGroupTab.group.getLocalActivityManager().getCurrentId());

		Card.click(R.id.FileManager_Category_Video);
		assertEquals(Arrays.asList("v.avi", "w.mp4"), Ui.names(Card.page()));
		Ui.back(tabs);
		Card.click(R.id.FileManager_Category_Document);
		// The expected orders here and for archives put the 4000-byte file first, as the size sort
		// chosen on the audio list does.
		assertEquals(Arrays.asList("y.pdf", "x.txt"), Ui.names(Card.page()));
		Ui.back(tabs);
		Card.click(R.id.FileManager_Category_Zip);
		assertEquals(Arrays.asList("t.rar", "z.zip"), Ui.names(Card.page()));
	}
}
