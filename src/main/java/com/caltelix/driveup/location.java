package com.caltelix.driveup;

/**
 * One point of a trip's route.
 */
public class location
{
	public double latitude;
	public double longitude;

	public location(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}
}
