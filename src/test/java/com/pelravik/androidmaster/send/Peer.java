/*
 * Plays the other phone in the send tests over loopback. The constructor binds a UDP socket on
 * port 6001 at the given address and starts a daemon thread; for each datagram it parses GBK JSON,
 * tags the message with its source, records the type and queues it, and as a receiver it also
 * answers type 6 with an online message. Tests pull messages with take, which polls the queue
 * while letting simulated time run, and they read the TCP stream with receive. close ends both
 * background threads by closing the one shared socket.
 */
package com.pelravik.androidmaster.send;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelravik.androidmaster.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The other phone, played by the test over loopback: its messages on UDP 6001 (JSON in GBK, names
 * in Base64 of UTF-8) and the file stream on TCP 8080.
 */
final class Peer {

	static final int PORT = 6001;

	private final DatagramSocket udp;
	private final LinkedBlockingQueue<JSONObject> arrived = new LinkedBlockingQueue<>();
	/** The types of all messages that arrived, in order. */
	final List<Integer> types = Collections.synchronizedList(new ArrayList<Integer>());
	/** Where the last message taken came from. */
	InetSocketAddress from;

	/** The phone at ip; as a receiver it answers the sender's "are you there" (6) with "online" (1). */
	Peer(String ip, final boolean receiver) throws IOException {
		// The socket is made unbound so setReuseAddress can be set before the bind, which is when
		// that option counts.
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(ip, PORT));
		Thread t = new Thread(() -> {
			// One buffer is reused for every packet, and each message's text is built from that
			// packet's length before the next receive.
			byte[] buf = new byte[8192];
			while (!udp.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					udp.receive(p);
					JSONObject m = new JSONObject(new String(buf, 0, p.getLength(), "GBK"));
					// The source is kept as host:port text in the message, so that take can turn
					// it back into from.
					m.put("from", p.getAddress().getHostAddress() + ":" + p.getPort());
					types.add(m.getInt("type"));
					if (receiver && m.getInt("type") == 6) {
						// The answer goes back to the exact address and port the question came
						// from.
						send(online("Receiver"), (InetSocketAddress) p.getSocketAddress());
					}
					arrived.add(m);
				} catch (Exception e) {
					// Closing the socket makes receive throw; that is the normal way out of the
					// loop and is not printed.
					if (!udp.isClosed()) {
						e.printStackTrace();
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static JSONObject online(String name) throws Exception {
		// Names travel as Base64 of UTF-8 text, so b64 is applied here and text() undoes it.
		return new JSONObject().put("type", 1).put("name", b64(name)).put("version", "2.0");
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static String text(String b64) {
		return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
	}

	static JSONArray files(Object... nameAndSize) throws Exception {
		JSONArray a = new JSONArray();
		// Arguments alternate name and size: files("a.txt", 3L, "b", 5L) gives two entries, and an
		// odd count throws at the missing size.
		for (int i = 0; i < nameAndSize.length; i += 2) {
			a.put(new JSONObject().put("fileName", b64((String) nameAndSize[i])).put("fileSize", nameAndSize[i + 1]));
		}
		return a;
	}

	void send(JSONObject m, String ip) throws Exception {
		send(m, new InetSocketAddress(InetAddress.getByName(ip), PORT));
	}

	void send(JSONObject m, InetSocketAddress to) throws IOException {
		byte[] b = m.toString().getBytes("GBK");
		udp.send(new DatagramPacket(b, b.length, to));
	}

	/** As a sender's hotspot does, asks the phone at that address "are you there" (6) every second, until closed. */
	void confirm(InetSocketAddress to) {
		Thread t = new Thread(() -> {
			try {
				while (!udp.isClosed()) {
					// Sends keep going until the socket closes, and then the failing send ends the
					// loop quietly.
					send(new JSONObject().put("type", 6), to);
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Waits (letting the phone run) for the next message of this type; others are passed over. */
	JSONObject take(int type, long ms) throws Exception {
		// Each round drains the queue and then advances simulated time by 50 ms, so a wait of 1000
		// ms gives 20 rounds; messages of other types polled here are dropped for good, though
		// their types stay in types.
		for (long t = 0; t < ms; t += 50) {
			JSONObject m;
			while ((m = arrived.poll()) != null) {
				if (m.getInt("type") == type) {
					String[] f = m.getString("from").split(":");
					from = new InetSocketAddress(InetAddress.getByName(f[0]), Integer.parseInt(f[1]));
					return m;
				}
			}
			Host.pass(50);
		}
		throw new AssertionError("no message of type " + type + "; arrived: " + types);
	}

	void close() {
		udp.close();
	}

	/**
	 * Reads count entries of the sender's TCP stream into dir: each is a "start" frame, then
	 * file (2: name, size, bytes, 3) and folder (4: name ... 5) records, then 6.
	 */
	static void receive(DataInputStream in, File dir, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			// Each entry opens with a length-prefixed ASCII "start" frame.
			byte[] start = new byte[in.readInt()];
			in.readFully(start);
			if (!"start".equals(new String(start, "US-ASCII"))) {
				throw new AssertionError("entry without start: " + new String(start));
			}
			File at = dir;
			for (int type = in.readInt(); type != 6; type = in.readInt()) {
				if (type == 2) {
					File f = new File(at, in.readUTF());
					// The size is read as a long and cast to int, so a single file must fit in one
					// array.
					byte[] data = new byte[(int) in.readLong()];
					in.readFully(data);
					try (FileOutputStream out = new FileOutputStream(f)) {
						out.write(data);
					}
				} else if (type == 4) {
					// Record 4 descends into a new directory and 5 climbs back out, so at tracks
					// the nesting.
					at = new File(at, in.readUTF());
					at.mkdirs();
				} else if (type == 5) {
					at = at.getParentFile();
				} else if (type != 3) {
					throw new AssertionError("unknown record " + type);
				}
			}
		}
	}

	/** What the QR code on the screen says, read as another phone's camera would. */
	static String read(ImageView image) throws Exception {
		// The view must hold a BitmapDrawable; its pixels are copied row by row into an int array,
		// as ZXing's luminance source takes them.
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}
}
