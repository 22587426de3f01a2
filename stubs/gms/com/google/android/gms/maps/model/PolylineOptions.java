// Stand-in for Google Play services: it records what the app asks for and draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	public final List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions add(LatLng point){
		points.add(point);
		return this;
	}
}
