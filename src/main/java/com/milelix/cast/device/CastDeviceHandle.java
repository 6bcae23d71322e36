/*
 * Describes a Cast receiver by id and name, and lets callers register a batch of message channels
 * on it or clear them.
 */
package com.milelix.cast.device;

import com.milelix.cast.channel.CastMessageChannel;

import java.io.IOException;
import java.util.List;

public interface CastDeviceHandle {
	public String getDeviceId();
	public String getName();
	public boolean clearMessageStreams() throws IOException;
	public boolean addMessageStreams(List<CastMessageChannel> messageStreams) throws IOException;
}
