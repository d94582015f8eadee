/*
 * Emulates a removable second storage volume, and running app processes backed by real sleep
 * processes on this machine. Processes.start launches one and records its process info and held
 * bytes in two maps keyed by the same Process. getRunningAppProcesses and getMemoryInfo read those
 * maps and keep only entries whose process alive() still finds running in /proc, so killing one
 * from the app removes it from both answers. A test that starts processes must end with stopAll,
 * because the maps are static and outlive the test.
 */
package com.pelravik.androidmaster.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.storage.StorageManager;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Devices of the shell and Files-tab jobs that Robolectric lacks: a second SD card and the
 * phone's running processes with the memory they hold. Register the shadows with
 * {@code @Config(shadows = ...)} on the test class that needs them.
 */
public final class ShellDevices {

	private ShellDevices() {
	}

	/** The phone's wallpaper (Robolectric's own shadow names a class SDK 35 lacks and fails to load). */

	/**
	 * Inserts an empty, removable second SD card, listed by StorageManager, at target/1A2B-3C4D
	 * (a card's folder is named by its volume id, in capitals).
	 */
	public static File mountSecondCard() throws IOException {
		File card = new File("target/1A2B-3C4D").getAbsoluteFile();
		// Deleting first leaves the card empty even when an earlier run put files there.
		FileUtils.deleteDirectory(card);
		card.mkdirs();
		StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.STORAGE_SERVICE);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sdcard2", card, "SD card 2",
				android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());
		return card;
	}

	/**
	 * The phone's processes: each is a process of this machine (a sleep) that the app's root shell
	 * can end by its id, listed with the memory it holds. Free memory is the phone's total (the
	 * MemTotal of /proc/meminfo, which the app reads as the total) less a quarter for the system
	 * and less what the listed processes still alive hold.
	 */
	@Implements(ActivityManager.class)
	public static class Processes extends ShadowActivityManager {
		/**
		 * Both maps are keyed by the same Process and keep insertion order, so processes are
		 * listed in the order they started.
		 */
		private static final Map<Process, ActivityManager.RunningAppProcessInfo> running = new LinkedHashMap<>();
		private static final Map<Process, Long> memory = new LinkedHashMap<>();

		/** Starts a process of the given name and uid that holds the given bytes. */
		public static synchronized Process start(String name, int uid, long bytes) throws IOException {
			// A sleep of 600 s outlasts a test; it needs a sleep command on the machine's path.
			Process p = new ProcessBuilder("sleep", "600").start();
			// The pid is narrowed to int, and the name also serves as the only package listed.
			ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name,
					(int) p.pid(), new String[] { name });
			info.uid = uid;
			running.put(p, info);
			memory.put(p, bytes);
			return p;
		}

		@Implementation
		protected synchronized List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
			List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
			for (Map.Entry<Process, ActivityManager.RunningAppProcessInfo> e : running.entrySet()) {
				if (alive(e.getKey())) {
					list.add(e.getValue());
				}
			}
			return list;
		}

		/**
		 * Shadows getMemoryInfo from SDK 34 on, under a different Java method name.
		 */
		@Implementation(minSdk = 34, methodName = "getMemoryInfo")
		protected synchronized void getMemoryInfoU(ActivityManager.MemoryInfo out) {
			long total = memTotal();
			// Example: a total of 8 GiB leaves 6 GiB, and two live processes holding 1 GiB each
			// bring that down to 4 GiB; if the processes hold more than what is left, the value
			// goes negative.
			long avail = total - total / 4;
			for (Map.Entry<Process, Long> e : memory.entrySet()) {
				if (alive(e.getKey())) {
					avail -= e.getValue();
				}
			}
			out.totalMem = total;
			out.availMem = avail;
		}

		/** Ends the processes still running, at the end of a test that started some. */
		public static synchronized void stopAll() {
			for (Process p : running.keySet()) {
				// destroy asks the process to end without waiting for it, and the maps are cleared
				// regardless.
				p.destroy();
			}
			running.clear();
			memory.clear();
		}

		/**
		 * A process counts as ended as soon as it is killed: from then on the kill is pending, or it
		 * is exiting (flag 0x4 of /proc/pid/stat), or it is a zombie until Java reaps it.
		 */
		private static boolean alive(Process p) {
			try {
				String stat = new String(Files.readAllBytes(Paths.get("/proc/" + p.pid() + "/stat")));
				// The command name in stat is in parentheses and may contain spaces, so fields are
				// split after the last ')' and its space; f[0] is then the state and f[6] the
				// flags.
				String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
				String status = new String(Files.readAllBytes(Paths.get("/proc/" + p.pid() + "/status")));
				// The regex finds a ShdPnd or SigPnd mask whose third hex digit from the end is
				// odd, meaning bit 8 is set, so signal 9 (SIGKILL) is pending.
				return !f[0].equals("Z") && !f[0].equals("X") && (Long.parseLong(f[6]) & 0x4) == 0
						&& !status.matches("(?s).*(Shd|Sig)Pnd:\\s*\\p{XDigit}*[13579bdf]\\p{XDigit}{2}\n.*");
			} catch (IOException e) {
				// A missing /proc entry, as for a reaped process or a system without /proc, counts
				// as ended.
				return false;
			}
		}

		private static long memTotal() {
			try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
				// Expects MemTotal on the first line in the form "MemTotal: N kB", and multiplies
				// N by 1024 to get bytes.
				return Long.parseLong(r.readLine().split("\\s+")[1]) * 1024L;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
