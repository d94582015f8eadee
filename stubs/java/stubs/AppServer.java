package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's own server: HttpConfig.ServerAdd81 (gg.appserver.example:81) and Login's
 * api.example:81, both 127.0.0.1:81 through stubs/hosts. It answers the JSON POSTs the app sends
 * through HttpSender (quick_login, login, get_sign, get_ads, check_update, feedback, perfect_info,
 * modify_pw, get_ranks) from its users, points, versions, ads and feedback, kept in memory and
 * started from stubs/appserver/appserver.json. get_sign always refuses: it holds no sign for any
 * copy. GET serves files: a file of stubs/appserver/ (such as soft.xml; not the data file) when
 * there is one, else under /files/ a placeholder APK (a zip made from the name) or icon (a solid
 * PNG), with Content-Length and Range as downloads need; APKs come at a phone network's pace. The
 * recommended-apps list, stubs/appserver/soft.xml, names APKs and icons under /files/.
 */
public final class AppServer {

	public static final int PORT = 81;
	private static final File DATA = new File("stubs/appserver");
	/** Bytes a second an APK is sent at. */
	private static final int APK_RATE = 64 * 1024;

	/** One account, as the server keeps it. */
	public static final class User {
		public final String uid;
		public volatile String password;
		public volatile String nick = "";
		public volatile String phone = "";
		public volatile String token = "";
		public volatile String infop = "0";
		public volatile int accu;
		public volatile long did;
		public volatile int logins;

		User(String uid, String password, int accu) {
			this.uid = uid;
			this.password = password;
			this.accu = accu;
		}
	}

	private static boolean started;
	private static volatile boolean available = true;
	private static volatile boolean maintenance;
	private static final Map<String, User> users = new LinkedHashMap<String, User>();
	private static final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
	private static JSONArray ads;
	private static int startPoints;
	private static int latest, lowest;
	private static String versionName, apk, desc;
	private static long nextUid = 10001;
	private static long nextDid = 5001;
	private static final SecureRandom random = new SecureRandom();

	private AppServer() {
	}

