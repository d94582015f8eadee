/*
 * Shows recommended apps, kept in a local boutique table and refreshed from a remote XML list.
 * onCreate calls loadList with a fetch. A background thread downloads and parses the XML, fetches
 * each icon, replaces the table's rows and restores download state from the download log. It then
 * reads the table back, tags each row with its install state and posts the list to the handler. On
 * the main thread the handler stores the list in softList, which item clicks read, and shows the
 * list or the empty text. Returning from another activity reloads from the table only.
 */
package com.pelravik.androidmaster.recommend;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.HttpConfig;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Recommended-apps list: fetches soft.xml, keeps it in the boutique table and shows it.
 */
public class BoutiqueNotificationUpdateActivity extends Activity {

	private static final int MSG_LIST_LOADED = 1;

	private ListView listView;
	private ProgressBar loading;
	private TextView emptyText;
	private List<SoftInfo> softList;

	/**
	 * The handler is created while the activity is constructed, so it runs on the main thread, and
	 * the views are touched only there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LIST_LOADED:
				// A list that arrives after finishing has begun is dropped.
				if (isFinishing()) {
					break;
				}
				@SuppressWarnings("unchecked")
				List<SoftInfo> list = (List<SoftInfo>) msg.obj;
				softList = list;
				loading.setVisibility(View.GONE);
				listView.setAdapter(new BoutiqueSoftListAdapter(
						BoutiqueNotificationUpdateActivity.this, softList));
				emptyText.setVisibility(softList.isEmpty() ? View.VISIBLE : View.GONE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boutique_list_activity);
		listView = (ListView) findViewById(R.id.Boutique_ListView);
		loading = (ProgressBar) findViewById(R.id.Boutique_Loading);
		emptyText = (TextView) findViewById(R.id.Boutique_EmptyText);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match softList because the adapter was built from that same list.
				openInfoPage(softList.get(position));
			}
		});
		loadList(true);
	}

	/**
	 * DownManagerActivity returns here; a finished download changes the stored rows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		loadList(false);
	}

	private void loadList(final boolean fetch) {
		new Thread() {
			public void run() {
				DatabaseAdapter db = DatabaseAdapter.getInstance(getApplicationContext());
				if (fetch) {
					List<SoftInfo> netList = fetchSoftList();
					// A failed or empty fetch keeps the old rows, so the list still shows without
					// a connection.
					if (netList != null && netList.size() > 0) {
						db.clearBoutiqueList();
						db.addBoutique(netList);
						// The fresh rows lose the downloaded state; the download log keeps it.
						for (SoftInfo soft : netList) {
							Map<String, Object> log = db.queryDownLog(soft.getPackageName());
							Integer size = (Integer) log.get("filesize");
							// A row counts as downloaded only when the log's filesize is positive
							// and equals the logged length; e.g. a filesize of 5000 with a length
							// of 4000 is a partial download and is left alone.
							if (size != null && size > 0 && size.equals(log.get("length"))) {
								db.saveAPKtoButique(1, (String) log.get("path"), soft.getPackageName());
							}
						}
					}
				}
				// The list is always read back from the table, so fetched rows and stored rows
				// reach the screen the same way.
				List<SoftInfo> list = db.queryBoutiqueList();
				if (list == null) {
					list = new ArrayList<SoftInfo>();
				}
				PackageManager pm = getPackageManager();
				for (SoftInfo soft : list) {
					// Install state is recomputed on every load from the installed packages.
					soft.setStype(getInstallState(pm, soft));
				}
				handler.obtainMessage(MSG_LIST_LOADED, list).sendToTarget();
			}
		}.start();
	}

	/**
	 * 0 not installed, 1 an older version installed, 2 installed
	 */
	private int getInstallState(PackageManager pm, SoftInfo soft) {
		PackageInfo info;
		try {
			// A package that is not installed makes getPackageInfo throw, and that counts as not
			// installed.
			info = pm.getPackageInfo(soft.getPackageName(), 0);
		} catch (Exception e) {
			return 0;
		}
		// A server version that is equal, lower or unknown counts as installed.
		return isNewer(soft.getVer(), info.versionName) ? 1 : 2;
	}

	private boolean isNewer(String serverVer, String localVer) {
		if (serverVer == null || localVer == null) {
			return false;
		}
		// Compares the dot-separated parts as numbers, treating a missing part or a non-number as
		// 0; e.g. 1.10 is newer than 1.9 because 10 > 9, and 2.0 equals 2.
		String[] s = serverVer.trim().split("\\.");
		String[] l = localVer.trim().split("\\.");
		for (int i = 0; i < Math.max(s.length, l.length); i++) {
			int sv = i < s.length ? parseInt(s[i], 0) : 0;
			int lv = i < l.length ? parseInt(l[i], 0) : 0;
			if (sv != lv) {
				return sv > lv;
			}
		}
		return false;
	}

