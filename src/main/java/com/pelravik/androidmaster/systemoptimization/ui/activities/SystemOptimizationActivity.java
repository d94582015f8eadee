/*
 * Shows RAM usage and runs the one-key clean through RunTaskManager, and keeps the database
 * whitelist in a list view. Background threads do all the database and PackageManager work and
 * post results to one Handler, which the switch in handleMessage sends to view updates on the main
 * thread. Every change to the whitelist goes through changeWhiteList, which applies the add or
 * remove and then reloads the whole table, so the list always matches the database. Adding takes
 * two trips: loadAddableApps gathers the candidate apps behind a progress dialog, then a pick from
 * the dialog calls changeWhiteList.
 */
package com.pelravik.androidmaster.systemoptimization.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.systemoptimization.methods.ListElement;
import com.pelravik.androidmaster.systemoptimization.methods.Rootkillapp;
import com.pelravik.androidmaster.systemoptimization.methods.RunTaskManager;
import com.pelravik.androidmaster.systemoptimization.model.SoftWareWhiteList;
import com.pelravik.androidmaster.systemoptimization.utils.SystemProgressDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Memory use, one-key speed-up, and the whitelist of apps the speed-up never closes.
 */
public class SystemOptimizationActivity extends Activity {

	/**
	 * These codes share one handler switch with RunTaskManager's codes, so their values must
	 * differ from those.
	 */
	private static final int MSG_WHITELIST_LOADED = 1;
	private static final int MSG_APPS_LOADED = 2;

	private TextView mRamText;
	private ProgressBar mRamBar;
	private Button mOneKeyBtn;
	private ListView mWhiteListView;
	private TextView mWhiteListEmpty;
	private WhiteListAdapter mWhiteListAdapter;
	private RunTaskManager mRunTaskManager;
	private SystemProgressDialog systemDialog;

