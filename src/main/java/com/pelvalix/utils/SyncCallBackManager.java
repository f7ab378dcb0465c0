/*
 * Keeps a process-wide list of listeners and calls upadteDataFromService on each one whenever
 * updateListeners runs. The list is static and created on the first add, so removing or notifying
 * before any add does nothing.
 */
package com.pelvalix.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncCallBackManager {
	
	private static SyncCallBackManager manager = null;

	private static CopyOnWriteArrayList<OnDataUpdateFromServiceListener> listSync;

	public static SyncCallBackManager getSyncManager() {
		if (manager == null)
			manager = new SyncCallBackManager();
		return manager;
	}

	public void addOnUpdateFromServiceListener(OnDataUpdateFromServiceListener l) {

		if (listSync == null)
			listSync = new CopyOnWriteArrayList<OnDataUpdateFromServiceListener>();
		// Ignores duplicate adds, so a listener is notified at most once per pass.
		if (!listSync.contains(l))
			listSync.add(l);
	}

	public void removeOnUpdateFromServiceListener(OnDataUpdateFromServiceListener l) {

		if (listSync != null)
			synchronized (listSync) {
				if (listSync.contains(l))
					listSync.remove(l);
			}
	}

	public void updateListeners() {
		if (listSync != null)
			synchronized (listSync) {
				// Notifies from a snapshot taken while holding the list's lock, so a removal from
				// another thread waits until the pass finishes.
				List<OnDataUpdateFromServiceListener> listBuf = new ArrayList<OnDataUpdateFromServiceListener>(listSync);
				for (OnDataUpdateFromServiceListener listener : listBuf) {
					if (listener != null) {
						listener.upadteDataFromService();
					}
				}
			}
	}

	public interface OnDataUpdateFromServiceListener {
		void upadteDataFromService();
	}
}
