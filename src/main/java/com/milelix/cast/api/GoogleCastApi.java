/*
 * Wraps a Google Play services API client built for one Cast device, and routes message sending,
 * channel registration and application leave or stop calls through the Cast API. The constructor
 * builds the client and a media controller that shares it. disconnect tears both down and nulls
 * them; after that, each method that needs the client or controller returns without acting, and
 * isDisconnected reports true.
 */
package com.milelix.cast.api;

import android.content.Context;

import com.milelix.cast.channel.CastMessageChannel;
import com.milelix.cast.player.CastMediaController;
import com.milelix.cast.player.MediaPlayerController;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class GoogleCastApi implements CastApi {
	public GoogleApiClient apiClient;
	public CastMediaController channel;

	private GoogleApiClient.ConnectionCallbacks connectionCallbacks;
	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener;

	public GoogleCastApi(Context context, CastDevice device,
			Cast.Listener listener, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
		this.connectionCallbacks = connectionCallbacks;
		this.connectionFailedListener = connectionFailedListener;

		Cast.CastOptions.Builder builder = Cast.CastOptions.builder(device, listener);
		apiClient = new GoogleApiClient.Builder(context)
				.addApi(Cast.API, builder.build())
				.addConnectionCallbacks(this.connectionCallbacks)
				.addOnConnectionFailedListener(this.connectionFailedListener)
				.build();
		// The controller is handed the same client, so it depends on that client staying open;
		// disconnect releases it before the client is closed.
		channel = new CastMediaController(apiClient);
	}

	/**
	 * Unregisters the callbacks given at construction and releases the controller, then in the
	 * finally block disconnects the client and clears both references, so the client is closed
	 * even if unregistering or release throws. A second call does nothing because each step checks
	 * for null.
	 */
	public final void disconnect() {
		try {
			if (apiClient != null && connectionCallbacks != null) {
				apiClient.unregisterConnectionCallbacks(connectionCallbacks);
				connectionCallbacks = null;
			}
			if (apiClient != null && connectionFailedListener != null) {
				apiClient
						.unregisterConnectionFailedListener(connectionFailedListener);
				connectionFailedListener = null;
			}
			if (channel != null) {
				channel.release();
			}
		} finally {
			if (apiClient != null) {
				apiClient.disconnect();
				apiClient = null;
			}
			if (channel != null) {
				channel = null;
			}
		}
	}

	/**
	 * True only after disconnect; a client that was built but has not yet connected is not
	 * disconnected here, yet isConnected returns false for it.
	 */
	public final boolean isDisconnected() {
		return apiClient == null;
	}

	public final boolean isConnected() {
		return apiClient == null ? false : apiClient.isConnected();
	}

	@Override
	public final void sendMessage(String namespace, String message,
                                ResultCallback<Status> callback) {
		// After disconnect the message is dropped and the callback is never invoked.
		if (apiClient == null) {
			return;
		}
		PendingResult<Status> result = Cast.CastApi.sendMessage(apiClient,
				namespace, message);
		result.setResultCallback(callback);
	}

	@Override
	public final void addMessageStream(CastMessageChannel channel)
			throws IOException {
		if (apiClient == null) {
			return;
		}
		// Registers the channel object itself as the receiver for messages on its namespace.
		Cast.CastApi.setMessageReceivedCallbacks(apiClient,
                channel.namespace, channel);
	}

	@Override
	public final void removeMessageStream(CastMessageChannel channel)
			throws IOException {
		if (apiClient == null) {
			return;
		}
		Cast.CastApi.removeMessageReceivedCallbacks(apiClient,
                channel.namespace);
	}
	
	public final void leaveApplication() {
		if (apiClient == null) {
			return;
		}
		Cast.CastApi.leaveApplication(apiClient);
	}
	
	public final void stopApplication() {
		if (apiClient == null) {
			return;
		}
		Cast.CastApi.stopApplication(apiClient);
	}

	/**
	 * Checks the controller rather than the client; disconnect nulls both together.
	 */
	public final void flushChannel() throws IOException {
		if (channel == null) {
			return;
		}
		channel.unregisterNamespace();
	}

	@Override
	public final MediaPlayerController getChannel() {
		return channel;
	}
}
