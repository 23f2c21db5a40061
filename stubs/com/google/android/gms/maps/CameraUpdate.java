// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps): a camera move
// made by CameraUpdateFactory and carried out by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /** New target; null for a bounds update. */
    final LatLng target;
    /** New zoom, or NaN to keep the current zoom. */
    final float zoom;
    /** Bounds to fit, or null. */
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
