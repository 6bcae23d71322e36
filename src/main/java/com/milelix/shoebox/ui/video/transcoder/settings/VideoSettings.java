/*
 * Carries one MIME type string, set once in the constructor; nothing here validates it.
 */
package com.milelix.shoebox.ui.video.transcoder.settings;

/**
 * Video side of a transcode: the MIME type the video encoder writes, e.g. "video/avc".
 */
public class VideoSettings {

    public final String mimeType;

    public VideoSettings(String mimeType) {
        this.mimeType = mimeType;
    }
}
