// Stand-in for the native client core: the signed-in user's settings store, the "settings" of
// core-data.json, which each setter changes in place.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.setting.SettingWrapper;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Reads and writes each setting as a field of the "settings" object in CoreData's data. A field
 * that was never set reads as false or 0. A JSON error while writing is rethrown as an
 * IllegalStateException.
 */
@Implements(SettingWrapper.class)
public class ShadowSettingWrapper
{
	private static JSONObject settings()
	{
		return CoreData.data().optJSONObject("settings");
	}

	private static void put(String name, Object value)
	{
		try
		{
			settings().put(name, value);
		}
		catch (org.json.JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	public static boolean GetMessageNewNotify()
	{
		return settings().optBoolean("newnotify");
	}

	@Implementation
	public static void SetMessageNewNotify(boolean enable)
	{
		put("newnotify", enable);
	}

	@Implementation
	public static boolean GetMessagePlaySound()
	{
		return settings().optBoolean("playsound");
	}

	@Implementation
	public static void SetMessagePlaySound(boolean enable)
	{
		put("playsound", enable);
	}

	@Implementation
	public static boolean GetMessageShake()
	{
		return settings().optBoolean("shake");
	}

	@Implementation
	public static void SetMessageShake(boolean enable)
	{
		put("shake", enable);
	}

	@Implementation
	public static boolean GetMessageFontSizeBySystem()
	{
		return settings().optBoolean("fontbysystem");
	}

	@Implementation
	public static void SetMessageFontSizeBySystem(boolean bUseSystem)
	{
		put("fontbysystem", bUseSystem);
	}

	@Implementation
	public static int GetMessageFontSize()
	{
		return settings().optInt("fontsize");
	}

	@Implementation
	public static void SetMessageFontSize(int size)
	{
		put("fontsize", size);
	}

	@Implementation
	public static boolean GetHidePrjEvent()
	{
		return settings().optBoolean("hideprjevent");
	}

	@Implementation
	public static void SetHidePrjEvent(boolean enable)
	{
		put("hideprjevent", enable);
	}

	@Implementation
	public static String GetLocalDocumentsEntry()
	{
		return CoreData.folder("documents");
	}

	@Implementation
	public static int GetDefaultReminder()
	{
		return settings().optInt("reminder");
	}

	@Implementation
	public static int GetDefaultReminderEx()
	{
		return settings().optInt("reminderex");
	}

	@Implementation
	public static void SetDefaultTaskReminder(int reminder, int reminderEx)
	{
		put("reminder", reminder);
		put("reminderex", reminderEx);
	}

	@Implementation
	public static int GetDefaultReminderByMail()
	{
		return settings().optInt("reminderbymail");
	}

	@Implementation
	public static void SetDefaultReminderByMail(int value)
	{
		put("reminderbymail", value);
	}
}
