/*
 * Stand-in for the Google Maps API (play-services-maps), which needs Google Play services that the
 * host lacks. Only the members MapStatus calls; the map is a plain text view of what was set.
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final MarkerOptions options;
    private final Consumer<CharSequence> infoWindow;

    /** The map hands in where its info window shows. */
    public Marker(MarkerOptions options, Consumer<CharSequence> infoWindow) {
        this.options = options;
        this.infoWindow = infoWindow;
    }

    /** Shows the title above the position. */
    public void showInfoWindow() {
        infoWindow.accept(options.title + "\n" + this);
    }

    @Override
    public String toString() {
        return String.valueOf(options.position);
    }
}
