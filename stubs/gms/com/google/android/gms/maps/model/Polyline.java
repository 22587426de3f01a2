// Stand-in for Google Play services: it records what the app asks for and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

	public final List<LatLng> points;
	public int color;
	public float zIndex;

	public Polyline(List<LatLng> points){
		this.points = points;
	}

	public void setColor(int color){
		this.color = color;
	}

	public void setZIndex(float zIndex){
		this.zIndex = zIndex;
	}
}
