/*
 * Manages one Google Cast session on top of the support MediaRouter. RouteCallback reacts to a
 * route selection by ending any session on a different device, then building a GoogleCastApi
 * client and a DefaultCastDeviceHandle and connecting the client.
 * ClientConnectionCallbacks.onConnected then joins or launches the receiver app for appId, and
 * ApplicationResultCallback stores the returned metadata and reports the start to listeners. The
 * client, session and application fields are shared by all the nested callbacks, and endSession is
 * where they are cleared and selectedRoute is selected again. Every listener fan-out holds the
 * manager's monitor and catches each listener's exception, so one failing listener does not stop
 * the rest.
 */
package com.milelix.cast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.milelix.cast.api.GoogleCastApi;
import com.milelix.cast.device.CastDeviceHandle;
import com.milelix.cast.device.DefaultCastDeviceHandle;
import com.milelix.cast.error.CastError;
import com.milelix.cast.error.CastErrorInfo;
import com.milelix.cast.metadata.CastAppMetadataHolder;
import com.milelix.cast.metadata.CastSession;
import com.milelix.cast.player.CastMediaController;
import com.milelix.cast.route.CastRoute;
import com.milelix.cast.route.MediaRouteWrapper;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CastSessionManager {
    private static final String TAG = "a";

    /**
     * Null until a non-default route is selected; RouteCallback.onRouteSelected sets it and
     * endSession clears it.
     */
    public GoogleCastApi client;
    /**
     * Its deviceId is compared with each newly selected route id to decide whether the current
     * session can stay.
     */
    public DefaultCastDeviceHandle session;
    /**
     * onRouteSelected nulls this only while it ends an old session for a switch, then restores it.
     */
    public MediaRouter.RouteInfo selectedRoute;

    /**
     * These four are set together from a successful join or launch result and reset together by
     * endSession.
     */
    public String applicationStatus;
    public CastSession applicationMetadata;
    public String sessionId;
    public boolean wasLaunched;

    /**
     * Every notification loop iterates this set while holding the manager's monitor.
     */
    public HashSet<SessionListener> listeners;
    public MediaRouter mediaRouter;
    public MediaRouteSelector routeSelector;
    /**
     * joinExisting makes onConnected join instead of launch; with joinSessionId also set the join
     * targets that session, and a failed result then reports a join error instead of the status
     * code.
     */
    public boolean joinExisting;
    public String joinSessionId;
    /**
     * Lets removeRouteCallback remove the callback only when registerMediaRouteCallback has added
     * it.
     */
    public boolean routeCallbackAdded;

    public MediaRouter.Callback routeCallback;
    private Cast.Listener castListener;
    private ClientConnectionCallbacks connectionCallbacks;
    private ConnectionFailedCallback connectionFailedCallback;
    private ApplicationResultCallback launchCallback;

    private Context context;
    private String appId;
    private String appCategory;
    /**
     * Chooses whether endSession stops the receiver app or only leaves it; false unless changed by
     * a caller.
     */
    public boolean stopApplicationOnEnd;

    /**
     * Creates all callback objects once, so every GoogleCastApi client built later receives the
     * same instances.
     */
    public CastSessionManager(Context context, String appId) {
        this.context = context;
        mediaRouter = MediaRouter.getInstance(context);

        routeCallback = new RouteCallback();
        castListener = new DeviceListener();
        listeners = new HashSet<>();

        this.appId = appId;
        this.appCategory = CastMediaControlIntent.categoryForCast(appId);

        connectionCallbacks = new ClientConnectionCallbacks();
        connectionFailedCallback = new ConnectionFailedCallback();

        launchCallback = new ApplicationResultCallback();
        stopApplicationOnEnd = false;

        // This is the route re-selected after endSession, except when switching to another route.
        selectedRoute = mediaRouter.getSelectedRoute();
        // Matches only routes that advertise the cast control category for appId;
        // registerMediaRouteCallback scans with this selector.
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(appCategory)
                .build();
    }

    /**
     * Any status other than SUCCESS, such as missing or outdated Play services, gives false.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Only MediaRouteWrapper routes are selected, and the session work then happens in
     * RouteCallback.onRouteSelected. Listeners hear onRouteSelected only for non-default routes.
     * The return value is always false.
     */
    public final boolean selectRoute(CastRoute route) {
        new StringBuilder("chromecast: select route ").append(route.getName());
        if (route instanceof MediaRouteWrapper) {
            MediaRouteWrapper routeWrapper = (MediaRouteWrapper) route;
            new StringBuilder("chromecast-route: select ").append(routeWrapper.routeInfo.getName()).append("; alreadySelected = ").append(routeWrapper.routeInfo.isSelected());
            routeWrapper.routeInfo.select();
            if (!route.isDefault()) {
                this.notifyRouteSelected(route);
            }
        }
        return false;
    }

    /**
     * Passes no error to endSession, though an IOException during teardown can still reach
     * listeners as onSessionError; always returns true.
     */
    public final boolean disconnect() {
        new StringBuilder("chromecast: disconnect ").append(this.session);
        this.endSession(null);
        return true;
    }

    /**
     * Wraps every route the MediaRouter knows, in its order, without filtering by routeSelector; a
     * new list is built on each call.
     */
    public final List<CastRoute> getRoutes() {
        List<CastRoute> routes;
        routes = new LinkedList<>();
        Iterator<MediaRouter.RouteInfo> it = mediaRouter.getRoutes().iterator();
        while (it.hasNext()) {
            routes.add(new MediaRouteWrapper(it.next()));
        }

        return routes;
    }

    public final void endSessionWithMessage(String message) {
        this.endSession(new CastError(message));
    }

    /**
     * Teardown order: flush the channel, then stop or leave the app while connected; notify
     * onSessionEnded and flush the message streams; notify onSessionStopped; disconnect and clear
     * all session fields; select selectedRoute again; report any passed error last. client and
     * session are read into locals because the finally block nulls the fields while later
     * notifications still need the old handle.
     */
    public final void endSession(CastErrorInfo error) {
        GoogleCastApi client = this.client;
        DefaultCastDeviceHandle session = this.session;

        try {
            if (client != null && client.isConnected()) {
                client.flushChannel();
                if (stopApplicationOnEnd) {
                    client.stopApplication();
                } else {
                    client.leaveApplication();
                }
            }

            if (session != null) {
                notifySessionEnded(session);
                session.flushMessageStreams();
            }

            // Runs even when session is null, so a repeated call still tells listeners
            // onSessionStopped with a null handle.
            notifySessionStopped(session);
        } catch (IOException error2) {
            String errorMessage = new StringBuilder().append("chromecast-device: error ending session - ").append(error2.getMessage()).toString();
            notifySessionError(session, new CastError(String.valueOf(errorMessage)));
        } finally {
            // Disconnects even when flushing, stopping or leaving failed, unless the client
            // already reports itself disconnected.
            if (this.client != null && !this.client.isDisconnected()) {
                this.client.disconnect();
            }

            this.client = null;
            this.session = null;
            applicationMetadata = null;
            applicationStatus = null;
            sessionId = null;
            wasLaunched = false;
        }

        // If selecting this route calls RouteCallback.onRouteSelected, session is already null, so
        // a non-default route would start a new session there.
        if (this.selectedRoute != null) {
            this.selectedRoute.select();
        }

        // The passed error comes after teardown and route selection, with the handle captured
        // before the fields were cleared.
        if (error != null) {
            this.notifySessionError(session, error);
        }
    }

    /**
     * Requests an active scan for routes matching routeSelector; removeRouteCallback undoes this
     * registration.
     */
    public final void registerMediaRouteCallback() {
        mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        this.routeCallbackAdded = true;
    }

    /**
     * Linear search over a freshly built route list; returns null when no id matches, and equals
     * is called on each route's own id.
     */
    public final CastRoute getRoute(String id) {
        for (CastRoute route : getRoutes()) {
            if (route.getId().equals(id)) {
                return route;
            }
        }
        return null;
    }

    /**
     * A second call does nothing, because the flag was cleared by the first.
     */
    public final void removeRouteCallback() {
        if (routeCallbackAdded) {
            mediaRouter.removeCallback(routeCallback);
            this.routeCallbackAdded = false;
        }
    }

    /**
     * Holds the monitor for the whole loop; an exception from one listener is caught and dropped,
     * and the remaining listeners still run. The other notify helpers follow the same pattern.
     */
    private void notifySessionEnded(CastDeviceHandle session) {
        synchronized (this) {
            for (SessionListener listener : this.listeners) {
                try {
                    listener.onSessionEnded(session);
                } catch (Exception e) {
                    String message = e.getMessage();
                }
            }
        }
    }

    private void notifyRouteSelected(CastRoute route) {
        synchronized (this) {
            for (SessionListener listener : this.listeners) {
                try {
                    listener.onRouteSelected(route);
                } catch (Exception e) {
                    String message = e.getMessage();
                }
            }
        }
    }

    private void notifySessionStopped(CastDeviceHandle session) {
        synchronized (this) {
            for (SessionListener listener : this.listeners) {
                try {
                    listener.onSessionStopped(session);
                } catch (Exception e) {
                    String message = e.getMessage();
                }
            }
        }

    }

    private void notifySessionError(CastDeviceHandle session, CastErrorInfo error) {
        synchronized (this) {
            for (SessionListener listener : this.listeners) {
                try {
                    listener.onSessionError(session, error);
                } catch (Exception e) {
                    String message = e.getMessage();
                }
            }
        }
    }

    /**
     * Every method here is invoked while the manager's monitor is held, so a listener that blocks
     * delays all other notifications.
     */
    public interface SessionListener {
        void onRoutesChanged();

        void onRouteSelected(CastRoute route);

        void onDeviceConnected(CastDeviceHandle session);

        void onSessionStarted(CastDeviceHandle session, CastSession applicationMetadata, String applicationStatus, String sessionId, boolean wasLaunched);

        void onSessionEnded(CastDeviceHandle session);

        void onSessionStopped(CastDeviceHandle session);

        void onSessionError(CastDeviceHandle session, CastErrorInfo error);

        /**
         * volume is -1.0 when the client has no underlying API client.
         */
        void onVolumeChanged(CastDeviceHandle session, double volume);

        void onApplicationStatusChanged(CastDeviceHandle session, String status);
    }

    /**
     * Turns MediaRouter selection events into session start and teardown; add, change and remove
     * events only forward onRoutesChanged.
     */
    final class RouteCallback extends MediaRouter.Callback {
        private RouteCallback() {
        }

        @Override
        public final void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            String tag = TAG;
            String nextDeviceId = routeInfo.getId();
            // Example: with a session on device A, selecting route B ends A's session and starts
            // one for B, while selecting A again keeps the session unchanged.
            boolean needNewSession = (session == null) || (!nextDeviceId.equals(session.deviceId));
            if (needNewSession) {
                if (session != null) {
                    // selectedRoute is cleared during this endSession so the old route is not
                    // selected again in the middle of a switch; the finally block restores it even
                    // if endSession throws.
                    MediaRouter.RouteInfo recordedRoute = selectedRoute;
                    selectedRoute = null;
                    try {
                        endSession(null);
                    } finally {
                        selectedRoute = recordedRoute;
                    }
                }
                // Selecting the default route only ends the previous session; no cast device is
                // taken from it.
                if (!routeInfo.isDefault()) {
                    CastDevice castDevice = CastDevice.getFromBundle(routeInfo.getExtras());

                    if (session == null) {
                        new StringBuilder("chromecast-device: start session ").append(appId);

                        try {
                            // The client and the handle are both assigned before connect, so
                            // onConnected finds both fields set; connect runs only when the client
                            // built an API client.
                            client = new GoogleCastApi(context, castDevice, castListener, connectionCallbacks, connectionFailedCallback);

                            session = new DefaultCastDeviceHandle(nextDeviceId, castDevice, client);

                            if (client.apiClient != null) {
                                client.apiClient.connect();
                            }
                        } catch (Exception error) {
                            String errorMessage = new StringBuilder().append("chromecast: error starting session - ").append(error.getMessage()).toString();
                            endSession(new CastError(String.valueOf(errorMessage)));
                        }
                    }
                }
            }
        }

        @Override
        public final void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            String nextDeviceId;
            nextDeviceId = routeInfo.getId();
            String currentDeviceId = session != null ? session.deviceId : null;
            boolean shouldEndSession = (currentDeviceId != null) && (currentDeviceId.equals(nextDeviceId));
            if (shouldEndSession) {
                endSession(null);
            }
        }

        /**
         * Property changes, additions and removals are all reported as onRoutesChanged without the
         * route, so listeners read getRoutes for details.
         */
        @Override
        public final void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            String tag = TAG;
            synchronized (CastSessionManager.this) {
                for (SessionListener listener : CastSessionManager.this.listeners) {
                    try {
                        listener.onRoutesChanged();
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                }
            }
        }

        @Override
        public final void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            String tag = TAG;
            synchronized (CastSessionManager.this) {
                for (SessionListener listener : CastSessionManager.this.listeners) {
                    try {
                        listener.onRoutesChanged();
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                }
            }
        }

        @Override
        public final void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            String tag = TAG;
            synchronized (CastSessionManager.this) {
                for (SessionListener listener : CastSessionManager.this.listeners) {
                    try {
                        listener.onRoutesChanged();
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                }
            }
        }
    }

    /**
     * Receives device-level Cast events for the current client and turns them into teardown or
     * listener notifications.
     */
    final class DeviceListener extends Cast.Listener {
        private DeviceListener() {
        }

        @Override
        public final void onApplicationDisconnected(int statusCode) {
            String tag = TAG;
            if (statusCode != 0) {
                String tag2 = TAG;
            } else {
                String tag2 = TAG;
            }

            // Codes 0 and 2005 end the session without an error; any other code is wrapped in a
            // CastError.
            CastError error = null;
            // 2005: the receiver application is no longer running
            boolean unexpectedDisconnect = (statusCode != 0) && (statusCode != 2005);
            if (unexpectedDisconnect) {
                error = new CastError(statusCode);
            }

            endSession(error);
        }

        @Override
        public final void onApplicationStatusChanged() {
            String tag = TAG;
            try {
                GoogleCastApi client = CastSessionManager.this.client;
                // status stays null when there is no client or no API client, and listeners are
                // still told; an exception from getApplicationStatus skips the notification.
                String status = null;
                if (client != null) {
                    if (client.apiClient != null) {
                        status = Cast.CastApi.getApplicationStatus(client.apiClient);
                    }
                }

                synchronized (CastSessionManager.this) {
                    for (SessionListener listener : CastSessionManager.this.listeners) {
                        try {
                            listener.onApplicationStatusChanged(session, status);
                        } catch (Exception e) {
                            String message = e.getMessage();
                        }
                    }
                }
            } catch (Exception error) {
                String tag2 = TAG;
                String s = new StringBuilder("chromecast: error while fetching app status - ").append(error.getMessage()).toString();
            }
        }

        @Override
        public final void onVolumeChanged() {
            String tag = TAG;
            try {
                // With an API client the volume comes from Cast; with a client but no API client,
                // listeners get -1.0.
                Double volume = null;
                if (client != null) {
                    if (client.apiClient == null) {
                        volume = -1.0;
                    } else {
                        volume = Cast.CastApi.getVolume(client.apiClient);
                    }
                }

                double finalVolume = volume;

                synchronized (CastSessionManager.this) {
                    for (SessionListener listener : CastSessionManager.this.listeners) {
                        try {
                            listener.onVolumeChanged(session, finalVolume);
                        } catch (Exception e) {
                            String message = e.getMessage();
                        }
                    }
                }
            } catch (Exception error) {
                String tag2 = TAG;
                new StringBuilder("chromecast: error while fetching device volume - ").append(error.getMessage());
            }
        }
    }

    /**
     * Any failed API client connection ends the session with the same launch error, whatever the
     * ConnectionResult holds.
     */
    final class ConnectionFailedCallback implements GoogleApiClient.OnConnectionFailedListener {
        private ConnectionFailedCallback() {
        }

        @Override
        public final void onConnectionFailed(ConnectionResult connectionResult) {
            String tag = TAG;
            endSession(new CastError("Error launching Chromecast application."));
        }
    }

    final class ClientConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        private ClientConnectionCallbacks() {
        }

        /**
         * Example: CAUSE_NETWORK_LOST yields "Connection lost to Chromecast application [network
         * error]."; other causes keep the base message unchanged.
         */
        @Override
        public final void onConnectionSuspended(int cause) {
            String tag = TAG;
            String errorMessage = "Connection lost to Chromecast application";
            switch (cause) {
                case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
                    errorMessage = new StringBuilder().append(errorMessage).append(" [service disconnected].").toString();
                    break;
                case GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST:
                    errorMessage = new StringBuilder().append(errorMessage).append(" [network error].").toString();
                    break;
                default:
                    break;
            }

            endSession(new CastError(errorMessage));
        }

        @Override
        public final void onConnected(Bundle connectionHint) {
            String tag = TAG;
            // A connection callback that arrives after endSession has cleared client is ignored.
            if (client == null) {
                return;
            }

            try {
                GoogleCastApi client = CastSessionManager.this.client;
                // Media message callbacks are registered before listeners hear onDeviceConnected
                // and before the app is joined or launched.
                if (client.channel != null) {
                    CastMediaController channel = client.channel;
                    Cast.CastApi.setMessageReceivedCallbacks(channel.apiClient, channel.mediaPlayer.getNamespace(), channel.mediaPlayer);
                }

                synchronized (CastSessionManager.this) {
                    for (SessionListener listener : CastSessionManager.this.listeners) {
                        try {
                            listener.onDeviceConnected(session);
                        } catch (Exception e) {
                            String message = e.getMessage();
                        }
                    }
                }

                // Three cases: join the named session, join any running session of appId, or
                // launch appId with relaunch set to false. Each reports to launchCallback, and
                // nothing is requested when the client has no API client.
                if (joinExisting && joinSessionId != null) {
                    if (client.apiClient != null) {
                        Cast.CastApi.joinApplication(client.apiClient, appId, joinSessionId).setResultCallback(launchCallback);
                    }
                } else if (joinExisting) {
                    if (client.apiClient != null) {
                        Cast.CastApi.joinApplication(client.apiClient, appId).setResultCallback(launchCallback);
                    }
                } else {
                    if (client.apiClient != null) {
                        Cast.CastApi.launchApplication(client.apiClient, appId, false).setResultCallback(launchCallback);
                    }
                }
            } catch (Exception error) {
                endSession(new CastError("Error launching Chromecast application."));
            }
        }
    }

    /**
     * Handles the result of both join and launch requests; the cast to ApplicationConnectionResult
     * holds because launchCallback is passed only to those calls.
     */
    final class ApplicationResultCallback implements ResultCallback {
        private ApplicationResultCallback() {
        }

        @Override
        public final void onResult(Result result) {
            Cast.ApplicationConnectionResult applicationConnectionResult = (Cast.ApplicationConnectionResult) result;
            Status status = applicationConnectionResult.getStatus();
            if (status.isSuccess()) {
                String tag = TAG;

                ApplicationMetadata applicationMetadata = applicationConnectionResult.getApplicationMetadata();
                String applicationStatus = applicationConnectionResult.getApplicationStatus();
                String sessionId = applicationConnectionResult.getSessionId();
                boolean wasLaunched = applicationConnectionResult.getWasLaunched();

                CastSession metadata = applicationMetadata != null ? new CastAppMetadataHolder(applicationMetadata) : null;

                // Fields are stored before the stream check; if the check fails, endSession clears
                // them again.
                CastSessionManager.this.applicationMetadata = metadata;
                CastSessionManager.this.applicationStatus = applicationStatus;
                CastSessionManager.this.sessionId = sessionId;
                CastSessionManager.this.wasLaunched = wasLaunched;

                if (session != null) {
                    // A handle with no registered message streams is ended at once without an
                    // error, so onSessionStarted fires only when at least one stream exists.
                    boolean registeredStreams = session.messageStreams.size() > 0;
                    if (!registeredStreams) {
                        endSession(null);
                    } else {
                        // Values are read into locals once, so every listener receives the same
                        // snapshot.
                        DefaultCastDeviceHandle deviceHandle = session;
                        CastSession castSession = CastSessionManager.this.applicationMetadata;
                        String appStatus = CastSessionManager.this.applicationStatus;
                        String id = CastSessionManager.this.sessionId;
                        boolean launched = CastSessionManager.this.wasLaunched;

                        synchronized (CastSessionManager.this) {
                            for (SessionListener listener : CastSessionManager.this.listeners) {
                                try {
                                    listener.onSessionStarted(deviceHandle, castSession, appStatus, id, launched);
                                } catch (Exception e) {
                                    String message = e.getMessage();
                                }
                            }
                        }
                    }
                }
            } else if (joinExisting && joinSessionId != null) {
                String tag = TAG;
                endSession(new CastError("chromecast: error joining chromecast session", true));
            } else {
                String tag = TAG;
                endSession(new CastError(status.getStatusCode()));
            }
        }
    }

}
