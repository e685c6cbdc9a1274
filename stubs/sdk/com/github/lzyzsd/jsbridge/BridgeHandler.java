// Stand-in for the JsBridge library (see BridgeWebView).
package com.github.lzyzsd.jsbridge;

/**
 * Handles a message that the page sends to Java. function is null when the page waits for no
 * answer.
 */
public interface BridgeHandler
{
	public void handler(String data, CallBackFunction function);
}
