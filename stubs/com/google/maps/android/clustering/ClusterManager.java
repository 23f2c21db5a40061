// Stand-in for com.google.maps.android.clustering.ClusterManager (android-maps-utils): keeps the
// items, groups them with the library's distance-based algorithm (items within 100 dp of a
// cluster's first item, at the camera's zoom) when cluster() is called, and has the renderer
// put the clusters on the map as markers at once (nothing is drawn or animated).
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> {

    private static final double MAX_DISTANCE_DP = 100.0;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /**
     * Unlike the real manager, this does not recluster, so the new renderer shows nothing until
     * cluster() is called.
     */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(Collections.<Cluster<T>>emptySet());
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void addItem(T item) {
        synchronized (items) {
            items.add(item);
        }
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    /** Regroups the items at the current zoom and renders the groups. */
    public void cluster() {
        List<T> snapshot;
        synchronized (items) {
            snapshot = new ArrayList<>(items);
        }
        renderer.onClustersChanged(computeClusters(snapshot, map.getCameraPosition().zoom));
    }

    /**
     * A click on a cluster marker goes to the cluster click listener; any other marker is not
     * this manager's, and false lets the map handle it.
     */
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null && onClusterClickListener != null) {
            return onClusterClickListener.onClusterClick(cluster);
        }
        return false;
    }

    /** No cluster or item info window listeners are kept, so nothing handles the click here. */
    public void onInfoWindowClick(Marker marker) {
    }

    /** NonHierarchicalDistanceBasedAlgorithm: each item joins the nearest cluster in reach. */
    private Set<Cluster<T>> computeClusters(List<T> all, float zoom) {
        // Fractional zoom is used as is; the real algorithm truncates it.
        double worldSize = 256.0 * Math.pow(2, zoom);
        double span = MAX_DISTANCE_DP / worldSize;
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        Set<T> visited = new java.util.HashSet<>();
        Map<T, Double> distanceToCluster = new HashMap<>();
        Map<T, StaticCluster<T>> itemToCluster = new HashMap<>();
        for (T candidate : all) {
            if (visited.contains(candidate)) {
                continue;
            }
            double[] center = project(candidate.getPosition());
            StaticCluster<T> cluster = new StaticCluster<>(candidate.getPosition());
            clusters.add(cluster);
            for (T item : all) {
                double[] point = project(item.getPosition());
                if (Math.abs(point[0] - center[0]) > span / 2 || Math.abs(point[1] - center[1]) > span / 2) {
                    continue;
                }
                double distance = (point[0] - center[0]) * (point[0] - center[0]) + (point[1] - center[1]) * (point[1] - center[1]);
                Double existing = distanceToCluster.get(item);
                if (existing != null) {
                    if (existing < distance) {
                        continue;
                    }
                    itemToCluster.get(item).items.remove(item);
                }
                distanceToCluster.put(item, distance);
                cluster.items.add(item);
                itemToCluster.put(item, cluster);
            }
            visited.addAll(cluster.items);
        }
        return clusters;
    }

    /** Web Mercator point of a position in a world of size 1. */
    private static double[] project(LatLng position) {
        double x = position.longitude / 360.0 + 0.5;
        double sin = Math.sin(Math.toRadians(position.latitude));
        double y = 0.5 * Math.log((1 + sin) / (1 - sin)) / -(2 * Math.PI) + 0.5;
        return new double[]{x, y};
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng center;
        final List<T> items = new ArrayList<>();

        StaticCluster(LatLng center) {
            this.center = center;
        }

        @Override
        public LatLng getPosition() {
            return center;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }

        @Override
        public String toString() {
            return "StaticCluster{center=" + center + ", items.size=" + items.size() + "}";
        }
    }
}
