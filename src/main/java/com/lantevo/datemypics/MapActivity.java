/*
 * Places one marker at the received photo's coordinates, parsed from the strings held in
 * GlobalVars; the map's camera is not moved.
 */
package com.lantevo.datemypics;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows where the received photo was taken, from the position that GlobalVars holds.
 */
public class MapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		// parseDouble throws if either string is null or is not a number, and the activity then
		// fails in onCreate.
		LatLng position = new LatLng(Double.parseDouble(GlobalVars.receivedLatitude()),
				Double.parseDouble(GlobalVars.receivedLongitude()));
		map.addMarker(new MarkerOptions().position(position).title("Photo taken here"));
	}
}
