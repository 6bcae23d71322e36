/*
 * Declares the operations a Cast connection offers: registering and removing message channels,
 * fetching the media player controller, and sending a string message to a namespace with an
 * asynchronous status callback.
 */
package com.milelix.cast.api;

import com.milelix.cast.channel.CastMessageChannel;
import com.milelix.cast.player.MediaPlayerController;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public interface CastApi {
	public void addMessageStream(CastMessageChannel channel) throws IOException;
	public void removeMessageStream(CastMessageChannel channel) throws IOException;
	public MediaPlayerController getChannel();
	public void sendMessage(String namespace, String message, ResultCallback<Status> callback);
}
