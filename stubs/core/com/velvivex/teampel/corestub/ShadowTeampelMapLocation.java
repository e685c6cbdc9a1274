// Stand-in for the native core's map locations: a location message's content (its longitude,
// latitude, name and address, kept here as the bytes of a JSON object) and the shift of a
// coordinate from the Chinese map grid into Baidu's.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.map.TeampelMapCoordinate;
import com.velvivex.teampel.map.TeampelMapLocation;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;

@Implements(TeampelMapLocation.class)
public class ShadowTeampelMapLocation
{
	static byte[] serialize(double longt, double lat, String name, String address)
	{
		JSONObject location = new JSONObject();
		ShadowSessionListWrapper.put(location, "longitude", longt);
		ShadowSessionListWrapper.put(location, "latitude", lat);
		ShadowSessionListWrapper.put(location, "name", name == null ? "" : name);
		ShadowSessionListWrapper.put(location, "address", address == null ? "" : address);
		return location.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	public static byte[] Serialize(double longt, double lat, String name, String address)
	{
		return serialize(longt, lat, name, address);
	}

	/** null for bytes that hold no location */
	@Implementation
	public static TeampelMapLocation Parse(byte[] data, int size)
	{
		try
		{
			JSONObject location = new JSONObject(new String(data, 0, size, StandardCharsets.UTF_8));
			return ReflectionHelpers.callConstructor(TeampelMapLocation.class,
					ClassParameter.from(double.class, location.getDouble("longitude")),
					ClassParameter.from(double.class, location.getDouble("latitude")),
					ClassParameter.from(String.class, location.optString("name")),
					ClassParameter.from(String.class, location.optString("address")));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** the published shift from the Chinese grid (GCJ-02) to Baidu's (BD-09) */
	@Implementation
	public static TeampelMapCoordinate locationBaiduFromMars(double longt, double lat)
	{
		double pi = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(longt * longt + lat * lat) + 0.00002 * Math.sin(lat * pi);
		double theta = Math.atan2(lat, longt) + 0.000003 * Math.cos(longt * pi);
		return new TeampelMapCoordinate(z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006);
	}
}
