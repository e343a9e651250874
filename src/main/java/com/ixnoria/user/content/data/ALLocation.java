package com.ixnoria.user.content.data;

/**
 * A latitude/longitude pair.
 * 
 */
public class ALLocation {

	private double latitude;
	private double longitude;

	/**
	 * Takes plain degrees, not the E6 integers used by Place and UserStay.
	 */
	public ALLocation(double lat, double lng) {
		this.latitude = lat;
		this.longitude = lng;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

}
