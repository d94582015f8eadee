/*
 * Shows a QR code that a receiving device scans to reach this phone's access point, then reports
 * file-sending progress. onCreate starts the access point on a background thread. The success
 * event comes back through stateChanged and is posted to the handler, which connects the UDP
 * socket and draws the code. Progress, error and success broadcasts rewrite the count text and the
 * cancel button label. onDestroy undoes each registration and connection made earlier.
 */
package com.pelravik.androidmaster.zixing.cap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.SelectFileManager;
import com.pelravik.androidmaster.filemanager.send.ConnectionEventController;
import com.pelravik.androidmaster.filemanager.send.ConnectionStateListener;
import com.pelravik.androidmaster.filemanager.send.MyWifiManager;
import com.pelravik.androidmaster.filemanager.send.UDPThreadHelper;
import com.pelravik.androidmaster.filemanager.ui.FileManagerActivity;
import com.pelravik.androidmaster.utils.Base64;

import java.util.Hashtable;

public class GenerateQRCodeActivity extends Activity implements ConnectionStateListener{

	/**
	 * Count read from the "size" intent extra, 0 when absent; it fills tv_size until a progress
	 * broadcast replaces the text.
	 */
	private int size;
	private TextView tv_size;
	private Button cancel;
	private SendFileBroadcastReceiver sendFileBroadcastReceiver;
	private LinearLayout image_creating;
	private MyWifiManager myWifiManager;
	/**
	 * Both the pixel buffer and the bitmap are sized from these, so the buffer holds 350 * 350 =
	 * 122500 ints.
	 */
	private static final int QR_WIDTH = 350, QR_HEIGHT = 350;
	public static final String defaulSSID = "RFAP";
	private final int SERVER_CREATE_SUCCED = 1;
	private ImageView qr_image = null;
	private LinearLayout ll_createimg;
	private TextView notice;

	private final String TAG = "GenerateQRCodeActivity";

	private UDPThreadHelper udpThreadHelper = UDPThreadHelper.newInstance();

	private final int SHOW_TOP_CONNECTION_BTN = 3;

	private final int SHOW_TOP_CONNECTION_STATE_TEXT = 4;

	private final int UPDATE_TOP_CONNECTION_STATE_TEXT = 5;

	/**
	 * 开启UDP监听
	 */
	private final int OPEN_UDP_LISTENER_THREAD = 6;
	/**
	 * 上线通知
	 */
	private final int ON_LINE_NOTIFICATION = 7;
	/**
	 * 用户列表改变
	 */
	private final int USER_LIST_CHANGED = 8;
	/**
	 * 显示摇一摇发送对话框
	 */
	private final int SHOW_SHAKE_SEND_DIALOG = 9;

