/*
 * A File whose directory listings can fall back to a root shell: when the device has root and the
 * process cannot read the directory, list asks LinuxCommon.list for the names instead of
 * File.list. listFiles wraps every name as a MyFile child of this one, so walking deeper keeps the
 * same fallback, and the filtered variant filters that result.
 */
package com.pelravik.androidmaster.filemanager.methods;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MyFile extends File {

	public MyFile(URI uri) {
		super(uri);
	}

	public MyFile(String parent, String child) {
		super(parent, child);
	}

	public MyFile(String pathOrFile) {
		super(pathOrFile);
	}

	public MyFile(File parent, String child) {
		super(parent, child);
	}

	private static final long serialVersionUID = 8016110779481331643L;

	@Override
	public MyFile[] listFiles() {
		return filenamesToFiles(list());
	}

	@Override
	public MyFile[] listFiles(FileFilter fileFilter) {
		MyFile[] superResult = listFiles();
		if (fileFilter == null || superResult == null) {
			return superResult;
		}
		List<MyFile> result = new ArrayList<MyFile>(superResult.length);
		for (MyFile file : superResult) {
			if (fileFilter.accept(file)) {
				result.add(file);
			}
		}
		return result.toArray(new MyFile[result.size()]);
	}

	@Override
	public String[] list() {
		// If the root listing throws, control falls through to File.list. Names from the root path
		// are ls -a output lines, which include . and .. entries.
		if (LinuxCommon.isRoot() && !canRead()) {

			try {
				return LinuxCommon.list(getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return super.list();
	}

	private MyFile[] filenamesToFiles(String[] filenames) {
		if (filenames == null) {
			return null;
		}
		int count = filenames.length;
		MyFile[] result = new MyFile[count];
		for (int i = 0; i < count; i++) {
			result[i] = new MyFile(this, filenames[i]);
		}
		return result;
	}

}
