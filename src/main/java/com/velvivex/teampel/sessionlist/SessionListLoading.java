/*
 * Finds a loading layout once in the given view, then shows or hides it on request.
 */
package com.velvivex.teampel.sessionlist;

import android.view.View;
import android.widget.LinearLayout;

import com.velvivex.teampel.R;

public class SessionListLoading {

	
	/* variable */
	private LinearLayout mLoadingLayout = null;

	/* fun */
	public SessionListLoading(View view) {

		mLoadingLayout = (LinearLayout)view.findViewById(R.id.sessionloading_layout);
		
	}

	public void Show(boolean b) {
		// GONE rather than INVISIBLE also frees the layout's space while hidden.
		mLoadingLayout.setVisibility(b ? View.VISIBLE: View.GONE);
		
	}
	
    
}
