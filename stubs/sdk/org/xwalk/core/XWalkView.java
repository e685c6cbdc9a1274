// Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry serves as a jar that
// loads on the JVM. Crosswalk renders pages with an engine of its own; the stand-in's view renders
// them with the system WebView, which it holds as its only child.
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout
{
	public static final int RELOAD_NORMAL = 0;
	
	private final WebView mWebView;
	private XWalkResourceClient mResourceClient;
	
	public XWalkView(Context context)
	{
		super(context);
		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				if (mResourceClient != null)
					mResourceClient.onLoadStarted(XWalkView.this, url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				if (mResourceClient != null)
					mResourceClient.onLoadFinished(XWalkView.this, url);
			}
		});
		addView(mWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	public void loadUrl(String url)
	{
		mWebView.loadUrl(url);
	}
	
	public void reload(int mode)
	{
		mWebView.reload();
	}
	
	public void evaluateJavascript(String script, ValueCallback<String> callback)
	{
		if (Build.VERSION.SDK_INT >= 19)
			mWebView.evaluateJavascript(script, callback);
		else
			mWebView.loadUrl("javascript:" + script);
	}
	
	public void addJavascriptInterface(Object object, String name)
	{
		mWebView.addJavascriptInterface(object, name);
	}
	
	public void setUIClient(XWalkUIClient client)
	{
		mWebView.setWebChromeClient(client == null ? null : new WebChromeClient());
	}
	
	public void setResourceClient(XWalkResourceClient client)
	{
		mResourceClient = client;
	}
	
	public void onDestroy()
	{
		removeView(mWebView);
		mWebView.destroy();
	}
}
