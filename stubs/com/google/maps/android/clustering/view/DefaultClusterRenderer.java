// Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer (android-maps-utils):
// puts each cluster on the map as markers, at once and without drawing: a cluster that
// shouldRenderAsCluster gets one marker, any other gets one marker per item; the markers of the
// previous rendering are removed first. Subclasses adjust markers through the onBefore...Rendered
// and on...Rendered hooks, as with the real renderer.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> markerToCluster = new HashMap<>();
    private final Map<Marker, T> markerToItem = new HashMap<>();

    /**
     * Context and manager are ignored here; the real renderer uses them for icons and click
     * handling.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    /**
     * Empty here; the real renderer sets an icon showing the cluster's size.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    /** Replaces the markers on the map with markers for these clusters. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : markerToCluster.keySet()) {
            marker.remove();
        }
        for (Marker marker : markerToItem.keySet()) {
            marker.remove();
        }
        markerToCluster.clear();
        markerToItem.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = map.addMarker(options);
                markerToCluster.put(marker, cluster);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = map.addMarker(options);
                    markerToItem.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    /** The cluster a cluster marker stands for, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return markerToCluster.get(marker);
    }

    /** The item an item marker stands for, or null. */
    public T getClusterItem(Marker marker) {
        return markerToItem.get(marker);
    }
}
