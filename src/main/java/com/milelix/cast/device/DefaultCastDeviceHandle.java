/*
 * Holds one Cast device together with the CastApi used to reach it, and records each channel it
 * registers through that API so clearMessageStreams can later remove the same set. With no API,
 * both registration calls return false and change nothing.
 */
package com.milelix.cast.device;

import com.milelix.cast.api.CastApi;
import com.milelix.cast.channel.CastMessageChannel;

import com.google.android.gms.cast.CastDevice;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class DefaultCastDeviceHandle implements CastDeviceHandle {

    public List<CastMessageChannel> messageStreams;
    public String deviceId;
    private CastDevice castDevice;
    private CastApi api;
	private static final String TAG = "b";



	public DefaultCastDeviceHandle(String deviceId, CastDevice device, CastApi api) {
        this.deviceId = deviceId;
		this.castDevice = device;
		this.api = api;
		messageStreams = new LinkedList<CastMessageChannel>();
	}

	public final String getDeviceId() {
		return deviceId;
	}

	
	public final String getName() {
		return castDevice != null ? castDevice.getFriendlyName() : null;
	}
	
	/**
	 * Each channel is registered before it is recorded, so if registration throws partway the list
	 * holds only the channels registered before the failure.
	 */
	public final boolean addMessageStreams(List<CastMessageChannel> channels) throws IOException {
		if (api == null) {
			return false;
		}
		for (CastMessageChannel stream : channels) {
			api.addMessageStream(stream);
			messageStreams.add(stream);
		}
		return true;
	}
	
	public final boolean clearMessageStreams() throws IOException {
		if (api == null) {
			return false;
		}
		// Removes each recorded channel through the API, then empties the list; if a removal
		// throws, the list is left intact.
		for (CastMessageChannel stream : messageStreams) {
			api.removeMessageStream(stream);
		}
		messageStreams.clear();
		return true;
	}
	
	@Override
	public String toString() {
		// Returns null when no CastDevice was supplied.
		return getName();
	}

	public final boolean flushMessageStreams() throws IOException {
		if (messageStreams.size() > 0) {
			clearMessageStreams();
		}
		return true;

	}


}
