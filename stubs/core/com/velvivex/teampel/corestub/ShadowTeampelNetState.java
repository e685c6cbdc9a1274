// Stand-in for the native client core: told by the app that the device's network is back, the
// core reconnects to the server.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.TeampelNetState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TeampelNetState.class)
public class ShadowTeampelNetState
{
	@Implementation
	public static void netStateChange()
	{
		ShadowApplicationWrapper.reconnect();
	}
}
