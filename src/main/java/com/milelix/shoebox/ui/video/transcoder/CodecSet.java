package com.milelix.shoebox.ui.video.transcoder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.sync.queue.media.VideoFile;
import com.milelix.shoebox.ui.video.transcoder.settings.EncoderConfig;
import com.milelix.shoebox.ui.video.transcoder.settings.VideoSettings;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Codec sets table.
 */
public class CodecSet {

    /**
     * Brief class tag for logging.
     */
    private static final String TAG = "a";

    /**
     * Codec set comparator object.
     */
    private static final PrefsComparator orderByUsage = new PrefsComparator();

    /**
     * Video decoder to use.
     */
    final String videoDecoder;

    /**
     * Video encoder to use.
     */
    final String videoEncoder;

    /**
     * Audio decoder to use.
     */
    final String audioDecoder;

    /**
     * Audio encoder to use.
     */
    final String audioEncoder;

    /**
     * Finds all possible codec sets for given video converting parameters
     * and returns codec sets in descending priority order.
     * @param a_video_input_item Item to be transcoded.
     * @param a_video_settings  Video related transcoder settings.
     * @param a_audio_settings  Audio related transcoder settings.
     * @param a_sorted_by_usage  Preferences object to estimate sorting order.
     *     NULL means use any order.
     * @return Returns array of available codec sets, or NULL if the input
     *     has no video track.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static CodecSet[] findCodecSets(
            VideoFile a_video_input_item,
            VideoSettings a_video_settings,
            EncoderConfig a_audio_settings,
            SharedPreferences a_sorted_by_usage
            ) {

        String requested_a_dec_name = null;
        String requested_a_enc_name = null;

        MediaExtractor meta_extractor = null;
        MediaCodec temp_decoder = null;
        MediaCodec temp_encoder = null;
        MediaFormat v_format = null;
        MediaFormat a_format = null;

        // Codecs are created here only to read their names. Any exception leaves the names null
        // and processing continues.
        try {
            meta_extractor = a_video_input_item.createExtractor();
            v_format = VideoUtils.getVideoTrackFormat(meta_extractor);
            a_format = VideoUtils.getAudioTrackFormat(meta_extractor);
            if (a_format != null) {
                temp_decoder = MediaCodec
                    .createDecoderByType(a_format.getString(MediaFormat.KEY_MIME));
                if (temp_decoder != null) {
                    requested_a_dec_name = temp_decoder.getName();
                }
            }
            temp_encoder = MediaCodec
                .createEncoderByType(a_audio_settings.mimeType);
            requested_a_enc_name = temp_encoder.getName();
        } catch (Exception e) {
            // NO-OP
        } finally {
            // Each release has its own try block, so a failure releasing one object does not skip
            // releasing the others.
            if (meta_extractor != null) {
                try {
                    meta_extractor.release();
                } catch (Exception e) {
                    // NO-OP
                }
            }
            if (temp_decoder != null) {
                try {
                    temp_decoder.release();
                } catch (Exception e) {
                    // NO-OP
                }
            }
            if (temp_encoder != null) {
                try {
                    temp_encoder.release();
                } catch (Exception e) {
                    // NO-OP
                }
            }
        }

        if (v_format == null) {
            // No video track found
            new StringBuilder("video-transcoder: no video stream found ")
                .append(a_video_input_item.getPath());
            // Null is returned only here. A found track with no usable codecs yields an empty
            // array instead.
            return null;
        }

        String request_v_dec_mime = null;
        String request_v_enc_mime = null;
        String request_a_dec_mime = null;
        String request_a_enc_mime = null;
        if (v_format != null) {
            request_v_dec_mime = VideoUtils.getMimeType(v_format);
        }
        if (a_format != null) {
            request_a_dec_mime = VideoUtils.getMimeType(a_format);
        }
        request_v_enc_mime = a_video_settings.mimeType;
        request_a_enc_mime = a_audio_settings.mimeType;


        MediaCodecInfo[] codec_list =
            VideoUtils.getCodecInfos();
        List<String> v_dec_gpu_list = new LinkedList<>();
        List<String> v_enc_gpu_list = new LinkedList<>();

        // The first pass collects every matching video codec name without filtering. The Samsung
        // rules in the second pass decide what to keep based on what the whole device offers.
        for (int i = 0; i < codec_list.length; ++i) {
            MediaCodecInfo codec = codec_list[i];
            boolean is_encoder = codec.isEncoder();
            String codec_name = codec.getName();
            String[] types = codec.getSupportedTypes();
            int j = 0;
            for (j = 0; j < types.length; ++j) {
                // Video decoder without samsung filter
                if (!is_encoder &&
                    types[j].equalsIgnoreCase(request_v_dec_mime)) {
                    v_dec_gpu_list.add(codec_name);
                }
                if (is_encoder &&
                    types[j].equalsIgnoreCase(request_v_enc_mime)) {
                    v_enc_gpu_list.add(codec_name);
                }
            }
        }

        List<String> v_dec_list = new LinkedList<>();
        List<String> v_enc_list = new LinkedList<>();
        List<String> a_dec_list = new LinkedList<>();
        List<String> a_enc_list = new LinkedList<>();

        for (int i = 0; i < codec_list.length; ++i) {
            MediaCodecInfo codec = codec_list[i];
            boolean is_encoder = codec.isEncoder();
            String codec_name = codec.getName();
            String[] types = codec.getSupportedTypes();
            int j = 0;
            for (j = 0; j < types.length; ++j) {
                // Video decoder
                if (!is_encoder &&
                    types[j].equalsIgnoreCase(request_v_dec_mime)) {
                    boolean do_add = false;
                    if (isSamsung()) {
                        // Samsung
                        String c_n_lwr = codec_name.toLowerCase(Locale.US);
                        // On Samsung, if any "omx.exynos." decoder exists, only those decoders are
                        // taken. Otherwise, when the software AVC pair exists, only names like
                        // "omx.sec.<x>.sw.dec" are taken. Otherwise, a name is taken if it is
                        // "omx.sec.<x>.sw.dec" or matches none of the three listed omx.sec decoder
                        // patterns.
                        if (listHasCodecPrefix(v_dec_gpu_list, "omx.exynos.") &&
                            c_n_lwr.startsWith("omx.exynos.")) {
                            do_add = true;

                        } else if (!listHasCodecPrefix(v_dec_gpu_list, "omx.exynos.") &&
                            hasSamsungAvcPair(v_dec_gpu_list, v_enc_gpu_list) &&
                            c_n_lwr
                            .toLowerCase(Locale.US)
                                .matches("omx\\.sec\\.[a-z0-9]+\\.sw\\.dec")) {
                            do_add = true;

                        } else if (!listHasCodecPrefix(v_dec_gpu_list, "omx.exynos.") &&
                            !hasSamsungAvcPair(v_dec_gpu_list, v_enc_gpu_list) &&
                            (c_n_lwr
                                .matches("omx\\.sec\\.[a-z0-9]+\\.sw\\.dec") ||
                            !c_n_lwr
                                .matches("omx\\.sec\\.[a-z0-9]+\\.dec") &&
                            !c_n_lwr
                                .matches("omx\\.sec\\.[a-z0-9]+dec") &&
                            !c_n_lwr
                                .matches("omx\\.sec\\.[a-z0-9]+\\.decoder"))) {
                            do_add = true;
                        }
                    } else {
                        // Not samsung
                        if (codec_name.toLowerCase(Locale.US).startsWith("omx.")) {
                            do_add = true;
                        }
                    }
                    if (do_add) {
                        v_dec_list.add(codec_name);
                    }
                }
                // Video encoder
                if (is_encoder &&
                    types[j].equalsIgnoreCase(request_v_enc_mime)) {
                    boolean do_add = false;
                    if (isSamsung()) {
                        // Samsung
                        String c_n_lwr = codec_name.toLowerCase(Locale.US);
                        // The encoder rules mirror the decoder ones. Exynos encoders come first.
                        // Without the AVC pair, a name is taken if it is "omx.sec.<x>.sw.enc" or
                        // not "omx.sec.<x>.encoder". With the pair, only "omx.sec.avc.enc" is
                        // taken.
                        if (listHasCodecPrefix(v_enc_gpu_list, "omx.exynos.") &&
                            c_n_lwr.startsWith("omx.exynos.")) {
                            do_add = true;

                        } else if (!listHasCodecPrefix(v_enc_gpu_list, "omx.exynos.") &&
                            !hasSamsungAvcPair(v_dec_gpu_list, v_enc_gpu_list) &&
                            (c_n_lwr
                                .matches("omx\\.sec\\.[a-z0-9]+\\.sw\\.enc") ||
                            !c_n_lwr
                                .matches("omx\\.sec\\.[a-z0-9]+\\.encoder"))) {
                            do_add = true;

                        } else if (!listHasCodecPrefix(v_enc_gpu_list, "omx.exynos.") &&
                            hasSamsungAvcPair(v_dec_gpu_list, v_enc_gpu_list) &&
                            "omx.sec.avc.enc".equals(c_n_lwr.toLowerCase(Locale.US))) {
                            do_add = true;
                        }
                    } else {
                        // Not samsung
                        if (codec_name.toLowerCase(Locale.US).startsWith("omx.")) {
                            do_add = true;
                        }
                    }
                    if (do_add) {
                        v_enc_list.add(codec_name);
                    }
                }
                // Audio decoder
                if (!is_encoder &&
                    types[j].equalsIgnoreCase(request_a_dec_mime)) {
                    if (codec_name.toLowerCase(Locale.US).startsWith("omx.")) {
                        a_dec_list.add(codec_name);
                    }
                }
                // Audio encoder
                if (is_encoder &&
                    types[j].equalsIgnoreCase(request_a_enc_mime)) {
                    if (codec_name.toLowerCase(Locale.US).startsWith("omx.")) {
                        a_enc_list.add(codec_name);
                    }
                }
            }
        }

        // List of all possible codec sets
        int vdl = v_dec_list.size();
        int vel = v_enc_list.size();
        List<CodecSet> sets = new LinkedList<>();
        // Every video decoder is paired with every video encoder. For example, 2 decoders and 3
        // encoders give 6 sets. An empty list on either side gives an empty array, not null.
        for (int vd = 0; vd < vdl; ++vd) {
            for (int ve = 0; ve < vel; ++ve) {
                // Audio codecs are the ones probed for the input
                String v_d_name = v_dec_list.get(vd);
                String v_e_name = v_enc_list.get(ve);
                // Audio names come from the probe at the top. They stay null if probing threw
                // before they were assigned or if no track format was found.
                String a_d_name = requested_a_dec_name;
                String a_e_name = requested_a_enc_name;
                sets.add(new CodecSet(v_d_name, v_e_name, a_d_name, a_e_name));
            }
        }

        new StringBuilder()
            .append("video-transcoder: available codec sets = ")
            .append(sets)
            ;
        CodecSet[] return_set = new CodecSet[sets.size()];
        sets.toArray(return_set);
        if (a_sorted_by_usage != null) {
            // The comparator is a shared static instance and reads prefs on every compare, so
            // prefs must be assigned before sorting.
            orderByUsage.prefs = a_sorted_by_usage;
            Arrays.sort(return_set, orderByUsage);
        }
        return return_set;
    }

    /**
     * Returns shared preferences object to store codecs statistics.
     * @param a_context Application context.
     * @return Returns preferences object.
     */
    public static SharedPreferences getCodecPreferences(Context a_context) {
        return a_context.getSharedPreferences(
            "com.milelix.shoeboxcodecs",
            AppUtils.getPreferencesMode());
    }

