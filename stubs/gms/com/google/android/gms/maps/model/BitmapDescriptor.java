// Stand-in for Google Play services: it records what the app asks for and draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	public final int resourceId;

	BitmapDescriptor(int resourceId){
		this.resourceId = resourceId;
	}
}
