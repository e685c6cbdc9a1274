/*
 * Adapts a BridgeWebView to the editor base, passing the same view as both of the base's view
 * arguments, and sends loading and reloading to that view.
 */
package com.velvivex.teampel.utility;

import android.webkit.WebChromeClient;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.velvivex.teampel.TeampelFakeActivity;

public class TeampelHtmlEditor extends TeampelHtmlEditorBase {
	private BridgeWebView mBridgeView;
	
	public TeampelHtmlEditor(BridgeWebView webView, TeampelFakeActivity activity) {
		super(webView, webView, activity);
		
		onReady();
	}
	
	public BridgeWebView getBridgeView() {
		return (BridgeWebView)mWebView;
	}
	
	@Override
	protected void onReady() {
		// A default WebChromeClient is installed before the base's ready handling runs.
		getBridgeView().setWebChromeClient(new WebChromeClient());
		super.onReady();
	}
	
	@Override
	public void loadUrl(String url) {
		getBridgeView().loadUrl(url);
	}
	
	@Override
	public void reload() {
		getBridgeView().reload();
	}
}
