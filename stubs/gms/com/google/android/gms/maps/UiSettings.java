// Stand-in for Google Play services: it records what the app asks for and draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {

	public boolean mapToolbarEnabled = true;

	public void setMapToolbarEnabled(boolean enabled){
		mapToolbarEnabled = enabled;
	}
}
