/*
 * Shows a title-bar button that opens a drop-down menu of icon and text rows, turning the button
 * while the menu is open. createMenuByTitlebar stores the activity and listener, copies the rows
 * and adds the button, whose click calls onPrePopMenu, popMenu and then turns the button to 90
 * degrees. popMenu builds the popup only when none exists; on dismiss the button turns back to 0
 * degrees and the window is dropped, so the next opening builds it again. A tapped row reports its
 * index through onClickItem and closes the menu.
 */
package com.velvivex.teampel;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.gaaiho.singleactivity.ZFakeTitleBar;

import java.util.ArrayList;

public class GPopupDropMenu {

	/**
	 * A drawable id for the row icon and a string id for the row text.
	 */
	public static class DropMenuItemInfo{
		public int iconid;
		public int stringid;
		
		public DropMenuItemInfo(int _iconid, int _stringid)
		{
			iconid = _iconid;
			stringid = _stringid;
		}
	}

	private ImageButton mBtnList;
	private ArrayList<DropMenuItemInfo> mInfos;

	private OnDropMenuListener mListener;
	private ZFakeActivity mActivity;
	
    private PopupWindow mPopupWindow;

	public void createMenuByTitlebar(ZFakeActivity activity, ArrayList<DropMenuItemInfo> dropmenuiteminfos, OnDropMenuListener listener) {
    	mActivity = activity;
    	mListener = listener;
    	
		// Rows are read from mInfos only when the button is clicked, so a later call to
		// setDropMenuItemInfos changes the rows of the next built popup.
		setDropMenuItemInfos(dropmenuiteminfos);
		
		mBtnList = (ImageButton) activity.getLayoutInflater().inflate(R.layout.dropmenu_btn, null);
		mBtnList.setOnClickListener(new OnOneClickListener() {
			public void onOneClick(View v)
			{
				mListener.onPrePopMenu();
				// The turn runs after the popup call, so the button turns even when an existing
				// window is only shown again.
				popMenu(mBtnList, mActivity, mInfos);
				DropBtnAnimation(true);
			}
		});
        ZFakeTitleBar titlebar = activity.getTitleBar();
        if (titlebar != null)
        {
        	titlebar.addRightBarItem(mBtnList);
        }
	}
	
	public void setDropMenuItemInfos(ArrayList<DropMenuItemInfo> dropmenuiteminfos)
	{
    	// copy dropmenuiteminfos
        mInfos = new ArrayList<DropMenuItemInfo>(dropmenuiteminfos);
	}
	
    public void popMenu(View ownerView, ZFakeActivity activity, ArrayList<DropMenuItemInfo> dropmenuiteminfos)
    {
        // A window that already exists is shown as it is and the list argument is ignored.
        if (mPopupWindow == null) {

            LinearLayout subView = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.dropmenu, null);
            
        	mPopupWindow = new PopupWindow(subView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        	mPopupWindow.setTouchable(true);
        	mPopupWindow.setFocusable(true); 
        	// With focus, outside touches and a background drawable, a tap outside closes the
        	// popup and runs the dismiss listener.
        	mPopupWindow.setOutsideTouchable(true);
        	mPopupWindow.setBackgroundDrawable(activity.getRealActivity().getResources().getDrawable(R.drawable.dropmenubg));
        	mPopupWindow.setOnDismissListener( new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Turning back here covers every way the popup closes, whether by an outside
					// tap, a row click or dismissMenu.
					DropBtnAnimation(false);
					// Dropping the window makes the next popMenu build new rows from the list it
					// is given.
					mPopupWindow = null;
				}
            });

            MenuItemOnClickListener clicklistener = new MenuItemOnClickListener();
            int size = dropmenuiteminfos.size();
            for(int i = 0; i < size; i++)
            {
            	DropMenuItemInfo info = dropmenuiteminfos.get(i);
            	
            	View item = (View)activity.getLayoutInflater().inflate(R.layout.dropmenuitem, null);
                LinearLayout layout = (LinearLayout)item.findViewById(R.id.dropmenu_layout);
                ImageView icon = (ImageView)item.findViewById(R.id.dropmenu_icon);
                TextView text = (TextView)item.findViewById(R.id.dropmenu_text);
                icon.setImageResource(info.iconid);
                text.setText(info.stringid);
                
                // A one-pixel divider goes between rows, so three rows get two dividers.
                if (i > 0)
                {
    				View divider = (View)activity.getLayoutInflater().inflate(R.layout.dropmenu_divider, null);
    				subView.addView(divider, LayoutParams.FILL_PARENT, 1);
                }
                
                subView.addView(item, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                
                layout.setClickable(true);
                // The row's list index, read back by MenuItemOnClickListener.
                layout.setTag(i);
                layout.setOnClickListener(clicklistener);
            }
        }
        mPopupWindow.showAsDropDown(ownerView);
        // Applied after showing; update() pushes the new style to the window already on screen.
        mPopupWindow.setAnimationStyle(R.style.DropMenuAnimation);
        mPopupWindow.update();
    }

    public void dismissMenu()
    {
        if (mPopupWindow != null)
        {
			mPopupWindow.dismiss();
		    // Cleared here as well so the field is null right after this call and not only once
		    // the dismiss listener has run.
		    mPopupWindow = null;
        }
    }
    
    /**
     * Turns the button about its own center over 300 ms, from 0 to 90 degrees when opening and
     * from 90 back to 0 when closing.
     */
    private void DropBtnAnimation(boolean open)
    {
    	RotateAnimation animation;
    	
    	if (open)
    	{
        	animation = new RotateAnimation(0.0f, 90.0f, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    	}
    	else
    	{
        	animation = new RotateAnimation(90.0f, 0, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    	}
    	animation.setDuration(300);
    	// Keeps the end angle after the animation ends, so the button stays at 90 degrees while
    	// the menu is open.
    	animation.setFillAfter(true);
        mBtnList.startAnimation(animation);
    }
    
    private class MenuItemOnClickListener extends OnOneClickListener
    {
		public void onOneClick(View v)
		{
			// Unboxes the Integer tag, for example 0 for the first row.
			int index = (Integer)v.getTag();;
			mListener.onClickItem(v, index);
			dismissMenu();
		}
	}

	/**
	 * Unlike the add menu, this listener has no per-row hide query, so every row is always shown.
	 */
	public interface OnDropMenuListener {
		public void onPrePopMenu();
		public void onClickItem(View v, int index);
	}
}
