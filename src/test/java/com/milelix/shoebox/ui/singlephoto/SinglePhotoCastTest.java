/*
 * Checks casting the shown photo from the single photo screen to a cast device the test drives.
 * connect picks the device from the cast menu's route list and plays the receiver's side of the
 * handshake on the sync namespace. The test then taps cast and expects a cache_photo message on
 * the control namespace, answers cache_ready, and expects show_photo with the same URL. disconnect
 * ends the session, and connect, disconnect, last and find are public static.
 */
package com.milelix.shoebox.ui.singlephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.google.android.gms.cast.CastDevice;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import java.util.List;
import org.json.JSONObject;
import com.milelix.shoebox.ui.PhotoAccount;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Casting the shown photo: pick the cast device, the receiver's handshake, then the photo on the control channel. */
@RunWith(AppTestRunner.class)
public class SinglePhotoCastTest {
    /**
     * The two custom cast namespaces: SYNC carries the init, ready and ready_ack handshake, and
     * CONTROL carries the photo messages.
     */
    static final String SYNC = "urn:x-cast:com.milelix.shoebox.chromecast.sync";
    static final String CONTROL = "urn:x-cast:com.milelix.shoebox.chromecast.control";

    @Rule public final LocalServerRule server = new LocalServerRule();

    @Before
    public void setUp() throws Exception {
        // Runs before the test so an account exists before the photo screen is built.
        PhotoAccount.signUp();
    }

    @Test
    public void castsShownPhotoToSelectedDevice() throws Exception {
        AppHost.bindable(ShoeboxSyncService.class);
        // A one-photo set whose only photo has id "4711" is made the current collection, and the
        // intent's initialIndex 0 shows that photo.
        PhotoSet set = ShoeboxData.newPhotoSet("set1", "Photos", null, null, null, 1);
        set.putPhoto("set1", 0, "4711");
        ShoeboxData.setCurrentCollection(set);
        SinglePhotoScreenActivity screen = Robolectric.buildActivity(SinglePhotoScreenActivity.class,
                new Intent().putExtra("initialIndex", 0)).setup().get();
        idle();

        CastDevice device = connect(screen);

        screen.findViewById(R.id.chromecastRemoteCastPhotoBtn).performClick();
        idle();
        // last takes the newest message on CONTROL, so earlier messages on that namespace do not
        // affect the check.
        JSONObject cache = new JSONObject(last(device.getReceivedMessages(CONTROL)));
        assertEquals("cache_photo", cache.getString("action"));
        String url = cache.getJSONObject("payload").getString("photo_url");
        // The screen sends the thumbnail URL of photo "4711" for the receiver to cache.
        assertEquals(MediaItem.getThumbnailUrl("4711"), url);
        // Answers with the same URL as a receiver that has finished caching; the screen should
        // reply with show_photo for it.
        device.sendToSender(CONTROL, "{\"action\":\"cache_ready\",\"payload\":{\"photo_url\":\"" + url + "\"}}");
        idle();

        JSONObject show = new JSONObject(last(device.getReceivedMessages(CONTROL)));
        assertEquals("show_photo", show.getString("action"));
        assertEquals(url, show.getJSONObject("payload").getString("photo_url"));
        // The cast session is shared by all screens, so it is ended here rather than left open.
        disconnect(screen);
    }

    /** The user picks the cast device from the cast button; the receiver app answers the ready handshake. */
    public static CastDevice connect(Activity screen) throws Exception {
        // The cast menu item opens a route chooser. find locates its ListView, and the click picks
        // row 0, the first route.
        shadowOf(screen).clickMenuItem(R.id.action_chromecast);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        idle();
        CastDevice device = null;
        // Keeps the last non-default route's device. If there is none, device stays null and the
        // next line throws a NullPointerException.
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(screen).getRoutes()) {
            if (!route.isDefault()) device = CastDevice.getFromBundle(route.getExtras());
        }
        // The receiver's init on SYNC must make the screen answer "ready" on the same namespace,
        // and the assertion checks the newest message there.
        assertTrue(device.sendToSender(SYNC, "{\"action\":\"init\"}"));
        idle();
        assertEquals("ready", action(last(device.getReceivedMessages(SYNC))));
        // ready_ack with a usercount of 1 completes the handshake before control messages are
        // sent.
        device.sendToSender(SYNC, "{\"action\":\"ready_ack\",\"payload\":{\"usercount\":1}}");
        idle();
        return device;
    }

    /** The user ends the session from the cast button's dialog (the cast session is shared by all screens). */
    public static void disconnect(Activity screen) {
        // While connected, the cast button shows an AlertDialog whose positive button ends the
        // session. The cast fails if another kind of dialog appears.
        shadowOf(screen).clickMenuItem(R.id.action_chromecast);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Runs every main-looper task that is due now, without moving the clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with "no message" on an empty list rather than an index error, and otherwise returns
     * the newest entry.
     */
    public static String last(List<String> messages) {
        assertTrue("no message", !messages.isEmpty());
        return messages.get(messages.size() - 1);
    }

    /**
     * Parses the message as JSON and returns its action; a missing action or malformed JSON throws
     * a JSONException.
     */
    static String action(String message) throws Exception {
        return new JSONObject(message).getString("action");
    }

    /**
     * Depth-first, pre-order search that checks the given view itself before its children. It
     * returns the first view of the type found, or null if there is none.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
