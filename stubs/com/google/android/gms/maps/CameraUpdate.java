/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps.CameraUpdate): a new
 * target, a new zoom level, or both.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    /** null when the target stays. */
    final LatLng target;
    /** NaN when the zoom level stays. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
