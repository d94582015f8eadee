package com.pelravik.androidmaster.filemanager.methods;

/**
 * One shared relay holding a single tab listener; setting a new one replaces the previous one.
 */
public class DatabaseEventManager {
	private static DatabaseEventManager manager = null;
	private OnTabEventClickListener listener;

	public static DatabaseEventManager getInstance() {
		if (manager == null)
			manager = new DatabaseEventManager();
		return manager;
	}

	public void setTabEventListener(OnTabEventClickListener listener) {
		this.listener = listener;
	}

	public void performFavoriteChanged() {
		// Does nothing when no listener is set.
		if (listener != null)
			listener.onFavoriteChanged();
	}

	public static interface OnTabEventClickListener {
		public void onFavoriteChanged();
	}

}
