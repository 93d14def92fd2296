/*
 * Stand-in for the Google Maps API (play-services-maps), which needs Google Play services that the
 * host lacks. Only the members MapStatus calls; the map is a plain text view of what was set.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, fragment::show);
        fragment.show(marker.toString());
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
    }
}
