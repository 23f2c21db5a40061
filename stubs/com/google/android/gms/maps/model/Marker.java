// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps): a marker kept
// in memory by the GoogleMap stand-in that added it (GoogleMap.addMarker); nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {

    /** What a marker asks of the map that owns it. */
    public interface Host {
        void removeMarker(Marker marker);

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private final String id;
    private final LatLng position;
    private final float zIndex;
    private final BitmapDescriptor icon;
    private String title;

    /** Made by GoogleMap.addMarker. */
    public Marker(Host host, String id, MarkerOptions options) {
        this.host = host;
        this.id = id;
        this.position = options.getPosition();
        this.zIndex = options.getZIndex();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInfoWindowAnchor(float anchorU, float anchorV) {
        // The info window view is placed by the map stand-in itself, so the anchor is not used.
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    /** Takes the marker off its map. */
    public void remove() {
        host.removeMarker(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + (title != null ? " \"" + title + "\"" : "") + "}";
    }
}
