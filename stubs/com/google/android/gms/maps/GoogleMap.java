// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps). The map is a
// renderer, so this keeps its state in memory and draws no tiles: the camera (target and zoom;
// the visible region is worked out in Web Mercator from the map view's size), the markers and
// the one shown info window (its view, from the InfoWindowAdapter, is put on the map view).
// Camera moves call the camera idle listener on the main thread once the camera has settled.
// performMarkerClick / performInfoWindowClick stand for a user's taps, for tests.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    private static final double TILE_SIZE = 256.0;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public void removeMarker(Marker marker) {
            GoogleMap.this.removeMarker(marker);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    };

    private ViewGroup mapView;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int nextMarkerId = 0;
    private boolean myLocationEnabled = false;
    private boolean idlePending = false;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(ViewGroup mapView) {
        this.mapView = mapView;
    }

    void setMapView(ViewGroup mapView) {
        this.mapView = mapView;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        applyCameraUpdate(update);
    }

    /** Moves at once (nothing is drawn to animate); the idle listener follows as after a move. */
    public void animateCamera(CameraUpdate update) {
        applyCameraUpdate(update);
    }

    private void applyCameraUpdate(CameraUpdate update) {
        LatLng target;
        float zoom;
        if (update.bounds != null) {
            target = centerOf(update.bounds);
            // Before layout the real map throws IllegalStateException on a bounds update; this
            // stub falls back to the screen size.
            zoom = zoomToFit(update.bounds, update.padding);
        } else {
            target = update.target;
            zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        camera = new CameraPosition(target, zoom, camera.tilt, camera.bearing);
        scheduleCameraIdle();
    }

    /** One idle call after the camera stops, however many moves came before it. */
    private void scheduleCameraIdle() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        mainHandler.post(() -> {
            idlePending = false;
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    public Projection getProjection() {
        double worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
        double halfWidth = widthDp() / 2.0;
        double halfHeight = heightDp() / 2.0;
        double centerX = lngToX(camera.target.longitude, worldSize);
        double centerY = latToY(camera.target.latitude, worldSize);
        LatLng southwest;
        LatLng northeast;
        if (halfWidth * 2 >= worldSize) {
            southwest = new LatLng(yToLat(Math.min(worldSize, centerY + halfHeight), worldSize), -180.0);
            northeast = new LatLng(yToLat(Math.max(0, centerY - halfHeight), worldSize), 179.999999);
        } else {
            southwest = new LatLng(yToLat(Math.min(worldSize, centerY + halfHeight), worldSize),
                    xToLng(centerX - halfWidth, worldSize));
            northeast = new LatLng(yToLat(Math.max(0, centerY - halfHeight), worldSize),
                    xToLng(centerX + halfWidth, worldSize));
        }
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    private LatLng centerOf(LatLngBounds bounds) {
        double y = (latToY(bounds.southwest.latitude, TILE_SIZE) + latToY(bounds.northeast.latitude, TILE_SIZE)) / 2.0;
        return new LatLng(yToLat(y, TILE_SIZE), bounds.getCenter().longitude);
    }

    private float zoomToFit(LatLngBounds bounds, int paddingPx) {
        double density = displayMetrics().density;
        double availableWidth = Math.max(1.0, widthDp() - 2.0 * paddingPx / density);
        double availableHeight = Math.max(1.0, heightDp() - 2.0 * paddingPx / density);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double spanX = lngSpan / 360.0 * TILE_SIZE;
        double spanY = Math.abs(latToY(bounds.southwest.latitude, TILE_SIZE) - latToY(bounds.northeast.latitude, TILE_SIZE));
        double zoomX = spanX > 0 ? log2(availableWidth / spanX) : MAX_ZOOM;
        double zoomY = spanY > 0 ? log2(availableHeight / spanY) : MAX_ZOOM;
        return (float) Math.min(zoomX, zoomY);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static double lngToX(double lng, double worldSize) {
        return (lng + 180.0) / 360.0 * worldSize;
    }

    private static double xToLng(double x, double worldSize) {
        return x / worldSize * 360.0 - 180.0;
    }

    private static double latToY(double lat, double worldSize) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    private static double yToLat(double y, double worldSize) {
        double n = Math.PI - 2.0 * Math.PI * y / worldSize;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private DisplayMetrics displayMetrics() {
        return mapView != null ? mapView.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    private double widthDp() {
        int px = mapView != null && mapView.getWidth() > 0 ? mapView.getWidth() : displayMetrics().widthPixels;
        return px / displayMetrics().density;
    }

    private double heightDp() {
        int px = mapView != null && mapView.getHeight() > 0 ? mapView.getHeight() : displayMetrics().heightPixels;
        return px / displayMetrics().density;
    }

    // ---- settings and listeners ----

    /** The caller must hold the location permission, as with the real map. */
    public void setMyLocationEnabled(boolean enabled) {
        // The real map throws SecurityException without the location permission; this stub never
        // checks.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    // ---- markers ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerHost, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    private void removeMarker(Marker marker) {
        if (marker == infoWindowMarker) {
            hideInfoWindow();
        }
        markers.remove(marker);
    }

    /**
     * Shows the marker's info window: the adapter's window view, else its contents view, else
     * the marker title; a marker without any of them shows none. The view is put on the map view,
     * and a tap on it is an info window click.
     */
    private void showInfoWindow(final Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        hideInfoWindow();
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // The real default window also shows the snippet; this shows only the title.
        if (view == null && marker.getTitle() != null && mapView != null) {
            TextView title = new TextView(mapView.getContext());
            title.setText(marker.getTitle());
            view = title;
        }
        if (view == null && marker.getTitle() == null) {
            return;
        }
        infoWindowMarker = marker;
        infoWindowView = view;
        if (view != null && mapView != null) {
            view.setOnClickListener(v -> performInfoWindowClick(marker));
            // The real map draws the window as an image, so views inside it never get their own
            // taps; here they can.
            mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    private void hideInfoWindow() {
        if (infoWindowView != null && infoWindowView.getParent() == mapView && mapView != null) {
            mapView.removeView(infoWindowView);
        }
        infoWindowMarker = null;
        infoWindowView = null;
    }

    // ---- user taps, for tests ----

    /**
     * A tap on the marker: the marker click listener decides; if there is none or it returns
     * false, the map centres on the marker and shows its info window, as the real map does.
     */
    public void performMarkerClick(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    /** A tap on the marker's info window. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
