/*
 * Holds a map point with its coordinate, name and address, plus static helpers: a China
 * bounding-box test and native routines that serialize and parse locations and convert coordinates
 * between the named systems. Every native method takes longitude before latitude.
 */
package com.velvivex.teampel.map;

public class TeampelMapLocation {
	
	private TeampelMapCoordinate mCoordinate;
	private String mName;
	private String mAddress;

	public TeampelMapCoordinate getCoordinate() {
		return mCoordinate;
	}
	public void setCoordinate(TeampelMapCoordinate coord) {
		mCoordinate = coord;
	}
	public String getmName() {
		return mName;
	}
	public void setmName(String mName) {
		this.mName = mName;
	}
	public String getmAddress() {
		return mAddress;
	}
	public void setmAddress(String mAddress) {
		this.mAddress = mAddress;
	}
	
	/**
	 * Leaves all fields null; callers fill them through the setters.
	 */
	TeampelMapLocation() {
		
	}

	TeampelMapLocation(double longt, double lat, String name, String address) {
		mCoordinate = new TeampelMapCoordinate(longt, lat);
		mName = name;
		mAddress = address;
	}
	
	// rough bounding box check against China's extent
	public static boolean IsOutofChina(double longt, double lat) {
		if(longt < 72.004 || longt > 137.8347 ||  lat < 0.8293 || lat > 55.8271) {
			return true;
		}
		return false;
	}
	
	/**
	 * Requires a non-null coordinate; it flattens the object into the native overload below.
	 */
	public static byte[] Serialize(TeampelMapLocation loc) {
		return Serialize(loc.getCoordinate().getmLongitude(), loc.getCoordinate().getmLatitude(), loc.getmName(), loc.getmAddress());
	}
	
	public static native TeampelMapLocation Parse(byte[] data, int size);
	
	public static native byte[] Serialize(double longt, double lat, String name, String address);
	
	public static native TeampelMapCoordinate locationBaiduFromMars(double longt, double lat);
	
	public static native TeampelMapCoordinate locationEarthFromMars(double longt, double lat);
	
	public static native TeampelMapCoordinate locationMarsFromBaidu(double longt, double lat);
	
	public static native TeampelMapCoordinate locationMarsFromEarth(double longt, double lat);
}
