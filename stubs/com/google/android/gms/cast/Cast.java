/*
 * Stand-in for Google Cast's Cast API (com.google.android.gms.cast.Cast): Cast.API for a
 * GoogleApiClient, and Cast.CastApi, which launches, joins and stops the receiver app on the
 * client's CastDevice and carries messages between the app and the device.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Cast {
    /** Status codes as the Cast SDK numbers them. */
    static final int NETWORK_ERROR = 7;
    static final int APPLICATION_NOT_RUNNING = 2005;
    static final int MESSAGE_TOO_LARGE = 2006;
    static final int MAX_MESSAGE_LENGTH = 65536;

    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");
    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }

        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getApplicationStatus();

        String getSessionId();

        boolean getWasLaunched();
    }

    public static final class CastOptions {
        final CastDevice castDevice;
        final Listener listener;

        CastOptions(CastDevice castDevice, Listener listener) {
            this.castDevice = castDevice;
            this.listener = listener;
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice, listener);
        }

        public static final class Builder {
            private final CastDevice castDevice;
            private final Listener listener;

            Builder(CastDevice castDevice, Listener listener) {
                this.castDevice = castDevice;
                this.listener = listener;
            }

            public CastOptions build() {
                return new CastOptions(castDevice, listener);
            }
        }
    }

    public static final class CastApi {
        CastApi() {
        }

        public String getApplicationStatus(GoogleApiClient client) {
            CastDevice device = device(client);
            synchronized (device) {
                return device.statusText;
            }
        }

        public double getVolume(GoogleApiClient client) {
            CastDevice device = device(client);
            synchronized (device) {
                return device.volume;
            }
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            // A null or empty namespace is accepted here; the library rejects it with
            // IllegalArgumentException.
            CastDevice device = connectedDevice(client);
            synchronized (device) {
                device.senders.put(namespace, callbacks);
            }
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            CastDevice device = connectedDevice(client);
            synchronized (device) {
                device.senders.remove(namespace);
            }
        }

        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning) {
            CastDevice device = device(client);
            // A disconnected client gets a NETWORK_ERROR result here, whereas the library's
            // GoogleApiClient refuses the call with IllegalStateException.
            if (!client.isConnected()) {
                return new PendingResult<ApplicationConnectionResult>(new AppConnectionResult(NETWORK_ERROR, null, false));
            }
            synchronized (device) {
                if (relaunchIfRunning || !applicationId.equals(device.runningAppId)) {
                    device.runningAppId = applicationId;
                    device.sessionId = UUID.randomUUID().toString();
                    device.statusText = null;
                    device.received.clear();
                    return new PendingResult<ApplicationConnectionResult>(new AppConnectionResult(0, device, true));
                }
                return new PendingResult<ApplicationConnectionResult>(new AppConnectionResult(0, device, false));
            }
        }

        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client,
                String applicationId, String sessionId) {
            CastDevice device = device(client);
            if (!client.isConnected()) {
                return new PendingResult<ApplicationConnectionResult>(new AppConnectionResult(NETWORK_ERROR, null, false));
            }
            synchronized (device) {
                boolean running = applicationId.equals(device.runningAppId)
                        && (sessionId == null || sessionId.equals(device.sessionId));
                return new PendingResult<ApplicationConnectionResult>(running
                        ? new AppConnectionResult(0, device, false)
                        : new AppConnectionResult(APPLICATION_NOT_RUNNING, null, false));
            }
        }

        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client,
                String applicationId) {
            return joinApplication(client, applicationId, null);
        }

        /** The app keeps running on the device; this sender stops listening to it. */
        public PendingResult<Status> leaveApplication(GoogleApiClient client) {
            CastDevice device = device(client);
            synchronized (device) {
                device.senders.clear();
            }
            return new PendingResult<Status>(new Status(0));
        }

        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            CastDevice device = device(client);
            synchronized (device) {
                device.senders.clear();
                device.runningAppId = null;
                device.sessionId = null;
                device.statusText = null;
            }
            return new PendingResult<Status>(new Status(0));
        }

        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return new PendingResult<Status>(send(client, namespace, message));
        }
    }

    /** Delivers a message to the receiver app on the client's device; the answer is its status. */
    static Status send(GoogleApiClient client, String namespace, String message) {
        CastDevice device = device(client);
        if (!client.isConnected()) {
            return new Status(NETWORK_ERROR);
        }
        if (message.length() > MAX_MESSAGE_LENGTH) {
            return new Status(MESSAGE_TOO_LARGE);
        }
        synchronized (device) {
            if (device.runningAppId == null) {
                return new Status(APPLICATION_NOT_RUNNING);
            }
            List<String> messages = device.received.get(namespace);
            if (messages == null) {
                messages = new ArrayList<String>();
                device.received.put(namespace, messages);
            }
            messages.add(message);
        }
        return new Status(0);
    }

    static CastDevice device(GoogleApiClient client) {
        return client.getApiOptions(API).castDevice;
    }

    private static CastDevice connectedDevice(GoogleApiClient client) throws IOException {
        // Not being connected throws IOException here, whereas the library throws
        // IllegalStateException in this case.
        if (!client.isConnected()) {
            throw new IOException("Not connected to the cast device.");
        }
        return device(client);
    }

    private static final class AppConnectionResult implements ApplicationConnectionResult {
        private final Status status;
        private final ApplicationMetadata metadata;
        private final String applicationStatus;
        private final String sessionId;
        private final boolean wasLaunched;

        /** Reads the running app of the device (null on failure). */
        AppConnectionResult(int statusCode, CastDevice device, boolean wasLaunched) {
            this.status = new Status(statusCode);
            this.metadata = device != null ? new ApplicationMetadata(device.runningAppId) : null;
            this.applicationStatus = device != null ? device.statusText : null;
            this.sessionId = device != null ? device.sessionId : null;
            this.wasLaunched = wasLaunched;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public ApplicationMetadata getApplicationMetadata() {
            return metadata;
        }

        @Override
        public String getApplicationStatus() {
            return applicationStatus;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public boolean getWasLaunched() {
            return wasLaunched;
        }
    }
}