	private List<SoftInfo> fetchSoftList() {
		try {
			byte[] xml = readUrl(HttpConfig.GET_SOFT_XML);
			if (xml == null) {
				return null;
			}
			List<SoftInfo> list = parseSoftXml(new ByteArrayInputStream(xml));
			for (SoftInfo soft : list) {
				// After parsing, icon holds the URL; here it is replaced by the downloaded bytes,
				// or by null when the download fails.
				byte[] icon = readUrl((String) soft.getIcon());
				soft.setIcon((Object) icon);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Format: &lt;apps&gt;&lt;app&gt; with one child element per field &lt;/app&gt;&lt;/apps&gt;.
	 * The icon URL is kept in icon until the bytes are fetched.
	 */
	private List<SoftInfo> parseSoftXml(InputStream in) throws Exception {
		List<SoftInfo> list = new ArrayList<SoftInfo>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		SoftInfo soft = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				// Each app element starts a new record whose message type defaults to "0".
				if ("app".equals(name)) {
					soft = new SoftInfo();
					soft.setMsgType("0");
				} else if (soft != null) {
					// Every other element inside an app is read as trimmed text; elements with
					// unknown names are consumed and ignored.
					String text = parser.nextText().trim();
					if ("title".equals(name)) {
						soft.setTitle(text);
					} else if ("packageName".equals(name)) {
						soft.setPackageName(text);
					} else if ("ver".equals(name)) {
						soft.setVer(text);
					} else if ("appinfo".equals(name)) {
						soft.setAppInfo(text);
					} else if ("author".equals(name)) {
						soft.setAuthor(text);
					} else if ("seq".equals(name)) {
						soft.setSeq(parseInt(text, 0));
					} else if ("remark".equals(name)) {
						soft.setRemark(text);
					} else if ("point".equals(name)) {
						soft.setPoint(text);
					} else if ("times".equals(name)) {
						soft.setTimes(parseInt(text, 0));
					} else if ("icon".equals(name)) {
						soft.setIcon(text);
					} else if ("url".equals(name)) {
						soft.setUrl(text);
					} else if ("size".equals(name)) {
						soft.setSize(text);
					} else if ("star".equals(name)) {
						soft.setStar(text);
					} else if ("type".equals(name)) {
						// type goes through parseInt, so "02" becomes "2" and text that is not a
						// number becomes "0".
						soft.setMsgType(String.valueOf(parseInt(text, 0)));
					}
				}
			} else if (event == XmlPullParser.END_TAG && "app".equals(parser.getName())) {
				// Records without a package name are dropped, because the package name is the key
				// for both the table and the download log.
				if (soft != null && soft.getPackageName() != null) {
					list.add(soft);
				}
				soft = null;
			}
			event = parser.next();
		}
		return list;
	}

	private byte[] readUrl(String url) {
		// A missing or empty URL, such as an app with no icon, gives null without a request.
		if (url == null || url.length() == 0) {
			return null;
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status other than 200 gives null; the timeouts are 10 s to connect and 20 s to
			// read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void openInfoPage(SoftInfo soft) {
		Intent intent = new Intent(this, BoutiquesoftwarInfoPage.class);
		intent.putExtra("infourl", soft.getUrl());
		intent.putExtra("appName", soft.getTitle());
		intent.putExtra("appPackageName", soft.getPackageName());
		intent.putExtra("apkpath", soft.getApkSavePath());
		intent.putExtra("msgType", soft.getMsgType());
		intent.putExtra("appAuthor", soft.getAuthor());
		intent.putExtra("appinfo", soft.getAppInfo());
		intent.putExtra("appVer", soft.getVer());
		intent.putExtra("appType", soft.getStype());
		intent.putExtra("downed", soft.getDowned());
		// The star rating defaults to 3 when it is missing or not a number.
		intent.putExtra("appStar", parseInt(soft.getStar(), 3));
		// The icon goes into the intent as PNG bytes, and only when the row has one.
		if (soft.getAppShowIcon() != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			soft.getAppShowIcon().compress(Bitmap.CompressFormat.PNG, 100, out);
			intent.putExtra("appicon", out.toByteArray());
		}
		startActivity(intent);
	}

	/**
	 * Null, blank or non-numeric text gives def, because both trim on null and a bad number throw
	 * inside the try.
	 */
	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
