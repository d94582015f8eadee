/*
 * Shows a ranking list fetched from the network for the uid and token passed in the starting
 * intent. loaddata fetches and parses on a new thread and sends one message to BHandler on the
 * main looper, whose what code picks the error, empty or list view. The progress dialog shown in
 * onCreate is dismissed in that handler, and tapping the error view runs loaddata again.
 */
package com.pelravik.androidmaster.recommend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.GetResult;
import com.pelravik.androidmaster.filemanager.methods.PaseUtil;

import java.util.ArrayList;
import java.util.List;

public class PaiActivity extends Activity {

	private BHandler mHandler;
	private String uid;
	private String token;
	private ListView listview;
	private LinearLayout error;
	private LinearLayout nodata;
	private PaiAdapter adapter;
	/**
	 * Shared with the adapter; it is changed only inside BHandler on the main thread, followed by
	 * notifyDataSetChanged.
	 */
	private List<PaiHang> list;
	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_paihang);
		uid = getIntent().getStringExtra("uid");
		token = getIntent().getStringExtra("token");
		mHandler = new BHandler(getMainLooper());
		error = (LinearLayout) findViewById(R.id.load_fail);
		nodata = (LinearLayout) findViewById(R.id.no_data);
		listview = (ListView) findViewById(R.id.list_paihang);
		list = new ArrayList<PaiHang>();
		adapter = new PaiAdapter(this, list);
		listview.setAdapter(adapter);
		if (pd == null || !pd.isShowing()) {
			if (!this.isFinishing()) {
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.rfad_FeedBackDialog_waitTitle_Str));
				pd.setCancelable(false);
				pd.show();
			}
		}
		loaddata();
		error.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A retry does not show the progress dialog again.
				loaddata();
			}
		});
	}

	private void loaddata() {
		new Thread() {
			ArrayList<PaiHang> pailist;

			public void run() {
				Message msg;
				// what starts as 0, so a thrown exception or a null parse result is reported as a
				// load failure.
				msg = mHandler.obtainMessage(0);
				try {
					String content = GetResult.getRanks(uid, token);
					pailist = PaseUtil.ParsePai(content);
				} catch (Exception e) {

				}
				if (pailist != null) {
					if (pailist.size() == 0) {
						msg.what = 1;
					} else {

						msg.what = 2;
						msg.obj = pailist;
					}
				}
				msg.sendToTarget();
			}
		}.start();
	}

	class BHandler extends Handler {
		BHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			// The isFinishing check skips dismissing while the activity is finishing.
			if (pd != null && pd.isShowing() && !PaiActivity.this.isFinishing()) {
				pd.dismiss();
			}
			switch (msg.what) {
			case 0:
				nodata.setVisibility(View.GONE);
				error.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
				break;
			case 1:
				nodata.setVisibility(View.VISIBLE);
				error.setVisibility(View.GONE);
				listview.setVisibility(View.GONE);
				break;
			// Rows are appended to whatever the list already holds, not replaced.
			case 2:
				if (list != null) {
					List<PaiHang> blist = (List<PaiHang>) msg.obj;
					if (list != null && blist.size() > 0) {
						list.addAll(blist);
						adapter.notifyDataSetChanged();
						error.setVisibility(View.GONE);
						listview.setVisibility(View.VISIBLE);
					}
				}
				break;
			}

		}
	}

}
