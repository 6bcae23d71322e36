/*
 * Tracks one Cast session by reacting to route and session callbacks from CastSessionManager and
 * forwarding them to registered CastSessionListeners. Route changes are debounced through the
 * Handler before the controller recomputes whether a non-default route exists. Route selection
 * marks a connection in progress, while session start, stop and error clear that state and set or
 * clear the connected device. Device connect and session end attach or detach this controller on
 * the shared message channels and register or clear them on the device, ending the session through
 * the manager if that I/O fails.
 */
package com.milelix.cast.session;

import android.os.Handler;

import com.milelix.cast.CastSessionManager;
import com.milelix.cast.channel.CastMessageChannel;
import com.milelix.cast.device.CastDeviceHandle;
import com.milelix.cast.error.CastErrorInfo;
import com.milelix.cast.metadata.CastSession;
import com.milelix.cast.route.CastRoute;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

/**
 * Handles state for individual casting sessions
 */
class CastSessionController implements CastSessionManager.SessionListener, CastMessageChannel.ChannelListener {

	private static final String TAG = "c";

    /**
     * A HashSet, so each listener is called at most once per event, in no fixed order.
     */
    HashSet<CastSessionListener> listeners;
	/**
	 * True from route selection until the next session start, stop or error resets it.
	 */
	boolean connecting;
    CastRoute route;
    /**
     * Set on session start and cleared on a matching stop; incoming devices are compared with it
     * by reference to filter events.
     */
    CastDeviceHandle connectedDevice;

    private CastSessionManager castManager;
    /**
     * Last result computed by updateTask; listeners hear onStateChanged only when this value
     * flips.
     */
    private boolean hasActiveRoute;
    private Handler handler;
    private List<CastMessageChannel> messageStreams;
	/**
	 * Cancelled and cleared by resetState while it is still pending.
	 */
	private ScheduledFuture<?> scheduledTask;
	private Runnable updateTask;
	
	public static boolean isAvailable() {
		return true;
	}
	
	public CastSessionController(CastSessionManager castManager, Handler handler,
			List<CastMessageChannel> messageStreams) {
		this.castManager = castManager;
		this.handler = handler;
		this.messageStreams = messageStreams;
		listeners = new HashSet<CastSessionListener>();
		updateTask = new Runnable() {
			public final void run() {
				// For example, routes [default] give false, [default, tv] give true, a single
				// non-default route gives true, and an empty list gives false.
				List<CastRoute> routes = castManager.getRoutes();
				// active if more than one route or the only route is not the default one
				boolean _hasActiveRoute = (routes.size() > 1)
						|| (routes.size() == 1 && !routes.get(0).isDefault());

				// Repeated route updates that leave availability unchanged produce no
				// notification.
				if (hasActiveRoute != _hasActiveRoute) {
					hasActiveRoute = _hasActiveRoute;

					for (CastSessionListener listener : listeners) {
						listener.onStateChanged();
					}
				}
			}
		};
	}

	public final boolean isConnected() {
		return connectedDevice != null;
	}

	public final boolean isSessionActive() {
		return isConnected() || hasActiveRoute;
	}

	@Override
	public final void onRoutesChanged() {
		// Removing any pending update and posting a fresh one 325 ms later coalesces a burst of
		// route changes into one recomputation on the handler's thread.
		handler.removeCallbacks(updateTask);
		handler.postDelayed(updateTask, 325);
	}

	@Override
	public final void onRouteSelected(CastRoute route) {
		String result = "connecting to " + route;
		connecting = true;
		this.route = route;

		for (CastSessionListener listener : listeners) {
			listener.onConnecting(route);
		}
	}

	@Override
	public final void onSessionStarted(CastDeviceHandle device,
			CastSession metadata, String status, String sessionId,
			boolean wasLaunched) {
		String result = "connected to " + device;
		// Clears the connecting flag and route before the new device is recorded, so listeners see
		// a settled state.
		resetState();
		connectedDevice = device;
		for (CastSessionListener listener : listeners) {
			listener.onDeviceConnected(connectedDevice, metadata, status, sessionId,
					wasLaunched);
		}
	}

	@Override
	public final void onSessionStopped(CastDeviceHandle device) {
		String result = "disconnected from" + device;
		resetState();
		// For a device other than the connected one, the connecting state is still reset, but
		// connectedDevice stays and no listener is told.
		if (connectedDevice == device) {
			connectedDevice = null;
			for (CastSessionListener listener : listeners) {
				listener.onDeviceDisconnected(device);
			}
		}
	}

	@Override
	public final void onSessionEnded(CastDeviceHandle device) {
		String result = "deregister message streams from " + device;
		if (messageStreams != null) {
			try {
				// The device's channels are cleared before this controller detaches; if clearing
				// throws, the controller stays attached and the manager ends the session.
				device.clearMessageStreams();
				for (CastMessageChannel channel : messageStreams) {
					channel.listeners.remove(this);
				}
			} catch (IOException e) {
				castManager.endSessionWithMessage("error deregistering message streams");
			}
		}
	}

	@Override
	public final void onDeviceConnected(CastDeviceHandle device) {
		String result = "register message streams for " + device;
		if (messageStreams != null) {
			try {
				for (CastMessageChannel channel : messageStreams) {
					channel.addListener(this);
				}
				// If registration throws, this controller remains attached to each channel while
				// the manager ends the session.
				device.addMessageStreams(messageStreams);
			} catch (IOException e) {
				castManager.endSessionWithMessage("error registering message streams");
			}
		}
	}

	@Override
	public final void onSessionError(CastDeviceHandle device,
                               CastErrorInfo error) {
		String description = error != null ? error.getDescription() : "unknown";
		String result = "device error: " + description + "; device=" + device;
		resetState();
		// With no device connected, an error during connection is forwarded for whichever device
		// reports it; once connected, only errors from that device are forwarded.
		if (connectedDevice == null || connectedDevice == device) {
			for (CastSessionListener listener : listeners) {
				listener.onDeviceError(device, error);
			}
		}
	}

	@Override
	public final void onApplicationStatusChanged(CastDeviceHandle device, String status) {
		String result = "app status changed for " + device
				+ "; status=" + status;
		if (connectedDevice == device) {
			for (CastSessionListener listener : listeners) {
				listener.onAppStatusChanged(device, status);
			}
		}
	}

	@Override
	public final void onVolumeChanged(CastDeviceHandle device, double newVolume) {
		String result = "volume changed from " + device;
		if (connectedDevice == device) {
			for (CastSessionListener listener : listeners) {
				listener.onVolumeChanged(device, newVolume);
			}
		}
	}

	@Override
	public final void onMessageSent(CastMessageChannel channel, JSONObject message) {
		String result = "chromecast-framework-debug: TX: " + message.toString();
	}

	@Override
	public final void onSendFailed(CastMessageChannel channel) {
	}

	@Override
	public final void onMessageReceived(CastMessageChannel channel,
                                   JSONObject message) {
		String result = "chromecast-framework-debug: " + message.toString();
	}

	/**
	 * Runs on session start, stop and error, including events for devices other than the connected
	 * one.
	 */
	private void resetState() {
		connecting = false;
		route = null;

		// cancel(true) may interrupt the task if it is running; dropping the reference lets a
		// later reset skip it.
		if (scheduledTask != null && !scheduledTask.isDone()) {
			scheduledTask.cancel(true);
			scheduledTask = null;
		}
	}


}
