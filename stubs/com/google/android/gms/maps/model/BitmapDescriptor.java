// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps): the
// image of a marker, kept as a drawable resource id or the hue of the default pin (no drawing).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    /** Drawable resource id, or 0 for the default pin. */
    public final int resourceId;
    /** Hue of the default pin in degrees [0, 360). */
    public final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
