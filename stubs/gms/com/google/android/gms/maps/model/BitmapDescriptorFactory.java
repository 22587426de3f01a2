// Stand-in for Google Play services: it records what the app asks for and draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId){
		return new BitmapDescriptor(resourceId);
	}
}
