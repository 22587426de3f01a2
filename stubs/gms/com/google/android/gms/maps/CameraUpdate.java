// Stand-in for Google Play services: it records what the app asks for and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	public final LatLngBounds bounds;
	public final int padding;

	CameraUpdate(LatLngBounds bounds, int padding){
		this.bounds = bounds;
		this.padding = padding;
	}
}
