// Stand-in for the native client core: edits of the signed-in user's own card. An edit changes
// the user's field in core-data.json, then answers the handlers with the command's number and
// tells those watching the user, as the core does. A new head icon is kept as a picture file in
// the core's folder, which the user's "icon" names.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.me.MeWrapper;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUserList;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@Implements(MeWrapper.class)
public class ShadowMeWrapper
{
	private static final ArrayList<MeWrapper.TeampelEditUserEventHandler> sHandlers = new ArrayList<MeWrapper.TeampelEditUserEventHandler>();
	private static int sCmdNo = 0;

	public static void reset()
	{
		sHandlers.clear();
		sCmdNo = 0;
	}

	/**
	 * The user field that an edit type names, or null for a type the card does not have.
	 */
	private static String field(long type)
	{
		if (type == TeampelUserList.VCARDFF_SIGNATURE)
			return "signature";
		if (type == TeampelUserList.GEGFF_PHONE)
			return "phone";
		if (type == TeampelUserList.GEGFF_MOBILE)
			return "mobile";
		return null;
	}

	@Implementation
	public static int editUser(final long type, String value)
	{
		final int userid = TUserWrapper.curUser();
		JSONObject user = CoreData.find("users", "userid", userid);
		String field = field(type);
		final int result = user == null || field == null ? MeWrapper.G_Result_Err : MeWrapper.G_Result_Ok;
		if (result == MeWrapper.G_Result_Ok)
		{
			try
			{
				user.put(field, value);
			}
			catch (org.json.JSONException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return answer(result, type, userid);
	}

	/**
	 * Answers the handlers with the command's number and tells those watching the user of a
	 * change.
	 */
	private static int answer(final int result, final long type, final int userid)
	{
		final int cmdNo = ++sCmdNo;
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				for (MeWrapper.TeampelEditUserEventHandler handler : new ArrayList<MeWrapper.TeampelEditUserEventHandler>(sHandlers))
					handler.onEditUser(result, (int)type, cmdNo);
				if (result == MeWrapper.G_Result_Ok)
					ShadowTeampelUserList.notifyUserData(userid, type);
			}
		});
		return cmdNo;
	}

	@Implementation
	public static int editUserHeadIcon(byte[] pic, int width, int height)
	{
		final int userid = TUserWrapper.curUser();
		JSONObject user = CoreData.find("users", "userid", userid);
		int result = MeWrapper.G_Result_Err;
		if (user != null)
		{
			File icon = new File(CoreData.folder("icons"), userid + ".png");
			try
			{
				FileOutputStream out = new FileOutputStream(icon);
				out.write(pic);
				out.close();
				user.put("icon", icon.getAbsolutePath());
				result = MeWrapper.G_Result_Ok;
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
		return answer(result, TeampelUserList.VCARDFF_ICON, userid);
	}

	@Implementation
	public static void registerEditUserEventHandler(MeWrapper.TeampelEditUserEventHandler handler)
	{
		sHandlers.add(handler);
	}

	@Implementation
	public static void unregisterEditUserEventHandler(MeWrapper.TeampelEditUserEventHandler handler)
	{
		sHandlers.remove(handler);
	}
}