    /**
     * Setups limit of maximal video length in seconds.  Returned by
     * #getMaxVideoLength().  0 means that limit is not set and default
     * value will be returned
     * @param a_preferences Preferences object create with
     *     #getCodecPreferences().
     * @param a_max_length Maximal video length in seconds.
     */
    public static void setMaxVideoLength(
        SharedPreferences a_preferences, int a_max_length) {

        SharedPreferences.Editor editor = a_preferences.edit();
        editor.putInt("pref_key_max_video_length", a_max_length);
        editor.apply();
    }

    /**
     * Returns maximal video length in seconds limit.  It is set by
     * #setMaxVideoLength().
     * @param a_preferences Preferences object create with
     *     #getCodecPreferences().
     * @return Returns maximal video length in seconds.
     */
    public static int getMaxVideoLength(SharedPreferences a_preferences) {
        int saved_max = a_preferences.getInt("pref_key_max_video_length", 0);
        // Stored values below 180 are raised to 180, so an unset limit (0) yields 180, 60 yields
        // 180 and 600 stays 600.
        return Math.max(saved_max, 180);
    }

    /**
     * Record the codec set test result (successful or not).
     * Result codec sets are optimised by the very post usage statistics
     * @param a_preferences Preferences object create with
     *     #getCodecPreferences().
     * @param a_tracker Analytics tracker to use (might be NULL).
     * @param a_used_codec_set Codec set is used.
     * @param a_operation_success Pass TRUE if operation was success.
     */
    public static void recordCodecSetResult(
        SharedPreferences a_preferences,
        Tracker a_tracker,
        CodecSet a_used_codec_set,
        boolean a_operation_success) {
        // a_used_codec_set is dereferenced here, before the null check on the preferences, so it
        // must never be null.
        new StringBuilder()
            .append("video-transcoder: codec set success=")
            .append(a_operation_success)
            .append('[')
            .append(a_used_codec_set.toString())
            .append(']');
        SharedPreferences prefs = a_preferences;
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        String key = a_used_codec_set.toString();
        // Success adds 1 and failure subtracts 1, so the value can go negative. For example, three
        // successes and one failure leave 2.
        int old_ = prefs.getInt(key, 0);
        int plus_or_minus = a_operation_success ? 1 : -1;
        editor.putInt(key, old_ + plus_or_minus);
        editor.apply();
        if (a_tracker != null) {
            a_tracker.send(
                AppUtils.buildEventParamsWithLabel(
                    "Video",
                    "Transcode",
                    a_used_codec_set.toString(),
                    a_operation_success ? 1L : 0L));
        }
        if (!a_operation_success) {
            // The key includes the device and OS details from toString(), so each crash message
            // identifies where the codec set failed.
            AppUtils.logCrashMessage("codec-failure: " + key);
        }
    }

