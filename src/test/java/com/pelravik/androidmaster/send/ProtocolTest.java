package com.pelravik.androidmaster.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelravik.androidmaster.category.Card;
import com.pelravik.androidmaster.filemanager.Ui;
import com.pelravik.androidmaster.filemanager.send.IpMessageProtocol;
import com.pelravik.androidmaster.filemanager.send.TCPFileSendThread;
import com.pelravik.androidmaster.filemanager.send.TCPThreadManager;
import com.pelravik.androidmaster.filemanager.send.User;
import com.pelravik.androidmaster.host.Host;
import com.pelravik.androidmaster.utils.IpV4Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The rules the send and receive jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	/** A message as the app writes it, read by the other phone, and one the other phone wrote. */
	@Test
	public void messagesBothWays() throws Exception {
		IpMessageProtocol out = new IpMessageProtocol();
		out.type = 3;
		out.name = "小王的手机";
		// A space and escaped quotes in this name, and a comma and a closing brace in the next,
		// check that names are escaped inside the JSON rather than spliced in.
		out.addFileList("旅行 \"1\".jpg", 1234);
		out.addFileList("a,b}.txt", 0);
		// The protocol string is encoded to GBK and decoded back before parsing, so the test fails
		// if the text, the Chinese name included, does not survive a GBK round trip. Peer.text
		// then decodes the name fields, which go out encoded.
		JSONObject m = new JSONObject(new String(out.getProtocolString().getBytes("GBK"), "GBK"));
		assertEquals(3, m.getInt("type"));
		assertEquals("小王的手机", Peer.text(m.getString("name")));
		JSONArray files = m.getJSONArray("fileList");
		assertEquals("旅行 \"1\".jpg", Peer.text(files.getJSONObject(0).getString("fileName")));
		assertEquals(1234, files.getJSONObject(0).getLong("fileSize"));
		assertEquals("a,b}.txt", Peer.text(files.getJSONObject(1).getString("fileName")));

		// A user as the other phone sends it: userName is encoded with Peer.b64, while userIp,
		// userVersion and userPort are plain.
		JSONObject user = new JSONObject().put("userIp", "192.168.43.1").put("userName", Peer.b64("老李"))
				.put("userVersion", "2.0").put("userPort", 6001);
		IpMessageProtocol in = new IpMessageProtocol();
		// The top-level name goes in plain and comes out unchanged, unlike userName and the file
		// name, which come out decoded.
		in.setMessageProtocolByJson(new JSONObject().put("type", 2).put("name", "Phone")
				.put("userList", new JSONArray().put(user)).put("fileList", Peer.files("报告.doc", 99)).toString());
		assertEquals(2, in.type);
		assertEquals("Phone", in.name);
		User u = in.getUserList().get(0);
		assertEquals(Arrays.asList("192.168.43.1", "老李", "2.0", 6001), Arrays.asList(u.ip, u.name, u.version, u.port));
		assertEquals("报告.doc", in.getFileList().get(0).fileName);
		assertEquals(99, in.getFileList().get(0).fileSize);
	}

	/** Files and folders, nested and empty, go over one connection into the inbox as they were. */
	@Test
	public void filesAndFoldersOverTcp() throws Exception {
		Host.setUp();
		// 24576 bytes, an exact multiple of 8192, from a fixed seed so a failing run repeats the
		// same bytes.
		byte[] big = new byte[8192 * 3];
		new Random(3).nextBytes(big);
		File photo = Ui.write(Host.SDCARD, "out/photo.jpg", big);
		Card.put("out/Album/a.txt");
		Card.put("out/Album/sub/b.txt");
		// An empty file and an empty folder must also be recreated, not skipped.
		Ui.write(Host.SDCARD, "out/Album/empty.txt", new byte[0]);
		new File(Host.SDCARD, "out/Album/none").mkdirs();
		IpMessageProtocol list = new IpMessageProtocol();
		// The receive gets the same items in the same order as the send: the folder with size 0
		// and the photo with its byte count.
		list.addFileList("Album", 0);
		list.addFileList("photo.jpg", big.length);
		TCPThreadManager.getInstance().receiveFile(list.getFileList(), "127.0.0.1");
		TCPThreadManager.getInstance().sendFile(Arrays.asList(new File(Host.SDCARD, "out/Album"), photo), "127.0.0.1");
		File inbox = new File(Host.SDCARD, "File Manager/Inbox");
		// Waits at most 100 rounds of 100 ms for the photo to reach full length; the 300 ms after
		// that let the receive finish the rest.
		for (int t = 0; t < 100 && new File(inbox, "photo.jpg").length() < big.length; t++) {
			Host.pass(100);
		}
		Host.pass(300);
		assertArrayEquals(big, Files.readAllBytes(new File(inbox, "photo.jpg").toPath()));
		assertEquals("content of out/Album/a.txt", new String(Files.readAllBytes(new File(inbox, "Album/a.txt").toPath())));
		assertEquals("content of out/Album/sub/b.txt", new String(Files.readAllBytes(new File(inbox, "Album/sub/b.txt").toPath())));
		assertEquals(0, new File(inbox, "Album/empty.txt").length());
		assertTrue(new File(inbox, "Album/none").isDirectory());
		// Only the two top-level items may be in the inbox, so no partial or extra files are left
		// beside them.
		List<String> top = Arrays.asList(inbox.list());
		Collections.sort(top);
		assertEquals(Arrays.asList("Album", "photo.jpg"), top);
	}

	/**
	 * A file that cannot be read (a link to a deleted file, in a folder) is not sent, and one that
	 * cannot be saved (the inbox has a folder of its name) is passed over: the rest arrive, and
	 * the send ends in error.
	 */
	@Test
	public void filesThatCannotBeReadOrSavedArePassedOver() throws Exception {
		Host.setUp();
		File album = Card.put("out/Album/a.txt").getParentFile();
		// The link points at deleted.txt, which is never created, so gone.txt is in the folder but
		// cannot be read.
		Files.createSymbolicLink(new File(album, "gone.txt").toPath(), new File(album, "deleted.txt").toPath());
		// One byte past three times 8192, so the photo does not end on a multiple of 8192.
		byte[] big = new byte[8192 * 3 + 1];
		new Random(4).nextBytes(big);
		File photo = Ui.write(Host.SDCARD, "out/photo.jpg", big);
		File next = Card.put("out/next.txt");
		File inbox = new File(Host.SDCARD, "File Manager/Inbox");
		// A folder named photo.jpg already in the inbox blocks saving the incoming photo; kept.txt
		// shows that the folder is left as it was.
		Ui.write(inbox, "photo.jpg/kept.txt", new byte[1]);
		IpMessageProtocol list = new IpMessageProtocol();
		list.addFileList("Album", 0);
		list.addFileList("photo.jpg", big.length);
		list.addFileList("next.txt", next.length());
		TCPThreadManager.getInstance().receiveFile(list.getFileList(), "127.0.0.1");
		TCPThreadManager.getInstance().sendFile(Arrays.asList(album, photo, next), "127.0.0.1");
		// Waits for four SEND broadcasts and for next.txt to arrive in full, since the error comes
		// only after the last item.
		Host.until(() -> told().size() == 4 && new File(inbox, "next.txt").length() == next.length());
		Host.pass(300); // the receive ends
		// One broadcast per item: Album, which held the unreadable link, reports -1, the photo 1
		// and next.txt 0, then ERRO ends the send.
		assertEquals(Arrays.asList("SCHEDULE -1", "SCHEDULE 1", "SCHEDULE 0", "ERRO"), told());
		// gone.txt is neither sent nor created in the inbox.
		assertEquals(Arrays.asList("a.txt"), Arrays.asList(new File(inbox, "Album").list()));
		assertTrue(new File(inbox, "photo.jpg/kept.txt").exists());
		assertEquals("content of out/next.txt", new String(Files.readAllBytes(new File(inbox, "next.txt").toPath())));
	}

	/** The other phone drops the connection before anything arrives: the send ends in error. */
	@Test
	public void aDroppedConnectionEndsTheSendInError() throws Exception {
		Host.setUp();
		// Port 0 lets the system pick a free port.
		try (ServerSocket phone = new ServerSocket(0)) {
			TCPFileSendThread send = new TCPFileSendThread(Arrays.asList(Card.put("out/a.txt")), "127.0.0.1", phone.getLocalPort());
			// accept returns only because the TCPFileSendThread constructor has already connected.
			// Closing with linger 0 resets the connection instead of ending it in order.
			try (Socket s = phone.accept()) {
				s.setSoLinger(true, 0);
			}
			// run is called on the test thread, so the send has finished when it returns.
			send.run();
		}
		assertEquals(Arrays.asList("ERRO"), told());
	}

	/** A dozen transfers one after another all arrive: each receive lets its thread go when done. */
	@Test
	public void transfersInARow() throws Exception {
		Host.setUp();
		// Each round waits for its file and 300 ms more before the next receive is armed, so every
		// round starts after the last one ended.
		for (int i = 0; i < 12; i++) {
			File f = Card.put("out/" + i + ".txt");
			IpMessageProtocol list = new IpMessageProtocol();
			list.addFileList(f.getName(), f.length());
			TCPThreadManager.getInstance().receiveFile(list.getFileList(), "127.0.0.1");
			TCPThreadManager.getInstance().sendFile(Arrays.asList(f), "127.0.0.1");
			Host.until(() -> new File(Host.SDCARD, "File Manager/Inbox/" + f.getName()).length() == f.length());
			Host.pass(300);
		}
	}

	/** What the send told its screen: each SEND.* broadcast, with its count if it has one. */
	private static List<String> told() {
		List<String> told = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (i.getAction().startsWith("com.pelravik.androidmaster.SEND.")) {
				// substring(32) cuts the 32-character prefix com.pelravik.androidmaster.SEND., so
				// the SCHEDULE action with schedule 1 becomes "SCHEDULE 1". An action without the
				// extra keeps its bare name, as ERRO does.
				told.add(i.getAction().substring(32) + (i.hasExtra("schedule") ? " " + i.getIntExtra("schedule", 0) : ""));
			}
		}
		return told;
	}

	/** The app drops a message to an address outside its own /24 network. */
	@Test
	public void sameSubnet() {
		// The mask is the int value IpV4Util computes for a dotted quad; the same converter builds
		// the /16 mask below.
		int mask = IpV4Util.getIpV4Value("255.255.255.0");
		assertTrue(IpV4Util.checkSameSegment("192.168.43.1", "192.168.43.254", mask));
		assertFalse(IpV4Util.checkSameSegment("192.168.43.1", "192.168.44.1", mask));
		assertFalse(IpV4Util.checkSameSegment("10.0.43.1", "192.168.43.1", mask));
		// With a /16 mask the third octet no longer counts, so 43 and 44 match.
		assertTrue(IpV4Util.checkSameSegment("192.168.43.1", "192.168.44.1", IpV4Util.getIpV4Value("255.255.0.0")));
		// Null, empty, too few or too many parts, an octet above 255 and a non-digit part must all
		// give false rather than throw.
		for (String bad : new String[] { null, "", "192.168.43", "192.168.43.256", "192.168.43.x", "192.168.43.1.5" }) {
			assertFalse(bad, IpV4Util.checkSameSegment(bad, "192.168.43.1", mask));
		}
	}
}
