/*
 * Drives a RemoteMediaPlayer over a GoogleApiClient and forwards its status updates to
 * MediaStatusListener objects. The constructor registers the controller as the player's status and
 * metadata listener. onStatusUpdated recomputes isPlaying from the player state and passes it to
 * each listener, and stop only sends a stop while that flag is set. release stops playback,
 * detaches the player listeners and nulls both the client and the player, after which load takes
 * its null branch.
 */
package com.milelix.cast.player;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Media controller that communicates with the Cast media channel.
 */
public class CastMediaController implements MediaPlayerController,
        RemoteMediaPlayer.OnMetadataUpdatedListener, RemoteMediaPlayer.OnStatusUpdatedListener {

    public RemoteMediaPlayer mediaPlayer;
    private LinkedList<MediaPlayerController.MediaStatusListener> listeners;
    /**
     * Set only by onStatusUpdated; false until the first status arrives.
     */
    private boolean isPlaying;
    public GoogleApiClient apiClient;
    private static final String TAG = "b";

    public CastMediaController(final GoogleApiClient apiClient) {
        this.apiClient = apiClient;
        mediaPlayer = new RemoteMediaPlayer();
        mediaPlayer.setOnStatusUpdatedListener(this);
        mediaPlayer.setOnMetadataUpdatedListener(this);
        listeners = new LinkedList<>();
    }

    @Override
    public final void addListener(MediaStatusListener listener) {
        listeners.add(listener);
    }

    @Override
    public final void removeListener(MediaStatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public final void load(MediaInfo mediaInfo) {
        if (mediaPlayer == null) {
            notifyListeners();
        } else {
            // The load request runs asynchronously; the callback fires when the media channel
            // answers, whether the load succeeded or not.
            mediaPlayer.load(apiClient, mediaInfo).setResultCallback(
                    new ResultCallback() {
                        public final void onResult(Result result) {
                            RemoteMediaPlayer.MediaChannelResult mediaChannelResult
                                    = (RemoteMediaPlayer.MediaChannelResult) result;
                            mediaChannelResult.getStatus().isSuccess();
                            notifyListeners();
                        }
                    });
        }
    }

    @Override
    public final void stop() {
        // A stop is sent only while the last status update reported PLAYING; a paused or buffering
        // player is left alone.
        if ((mediaPlayer != null) && (isPlaying)) {
            mediaPlayer.stop(apiClient);
        }
    }

    @Override
    public void onStatusUpdated() {
        MediaStatus mediaStatus = mediaPlayer.getMediaStatus();
        // A null status counts as not playing; for example PLAYER_STATE_PAUSED gives false, and
        // only PLAYER_STATE_PLAYING gives true.
        isPlaying = mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
        boolean playing = isPlaying;
        // Listeners are walked under this object's monitor, and an exception from one is caught so
        // the rest still get the update.
        synchronized (this) {
            for (MediaPlayerController.MediaStatusListener listener : listeners) {
                try {
                    listener.onStatusChanged(mediaStatus, playing);
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }
    }

    @Override
    public void onMetadataUpdated() {
        mediaPlayer.getMediaInfo();
        synchronized (this) {
            for (MediaPlayerController.MediaStatusListener listener : listeners) {
            }
        }
    }

    public final void unregisterNamespace() throws IOException {
        // Needs apiClient and mediaPlayer still set, so it has to run before release clears them.
        Cast.CastApi.removeMessageReceivedCallbacks(apiClient, mediaPlayer.getNamespace());
    }

    public final void release() {
        if (mediaPlayer != null) {
            // stop is wrapped so a failure while stopping still reaches the finally block, which
            // detaches the listeners before the fields are cleared.
            try {
                stop();
            } catch (Exception ex) {
                ex.getMessage();
            } finally {
                mediaPlayer.setOnStatusUpdatedListener(null);
                mediaPlayer.setOnMetadataUpdatedListener(null);
            }
        }
        apiClient = null;
        mediaPlayer = null;
    }

    private void notifyListeners() {
        synchronized (this) {
            for (MediaStatusListener listener : listeners) {}
        }
    }
}
