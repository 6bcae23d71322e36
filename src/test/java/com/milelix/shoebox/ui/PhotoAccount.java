/*
 * Prepares server-side data for screen tests. signUp creates and stores an account and uploads one
 * small JPEG per given time. uploadVideo registers a video and then uploads it for that same
 * account. await polls an activity's text. Both upload helpers reach the server named by the
 * shoebox.server system property with Basic auth, so signUp must have run against that server
 * first. at turns a day into the epoch seconds that signUp sends as created_at.
 */
package com.milelix.shoebox.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.media.ExifInterface;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import javax.imageio.ImageIO;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.robolectric.RuntimeEnvironment;

/**
 * An account signed up through the app's API client, with small JPEGs uploaded as the backup's PhotoSyncTask sends them,
 * each taken by a "Pixel 3 (Google)" at ISO 200 at 48.8584, 2.2945.
 */
public final class PhotoAccount {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private PhotoAccount() {}

    /**
     * Noon UTC of the day in epoch seconds, which keeps the same calendar day in zones less than
     * 12 hours from UTC.
     */
    public static long at(LocalDate day) {
        return day.atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
    }

    /** Signs up on the server named by shoebox.server, stores the account as sign-up does and uploads a photo per date. */
    public static void signUp(long... dates) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        new ShoeboxApiClient(app).createAccount("Tess", "tess@example.com", "secret", "android", null);
        ShoeboxSyncService.saveAccount(app, "tess@example.com", "secret");
        // Also saved in DataManager, so both stores hold the same credentials.
        DataManager.getInstance(app).saveSetting("tess@example.com", "secret");
        OkHttpClient client = new OkHttpClient();
        for (int i = 0; i < dates.length; i++) {
            File jpeg = File.createTempFile("photo", ".jpg");
            // A width of 16 + i makes each JPEG different: the photo at index 2, for example, is
            // 18 × 12.
            ImageIO.write(new BufferedImage(16 + i, 12, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            // The EXIF tags are saved into the file on disk before its bytes are read, so the
            // upload carries them.
            ExifInterface exif = new ExifInterface(jpeg.getPath());
            exif.setAttribute(ExifInterface.TAG_MAKE, "Google");
            exif.setAttribute(ExifInterface.TAG_MODEL, "Pixel 3");
            exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "200");
            exif.setLatLong(48.8584, 2.2945);
            exif.saveAttributes();
            // Source path and file name follow the index, so the photos of one sign-up never share
            // a path, and created_at carries the matching entry of dates.
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("source_path", "/sdcard/DCIM/IMG_" + i + ".jpg")
                    .addFormDataPart("created_at", Long.toString(dates[i]))
                    .addFormDataPart("image", "/sdcard/DCIM/IMG_" + i + ".jpg",
                            RequestBody.create(MediaType.parse("application/octet-stream"), Files.readAllBytes(jpeg.toPath())))
                    .build();
            // The response is closed without its status being read.
            client.newCall(new Request.Builder().url(System.getProperty("shoebox.server") + "/api/upload")
                    .header("Authorization", Credentials.basic("tess@example.com", "secret")).post(body).build())
                    .execute().close();
        }
        // as the end of setup does with the uploaded count (the process may hold an earlier account's)
        ShoeboxData.setPageLimit(dates.length, false);
    }

    /** Uploads a video of the given length as PhotoSyncTask does: should_send_video, then upload_video. */
    public static void uploadVideo(String md5, int seconds) throws IOException {
        OkHttpClient client = new OkHttpClient();
        String server = System.getProperty("shoebox.server");
        String auth = Credentials.basic("tess@example.com", "secret");
        // The first call sends the md5 and the length in seconds as query parameters. The second
        // posts the file under the same md5. Neither response is checked.
        client.newCall(new Request.Builder().url(server + "/api/should_send_video?source_video_md5=" + md5
                + "&video_duration=" + seconds).header("Authorization", auth).build()).execute().close();
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("source_video_md5", md5).addFormDataPart("source_path", "/sdcard/Movies/" + md5 + ".mp4")
                .addFormDataPart("video", md5 + ".mp4",
                        RequestBody.create(MediaType.parse("video/mp4"), new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'}))
                .build();
        client.newCall(new Request.Builder().url(server + "/api/upload_video").header("Authorization", auth)
                .post(body).build()).execute().close();
    }

    /** What the screen shows once it shows text, polling up to 10 s while the main looper's clock runs on. */
    public static String await(Activity activity, String text) throws InterruptedException {
        // Each round moves the main looper's clock on by 100 ms and sleeps only while the text is
        // still missing. The helper returns as soon as the text appears, or after 100 rounds with
        // whatever is shown, so callers must assert the result themselves.
        String shown = "";
        for (int i = 0; i < 100 && !shown.contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = AppHost.screenText(activity);
            if (!shown.contains(text)) {
                Thread.sleep(100);
            }
        }
        return shown;
    }
}
