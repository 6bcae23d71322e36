package com.milelix.cast.session;

import com.milelix.cast.device.CastDeviceHandle;
import com.milelix.cast.error.CastErrorInfo;
import com.milelix.cast.metadata.CastSession;
import com.milelix.cast.route.CastRoute;

/**
 * Receives Chromecast session events
 */
interface CastSessionListener {
	/**
	 * Called when the availability of a non-default route changes
	 */
	void onStateChanged();
	
	/**
	 * Called when a connected Chromecast disconnects
	 */
    void onDeviceDisconnected(CastDeviceHandle device);
    
    /**
     * Called in response to a volume change from the Chromecast application receiver
     */
    void onVolumeChanged(CastDeviceHandle device, double volume);

    /**
     * Called in response to a Cast system error
     */
	void onDeviceError(CastDeviceHandle device,	CastErrorInfo error);
	
	/**
	 * Called when a Chromecast is connected to
	 */
	void onDeviceConnected(CastDeviceHandle device, CastSession metadata, String status, String sessionId, boolean wasLaunched);
	
	/**
	 * Called when the Chromecast application receiver status changes
	 */
	void onAppStatusChanged(CastDeviceHandle device, String newStatus);

	/**
	 * Called when a connection to a new route is being established
	 */
	void onConnecting(CastRoute route);
}
