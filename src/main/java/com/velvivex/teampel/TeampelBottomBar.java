/*
 * Manages a strip at the bottom of a full-height LinearLayout frame that holds a bottom bar and,
 * below it, a panel sized to the soft keyboard height, so the panel and the keyboard take turns in
 * the same space. init must run first, called directly or from onAttachedToWindow. It locates the
 * frame and its weighted content view, inserts this view into the frame and registers for keyboard
 * events with the ZRealActivity context. expandBottomBar swaps panels in and out, while
 * keyboard-shown events and touch releases on the owner collapse the panel. During a swap the
 * content view's height is frozen, then released after 200 ms.
 */
package com.velvivex.teampel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.gaaiho.singleactivity.ZRealActivity;

public class TeampelBottomBar extends LinearLayout implements ZRealActivity.IZKeyboardStateListener, View.OnTouchListener {
	protected View mBottomBar;
	
	/**
	 * Container below the bottom bar that hosts the panel; its height is zero when collapsed and
	 * at least the keyboard height when expanded.
	 */
	protected LinearLayout mExpandViewParent;

	protected View mBottomBarExpand;
	
	/**
	 * Nearest ancestor LinearLayout with MATCH_PARENT height. It is null until init and again
	 * after fini, and onAttachedToWindow uses that to decide whether to initialise.
	 */
	protected ViewGroup mFrame;
	
	/**
	 * First frame child with positive weight; its weight and height are swapped to freeze its
	 * size.
	 */
	protected View mContentView;
	/**
	 * True between lockContentHeight and unlockContentHeight; both check it, so repeated calls do
	 * nothing.
	 */
	protected boolean mIsContentHeightLocked;
	protected boolean mIsAttachedToWindow;
	protected View mOwner;

	public TeampelBottomBar(Context context) {
		super(context);
	}

	public TeampelBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TeampelBottomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setBottomBar(View bottomBar) {
		// Passing the same view does nothing. Otherwise the old bar is removed and the new one is
		// moved from any other parent to index 0, above the panel container. Passing null just
		// removes the current bar.
		if (mBottomBar != bottomBar) {
			if (mBottomBar != null) {
				removeView(mBottomBar);
			}
			
			mBottomBar = bottomBar;
			
			if (mBottomBar != null && mBottomBar.getParent() != this) {
				ViewGroup parent = (ViewGroup) mBottomBar.getParent();
				if (parent != null) {
					parent.removeView(mBottomBar);
				}
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				addView(bottomBar, 0, params);
			}
		}
	}
	
	public View getBottomBar() {
		return mBottomBar;
	}
	
	public void expandBottomBar(View bottomBarExpand) {
		expandBottomBar(bottomBarExpand, true);
	}

	public void expandBottomBar(View bottomBarExpand, boolean updateKeyboard) {
		if (bottomBarExpand != mBottomBarExpand) {
			boolean expanded = isBottomBarExpanded();
			// Swapping one panel for another: the content is frozen so removing the old panel does
			// not let it grow before the new one is added.
			if (expanded) {
				lockContentHeight();
				mExpandViewParent.removeView(mBottomBarExpand);
			}
			
			mBottomBarExpand = bottomBarExpand;
			
			if (mBottomBarExpand != null) {
				if (expanded) {
					doExpandBottomBar();
					
					unlockContentHeight();
				} else {
					// With the keyboard up, the content is frozen, the keyboard hidden and the
					// panel put in its place at the keyboard's height, so the content keeps its
					// size while the keyboard goes away.
					if (isKeyboardShown()) {
						lockContentHeight();
						hideSoftInput();
						
						doExpandBottomBar();
					} else {
						doExpandBottomBar();
					}
				}
			} else {
				// don't try to show soft input when the page is paused
				View focusView = null;
				if (updateKeyboard) {
					ZFakeActivity activity = ((ZRealActivity)getContext()).getFakeActivityByView(mFrame);
					if (activity != null && !activity.isPaused()) {
						focusView = mOwner.findFocus();
					}
				}
				// Without a focused view no keyboard follows, so the content is released now. With
				// one, it stays frozen while the keyboard replaces the collapsed panel.
				if (focusView == null) {
					unlockContentHeight();
				}
				
				setLinearLayoutHeight(mExpandViewParent, 0);
				
				if (focusView != null) {
					showSoftInput(focusView);
				}
			}
			
			// Any lock still held is released after 200 ms rather than at once.
			if (mIsContentHeightLocked) {
				delayUnlockContentHeight();
			}
		}
	}
	
	public View getBottomBarExpand() {
		return mBottomBarExpand;
	}
	
