// Stand-in for com.google.android.gms.maps.Projection (Google Play services maps): the region the
// camera shows, worked out in Web Mercator from the camera and the map view's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
