// Stand-in for the JsBridge library (see BridgeWebView).
package com.github.lzyzsd.jsbridge;

/**
 * Gets the answer to one message: the page's answer to a call from Java, or the answer that a
 * Java handler gives to the page.
 */
public interface CallBackFunction
{
	public void onCallBack(String data);
}
