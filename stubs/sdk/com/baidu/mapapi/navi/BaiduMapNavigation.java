// Stand-in for the Baidu map SDK's navigation launcher. No map app and no web page can be opened
// here, so a navigation request is only logged.
package com.baidu.mapapi.navi;

import android.content.Context;
import android.util.Log;

public class BaiduMapNavigation
{
	private static boolean sSupportWebNavi = false;

	public static void setSupportWebNavi(boolean support)
	{
		sSupportWebNavi = support;
	}

	public static void openBaiduMapNavi(NaviParaOption option, Context context)
	{
		Log.d("BaiduMapNavigation", "no navigation app here, web=" + sSupportWebNavi);
	}
}
