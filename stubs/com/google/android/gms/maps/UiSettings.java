/*
 * Stand-in for Google Maps' UiSettings (com.google.android.gms.maps.UiSettings).
 */
package com.google.android.gms.maps;

/**
 * Settings are only stored here; no map reacts to them.
 */
public class UiSettings {
    private boolean gesturesEnabled = true;
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
