/*
 * Shares the current single photo with another app. An extra activity is registered that accepts
 * ACTION_SEND for images. ShoeboxShareActivity is opened on the first loaded photo, the test waits
 * for that app's label, and the label is tapped in the share-target grid. The started intent must
 * carry a content URI that both streams a decodable image and answers an OpenableColumns query
 * with a positive size. clickTarget performs the tap by searching the view tree by text, because
 * the grid items are not reached by id.
 */
package com.milelix.shoebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.io.InputStream;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ShoeboxShareActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void sharesThePhotoToAnotherAppAsJpegContent() throws Exception {
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2020, 1, 2)));
        PhotoSet photos = AppHost.loadPhotos(1);
        // the single-photo screen showing the first photo
        ShoeboxData.setCurrentCollection(photos);
        ShoeboxData.setSelectedIndex(0);
        ComponentName pixels = new ComponentName("com.example.pixels", "com.example.pixels.Share");
        // The label set here is the text the share grid shows for this activity and the text
        // clickTarget later searches for.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(pixels).nonLocalizedLabel = "Pixels";
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        // Implicit activity lookups made for startActivity match only filters that carry
        // CATEGORY_DEFAULT, so without it the activity would not be offered as a target.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(pixels, filter);
        // Granted before the screen is built, so any check the screen makes for these permissions
        // passes rather than stopping on a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.GET_ACCOUNTS);
        AppHost.bindable(ShoeboxSyncService.class);
        ShoeboxShareActivity screen = Robolectric.buildActivity(ShoeboxShareActivity.class,
                new Intent().putExtra("sharedPhotoKey", photos.getPhotoKey(0))).setup().get();

        System.out.println(PhotoAccount.await(screen, "Pixels"));
        // Fails if no view whose text contains the label has a clickable ancestor.
        assertTrue(clickTarget(screen.findViewById(R.id.shareTargetGrid), "Pixels"));
        Intent sent = AppHost.awaitStarted(screen);

        assertNotNull(sent);
        assertEquals(pixels, sent.getComponent());
        // The stream must be a content URI rather than a file path, so the receiving app reads it
        // through this app's resolver.
        Uri photo = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", photo.getScheme());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Bitmap image;
        try (InputStream in = resolver.openInputStream(photo)) {
            image = BitmapFactory.decodeStream(in);
        }
        assertEquals(16, image.getWidth());
        // A positive OpenableColumns.SIZE shows the provider also answers metadata queries for the
        // shared URI, not only stream opens.
        try (Cursor info = resolver.query(photo, null, null, null, null)) {
            assertTrue(info.moveToFirst());
            assertTrue(info.getLong(info.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }

    /**
     * Depth-first search for a TextView whose text contains label. From a match it climbs through
     * parents to the first view with a click listener, clicks it, and idles the main looper for
     * 500 ms so the click's posted work runs. A match with no clickable ancestor does not end the
     * search; later siblings are still tried. It returns false only when the whole tree yields no
     * click.
     */
    private static boolean clickTarget(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(label)) {
            // At the top of the hierarchy getParent() is not a View, so the climb stops there
            // instead of casting.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    v.performClick();
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
                    return true;
                }
            }
        }
        // The instanceof check in the loop condition makes the loop run zero times for a plain
        // View.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickTarget(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }
}
