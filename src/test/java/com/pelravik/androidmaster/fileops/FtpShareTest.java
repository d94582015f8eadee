/*
 * Runs the app's FTP sharing under Robolectric, with the ShareDevices.Wifi shadow supplying a
 * connected network, and fetches files from the running server through java.net URLs. The test
 * launches the tabs activity and opens the share tab's drawer. It builds the service from the
 * intent that the share button started, then checks the shown address, the notification, and the
 * copy and send actions. Finally it stops the service and checks that the notification, the
 * address and the server are all gone.
 */
package com.pelravik.androidmaster.fileops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.ftp.FTPServerService;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.host.ShareDevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;

/** FTP sharing from the share tab's drawer, fetched with this machine's FTP client. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareDevices.Wifi.class)
public class FtpShareTest {

	/**
	 * URL.openStream handles ftp URLs with the JDK's own client. When no server answers it throws
	 * IOException, which the end of the test relies on.
	 */
	private static String fetch(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void startServesTheCardCopySendAndStopEndIt() throws Exception {
		Host.setUp();
		InetAddress ip = ShareDevices.Wifi.connect();
		Ui.write(Host.SDCARD, "shared/hello.txt", "hello over ftp".getBytes());
		Ui.tabs = (TabsActivity) Host.launch();
		Host.pass(1500);
		Ui.tap(Ui.tabs.findViewById(R.id.FileManager_TabsActivity_Tab3));
		Host.pass(500);
		Activity main = Ui.screen();
		Application app = RuntimeEnvironment.getApplication();
		main.findViewById(R.id.slideIcon).performClick();
		Host.pass(1000);
		// The state label shows the network's SSID inside quotes.
		assertEquals("\"" + ShareDevices.Wifi.SSID + "\"", ((TextView) main.findViewById(R.id.FileManager_ShareActivity_State)).getText().toString());

		main.findViewById(R.id.FileManager_ShareActivity_Btn).performClick();
		// Robolectric records the started service without running it. The service is therefore
		// built from that intent and driven by hand through create and startCommand with flags 0
		// and start id 1.
		ServiceController<FTPServerService> service = Robolectric.buildService(FTPServerService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Host.pass(1500);
		String address = ((TextView) main.findViewById(R.id.FileManager_ShareActivity_Address)).getText().toString();
		// The address joins the Wi-Fi IP and the port that FTPServerService reports.
		assertEquals("ftp://" + ip.getHostAddress() + ":" + FTPServerService.getPort(), address);
		// A listing of / must name the shared folder, and the file's text must come back
		// unchanged.
		assertTrue(fetch(address + "/").contains("shared"));
		assertEquals("hello over ftp", fetch(address + "/shared/hello.txt"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is shown while serving. Stopping must clear it.
		assertEquals(1, shadowOf(nm).size());

		main.findViewById(R.id.FileManager_ShareActivity_Copy).performClick();
		assertEquals(address, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		main.findViewById(R.id.FileManager_ShareActivity_Send).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Send wraps an intent with the SMS MIME type that carries the address as sms_body.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(address, sms.getStringExtra("sms_body"));

		main.findViewById(R.id.FileManager_ShareActivity_Btn).performClick();
		// The second button press stops the service by intent. Robolectric only records that, so
		// destroy is called on the controller to run the service's teardown.
		assertEquals(FTPServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		Host.pass(500);
		assertEquals(0, shadowOf(nm).size());
		assertEquals("", ((TextView) main.findViewById(R.id.FileManager_ShareActivity_Address)).getText().toString());
		// The fetch must now fail: a success fails the test, and the IOException is the expected
		// outcome.
		try {
			fetch(address + "/shared/hello.txt");
			fail("the server still answers");
		} catch (IOException e) {
		}
	}
}
