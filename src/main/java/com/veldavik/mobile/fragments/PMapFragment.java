package com.veldavik.mobile.fragments;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The app's map fragment, declared in activity_parking_map as R.id.mapView. The find-parking
 * screen looks it up and asks it for the map with getMapAsync.
 */
public class PMapFragment extends SupportMapFragment {
}
