/*
 * Covers the two ways into ShoeboxShareToGalleryActivity. With a sharedPhotoKey extra, the user
 * creates a new album in a dialog and the screen forwards to ShoeboxShareActivity. With an
 * ACTION_SEND stream from another app, the user picks an existing album and the image is uploaded
 * into it. Both outcomes are checked by reading the album back from the server with
 * ShoeboxApiClient through albumPhotos. OtherAppFiles plays the other app, serving a file from the
 * cache directory under its own authority.
 */
package com.milelix.shoebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ListView;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.Gallery;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.time.LocalDate;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class ShoeboxShareToGalleryActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void sharesAPhotoToANewAlbum() throws Exception {
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2020, 1, 2)));
        String key = AppHost.loadPhotos(1).getPhotoKey(0);
        AppHost.bindable(ShoeboxSyncService.class);
        ShoeboxShareToGalleryActivity screen = Robolectric.buildActivity(ShoeboxShareToGalleryActivity.class,
                new Intent().putExtra("sharedPhotoKey", key)).setup().get();

        // The button opens the name dialog; idling for 500 ms lets it show before getLatestDialog
        // is read, which would otherwise return no dialog or an older one.
        screen.findViewById(R.id.createSharedGalleryBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AlertDialog create = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The name typed here is expected back unchanged as the galleryName extra.
        AppHost.findEdit(create.getWindow().getDecorView()).setText("Picnic");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The album exists on the server by the time the screen forwards, so its galleryId extra
        // can be looked up there.
        Intent next = AppHost.awaitStarted(screen);
        assertNotNull(next);
        assertEquals(ShoeboxShareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Picnic", next.getStringExtra("galleryName"));
        // The new album's first item is the shared photo, so creating the album also added the
        // photo to it.
        assertEquals(key, albumPhotos(next.getStringExtra("galleryId"))[0].key);
    }

    @Test
    public void addsAnImageSharedByAnotherAppToAnAlbum() throws Exception {
        // This account gets no dated photos, and the test relies on the album created next being
        // item 0 both in the list and in getGalleries().
        PhotoAccount.signUp();
        new ShoeboxApiClient(RuntimeEnvironment.getApplication()).createGallery("Inbox");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        // A 20x10 JPEG is written with ImageIO on the JVM; its width of 20 is what identifies the
        // uploaded copy at the end.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // Registers OtherAppFiles under the authority used in the stream URI, so the screen's
        // content resolver reaches it.
        Robolectric.setupContentProvider(OtherAppFiles.class, "other.app.files");
        AppHost.bindable(ShoeboxSyncService.class);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app.files/" + picture.getAbsolutePath()));
        ShoeboxShareToGalleryActivity screen = Robolectric.buildActivity(ShoeboxShareToGalleryActivity.class, send).setup().get();

        ListView albums = screen.findViewById(R.id.sharedGalleryList);
        // The album list fills once the galleries load; this waits up to about 10 s for the
        // adapter to hold at least one item before clicking.
        for (int i = 0; i < 100 && (albums.getAdapter() == null || albums.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Clicking the first album starts the upload, and the screen finishes only after that,
        // which the next loop waits for.
        shadowOf(albums).performItemClick(0);
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        assertTrue(screen.isFinishing());
        // The gallery is read from the server rather than from the screen, so the check covers
        // what was stored.
        Gallery inbox = new ShoeboxApiClient(RuntimeEnvironment.getApplication()).getGalleries().getGallery(0);
        MediaItem[] added = albumPhotos(String.valueOf(inbox.galleryId));
        assertEquals(1, added.length);
        // A width of 20 matches the image written above, so the stored item is this picture.
        assertEquals(20, added[0].width);
    }

    /**
     * Finds a gallery by its id in string form, wraps it as a one-item section through
     * ShoeboxData.newSectionItem, and asks the server for up to 10 media from offset 0. It returns
     * null when no gallery has that id.
     */
    private static MediaItem[] albumPhotos(String galleryId) {
        ShoeboxApiClient api = new ShoeboxApiClient(RuntimeEnvironment.getApplication());
        for (Gallery gallery : api.getGalleries().galleries) {
            // Ids are compared as strings because one caller passes the galleryId intent extra,
            // which arrives as a string.
            if (String.valueOf(gallery.galleryId).equals(galleryId)) {
                PhotoSet album = ShoeboxData.newSectionItem(gallery, 1);
                return api.queryMedia(album, 0, 10);
            }
        }
        return null;
    }

    /** Another app's files, shared as content:// URIs. */
    public static class OtherAppFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Opens the file named by the URI path read-only; the mode argument is not consulted, so
         * every caller gets a read-only descriptor.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * No cursor is served, so metadata such as name or size cannot be queried for these URIs.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
