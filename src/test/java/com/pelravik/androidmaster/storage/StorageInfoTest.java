/*
 * Checks the storage info screen reached from the tree view, and the database rows that hold each
 * category's total size. Files of known sizes are written to the card that Host.setUp makes. The
 * expected texts and bar proportions follow from those sizes and from the card's block counts. The
 * second test compares adding one file to the category rows with a rebuild from the card.
 */
package com.pelravik.androidmaster.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.pelravik.androidmaster.category.Card;
import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.methods.Node;
import com.pelravik.androidmaster.filemanager.methods.SDProportionBar;
import com.pelravik.androidmaster.filemanager.ui.TreeDirectoryView;
import com.pelravik.androidmaster.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: storage info from the tree: each category's size and the card's used and free space. */
@RunWith(RobolectricTestRunner.class)
public class StorageInfoTest {

	@Test
	public void treeNodeShowsCategorySizesAndTheCardInTheBar() throws Exception {
		Host.setUp();
		// Music holds 2048 + 1024 = 3072 bytes; images, in DCIM and Pictures, 5120 + 1024 = 6144
		// bytes; there are no videos.
		Ui.write(Host.SDCARD, "Music/a.mp3", new byte[2048]);
		Ui.write(Host.SDCARD, "Music/b.ogg", new byte[1024]);
		Ui.write(Host.SDCARD, "DCIM/c.jpg", new byte[5120]);
		Ui.write(Host.SDCARD, "Pictures/d.png", new byte[1024]);
		Card.start();

		Card.clearStarted();
		ListView tree = TreeDirectoryView.getListView();
		for (int i = 0; i < tree.getCount(); i++) {
			View row = tree.getAdapter().getView(i, null, tree);
			// Finds the Storage info row by its node text and clicks it.
			if ("Storage info".equals(((Node) row.getTag(R.string.tree_node)).getText())) {
				tree.performItemClick(row, i, i);
			}
		}
		Activity info = Card.startNext().get();
		Host.pass(500);

		assertEquals("Music:3.0KB", Ui.text(info, R.id.FileManger_Category_SDInfomation_Music));
		assertEquals("Images:6.0KB", Ui.text(info, R.id.FileManger_Category_SDInfomation_Picture));
		assertEquals("Videos:0B", Ui.text(info, R.id.FileManger_Category_SDInfomation_Video));
		// Host.setUp's card: 2^20 blocks of 4 KiB, half of them free
		assertEquals("Storage 1 (free/total): 2.15 GB/4.29 GB", Ui.text(info, R.id.FileManger_Category_Memory_Text));
		SDProportionBar bar = (SDProportionBar) info.findViewById(R.id.FileManger_Category_SDInfomation_Bar);
		// The card size, 4096 × 2^20 = 4294967296 bytes. The memory text above shows it as 4.29 GB
		// and its free half, 2147483648 bytes, as 2.15 GB, in units of 10^9 bytes.
		float total = 4096f * (1 << 20);
		assertEquals(3072 / total, (Float) ReflectionHelpers.getField(bar, "audioProportion"), 1e-9);
		assertEquals(6144 / total, (Float) ReflectionHelpers.getField(bar, "imageProportion"), 1e-9);
		// Other is the used half less the 9216 category bytes, 3072 + 6144; the looser tolerance
		// fits float rounding of a value near 0.5.
		assertEquals((total / 2 - 9216) / total, (Float) ReflectionHelpers.getField(bar, "otherProportion"), 1e-6);
	}

	/** A file added to its category counts where a full rebuild of the sizes counts it. */
	@Test
	public void anAddedFileCountsInTheRowOfItsCategory() throws Exception {
		Host.setUp();
		DatabaseAdapter da = DatabaseAdapter.getInstance(RuntimeEnvironment.getApplication());
		// Clears the category rows and rebuilds them from the card, adds one file, then rebuilds
		// again; the rows after the add must equal the rebuild exactly.
		da.clearFileManagerCategory();
		da.updateFileManagerCategoryInfor();
		da.addFileManagerCategory(Ui.write(Host.SDCARD, "Download/g.apk", new byte[1024]));
		long[][] added = da.getFileManagerCategoryInfor();
		da.updateFileManagerCategoryInfor();
		assertArrayEquals(da.getFileManagerCategoryInfor(), added);
	}
}
