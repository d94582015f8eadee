package com.pelravik.androidmaster.filemanager.methods;

/**
 * One shared relay holding a single favorite listener; setting a new one replaces the previous one.
 */
public class DatabaseEventManager {
	private static DatabaseEventManager manager = null;
	private OnFavoriteChangedListener listener;

	public static DatabaseEventManager getInstance() {
		if (manager == null)
			manager = new DatabaseEventManager();
		return manager;
	}

	public void setFavoriteChangedListener(OnFavoriteChangedListener listener) {
		this.listener = listener;
	}

	public void performFavoriteChanged() {
		// Does nothing when no listener is set.
		if (listener != null)
			listener.onFavoriteChanged();
	}

	public static interface OnFavoriteChangedListener {
		public void onFavoriteChanged();
	}

}
