// Stand-in for Google Play services: it records what the app asks for and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public int mapType = MAP_TYPE_NORMAL;
	public CameraUpdate camera;
	public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	public final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();

	GoogleMap(){
	}

	public void setMapType(int type){
		mapType = type;
	}

	public UiSettings getUiSettings(){
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update){
		camera = update;
	}

	public void addMarker(MarkerOptions options){
		markers.add(options);
	}

	public Polyline addPolyline(PolylineOptions options){
		Polyline polyline = new Polyline(options.points);
		polylines.add(polyline);
		return polyline;
	}
}
