// Stand-in for the JsBridge library (see BridgeWebView).
package com.github.lzyzsd.jsbridge;

/**
 * The Java end of a bridge between Java and the page that a web view shows.
 */
public interface WebViewJavascriptBridge
{
	/**
	 * Calls the page's handler handlerName with data; callBack, when not null, gets its answer.
	 */
	public void callHandler(String handlerName, String data, CallBackFunction callBack);
	
	/**
	 * Handles the page's messages to handlerName.
	 */
	public void registerHandler(String handlerName, BridgeHandler handler);
	
	/**
	 * Handles the page's messages that name no handler.
	 */
	public void setDefaultHandler(BridgeHandler handler);
	
	/**
	 * Runs a "javascript:" url in the page (callBack, when not null, gets the script's value) or
	 * loads any other url.
	 */
	public void evaluateUrl(String url, CallBackFunction callBack);
}
