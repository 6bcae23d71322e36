/*
 * Stand-in for the app's video transcoder (com.milelix.shoebox.ui.video.transcoder.Transcoder),
 * which re-encodes a video with the device's codecs before upload. This stand-in copies the input
 * to the output unchanged and reports start, progress and done to the listeners; input that is not
 * an mp4 (no ftyp box at the start), which the device's extractor refuses, gets a transcode error.
 */
package com.milelix.shoebox.ui.video.transcoder;

import android.content.SharedPreferences;

import com.google.android.gms.analytics.Tracker;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.sync.queue.media.VideoFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Transcoder {

    public interface TranscodeListener {
        void onTranscodeStart(String vid);

        void onTranscodeDone(String vid, String path);

        void onVerifyStart(String vid);

        void onVerifyDone(String vid);

        void onTranscodeError(String vid, int errorCode, boolean terminal);

        void onTranscodeProgress(int sent, int total);
    }

    private static final List<TranscodeListener> listeners = new CopyOnWriteArrayList<TranscodeListener>();

    private Transcoder() {
    }

    public static void addListener(TranscodeListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(TranscodeListener listener) {
        listeners.remove(listener);
    }

    /** No encoder runs, so there is no encoder name to tag the output with. */
    public static String getEncoderTag() {
        return null;
    }

    public static boolean transcode(VideoFile input, MediaItem item, String outputPath,
            SharedPreferences codecPreferences, Tracker tracker) throws IOException {
        String vid = input.getPath();
        int total = (int) input.getSize();
        for (TranscodeListener listener : listeners) {
            listener.onTranscodeStart(vid);
        }
        byte[] head = new byte[8];
        try (InputStream check = input.openStream()) {
            if (check.readNBytes(head, 0, 8) < 8 || !"ftyp".equals(new String(head, 4, 4, "US-ASCII"))) {
                for (TranscodeListener listener : listeners) {
                    listener.onTranscodeError(vid, 0, true);
                }
                return false;
            }
        }
        InputStream in = input.openStream();
        OutputStream out = new FileOutputStream(outputPath);
        try {
            byte[] buffer = new byte[64 * 1024];
            int sent = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                sent += read;
                for (TranscodeListener listener : listeners) {
                    listener.onTranscodeProgress(sent, total);
                }
            }
        } catch (IOException e) {
            for (TranscodeListener listener : listeners) {
                listener.onTranscodeError(vid, 0, true);
            }
            throw e;
        } finally {
            in.close();
            out.close();
        }
        for (TranscodeListener listener : listeners) {
            listener.onTranscodeDone(vid, outputPath);
        }
        return true;
    }
}
