// Stand-in for Google Play services: it records what the app asks for and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding){
		return new CameraUpdate(bounds, padding);
	}
}
