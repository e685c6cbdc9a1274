// Stand-in for the JsBridge library (see BridgeWebView).
package com.github.lzyzsd.jsbridge;

/**
 * Takes the page's messages that name no handler, until another default handler is set. A message
 * that waits for an answer gets an empty one.
 */
public class DefaultHandler implements BridgeHandler
{
	@Override
	public void handler(String data, CallBackFunction function)
	{
		if (function != null)
			function.onCallBack(null);
	}
}
