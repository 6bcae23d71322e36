/*
 * Stand-in for Google Cast's CastDevice (com.google.android.gms.cast.CastDevice). Besides naming a
 * device it plays the device's part: the receiver app running on it (id, session id, status,
 * volume), the messages the senders sent it on each namespace, and the senders' callbacks that its
 * own messages go to.
 */
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CastDevice {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    private static final Map<String, CastDevice> devices = new HashMap<String, CastDevice>();

    private final String deviceId;
    private final String friendlyName;

    String runningAppId;
    String sessionId;
    String statusText;
    double volume = 1.0;
    final Map<String, List<String>> received = new HashMap<String, List<String>>();
    final Map<String, Cast.MessageReceivedCallback> senders = new HashMap<String, Cast.MessageReceivedCallback>();

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        synchronized (devices) {
            devices.put(deviceId, this);
        }
    }

    public static CastDevice getFromBundle(Bundle extras) {
        // The device is looked up by id among those constructed in this process, not rebuilt from
        // the bundle as the library does, so an id never constructed here gives null.
        String id = extras != null ? extras.getString(EXTRA_CAST_DEVICE) : null;
        synchronized (devices) {
            return id != null ? devices.get(id) : null;
        }
    }

    public void putInBundle(Bundle extras) {
        extras.putString(EXTRA_CAST_DEVICE, deviceId);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /** The messages senders sent to the receiver app on a namespace, oldest first. */
    public synchronized List<String> getReceivedMessages(String namespace) {
        List<String> messages = received.get(namespace);
        return messages != null ? new ArrayList<String>(messages) : new ArrayList<String>();
    }

    /** The receiver app sends a message to the sender listening on a namespace (on the main thread). */
    public synchronized boolean sendToSender(final String namespace, final String message) {
        final Cast.MessageReceivedCallback callback = senders.get(namespace);
        if (runningAppId == null || callback == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMessageReceived(CastDevice.this, namespace, message);
            }
        });
        return true;
    }

    @Override
    public String toString() {
        return friendlyName;
    }
}
