/*
 * Click listener that drops repeat clicks: a click reaches the handler only when more than 500 ms
 * have passed since the last accepted click. That time is kept in a static field shared with
 * OnOneItemClickListenter.
 */
package com.velvivex.teampel;

import android.view.View;

import java.util.Date;

public class OnOneClickListener implements View.OnClickListener {

	public interface OnClickListenerHandler {
		void onClick(View v);
	}
	public static Date mFirstClickDateTime = null;
	private final long clickDuration = 500;
	private OnClickListenerHandler mHandler = null;
	
	public OnOneClickListener() {
		
	}
	
	public OnOneClickListener(OnClickListenerHandler handler) {
		mHandler = handler;
	}
	
	@Override
	public void onClick(View v) {
		
		Date currentDate = new Date();

		// Example: after a click accepted at 1000 ms, a click at 1400 ms is dropped and one at
		// 1501 ms passes. A negative gap, from a clock set back, also passes.
		if(mFirstClickDateTime == null || currentDate.getTime()-mFirstClickDateTime.getTime() < 0 || currentDate.getTime()-mFirstClickDateTime.getTime() > clickDuration)
		{	
			onOneClick(v);
			
			mFirstClickDateTime = new Date();
		}
	}

	public void onOneClick(View v) {
		
		if (mHandler != null) {
			mHandler.onClick(v);
		}
	}
}
