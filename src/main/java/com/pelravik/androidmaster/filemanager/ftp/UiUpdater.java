/*
 * Keeps a static, synchronized list of Handlers and sends each one an empty message 0 when the FTP
 * service starts or stops.
 */
package com.pelravik.androidmaster.filemanager.ftp;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens, by message 0, that the FTP service changed state.
 */
public class UiUpdater {
	private static final List<Handler> clients = new ArrayList<Handler>();

	public static synchronized void registerClient(Handler client) {
		// Registering the same Handler twice still gives only one message per update.
		if (!clients.contains(client)) {
			clients.add(client);
		}
	}

	public static synchronized void unregisterClient(Handler client) {
		clients.remove(client);
	}

	public static synchronized void updateClients() {
		for (Handler client : clients) {
			// Each message is delivered on its Handler's own thread, not the caller's.
			client.sendEmptyMessage(0);
		}
	}
}
