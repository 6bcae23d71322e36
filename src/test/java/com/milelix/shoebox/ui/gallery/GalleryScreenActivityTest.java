/*
 * Takes an album through the gallery screen against a local server: a rename, the removal of one
 * photo in the single-photo viewer, and deletion of the album. PhotoAccount uploads 32 photos with
 * the same time, AppHost loads them, and the API client puts them into a new album. The screen is
 * opened from the intent the albums screen starts when the card is opened. After each step the
 * test checks both what the screen shows and what the server returns.
 */
package com.milelix.shoebox.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.Gallery;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import com.milelix.shoebox.ui.share.SharedGalleriesScreenActivity;
import com.milelix.shoebox.ui.singlephoto.SinglePhotoScreenActivity;
import java.time.LocalDate;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class GalleryScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void renamesRemovesAPhotoThenDeletesTheAlbum() throws Exception {
        long[] dates = new long[32];
        Arrays.fill(dates, PhotoAccount.at(LocalDate.of(2020, 1, 2)));
        PhotoAccount.signUp(dates);
        ShoeboxApiClient api = new ShoeboxApiClient(RuntimeEnvironment.getApplication());
        // The loaded set provides the keys that are looked up in PhotoCache below.
        PhotoSet photos = AppHost.loadPhotos(32);
        Gallery album = api.createGallery("Trip");
        MediaItem[] items = new MediaItem[32];
        for (int i = 0; i < items.length; i++) {
            // Each key from the loaded set is turned into its cached MediaItem so it can be added
            // to the album.
            items[i] = PhotoCache.getInstance(RuntimeEnvironment.getApplication()).getPhoto(photos.getPhotoKey(i));
        }
        api.addMediaToGallery(album, items);
        AppHost.bindable(ShoeboxSyncService.class);
        // a tap on the album's card in the albums screen
        SharedGalleriesScreenActivity albums = Robolectric.buildActivity(SharedGalleriesScreenActivity.class).setup().get();
        // The section item carries the album together with its count of 32.
        AppUtils.openGalleryCollection(albums, ShoeboxData.newSectionItem(album, 32), "Albums", "open", null, false);
        Intent open = shadowOf(albums).getNextStartedActivity();
        GalleryScreenActivity screen = Robolectric.buildActivity(GalleryScreenActivity.class, open).setup().get();

        shadowOf(screen).clickMenuItem(R.id.menu_rename_album);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = AppHost.findEdit(rename.getWindow().getDecorView());
        name.setText("Summer Trip");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String shown = PhotoAccount.await(screen, "Summer Trip");
        assertTrue(shown, shown.contains("Summer Trip"));
        // all 32 photos of the album, between the grid's header and footer
        assertEquals(34, screen.gridView.getItemCount());
        // With a single album on the server, its first name must be the new one.
        assertEquals("Summer Trip", api.getGalleries().getGalleryNames().iterator().next());

        // the album's first photo, removed from the album in the viewer: the grid keeps 31 cells
        screen.gridView.gridView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.thumbnailOverlay).performClick();
        SinglePhotoScreenActivity viewer = Robolectric.buildActivity(
                SinglePhotoScreenActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Waits until the viewer shows the first of 32 before deleting, so the menu acts on a
        // loaded photo.
        PhotoAccount.await(viewer, "1 of 32");
        shadowOf(viewer).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown = PhotoAccount.await(viewer, "1 of 31");
        assertTrue(shown, shown.contains("1 of 31"));
        assertEquals(33, screen.gridView.getItemCount());
        // Asks the server for up to 40 items, more than the 31 expected, so a 32nd item left
        // behind would show.
        assertEquals(31, api.queryMedia(ShoeboxData.getNextSet(), 0, 40).length);

        shadowOf(screen).clickMenuItem(R.id.menu_delete_album);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 100 rounds of idling with 100 ms sleeps, ending as soon as the screen finishes
        // after the delete.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(screen.isFinishing());
        // Once the screen has closed, no album is left on the server.
        assertEquals(0, api.getGalleries().getGalleryNames().size());
    }
}
