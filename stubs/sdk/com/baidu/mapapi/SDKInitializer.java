// Stand-in for the Baidu map SDK's initializer. There is no map service here: no key is checked
// and no SDK broadcast is ever sent.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer
{
	public static void initialize(Context context)
	{
	}
}