	/** Starts the stand-in once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			load();
			HttpServer s = bind();
			s.createContext("/", AppServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "app-server stand-in");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			started = true;
		} catch (BindException e) {
			// Another run on this machine held the port for two minutes; the app then talks to that stand-in.
			System.err.println("app-server stand-in: port " + PORT + " is in use, another stand-in answers");
			started = true;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("app-server stand-in did not start", e);
		}
	}

	/** Binds the port, waiting up to two minutes while another run on this machine holds it. */
	private static HttpServer bind() throws IOException {
		for (int i = 0;; i++) {
			try {
				HttpServer s = HttpServer.create();
				s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
				return s;
			} catch (BindException e) {
				if (i == 1200) {
					throw e;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}

	/** While false, every request is answered 503 with an empty body, as by a server that is down. */
	public static void setAvailable(boolean on) {
		available = on;
	}

	/** While true, every POST is answered 200 with a plain maintenance page instead of JSON, as by a proxy during an outage. */
	public static void setMaintenance(boolean on) {
		maintenance = on;
	}

	/** The newest version code and the lowest one the server still accepts (below it: forced update). */
	public static synchronized void setVersions(int latestCode, int lowestCode) {
		latest = latestCode;
		lowest = lowestCode;
	}

	public static synchronized void setPoints(String uid, int accu) {
		users.get(uid).accu = accu;
	}

	public static synchronized User user(String uid) {
		return users.get(uid);
	}

	public static List<String> feedback() {
		return feedback;
	}

	/** The bytes GET /files/name serves. */
	public static byte[] file(String name) throws IOException {
		return name.endsWith(".png") ? icon(name) : placeholderApk(name);
	}

	private static void load() throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DATA, "appserver.json").toPath()),
				StandardCharsets.UTF_8));
		startPoints = data.getInt("start_points");
		JSONObject v = data.getJSONObject("version");
		latest = v.getInt("latest");
		lowest = v.getInt("lowest");
		versionName = v.getString("name");
		apk = v.getString("apk");
		desc = v.getString("desc");
		JSONArray list = data.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			User user = new User(u.getString("uid"), u.getString("password"), u.getInt("accu"));
			user.nick = u.getString("nick");
			user.infop = "1";
			users.put(user.uid, user);
			nextUid = Math.max(nextUid, Long.parseLong(user.uid) + 1);
		}
		ads = data.getJSONArray("ads");
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			if (!available) {
				send(ex, 503, new byte[0], null);
				return;
			}
			String path = ex.getRequestURI().getPath();
			if ("GET".equals(ex.getRequestMethod())) {
				serveFile(ex, path.substring(1));
				return;
			}
			if (maintenance) {
				send(ex, 200, "<html><body>Down for maintenance.</body></html>".getBytes(StandardCharsets.UTF_8), "text/html");
				return;
			}
			JSONObject in;
			try (InputStream is = ex.getRequestBody()) {
				in = new JSONObject(new String(readAll(is), StandardCharsets.UTF_8));
			}
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
			JSONObject out = answer(path.substring(1), in, base);
			if (out == null) {
				send(ex, 404, new byte[0], null);
			} else {
				send(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8), "application/json");
			}
		} catch (JSONException e) {
			send(ex, 400, new byte[0], null);
		} finally {
			ex.close();
		}
	}

	private static synchronized JSONObject answer(String path, JSONObject in, String base) throws JSONException {
		JSONObject out = new JSONObject();
		switch (path) {
		case "quick_login": {
			User u = new User(String.valueOf(nextUid++), newSecret(8), startPoints);
			long did = in.optLong("did ", 0);
			u.did = did > 100 ? did : nextDid++;
			users.put(u.uid, u);
			return out.put("result", 0).put("uid", u.uid).put("password", u.password);
		}
		case "login": {
			User u = users.get(in.optString("account"));
			if (u == null || !u.password.equals(in.optString("password"))) {
				return out.put("result", 1).put("msg", "Wrong account or password.");
			}
			int ver = in.optInt("ver");
			u.token = newSecret(16);
			u.logins++;
			return out.put("result", 0).put("did", u.did).put("uid", u.uid).put("nick", u.nick)
					.put("accu", u.accu).put("token", u.token).put("infop", u.infop)
					.put("update", ver < lowest ? 2 : ver < latest ? 1 : 0)
					.put("url", base + apk).put("desc", desc);
		}
		case "get_sign":
			return out.put("result", 1).put("msg", "No sign is on record for this copy.");
		case "get_ads": {
			if (!users.containsKey(in.optString("uid"))) {
				return out.put("result", 1);
			}
			JSONArray list = new JSONArray();
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				list.put(new JSONObject().put("package", ad.getString("package"))
						.put("url", base + ad.getString("url")).put("content", ad.getString("content"))
						.put("title", ad.getString("title")).put("result", "0")
						.put("icon", base + ad.getString("icon")));
			}
			return out.put("result", 0).put("valus", list);
		}
		case "check_update":
			if (in.optInt("ver") < latest) {
				return out.put("result", 0).put("msg", "Version " + versionName + " is out.")
						.put("url", base + apk).put("desc", desc);
			}
			return out.put("result", 1).put("msg", "This is the newest version.");
		default:
			break;
		}
		User u = users.get(in.optString("uid"));
		boolean signedIn = u != null && u.token.length() > 0 && u.token.equals(in.optString("token"));
		switch (path) {
		case "feedback":
			if (!signedIn) {
				return out.put("result", 1).put("msg", "Not signed in.");
			}
			feedback.add(u.uid + ": " + in.optString("msg"));
			return out.put("result", 0).put("msg", "Thank you, feedback no. " + feedback.size() + " was received.");
		case "perfect_info":
			if (!signedIn || in.optString("nick").length() == 0 || in.optString("password").length() == 0) {
				return out.put("result", 1).put("msg", "The profile was not saved.");
			}
			u.nick = in.optString("nick");
			u.phone = in.optString("phone");
			u.password = in.optString("password");
			u.infop = "1";
			return out.put("result", 0).put("infop", u.infop).put("msg", "Profile saved.").put("nick", u.nick)
					.put("password", u.password);
		case "modify_pw":
			if (!signedIn) {
				return out.put("result", "2").put("msg", "Not signed in.");
			}
			if (!u.password.equals(in.optString("oldpw")) || in.optString("newpw").length() == 0) {
				return out.put("result", "1").put("msg", "The old password is wrong.");
			}
			u.password = in.optString("newpw");
			return out.put("result", "0").put("msg", "Password changed.");
		case "get_ranks": {
			if (!signedIn) {
				return out.put("result", 1).put("msg", "Not signed in.");
			}
			List<User> ranked = new ArrayList<User>(users.values());
			ranked.sort((a, b) -> b.accu - a.accu);
			JSONArray list = new JSONArray();
			for (User r : ranked.subList(0, Math.min(50, ranked.size()))) {
				list.put(new JSONObject().put("nick", r.nick.length() > 0 ? r.nick : r.uid).put("accu", r.accu));
			}
			return out.put("result", 0).put("list", list);
		}
		default:
			return null;
		}
	}

	private static void serveFile(HttpExchange ex, String name) throws IOException {
		File f = new File(DATA, name);
		byte[] body;
		if (name.length() > 0 && !name.contains("..") && !name.equals("appserver.json") && f.isFile()) {
			body = Files.readAllBytes(f.toPath());
		} else if (name.startsWith("files/") && name.matches("files/[\\w.-]+\\.(apk|png)")) {
			body = file(name.substring(6));
		} else {
			send(ex, 404, new byte[0], null);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from >= body.length) {
				send(ex, 416, new byte[0], null);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			byte[] part = new byte[body.length - from];
			System.arraycopy(body, from, part, 0, part.length);
			send(ex, 206, part, null, name.endsWith(".apk"));
		} else {
			send(ex, 200, body, null, name.endsWith(".apk"));
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		send(ex, code, body, type, false);
	}

	/** slow: sent at APK_RATE, as over a phone's network, so that a download takes a while. */
	private static void send(HttpExchange ex, int code, byte[] body, String type, boolean slow) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				int step = slow ? APK_RATE / 8 : body.length;
				for (int off = 0; off < body.length; off += step) {
					os.write(body, off, Math.min(step, body.length - off));
					os.flush();
					if (slow) {
						try {
							Thread.sleep(125);
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
					}
				}
			}
		}
	}

	/** A zip named for the package, 192 KB, so a download takes many reads. */
	private static byte[] placeholderApk(String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(entry("placeholder.txt"));
			zip.write(("Placeholder package " + name + " from the app-server stand-in.\n").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(entry("assets/filler.bin"));
			byte[] filler = new byte[192 * 1024];
			new Random(name.hashCode()).nextBytes(filler);
			zip.write(filler);
		}
		return bytes.toByteArray();
	}

	/** An entry with a fixed time, so the same name always gives the same bytes. */
	private static ZipEntry entry(String name) {
		ZipEntry e = new ZipEntry(name);
		e.setTime(1700000000000L);
		return e;
	}

	/** A 48x48 square of one colour taken from the name. */
	private static byte[] icon(String name) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(name.hashCode() | 0x404040).getRGB();
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String newSecret(int len) {
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
