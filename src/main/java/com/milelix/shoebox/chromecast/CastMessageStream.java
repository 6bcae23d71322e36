/*
 * Carries JSON messages over one cast namespace. Outgoing messages are wrapped by buildMessage as
 * an object with "action" and "payload" keys and sent with sendMessage through the public
 * castSession. Incoming messages are filtered by namespace in onMessageReceived, and their action
 * and payload go to every registered ActionListener. The constructor registers the stream as its
 * own channel listener, so a subclass only supplies a namespace and builds payloads.
 */
package com.milelix.shoebox.chromecast;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import com.milelix.cast.api.CastApi;
import com.milelix.cast.channel.CastMessageChannel;

public abstract class CastMessageStream extends CastMessageChannel implements CastMessageChannel.ChannelListener {

    private static final String logTag = CastMessageStream.class.getSimpleName();

    /**
     * A HashSet, so adding the same listener twice registers it only once, and the order of
     * dispatch is not defined.
     */
    private HashSet<ActionListener> actionListeners;
    /**
     * Must be assigned before sendMessage is called. If it is null, the call throws inside
     * sendMessage's try block and the send returns false.
     */
    public CastApi castSession;

    public CastMessageStream(String namespace) {
        super(namespace);

        // The explicit super call registers this stream as the channel's listener so that received
        // messages reach onMessageReceived. This class's own addListener takes an ActionListener
        // instead.
        super.addListener(this);
        actionListeners = new HashSet<>();
    }

    public final void addListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    public final void removeListener(ActionListener listener) {
        actionListeners.remove(listener);
    }

    @Override
    public final void onMessageSent(CastMessageChannel channel, JSONObject msg) {
        if (isSameNamespace(channel) && msg != null) {
            new StringBuilder("base-message-stream: message sent - ").append(msg.toString());
        }
    }

    @Override
    public final void onSendFailed(CastMessageChannel channel) {
        isSameNamespace(channel);
    }

    @Override
    public final void onMessageReceived(CastMessageChannel channel, JSONObject msg) {
        // Callbacks for another namespace, or with no message, are ignored.
        if (isSameNamespace(channel) && msg != null) {
            // Extract the action payload and dispatch it to the listeners
            try {
                // getString throws when "action" is missing, and the catch below absorbs it, so
                // such a message reaches no listener; a missing payload becomes null instead.
                String action = msg.getString("action");
                JSONObject payload = msg.has("payload") ? msg.getJSONObject("payload") : null;
                if (action != null) {
                    dispatchAction(action, payload);
                }
            } catch (Exception e) {
                new StringBuilder("base-message-stream: error retrieving action and payload - ").append(e.getMessage());
            }

            new StringBuilder("base-message-stream: message received - ").append(msg.toString());
        }
    }

    /**
     * Returns true only when castSession.sendMessage returns without throwing. Any exception, such
     * as a null message or session, gives false, and dispatchSent runs only after a send that did
     * not throw.
     */
    public final boolean sendMessage(JSONObject message) {
        boolean sent = false;
        try {
            castSession.sendMessage(namespace, message.toString(), sendCallback);
            dispatchSent(message);
            sent = true;
        } catch (Exception e) {
            new StringBuilder("base-message-stream: error sending message - ").append(e.getMessage());
        }

        return sent;
    }

    /**
     * org.json's put with a null value removes the key, so a null payload sends just
     * {"action":"x"}, which onMessageReceived reads back as a null payload. Returns null if
     * building fails.
     */
    protected static JSONObject buildMessage(String action, JSONObject payload) {
        JSONObject message = null;
        try {
            message = new JSONObject();
            message.put("action", action);
            message.put("payload", payload);
        } catch (JSONException e) {
            new StringBuilder("base-message-stream: error creating response - ").append(e.getMessage());
            message = null;
        }

        return message;
    }

    /**
     * The loop holds the stream's monitor for its whole run, and an exception from one listener is
     * swallowed so the remaining listeners still get the action.
     */
    private void dispatchAction(String action, JSONObject data) {
        synchronized (this) {
            for (ActionListener listener : actionListeners) {
                try {
                    listener.onActionReceived(this, action, data);
                } catch (Exception e) {
                    e.getMessage();
                }

            } // for
        }
    }

    private boolean isSameNamespace(CastMessageChannel channel) {
        // Compares namespace strings, so any channel with an equal namespace matches, not just
        // this instance.
        return channel != null && channel.namespace.equals(namespace);
    }

    public interface ActionListener {
        /**
         * Called when an action message arrives on the stream.
         *
         * @param stream  stream that received the message
         * @param action  name of the action
         * @param payload action payload, or null if none was sent
         */
        void onActionReceived(CastMessageStream stream, String action, JSONObject payload);
    }
}
