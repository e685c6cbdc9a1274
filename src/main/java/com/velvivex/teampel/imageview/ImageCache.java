package com.velvivex.teampel.imageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvivex.teampel.Utility;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Reference-counted bitmaps. A file is decoded once and shared by everyone who acquires it; every
 * acquire is matched by one releaseBitmap, and the last release recycles the bitmap. A bitmap
 * that did not come from a file can be counted here too.
 */
public class ImageCache {
	private static class Entry {
		public Bitmap mBitmap;
		public String mPath;
		public int mRefCount;
	}

	private static HashMap<String, Entry> sByPath = new HashMap<String, Entry>();
	private static IdentityHashMap<Bitmap, Entry> sByBitmap = new IdentityHashMap<Bitmap, Entry>();

	/**
	 * Returns null, and counts nothing, when the file cannot be decoded.
	 */
	public static synchronized Bitmap acquireBitmap(String filePath) {
		if (null == filePath) {
			return null;
		}
		Entry entry = sByPath.get(filePath);
		if (null == entry) {
			Bitmap bm = BitmapFactory.decodeFile(filePath);
			if (null == bm) {
				Utility.OutputDebug("ImageCache", "cannot decode " + filePath);
				return null;
			}
			entry = new Entry();
			entry.mBitmap = bm;
			entry.mPath = filePath;
			sByPath.put(filePath, entry);
			sByBitmap.put(bm, entry);
		}
		++entry.mRefCount;
		return entry.mBitmap;
	}

	public static synchronized void acquireBitmap(Bitmap bm) {
		if (null == bm) {
			return;
		}
		Entry entry = sByBitmap.get(bm);
		if (null == entry) {
			entry = new Entry();
			entry.mBitmap = bm;
			sByBitmap.put(bm, entry);
		}
		++entry.mRefCount;
	}

	/**
	 * A bitmap this cache does not count is left alone.
	 */
	public static synchronized void releaseBitmap(Bitmap bm) {
		if (null == bm) {
			return;
		}
		Entry entry = sByBitmap.get(bm);
		if (null == entry) {
			return;
		}
		if (--entry.mRefCount <= 0) {
			sByBitmap.remove(bm);
			if (null != entry.mPath) {
				sByPath.remove(entry.mPath);
			}
			bm.recycle();
		}
	}
}
