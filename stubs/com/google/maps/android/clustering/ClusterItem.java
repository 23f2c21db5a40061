// Stand-in for com.google.maps.android.clustering.ClusterItem (android-maps-utils): an item that
// a ClusterManager places on the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
