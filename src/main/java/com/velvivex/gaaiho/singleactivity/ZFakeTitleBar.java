/*
 * Provides title and bar-item handling on top of views that a subclass supplies: the title text
 * view, the whole bar view, and the left and right item containers. Setting a custom view places
 * it right after the title view in the same parent and hides the title.
 */
package com.velvivex.gaaiho.singleactivity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class ZFakeTitleBar {
    public void setTitle(int titleId){
        getTitleView().setText(titleId);
    }
    public void setTitle(CharSequence title){
        getTitleView().setText(title);
    }

    public abstract View getTitleBarView();

    protected abstract TextView getTitleView();

    protected View mCustomView;
    
    public void setCustomView(View view){
    	mCustomView = view;
    	ViewGroup parent = (ViewGroup)getTitleView().getParent();
    	// Inserting at index+1 puts the custom view where the title was, and the title is then set
    	// to GONE so it takes no space.
    	int index = parent.indexOfChild(getTitleView());
    	parent.addView(view, index+1);
    	getTitleView().setVisibility(View.GONE);
    }
    
    public View getCustomView(){
    	return mCustomView;
    }

    public void addLeftBarItem(View view){
        getLeftItemContainer().addView(view);
    }

    public void addRightBarItem(View view){
    	getRightItemContainer().addView(view);
    }
    
    public View findLeftBarItemById(int id){
    	return getLeftItemContainer().findViewById(id);
    }
    
    public View findRightBarItemById(int id){
    	return getRightItemContainer().findViewById(id);
    }
    
    protected abstract ViewGroup getLeftItemContainer();
    protected abstract ViewGroup getRightItemContainer();

}
