package com.google.maps.android.clustering.view;

// Stand-in for android-maps-utils' ClusterRenderer, whose real renderer draws through Google Play
// services: the one member the stand-in ClusterManager calls.

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {
    void onClustersChanged(Set<? extends Cluster<T>> clusters);
}
