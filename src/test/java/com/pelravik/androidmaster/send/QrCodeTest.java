/*
 * Walks a send from the apps category to the QR screen, then feeds that same QR text to the
 * receive path of the same app. WifiDevices.install and the Lens shadow stand in for the Wi-Fi
 * radio and the camera, so the hotspot name and the joined network can be read back. The first
 * half ends by cancelling, which must turn the hotspot off before the second half puts that name
 * in range and scans the code.
 */
package com.pelravik.androidmaster.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.pelravik.androidmaster.category.Card;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.host.WifiDevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The code a sender shows (here for an APK of the apps page) is one a receiver takes and joins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDevices.Lens.class)
public class QrCodeTest {

	@Test
	public void theCodeASenderShowsIsOneAReceiverJoins() throws Exception {
		Host.setUp();
		WifiDevices.Radio wifi = WifiDevices.install();
		WifiDevices.Lens.fit();
		// The hotspot name keeps only the first ten characters of the model, so "Pixel 8 Pro XL"
		// becomes "Pixel 8 Pr" before it is encoded after RFAP.
		ShadowBuild.setModel("Pixel 8 Pro XL");
		Card.put("Download/notes.apk");
		Card.start();
		Card.clearStarted();

		// send an APK of the card from the apps page
		Card.click(R.id.FileManager_Category_Apk);
		Card.click(R.id.FileManger_Category_Apk_Sdcard_Title);
		AbsListView apks = (AbsListView) Card.page().findViewById(R.id.FileManager_Category_Apk_Sdcard_ListView);
		// Checks the first APK row, notes.apk, the only APK on the card.
		apks.getChildAt(0).findViewById(R.id.FileManager_ListView_Item_CheckBox).performClick();
		Card.click(R.id.FileManager_Operate_Send);
		ActivityController<? extends Activity> sender = Card.startNext();
		// The count of chosen files, one here, is shown ahead of the sendcount string.
		assertEquals("1" + Ui.text(R.string.FileManager_CreateQc_sendcount), Ui.text(sender.get(), R.id.size));
		ImageView image = (ImageView) sender.get().findViewById(R.id.qr_image);
		// Polls for up to ten seconds, 100 ms a step, until the QR image is shown and can be read.
		for (int t = 0; t < 100 && !image.isShown(); t++) {
			Host.pass(100);
		}
		String code = Peer.read(image);
		String hotspot = wifi.hotspot();
		assertEquals("RFAP" + Peer.b64("Pixel 8 Pr"), hotspot);
		sender.get().findViewById(R.id.cancelSend).performClick();
		sender.pause().stop().destroy();
		// Cancelling and destroying the send screen must turn the hotspot off.
		assertNull(wifi.hotspot());

		// the same code before the camera of a phone, from the top send button: it joins that hotspot
		wifi.inRange(hotspot);
		Card.click(R.id.FileManager_Top_SendBtn);
		// Reuses ReceiveTest.scan to pick Receive in the chooser and show the code to the camera.
		ReceiveTest.scan(code);
		Activity receive = Card.startNext().get();
		Host.pass(1000);
		assertEquals(View.GONE, receive.findViewById(R.id.connect_fail).getVisibility());
		// WifiConfiguration keeps the SSID in double quotes, so the expected value wraps the
		// hotspot name in them.
		assertEquals("\"" + hotspot + "\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);

		// no sender answers there: the phone leaves, turning Wi-Fi off; the closed send screen says nothing
		Host.until(() -> !wifi.isWifiEnabled());
		// The client-break message must not appear, because the send screen that would show it was
		// destroyed above.
		assertNotEquals(Ui.text(R.string.FileManager_CreateQc_Client_break), ShadowToast.getTextOfLatestToast());
	}
}
