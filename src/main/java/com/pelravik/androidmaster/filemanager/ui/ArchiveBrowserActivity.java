/*
 * Shows the entries of an archive, opened from the launching intent's data URI, as a folder tree
 * you can move through, and opens a chosen entry by extracting it to a temp directory. A
 * background thread reads every entry into list, then posts to handler, which rebuilds showList
 * for currentPath on the UI thread and refreshes the adapter. Clicking a folder narrows
 * currentPath, and back widens it again. Clicking a file extracts it in another thread unless the
 * matching temp file already came from that entry, then hands the file to FileOperator.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.methods.ZipFileMethod;
import com.pelravik.androidmaster.filemanager.methods.ZipUtil;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveBrowserActivity extends Activity {

	private TextView title;
	private ListView listview;
	private mAdapter adapter;
	LayoutInflater inflater;
	private ProgressDialog progress;

	/**
	 * Entries visible at currentPath, rebuilt from list by refreshShowList and read by the
	 * adapter.
	 */
	private List<ZipFileMethod> showList = new ArrayList<ZipFileMethod>();
	/**
	 * Every archive entry in one flat list; null until the loading thread finishes, and it stays
	 * null if loading fails.
	 */
	ArrayList<ZipFileMethod> list;

	/**
	 * Archive-relative folder being shown, without a trailing slash; the empty string means the
	 * archive root.
	 */
	private String currentPath = "";
	private String tempPath = Util.getSDPath() + "/temp";
	// the entry this screen last extracted to each temp file
	private Map<String, String> extracted = new HashMap<String, String>();

	private final int REFRESH_LIST_VIEW = 0;
	private final int SHOW_DIALOG = 1;
	private final int SHOW_CANNOT_OPEN_FILE = 2;
	/**
	 * Background threads post these codes so the list view and dialogs are touched only on the UI
	 * thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_LIST_VIEW:
				refreshShowList();
				break;
			case SHOW_DIALOG:

				InformationDialog dialog = new InformationDialog(
						ArchiveBrowserActivity.this);
				dialog.setMessage(getString(R.string.FileManager_Archive_Cannot_Open_File));
				dialog.show();
				break;
			case SHOW_CANNOT_OPEN_FILE:
				Toast.makeText(
						ArchiveBrowserActivity.this,
						getString(R.string.FileManger_OpenFile_Unavailable),
						Toast.LENGTH_SHORT).show();
				break;

			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_archive_browser_activity);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		progress = new ProgressDialog(this);
		progress.setTitle(R.string.FileManager_Category_Progress_Title);
		progress.setMessage(getString(R.string.FileManager_Category_Progress_Message));
		progress.setIndeterminate(false);
		progress.setCancelable(true);
		// Cancelling while loading refreshes with list still null, which leaves showList empty.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dia) {
				refreshShowList();
			}
		});
		progress.show();
		new Thread() {
			public void run() {
				try {
					InputStream is = getDataInputStream();
					if (is == null)
						throw new Exception("not InputStream");
					list = ZipUtil.getEntriesNames(is);
					handler.sendEmptyMessage(REFRESH_LIST_VIEW);
				} catch (Exception e) {
					e.printStackTrace();
					progress.dismiss();
					handler.sendEmptyMessage(SHOW_DIALOG);
				}
				if (progress.isShowing()) {
					progress.dismiss();
				}
			}
		}.start();

		title = (TextView) findViewById(R.id.FileManager_ArchiveBrowserActivity_Title);

		listview = (ListView) findViewById(R.id.FileManager_ArchiveBrowserActivity_ListView);
		adapter = new mAdapter();
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adpv, View v,
					final int position, long id) {
				if (showList.get(position).isDirectory) {
					setCurrentPath(showList.get(position).path);
					refreshShowList();
				} else {
					// check if the file exists in the temp dir, extracted from this entry
					final File file = new File(tempPath
							+ "/"
							+ DirTreeHelper
									.getNameFromPath(showList.get(position).path));
					// Extraction runs again when the temp file is absent or was last written from
					// another entry, because entries with the same name share one temp path; for
					// example, a/x.txt and b/x.txt both map to temp/x.txt.
					if (!file.exists() || !showList.get(position).path.equals(extracted.get(file.getPath()))) {
						extracted.put(file.getPath(), showList.get(position).path);
						progress.show();
						new Thread() {
							public void run() {
								try {
									// Extraction errors are only logged; the open attempt below
									// still runs and reports failure through the handler.
									ZipUtil.upZipSelectedFile(
											getDataInputStream(), tempPath,
											showList.get(position).path);
								} catch (Exception e) {
									e.printStackTrace();
								}
								progress.dismiss();
								if (!FileOperator.performFileOperation(file,
										ArchiveBrowserActivity.this)) {
									handler.sendEmptyMessage(SHOW_CANNOT_OPEN_FILE);
								}
							};
						}.start();

					} else {
						if (!FileOperator.performFileOperation(file,
								ArchiveBrowserActivity.this)) {
							Toast.makeText(
									ArchiveBrowserActivity.this,
									getString(R.string.FileManger_OpenFile_Unavailable),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

	}

	private void setCurrentPath(String path) {
		currentPath = path;
		title.setText(currentPath + "/");
	}

	private void refreshShowList() {
		showList.clear();
		if (list == null)
			return;
		String tpath = "";
		boolean tdir = false;
		ZipFileMethod tfile;
		// Each entry below currentPath is reduced to its first path segment under it, so deeper
		// entries show up as their containing folder.
		for (ZipFileMethod zipFile : list) {
			// Skips entries that are not longer than currentPath or lie outside it; at the root
			// the empty prefix lets every entry through.
			if (zipFile.path.length() <= currentPath.length()
					|| !zipFile.path.startsWith(currentPath.length() == 0 ? "" : currentPath + "/")) {
				continue;
			}
			// the first "/" after the current path
			int index = zipFile.path.indexOf("/", currentPath.length() + 1);
			if (index != -1) {
				tpath = zipFile.path.substring(0, index);
				tdir = true;
			} else {
				tpath = zipFile.path;
				tdir = zipFile.isDirectory;
			}

			// A directory entry with a trailing slash, such as "a/" seen from "a", reaches here
			// unchanged and is dropped, since the folder already appears one level up as "a".
			if (!tpath.endsWith("/")) {
				tfile = new ZipFileMethod();
				tfile.name = DirTreeHelper.getNameFromPath(tpath);
				tfile.path = tpath;
				tfile.isDirectory = tdir;

				// Many entries share one first segment, so a linear scan keeps each path only
				// once.
				boolean isContain = false;
				for (ZipFileMethod i : showList) {
					if (i.path.equals(tfile.path)) {
						isContain = true;
						break;
					}
				}
				if (!isContain) {
					Log.i("test", tfile.path);
					showList.add(tfile);
				}
			}
		}

		adapter.notifyDataSetChanged();

	}

	// http data can't be opened as a local stream, so it is reported as not found
	private InputStream getDataInputStream() throws FileNotFoundException {
		if (getIntent().getDataString() != null
				&& getIntent().getDataString().startsWith("http")) {
			throw new FileNotFoundException("");
		}
		// Opens the archive from the start on every call; listing and each extraction read it
		// anew.
		return getContentResolver().openInputStream(getIntent().getData());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}

		if (currentPath.equals("")) {
			finish();
		}
		// A "/" result from getPreviousDir is mapped to the empty root path, which keeps the
		// prefixes in refreshShowList consistent.
		setCurrentPath(DirTreeHelper.getPreviousDir(currentPath));
		if (currentPath.equals("/")) {
			setCurrentPath("");
		}
		refreshShowList();
		return true;
	}

	/**
	 * Renders showList rows with an icon and a name, hiding the info text and checkbox that the
	 * shared row layout also holds.
	 */
	class mAdapter extends BaseAdapter {

		public mAdapter() {
		}

		@Override
		public int getCount() {
			return showList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A row passed in as convertView is reused, and a new one is inflated only when none
			// is given.
			if (convertView == null) {
				convertView = (LinearLayout) inflater.inflate(
						R.layout.file_manager_list_view_item, null, false);
			}

			ImageView icon = (ImageView) convertView
					.findViewById(R.id.FileManager_ListView_Item_Icon);
			TextView nameText = (TextView) convertView
					.findViewById(R.id.FileManager_ListView_Item_Name);
			TextView info = (TextView) convertView
					.findViewById(R.id.FileManager_ListView_Item_Info);
			info.setVisibility(View.GONE);
			CheckedTextView checkbox = (CheckedTextView) convertView
					.findViewById(R.id.FileManager_ListView_Item_CheckBox);
			checkbox.setVisibility(View.GONE);

			ZipFileMethod zipFile = showList.get(position);
			Bitmap bitmap = FileOperator.loadImageFromUrl(zipFile.name,
					zipFile.name, zipFile.isDirectory);
			icon.setImageBitmap(bitmap);
			nameText.setText(zipFile.name);

			return convertView;
		}
	}
}
