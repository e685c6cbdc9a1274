/*
 * Shows a caller-supplied layout as a full-screen transparent popup centered over a view, and
 * closes it when that layout's root is clicked. popupMenu inflates and sets up the window only
 * when none is held, hands the root view to the caller's listener for its own wiring, then shows
 * it. dismissMenu closes and drops the window so the next popupMenu builds a new one.
 */
package com.velvivex.teampel;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public class GPopupMenu {

	private PopupWindow mPopupWindow;

	public interface OnPopupMenuListener {
		/**
		 * Called once each time a new window is built, with the freshly inflated root, before the
		 * root's own click handler is set.
		 */
		public void onInitView(View popView, Context context);
	}
	
	public void popupMenu(View ownerView, Context context, int resMenu, OnPopupMenuListener listener)
	{
		if (mPopupWindow == null) {
        	
            LayoutInflater inflater = LayoutInflater.from(context);
            View subView = inflater.inflate(resMenu, null);
			// Filling the screen makes the root view take every touch outside the caller's own
			// views.
			mPopupWindow = new PopupWindow(subView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        	mPopupWindow.setTouchable(true);
			// A fully transparent background, so only the inflated layout is visible.
			ColorDrawable bk = new ColorDrawable(0x00000000);
        	mPopupWindow.setBackgroundDrawable(bk);

        	listener.onInitView(subView, context);

        	subView.setFocusable(true);
        	// A click on the root outside any child view that handles its own click closes the
        	// popup.
        	subView.setOnClickListener(new OnOneClickListener() {
				
				public void onOneClick(View v)
				{
					dismissMenu();
				}
       	  });
        }
		mPopupWindow.showAtLocation(ownerView, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Returns true when a popup was open and got closed, false when none was held.
	 */
	public boolean dismissMenu()
	{
        if (mPopupWindow != null)
        {
			mPopupWindow.dismiss();
		    mPopupWindow = null;
		    return true;
        }
        
        return false;
	}
}
