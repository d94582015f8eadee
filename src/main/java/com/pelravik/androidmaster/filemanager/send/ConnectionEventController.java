/*
 * Process-wide holder of the latest connection state that broadcasts each state change to
 * registered listeners. fireStateEvent stores the new state before notifying, so a listener that
 * calls getConnectionState during its callback already sees the value it was passed.
 */
package com.pelravik.androidmaster.filemanager.send;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionEventController {

	private static ConnectionEventController instance;
	
	private int connectionState;
	
	/**
	 * Lazily creates the shared instance on the first call and returns that same instance on every
	 * later call.
	 */
	public static ConnectionEventController getInstance() {
		if (instance == null) {
			instance = new ConnectionEventController();
		} 
		return instance;
	}
	
	private List<ConnectionStateListener> list = new ArrayList<ConnectionStateListener>();
	
	public synchronized void addListener(ConnectionStateListener listener) {
		// A listener that is already registered is not added again, so it receives one callback
		// per event.
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void removeListener(ConnectionStateListener listener) {
		list.remove(listener);
	}

	public synchronized void fireStateEvent(int state) {
		setConnectionState(state);
		Iterator<ConnectionStateListener> iter = list.iterator();
		while (iter.hasNext()) {
			iter.next().stateChanged(state);
		}
	}

	public void setConnectionState(int state) {
		this.connectionState = state;
	}

	public int getConnectionState() {
		return connectionState;
	}
}
