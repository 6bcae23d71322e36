/*
 * Holds one MIME type string, fixed at construction and never checked or parsed here.
 */
package com.milelix.shoebox.ui.video.transcoder.settings;

/**
 * Audio side of a transcode: the MIME type the audio encoder writes, e.g. "audio/mp4a-latm".
 */
public class EncoderConfig {

    public final String mimeType;

    public EncoderConfig(String mimeType) {
        this.mimeType = mimeType;
    }
}
