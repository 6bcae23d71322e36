/*
 * Builds a device state with one video on the server and two local MP4 files, one short and one
 * long. It then checks the video screen's three counts and the list that the too-long row opens.
 * The permissions, battery broadcast, video beta flag, account, server upload, saved folder list
 * and clip files are all in place before the screen is built. The local files are small text-track
 * MP4s; their duration is registered with Robolectric's metadata shadow instead of coming from
 * their content.
 */
package com.milelix.shoebox.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.TextView;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The video tab: the server's backed-up videos and the phone's own videos by backup status. */
@RunWith(AppTestRunner.class)
public class VideoScreenActivityTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();

    @Test
    public void listsPhoneVideosByBackupStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application, so permission checks made through it pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the system's part: the sticky battery state
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        AppUtils.setVideoBeta(app, true);
        PhotoAccount.signUp();
        // The single video on the server side; the expected backed-up count of one matches it.
        PhotoAccount.uploadVideo("0123456789abcdef0123456789abcdef", 20);
        // the folder list as the first backup pass stores it (PhotoSyncTask)
        AppUtils.saveSyncFolders(ShoeboxSyncService.getSyncPreferences(app), AppUtils.getDefaultFolders());
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The clips are 4,000 ms and 600,000 ms, that is 4 seconds and 10 minutes. Against the
        // 3-minute limit in the expected message, the first counts as not backed up and the second
        // as too long.
        clip(new File(movies, "short.mp4"), 4_000);
        clip(new File(movies, "long.mp4"), 600_000);
        AppHost.bindable(ShoeboxSyncService.class);
        Activity screen = Robolectric.buildActivity(VideoScreenActivity.class).setup().get();

        // Waits until the too-long label is shown, then reads all three rows directly.
        String shown = PhotoAccount.await(screen, "video too long");
        assertEquals(shown, "1 video backed up", row(screen, R.id.videoDetailsBackedUp, R.id.videoDetailsBackedUpLabel));
        assertEquals("1 video not backed up", row(screen, R.id.videoDetailsNotBackedUp, R.id.videoDetailsNotBackedUpLabel));
        assertEquals("1 video too long", row(screen, R.id.videoDetailsTooLong, R.id.videoDetailsTooLongLabel));

        // a tap on the too-long row lists that video
        screen.findViewById(R.id.videoDetailsTooLongContainer).performClick();
        // Uses awaitStarted instead of a single getNextStartedActivity call, because the list may
        // be started after the click returns.
        Intent list = AppHost.awaitStarted(screen);
        assertNotNull(list);
        assertEquals(VideoScreenCollectionListActivity.class.getName(), list.getComponent().getClassName());
        Activity tooLong = Robolectric.buildActivity(VideoScreenCollectionListActivity.class, list).setup().get();
        String listed = PhotoAccount.await(tooLong, "Video Too Long");
        // 10 minutes is the 600,000 ms clip's length as the list presents it.
        assertTrue(listed, listed.contains("10 minutes") && listed.contains("Video Too Long: duration must be 3 minutes or less"));
    }

    /**
     * Joins a count view and its label with one space; for example, "1" and "video backed up" give
     * "1 video backed up".
     */
    private static String row(Activity activity, int countId, int labelId) {
        return ((TextView) activity.findViewById(countId)).getText() + " "
                + ((TextView) activity.findViewById(labelId)).getText();
    }

    /** An MP4 whose length the metadata retriever reports as given. */
    private static void clip(File file, int millis) throws Exception {
        file.getParentFile().mkdirs();
        TextTrackImpl track = new TextTrackImpl();
        // Forty lines of 100 ms each make the track 4 seconds long for every clip. The length the
        // test relies on is the one registered with the shadow below.
        for (int i = 0; i < 40; i++) { // the app skips files under 1 KB
            track.getSubs().add(new TextTrackImpl.Line(i * 100L, i * 100L + 100, "line " + i + " of " + file.getName()));
        }
        Movie movie = new Movie();
        movie.addTrack(track);
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(file)) {
            container.writeContainer(out.getChannel());
        }
        // Registered under the absolute path, so it applies only when the retriever is given that
        // exact path.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(millis));
    }
}
