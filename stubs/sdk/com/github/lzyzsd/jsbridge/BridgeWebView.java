// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no registry serves as a jar
// that loads on the JVM. A system WebView that passes messages between Java and its page: once a
// page has loaded it runs PAGE_SCRIPT there, which gives the page window.WebViewJavascriptBridge
// (init, send, callHandler, registerHandler) and fires the document event
// "WebViewJavascriptBridgeReady". Each message is JSON text: {handlerName, data, callbackId} for a
// call, {responseId, responseData} for an answer. The page posts to the object JsBridgeNative; Java
// runs WebViewJavascriptBridge._receive(json) in the page. Calls made before the page has the
// bridge wait for it.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeWebView extends WebView implements WebViewJavascriptBridge
{
	static final String NATIVE_NAME = "JsBridgeNative";
	
	static final String PAGE_SCRIPT =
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
	
	private final Map<String, BridgeHandler> mHandlers = new HashMap<String, BridgeHandler>();
	private final Map<String, CallBackFunction> mCallbacks = new HashMap<String, CallBackFunction>();
	private BridgeHandler mDefaultHandler = new DefaultHandler();
	private int mNextCallbackId;
	/**
	 * Scripts waiting for the page to have the bridge; null while it has it.
	 */
	private List<String> mPendingScripts = new ArrayList<String>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	
	public BridgeWebView(Context context)
	{
		super(context);
		init();
	}
	
	public BridgeWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public BridgeWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new NativeEnd(), NATIVE_NAME);
		setWebViewClient(new BridgeWebViewClient());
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
			runScript(url.substring("javascript:".length()), valueCallback);
		}
		else
		{
			loadUrl(url);
		}
	}
	
	private void runScript(String script, ValueCallback<String> callback)
	{
		if (Build.VERSION.SDK_INT >= 19)
			evaluateJavascript(script, callback);
		else
			loadUrl("javascript:" + script);
	}
	
	private void dispatch(JSONObject message)
	{
		// U+2028 and U+2029 end a line in older script engines, also inside a string literal.
		String json = JSONObject.quote(message.toString()).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
		String script = "WebViewJavascriptBridge._receive(" + json + ");";
		if (mPendingScripts != null)
			mPendingScripts.add(script);
		else
			runScript(script, null);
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
			return;
		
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
		public void post(final String json)
		{
			mMainHandler.post(new Runnable() {
				@Override
				public void run()
				{
					receive(json);
				}
			});
		}
	}
	
	private class BridgeWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (mPendingScripts == null)
				mPendingScripts = new ArrayList<String>();
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			runScript(PAGE_SCRIPT, null);
			List<String> pending = mPendingScripts;
			mPendingScripts = null;
			if (pending != null)
			{
				for (String script : pending)
					runScript(script, null);
			}
		}
	}
}
