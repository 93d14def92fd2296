/*
 * Stand-in for the Google Maps API (play-services-maps), which needs Google Play services that the
 * host lacks. Only the members MapStatus calls; the map is a plain text view of what was set.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
