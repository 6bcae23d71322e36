/*
 * Sends group session events on the group namespace. sendPlay, sendCast and sendSync each put
 * sender_id, sender_name and an inner "action" naming the event into a payload. sendBroadcast then
 * wraps it under the outer action "broadcast", giving for example
 * {"action":"broadcast","payload":{"sender_id":…,"action":"play"}}. Each method returns true only
 * when both building and sending succeed.
 */
package com.milelix.shoebox.chromecast;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupChannel extends CastMessageStream {
    private static final String logTag = GroupChannel.class.getSimpleName();

    public GroupChannel() {
        super("urn:x-cast:com.milelix.shoebox.chromecast.group");
    }

    public final boolean sendPlay(String senderId, String senderName) {
        JSONObject message;
        try {
            message = new JSONObject();
            message.put("sender_id", senderId);
            message.put("sender_name", senderName);
            message.put("action", "play");

            // A failed send sets message to null, so the single return below reports false.
            if (!sendBroadcast(message)) message = null;
        } catch (JSONException e) {
            new StringBuilder("control-message-stream: error sending show photo request - ").append(e.getMessage());
            message = null;
        }

        return message != null;
    }

    public final boolean sendCast(String senderId, String senderName) {
        JSONObject message;
        try {
            message = new JSONObject();
            message.put("sender_id", senderId);
            message.put("sender_name", senderName);
            message.put("action", "cast");

            if (!sendBroadcast(message)) message = null;
        } catch (JSONException e) {
            new StringBuilder("control-message-stream: error sending show photo request - ").append(e.getMessage());
            message = null;
        }

        return message != null;
    }

    public final boolean sendSync(String senderId, String senderName, boolean broadcasting) {
        JSONObject message;
        try {
            message = new JSONObject();
            message.put("sender_id", senderId);
            message.put("sender_name", senderName);
            // Only sync messages carry this flag, as a JSON boolean.
            message.put("broadcasting", broadcasting);
            message.put("action", "sync");

            if (!sendBroadcast(message)) message = null;
        } catch (JSONException e) {
            new StringBuilder("control-message-stream: error sending show photo request - ").append(e.getMessage());
            message = null;
        }

        return message != null;
    }

    /**
     * The parameter is reassigned to the wrapper, so the caller's object becomes the nested
     * payload, not the top-level message.
     */
    private boolean sendBroadcast(JSONObject message) {
        message = buildMessage("broadcast", message);
        return super.sendMessage(message);
    }

}
