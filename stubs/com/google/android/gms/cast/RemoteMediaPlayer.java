/*
 * Stand-in for Google Cast's RemoteMediaPlayer (com.google.android.gms.cast.RemoteMediaPlayer): the
 * sender side of the device's media channel. load() and stop() send LOAD and STOP to the receiver
 * app on the media namespace; the player keeps the loaded media and its status, and takes the
 * MEDIA_STATUS messages the device sends back.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";
    private static final String[] PLAYER_STATES = {"UNKNOWN", "IDLE", "PLAYING", "PAUSED", "BUFFERING"};

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;
    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;
    private int requestId;

    public RemoteMediaPlayer() {
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    public synchronized MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo media) {
        JSONObject message = new JSONObject();
        try {
            JSONObject json = new JSONObject();
            json.put("contentId", media.getContentId());
            json.put("contentType", media.getContentType());
            json.put("streamType", media.getStreamType() == MediaInfo.STREAM_TYPE_BUFFERED ? "BUFFERED" : "NONE");
            if (media.getMetadata() != null) {
                JSONObject metadata = new JSONObject();
                metadata.put("metadataType", media.getMetadata().mediaType);
                metadata.put("title", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
                json.put("metadata", metadata);
            }
            json.put("customData", media.getCustomData());
            message.put("media", json);
        } catch (JSONException e) {
            return result(new Status(2001));
        }
        Status status = send(client, "LOAD", message);
        if (status.isSuccess()) {
            synchronized (this) {
                mediaInfo = media;
            }
            // The status turns to playing as soon as LOAD is delivered; the library waits for the
            // receiver's MEDIA_STATUS reply.
            update(MediaStatus.PLAYER_STATE_PLAYING, true);
        }
        return result(status);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        Status status = send(client, "STOP", new JSONObject());
        if (status.isSuccess()) {
            // Idle is likewise set without waiting for the receiver to answer.
            update(MediaStatus.PLAYER_STATE_IDLE, false);
        }
        return result(status);
    }

    /** MEDIA_STATUS from the device: {"type":"MEDIA_STATUS","status":[{"playerState":"IDLE"}]}. */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            JSONObject json = new JSONObject(message);
            JSONArray statuses = json.optJSONArray("status");
            if (!"MEDIA_STATUS".equals(json.optString("type")) || statuses == null || statuses.length() == 0) {
                return;
            }
            String state = statuses.getJSONObject(0).optString("playerState");
            for (int i = 0; i < PLAYER_STATES.length; i++) {
                if (PLAYER_STATES[i].equals(state)) {
                    update(i, false);
                }
            }
        } catch (JSONException e) {
            // not a media status message
        }
    }

    private Status send(GoogleApiClient client, String type, JSONObject message) {
        try {
            message.put("type", type);
            synchronized (this) {
                message.put("requestId", ++requestId);
            }
        } catch (JSONException e) {
            return new Status(2001);
        }
        return Cast.send(client, NAMESPACE, message.toString());
    }

    private void update(int playerState, final boolean metadataChanged) {
        synchronized (this) {
            mediaStatus = new MediaStatus(playerState);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (metadataChanged && metadataListener != null) {
                    metadataListener.onMetadataUpdated();
                }
                if (statusListener != null) {
                    statusListener.onStatusUpdated();
                }
            }
        });
    }

    private static PendingResult<MediaChannelResult> result(final Status status) {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
