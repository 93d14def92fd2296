/*
 * Stand-in for the Google Maps API (play-services-maps), which needs Google Play services that the
 * host lacks. Only the members MapStatus calls; the map is a plain text view of what was set.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private TextView view;
    private CharSequence text = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setBackgroundColor(0xFFE8F5E9);
        view.setTextColor(0xFF000000);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(new GoogleMap(this));
    }

    void show(CharSequence shown) {
        text = shown;
        if (view != null) view.setText(shown);
    }
}
