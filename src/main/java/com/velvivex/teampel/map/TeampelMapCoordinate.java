package com.velvivex.teampel.map;

/**
 * A longitude and a latitude, longitude first like the native converters that return it.
 */
public class TeampelMapCoordinate {

	private double mLongitude;
	private double mLatitude;

	public TeampelMapCoordinate(double longt, double lat) {
		mLongitude = longt;
		mLatitude = lat;
	}

	public double getmLongitude() {
		return mLongitude;
	}

	public double getmLatitude() {
		return mLatitude;
	}
}
