/*
 * Plays one uploaded video in the ExoPlayer viewer, supplying by hand the parts the JVM lacks. The
 * shadow media player is given a 5,000 ms length for the stream URL, and the texture view's
 * listener is handed a surface directly. The video is made current through
 * ShoeboxData.setCurrentAlbum before the screen is built. The test then waits for the progress
 * spinner to hide.
 */
package com.milelix.shoebox.ui.video.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.chromecast.player.ChromecastVideoPlayerActivityTest;
import com.milelix.shoebox.net.HttpRequests;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import com.milelix.shoebox.ui.singlephoto.SinglePhotoCastTest;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A backed-up video plays from the server's stream URL: its details are fetched, the player prepares and draws. */
@RunWith(AppTestRunner.class)
public class VideoViewerScreenExoPlayerActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Before
    public void setUp() throws Exception {
        PhotoAccount.signUp();
    }

    @Test
    public void playsServerStream() throws Exception {
        // Reuses the upload helper from the Chromecast player test, so the key is the server's key
        // for these eight bytes.
        String key = ChromecastVideoPlayerActivityTest.uploadVideo(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        MediaItem video = new MediaItem(new JSONObject().put("key", key).put("type", "video").put("orig_ext", "mp4"));
        // host: the platform player gets the stream's length from the media it opens
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HttpRequests.serverUrl(video.getVideoStreamUrl())),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShoeboxData.setCurrentAlbum(video);
        AppHost.bindable(ShoeboxSyncService.class);
        VideoViewerScreenExoPlayerActivity screen = Robolectric.buildActivity(VideoViewerScreenExoPlayerActivity.class).setup().get();
        // host: the window system hands the texture view its surface
        TextureView texture = SinglePhotoCastTest.find(screen.getWindow().getDecorView(), TextureView.class);
        // The listener is read from the view, so this call reaches whatever listener the screen
        // installed.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);

        View spinner = screen.findViewById(R.id.videoProgressBar);
        // Up to 100 passes, each with a 50 ms sleep and 50 ms of looper time, about 5 s of real
        // time, until the spinner stops being VISIBLE. The assert then requires GONE, so INVISIBLE
        // would still fail.
        for (int i = 0; i < 100 && spinner.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(View.GONE, spinner.getVisibility());
    }
}
