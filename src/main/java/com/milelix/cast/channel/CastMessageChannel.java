/*
 * Receives JSON messages on one Cast namespace and passes them to the registered ChannelListener
 * objects, and reports send results to the same listeners. Incoming strings are parsed in
 * onMessageReceived and handed to dispatchReceived. Subclasses can report an outgoing message
 * through the protected dispatchSent, and sendCallback turns a failed send Status into
 * onSendFailed calls. All three notification paths walk the shared listeners list while holding
 * the channel's monitor.
 */
package com.milelix.cast.channel;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a generic Cast message channel.
 * Cast message channels receive and send messages through the Cast application.
 */
public abstract class CastMessageChannel implements Cast.MessageReceivedCallback {

    protected SendResultCallback sendCallback;
    public String namespace;
    public LinkedList<ChannelListener> listeners;

    private static final String TAG = "a";

    public CastMessageChannel(String namespace) {
        this.namespace = namespace;
        sendCallback = new SendResultCallback();
        listeners = new LinkedList<>();
    }

    /**
     * Listeners are appended, so they are notified in the order added; adding the same listener
     * twice makes it notified twice.
     */
    public final void addListener(ChannelListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String messageNamespace, String message) {
        new StringBuilder("chromecast-stream: receive message; ns=")
                .append(messageNamespace)
                .append("; msg=")
                .append(message.toString());
        try {
            // A message that is not valid JSON throws JSONException here and is dropped, so
            // listeners only ever see parsed objects.
            JSONObject jsonObject = new JSONObject(message);
            dispatchReceived(jsonObject);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    private void dispatchReceived(JSONObject message) {
        // Locking the channel serialises this walk with dispatchSent and the send-failure
        // callback, which lock the same object.
        synchronized (this) {
            Iterator<ChannelListener> iterator = listeners.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    return;
                }
                ChannelListener listener = iterator.next();
                // Each listener call is wrapped so that one throwing listener does not stop later
                // listeners from being notified.
                try {
                    listener.onMessageReceived(this, message);
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }
    }

    protected final void dispatchSent(JSONObject message) {
        synchronized (this) {
            Iterator iterator = listeners.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    return;
                }
                ChannelListener listener = (ChannelListener) iterator.next();
                try {
                    listener.onMessageSent(this, message);
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }
    }

    /**
     * Callbacks for a channel's traffic; the channel passes itself so one listener can serve
     * several channels.
     */
    public interface ChannelListener {

        void onMessageReceived(CastMessageChannel channel, JSONObject message);

        void onMessageSent(CastMessageChannel channel, JSONObject message);

        void onSendFailed(CastMessageChannel channel);
    }


    // Notifies the listeners when sending a message fails
    public final class SendResultCallback implements ResultCallback {
        public final void onResult(Result result) {
            Status status = (Status) result;
            // Only failed statuses reach listeners; a successful send notifies nobody here.
            if (!status.isSuccess()) {
                new StringBuilder("chromecast-stream: message send failed; ns=")
                        .append(namespace);
                status.getStatusCode();
                // Locks the outer channel rather than this callback, so it shares the monitor used
                // by dispatchReceived and dispatchSent.
                synchronized (CastMessageChannel.this) {
                    Iterator iterator = listeners.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            return;
                        }
                        ChannelListener listener = (ChannelListener) iterator.next();
                        try {
                            listener.onSendFailed(CastMessageChannel.this);
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                }
            }
        }
    }

}
