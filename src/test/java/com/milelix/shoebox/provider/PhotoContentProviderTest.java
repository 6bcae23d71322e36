/*
 * Checks that share URIs are served only for the photo that is currently selected and only when
 * that photo has bytes to stream. The test puts a one-photo collection into ShoeboxData, selects
 * index 0 and builds a share URI for each key through ShoeboxShareActivity. It then expects both a
 * stream open and a query on that URI to be refused.
 */
package com.milelix.shoebox.provider;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.ShoeboxShareActivity;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import java.io.FileNotFoundException;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PhotoContentProviderTest {
    /** Only the photo now selected is served: another key's URI, or a photo with no bytes, is refused. */
    @Test
    public void refusesPhotosOtherThanTheSelectedOne() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        PhotoSet shown = ShoeboxData.newPhotoSet("all", "All photos", null, null, null, 1);
        shown.putPhoto("all", 0, "selected-key");
        ShoeboxData.setCurrentCollection(shown);
        ShoeboxData.setSelectedIndex(0);

        for (String key : Arrays.asList("other-key", "selected-key")) {
            // Both URIs use the same label, so they differ only in the key.
            Uri uri = ShoeboxShareActivity.buildShareUri(RuntimeEnvironment.getApplication(), key, "2 Years Ago");
            try {
                resolver.openInputStream(uri).close();
                fail("served " + key);
            } catch (FileNotFoundException expected) {
                // other-key: not the selection; selected-key: no photo bytes loaded
            } catch (java.io.IOException e) {
                fail(e.toString());
            }
            // A refused URI also gives a null cursor, so the query path turns it away just as the
            // stream path does.
            assertNull(resolver.query(uri, null, null, null, null));
        }
    }
}
