/*
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps.GoogleMap): it holds the
 * markers added to it and the camera target and zoom it was moved to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    /** The highest zoom level Google Maps offers for most places. */
    private static final float MAX_ZOOM = 21f;

    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private LatLng cameraTarget;
    private float cameraZoom;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Returns nothing here; the library's addMarker returns the Marker it adds.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    /**
     * Fixed here; the library's value varies with the map type and the place shown.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }
}
