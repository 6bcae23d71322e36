/*
 * Stand-in for Google Cast's ApplicationMetadata (com.google.android.gms.cast.ApplicationMetadata):
 * which receiver app runs on the device.
 */
package com.google.android.gms.cast;

public final class ApplicationMetadata {
    private final String applicationId;

    ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
