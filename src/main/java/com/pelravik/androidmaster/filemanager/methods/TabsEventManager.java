/*
 * A lazily created, process-wide singleton that relays tab events, carried as Intents, to one
 * registered listener. A later setTabEventListener replaces the earlier one, and performListener
 * does nothing when no listener is set.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Intent;

public class TabsEventManager {

	private OnTabEventClickListener listener;

	private static TabsEventManager manager;

	public interface OnTabEventClickListener {

		public void onTabEvent(Intent intent);

	};

	public static TabsEventManager getInstance() {
		if (manager == null) {
			manager = new TabsEventManager();
		}
		return manager;
	}

	public void setTabEventListener(final OnTabEventClickListener listener) {
		this.listener = listener;
	}

	public void performListener(Intent intent) {
		if (listener != null) {
			listener.onTabEvent(intent);
		}
	}

}
