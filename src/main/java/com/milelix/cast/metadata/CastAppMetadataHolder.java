package com.milelix.cast.metadata;

import com.google.android.gms.cast.ApplicationMetadata;

/**
 * Stores the metadata of a Cast application.
 */
public final class CastAppMetadataHolder implements CastSession {

    private ApplicationMetadata metadata;

    /**
     * Keeps the given metadata as is; null is stored without a check.
     */
    public CastAppMetadataHolder(ApplicationMetadata metadata) {
        this.metadata = metadata;
    }
}
