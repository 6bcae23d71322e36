/*
 * Turns media store change notifications into sync requests: the first change binds the sync
 * service and keeps the returned connection, and each later change sends a status request over it.
 */
package com.milelix.shoebox.sync.receiver;

import android.content.Context;
import android.content.ServiceConnection;
import android.database.ContentObserver;

import com.milelix.shoebox.sync.ShoeboxSyncService;

/**
 * Watches the media store for the sync service and asks it for a sync when photos or videos
 * change. The binding it holds is released by the service in onDestroy.
 */
public class MediaChangeObserver extends ContentObserver {

	public ServiceConnection serviceConnection;
	public Context context;

	public MediaChangeObserver(ShoeboxSyncService service) {
		super(null);
		this.context = service;
	}

	@Override
	public void onChange(boolean selfChange) {
		// One binding is kept; later changes send their sync request over it.
		if (serviceConnection == null) {
			// If this returns null, serviceConnection stays null and the next change tries to bind
			// again.
			serviceConnection = ShoeboxSyncService.bindIfAccountSet(context);
		} else {
			ShoeboxSyncService.requestStatus(serviceConnection);
		}
	}
}
