/*
 * Drives the export screens as a user would, against a local server. select opens
 * ExportSelectionScreenActivity and clicks one button, next builds whatever activity the given
 * screen started, and waitFor pumps the main looper until a condition holds. setUp signs up an
 * account and stores it for both the sync service and DataManager. The device test uploads two
 * photos, sets up storage, Wi-Fi and battery, walks through the info and status screens, and
 * compares the saved files byte for byte with the bytes uploaded. The Dropbox test follows the
 * browser intent to the OAuth setup page and checks its token with the server.
 */
package com.milelix.shoebox.ui.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Export from the selection screen: to the device (originals saved) and to Dropbox (browser at the OAuth setup). */
@RunWith(AppTestRunner.class)
public class ExportSelectionScreenActivityTest {
    private static final String EMAIL = "export@example.com";
    private static final String PASSWORD = "secret";
    @Rule public final LocalServerRule server = new LocalServerRule();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        assertTrue(new ShoeboxApiClient(app).createAccount("Export", EMAIL, PASSWORD, "android", null));
        ShoeboxSyncService.saveAccount(app, EMAIL, PASSWORD);
        DataManager.getInstance(app).saveSetting(EMAIL, PASSWORD);
        AppHost.bindable(ShoeboxSyncService.class);
    }

    @Test
    public void deviceExportSavesTheOriginals() throws Exception {
        byte[] first = upload("beach.jpg", 1);
        byte[] second = upload("hills.jpg", 2);
        // Set after the uploads, which go straight to the server and need none of these
        // conditions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A level of 80 out of 100 with no charging status, unlike the full, charging battery the
        // sync tests use.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        // The selection screen only starts the next activity, and next builds it from the recorded
        // intent.
        Activity info = next(select(R.id.exportDeviceButton));
        assertEquals(ExportToDeviceInfoScreenActivity.class, info.getClass());
        // Waits until the button is visible before reading the counts text, which must name both
        // uploads and no videos.
        waitFor(() -> info.findViewById(R.id.exportActionButton).getVisibility() == android.view.View.VISIBLE);
        assertTrue(AppHost.screenText(info), AppHost.screenText(info).contains("2 photos and 0 videos"));
        info.findViewById(R.id.exportActionButton).performClick();

        Activity status = next(info);
        assertEquals(ExportToDeviceStatusScreenActivity.class, status.getClass());
        waitFor(() -> AppHost.screenText(status).contains("Export Complete"));
        // Each exported file keeps the name it was uploaded under, so it can be matched against
        // the exact bytes posted.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Shoebox Export");
        assertTrue(Arrays.equals(first, java.nio.file.Files.readAllBytes(new File(dir, "beach.jpg").toPath())));
        assertTrue(Arrays.equals(second, java.nio.file.Files.readAllBytes(new File(dir, "hills.jpg").toPath())));
    }

    @Test
    public void dropboxExportOpensTheBrowserWithAnExportToken() throws Exception {
        ExportToDropboxScreenActivity dropbox = (ExportToDropboxScreenActivity) next(select(R.id.exportDropboxButton));
        // Clicks only once the screen holds an export token, because the page URL checked below
        // carries that token.
        waitFor(() -> ExportToDropboxScreenActivity.getExportToken(dropbox) != null);
        dropbox.findViewById(R.id.exportActionButton).performClick();
        // Idling lets the work posted by the click run and start the browser intent.
        shadowOf(Looper.getMainLooper()).idle();

        Intent browser = shadowOf(dropbox).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals("/export_oauth_setup", page.getPath());
        assertEquals("dropbox", page.getQueryParameter("platform"));
        // the server knows the token the screen got
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(
                server.get().getUrl() + "/export_oauth_setup?export_token=" + page.getQueryParameter("export_token")).build()).execute()) {
            assertEquals(200, r.code());
        }
    }

    /**
     * Builds a fresh selection screen on every call, so tests share no screen state. The intent
     * started by the click stays recorded on the returned activity.
     */
    private Activity select(int button) {
        Activity selection = Robolectric.buildActivity(ExportSelectionScreenActivity.class).setup().get();
        selection.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return selection;
    }

    /**
     * If from has started nothing, the intent is null and building the activity fails at once.
     */
    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    /**
     * Resolves the intent's explicit component to an Activity subclass, and turns a class that
     * cannot be found into a test failure.
     */
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A photo stored on the server, uploaded as the backup uploads it. */
    private byte[] upload(String name, int seed) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(seed, seed, 0xff0000);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", bytes);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("source_path", "/DCIM/" + name)
                .addFormDataPart("image", name, RequestBody.create(MediaType.parse("application/octet-stream"), bytes.toByteArray())).build();
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.get().getUrl() + "/api/upload")
                .header("Authorization", Credentials.basic(EMAIL, PASSWORD)).post(body).build()).execute()) {
            // The upload endpoint answers with the body true when it succeeds.
            assertEquals("true", r.body().string());
        }
        return bytes.toByteArray();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, at least 10 s, then asserts once more, so a timeout
     * fails with the last result.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
