// Stand-in for the native client core: its image manager, which keeps the images that the app adds
// (a picture for a note) as files in the core's folder, named by the MD5 of their bytes, and finds
// them again by that MD5. The images it holds are core-data.json's "imagemanager" (MD5 to path).
package com.velvivex.teampel.corestub;

import android.graphics.Bitmap;

import com.velvivex.teampel.imagemanager.ImageManagerWrapper;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

@Implements(ImageManagerWrapper.class)
public class ShadowImageManagerWrapper
{
	private static JSONObject images()
	{
		JSONObject images = CoreData.data().optJSONObject("imagemanager");
		if (images == null)
		{
			images = new JSONObject();
			ShadowTeampelNoteWrapper.put(CoreData.data(), "imagemanager", images);
		}
		return images;
	}

	/**
	 * Keeps a copy of the bytes and returns their MD5.
	 */
	private static String add(byte[] bytes, String extension) throws Exception
	{
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		File file = new File(CoreData.folder("images"), md5 + extension);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(bytes);
		}
		ShadowTeampelNoteWrapper.put(images(), md5, file.getAbsolutePath());
		return md5;
	}

	@Implementation
	public static String addImage(String path, int type)
	{
		try
		{
			String name = new File(path).getName();
			return add(Files.readAllBytes(new File(path).toPath()), name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Implementation
	public static String addBitmap(Bitmap bitmap)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes))
			return null;
		try
		{
			return add(bytes.toByteArray(), ".png");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Implementation
	public static String getImageInAll(String md5)
	{
		return images().optString(md5, null);
	}
}
