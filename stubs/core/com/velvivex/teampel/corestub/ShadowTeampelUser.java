// Stand-in for the native client core: what it knows of a user, from the users of core-data.json.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.user.TeampelUser;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(TeampelUser.class)
public class ShadowTeampelUser
{
	@RealObject
	private TeampelUser mUser;

	private JSONObject user()
	{
		JSONObject user = CoreData.find("users", "userid", mUser.getUserId());
		return user == null ? new JSONObject() : user;
	}

	@Implementation
	public int getPeerId()
	{
		return user().optInt("peerid");
	}

	@Implementation
	public String getIPByResource(String resource)
	{
		return "";
	}

	@Implementation
	public boolean isOnline()
	{
		return user().optBoolean("online");
	}

	@Implementation
	public boolean isBusy()
	{
		return user().optBoolean("busy");
	}

	@Implementation
	public boolean isAway()
	{
		return user().optBoolean("away");
	}

	@Implementation
	public String getAccount()
	{
		return user().optString("account");
	}

	@Implementation
	public String getName()
	{
		return user().optString("name");
	}

	@Implementation
	public String getShowName()
	{
		return user().optString("name", getAccount());
	}

	@Implementation
	public String getSignature()
	{
		return user().optString("signature");
	}

	@Implementation
	public String getSipAccount()
	{
		return user().optString("sipaccount");
	}

	@Implementation
	public String getDepartment()
	{
		return user().optString("department");
	}

	@Implementation
	public String getDuty()
	{
		return user().optString("duty");
	}

	@Implementation
	public String getPhone()
	{
		return user().optString("phone");
	}

	@Implementation
	public String getMobile()
	{
		return user().optString("mobile");
	}

	@Implementation
	public String getMail()
	{
		return user().optString("mail");
	}

	@Implementation
	public boolean isMobileUser()
	{
		return false;
	}

	@Implementation
	public boolean isUserIconGif()
	{
		return false;
	}

	@Implementation
	public int compareOtherWIthSortName(TeampelUser other)
	{
		return getShowName().compareToIgnoreCase(other.getShowName());
	}

	@Implementation
	public int getOrderId()
	{
		return user().optInt("order");
	}

	@Implementation
	public boolean isFilter(String filterStr)
	{
		String filter = filterStr.toLowerCase();
		return getShowName().toLowerCase().contains(filter) || getAccount().toLowerCase().contains(filter);
	}

	@Implementation
	public int getUserAuthority()
	{
		return user().optInt("authority");
	}

	/**
	 * The picture the user has set as head icon; none (null) for a user who has set none.
	 */
	@Implementation
	public String getUserIconFile()
	{
		return user().optString("icon", null);
	}
}
