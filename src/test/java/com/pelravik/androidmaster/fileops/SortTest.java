/*
 * Builds FileItemMethod lists, sorts them with the comparators FileOperator.getComparator returns,
 * and reports the result. sorted checks the size and date orders by walking neighbouring pairs,
 * and typeSorted returns the names in their sorted order for a direct comparison.
 */
package com.pelravik.androidmaster.fileops;

import static org.junit.Assert.assertEquals;

import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The size, date and type orders of the Files tab's sort button (FileOperator.getComparator 1, 2
 * and 3), sorted as the list does it: on a folder of many files that share sizes and dates, and
 * on files with and without an extension.
 */
@RunWith(RobolectricTestRunner.class)
public class SortTest {

	/**
	 * Returns a string rather than a boolean, so a failing assertEquals shows the first index
	 * where an earlier file is smaller or older than the next. Mode 1 is checked by size; any
	 * other mode is checked by lastModified.
	 */
	private static String sorted(int mode) {
		List<FileItemMethod> list = new ArrayList<FileItemMethod>();
		for (int i = 0; i < 40; i++) {
			FileItemMethod f = new FileItemMethod();
			f.name = "f" + i;
			// i * 2 % 3 cycles through 0, 2, 1, 0, 2, 1, so the forty files fall into three sizes
			// and three dates 1 ms apart, with about thirteen ties each, while the names stay
			// distinct.
			f.size = i * 2 % 3;
			f.lastModified = 1500000000000L + i * 2 % 3;
			list.add(f);
		}
		Collections.sort(list, FileOperator.getComparator(mode));
		for (int i = 1; i < list.size(); i++) {
			FileItemMethod a = list.get(i - 1);
			FileItemMethod b = list.get(i);
			// A pair counts as wrong only when the earlier value is strictly smaller, so equal
			// neighbours pass in either order.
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

	/** The type order puts a file without an extension first, in whatever order the files come. */
	@Test
	public void typeOrderPutsAFileWithoutAnExtensionFirst() {
		List<String> names = new ArrayList<String>(Arrays.asList("b.txt", "README", "c.qqq", "a.png"));
		List<String> expected = Arrays.asList("README", "c.qqq", "a.png", "b.txt");
		assertEquals(expected, typeSorted(names));
		// Sorting the reversed input as well shows the result does not depend on the starting
		// order.
		Collections.reverse(names);
		assertEquals(expected, typeSorted(names));
	}

	private static List<String> typeSorted(List<String> names) {
		List<FileItemMethod> list = new ArrayList<FileItemMethod>();
		for (String name : names) {
			FileItemMethod f = new FileItemMethod();
			// Only name is set, so size and date are the same for every file and the type order
			// alone decides.
			f.name = name;
			list.add(f);
		}
		Collections.sort(list, FileOperator.getComparator(3));
		List<String> sorted = new ArrayList<String>();
		for (FileItemMethod f : list) {
			sorted.add(f.name);
		}
		return sorted;
	}
}
