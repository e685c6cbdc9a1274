// Stand-in for the native core's emoticon set: the "emotions" of core-data.json (the prefix and
// the icons with their shortcuts), each icon's image a PNG file in the emotions folder beside it.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.imageview.EmotionManagerWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.URL;

@Implements(EmotionManagerWrapper.class)
public class ShadowEmotionManagerWrapper
{
	private static JSONArray icons()
	{
		JSONObject emotions = CoreData.data().optJSONObject("emotions");
		JSONArray icons = emotions == null ? null : emotions.optJSONArray("icons");
		return icons == null ? new JSONArray() : icons;
	}

	private static JSONObject icon(String name)
	{
		JSONArray icons = icons();
		for (int i = 0; i < icons.length(); i++)
		{
			if (icons.optJSONObject(i).optString("icon").equals(name))
				return icons.optJSONObject(i);
		}
		return null;
	}

	@Implementation
	public static char getPrifix()
	{
		JSONObject emotions = CoreData.data().optJSONObject("emotions");
		return emotions == null ? '/' : emotions.optString("prefix", "/").charAt(0);
	}

	/** the longest shortcut that starts the text wins */
	@Implementation
	public static String matchIcon(String text)
	{
		String found = null;
		int length = 0;
		JSONArray icons = icons();
		for (int i = 0; i < icons.length(); i++)
		{
			String shortcut = getPrifix() + icons.optJSONObject(i).optString("shortcut");
			if (text.startsWith(shortcut) && shortcut.length() > length)
			{
				found = icons.optJSONObject(i).optString("icon");
				length = shortcut.length();
			}
		}
		return found;
	}

	@Implementation
	public static String getShortcutWithPrefix(String icon)
	{
		JSONObject entry = icon(icon);
		return entry == null ? "" : getPrifix() + entry.optString("shortcut");
	}

	@Implementation
	public static String getDefaultEmotionPath(String icon)
	{
		URL file = ShadowEmotionManagerWrapper.class.getResource("emotions/" + icon + ".png");
		try
		{
			return file == null ? null : new File(file.toURI()).getAbsolutePath();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Implementation
	public static int getCount()
	{
		return icons().length();
	}

	@Implementation
	public static String getIconByIndex(int index)
	{
		JSONObject entry = icons().optJSONObject(index);
		return entry == null ? null : entry.optString("icon");
	}

	@Implementation
	public static long getGUIImageByIndex(int index)
	{
		String icon = getIconByIndex(index);
		return icon == null ? 0 : ShadowGUIImageWrapper.createGUIImage(getDefaultEmotionPath(icon));
	}
}
