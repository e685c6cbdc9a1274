package com.velvivex.teampel.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: Robolectric's web view runs no page and keeps only the last script that Java
 * runs in it; this one keeps them all, in order, so that a test that plays the page reads each
 * message Java sent it.
 */
@Implements(WebView.class)
public class ShadowPageScripts extends ShadowWebView
{
	private final List<String> mScripts = new ArrayList<String>();

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback)
	{
		mScripts.add(script);
		super.evaluateJavascript(script, callback);
	}

	public List<String> getScripts()
	{
		return mScripts;
	}
}
