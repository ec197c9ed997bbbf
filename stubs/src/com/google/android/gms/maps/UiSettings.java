// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (the plain map view draws no buttons).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    /**
     * Only stores the flag, which nothing here reads; the real setting shows or hides the
     * my-location button.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
