package com.google.maps.android.clustering;

// Stand-in for android-maps-utils' ClusterManager (the real one clusters through the map's
// projection, which needs Google Play services): each item is a cluster of its own, handed to the
// renderer on cluster().

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.LinkedHashSet;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private final Set<T> items = new LinkedHashSet<>();
    private ClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    public boolean removeItem(T item) {
        return items.remove(item);
    }

    /**
     * Renders at once on the calling thread, whereas the real cluster() clusters in a background
     * task.
     */
    public void cluster() {
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (T item : items) {
            StaticCluster<T> cluster = new StaticCluster<>(item.getPosition());
            cluster.add(item);
            clusters.add(cluster);
        }
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }
}
