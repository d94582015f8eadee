/*
 * Covers the sending side from the Files tab, the connect dialog that lists hotspots in range, and
 * how the list of files to send is filled for each send. In the main test a Peer plays the joining
 * phone: it says it is online, takes the file list and asks for it back with type 5. A
 * ServerSocket on port 8080 of the joined address then takes the files, which Peer.receive writes
 * under target/peer. The SEND.SCHEDULE broadcasts and the QR screen's texts are then checked for
 * the end of the send.
 */
package com.pelravik.androidmaster.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravik.androidmaster.category.Card;
import com.pelravik.androidmaster.category.ImageCategoryTest;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.methods.FillCategoryData;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.send.WillSendFileList;
import com.pelravik.androidmaster.filemanager.ui.ConnectFriendDialog;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.host.WifiDevices;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Job 1: send the files chosen in the Files tab to the phone that joins the hotspot. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

	@Test
	public void sendsTheChosenFilesToThePhoneThatJoins() throws Exception {
		Host.setUp();
		WifiDevices.Radio wifi = WifiDevices.install();
		byte[] photo = new byte[300_000];
		new Random(1).nextBytes(photo);
		// A 300000-byte random photo and a folder with a nested subfolder; other.txt is left
		// unchecked, so it must not be sent.
		Ui.write(Host.SDCARD, "Trip/beach.jpg", photo);
		Card.put("Trip/day1/map.txt");
		Card.put("Trip/day1/notes/n.txt");
		Card.put("Trip/other.txt");
		SharedPreferenceUtil.saveExtraFileManagerIsShowInditor(false);
		TabsActivity tabs = Card.start();
		Ui.tap(tabs.findViewById(R.id.FileManager_TabsActivity_Tab2));
		Activity files = tabs.getCurrentActivity();
		Ui.click(files, "Trip");
		Ui.check(files, "beach.jpg");
		Ui.check(files, "day1");
		Card.clearStarted();
		files.findViewById(R.id.FileManager_Operate_Send).performClick();
		ActivityController<? extends Activity> screen = Card.startNext();
		Activity qr = screen.get();

		// the hotspot goes on and its name is shown as a QR code
		ImageView image = (ImageView) qr.findViewById(R.id.qr_image);
		for (int t = 0; t < 100 && !image.isShown(); t++) {
			Host.pass(100);
		}
		// RFAP followed by the encoded first ten characters of the device name, robolectric.
		assertEquals("RFAP" + Peer.b64("robolectri"), wifi.hotspot());
		// The QR text is WIFI:T:S:, the hotspot name and ;P:, the form ReceiveTest scans.
		assertEquals("WIFI:T:S:" + wifi.hotspot() + ";P:", Peer.read(image));
		assertEquals("3" + Ui.text(R.string.FileManager_CreateQc_sendcount), Ui.text(qr, R.id.size));

		// the other phone joins and says it is there; the list of files comes, it asks for them
		Peer phone = new Peer(WifiDevices.JOINED_IP, true);
		// The inbox socket is bound before the online message goes out, so the send's TCP connect
		// finds a listener. The ten-second timeout makes accept fail rather than hang.
		try (ServerSocket inbox = new ServerSocket()) {
			inbox.bind(new InetSocketAddress(WifiDevices.JOINED_IP, 8080));
			inbox.setSoTimeout(10_000);
			phone.send(Peer.online("Receiver"), WifiDevices.HOTSPOT_IP);
			// Waits for the type 3 message; its fileList holds the items in the order they were
			// checked.
			JSONArray list = phone.take(3, 10_000).getJSONArray("fileList");
			assertEquals("beach.jpg", Peer.text(list.getJSONObject(0).getString("fileName")));
			assertEquals(photo.length, list.getJSONObject(0).getLong("fileSize"));
			assertEquals("day1", Peer.text(list.getJSONObject(1).getString("fileName")));
			// Sending the same list back with type 5 asks for the files.
			phone.send(new JSONObject().put("type", 5).put("fileList", list), phone.from);
			File got = new File("target/peer");
			// target/peer is emptied first, so files from an earlier run cannot pass the checks.
			FileUtils.deleteDirectory(got);
			got.mkdirs();
			try (Socket s = inbox.accept()) {
				// Reads the two top-level items off the stream into got.
				Peer.receive(new DataInputStream(new BufferedInputStream(s.getInputStream())), got, 2);
			}
			assertArrayEquals(photo, Files.readAllBytes(new File(got, "beach.jpg").toPath()));
			assertEquals("content of Trip/day1/map.txt", new String(Files.readAllBytes(new File(got, "day1/map.txt").toPath())));
			assertEquals("content of Trip/day1/notes/n.txt", new String(Files.readAllBytes(new File(got, "day1/notes/n.txt").toPath())));
		} finally {
			phone.close();
		}
		// each message the hotspot phone sent came once, as sent: its echo of "online", the list of
		// users, the list of files
		for (int type = 1; type <= 3; type++) {
			// phone.types holds each message type the Peer took, so a repeated or missing message
			// shows in the failure text.
			assertEquals(phone.types.toString(), 1, Collections.frequency(phone.types, type));
		}
		Host.pass(500);
		List<Integer> left = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.pelravik.androidmaster.SEND.SCHEDULE".equals(i.getAction())) {
				left.add(i.getIntExtra("schedule", -2));
			}
		}
		// One SCHEDULE per item with the number still to go: 1 after beach.jpg, 0 after day1. A
		// broadcast without the extra would add -2.
		assertEquals(Arrays.asList(1, 0), left);
		assertEquals(Ui.text(R.string.FileManger_Send_File_Finish), ShadowToast.getTextOfLatestToast());
		assertEquals(Ui.text(R.string.FileManager_CreateQc_sendover), Ui.text(qr, R.id.size));

		// the button, now "Back", closes the screen and the hotspot
		TextView back = (TextView) qr.findViewById(R.id.cancelSend);
		assertEquals(Ui.text(R.string.FileManager_CreateQc_back), back.getText().toString());
		back.performClick();
		assertTrue(qr.isFinishing());
		screen.pause().stop().destroy();
		// The hotspot is off once the screen is destroyed.
		assertNull(wifi.hotspot());
	}

	@Test
	public void theConnectDialogListsTheHotspotsInRangeAndLetsGoOfTheWifiWhenClosed() throws Exception {
		Host.setUp();
		WifiDevices.Radio wifi = WifiDevices.install();
		// Two scan results named the way a sender names its hotspot, on different channels.
		ScanResult a = ShadowScanResult.newInstance("RFAP" + Peer.b64("Phone A"), "02:00:00:00:00:0a", "", -50, 2412);
		ScanResult b = ShadowScanResult.newInstance("RFAP" + Peer.b64("Phone B"), "02:00:00:00:00:0b", "", -50, 2437);
		shadowOf(wifi).setScanResults(Arrays.asList(a, b));
		TabsActivity tabs = Card.start();
		Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		ConnectFriendDialog dialog = new ConnectFriendDialog(tabs);
		dialog.show();
		// The join button starts the search, and the list fills from the scan results.
		dialog.findViewById(R.id.FileManager_ConnectDialog_Search_Join_Btn).performClick();
		ListView list = (ListView) dialog.findViewById(R.id.FileManager_ConnectDialog_ListView);
		Host.until(() -> list.getCount() == 2);

		// phone B leaves; its row stays until the UI thread takes the next scan
		shadowOf(wifi).setScanResults(Arrays.asList(a));
		Host.posted(dialog.myHandler, 0);
		// After the scan drops phone B the adapter still counts two rows; only Host.idle, running
		// the UI thread's queue, brings it to one.
		assertEquals(2, list.getAdapter().getCount());
		Host.idle();
		assertEquals(1, list.getCount());

		// closed, the dialog no longer listens to the Wi-Fi
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scanned).isEmpty());
		dialog.findViewById(R.id.FileManager_ConnectDialog_Close).performClick();
		Host.idle();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scanned).isEmpty());
	}

	@Test
	public void eachSendOffersOnlyWhatWasChosenForIt() throws Exception {
		Host.setUp();
		WifiDevices.install();
		Card.image("Pictures/sunset.png", 4, 4, Color.RED);
		Card.image("Pictures/sky.png", 4, 4, Color.BLUE);
		File calc = Card.put("Download/calc.apk");
		SharedPreferenceUtil.saveExtraFileManagerIsShowInditor(false);
		// Nulls the static FillCategoryData instance so category data loads afresh as on a new
		// start; the next lines wait for that load to finish.
		ReflectionHelpers.setStaticField(FillCategoryData.class, "fillCategoryData", null); // a new process
		TabsActivity tabs = Card.start();
		Host.until(() -> SharedPreferenceUtil.getVeextrasIsCategoryDataLoadingFinished2(false));
		Card.click(R.id.FileManager_Category_Image);
		Card.click(R.id.FileManager_Category_Detail_Image);
		Ui.menu(Card.page(), Ui.text(R.string.FileManager_Menu_BrowserMode_List));
		// Both images are chosen and sent, and the send screen is destroyed without a transfer.
		ImageCategoryTest.select("sunset.png", "sky.png");
		Card.clearStarted();
		Card.click(R.id.FileManager_Operate_Send);
		Card.startNext().pause().stop().destroy();

		Ui.back(tabs); // to the image folders
		Ui.back(tabs);
		Card.click(R.id.FileManager_Category_Apk);
		Card.click(R.id.FileManger_Category_Apk_Sdcard_Title);
		AbsListView apks = (AbsListView) Card.page().findViewById(R.id.FileManager_Category_Apk_Sdcard_ListView);
		apks.getChildAt(0).findViewById(R.id.FileManager_ListView_Item_CheckBox).performClick();
		Card.click(R.id.FileManager_Operate_Send);
		// The APK send's list holds calc.apk alone, so the images from the earlier send were not
		// kept in it.
		assertEquals(Arrays.asList(calc), WillSendFileList.getFileList());
	}
}
