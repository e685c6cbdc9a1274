package com.velvivex.teampel.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The host's part: the device's media store, which Robolectric lacks. It serves the pictures it is
 * given, by _ID from 1, with their files in DATA, and as its media scanner it gives the address of
 * a file that a camera intent names.
 */
public class DeviceMediaStore extends ContentProvider
{
	private static String[] sFiles = {};

	/**
	 * The device's media store serves these picture files from now on.
	 */
	public static void serve(String... files)
	{
		sFiles = files;
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
	}

	/**
	 * The camera took a picture of the size, which the media store serves from now on.
	 */
	public static void servePicture(String name, int width, int height) throws IOException
	{
		File camera = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/Camera");
		camera.mkdirs();
		File picture = new File(camera, name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", picture);
		serve(picture.getAbsolutePath());
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras)
	{
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String[] columns = projection != null ? projection : new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
		MatrixCursor cursor = new MatrixCursor(columns);
		for (int i = 0; i < sFiles.length; i++)
		{
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++)
				row[c] = columns[c].equals(MediaStore.Images.Media.DATA) ? sFiles[i] : (Object)(i + 1);
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
