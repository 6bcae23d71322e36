/*
 * Renames a gallery through the manager's API client, then passes the gallery id, the requested
 * name and the success flag to every registered listener.
 */
package com.milelix.shoebox.cache;

public final class GalleryRenameTask implements Runnable {

    final DataManager dataManager;
    final String galleryId;
    final String name;

    public GalleryRenameTask(DataManager mgr, String picset, String name) {
        dataManager = mgr;
        this.galleryId = picset;
        this.name = name;
    }

    @Override
    public void run() {

        boolean success = dataManager.store.renameGallery(galleryId,
                name);

        synchronized (dataManager) {
            for (DataManager.DataListener listener : dataManager.listeners) {
                try {
                    // Listeners receive the requested name even when the rename failed, so they
                    // should check success before applying it.
                    listener.onGalleryRename(galleryId, name, success);
                } catch (Exception e) {
                    // ignore failing listener
                }
            }

        }
    }

}
