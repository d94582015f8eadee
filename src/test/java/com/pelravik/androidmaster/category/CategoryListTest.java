package com.pelravik.androidmaster.category;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.pelravik.androidmaster.filemanager.R;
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
		Card.put("Ring/c.mp3", new byte[3000]);
		Card.put("Movies/v.avi", new byte[4000]);
		Card.put("Movies/w.mp4");
		Card.put("Documents/x.txt");
		Card.put("Documents/y.pdf", new byte[4000]);
		Card.put("Download/z.zip");
		Card.put("Download/t.rar", new byte[4000]);
		TabsActivity tabs = Card.start();

		Card.click(R.id.FileManager_Category_Audio);
		CategoryDetailActivity audio = (CategoryDetailActivity) Card.page();
		assertEquals(Arrays.asList("a.wav", "b.mp3", "c.mp3"), Card.names());

		// filter: mp3 only
		Card.click(R.id.FileManager_FilterBtn);
		Card.choose(1);
		assertEquals(Arrays.asList("b.mp3", "c.mp3"), Card.names());
		assertEquals("Show: MP3", Card.text(audio, R.id.FileManager_FilterBtn));

		// sort by size, the largest first
		Card.click(R.id.FileManager_Top_SortBtn);
		Card.choose(1);
		assertEquals(Arrays.asList("c.mp3", "b.mp3"), Card.names());

		// refresh rescans the card
		Card.put("Music/d.mp3", new byte[5000]);
		Card.click(R.id.FileManager_Top_RefreshBtn);
		Host.pass(1500);
		assertEquals(Arrays.asList("d.mp3", "c.mp3", "b.mp3"), Card.names());

		// grid from the popup menu, and back to the page
		Card.click(R.id.FileManager_Top_MenuBtn);
		Card.popupItem(0);
		assertEquals(View.GONE, audio.findViewById(R.id.FileManager_ListView).getVisibility());
		assertEquals(View.VISIBLE, audio.findViewById(R.id.FileManager_GridView).getVisibility());
		Card.back(tabs);
		assertEquals("CategoryActivity", CategoryGroupTab.group.getLocalActivityManager().getCurrentId());

		Card.click(R.id.FileManager_Category_Video);
		assertEquals(Arrays.asList("v.avi", "w.mp4"), Card.names());
		Card.back(tabs);
		Card.click(R.id.FileManager_Category_Document);
		assertEquals(Arrays.asList("y.pdf", "x.txt"), Card.names());
		Card.back(tabs);
		Card.click(R.id.FileManager_Category_Zip);
		assertEquals(Arrays.asList("t.rar", "z.zip"), Card.names());
	}
}
