package com.velvivex.teampel.xwalk.jsbridge;

import android.content.Context;
import android.webkit.ValueCallback;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.github.lzyzsd.jsbridge.WebViewJavascriptBridge;
import com.velvivex.teampel.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * The JavaScript bridge of BridgeWebView on an XWalk view, so that the html editor's page talks to
 * Java the same way in either view. Once a page has loaded, PAGE_SCRIPT gives it
 * window.WebViewJavascriptBridge (init, send, callHandler, registerHandler) and fires the document
 * event "WebViewJavascriptBridgeReady". A message is JSON text: {handlerName, data, callbackId}
 * for a call, {responseId, responseData} for an answer. The page posts to the object
 * JsBridgeNative; Java runs WebViewJavascriptBridge._receive(json) in the page. Calls made before
 * the page has the bridge wait for it.
 */
public class BridgeXWalkView extends XWalkView implements WebViewJavascriptBridge
{
	private static final String NATIVE_NAME = "JsBridgeNative";
	
	private static final String PAGE_SCRIPT =
		"(function() {\n" +
		"  if (window.WebViewJavascriptBridge) { return; }\n" +
		"  var handlers = {}, callbacks = {}, nextId = 0, defaultHandler = null;\n" +
		"  function post(message) { window." + NATIVE_NAME + ".post(JSON.stringify(message)); }\n" +
		"  function callHandler(handlerName, data, responseCallback) {\n" +
		"    var message = { data: data };\n" +
		"    if (handlerName) { message.handlerName = handlerName; }\n" +
		"    if (responseCallback) {\n" +
		"      message.callbackId = 'js_' + (++nextId);\n" +
		"      callbacks[message.callbackId] = responseCallback;\n" +
		"    }\n" +
		"    post(message);\n" +
		"  }\n" +
		"  function receive(json) {\n" +
		"    var message = JSON.parse(json);\n" +
		"    if (message.responseId) {\n" +
		"      var callback = callbacks[message.responseId];\n" +
		"      delete callbacks[message.responseId];\n" +
		"      if (callback) { callback(message.responseData); }\n" +
		"      return;\n" +
		"    }\n" +
		"    var handler = message.handlerName ? handlers[message.handlerName] : defaultHandler;\n" +
		"    if (handler) {\n" +
		"      handler(message.data, function(responseData) {\n" +
		"        if (message.callbackId) { post({ responseId: message.callbackId, responseData: responseData }); }\n" +
		"      });\n" +
		"    }\n" +
		"  }\n" +
		"  window.WebViewJavascriptBridge = {\n" +
		"    init: function(handler) { defaultHandler = handler; },\n" +
		"    send: function(data, responseCallback) { callHandler(null, data, responseCallback); },\n" +
		"    callHandler: callHandler,\n" +
		"    registerHandler: function(handlerName, handler) { handlers[handlerName] = handler; },\n" +
		"    _receive: receive\n" +
		"  };\n" +
		"  var event = document.createEvent('Events');\n" +
		"  event.initEvent('WebViewJavascriptBridgeReady', false, false);\n" +
		"  document.dispatchEvent(event);\n" +
		"})();";
	
	private Map<String, BridgeHandler> mHandlers = new HashMap<String, BridgeHandler>();
	private Map<String, CallBackFunction> mCallbacks = new HashMap<String, CallBackFunction>();
	private BridgeHandler mDefaultHandler = new DefaultHandler();
	private int mNextCallbackId;
	/**
	 * Scripts waiting for the page to have the bridge; null while it has it.
	 */
	private List<String> mPendingScripts = new ArrayList<String>();
	
	public BridgeXWalkView(Context context)
	{
		super(context);
		addJavascriptInterface(new NativeEnd(), NATIVE_NAME);
		setResourceClient(new BridgeResourceClient(this));
	}
	
	@Override
	public void callHandler(String handlerName, String data, CallBackFunction callBack)
	{
		JSONObject message = new JSONObject();
		try
		{
			message.put("handlerName", handlerName);
			message.put("data", data);
			if (callBack != null)
			{
				String callbackId = "java_" + (++mNextCallbackId);
				mCallbacks.put(callbackId, callBack);
				message.put("callbackId", callbackId);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return;
		}
		dispatch(message);
	}
	
	@Override
	public void registerHandler(String handlerName, BridgeHandler handler)
	{
		mHandlers.put(handlerName, handler);
	}
	
	@Override
	public void setDefaultHandler(BridgeHandler handler)
	{
		mDefaultHandler = handler;
	}
	
	@Override
	public void evaluateUrl(String url, final CallBackFunction callBack)
	{
		if (url.startsWith("javascript:"))
		{
			ValueCallback<String> valueCallback = null;
			if (callBack != null)
			{
				valueCallback = new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value)
					{
						callBack.onCallBack(value);
					}
				};
			}
			evaluateJavascript(url.substring("javascript:".length()), valueCallback);
		}
		else
		{
			loadUrl(url);
		}
	}
	
	private void dispatch(JSONObject message)
	{
		// U+2028 and U+2029 end a line in older script engines, also inside a string literal.
		String json = JSONObject.quote(message.toString()).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
		String script = "WebViewJavascriptBridge._receive(" + json + ");";
		if (mPendingScripts != null)
			mPendingScripts.add(script);
		else
			evaluateJavascript(script, null);
	}
	
	private void receive(String json)
	{
		JSONObject message;
		try
		{
			message = new JSONObject(json);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return;
		}
		
		String responseId = message.optString("responseId", null);
		if (responseId != null)
		{
			CallBackFunction callBack = mCallbacks.remove(responseId);
			if (callBack != null)
				callBack.onCallBack(text(message, "responseData"));
			return;
		}
		
		String handlerName = message.optString("handlerName", null);
		BridgeHandler handler = handlerName == null ? mDefaultHandler : mHandlers.get(handlerName);
		if (handler == null)
		{
			Utility.OutputDebug("BridgeXWalkView: no handler for " + handlerName);
			return;
		}
		
		CallBackFunction function = null;
		final String callbackId = message.optString("callbackId", null);
		if (callbackId != null)
		{
			function = new CallBackFunction() {
				@Override
				public void onCallBack(String data)
				{
					JSONObject response = new JSONObject();
					try
					{
						response.put("responseId", callbackId);
						response.put("responseData", data);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						return;
					}
					dispatch(response);
				}
			};
		}
		handler.handler(text(message, "data"), function);
	}
	
	/**
	 * A value of the message as text: a string as it is, anything else as JSON text, null when
	 * missing.
	 */
	private static String text(JSONObject message, String name)
	{
		Object value = message.opt(name);
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}
	
	private class NativeEnd
	{
		/**
		 * Called by the page on a thread of its own; the message is handled on the main thread.
		 */
		@JavascriptInterface
		@android.webkit.JavascriptInterface
		public void post(final String json)
		{
			BridgeXWalkView.this.post(new Runnable() {
				@Override
				public void run()
				{
					receive(json);
				}
			});
		}
	}
	
	private class BridgeResourceClient extends XWalkResourceClient
	{
		public BridgeResourceClient(XWalkView view)
		{
			super(view);
		}
		
		@Override
		public void onLoadStarted(XWalkView view, String url)
		{
			if (mPendingScripts == null)
				mPendingScripts = new ArrayList<String>();
		}
		
		@Override
		public void onLoadFinished(XWalkView view, String url)
		{
			evaluateJavascript(PAGE_SCRIPT, null);
			List<String> pending = mPendingScripts;
			mPendingScripts = null;
			if (pending != null)
			{
				for (String script : pending)
					evaluateJavascript(script, null);
			}
		}
	}
}
