package com.milelix.shoebox.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.queue.UploadStatus;
import com.milelix.shoebox.sync.queue.UploadStatusStore;
import com.milelix.shoebox.sync.queue.UploadStatusStore.UploadState;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The backup of the sync folders, started as the app starts it: an account bound to the sync service. */
@RunWith(AppTestRunner.class)
public class ShoeboxSyncServiceTest {
    private static final String EMAIL = "backup@example.com";
    private static final String PASSWORD = "secret";

    @Rule public final LocalServerRule server = new LocalServerRule();
    private Application app;
    private ShoeboxSyncService service;
    private final List<UploadStatus> published = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the system's part: on Wi-Fi, plugged in and charged
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // signing up stores the account, as SignupScreenActivity does
        assertTrue(new ShoeboxApiClient(app).createAccount("Backup", EMAIL, PASSWORD, "android", null));
        ShoeboxSyncService.saveAccount(app, EMAIL, PASSWORD);
        UploadStatusStore.addListener(published::add);
        service = AppHost.bindable(ShoeboxSyncService.class);
    }

    @Test
    public void photosInTheSyncFolderAreBackedUpOnce() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        writeJpeg(new File(camera, "IMG_0001.jpg"), 1);
        writeJpeg(new File(camera, "IMG_0002.jpg"), 2);

        UploadStatus done = runSync(UploadState.DONE_NEW_PHOTOS);
        assertEquals(2, done.sent);
        assertEquals(0, done.errors);
        JSONArray media = queryMedia();
        assertEquals(2, media.length());
        assertEquals("2 new photos backed up", UploadStatusStore.getStatusMessage(app, done));

        // nothing new: the second pass sends nothing
        UploadStatus again = runSync(UploadState.DONE_NO_UPDATE);
        assertEquals(0, again.pending);
        assertEquals(2, queryMedia().length());

        // with the local sent list cleared, the server answers shouldSend false and nothing is uploaded again
        PhotoSyncTask.resetPhotoUploadStatus(app, EMAIL);
        UploadStatus third = runSync(UploadState.DONE_NEW_PHOTOS);
        assertEquals(2, third.sent);
        assertEquals(2, queryMedia().length());
        assertTrue(PhotoSyncTask.isFilenameSent(app, EMAIL, new File(camera, "IMG_0001.jpg").getPath()));

        // the destroyed service leaves no media observer behind
        service.onDestroy();
        for (Uri uri : new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            assertTrue(shadowOf(app.getContentResolver()).getContentObservers(uri).isEmpty());
        }
    }

    @Test
    public void videoInTheSyncFolderIsTranscodedAndUploaded() throws Exception {
        // the user turns video backup on in the settings
        AppUtils.setVideoBeta(app, true);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File clip = new File(movies, "clip.mp4");
        writeMp4(clip, 0);
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // a file named .mp4 that is not a video: marked failed, and the clip is still uploaded
        File bad = new File(movies, "bad.mp4");
        Files.write(bad.toPath(), "not a video ".repeat(100).getBytes());

        UploadStatus done = runSync(UploadState.DONE_NEW_VIDEOS);
        assertEquals(1, done.sent);
        JSONArray media = queryMedia();
        assertEquals(1, media.length());
        assertEquals("video", media.getJSONObject(0).getString("type"));
        assertTrue(PhotoSyncTask.isTranscodeFailed(app, bad.getPath()));
    }

    @Test
    public void refusedAnswersStopThePass() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        writeJpeg(new File(camera, "IMG_0001.jpg"), 1);
        writeJpeg(new File(camera, "IMG_0002.jpg"), 2);

        // 401 on shouldSend: the pass stops at the first photo and nothing is uploaded
        ShoeboxSyncService.saveAccount(app, EMAIL, "stale-token");
        UploadStatus refused = runSync(UploadState.STOPPED_PHOTOS);
        assertEquals(1, refused.errors);
        assertEquals(0, queryMedia().length());

        // 409 on should_send_video: clips of 170 s exceed the 15 free minutes at the sixth, and the videos stop
        ShoeboxSyncService.saveAccount(app, EMAIL, PASSWORD);
        AppUtils.setVideoBeta(app, true);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        for (int i = 0; i < 7; i++) {
            File clip = new File(movies, "clip" + i + ".mp4");
            writeMp4(clip, i);
            ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "170000");
        }
        runSync(UploadState.STOPPED_VIDEO_TIME);
        assertEquals(2 + 5, queryMedia().length());
    }

    private UploadStatus runSync(UploadState expected) throws Exception {
        published.clear();
        ShoeboxSyncService.bindIfAccountSet(app);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (UploadStatus s : published) {
                UploadState state = UploadState.fromCode(s.state);
                boolean videoPhase = expected == UploadState.DONE_NEW_VIDEOS;
                if (state == expected || state.name().startsWith("STOPPED")
                        || (!videoPhase && state == UploadState.DONE_NO_MEDIA)) {
                    assertEquals(expected, state);
                    // the upload runs at background priority on its own thread, not on the main one
                    assertEquals(0, Process.getThreadPriority(Process.myTid()));
                    return s;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("sync did not finish: " + published.size() + " updates");
    }

    private JSONArray queryMedia() throws Exception {
        Request request = new Request.Builder().url(server.get().getUrl() + "/api/query_media")
                .header("Authorization", Credentials.basic(EMAIL, PASSWORD)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONArray(response.body().string());
        }
    }

    private static void writeJpeg(File file, long seed) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(image, "jpg", file);
    }

    private static void writeMp4(File file, int seed) throws Exception {
        file.getParentFile().mkdirs();
        TextTrackImpl track = new TextTrackImpl();
        for (int i = 0; i < 40; i++) {
            track.getSubs().add(new TextTrackImpl.Line(i * 100L, i * 100L + 100, "line " + i + " of clip " + seed));
        }
        Movie movie = new Movie();
        movie.addTrack(track);
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(file)) {
            container.writeContainer(out.getChannel());
        }
    }
}
