/*
 * Stand-in for the Google Maps API (play-services-maps), which needs Google Play services that the
 * host lacks. Only the members MapStatus calls; the map is a plain text view of what was set.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