	/**
	 * owner is the view whose touch releases collapse the panel and whose focused child gets the
	 * keyboard back; when owner is this bar, no touch listener is set.
	 */
	public void init(View owner) {
		mOwner = owner;
		
		if (mOwner != this) {
			mOwner.setOnTouchListener(this);
		}
		
		setOrientation(VERTICAL);
		
		// find the nearest ancestor LinearLayout filling its parent's height
		ViewGroup parent = null;
		// The search starts at owner itself if it is a ViewGroup, otherwise at its parent, and
		// skips this bar.
		if (owner instanceof ViewGroup) {
			parent = (ViewGroup)owner;
		} else {
			parent = (ViewGroup)owner.getParent();
		}
		while (parent != null) {
			if (parent != this && parent instanceof LinearLayout && parent.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
				mFrame = parent;
				break;
			}
			
			parent = (ViewGroup) parent.getParent();
		}
		
		if (mFrame != null) {
			int count = mFrame.getChildCount();
			for (int i = 0; i < count; ++i) {
				View child = mFrame.getChildAt(i);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				if (params.weight > 0) {
					mContentView = child;
					break;
				}
			}
			
			if (getParent() == null) {
				mFrame.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
		}
		
		// A child declared in layout XML becomes the bottom bar. It is removed first and re-added
		// by setBottomBar at index 0, ahead of the panel container added next.
		if (getChildCount() > 0 && mBottomBar == null) {
			View bottomBar = getChildAt(0);
			removeView(bottomBar);
			setBottomBar(bottomBar);
		}
		
		mExpandViewParent = new LinearLayout(getContext());
		
		addView(mExpandViewParent, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		((ZRealActivity)getContext()).registerKeyboardStateListener(this);
	}
	
	/**
	 * Undoes the registrations made in init and drops the frame. The bottom bar and panel
	 * container stay as children.
	 */
	public void fini() {
		((ZRealActivity)getContext()).unRegisterKeyboardStateListener(this);

		if (mOwner != null && mOwner != this) {
			mOwner.setOnTouchListener(null);
		}
		
		mFrame = null;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		mIsAttachedToWindow = true;
		
		// Self-initialises with this bar as owner when init was not called beforehand.
		if (mFrame == null) {
			init(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		mIsAttachedToWindow = false;
	}
	
	@Override
	public void onKeyboardShown(int keyboardHeight) {
		expandBottomBar(null);
	}

	@Override
	public void onKeyboardHidden() {
		// Re-adds a panel that is set but not currently inside the container.
		if (isBottomBarNeedExpanding()) {
			doExpandBottomBar();
		}
	}

	@Override
	public void onKeyboardChange(int keyboardHeight, int oldkbheight) {
		
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Only a release collapses the panel. Returning false lets the owner still handle the
		// touch.
		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			expandBottomBar(null);
		}
		
		return false;
	}
	
	/**
	 * Zero collapses fully: height 0, minimum 0. Otherwise the layout wraps its content with a
	 * minimum. For example, a 700 px keyboard gives WRAP_CONTENT with minimum 700, so the panel
	 * area is never shorter than the keyboard.
	 */
	private void setLinearLayoutHeight(LinearLayout layout, int height) {
		if (height == 0) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
			params.height = 0;
			layout.setLayoutParams(params);
			layout.setMinimumHeight(0);
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
			params.height = LayoutParams.WRAP_CONTENT;
			layout.setLayoutParams(params);
			layout.setMinimumHeight(height);
		}
	}
	
	/**
	 * Expanded means the panel sits inside the container; needing expansion means a panel is set
	 * but not there yet.
	 */
	private boolean isBottomBarExpanded() {
		return mBottomBarExpand != null && mBottomBarExpand.getParent() == mExpandViewParent;
	}
	
	private boolean isBottomBarNeedExpanding() {
		return mBottomBarExpand != null && mBottomBarExpand.getParent() != mExpandViewParent;
	}
	
	private void doExpandBottomBar() {
		if (isBottomBarNeedExpanding()) {
			// The container's minimum and the panel's own height both come from the keyboard
			// height reported by the activity.
			setLinearLayoutHeight(mExpandViewParent, getKeygoardHeight());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getKeygoardHeight());
			mExpandViewParent.addView(mBottomBarExpand, params);
		}
	}
	
	private int getKeygoardHeight() {
		return ((ZRealActivity)getContext()).getKeyboardHeight();
	}
	
	private boolean isKeyboardShown() {
		return ((ZRealActivity)getContext()).isKeyboardShown();
	}
	
	/**
	 * Replaces the weight with the view's current pixel height, so later changes to its neighbours
	 * no longer resize it. The params object is edited in place.
	 */
	private void lockContentHeight() {
		if (mContentView != null && !mIsContentHeightLocked) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
			params.height = mContentView.getHeight();
			params.weight = 0;
			
			mIsContentHeightLocked = true;
		}
	}
	
	/**
	 * Returns the content view to filling the remaining space with weight 1.
	 */
	private void unlockContentHeight() {
		if (mContentView != null && mIsContentHeightLocked) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
			params.height = LayoutParams.MATCH_PARENT;
			params.weight = 1;
			
			mIsContentHeightLocked = false;
		}
	}
	
	private void delayUnlockContentHeight() {
		if (mIsContentHeightLocked) {
			// Posted on the frame, so it runs on the UI thread. unlockContentHeight checks the
			// flag again in case the lock was released meanwhile.
			mFrame.postDelayed(new Runnable() {
				@Override
	            public void run() {
					unlockContentHeight();
	            }
			}, 200);
		}
	}
	
	public void showSoftInput(View view) {
		Utility.OutputDebug("TeampelBottomBar.showSoftInput: "+view.toString());
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks for the keyboard only when the view is the input method's active target.
		if (imm != null && imm.isActive(view)) {
			imm.showSoftInput(view, 0);
		}
	}
	
	public void hideSoftInput() {
		Utility.OutputDebug("TeampelBottomBar.hideSoftInput");
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard through this bar's window token, and only while the input method is
		// active.
		if (imm != null && imm.isActive()) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}
}