    /**
     * Checks if we use Samsung device.
     * @return Returns TRUE if this is Samsung device.
     */
    public static boolean isSamsung() {
        String manu = AppUtils.getDeviceManufacturer();
        // Lowercasing with Locale.US keeps the comparison independent of the device locale, for
        // example a Turkish dotless i.
        return manu != null && manu.toLowerCase(Locale.US).equals("samsung");
    }

    /**
     * Checks if codec list has AVC decoder/encoder pair Samsung.
     * @param a_decoder_list List to check.
     * @param a_encoder_list List to check.
     * @return Returns TRUE if both decoder and encoder are present.
     */
    private static boolean hasSamsungAvcPair(
        List<String> a_decoder_list,
        List<String> a_encoder_list) {
        // These are prefix checks, so any name that starts with these strings also counts.
        final String samsung_avc_pref_dec = "omx.sec.avc.sw.dec";
        final String samsung_avc_pref_enc = "omx.sec.avc.enc";
        boolean has_d = listHasCodecPrefix(a_decoder_list, samsung_avc_pref_dec);
        boolean has_e = listHasCodecPrefix(a_encoder_list, samsung_avc_pref_enc);
        return has_d && has_e;
    }

    /**
     * Checks if list has codec prefix in the list.
     * @param a_list List to check.
     * @param a_name Prefix to check.
     * @return Returns TRUE if found codec with prefix @a_name in the list.
     */
    private static boolean listHasCodecPrefix(List<String> a_list, String a_name) {
        boolean found = false;
        for (String item_original : a_list) {
            String item = item_original.toLowerCase(Locale.US);
            String n = a_name.toLowerCase(Locale.US);
            // The match is case-insensitive. startsWith already covers exact equality.
            if (item.startsWith(n) ||
                item.equals(n)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Prevents external instantiation.
     * @param a_decoder_video_name Video decoder name.
     * @param a_encoder_video_name Video encoder name.
     * @param a_decoder_audio_name Audio decoder name.
     * @param a_encoder_audio_name Audio encoder name.
     */
    private CodecSet(
        String a_decoder_video_name,
        String a_encoder_video_name,
        String a_decoder_audio_name,
        String a_encoder_audio_name) {

        videoDecoder = a_decoder_video_name;
        videoEncoder = a_encoder_video_name;
        audioDecoder = a_decoder_audio_name;
        audioEncoder = a_encoder_audio_name;
    }

    /** Formats codec set as string. */
    @Override
    public String toString() {
        return "{"
            + "vDecoder=" + videoDecoder
            + ",vEncoder=" + videoEncoder
            + ",aDecoder=" + audioDecoder
            + ",aEncoder=" + audioEncoder
            + ",os=" + AppUtils.getOsVersion()
            + ",maker=" + AppUtils.getDeviceManufacturer()
            + ",device=" + AppUtils.getDeviceModel()
            + "}";
    }

    /**
     * Simple comparator for sorting codec sets by preferences.
     */
    static final class PrefsComparator implements Comparator {

        /** Preferences to sort by. */
        SharedPreferences prefs;

        /** {@inheritDoc} */
        @Override
        public final int compare(Object a_lhs, Object a_rhs) {
            CodecSet set1 = (CodecSet)a_lhs;
            CodecSet set2 = (CodecSet)a_rhs;
            // Counts are keyed by toString(), which includes OS, maker and device, so statistics
            // never carry over between devices or OS versions. A set never recorded counts 0 and
            // so ranks above sets with a net failure.
            int num1 = prefs.getInt(set1.toString(), 0);
            int num2 = prefs.getInt(set2.toString(), 0);
            int return_value = 0;

            // Higher net counts sort first. Arrays.sort on objects is stable, so sets with equal
            // counts keep the order in which they were enumerated.
            if (num1 == num2) {
                return_value = 0;
            } else if (num1 > num2) {
                // num1 goes first in descending order
                return_value = -1;
            } else {
                // num2 goes first in descending order
                return_value = 1;
            }

            return return_value;
        }
    }
}
