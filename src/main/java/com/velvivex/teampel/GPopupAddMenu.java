/*
 * Adds a button to the title bar that opens a drop-down menu of icon and text rows, and reports
 * which row was tapped. createMenuByTitlebar must run first: it stores the activity and listener,
 * copies the item list and wires the button, whose click calls onPrePopMenu and then popMenu.
 * popMenu builds the popup window only when none exists, and the dismiss listener clears it, so
 * each opening after a close rebuilds the rows and asks isItemHide again. A row click passes its
 * index to onClickItem and then closes the popup.
 */
package com.velvivex.teampel;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.gaaiho.singleactivity.ZFakeTitleBar;

import java.util.ArrayList;

public class GPopupAddMenu {

	/**
	 * Pairs a drawable resource id for the row icon with a string resource id for the row text.
	 */
	public static class AddMenuItemInfo{
		public int iconid;
		public int stringid;
		
		public AddMenuItemInfo(int _iconid, int _stringid)
		{
			iconid = _iconid;
			stringid = _stringid;
		}
	}

	private ImageButton mBtnList;
	private ArrayList<AddMenuItemInfo> mInfos;

	private OnAddMenuListener mListener;
	private ZFakeActivity mActivity;
	
    private PopupWindow mPopupWindow;

	public void createMenuByTitlebar(ZFakeActivity activity, ArrayList<AddMenuItemInfo> dropmenuiteminfos, OnAddMenuListener listener) {
    	mActivity = activity;
    	mListener = listener;
    	
        // A copy, so later changes to the caller's list do not change the rows built on the next
        // opening.
        mInfos = new ArrayList<AddMenuItemInfo>(dropmenuiteminfos);
		
		mBtnList = (ImageButton) activity.getLayoutInflater().inflate(R.layout.addmenu_btn, null);
		mBtnList.setOnClickListener(new OnOneClickListener() {
			public void onOneClick(View v)
			{
				// The listener runs before the popup is built, so state it changes is seen by the
				// isItemHide calls made during the build.
				mListener.onPrePopMenu();
				popMenu(mBtnList, mActivity, mInfos);
			}
		});
        ZFakeTitleBar titlebar = activity.getTitleBar();
        if (titlebar != null)
        {
        	titlebar.addRightBarItem(mBtnList);
        }
	}
	
    public void popMenu(View ownerView, ZFakeActivity activity, ArrayList<AddMenuItemInfo> dropmenuiteminfos)
    {
        // An existing window is shown again as it is, and the list argument is then not read.
        if (mPopupWindow == null) {

            LinearLayout subView = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.dropmenu, null);
            
        	mPopupWindow = new PopupWindow(subView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	
        	mPopupWindow.setTouchable(true);
        	// Focusable plus outside-touchable with a background drawable lets a touch outside the
        	// popup close it, which fires the dismiss listener below.
        	mPopupWindow.setFocusable(true); 
        	mPopupWindow.setOutsideTouchable(true);
        	mPopupWindow.setBackgroundDrawable(activity.getRealActivity().getResources().getDrawable(R.drawable.dropmenubg));
        	mPopupWindow.setOnDismissListener( new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Clearing the field here makes the next popMenu call build fresh rows.
					mPopupWindow = null;
				}
            });

            MenuItemOnClickListener clicklistener = new MenuItemOnClickListener();
            int size = dropmenuiteminfos.size();
            for(int i = 0; i < size; i++)
            {
            	AddMenuItemInfo info = dropmenuiteminfos.get(i);
            	
            	View item = (View)activity.getLayoutInflater().inflate(R.layout.dropmenuitem, null);
                LinearLayout layout = (LinearLayout)item.findViewById(R.id.dropmenu_layout);
                ImageView icon = (ImageView)item.findViewById(R.id.dropmenu_icon);
                TextView text = (TextView)item.findViewById(R.id.dropmenu_text);
                icon.setImageResource(info.iconid);
                text.setText(info.stringid);
            	
                // A row is still added when hidden, so the view's index stays equal to the list
                // index carried in its tag.
                boolean itemhide = mListener.isItemHide(i); 
    			// A one-pixel divider goes before every row but the first; it is hidden together
    			// with its row so no extra line remains where the row is gone.
    			if (i > 0)
    			{
    				View divider = (View)activity.getLayoutInflater().inflate(R.layout.dropmenu_divider, null);
    				subView.addView(divider, LayoutParams.FILL_PARENT, 1);
    				if (itemhide) {
    					divider.setVisibility(View.GONE);
    				}
    			}
    			subView.addView(item, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    			if (itemhide) {
    				item.setVisibility(View.GONE);
    			}
                
                layout.setClickable(true);
                // The boxed index is what MenuItemOnClickListener reads back to report the tapped
                // row.
                layout.setTag(i);
                layout.setOnClickListener(clicklistener);
            }
        }
        mPopupWindow.showAsDropDown(ownerView);
        // Set after showing; update() applies the style to the window already on screen.
        mPopupWindow.setAnimationStyle(R.style.DropMenuAnimation);
        mPopupWindow.update();
    }

    public void dismissMenu()
    {
        if (mPopupWindow != null)
        {
			mPopupWindow.dismiss();
		    // Also cleared here, not only in the dismiss listener, so the field is null as soon as
		    // this call returns.
		    mPopupWindow = null;
        }
    }
    
    public void hideView()
    {
    	// Closes any open popup as well, so no menu stays visible under a hidden button.
    	mBtnList.setVisibility(View.GONE);
    	dismissMenu();
    }
    
    public void showView()
    {
    	mBtnList.setVisibility(View.VISIBLE);
    }
	
    private class MenuItemOnClickListener extends OnOneClickListener
    {
		public void onOneClick(View v)
		{
			// The tag is the Integer set while building the row, for example 2 for the third
			// entry.
			int index = (Integer)v.getTag();;
			mListener.onClickItem(v, index);
			dismissMenu();
		}
	}

	/**
	 * isItemHide is asked once per row, by index, each time the popup is built.
	 */
	public interface OnAddMenuListener {
		public void onPrePopMenu();
		public void onClickItem(View v, int index);
		public boolean isItemHide(int index);
	}
}
