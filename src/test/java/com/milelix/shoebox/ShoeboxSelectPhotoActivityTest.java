/*
 * Drives the photo picker from end to end under Robolectric against a local server. An
 * ACTION_GET_CONTENT request for images starts ShoeboxSelectPhotoActivity, which hands off to the
 * home screen. The user's tap is represented by storing a selected photo key in ShoeboxData. Once
 * the home screen finishes, the picker is resumed and must return RESULT_OK with a JPEG content
 * URI from its own provider that decodes as the stored photo.
 */
package com.milelix.shoebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.provider.SelectPhotoContentProvider;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import java.io.InputStream;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class ShoeboxSelectPhotoActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void returnsThePickedPhotoAsReadableContent() throws Exception {
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2020, 1, 2)));
        ShoeboxSyncService.completeInitialSync(RuntimeEnvironment.getApplication());
        String key = AppHost.loadPhotos(1).getPhotoKey(0);
        // Registered before any activity is built, because the activities set up below may bind to
        // the sync service.
        AppHost.bindable(ShoeboxSyncService.class);
        ActivityController<ShoeboxSelectPhotoActivity> picker = Robolectric.buildActivity(ShoeboxSelectPhotoActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup();

        // The picker does not show photos itself; its first step is to start the home screen, and
        // the intent it started is reused to build that screen.
        Intent home = shadowOf(picker.get()).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // the user taps the photo in a grid opened from the picking home screen (GalleryScreenActivity:738)
        ShoeboxData.setSelectedPhotoKey(key);
        HomeScreenActivity homeScreen = Robolectric.buildActivity(HomeScreenActivity.class, home).setup().get();
        // Polls up to 100 times, 100 ms apart (about 10 s), running the main looper each time,
        // because the home screen finishes only after work that does not complete within a single
        // idle.
        for (int i = 0; i < 100 && !homeScreen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The picker's result is read only after this pause and resume, which stands for the
        // picker coming back to the foreground once the home screen is gone.
        picker.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        Uri photo = shadowOf(picker.get()).getResultIntent().getData();
        assertEquals(SelectPhotoContentProvider.getAuthority(picker.get()), photo.getAuthority());
        assertEquals("image/jpeg", shadowOf(picker.get()).getResultIntent().getType());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(photo)) {
            // Decoding the stream shows the provider serves real image bytes and not just a URI;
            // 16 is the same width the share test expects for a loaded photo.
            assertEquals(16, BitmapFactory.decodeStream(in).getWidth());
        }
        assertTrue(picker.get().isFinishing());
    }
}
