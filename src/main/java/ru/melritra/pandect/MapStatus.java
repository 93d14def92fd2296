/*
 * Shows one marker at the LATITUDE and LONGITUDE extras, titled with MARKER_TITLE, or a toast when
 * no usable position arrived. onCreate only requests the map; the marker and camera are set in
 * onMapReady once the map is loaded. The resume and pause hooks share WholeApp's PIN timing with
 * the other screens.
 */
package ru.melritra.pandect;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapStatus extends android.support.v4.app.FragmentActivity implements OnMapReadyCallback {


	private GoogleMap googleMap;

	@Override
	public void onMapReady(GoogleMap googleMap) {

		this.googleMap = googleMap;

		this.googleMap.getUiSettings().setMapToolbarEnabled(false);

		// NaN defaults let a missing extra be told apart from a real coordinate.
		double latitude = getIntent().getDoubleExtra("LATITUDE", Double.NaN);
		double longitude = getIntent().getDoubleExtra("LONGITUDE", Double.NaN);
		String markerTitle = getIntent().getStringExtra("MARKER_TITLE");

		if (markerTitle == null) markerTitle = "";



		// Exactly 0,0 counts as no position: latitude 0 with longitude 30 is shown, 0 with 0 gets
		// the toast.
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude) && ((latitude != 0) || (longitude != 0))) {

			LatLng coordinates = new LatLng(latitude,longitude);

            MarkerOptions options = new MarkerOptions()
                    .position(coordinates)
                    .title(markerTitle);
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_small));

            // showInfoWindow opens the title bubble without waiting for a tap on the marker.
            this.googleMap.addMarker(options).showInfoWindow();

			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(coordinates)
					.zoom(15)
					.build();

			this.googleMap.moveCamera( CameraUpdateFactory.newCameraPosition(cameraPosition) );



		}else{
			WholeApp.getInstance().showToastResource(R.string.noXY);
		}



	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_history);

		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);


		// The map is handled in onMapReady(...) above.
		mapFragment.getMapAsync(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		// A finishing map screen records nothing, and since its onResume already cleared the name,
		// the screen it returns to does not ask for the PIN.
		if (!isFinishing()) {
			WholeApp.getInstance().recordActivityPause(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		WholeApp.getInstance().applyScreenFlag(this);
		if(WholeApp.getInstance().shouldRequirePin(this)){
			startActivityForResult(new Intent(this, PinCode.class), 1);
		}
		WholeApp.getInstance().clearLastActivityName();

	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Any touch dismisses the current toast, such as the missing-position message.
		WholeApp.getInstance().cancelToast();
	}
}
