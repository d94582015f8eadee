/*
 * Keeps a process-wide registry of User objects keyed by their ip string, shared through static
 * methods. Writes take a private lock on top of the synchronized map, so the check-then-put in
 * addUser happens as one step; hasUser and the size read rely only on the map's own
 * synchronization.
 */
package com.pelravik.androidmaster.filemanager.send;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UserManager {
	private static final byte[] lock = new byte[0];
	static Map<String, User> users = Collections
			.synchronizedMap(new HashMap<String, User>());

	public static void addUser(User user) {
		synchronized (lock) {
			if (!users.containsKey(user.ip)) {
				users.put(user.ip, user);
			}
		}
	}

	public static boolean removeUser(String ip) {
		synchronized (lock) {
			if (users.remove(ip) != null) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasUser(String ip) {
		return users.containsKey(ip);
	}

	public static void updateUser(String ip, User user) {
		synchronized (lock) {
			users.put(ip, user);
		}
	}

	public static void clearUser() {
		synchronized (lock) {
			users.clear();
		}
	}

	public static Map<String, User> getUserList() {
		// Returns the live shared map, so a caller iterating it must synchronize on the map
		// itself.
		return users;
	}

	public static int getUserListSize() {
		return users.size();
	}

	public static void setUserSendAvailable(String ip, boolean ready) {
		synchronized (lock) {
			// The ip must already be registered, because get returns null for an unknown key.
			users.get(ip).isSend = ready;
		}
	}

}
