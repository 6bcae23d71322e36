/*
 * Sends photo display commands to the receiver on the control namespace. Each method puts named
 * fields into a flat JSON payload and wraps it with buildMessage under an action such as
 * show_photo, scale_photo or reset_scale. It returns whether the base sendMessage succeeded; a
 * JSONException while building gives false and sends nothing. Scale and pan also carry the
 * sender's view and image view sizes next to the zoom values.
 */
package com.milelix.shoebox.chromecast;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlChannel extends CastMessageStream {
    private static final String logTag = ControlChannel.class.getSimpleName();

    public ControlChannel() {
        super("urn:x-cast:com.milelix.shoebox.chromecast.control");
    }

    /**
     * A null caption leaves the "caption" key out rather than sending null. A null photoUrl is
     * also dropped, because put with null removes the key.
     */
    public final boolean showPhoto(String photoUrl, String caption) {
        JSONObject message;
        try {
            message = new JSONObject();
            message.put("photo_url", photoUrl);
            if (caption != null) {
                message.put("caption", caption);
            }

            message = buildMessage("show_photo", message);
        } catch (JSONException e) {
            new StringBuilder("control-message-stream: error sending show photo request - ").append(e.getMessage());
            message = null;
        }

        // The short-circuit means sendMessage is never called when building failed and message is
        // null.
        boolean sent = (message != null) && super.sendMessage(message);

        return sent;
    }

    public final boolean cachePhoto(String photoUrl) {
        JSONObject message;
        try {
            message = new JSONObject();
            message.put("photo_url", photoUrl);

            message = buildMessage("cache_photo", message);
        } catch (JSONException e) {
            new StringBuilder("control-message-stream: error sending cache photo request - ").append(e.getMessage());
            message = null;
        }

        // sendMessage is final in the base class, so this call and super.sendMessage reach the
        // same method.
        boolean sent = (message != null) && sendMessage(message);

        return sent;
    }

    public final boolean sendCacheReadyAck() {
        // With no payload, the wire form is {"action":"cache_ready_ack"}.
        JSONObject message = buildMessage("cache_ready_ack", null);
        boolean sent = (message != null) && super.sendMessage(message);

        return sent;
    }

    /**
     * The floats are widened to double by put, so 1.1f is sent as 1.100000023841858. A NaN or
     * infinite value makes put throw, which gives false. Here scale_x and scale_y hold the scaled
     * width and height.
     */
    public final boolean scalePhoto(float zoomScale, float scaledWidth, float scaledHeight,
                                    int senderViewWidth, int senderViewHeight,
                                    int senderImageViewWidth, int senderImageViewHeight) {
        JSONObject message;
        try {
            message = new JSONObject();
            message.put("scale", zoomScale);
            message.put("scale_x", scaledWidth);
            message.put("scale_y", scaledHeight);

            message.put("sndr_width", senderViewWidth);
            message.put("sndr_height", senderViewHeight);

            message.put("src_width", senderImageViewWidth);
            message.put("src_height", senderImageViewHeight);

            message = buildMessage("scale_photo", message);
        } catch (JSONException e) {
            new StringBuilder("control-message-stream: error sending scale photo request - ").append(e.getMessage());
            message = null;
        }

        boolean sent = (message != null) && sendMessage(message);

        return sent;
    }

    /**
     * Uses the same size fields as scalePhoto, but the offsets go under scaled_x and scaled_y, not
     * scale_x and scale_y.
     */
    public final boolean panPhoto(float zoomScale, float scaledXOffset, float scaledYOffset,
                                  int senderViewWidth, int senderViewHeight,
                                  int senderImageViewWidth, int senderImageViewHeight) {
        JSONObject message;
        try {
            message = new JSONObject();
            message.put("scale", zoomScale);
            message.put("scaled_x", scaledXOffset);
            message.put("scaled_y", scaledYOffset);

            message.put("sndr_width", senderViewWidth);
            message.put("sndr_height", senderViewHeight);

            message.put("src_width", senderImageViewWidth);
            message.put("src_height", senderImageViewHeight);

            message = buildMessage("pan_photo", message);
        } catch (JSONException e) {
            new StringBuilder("control-message-stream: error sending pan photo request - ").append(e.getMessage());
            message = null;
        }

        boolean sent = (message != null) && sendMessage(message);

        return sent;
    }

    public final boolean resetScale() {
        // Like sendCacheReadyAck, this sends only {"action":"reset_scale"}, with no payload key.
        JSONObject message = buildMessage("reset_scale", null);
        boolean sent = (message != null) && super.sendMessage(message);

        return sent;
    }

}
