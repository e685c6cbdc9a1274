/*
 * Base for a screen shown through GBaseViewAnimator: wraps one View and supplies defaults the
 * animator reads when showing or leaving it.
 */
package com.velvivex.teampel;

import android.view.View;

public class GBaseView
{
    protected GBaseViewAnimator  mAnimator;
    protected View               mView;
    protected boolean            mIsDynamicView;
    protected boolean            mAutoHideSoftInput;
    
    public GBaseView(GBaseViewAnimator animator, View view)
    {
        mAnimator = animator;
        mView = view;
        mIsDynamicView = false;
        mAutoHideSoftInput = true;
    }
    
    public View getView()
    {
        return mView;
    }
    
    /**
     * Returning false keeps backHandler from leaving this view; true lets it pop.
     */
    public boolean onBack()
    {
        return true;
    }
    
    /**
     * When true, restoreVisibleView removes the view from the animator after leaving it.
     */
    public boolean isDynamicView()
    {
        return mIsDynamicView;
    }
    
    public boolean isAutoHideSoftInput()
    {
        return mAutoHideSoftInput;
    }
    
    /**
     * A positive id wins over getTitle, because the animator applies the id after the text.
     */
    public int getTitleID()
    {
        return 0;
    }
    
    public String getTitle()
    {
        return null;
    }
}
