/*
 * Uploads a small video to the local server the way the backup does, then connects
 * VideoScreenActivity to a cast device through SinglePhotoCastTest's helpers.
 * ChromecastVideoPlayerActivity is then opened on that video. A LOAD message carrying the video's
 * stream URL must reach the device's media namespace, and the screen must report playback.
 * uploadVideo returns the server's key, which ties the upload to the MediaItem given to the
 * player.
 */
package com.milelix.shoebox.chromecast.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import com.google.android.gms.cast.CastDevice;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import com.milelix.shoebox.ui.singlephoto.SinglePhotoCastTest;
import com.milelix.shoebox.ui.video.VideoScreenActivity;
import java.util.List;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A backed-up video played on the cast device: its details come from the server, then LOAD goes to the device. */
@RunWith(AppTestRunner.class)
public class ChromecastVideoPlayerActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Before
    public void setUp() throws Exception {
        PhotoAccount.signUp();
    }

    @Test
    public void loadsVideoIntoCastPlayer() throws Exception {
        // Only a short byte array is uploaded; what is checked is the key and the URL built from
        // it, not playback.
        String key = uploadVideo(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        AppHost.bindable(ShoeboxSyncService.class);
        VideoScreenActivity videos = Robolectric.buildActivity(VideoScreenActivity.class).setup().get();
        // connect returns the device whose received messages are read below, and the toast
        // confirms the connection.
        CastDevice device = SinglePhotoCastTest.connect(videos);
        assertEquals("Connected to Living Room TV", ShadowToast.getTextOfLatestToast());
        // A true return shows the activity handles the volume key while a cast session is up.
        assertTrue(videos.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // The player is built with no extras, so it gets the video from ShoeboxData's current
        // album, which must be set first; the key, type and orig_ext given here feed the URL
        // checked below.
        ShoeboxData.setCurrentAlbum(new MediaItem(new JSONObject().put("key", key).put("type", "video").put("orig_ext", "mp4")));
        ChromecastVideoPlayerActivity player = Robolectric.buildActivity(ChromecastVideoPlayerActivity.class).setup().get();
        List<String> media = device.getReceivedMessages("urn:x-cast:com.google.cast.media");
        // Polls up to about 10 s for the first message on the media namespace, idling the main
        // looper between reads.
        for (int i = 0; i < 100 && media.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            media = device.getReceivedMessages("urn:x-cast:com.google.cast.media");
        }
        // One more idle lets the description text update after the message has arrived.
        shadowOf(Looper.getMainLooper()).idle();

        // last() takes the newest media message, and it must be the LOAD.
        JSONObject load = new JSONObject(SinglePhotoCastTest.last(media));
        assertEquals("LOAD", load.getString("type"));
        // The expected contentId ends with the uploaded key followed by the orig_ext given above.
        assertEquals("https://img2.photoarchive.example/videos/stream/" + key + "/mp4",
                load.getJSONObject("media").getString("contentId"));
        assertEquals("Playing on Living Room TV",
                ((TextView) player.findViewById(R.id.chromecastDescription)).getText().toString());
        // Ends the cast session that connect opened.
        SinglePhotoCastTest.disconnect(videos);
    }

    /** Uploads a video as the backup's PhotoSyncTask does and returns the key the server gives it. */
    public static String uploadVideo(byte[] video) throws Exception {
        // Form fields follow the upload's shape: a source path, an md5 field derived from the byte
        // count (12 bytes gives "md5-12"), and the file part.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("source_path", "/sdcard/DCIM/VID_1.mp4")
                .addFormDataPart("source_video_md5", "md5-" + video.length)
                .addFormDataPart("video", "VID_1.mp4", RequestBody.create(MediaType.parse("application/octet-stream"), video))
                .build();
        // Uses basic auth against the server named by the shoebox.server property; a non-2xx
        // answer fails the assert, and the whole body is taken as the key.
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("shoebox.server") + "/api/upload_video")
                .header("Authorization", Credentials.basic("tess@example.com", "secret")).post(body).build()).execute()) {
            assertTrue(response.isSuccessful());
            return response.body().string();
        }
    }
}