	/**
	 * This is built while the activity is constructed on the main thread, so handleMessage runs
	 * there, and the worker threads can post to it.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RunTaskManager.HANDLER_RAM_PERCENT:
				showRamPercent(msg.arg1);
				break;
			case RunTaskManager.HANDLER_RAM_OPTIMIZE_NUMBER:
				// The freed amount comes as a Double; it is cut to a long byte count before
				// FileOperator.getFileSize formats it between the two strings.
				long freed = ((Double) msg.obj).longValue();
				Toast.makeText(SystemOptimizationActivity.this,
						getString(R.string.TaskManagementActivity_noClear1_Str)
						+ FileOperator.getFileSize(freed)
						+ getString(R.string.TaskManagementActivity_noClear2_Str),
						Toast.LENGTH_SHORT).show();
				// This re-enables the button that onClick disabled, and asks again for the RAM
				// reading, so the bar shows the state after cleaning.
				mOneKeyBtn.setEnabled(true);
				mRunTaskManager.getRunTaskPercentage(handler);
				break;
			case MSG_WHITELIST_LOADED:
				List<ListElement> elements = (List<ListElement>) msg.obj;
				mWhiteListAdapter.setList(elements);
				// The empty-list text shows only when the reloaded table has no rows.
				mWhiteListEmpty.setVisibility(elements.isEmpty() ? View.VISIBLE : View.GONE);
				break;
			case MSG_APPS_LOADED:
				// This closes the progress dialog that loadAddableApps opened before it started
				// its thread.
				if (systemDialog != null) {
					systemDialog.dismiss();
				}
				// A dialog needs a live window, so the choice is dropped if the activity is
				// already finishing when the list arrives.
				if (!isFinishing()) {
					showAddDialog((List<SoftWareWhiteList>) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_optimization_activity);
		mRamText = (TextView) findViewById(R.id.SystemOptimization_RamText);
		mRamBar = (ProgressBar) findViewById(R.id.SystemOptimization_RamBar);
		mOneKeyBtn = (Button) findViewById(R.id.SystemOptimization_OneKeyBtn);
		mWhiteListView = (ListView) findViewById(R.id.SystemOptimization_WhiteList_ListView);
		mWhiteListEmpty = (TextView) findViewById(R.id.SystemOptimization_WhiteList_EmptyText);
		Button addBtn = (Button) findViewById(R.id.SystemOptimization_WhiteList_AddBtn);

		mWhiteListAdapter = new WhiteListAdapter(this);
		mWhiteListView.setAdapter(mWhiteListAdapter);
		mWhiteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListElement element = (ListElement) mWhiteListAdapter.getItem(position);
				// Every row is a WhiteListElement, and its isClickable is always true, so any tap
				// asks to remove that entry.
				if (element.isClickable()) {
					confirmRemove(((WhiteListElement) element).info);
				}
			}
		});

		mOneKeyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until the HANDLER_RAM_OPTIMIZE_NUMBER message comes
				// back, so taps cannot start a second clean while one runs.
				mOneKeyBtn.setEnabled(false);
				mRunTaskManager.oneKeyKillProgram(handler);
			}
		});
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadAddableApps();
			}
		});

		// The click listeners read this only when tapped, which happens after onCreate has
		// returned.
		mRunTaskManager = new RunTaskManager(this);
		mRunTaskManager.getRunTaskPercentage(handler);
		// With both arguments null, this only loads the current whitelist.
		changeWhiteList(null, null);
	}

	@Override
	protected void onDestroy() {
		// This closes a loading dialog that is still open, so it does not outlive its window.
		if (systemDialog != null) {
			systemDialog.dismiss();
		}
		super.onDestroy();
	}

	private void showRamPercent(int percent) {
		// For example, 63 shows as the label followed by "63%", and the bar is set to 63.
		mRamText.setText(getString(R.string.SystemOptimization_RamUsed) + percent + "%");
		mRamBar.setProgress(percent);
	}

	/**
	 * Adds the package and/or removes the entry, then reloads the whitelist; all off the UI thread.
	 */
	private void changeWhiteList(final String addPackage, final SoftWareWhiteList remove) {
		// Each call runs on a new thread of its own; the list whose message arrives last replaces
		// what the adapter shows.
		new Thread() {
			public void run() {
				DatabaseAdapter db = DatabaseAdapter.getInstance(getApplicationContext());
				PackageManager pm = getPackageManager();
				if (addPackage != null) {
					try {
						// If the package is gone by now, NameNotFoundException skips the add, but
						// the list is still reloaded.
						ApplicationInfo app = pm.getApplicationInfo(addPackage, 0);
						SoftWareWhiteList item = new SoftWareWhiteList();
						item.setAppName(app.loadLabel(pm).toString());
						item.setAppPackage(addPackage);
						// The icon is stored as bytes here, so later loads need no PackageManager
						// call for it.
						item.setAppIcon(drawableToBytes(app.loadIcon(pm)));
						db.addSoftWareWhileLists(item);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				if (remove != null) {
					// The entry is deleted by its database id, not by its package name.
					db.deleteSoftWareWhileList(remove.getId());
				}
				List<ListElement> elements = new ArrayList<ListElement>();
				// The whole table is read again after either change, so the view never has to
				// patch rows itself.
				for (SoftWareWhiteList info : db.qurySoftWareWhileLists()) {
					elements.add(new WhiteListElement(info, getResources()));
				}
				handler.obtainMessage(MSG_WHITELIST_LOADED, elements).sendToTarget();
			}
		}.start();
	}

	private void loadAddableApps() {
		systemDialog = SystemProgressDialog.show(this, getString(R.string.system_lodingDialog_Str));
		new Thread() {
			public void run() {
				DatabaseAdapter db = DatabaseAdapter.getInstance(getApplicationContext());
				PackageManager pm = getPackageManager();
				List<SoftWareWhiteList> apps = new ArrayList<SoftWareWhiteList>();
				for (ApplicationInfo app : pm.getInstalledApplications(0)) {
					// This leaves out system apps, this app itself and packages already
					// whitelisted, so the dialog offers only apps that can be added.
					if (!Rootkillapp.isUserApp(app) || app.packageName.equals(getPackageName())
							|| db.quryIsAddWhitelist(app.packageName)) {
						continue;
					}
					// No icon is loaded here; changeWhiteList fetches the label and icon again
					// only for the app that is picked.
					SoftWareWhiteList item = new SoftWareWhiteList();
					item.setAppName(app.loadLabel(pm).toString());
					item.setAppPackage(app.packageName);
					apps.add(item);
				}
				handler.obtainMessage(MSG_APPS_LOADED, apps).sendToTarget();
			}
		}.start();
	}

	private void showAddDialog(final List<SoftWareWhiteList> apps) {
		// With nothing left to add, a toast is shown instead of an empty dialog.
		if (apps.isEmpty()) {
			Toast.makeText(this, getString(R.string.SystemOptimization_WhiteList_NoApps),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// names keeps the order of apps, so the index "which" in the click listener maps straight
		// back to its entry.
		String[] names = new String[apps.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = apps.get(i).getAppName();
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.SystemOptimization_WhiteList_AddTitle)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeWhiteList(apps.get(which).getAppPackage(), null);
					}
				})
				.setNegativeButton(R.string.Dialog_Cancel, null)
				.show();
	}

	private void confirmRemove(final SoftWareWhiteList info) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.SystemOptimization_WhiteList_RemoveTitle)
				.setMessage(info.getAppName())
				.setPositiveButton(R.string.Dialog_Confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The whole entry is passed on, because changeWhiteList deletes by its id.
						changeWhiteList(null, info);
					}
				})
				.setNegativeButton(R.string.Dialog_Cancel, null)
				.show();
	}

	private static byte[] drawableToBytes(Drawable drawable) {
		// A drawable without an intrinsic size reports -1, so the bitmap falls back to 48 by 48
		// pixels.
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG keeps the pixels exactly; the quality value of 100 has no effect on a lossless
		// format.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Whitelist row: the app's icon and name; a tap offers to remove it.
	 */
	static class WhiteListElement implements ListElement {
		/**
		 * This is kept so a tap can hand the stored entry to confirmRemove.
		 */
		final SoftWareWhiteList info;
		/**
		 * This stays null when there are no icon bytes or they fail to decode, and the row then
		 * shows only the name.
		 */
		private Drawable icon;

		WhiteListElement(SoftWareWhiteList info, android.content.res.Resources res) {
			this.info = info;
			byte[] bytes = info.getAppIcon();
			if (bytes != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bitmap != null) {
					icon = new BitmapDrawable(res, bitmap);
					// The icon is sized to 40dp; at a density of 2.0 that is 80 pixels.
					// setCompoundDrawables uses the bounds set here.
					int size = (int) (40 * res.getDisplayMetrics().density);
					icon.setBounds(0, 0, size, size);
				}
			}
		}

		@Override
		public boolean isClickable() {
			return true;
		}

		@Override
		public int getLayoutId() {
			return android.R.layout.simple_list_item_1;
		}

		@Override
		public View getViewForListElement(LayoutInflater inflater, Context context, View convertView) {
			// A recycled view is reused, and every row uses the same one-TextView layout, so the
			// cast holds.
			TextView view = (TextView) convertView;
			if (view == null) {
				view = (TextView) inflater.inflate(getLayoutId(), null);
			}
			view.setText(info.getAppName());
			// Passing the icon even when it is null clears any icon left over on a recycled view.
			view.setCompoundDrawables(icon, null, null, null);
			// This adds 8dp of space between the icon and the name.
			view.setCompoundDrawablePadding((int) (8 * context.getResources().getDisplayMetrics().density));
			return view;
		}
	}

	class WhiteListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		/**
		 * The list starts empty, so the view shows no rows before the first load arrives.
		 */
		private List<ListElement> listElement = new ArrayList<ListElement>();

		WhiteListAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		void setList(List<ListElement> elements) {
			// The list passed in is adopted as it is, not copied; this runs only from the handler,
			// on the main thread.
			listElement = elements;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return listElement.size();
		}

		@Override
		public Object getItem(int position) {
			return listElement.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return listElement.get(position).getViewForListElement(inflater, context, convertView);
		}
	}
}
