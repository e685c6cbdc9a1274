// Stand-in for the native client core and the team server behind it, which cannot be had: the
// server's state, read from core-data.json beside this file, the pictures that it holds, and the
// core's callbacks into Java, posted on the main looper as the core posts them.
package com.velvivex.teampel.corestub;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Scanner;

public class CoreData
{
	private static JSONObject sData = null;
	/** the pictures uploaded to the server, by MD5 */
	private static HashMap<String, byte[]> sPictures = new HashMap<String, byte[]>();
	/** the data folder that the app hands the core as it starts it */
	static String sDataPath = null;

	/**
	 * The server's state, read anew after each reset, so that what one test changes is gone in
	 * the next.
	 */
	public static JSONObject data()
	{
		if (sData == null)
		{
			try (InputStream in = CoreData.class.getResourceAsStream("core-data.json"))
			{
				sData = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			}
			catch (Exception e)
			{
				throw new IllegalStateException("core-data.json: " + e, e);
			}
		}
		return sData;
	}

	public static void reset()
	{
		sData = null;
		sPictures.clear();
	}

	/**
	 * The server keeps the picture of the file, uploaded to it, by its MD5.
	 */
	static void uploadPicture(String md5, String path)
	{
		try
		{
			sPictures.put(md5, Files.readAllBytes(Paths.get(path)));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The server sends a picture that it holds into the file: the one uploaded to it, else the
	 * placeholder picture beside this file, which stands for those that core-data.json names.
	 */
	static void downloadPicture(String md5, File file)
	{
		byte[] uploaded = sPictures.get(md5);
		try (InputStream in = uploaded != null ? new ByteArrayInputStream(uploaded) : CoreData.class.getResourceAsStream("picture.png"))
		{
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The object of the array whose field has the value, or null.
	 */
	public static JSONObject find(String array, String field, Object value)
	{
		JSONArray items = data().optJSONArray(array);
		for (int i = 0; items != null && i < items.length(); i++)
		{
			JSONObject item = items.optJSONObject(i);
			if (item != null && value != null && value.toString().equals(item.opt(field) + ""))
				return item;
		}
		return null;
	}

	/**
	 * A folder of the core's in the app's data folder, made when it is missing.
	 */
	public static String folder(String name)
	{
		File folder = new File(sDataPath, name);
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	public static int[] ints(JSONArray array)
	{
		int[] values = new int[array == null ? 0 : array.length()];
		for (int i = 0; i < values.length; i++)
			values[i] = array.optInt(i);
		return values;
	}

	public static void post(Runnable callback)
	{
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
