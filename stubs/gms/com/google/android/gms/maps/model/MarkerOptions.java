// Stand-in for Google Play services: it records what the app asks for and draws nothing.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	public LatLng position;
	public String title;
	public BitmapDescriptor icon;
	public float anchorU = 0.5f;
	public float anchorV = 1f;

	public MarkerOptions position(LatLng position){
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title){
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon){
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v){
		anchorU = u;
		anchorV = v;
		return this;
	}
}
