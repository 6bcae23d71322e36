/*
 * Contract for loading and stopping media on a remote player, and for registering listeners that
 * receive each MediaStatus with a playing flag.
 */
package com.milelix.cast.player;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

/**
 * Interface to control media playback on the communication channel.
 */
public interface MediaPlayerController {

    void load(MediaInfo media);

    void stop();

    void addListener(MediaStatusListener listener);

    void removeListener(MediaStatusListener listener);

    interface MediaStatusListener {
        void onStatusChanged(MediaStatus status, boolean isPlaying);
    }
}
