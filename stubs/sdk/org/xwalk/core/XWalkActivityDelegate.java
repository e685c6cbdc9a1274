// Stand-in for the Crosswalk web runtime (see XWalkView).
package org.xwalk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Makes the runtime ready for an activity's views: onResume starts it, and completeCommand runs
 * once it is ready (cancelCommand when the user gives up). The stand-in's views use the system
 * WebView, which needs nothing loaded: the first onResume reports ready at once, posted to the
 * main thread as the runtime reports after the call has returned. It never cancels.
 */
public class XWalkActivityDelegate
{
	private final Runnable mCompleteCommand;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStarted;
	private boolean mReady;
	
	public XWalkActivityDelegate(Activity activity, Runnable cancelCommand, Runnable completeCommand)
	{
		mCompleteCommand = completeCommand;
	}
	
	public void onResume()
	{
		if (!mStarted)
		{
			mStarted = true;
			mHandler.post(new Runnable() {
				@Override
				public void run()
				{
					mReady = true;
					mCompleteCommand.run();
				}
			});
		}
	}
	
	public boolean isXWalkReady()
	{
		return mReady;
	}
}
