/*
 * Checks UploadStatusStore's rules on hand-built statuses: turning stored codes back into states,
 * the progress percent in each phase, and the title and message texts. The status helper varies
 * only the state, current path, bytes sent, bytes total and waiting count, and fixes every other
 * field.
 */
package com.milelix.shoebox.sync.queue;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.sync.queue.UploadStatusStore.UploadState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The status rules behind the upload notification and the screens that show sync progress. */
@RunWith(AppTestRunner.class)
public class UploadStatusStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void statesGiveProgressAndTexts() {
        // codes are stored in preferences: each keeps its state, anything else is invalid
        assertEquals(UploadState.STOPPED_STORAGE, UploadState.fromCode(UploadState.STOPPED_STORAGE.code));
        // fromCode maps 19 to INVALID rather than throwing.
        assertEquals(UploadState.INVALID, UploadState.fromCode(19));

        // progress: a share of the current file while uploading, none while loading, -1 once done or stopped
        assertEquals(25, UploadStatusStore.getProgressPercent(status(UploadState.UPLOADING_PHOTOS, "/DCIM/a.jpg", 512, 2048, 0)));
        // With no current path the byte counts are ignored, and progress is 0.
        assertEquals(0, UploadStatusStore.getProgressPercent(status(UploadState.UPLOADING_PHOTOS, null, 512, 2048, 0)));
        assertEquals(0, UploadStatusStore.getProgressPercent(status(UploadState.LOADING_PHOTOS, null, 0, 0, 0)));
        assertEquals(-1, UploadStatusStore.getProgressPercent(status(UploadState.DONE_NEW_PHOTOS, null, 0, 0, 0)));

        // a stop for coverage with photos left over says how many wait for Wi-Fi
        assertEquals("Waiting for a connection", UploadStatusStore.getStatusMessage(app, status(UploadState.STOPPED_COVERAGE, null, 0, 0, 0)));
        // The count of waiting photos goes into the message, singular for 1 and plural for 3.
        assertEquals("3 photos ready for backup", UploadStatusStore.getStatusMessage(app, status(UploadState.STOPPED_COVERAGE, null, 0, 0, 3)));
        assertEquals("1 photo ready for backup", UploadStatusStore.getStatusMessage(app, status(UploadState.STOPPED_COVERAGE, null, 0, 0, 1)));
        assertEquals("Backup paused", UploadStatusStore.getStatusTitle(app, status(UploadState.STOPPED_PHOTOS, null, 0, 0, 0)));
        // The same stop state gets a different title once photos are waiting: 0 gives Backup
        // paused and 2 gives No Wi-Fi.
        assertEquals("No Wi-Fi", UploadStatusStore.getStatusTitle(app, status(UploadState.STOPPED_PHOTOS, null, 0, 0, 2)));
    }

    private static UploadStatus status(UploadState state, String path, long sent, long total, int waiting) {
        // The four fixed counts come before the path, and the last three arguments are the ones
        // each assertion changes.
        return new UploadStatus(state.code, 10, 3, 10, 0, path, sent, total, waiting);
    }
}
