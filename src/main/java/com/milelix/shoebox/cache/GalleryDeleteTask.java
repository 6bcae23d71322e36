/*
 * Deletes a gallery through the manager's API client, then reports the gallery id and the success
 * flag to every registered listener.
 */
package com.milelix.shoebox.cache;

public final class GalleryDeleteTask implements Runnable {

    final String galleryId;
    final DataManager dataManager;

    public GalleryDeleteTask(DataManager mgr, String id) {
        dataManager = mgr;
        galleryId = id;
    }

    @Override
    public void run() {

        boolean success = dataManager.store.deleteGallery(galleryId);

        // Listeners hear the outcome whether or not the delete succeeded, under the same lock that
        // guards listener registration.
        synchronized (dataManager) {
            for (DataManager.DataListener listener : dataManager.listeners) {
                try {
                    listener.onGalleryDelete(galleryId, success);
                } catch (Exception e) {
                    // ignore failing listener
                }
            }
        }
    }

}
