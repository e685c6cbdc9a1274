// Stand-in for the native client core: the users of core-data.json, found by their peer id, and
// the signed-in one.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.user.TUserWrapper;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TUserWrapper.class)
public class ShadowTUserWrapper
{
	@Implementation
	public static int createFromPeerID(long id)
	{
		return createFromPeerIDNoCreate(id);
	}

	@Implementation
	public static int createFromPeerIDNoCreate(long id)
	{
		JSONObject user = CoreData.find("users", "peerid", id);
		return user == null ? 0 : user.optInt("userid");
	}

	@Implementation
	public static int curUser()
	{
		JSONObject account = CoreData.find("accounts", "account", ApplicationWrapper.GetUserAccount());
		return account == null ? 0 : account.optInt("userid");
	}
}
