package ru.melritra.pandect;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapStatus extends android.support.v4.app.w implements com.google.android.gms.maps.e {


	private com.google.android.gms.maps.c googleMap;

	@Override
	public void a(com.google.android.gms.maps.c googleMap) {

		this.googleMap = googleMap;

		this.googleMap.a().a(false);

		double latitude = getIntent().getDoubleExtra("LATITUDE", Double.NaN);
		double longitude = getIntent().getDoubleExtra("LONGITUDE", Double.NaN);
		String markerTitle = getIntent().getStringExtra("MARKER_TITLE");

		// A missing title becomes an empty marker title.
		if (markerTitle == null) markerTitle = "";



		// NaN means the extra was missing. A point exactly at 0,0 counts as no position too, but
		// only when both are zero: 0, 37.6 is still shown.
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude) && ((latitude != 0) || (longitude != 0))) {

			LatLng coordinates = new LatLng(latitude,longitude);

            MarkerOptions options = new MarkerOptions()
                    .a(coordinates)
                    .a(markerTitle);
            options.a(com.google.android.gms.maps.model.b.a(R.drawable.ic_marker_small));

            MapStatus.this.googleMap.a(options).a();

			CameraPosition cameraPosition = new com.google.android.gms.maps.model.c()
					.a(coordinates)
					.a(15)
					.a();

			MapStatus.this.googleMap.a( com.google.android.gms.maps.b.a(cameraPosition) );



		}else{
			WholeApp.getInstance().showToastResource(R.string.noXY);
		}



	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_history);

		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


		SupportMapFragment mapFragment = (SupportMapFragment) g().a(R.id.map);


		// The map is handled in a(...) above.
		mapFragment.a(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Nothing is recorded while finishing, so leaving the map never marks it as the screen to
		// guard with the PIN.
		if (!isFinishing()) {
			WholeApp.getInstance().recordActivityPause(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		WholeApp.getInstance().applySecureFlag(this);
		if(WholeApp.getInstance().shouldRequirePin(this)){
			startActivityForResult(new Intent(this, PinCode.class), 1);
		}
		WholeApp.getInstance().clearLastActivityName();

	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		WholeApp.getInstance().cancelToast();
	}
}