	/**
	 * Built with the no-argument constructor during field setup, so messages run on the thread
	 * that created the activity; stateChanged posts here so socket and view work happen on that
	 * thread rather than the caller's.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The socket is connected before the image is drawn, and the progress layout is hidden
			// only after the code is visible.
			case OPEN_UDP_LISTENER_THREAD:
				udpThreadHelper.connectSocket();
				createImage();
				image_creating.setVisibility(View.GONE);
				break;
			case USER_LIST_CHANGED:
				Log.i("test", "用户列表改变");
				break;
			case CLIENT_DISCONNECTED:
				Toast.makeText(GenerateQRCodeActivity.this, getResources().getString(R.string.FileManager_CreateQc_Client_break), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generate_qrcode);
		// The listener is added before the access point starts, so the success event from that
		// start can reach stateChanged; onDestroy removes it.
		ConnectionEventController.getInstance().addListener(this);
		myWifiManager = MyWifiManager.getInstance();
		size = getIntent().getIntExtra("size", 0);
		findView();
		// Starting the access point runs off the UI thread. The QR code is drawn later, once the
		// connection controller reports SERVER_CREATE_SUCCEED.
		new Thread(){
			@Override
			public void run() {
				myWifiManager.startWifiAp();
			}
		}.start();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelravik.androidmaster.SEND.SCHEDULE");
		intentFilter.addAction("com.pelravik.androidmaster.SEND.SUCCESS");
		intentFilter.addAction("com.pelravik.androidmaster.SEND.ERRO");
		sendFileBroadcastReceiver = new SendFileBroadcastReceiver();
		// This registration must stay paired with the unregisterReceiver call in onDestroy, which
		// throws IllegalArgumentException for a receiver that is not registered.
		registerReceiver(sendFileBroadcastReceiver, intentFilter);
	}

	private void findView() {
		cancel = (Button) findViewById(R.id.cancelSend);
		qr_image = (ImageView) findViewById(R.id.qr_image);
		notice = (TextView) findViewById(R.id.notice);
		ll_createimg = (LinearLayout) findViewById(R.id.ll_createimg);
		tv_size = (TextView) findViewById(R.id.size);
		// With size 3 the text reads "3" followed by the sendcount string.
		tv_size.setText(new StringBuilder(String.valueOf(size)).append(
				getResources().getString(R.string.FileManager_CreateQc_sendcount))
				.toString());
		image_creating = (LinearLayout) findViewById(R.id.image_creatingnow);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * Builds the payload from defaulSSID plus the converted phone model and encodes it with a
	 * UTF-8 character set hint. Set modules become opaque black and the rest opaque white. On
	 * WriterException only the stack trace is printed, and the image, notice and layout stay
	 * hidden.
	 */
	private void createImage() {
		try {
			String ssid = defaulSSID + Base64.toUnicode(phoneModel());
			QRCodeWriter writer = new QRCodeWriter();
			String strToBeCode = "WIFI:T:S:"+ssid+";P:";
			
			com.google.zxing.common.BitMatrix martix = writer.encode(strToBeCode,
					BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT);

			System.out.println("w:" + martix.getWidth() + "h:"
					+ martix.getHeight());
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

			BitMatrix bitMatrix = new QRCodeWriter().encode(strToBeCode,
					BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					// Row-major index: x = 5, y = 2 gives 2 * 350 + 5 = 705, matching the stride
					// of QR_WIDTH passed to setPixels.
					if (bitMatrix.get(x, y)) {
						pixels[y * QR_WIDTH + x] = 0xff000000;
					} else {
						pixels[y * QR_WIDTH + x] = 0xffffffff;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
			qr_image.setImageBitmap(bitmap);
			qr_image.setVisibility(View.VISIBLE);
			notice.setVisibility(View.VISIBLE);
			ll_createimg.setVisibility(View.VISIBLE);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed first so no connection event is handled while the access point,
		// socket and receiver are being shut down.
		ConnectionEventController.getInstance().removeListener(this);
		myWifiManager.closeWifiAp();
		UDPThreadHelper.newInstance().disconnectSocket();
		unregisterReceiver(sendFileBroadcastReceiver);
		SelectFileManager.clearList();
		// The static handler is checked for null before use, so teardown still completes when
		// FileManagerActivity has not set it.
		if (FileManagerActivity.myHandler != null) {
			FileManagerActivity.myHandler.obtainMessage(16).sendToTarget();
		}
	}

	private class SendFileBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered without a handler, so onReceive runs on the main thread
			// and can set view text directly.
			if (intent.getAction().equals("com.pelravik.androidmaster.SEND.ERRO")) {
				tv_size.setText(R.string.FileManager_CreateQc_senderro);
				cancel.setText(R.string.FileManager_CreateQc_back);
				// info holds a string resource id for the toast; the -1 default means no id was
				// sent, so no toast is shown.
				int info = intent.getIntExtra("info", -1);
				if (info != -1) {
					Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
				}
			} else if (intent.getAction().equals(
					"com.pelravik.androidmaster.SEND.SCHEDULE")) {
				int schedule = intent.getIntExtra("schedule", 0);
				// A positive value shows the count, -1 reports a broken client, and 0 reports
				// completion. Any other negative value, such as -2, leaves the views unchanged.
				if (schedule > 0) {
					tv_size.setText(new StringBuilder(String.valueOf(intent
							.getIntExtra("schedule", 0))).append(
							getResources().getString(
									R.string.FileManager_CreateQc_sendcount))
							.toString());
				} else if (schedule == -1) {
					tv_size.setText(R.string.FileManager_CreateQc_Client_break_send_Erro);
					cancel.setText(R.string.FileManager_CreateQc_back);
				} else if (schedule == 0) {
					tv_size.setText(getResources().getString(
							R.string.FileManager_CreateQc_sendover));
					cancel.setText(getResources().getString(
							R.string.FileManager_CreateQc_back));
				}
			} else if (intent.getAction().equals(
					"com.pelravik.androidmaster.SEND.SUCCESS")) {
				int info = intent.getIntExtra("info", -1);
				if (info != -1) {
					Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
				}
				tv_size.setText(getResources().getString(
						R.string.FileManager_CreateQc_sendover));
				cancel.setText(getResources().getString(
						R.string.FileManager_CreateQc_back));
			}
		}

	}

	/**
	 * 普通获取手机型号方法；
	 * 
	 * @return String
	 */
	public static String phoneModel() {
		String model = Build.MODEL;
		// A model name of 12 characters such as "ABCDEFGHIJKL" becomes "ABCDEFGHIJ"; names of 10
		// or fewer characters pass through unchanged.
		if (model.length() > 10) {
			model = model.substring(0, 10);
		}
		return model;
	}

	@Override
	public void stateChanged(int stateType) {
		// Only these two event types are forwarded to the handler, and every other type is
		// ignored.
		switch (stateType) {
		case SERVER_CREATE_SUCCEED:
			handler.sendEmptyMessage(OPEN_UDP_LISTENER_THREAD);
			break;
		case CLIENT_DISCONNECTED:
			handler.sendEmptyMessage(CLIENT_DISCONNECTED);
			break;
		default:
			break;
		}
	}
}
