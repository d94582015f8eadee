/*
 * Drives the receiving side. A scanned QR code picks a hotspot, the app joins it and trades JSON
 * messages with a Peer standing in for the sender, then the sender's TCP stream is written by hand
 * to port 8080 of the joined address. The stream frames each top-level item with the token that
 * start writes, so the test can check progress mid-file and the result in the inbox. scan is
 * shared with QrCodeTest, which feeds it the code a real send screen showed.
 */
package com.pelravik.androidmaster.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.ProgressBar;

import com.pelravik.androidmaster.category.Card;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.send.MyWifiManager;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.host.WifiDevices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Job 2: receive from the sender whose QR code the camera sees. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDevices.Lens.class)
public class ReceiveTest {

	/**
	 * The sender phone's name, cut to ten characters and encoded after RFAP, as a sender names its
	 * hotspot.
	 */
	private static final String HOTSPOT = "RFAP" + Peer.b64("Sender Pho");

	@Test
	public void receivesIntoTheInboxFromTheSenderWhoseCodeTheCameraSees() throws Exception {
		Host.setUp();
		WifiDevices.install().inRange(HOTSPOT);
		WifiDevices.Lens.fit();
		SharedPreferenceUtil.saveExtraFileManagerIsShowInditor(false);
		TabsActivity tabs = Card.start();
		Card.clearStarted();

		// a code that is not a sender's is refused: another network's, or no Wi-Fi code at all
		for (String code : new String[] { "WIFI:S:HomeNet;T:WPA;P:secret;;", "https://menu.example.org/today" }) {
			Card.click(R.id.FileManager_Category_QuickSend);
			scan(code);
			ActivityController<? extends Activity> refused = Card.startNext();
			assertEquals(View.VISIBLE, refused.get().findViewById(R.id.connect_fail).getVisibility());
			assertEquals(View.GONE, refused.get().findViewById(R.id.connect_connecting).getVisibility());
			Ui.back(refused.get());
			refused.pause().stop().destroy();
		}

		// the sender's code
		Card.click(R.id.FileManager_Category_QuickSend);
		// The hotspot name between WIFI:T:S: and ;P:, the form SendTest reads off the QR screen.
		Activity capture = scan("WIFI:T:S:" + HOTSPOT + ";P:");
		// The capture screen closes itself once it has read a usable code.
		assertTrue(capture.isFinishing());
		ActivityController<? extends Activity> receiving = Card.startNext();
		Activity receive = receiving.get();

		// it joins the hotspot and says it is there
		byte[] photo = new byte[200_000];
		new Random(2).nextBytes(photo);
		// The Peer listens at the hotspot address as the sender would. The first message it takes,
		// type 1, carries the receiver's encoded name, here the Robolectric device name.
		Peer sender = new Peer(WifiDevices.HOTSPOT_IP, false);
		try {
			assertEquals("robolectric", Peer.text(sender.take(1, 10_000).getString("name")));
			// confirm answers the receiver's online message, sent to the address it came from.
			sender.confirm(sender.from);
			JSONArray users = new JSONArray()
					.put(new JSONObject().put("userIp", WifiDevices.HOTSPOT_IP).put("userName", Peer.b64("Sender Phone"))
							.put("userVersion", "2.0").put("userPort", Peer.PORT));
			// as a sender does, the list of who is there, then the files: a photo and a folder; the
			// screen closes, and the Files tab opens at the inbox; the phone asks for the files
			sender.send(new JSONObject().put("type", 2).put("userList", users), sender.from);
			sender.send(new JSONObject().put("type", 3).put("fileList", Peer.files("photo.jpg", photo.length, "Album", 0)), sender.from);
			// Blocks up to ten seconds for the type 5 message before the TCP part starts.
			sender.take(5, 10_000);
			assertTrue(receive.isFinishing());
			assertEquals(View.GONE, receive.findViewById(R.id.connect_fail).getVisibility());
			// Tab 1 is the Files tab, opened at the inbox, which is still empty.
			assertEquals(1, tabs.getTabHost().getCurrentTab());
			assertEquals(Arrays.asList(), Ui.names(tabs.getCurrentActivity()));
			// The receiver listens on port 8080 of the joined address; the sender's stream is
			// written by hand.
			try (Socket s = new Socket(WifiDevices.JOINED_IP, 8080)) {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				// The photo item: the start token, then 2, the UTF name, the long length and the
				// bytes.
				start(out);
				out.writeInt(2);
				out.writeUTF("photo.jpg");
				out.writeLong(photo.length);
				// Only half the photo, 100000 of 200000 bytes, is written and flushed, so progress
				// can be checked mid-file.
				out.write(photo, 0, photo.length / 2);
				out.flush();
				Host.pass(1000);

				// half way: the progress in a notification and on the Files tab
				NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification n = shadowOf(nm).getAllNotifications().get(0);
				assertEquals("photo.jpg", n.extras.getString(Notification.EXTRA_TITLE));
				int progress = n.extras.getInt(Notification.EXTRA_PROGRESS);
				// Accepts 45 to 50 for half the bytes sent; the Files tab row must show the same
				// value as the notification.
				assertTrue("" + progress, progress >= 45 && progress <= 50);
				Activity files = tabs.getCurrentActivity();
				assertEquals("photo.jpg", Ui.text(files, R.id.file_name));
				assertEquals(progress, ((ProgressBar) files.findViewById(R.id.progressbar)).getProgress());

				// The rest of the photo, then 3 and 6 to end this item.
				out.write(photo, photo.length / 2, photo.length - photo.length / 2);
				out.writeInt(3);
				out.writeInt(6);
				// The folder item: the start token, 4 and the folder's name, a three-byte file
				// written as before, then 3, 5 and 6 in that order.
				start(out);
				out.writeInt(4);
				out.writeUTF("Album");
				out.writeInt(2);
				out.writeUTF("a.txt");
				out.writeLong(3);
				out.write("abc".getBytes());
				out.writeInt(3);
				out.writeInt(5);
				out.writeInt(6);
				out.flush();
				Host.pass(1500);
			}
		} finally {
			sender.close();
		}
		File inbox = new File(Host.SDCARD, "File Manager/Inbox");
		assertArrayEquals(photo, Files.readAllBytes(new File(inbox, "photo.jpg").toPath()));
		assertEquals("abc", new String(Files.readAllBytes(new File(inbox, "Album/a.txt").toPath())));
		// With all in, a finish toast shows, the progress notification is gone and the inbox lists
		// both items.
		assertEquals(Ui.text(R.string.FileManager_receiveFile_over), ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertEquals(Arrays.asList("Album", "photo.jpg"), Ui.names(tabs.getCurrentActivity()));

		// a later send from the card: the receive screen, closed and gone, no longer takes the Files
		// tab to the inbox when the other phone joins
		receiving.pause().stop().destroy();
		Activity files = tabs.getCurrentActivity();
		Ui.back(tabs);
		Ui.back(tabs);
		// The card folder's listing, to compare after the other phone joins.
		List<String> card = Ui.names(files);
		// Checks the File Manager folder so the send has something to offer.
		Ui.check(files, "File Manager");
		Card.clearStarted();
		files.findViewById(R.id.FileManager_Operate_Send).performClick();
		Activity qr = Card.startNext().get();
		Host.until(qr.findViewById(R.id.qr_image)::isShown);
		Peer phone = new Peer(WifiDevices.JOINED_IP, true);
		try {
			// The phone says it is online to the hotspot address and waits for the type 2 reply.
			phone.send(Peer.online("Receiver"), WifiDevices.HOTSPOT_IP);
			phone.take(2, 10_000);
			Host.pass(500);
		} finally {
			phone.close();
		}
		assertEquals(card, Ui.names(files));
	}

	/** A hotspot picked from the scan list is joined, as the connect dialog does it. */
	@Test
	public void joinsAHotspotPickedFromTheScanList() throws Exception {
		Host.setUp();
		WifiDevices.install().inRange(HOTSPOT);
		MyWifiManager wifi = MyWifiManager.getInstance();
		wifi.registerWifiReceiver(RuntimeEnvironment.getApplication());
		ScanResult hotspot = new ScanResult();
		hotspot.SSID = HOTSPOT;
		// addIntoNetWork runs on its own thread, and the test thread waits in Host.until until it
		// returns.
		Thread join = new Thread(() -> wifi.addIntoNetWork(hotspot));
		join.start();
		Host.until(() -> !join.isAlive());
		// myStatus is static, so it shows the state the join left.
		assertEquals(MyWifiManager.STATUS_CLIENT, MyWifiManager.myStatus);
		wifi.unregisterWifiReceiver(RuntimeEnvironment.getApplication());
	}

	/** From the chooser just asked for: Receive, then the camera sees a QR code of text. */
	static Activity scan(String text) throws Exception {
		// Takes the chooser the last click started, picks Receive, then takes the capture screen
		// that starts.
		Activity choice = Card.startNext().get();
		choice.findViewById(R.id.fileManager_sendFile_button_receive).performClick();
		Activity capture = Card.startNext().get();
		// Shows the capture screen's surfaces and gives the Lens shadow the text, then lets 500 ms
		// pass for the decode.
		WifiDevices.showSurfaces(capture);
		WifiDevices.Lens.show(text);
		Host.pass(500);
		return capture;
	}

	private static void start(DataOutputStream out) throws Exception {
		// The token each item begins with: its length, 5, as an int, then the five bytes of
		// "start".
		out.writeInt(5);
		out.write("start".getBytes());
	}
}
