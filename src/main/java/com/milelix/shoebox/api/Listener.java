package com.milelix.shoebox.api;

import com.milelix.shoebox.cache.MediaItem;

import java.util.List;

/**
 * Interface to implement to be notified of media updates.
 */
public interface Listener {
   /**
    * Callback for updated media.
    * @param itemUpdates Newly updated items.
    */
   void onMediaUpdate (List<MediaItem> itemUpdates);
}
