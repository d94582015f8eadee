package com.pelravik.androidmaster.fileops;

import static org.junit.Assert.assertEquals;

import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The size and date orders of the Files tab's sort button (FileOperator.getComparator 1 and 2),
 * sorted as the list does it, on a folder of many files that share sizes and dates.
 */
@RunWith(RobolectricTestRunner.class)
public class SortTest {

	private static String sorted(int mode) {
		List<FileItemMethod> list = new ArrayList<FileItemMethod>();
		for (int i = 0; i < 40; i++) {
			FileItemMethod f = new FileItemMethod();
			f.name = "f" + i;
			f.size = i * 2 % 3;
			f.lastModified = 1500000000000L + i * 2 % 3;
			list.add(f);
		}
		Collections.sort(list, FileOperator.getComparator(mode));
		for (int i = 1; i < list.size(); i++) {
			FileItemMethod a = list.get(i - 1);
			FileItemMethod b = list.get(i);
			if (mode == 1 ? a.size < b.size : a.lastModified < b.lastModified) {
				return "out of order at " + i;
			}
		}
		return "largest or newest first";
	}

	@Test
	public void sizeAndDateOrdersHoldWhenFilesShareValues() {
		assertEquals("largest or newest first", sorted(2));
		assertEquals("largest or newest first", sorted(1));
	}
}
