package com.milelix.shoebox.net;

/**
 * Each id is the decimal String.hashCode of a fixed name, so the values are the same on every run
 * and device.
 */
public interface CollectionIds {

    String VIDEO_COLLECTION_ID = String.valueOf("VideoCollection".hashCode());
    String TIMELINE_COLLECTION_ID = String.valueOf("TimelineCollection".hashCode());

}
