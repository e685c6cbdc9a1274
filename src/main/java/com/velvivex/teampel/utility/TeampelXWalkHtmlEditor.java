/*
 * Hosts an HTML editor whose bridge view is switched to a Crosswalk (XWalk) view once the
 * Crosswalk runtime reports ready, except on x86 CPUs, where the platform WebView is kept. One
 * static manager registers for the real activity's destroy event, creates a single
 * XWalkActivityDelegate and passes its ready and cancel signals to every registered editor.
 * Editors register in their constructors and unregister when their fake activity is destroyed.
 * Unregistering queues the editor, and its XWalk view is destroyed 200 ms later on a Handler. On
 * x86 no delegate is created, and each editor is made ready as soon as it registers.
 */
package com.velvivex.teampel.utility;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.xwalk.jsbridge.BridgeXWalkView;

import java.util.ArrayList;

import org.xwalk.core.XWalkActivityDelegate;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class TeampelXWalkHtmlEditor extends TeampelHtmlEditorBase
{
	/**
	 * State shared by all editors: the list of live editors, the FIFO queue of editors waiting for
	 * their view to be destroyed, the activity whose destroy event resets everything, and the
	 * delegate that reports runtime readiness.
	 */
	private static class TeampelXWalkHtmlEditorManager
		implements ZRealActivity.IZActivityDestroyListener, Runnable
	{
		
		private XWalkActivityDelegate mActivityDelegate;
		private ArrayList<TeampelXWalkHtmlEditor> mEditors = new ArrayList<TeampelXWalkHtmlEditor>();
		private ArrayList<TeampelXWalkHtmlEditor> mDestroyingEditors = new ArrayList<TeampelXWalkHtmlEditor>();
		private ZRealActivity mActivity;
		private Handler mHandler = new Handler();;
		
		/**
		 * Acts only while no activity is held, so later calls, even with another activity, are
		 * ignored until fini clears mActivity. On x86 the method returns after registering,
		 * leaving mActivityDelegate null, so every later use of it is guarded by msIsX86.
		 */
		public void loadXWalk(ZRealActivity activity){
			if (mActivity == null) {
				mActivity = activity;
				mActivity.registerActivityDestroyListener(this);
				
				// 判断是x86平台
				if (msIsX86) {
					return;
				}
				
				Runnable cancelCommand = new Runnable() {
					@Override
					public void run() {
						onXWalkCancel();
					}
				};
				Runnable completeCommand = new Runnable() {
					@Override
					public void run() {
						onXWalkReady();
					}
				};
				
				mActivityDelegate = new XWalkActivityDelegate(
						mActivity,
						cancelCommand,
						completeCommand);
				// onResume is called here at once, so the delegate starts its runtime check when
				// loading begins rather than on a later activity resume.
				mActivityDelegate.onResume();
			}
		}
		
		/**
		 * The editor is added before loadXWalk so that a ready callback fired during loading
		 * reaches it. An editor added after readiness was already reported is notified directly by
		 * the isXWalkReady check below.
		 */
		public void addEditor(TeampelXWalkHtmlEditor editor){
			mEditors.add(editor);
			loadXWalk(editor.mActivity.getRealActivity());
			
			// 判断是x86平台
			if (msIsX86) {
				editor.onXWalkReady();
				return;
			}
			
			if (mActivityDelegate.isXWalkReady()) {
				editor.onXWalkReady();
			}
		}
		
		/**
		 * After fini has cleared the list, mActivityDelegate is also null, so returning on an
		 * empty list keeps isXWalkReady from being called on it.
		 */
		public void removeEditor(TeampelXWalkHtmlEditor editor){
			if (mEditors.isEmpty()) {
				return;
			}
			
			mEditors.remove(editor);
			
			if (msIsX86) {
				return;
			}
			
			if (mActivityDelegate.isXWalkReady()) {
				mDestroyingEditors.add(editor);
				// Each removal posts one run and each run takes one queued editor. Two removals in
				// a row give two runs, about 200 ms later, that destroy the editors in the order
				// they were removed.
				mHandler.postDelayed(this, 200);
			}
		}
		
		@Override
		public void onActivityDestroy() {
			fini();
		}
		
		private void onXWalkReady() {
			for (int i = 0; i < mEditors.size(); ++i) {
				mEditors.get(i).onXWalkReady();
			}
		}
		
		/**
		 * Iterates over a copy, so an editor that leaves mEditors while the loop runs, for example
		 * by finishing its activity, does not disturb the loop. fini then drops all remaining
		 * state.
		 */
		private void onXWalkCancel() {
			TeampelXWalkHtmlEditor[] editors =
				  mEditors.toArray(new TeampelXWalkHtmlEditor[mEditors.size()]);
			for (int i = 0; i < editors.length; ++i) {
				editors[i].onXWalkCancel();
			}
			fini();
		}
		
		/**
		 * Guarded by mActivity, so a second call (cancel followed by activity destroy) does
		 * nothing. Removing the pending runs together with clearing the queue means no delayed
		 * destroy runs after reset.
		 */
		private void fini() {
			if (mActivity != null) {
				mActivity.unRegisterActivityDestroyListener(this);
				mActivity = null;
				mEditors.clear();
				mDestroyingEditors.clear();
				mActivityDelegate = null;
				mHandler.removeCallbacks(this);
			}
		}

		@Override
		public void run() {
			if (!mDestroyingEditors.isEmpty()) {
				TeampelXWalkHtmlEditor editor = mDestroyingEditors.remove(0);
				
				// destroy the view only while XWalk is still ready
				if (mActivityDelegate.isXWalkReady()) {
					editor.onXWalkDestroy();
				}
			}
		}
		
	}
	
	/**
	 * Computed once from Build.CPU_ABI, the primary ABI, and compared without regard to case.
	 */
	private static final boolean msIsX86 = Build.CPU_ABI.equalsIgnoreCase("x86") ||
			Build.CPU_ABI.equalsIgnoreCase("x86_64");
	private static TeampelXWalkHtmlEditorManager msEditorMgr = 
		  new TeampelXWalkHtmlEditorManager();
	private static XWalkActivityDelegate msActivityDelegate;
	
	public static void loadXWalk(ZRealActivity activity) {
		msEditorMgr.loadXWalk(activity);
	}
	
	/**
	 * addEditor runs after the base constructor. On x86, or when the runtime is already ready,
	 * onReady is therefore called before this constructor returns.
	 */
	public TeampelXWalkHtmlEditor(BridgeXWalkView webView, TeampelFakeActivity activity) {
		super(webView, webView, activity);
		msEditorMgr.addEditor(this);
	}
	
	public TeampelXWalkHtmlEditor(BridgeWebView webView, TeampelFakeActivity activity) {
		super(webView, webView, activity);
		msEditorMgr.addEditor(this);
	}
	
	public BridgeXWalkView getBridgeView()
	{
		// The cast holds only while mWebView is a BridgeXWalkView, which is true after onReady has
		// swapped it on non-x86 devices or when that constructor was used.
		return (BridgeXWalkView)mWebView;
	}
	
	public BridgeWebView getBridgeWebView()
	{
		return (BridgeWebView)mWebView;
	}

	@Override
	public void onFakeActivityPause(ZFakeActivity fakeActivity) {
		// The hide is posted, not done inline, so it runs after the current message. A finishing
		// activity skips it.
		if (!fakeActivity.isFinishing()) {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mWebView.setVisibility(View.INVISIBLE);
				}
			});
		}
		super.onFakeActivityPause(fakeActivity);
	}

	@Override
	public void onFakeActivityResume(ZFakeActivity fakeActivity) {
		mWebView.setVisibility(View.VISIBLE);
		super.onFakeActivityResume(fakeActivity);
	}

	@Override
	public void onFakeActivityDestroy(ZFakeActivity fakeActivity) {
		msEditorMgr.removeEditor(this);
		super.onFakeActivityDestroy(fakeActivity);
	}

	private void onXWalkReady() {
		onReady();
	}
	
	private void onXWalkCancel() {
		// Runs when the delegate reports cancel, so the editor's screen closes instead of staying
		// without a usable runtime.
		mActivity.finish();
	}
	
	private void onXWalkDestroy() {
		// Only a Crosswalk view is destroyed here; the instanceof test is already false for null.
		if (mWebView != null && mWebView instanceof BridgeXWalkView) {
			getBridgeView().onDestroy();
		}
	}
	
	@Override
	protected void onReady() {
		if (msIsX86) {
			// x86には、webViewを差し替えない。
			getBridgeWebView().setWebChromeClient(new WebChromeClient());
		} else {
			// webViewをxwalkViewに差し替え
			if (!(mWebView instanceof BridgeXWalkView)) {
				// The new view takes the old view's index and LayoutParams in the same parent, so
				// its position and size stay the same. mWebView and mBridge are both replaced so
				// later loadUrl, reload and bridge calls go to the new view.
				ViewGroup parent = (ViewGroup)mWebView.getParent();
				ViewGroup.LayoutParams params = mWebView.getLayoutParams();
				BridgeXWalkView xwalkView = new BridgeXWalkView(mWebView.getContext());
				int nIndex = parent.indexOfChild(mWebView);
				parent.removeViewAt(nIndex);
				parent.addView(xwalkView, nIndex, params);
				mWebView = xwalkView;
				mBridge = xwalkView;
			}
			// The UI client is set on every ready call, whether the view was just created or
			// already was a BridgeXWalkView.
			getBridgeView().setUIClient(new XWalkUIClient(getBridgeView()));
		}
		super.onReady();
	}
	
	@Override
	public void loadUrl(String url) {
		// The call goes by the current view type, since the view changes type only once onReady
		// has run.
		if (mWebView instanceof BridgeXWalkView) {
			getBridgeView().loadUrl(url);
		} else {
			getBridgeWebView().loadUrl(url);
		}
	}

	@Override
	public void reload() {
		if (mWebView instanceof BridgeXWalkView) {
			getBridgeView().reload(XWalkView.RELOAD_NORMAL);
		} else {
			getBridgeWebView().reload();
		}
	}

}
