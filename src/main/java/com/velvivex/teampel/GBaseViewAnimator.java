/*
 * Keeps a stack of GBaseView screens over a ViewAnimator and drives forward and back navigation
 * with slide animations. setVisibleView pushes a screen and shows its child view;
 * restoreVisibleView pops the top and shows the one beneath; backHandler asks the top screen's
 * onBack before popping. Each switch hides the soft keyboard of the screen being left if that
 * screen asks for it, and sets the activity title from the screen being shown. The bottom screen
 * is never popped.
 */
package com.velvivex.teampel;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewAnimator;

import java.util.Stack;

public class GBaseViewAnimator
{
    protected ViewAnimator mAnimator;
    private   Stack<GBaseView> mViewStack;
    
    public GBaseViewAnimator(ViewAnimator animator)
    {
        mAnimator = animator;
        // Keeps the first child from animating in when first displayed.
        mAnimator.setAnimateFirstView(false);
        mViewStack = new Stack<GBaseView>();
    }
    
    public ViewAnimator getViewAnimator()
    {
        return mAnimator;
    }
    
    public void setVisibleView(GBaseView view)
    {
        if (view == null)
        {
            Utility.OutputError("GBaseViewAnimator.setVisibleView, view is null");
            return;
        }
        
        View v = view.getView();
        if (v == null)
        {
            Utility.OutputError("GBaseViewAnimator.setVisibleView, getView() return null");
            return;
        }
        
        GBaseView lastView = getVisibleView();
        
        if (lastView != null)
        {
            if (lastView.isAutoHideSoftInput())
            {
                InputMethodManager inputmgr = (InputMethodManager)mAnimator.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmgr.hideSoftInputFromWindow(lastView.getView().getWindowToken(), 0);
            }
        }
        
        // Pushed even when the same view is already on top, so showing a view twice takes two
        // backs to leave it.
        mViewStack.push(view);
        
        if ((view.getTitle() != null) && (mAnimator.getContext() instanceof Activity))
        {
            ((Activity)mAnimator.getContext()).setTitle(view.getTitle());
        }
        // Applied after the text title, so a positive id overrides it.
        if ((view.getTitleID() > 0) && (mAnimator.getContext() instanceof Activity))
        {
            ((Activity)mAnimator.getContext()).setTitle(view.getTitleID());
        }
        
        mAnimator.setInAnimation(v.getContext(), R.anim.slide_left_show);
        mAnimator.setOutAnimation(v.getContext(), R.anim.slide_left_hide);
        
        // Assumes v is already a child; addAndSetVisibleView adds it first when needed.
        int index = mAnimator.indexOfChild(v); 
        mAnimator.setDisplayedChild(index);
    }
    
    public void addAndSetVisibleView(GBaseView view)
    {
        View v = view.getView();
        if (v == null)
        {
            Utility.OutputError("GBaseViewAnimator.setVisibleView, getView() return null");
            return;
        }
        
        if (mAnimator.indexOfChild(v) == -1)
        {
            mAnimator.addView(v);
        }
      
        setVisibleView(view);
        
        Utility.OutputDebug("check viewnum " + mAnimator.getChildCount());
    }
    
    public boolean restoreVisibleView()
    {
        // At least two entries are required so the bottom screen stays and there is always
        // something to show.
        if (mViewStack.size() <= 1)
        {
            Utility.OutputError("GBaseViewAnimator.restoreVisibleView, mViewStack is empty");
            return false;
        }
        
        GBaseView curView  = mViewStack.pop();
        GBaseView prevView = mViewStack.peek();
        
        int index = mAnimator.indexOfChild(prevView.getView());
        
        if (curView != null)
        {
            if (curView.isAutoHideSoftInput())
            {
                InputMethodManager inputmgr = (InputMethodManager)mAnimator.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmgr.hideSoftInputFromWindow(curView.getView().getWindowToken(), 0);
            }
        }
        
        if ((prevView.getTitle() != null) && (mAnimator.getContext() instanceof Activity))
        {
            ((Activity)mAnimator.getContext()).setTitle(prevView.getTitle());
        }
        if ((prevView.getTitleID() > 0) && (mAnimator.getContext() instanceof Activity))
        {
            ((Activity)mAnimator.getContext()).setTitle(prevView.getTitleID());
        }
        
        // Right-slide animations mirror the left-slide ones used when going forward.
        mAnimator.setInAnimation(curView.getView().getContext(), R.anim.slide_right_show);
        mAnimator.setOutAnimation(curView.getView().getContext(), R.anim.slide_right_hide);
        
        mAnimator.setDisplayedChild(index); 
        
        // Dynamic views are removed after the switch; addAndSetVisibleView adds them again when
        // they are next shown.
        if (curView.isDynamicView())
        {
            mAnimator.removeView(curView.getView());
        }
        
        return true;
    }
    
    public GBaseView getVisibleView()
    {
        if (mViewStack.empty())
        {
            return null;
        }
        return mViewStack.peek();
    }
    
    /**
     * Returns true only when a screen was popped. It returns false with no screen, when onBack
     * refuses, or when only the bottom screen remains, since restore then fails and the size check
     * is false too.
     */
    public boolean backHandler()
    {
        GBaseView view = getVisibleView();
        if (view != null)
        {
            boolean result = view.onBack();
            if (!result)
            {
                return false;
            }
            result = restoreVisibleView();
            if (result)
            {
                return true;
            }
            return (mViewStack.size() > 1);
        }
        return false;
    }
}
