/*
 * Fetches the preview of one story with the fixed layout "rows_preview" through the manager's
 * client, then hands it to every registered listener.
 */
package com.milelix.shoebox.cache;

import com.milelix.shoebox.story.StoryPreview;

public final class StoryPreviewRefreshTask implements Runnable {

    final DataManager dataManager;
    final String storyId;

    public StoryPreviewRefreshTask(DataManager mgr, String storyId) {
        dataManager = mgr;
        this.storyId = storyId;
    }

    @Override
    public void run() {
        StoryPreview info = dataManager.store
                .getStoryPreview(storyId, "rows_preview");

        synchronized (dataManager) {
            for (DataManager.DataListener listener : dataManager.listeners) {
                try {
                    // Unlike DataManager.refreshStoryPreview, there is no earlier preview here, so
                    // listeners receive null as the first argument and the fetched result,
                    // possibly null, as the second.
                    listener.onStoryPreviewUpdate(null, info);
                } catch (Exception e) {
                    // ignore failing listener
                }
            }
        }
    }
}
