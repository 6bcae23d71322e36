/*
 * Checks the list of folders to back up. With storage permissions granted, the screen lists the
 * default public folders. A folder picked through the system document-tree picker is added both to
 * the screen and to the paths the sync service stores, and reset brings back the defaults alone.
 * No server rule is used; the picker's answer is fed back with receiveResult as an OK result
 * carrying a tree URI.
 */
package com.milelix.shoebox.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.R;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The folders to back up: listed on the screen, and a folder picked there is what the backup then reads. */
@RunWith(AppTestRunner.class)
public class SyncFoldersScreenActivityTest {
    @Test
    public void pickedFolderIsListedAndStoredForTheBackup() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the screen is built, since the screen lists storage folders.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.bindable(ShoeboxSyncService.class);
        Activity screen = Robolectric.buildActivity(SyncFoldersScreenActivity.class).setup().get();
        // Runs the main looper so the folder list is on screen before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        String movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        String shown = AppHost.screenText(screen);
        assertTrue(shown, shown.contains(dcim) && shown.contains(movies));

        // the user adds a folder through the system's folder picker
        screen.findViewById(R.id.addFolderButton).performClick();
        // The started-for-result record holds the intent, and receiveResult below matches the
        // pending request through that same intent.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        String tree = "content://com.android.externalstorage.documents/tree/primary%3ABackup";
        // The result carries the tree URI as data, as the system picker returns it.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppHost.screenText(screen).contains(tree));
        List<String> stored = Arrays.asList(ShoeboxSyncService.getSyncStatusPaths(app));
        // The picked tree is stored alongside the defaults, not in place of them. Only membership
        // is checked here, not order.
        assertTrue(stored.toString(), stored.contains(tree) && stored.contains(dcim) && stored.contains(movies));

        // reset brings back the default folders alone
        screen.findViewById(R.id.resetFolderButton).performClick();
        // After reset, the exact array and order are DCIM, Pictures, Movies, and the picked tree
        // is gone. It is read without idling the looper, so the reset must store its paths during
        // the click.
        assertArrayEquals(new String[] {dcim,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), movies},
                ShoeboxSyncService.getSyncStatusPaths(app));
    }
}
