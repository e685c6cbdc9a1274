package com.velvivex.teampel.filelist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.utility.ZFile;

/**
 * The type of a file by its name: the icon that the file lists show, the MIME type that viewing
 * and sharing a file pass on, and the local path of a file that a picker returned.
 */
public class FileMimeTable
{
	/**
	 * Extension (lower case, no dot) and MIME type, for the kinds that the file icons tell apart.
	 */
	private static final String[][] sMimeTypes =
	{
		{ "txt", "text/plain" },
		{ "pdf", "application/pdf" },
		{ "doc", "application/msword" },
		{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
		{ "xls", "application/vnd.ms-excel" },
		{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
		{ "ppt", "application/vnd.ms-powerpoint" },
		{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
		{ "jpg", "image/jpeg" },
		{ "jpeg", "image/jpeg" },
		{ "gif", "image/gif" },
		{ "png", "image/png" },
		{ "bmp", "image/bmp" },
		{ "mp3", "audio/mpeg" },
		{ "wav", "audio/x-wav" },
		{ "wma", "audio/x-ms-wma" },
		{ "m4a", "audio/mp4" },
		{ "avi", "video/x-msvideo" },
		{ "mpeg", "video/mpeg" },
		{ "mov", "video/quicktime" },
		{ "zip", "application/zip" },
		{ "rar", "application/x-rar-compressed" },
		{ "apk", "application/vnd.android.package-archive" },
	};

	/**
	 * A folder gets the folder icon; a file gets the icon of its extension (file_unknown when no
	 * kind matches).
	 */
	public static int getFileIcon(String filename, boolean isfolder)
	{
		if (isfolder)
		{
			return R.drawable.file_folder;
		}
		return ZFile.getFileIcon(filename == null ? "" : filename);
	}

	/**
	 * ext may have a leading dot and any case. An unknown extension gives the wildcard type, so a
	 * chooser offers every app.
	 */
	public String getMimeType(String ext)
	{
		String strExt = (ext == null) ? "" : ext.trim().toLowerCase();
		if (strExt.startsWith("."))
		{
			strExt = strExt.substring(1);
		}

		for (int i = 0; i < sMimeTypes.length; i++)
		{
			if (sMimeTypes[i][0].equals(strExt))
			{
				return sMimeTypes[i][1];
			}
		}

		String strMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExt);
		return (strMime == null) ? "*/*" : strMime;
	}

	/**
	 * The local path of a picked file: a file Uri (or one with no scheme) gives its path, a content
	 * Uri the path that its provider holds in the DATA column. Null when there is none.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if (uri == null)
		{
			return null;
		}

		String scheme = uri.getScheme();
		if (scheme == null || "file".equalsIgnoreCase(scheme))
		{
			return uri.getPath();
		}

		String path = null;
		if ("content".equalsIgnoreCase(scheme))
		{
			String[] columns = { MediaStore.MediaColumns.DATA };
			Cursor cursor = null;
			try
			{
				cursor = context.getContentResolver().query(uri, columns, null, null, null);
				if (cursor != null && cursor.moveToFirst())
				{
					int index = cursor.getColumnIndex(columns[0]);
					if (index >= 0)
					{
						path = cursor.getString(index);
					}
				}
			}
			catch (Exception e)
			{
				Utility.OutputDebug("FileMimeTable.getPath() failed, uri=" + uri + ", " + e);
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		return path;
	}
}
