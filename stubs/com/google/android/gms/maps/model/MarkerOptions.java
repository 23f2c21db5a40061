// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services maps): the
// settings a marker is added with.
package com.google.android.gms.maps.model;

/**
 * Unlike the real class, this one is not Parcelable.
 */
public final class MarkerOptions {

    private LatLng position;
    private float zIndex;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latLng;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getZIndex() {
        return zIndex;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
