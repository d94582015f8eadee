/*
 * Search screen hosted inside the category tab group. Each change to the lowercased text in the
 * edit box starts a background search. After a 200 ms pause, the search asks the database for
 * matching paths and reduces them to the path segments whose names contain the keyword. It then
 * hands the resulting set to the handler, which refreshes the shared content view on the UI
 * thread. The thread field marks the newest search, and older runs drop their work once it
 * changes. Tapping a result browses into it; Back walks up to the first folder entered, then
 * restores the cached results, or else leaves for the category screen.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.utils.Util;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchActivity extends ChildActivity {
	private LayoutInflater inflater;
	private LinearLayout mainLayout;
	private FileManagerContentView contentView;
	// 存放最新的搜索结果
	private HashSet<String> fileList = new HashSet<String>();
	private String keyword = "";
	private EditText editText;
	// 空结果view
	private View emptyResultView;
	private final int UPDATE_LISTVIEW = 0;
	/**
	 * Newest search thread. A run compares itself with this field to know it is still current,
	 * clears it when it publishes, and the close button only acts while it is null.
	 */
	private Thread thread;
	/**
	 * isIntoFolder, visitFolderPath and cacheList record the first folder opened from the results
	 * and the results at that moment, so Back can return to them.
	 */
	private boolean isIntoFolder = false;
	private String visitFolderPath = "";
	private HashSet<String> cacheList = new HashSet<String>();
	/**
	 * Set when leaving for the category screen; the next onResume then clears the search state.
	 */
	private boolean isExit = false;
	/**
	 * Start time of the latest search run, shared by all runs to debounce typing.
	 */
	long time;
	private ImageView loadingImage;
	private Animation animation;
	private ImageView closeImage;
	private DatabaseAdapter da;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_search_activity);

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The database adapter and the content view are built on the tab group's context, not on
		// this activity.
		da = DatabaseAdapter.getInstance(CategoryGroupTab.group);
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		mainLayout = (LinearLayout) findViewById(R.id.SearchActivity_Layout);
		editText = (EditText) findViewById(R.id.SearchActivity_EditText);
		editText.addTextChangedListener(textWatcher);
		editText.requestFocus();
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager im = (InputMethodManager) CategoryGroupTab.group
						.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
				im.toggleSoftInputFromWindow(editText.getWindowToken(),
						InputMethodManager.SHOW_FORCED, 1);
			}
		});
		emptyResultView = findViewById(R.id.SearchActivity_EmptyResultText);
		loadingImage = (ImageView) findViewById(R.id.SearchActivity_Loading_Image);
		findViewById(R.id.SearchActivity_Search_Image).setVisibility(View.GONE);
		closeImage = (ImageView) findViewById(R.id.SearchActivity_Close_Image);
		closeImage.setVisibility(View.VISIBLE);
		// Ignored while a search is still running, so the screen is never left with a search in
		// flight.
		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (thread == null) {
					contentView.stopUpdate();
					Intent intent = new Intent(CategoryGroupTab.group,
							CategoryActivity.class);
					View view = CategoryGroupTab.group.getLocalActivityManager()
							.startActivity("CategoryActivity", intent)
							.getDecorView();
					CategoryGroupTab.group.setContentView(view);
					isExit = true;
				}
			}
		});
		contentView = new FileManagerContentView(CategoryGroupTab.group, 0);
		mainLayout.addView(contentView.getContentView());
		contentView.setFileContentClickListerner(itemClickListerner);
	}

	/**
	 * Runs on the UI thread and shows the empty-result text when fileList is empty, else the list;
	 * both paths stop the loading spinner.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_LISTVIEW:
				if (fileList.size() == 0) {
					emptyResultView.setVisibility(View.VISIBLE);
					contentView.getContentView().setVisibility(View.GONE);
				} else {
					// Visibility is only swapped when coming back from the empty state; otherwise
					// only the data is refreshed.
					if (emptyResultView.getVisibility() != View.GONE) {
						emptyResultView.setVisibility(View.GONE);
						contentView.getContentView().setVisibility(View.VISIBLE);
					}
					contentView.setDirFile(fileList);
					contentView.updateAdapter();
				}
				stopLoadingAnim();
				break;
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String key = s.toString().toLowerCase();
			// Only a real change of the lowercased text starts a search, so typing that changes
			// nothing but letter case does nothing. The new thread replaces the field, which makes
			// older runs stale.
			if (!keyword.equals(key)) {
				keyword = key;
				startLoadingAnim();
				thread = new Thread(new SearchRunnable());
				thread.start();
			}
		}
	};

	class SearchRunnable implements Runnable {
		public void run() {
			time = System.currentTimeMillis();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Each run overwrites time as it starts. If a newer keystroke started another run
			// during the sleep, this run sees less than 200 ms elapsed and gives up. For example,
			// keys at 0 and 150 ms: the first run wakes at 200 and sees 50 ms, and only the second
			// proceeds.
			if (System.currentTimeMillis() - time >= 200) {
				HashSet<String> list = null;
				// An empty keyword leaves list null, so an empty set is published and the
				// empty-result text shows.
				if (!"".equals(keyword)) {					
					list = da.filterFileMangagerCategoryByKeyword(keyword);
				}
				// Snapshot of the current thread, used to notice when onPause or a newer search
				// replaces it.
				Thread t = thread;
				HashSet<String> bgList = new HashSet<String>();
				if (list != null) {
					for (String path : list) {
						// stop as soon as a newer search has replaced this one
						if (t == thread)
							try {
								// A path that throws is skipped, so the remaining paths are still
								// matched.
								addFitFile(path, bgList);
							} catch (Exception e) {
							}
						else
							break;
					}
				}
				// Only the still-current run publishes its set and clears thread; a stale run
				// discards bgList.
				if (t == thread) {
					fileList = bgList;
					handler.sendEmptyMessage(UPDATE_LISTVIEW);
					thread = null;
				}
			}
		}
	}

	/**
	 * Strips the SD root and its slash, splits the rest into segments, and adds the path up to
	 * each segment that contains the keyword. With root /sd, path /sd/Music/rock/a.mp3 and keyword
	 * rock, the segments are Music, rock, a.mp3, and only /sd/Music/rock is added.
	 */
	private synchronized void addFitFile(String path, HashSet<String> bgList) {
		String sdcardPath = Util.getSDPath();
		String[] allName = path.substring(sdcardPath.length() + 1).split("/");
		for (int i = 0, count = allName.length; i < count; i++) {
			if (allName[i].toLowerCase().contains(keyword)) {
				String newPath = sdcardPath;
				for (int j = 0; j <= i; j++) {
					newPath = newPath + "/" + allName[j];
				}
				bgList.add(newPath);
			}
		}
	}
	
	/**
	 * True only when the whole string consists of one or more characters from the pattern's class:
	 * ASCII letters, digits, @#$%&* and the ideograph range written there. An empty string fails.
	 */
	public static boolean limitString(String keyword) {
	      String string = "^[A-Za-z0-9@#$%&*一-龥]+$";
	      Pattern mPattern = Pattern.compile(string);
	      Matcher matcher = mPattern.matcher(keyword);
	      return matcher.matches();
	}

	// 点击item的监听器
	private FileManagerContentView.FileContentClickListerner itemClickListerner = new FileManagerContentView.FileContentClickListerner() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			FileItemMethod item = contentView.getCurrentList()
					.get(position);

			// Only the first folder opened from the results is recorded; deeper navigation keeps
			// that entry point and the cached results.
			if (item.isDirectory && !isIntoFolder) {
				visitFolderPath = item.path;
				isIntoFolder = true;
				cacheList = new HashSet<String>(fileList);
			}
			// Every tapped item, folder or not, is handed to the content view by its path.
			contentView.setDirFileByPath(item.path);
		 }
	};

	private void startLoadingAnim() {
		loadingImage
				.setImageResource(R.drawable.file_manager_search_activity_loading);
		loadingImage.startAnimation(animation);
	}

	private void stopLoadingAnim() {
		loadingImage.clearAnimation();
		loadingImage
				.setImageResource(R.drawable.file_manager_search_activity_edittext_icon);
	}

	@Override
	public void refresh() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		contentView.switchBrowserMode();
		contentView.updateBottomBtnState();
		if (isExit) {
			// 清空editText，fileList，keyword
			editText.requestFocus();
			// Setting the text to empty fires the watcher while keyword still holds the old value,
			// which starts one search with the empty keyword.
			editText.setText("");
			fileList.clear();
			keyword = "";
		}
		// Always refreshes; after an exit fileList is empty, so the empty-result text shows.
		handler.sendEmptyMessage(UPDATE_LISTVIEW);
		// The keyboard is toggled after 500 ms on a Timer thread rather than at once.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager im = (InputMethodManager) CategoryGroupTab.group
						.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
				im.toggleSoftInputFromWindow(editText.getWindowToken(),
						InputMethodManager.SHOW_FORCED, 1);
			}
		}, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing thread makes any running search stop matching and drop its results.
		thread = null;
		contentView.stopUpdate();
		InputMethodManager im = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	// 按键事件的监听
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回事件
			if (isIntoFolder) {
				// 判断当前路径是否等于进入文件夹的路径 , 如果相等，则返回到搜索结果
				String currentPath = contentView.getCurrentPath();
				// Back at the folder first opened from the results: restore the cached result set
				// instead of going further up.
				if (visitFolderPath.equals(currentPath)) {
					visitFolderPath = "";
					isIntoFolder = false;
					fileList = cacheList;
					handler.sendEmptyMessage(UPDATE_LISTVIEW);
				} else {
					// Deeper inside that folder: step up one directory.
					String path = DirTreeHelper.getPreviousDir(contentView
							.getCurrentPath());
					contentView.setDirFileByPath(path);
				}
			} else {
				// Not browsing a result, so Back swaps the tab group's content to the category
				// screen.
				Intent intent = new Intent(CategoryGroupTab.group,
						CategoryActivity.class);
				View view = CategoryGroupTab.group.getLocalActivityManager()
						.startActivity("CategoryActivity", intent)
						.getDecorView();
				CategoryGroupTab.group.setContentView(view);
				isExit = true;
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
