package com.google.maps.android.clustering.view;

// Stand-in for android-maps-utils' DefaultClusterRenderer (the real one animates markers through
// Google Play services): every cluster holds one item, drawn as its own marker with the options
// onBeforeClusterItemRendered gives; markers of items gone are removed.

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final GoogleMap map;
    private final Map<T, Marker> markers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        Set<T> items = new HashSet<>();
        for (Cluster<T> cluster : clusters) items.addAll(cluster.getItems());
        for (T gone : new HashSet<>(markers.keySet()))
            if (!items.contains(gone)) markers.remove(gone).remove();
        for (T item : items)
            if (!markers.containsKey(item)) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                markers.put(item, map.addMarker(options));
            }
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        if (item.getTitle() != null) markerOptions.title(item.getTitle());
        if (item.getSnippet() != null) markerOptions.snippet(item.getSnippet());
    }

    /**
     * Never called here, since every item gets its own marker, whereas the real renderer groups
     * nearby items into cluster markers.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }
}
