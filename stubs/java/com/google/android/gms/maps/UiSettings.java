// Stand-in for Google Play services Maps (com.google.android.gms.maps.UiSettings); Play services is absent here.
package com.google.android.gms.maps;

/** The map's UI switches. */
public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
