/*
 * Runs a stack of lightweight screens (ZFakeActivity objects) inside one Android Activity, with
 * each screen's container view held as a child of a ViewAnimator. Start requests go into a
 * creating queue and are pushed one at a time; screens covered by a push go into a stopping list
 * and get onStop only after the push chain ends. Activity lifecycle, key, touch, back, dialog,
 * title and result events are forwarded to every screen or to the top one, and the stack is saved
 * as class names plus per-entry Bundles and rebuilt on restore. A global layout listener compares
 * visible window heights to report the soft keyboard to listeners; mAnimator must be set through
 * setAnimator before the first layout pass and before any screen is started, since both paths
 * dereference it.
 */
package com.velvivex.gaaiho.singleactivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ViewAnimator;

import java.util.ArrayList;

public class ZRealActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener {
	
	/**
	 * Gets onActivityResult before the top fake activity does; returning true consumes the result,
	 * so later listeners, the top screen and super are skipped.
	 */
	public interface IZActivityResultListener
	{
		public boolean onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	/**
	 * Called at the very start of onDestroy, before any fake activity receives onActivityDestroy
	 * or is destroyed.
	 */
	public interface IZActivityDestroyListener
	{
		public void onActivityDestroy();
	}
	
    /**
     * Heights are pixel differences between the remembered frame height and the current visible
     * frame height; onKeyboardChange fires only while shown and only when the height actually
     * differs.
     */
    public interface IZKeyboardStateListener {

        public void onKeyboardShown(int keyboardHeight);

        public void onKeyboardChange(int keyboardHeight, int oldKeyboardHeight);

        public void onKeyboardHidden();
    }

    /**
     * onSaveInstanceState stores the stack's class names, root first, under this key; each entry's
     * own Bundle goes under "__ZFakeActivity." followed by its stack index.
     */
    private static final String STATE_KEY_FAKEACTIVITIES = "ZRealActivity.FakeActivities";
    /**
     * Stored in the started screen's data Bundle and read back after that screen has been pushed
     * and resumed, to choose the post-start operation.
     */
    private static final String DATA_KEY_START_FAKEACTIVITY_OP = "ZRealActivity.StartFakeActivity.op";
    
    /**
     * NONE just pushes; CLEARALL finishes every screen below the new one; POPTOROOT finishes the
     * screens between the root at index 0 and the new one, keeping the root.
     */
    private static final int START_FAKEACTIVITY_OP_NONE = 0;
    private static final int START_FAKEACTIVITY_OP_CLEARALL = 1;
    private static final int START_FAKEACTIVITY_OP_POPTOROOT = 2;
    
    /**
     * Both start true so that, before onStart and onResume, a new screen is pushed but not started
     * or resumed, and a start over an existing screen stays queued.
     */
    protected boolean mPaused = true;
    protected boolean mStoped = true;
    
    protected ViewAnimator mAnimator;
    /**
     * Index 0 is the root and the last entry is the top; each entry's container view is a child of
     * mAnimator.
     */
    private ArrayList<ZFakeActivity> mFakeActivities = new ArrayList<ZFakeActivity>();
    /**
     * Start requests not yet pushed, processed head first; an entry is removed only after its
     * onCreate returns, so a start made from inside onCreate finds the queue non-empty and waits
     * for the running drain.
     */
    private ArrayList<ZFakeActivity> mCreatingFakeActivities = new ArrayList<ZFakeActivity>();
    /**
     * Covered screens whose onStop is deferred until stopFakeActivitiesInStoppingList runs at the
     * end of a push chain.
     */
    private ArrayList<ZFakeActivity> mStoppingFakeActivities = new ArrayList<ZFakeActivity>();

    /**
     * Visible frame height taken as the keyboard-hidden baseline; 0 until the first layout pass is
     * measured.
     */
    protected int mFrameHeight;
    /**
     * Last measured keyboard height in pixels; 0 means no measurement yet, which makes
     * getKeyboardHeight fill in a default.
     */
    protected int mKeyboardHeight;
    protected boolean mIsKeyboardShown;
	private ArrayList<IZKeyboardStateListener> mKeyboardStateListeners = new ArrayList<ZRealActivity.IZKeyboardStateListener>();
	private ArrayList<IZActivityResultListener> mActivityResultListeners = new ArrayList<ZRealActivity.IZActivityResultListener>();
	private ArrayList<IZActivityDestroyListener> mActivityDestroyListeners = new ArrayList<ZRealActivity.IZActivityDestroyListener>();

    protected void setAnimator(ViewAnimator animator) {
        mAnimator = animator;
    }

    public ViewAnimator getAnimator() {
        return mAnimator;
    }

    ////////////////////////////////
    // FakeActivity Management

    public void startFakeActivity(ZFakeActivity fakeActivity) {
        startFakeActivitiesWithOp(fakeActivity, START_FAKEACTIVITY_OP_NONE);
    }

    public void startFakeActivityWithClearAll(ZFakeActivity fakeActivity) {
        startFakeActivitiesWithOp(fakeActivity, START_FAKEACTIVITY_OP_CLEARALL);
    }

    public void startFakeActivityWithPopToRoot(ZFakeActivity fakeActivity) {
        startFakeActivitiesWithOp(fakeActivity, START_FAKEACTIVITY_OP_POPTOROOT);
    }

    /**
     * The request code is kept on the fake activity; when it is later finished with a code other
     * than -1, finishFakeActivity passes it to the screen directly below via onFakeActivityResult.
     */
    public void startFakeActivityWithResult(ZFakeActivity fakeActivity, int requestCode) {
        fakeActivity.setRequestCode(requestCode);
        startFakeActivity(fakeActivity);
    }

    /**
     * Removes the given screen and every screen above it. If it is not top, the visible top is
     * finished first with the close animation going straight to the entry below the given one,
     * then the rest are removed without animation. Example: stack [A,B,C,D], clearing from B
     * finishes D showing A, then the loop visits i=2 (C) and i=1 (B).
     */
    public void finishFakeActivityWithClearAbove(ZFakeActivity fakeActivity, boolean animated) {
        int index = mFakeActivities.indexOf(fakeActivity);
        if (index >= 0) {
            if (fakeActivity.isTopFakeActivity()) {
                finishFakeActivity(fakeActivity, animated);
            } else {
                ZFakeActivity prevActivity = null;
                if (index > 0) {
                    prevActivity = mFakeActivities.get(index - 1);
                }
                finishFakeActivity(getTopFakeActivity(),
                        prevActivity, animated);

                // The start index is computed once after the top was removed; removing entry i
                // never shifts entries below it, so get(i) stays valid on each pass.
                for (int i = mFakeActivities.size() - 1; i >= index; i--) {
                    finishFakeActivity(mFakeActivities.get(i), null, false);
                }
            }
        }
    }

    /**
     * Keeps the given screen and removes everything above it, animating from the current top
     * directly to the kept screen. Example: stack [A,B,C,D] keeping B finishes D showing B, then
     * the loop removes only C at i=2; nothing happens if B is already top or not in the stack.
     */
    public void finishFakeActivitiesAbove(ZFakeActivity fakeActivity, boolean animated) {
        int index = mFakeActivities.indexOf(fakeActivity);
        if (index >= 0 && !fakeActivity.isTopFakeActivity()) {
            ZFakeActivity topActivity = getTopFakeActivity();
            finishFakeActivity(topActivity, fakeActivity, animated);
            
            for (int i = mFakeActivities.size() - 1; i > index; i--) {
                finishFakeActivity(mFakeActivities.get(i), null, false);
            }
        }
    }

    /**
     * Uses the entry just below as the close-animation destination; the root has none, so no
     * display switch is set up for it.
     */
    public void finishFakeActivity(ZFakeActivity fakeActivity, boolean animated) {
        int index = mFakeActivities.indexOf(fakeActivity);
        if (index >= 0) {
            ZFakeActivity prevActivity = null;
            if (index > 0) {
                prevActivity = mFakeActivities.get(index - 1);
            }
            finishFakeActivity(fakeActivity, prevActivity, animated);
        }
    }

    /**
     * Searches upward from the entry just above parentActivity and finishes only the first screen
     * whose request code matches; a missing parent or no match does nothing.
     */
    public void finishFakeActivity(ZFakeActivity parentActivity, int requestCode, boolean animated) {
        int index = mFakeActivities.indexOf(parentActivity);
        if (index >= 0) {
            for (int i = index + 1; i < mFakeActivities.size(); i++) {
                ZFakeActivity fakeActivity = mFakeActivities.get(i);
                if (fakeActivity.getRequestCode() == requestCode) {
                    finishFakeActivity(fakeActivity, animated);
                    break;
                }
            }
        }
    }

    public ZFakeActivity getTopFakeActivity() {
        return mFakeActivities.isEmpty() ? null : mFakeActivities.get(mFakeActivities.size() - 1);
    }

    public ZFakeActivity getRootFakeActivity() {
        return mFakeActivities.isEmpty() ? null : mFakeActivities.get(0);
    }

    /**
     * Looks in the stack from root to top first, then in the pending creating queue, returning the
     * first entry whose checkClass accepts the id; the outer check only skips both loops when both
     * lists are empty.
     */
    public ZFakeActivity getFakeActivityByClass(long classId) {
        if (!mFakeActivities.isEmpty()
                || !mCreatingFakeActivities.isEmpty()) {
            int i;
			for (i = 0; i < mFakeActivities.size(); i++) {
                if (mFakeActivities.get(i).checkClass(classId)) {
                    return mFakeActivities.get(i);
                }
            }
            for (i = 0; i < mCreatingFakeActivities.size(); i++) {
                if (mCreatingFakeActivities.get(i).checkClass(classId)) {
                    return mCreatingFakeActivities.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Climbs the parent chain until reaching mAnimator; the last view before it is a screen's
     * container, which is matched against stack entries from the top down. A view outside
     * mAnimator gives null, and every parent is cast to ViewGroup.
     */
    public ZFakeActivity getFakeActivityByView(View view) {
        View activityView = view;
        ViewGroup parent = (ViewGroup) view.getParent();
        while (parent != null && parent != mAnimator) {
            activityView = parent;
            parent = (ViewGroup) parent.getParent();
        }

        if (parent == mAnimator) {
            for (int i = mFakeActivities.size() - 1; i >= 0; i--) {
                if (mFakeActivities.get(i).getContainerView() == activityView) {
                    return mFakeActivities.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Returns the live list itself, so changes made by the caller change the stack.
     */
    public ArrayList<ZFakeActivity> getFakeActivities() {
        return mFakeActivities;
    }

    /**
     * Removes the top entry without any lifecycle call or view removal; onDestroy relies on this
     * for its teardown loop.
     */
    public ZFakeActivity popFakeActivity() {
        ZFakeActivity activity;

        if (mFakeActivities.isEmpty()) {
            activity = null;
        } else {
            activity = mFakeActivities.get(mFakeActivities.size() - 1);
            mFakeActivities.remove(mFakeActivities.size() - 1);
        }

        return activity;
    }

    /**
     * Head of the creating queue, which is the next screen to be pushed.
     */
    public ZFakeActivity getCreatingFakeActivity() {
        return mCreatingFakeActivities.isEmpty() ? null : mCreatingFakeActivities.get(0);
    }
    ///////////////////////////////////////////

    
    ////////////////////////////////////////
    ///Keyboard Support
    public boolean isKeyboardShown() {
        return mIsKeyboardShown;
    }

    /**
     * Until a keyboard has been measured, falls back to 336 dp converted to pixels and rounded; at
     * density 2.0 that is 336*2+0.5 = 672.5, truncated to 672. The fallback is cached in
     * mKeyboardHeight and overwritten by the first real measurement.
     */
    public int getKeyboardHeight() {
        if (mKeyboardHeight == 0) {
            mKeyboardHeight = (int) (336 * getResources().getDisplayMetrics().density + 0.5);
        }

        return mKeyboardHeight;
    }

    public void registerKeyboardStateListener(IZKeyboardStateListener listener) {
        mKeyboardStateListeners.add(listener);
    }

    public void unRegisterKeyboardStateListener(IZKeyboardStateListener listener) {
        mKeyboardStateListeners.remove(listener);
    }
    ////////////////////////////////////////
    
    public void registerActivityResultListener(IZActivityResultListener listener)
    {
    	mActivityResultListeners.add(listener);
    }
    
    public void unRegisterActivityResultListener(IZActivityResultListener listener)
    {
    	mActivityResultListeners.remove(listener);
    }
    
    public void registerActivityDestroyListener(IZActivityDestroyListener listener)
    {
    	mActivityDestroyListeners.add(listener);
    }

    public void unRegisterActivityDestroyListener(IZActivityDestroyListener listener)
    {
    	mActivityDestroyListeners.remove(listener);
    }
    
    public boolean isPaused()
    {
    	return mPaused;
    }
    
    @Override
    public void onGlobalLayout() {
        // Runs on every layout pass of the decor view, which is where keyboard show and hide
        // become visible as a frame height change.
        trackKeyboardState();
    }
    
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Listener lists are copied to arrays before dispatch here and elsewhere, so a listener may
     * unregister itself during its callback without disturbing the loop.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(!mActivityResultListeners.isEmpty())
    	{
    		IZActivityResultListener[] listeners = mActivityResultListeners.toArray(
    				new IZActivityResultListener[mActivityResultListeners.size()]);
    		for(int i = 0; i < listeners.length; i++)
    		{
    			if(listeners[i].onActivityResult(requestCode, resultCode, data))
    			{
    				return;
    			}
    		}
    	}
    	
        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity == null || !fakeActivity.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Registers this object as the decor view's global layout listener; onDestroy removes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView()
        .getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * The top screen gets the first chance to build a dialog; super is used when the stack is
     * empty or the screen returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        ZFakeActivity fakeActivity = getTopFakeActivity();

        if (fakeActivity != null) {
            dialog = fakeActivity.onCreateDialog(id, args);
            if (dialog != null) {
                return dialog;
            }
        }

        dialog = super.onCreateDialog(id, args);
        return dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ZFakeActivity fakeActivity = getTopFakeActivity();

        if (fakeActivity != null) {
            dialog = fakeActivity.onCreateDialog(id);
            if (dialog != null) {
                return dialog;
            }
        }

        dialog = super.onCreateDialog(id);
        return dialog;
    }

    /**
     * Order matters: external destroy listeners first, then onActivityDestroy on every screen from
     * root to top, then screens popped from the top and destroyed; their container views are not
     * removed from mAnimator here.
     */
    @Override
    protected void onDestroy() {
    	if(!mActivityDestroyListeners.isEmpty())
    	{
    		IZActivityDestroyListener[] listeners = mActivityDestroyListeners.toArray(
    				new IZActivityDestroyListener[mActivityDestroyListeners.size()]);
    		for(int i = 0; i < listeners.length; i++)
    		{
    			listeners[i].onActivityDestroy();
    		}
    	}
    	
        for (int i = 0; i < mFakeActivities.size(); i++) {
            mFakeActivities.get(i).onActivityDestroy();
        }

        // forcely destroy fakeactivities
        while (!mFakeActivities.isEmpty()) {
            ZFakeActivity fakeActivity = popFakeActivity();
            fakeActivity.destroy();
            // Clears the finishing flag after destroy, the same sequence finishFakeActivity uses.
            fakeActivity.setIsFinishing(false);
        }

        getWindow().getDecorView()
        .getViewTreeObserver().removeGlobalOnLayoutListener(this);

        super.onDestroy();
    }

    /**
     * Key events go to the top screen first; super only runs when the stack is empty or the screen
     * returns false, and the same pattern holds for the other key handlers below.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity != null && fakeActivity.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity != null && fakeActivity.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity != null && fakeActivity.onKeyLongPress(keyCode, event)) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity != null && fakeActivity.onKeyMultiple(keyCode, repeatCount, event)) {
            return true;
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity != null && fakeActivity.onKeyShortcut(keyCode, event)) {
            return true;
        }
        return super.onKeyShortcut(keyCode, event);
    }

    /**
     * preOnBackPressed is asked first and, because of short-circuiting, onBackPressed is not
     * called when it returns true; super runs only for an empty stack or when both return false.
     */
    @Override
    public void onBackPressed() {
        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity == null
                || (!fakeActivity.preOnBackPressed() && !fakeActivity.onBackPressed())) {
            super.onBackPressed();
        }
    }

    /**
     * Forwarded to every screen from root to top.
     */
    @Override
    public void onLowMemory() {
        for (int i = 0; i < mFakeActivities.size(); i++) {
            mFakeActivities.get(i).onLowMemory();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity != null && fakeActivity.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * mPaused is set before any screen callback so finishes triggered from them see the Activity
     * as paused; every screen learns whether the Activity is finishing, but only the top one gets
     * pause().
     */
    @Override
    protected void onPause() {
        mPaused = true;
        for (int i = 0; i < mFakeActivities.size(); i++) {
            mFakeActivities.get(i).setIsFinishing(isFinishing());
            mFakeActivities.get(i).onActivityPause();
        }

        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity != null) {
            fakeActivity.pause();
        }
        super.onPause();
    }

    /**
     * The top screen prepares the dialog; super runs when the stack is empty or the screen returns
     * false.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity == null
                || !fakeActivity.onPrepareDialog(id, dialog, args)) {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity == null
                || !fakeActivity.onPrepareDialog(id, dialog)) {
            super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    protected void onRestart() {
        // restart from the top of the fakeactivity stack downwards
        for (int i = mFakeActivities.size() - 1; i >= 0; i--) {
            mFakeActivities.get(i).restart();
        }
        super.onRestart();
    }

    /**
     * The stack is rebuilt from the saved Bundle before super restores the window's saved view
     * state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreFakeAcitivityList(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * mPaused is cleared before draining the creating queue, because the drain returns early while
     * paused and the stack is non-empty.
     */
    @Override
    protected void onResume() {
        mPaused = false;
        for (int i = 0; i < mFakeActivities.size(); i++) {
            mFakeActivities.get(i).onActivityResume();
        }

        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity != null) {
            fakeActivity.resume();
        }
        
        // Pushes start requests that were held back while the Activity was paused.
        startFakeActivitiesInCreatingList(0);

        super.onResume();
    }

    /**
     * Each screen saves into its own Bundle keyed by stack index, and class names are listed in
     * the same order, so restore can pair them. Example: stack [A,B] writes "__ZFakeActivity.0"
     * and "__ZFakeActivity.1" plus the list [A's class name, B's class name]; an empty stack
     * writes no list, so restore does nothing.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String className = null;
        Bundle fakeOutState = null;
        ArrayList<String> classNames = new ArrayList<String>();

        for (int i = 0; i < mFakeActivities.size(); i++) {
            fakeOutState = new Bundle();
            mFakeActivities.get(i).onSaveInstanceState(fakeOutState);

            className = mFakeActivities.get(i).getClass().getName();
            classNames.add(className);
            outState.putBundle("__ZFakeActivity." + i, fakeOutState);
        }

        if (!classNames.isEmpty()) {
            outState.putStringArrayList(STATE_KEY_FAKEACTIVITIES, classNames);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * mStoped is cleared first; every screen hears onActivityStart, but only the top one is
     * started.
     */
    @Override
    protected void onStart() {
        mStoped = false;
        for (int i = 0; i < mFakeActivities.size(); i++) {
            mFakeActivities.get(i).onActivityStart();
        }

        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity != null) {
            fakeActivity.start();
        }
        super.onStart();
    }

    /**
     * Every screen hears onActivityStop, while only the top one gets onStop, since covered screens
     * were already stopped when they were covered.
     */
    @Override
    protected void onStop() {
        mStoped = true;
        for (int i = 0; i < mFakeActivities.size(); i++) {
            mFakeActivities.get(i).onActivityStop();
        }

        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity != null) {
            fakeActivity.onStop();
        }

        super.onStop();
    }

    /**
     * Only the top screen sees the title change before super applies it.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity != null) {
            fakeActivity.onTitleChanged(title, color);
        }
        super.onTitleChanged(title, color);
    }

    /**
     * Recreates each screen by loading its class and calling newInstance, then binds it, creates
     * and restores it with its own Bundle. Entries below the top end paused, while the last entry
     * gets its title and is shown without animation. A class that fails to load or instantiate is
     * skipped with a printed trace; the Bundle key still uses the name list index, so later
     * entries keep their own state.
     */
    private void restoreFakeAcitivityList(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ArrayList<String> activityNames =
                    savedInstanceState.getStringArrayList(STATE_KEY_FAKEACTIVITIES);

            if (activityNames != null) {
                ClassLoader classLoader = getClassLoader();
                for (int i = 0; i < activityNames.size(); i++) {
                    try {
                        Class<?> activityClass = classLoader.loadClass(activityNames.get(i));
                        ZFakeActivity fakeActivity = (ZFakeActivity) activityClass.newInstance();
                        mFakeActivities.add(fakeActivity);
                        fakeActivity.setRealActivity(this);

                        // call onCreate
                        Bundle fakeState = savedInstanceState.getBundle("__ZFakeActivity." + i);
                        fakeActivity.onCreate(fakeState);
                        fakeActivity.onRestoreInstanceState(fakeState);

                        // tune state
                        if (mFakeActivities.size() > 1) {
                            // After each new entry is created, the entry now below it gets onStop,
                            // so restored covered screens end stopped as after a normal push.
                            mFakeActivities.get(mFakeActivities.size() - 2).onStop();
                        }

                        // Non-last entries run start, resume and pause so they end in the same
                        // paused state a covered screen has before it is stopped.
                        if (i < activityNames.size() - 1) {
                            fakeActivity.start();
                            fakeActivity.resume();
                            fakeActivity.pause();
                        } else {
                            fakeActivity.updateTitle();
                            showTopFakeActivity(false, true);
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Lets the current top screen refresh the title; does nothing for an empty stack.
     */
    private void updateTitle() {
        ZFakeActivity fakeActivity = getTopFakeActivity();
        if (fakeActivity != null) {
            fakeActivity.updateTitle();
        }
    }
    
    ////////////////////////////////////////
    ///Fake Stuffs
    private void startFakeActivitiesWithOp(ZFakeActivity fakeActivity, int op) {
        // The op rides in the screen's data Bundle until after it is resumed. A drain starts only
        // when this is the only queued request; otherwise a drain is already running or blocked by
        // pause. Example: a screen calling startFakeActivity from its onCreate leaves the queue at
        // [itself, new], so the new one is pushed by the recursive call after the first is
        // resumed.
        fakeActivity.getData().putInt(DATA_KEY_START_FAKEACTIVITY_OP, op);
        mCreatingFakeActivities.add(fakeActivity);
        if (mCreatingFakeActivities.size() <= 1) {
            startFakeActivitiesInCreatingList(0);
        }
    }

    /**
     * Pushes the queue head: pauses the previous top, adds and creates the new screen, and
     * dequeues it only after onCreate. If the Activity is paused and a screen is already shown, it
     * returns with the queue intact for onResume. A screen that reports itself destroyed after
     * onCreate is skipped and the next one is tried at the same depth.
     */
    private void startFakeActivitiesInCreatingList(int deep){
        if (!mCreatingFakeActivities.isEmpty()) {
            ZFakeActivity fakeActivity = mCreatingFakeActivities.get(0);
            ZFakeActivity prevTopActivity = getTopFakeActivity();
            
            if (prevTopActivity != null) {
                if (mPaused) {
                    return;
                }

                prevTopActivity.pause();
            }

            mFakeActivities.add(fakeActivity);
            fakeActivity.setRealActivity(this);
            fakeActivity.onCreate(null);
            mCreatingFakeActivities.remove(fakeActivity);

            if (!fakeActivity.isDestroyed()) {
                fakeActivity.updateTitle();
                // The switch is animated only when there was a previous screen to slide away from
                // and the Activity is started.
                showTopFakeActivity((prevTopActivity != null && !mStoped), true);

                if (!mStoped) {
                    fakeActivity.start();
                }

                if (!mPaused) {
                    fakeActivity.resume();

                    // When the Activity is stopped yet resumed, the new screen itself is queued to
                    // stop; otherwise the covered previous top is.
                    if (mStoped) {
                        mStoppingFakeActivities.add(fakeActivity);
                    } else if (prevTopActivity != null) {
                        mStoppingFakeActivities.add(prevTopActivity);
                    }

                    // Later queued screens are pushed before this screen's op runs, and nested
                    // calls (deep > 0) do not flush stops for NONE, so the outermost call flushes
                    // once. Example: queue [X (NONE), Y (CLEARALL)] pushes X, then Y at deep 1,
                    // where Y's op stops covered screens and finishes everything below Y, X
                    // included.
                    startFakeActivitiesInCreatingList(deep + 1);

                    // execute op after startFakeActivitiesInCreatingList
                    int op = fakeActivity.getData()
                            .getInt(DATA_KEY_START_FAKEACTIVITY_OP);
                    int index;
                    if(START_FAKEACTIVITY_OP_CLEARALL == op)
                    {
                        // Deferred stops are flushed first, because finishing a screen that is no
                        // longer top skips its onStop.
                        stopFakeActivitiesInStoppingList();
                        index = mFakeActivities.indexOf(fakeActivity);
                        // Walks downward from just below the new screen; each finish removes entry
                        // i without shifting lower ones. Example: stack [A,B,C] with C new
                        // finishes B then A for CLEARALL, while POPTOROOT stops at i = 1 and keeps
                        // A.
                        for(int i = index - 1; i >= 0; i--) {
                            finishFakeActivity(mFakeActivities.get(i), false);
                        }
                    } else if (START_FAKEACTIVITY_OP_POPTOROOT == op) {
                        stopFakeActivitiesInStoppingList();
                        index = mFakeActivities.indexOf(fakeActivity);
                        for (int i = index - 1; i >= 1; i--) {
                            finishFakeActivity(mFakeActivities.get(i), false);
                        }
                    } else if(deep == 0) {
                        stopFakeActivitiesInStoppingList();
                    }
                }
            } else {
                // continue with another fakeactivity
                startFakeActivitiesInCreatingList(deep);
            }
        }
    }
    
    /**
     * Stops covered screens in the order they were queued, then empties the list for the next push
     * chain.
     */
    private void stopFakeActivitiesInStoppingList() {
        for (int i = 0; i < mStoppingFakeActivities.size(); i++) {
            mStoppingFakeActivities.get(i).onStop();
        }
        mStoppingFakeActivities.clear();
    }

    private void showTopFakeActivity(boolean isAnimated, boolean isIn) {
        ZFakeActivity topActivity = getTopFakeActivity();
        showFakeActivity(topActivity, isAnimated, isIn);
    }

    /**
     * Picks the open or close animation pair, or clears both when not animated, then displays the
     * screen's container by its child index in mAnimator.
     */
    private void showFakeActivity(ZFakeActivity fakeActivity, boolean isAnimated, boolean isIn) {
        if (isAnimated) {
            if (isIn) {
                mAnimator.setInAnimation(this, R.animator.zn_fakeactivity_open_enter);
                mAnimator.setOutAnimation(this, R.animator.zn_fakeactivity_open_exit);
            } else {
                mAnimator.setInAnimation(this, R.animator.zn_fakeactivity_close_enter);
                mAnimator.setOutAnimation(this, R.animator.zn_fakeactivity_close_exit);
            }
        } else {
            mAnimator.setInAnimation(null);
            mAnimator.setOutAnimation(null);
        }

        int index = mAnimator.indexOfChild(fakeActivity.getContainerView());
        mAnimator.setDisplayedChild(index);
    }

    /**
     * The one-entry case finishes the whole Activity and leaves the stack untouched. Otherwise the
     * screen is marked finishing, paused if running, and removed; the entry below may be brought
     * back, and then the screen is stopped, destroyed and its container view removed. A request
     * code other than -1 finally reports the result to the entry below.
     */
    private void finishFakeActivity(ZFakeActivity fakeActivity, ZFakeActivity toActivity, boolean animated) {
        int index = mFakeActivities.indexOf(fakeActivity);
        if (index >= 0) {
            if (1 == mFakeActivities.size()) {
                finish();
            } else {
            	
                fakeActivity.setIsFinishing(true);
                // Read before the entry leaves the list and used afterwards to decide whether it
                // still needs onStop.
                boolean isTopFakeActivity = fakeActivity.isTopFakeActivity();

                // A screen still being created, a covered screen, or one in a paused Activity is
                // not paused again here.
                if (!fakeActivity.isCreating() && isTopFakeActivity && !mPaused) {
                    fakeActivity.pause();
                }

                ZFakeActivity prevFakeActivity = null;
                if (index > 0) {
                    prevFakeActivity = mFakeActivities.get(index - 1);
                }

                mFakeActivities.remove(index);

                if (prevFakeActivity != null) {
                    // Checked after the removal: the destination view is shown with the close
                    // animation, the screen below is restarted and started unless the Activity is
                    // stopped or the finished screen was still being created, and resumed only
                    // while the Activity runs.
                    if (prevFakeActivity.isTopFakeActivity()) {
                        if (toActivity != null) {
                            showFakeActivity(toActivity, animated, false);
                        }
                        if (!mStoped && !fakeActivity.isCreating()) {
                            prevFakeActivity.restart();
                            prevFakeActivity.start();
                        }

                        if (!mPaused) {
                            prevFakeActivity.resume();
                        }
                    }

                    // Refreshes the title from whichever screen is top after the removal.
                    updateTitle();
                }

                if (isTopFakeActivity && !mStoped) {
                    fakeActivity.onStop();
                }

                fakeActivity.destroy();
                fakeActivity.setIsFinishing(false);
                // Clearing the animations first makes any display change caused by removing the
                // container happen without animation.
                if (!animated) {
                    mAnimator.setInAnimation(null);
                    mAnimator.setOutAnimation(null);
                }
                
                mAnimator.removeView(fakeActivity.getContainerView());

                // The result goes to the screen directly below, after the finished screen has been
                // destroyed and its view removed.
                if (fakeActivity.getRequestCode() != -1 &&
                        prevFakeActivity != null) {
                    prevFakeActivity.onFakeActivityResult(fakeActivity);
                }
            }
        }
    }

    /**
     * The first measurement becomes the baseline frame height. A drop of more than a quarter of it
     * counts as a keyboard whose height is the difference. Example: baseline 1920 and visible 1100
     * give 820 > 480, so shown with 820; visible 1000 then reports a change from 820 to 920;
     * visible 1800 gives 120, not above 480, so the baseline becomes 1800 and hidden is reported.
     */
    private void trackKeyboardState() {
        Rect r = new Rect();
        mAnimator.getWindowVisibleDisplayFrame(r);
        final int visibleHeight = r.height();

        if (mFrameHeight == 0) {
            mFrameHeight = visibleHeight;
        } else if (mFrameHeight - visibleHeight > mFrameHeight / 4) {
            if (mIsKeyboardShown) {
                int oldKeyboardHeight = mKeyboardHeight;
                mKeyboardHeight = mFrameHeight - visibleHeight;
                if (oldKeyboardHeight != mKeyboardHeight
                        && !mKeyboardStateListeners.isEmpty()) {
                    IZKeyboardStateListener[] listeners = mKeyboardStateListeners.toArray(
                    		new IZKeyboardStateListener[mKeyboardStateListeners.size()]);
                    for (int i = 0; i < listeners.length; i++) {
                        listeners[i].onKeyboardChange(mKeyboardHeight, oldKeyboardHeight);
                    }
                }
            } else {
                mIsKeyboardShown = true;
                mKeyboardHeight = mFrameHeight - visibleHeight;
                if (!mKeyboardStateListeners.isEmpty()) {
                    IZKeyboardStateListener[] listeners = mKeyboardStateListeners.toArray(
                    		new IZKeyboardStateListener[mKeyboardStateListeners.size()]);
                    for (int i = 0; i < listeners.length; i++) {
                        listeners[i].onKeyboardShown(mKeyboardHeight);
                    }
                }
            }
        } else {
            // Any height within the threshold replaces the baseline, so later comparisons track
            // the latest keyboard-free frame.
            mFrameHeight = visibleHeight;
            if (mIsKeyboardShown) {
                mIsKeyboardShown = false;

                if (!mKeyboardStateListeners.isEmpty()) {
                    IZKeyboardStateListener[] listeners = mKeyboardStateListeners.toArray(
                    		new IZKeyboardStateListener[mKeyboardStateListeners.size()]);
                    for (int i = 0; i < listeners.length; i++) {
                        listeners[i].onKeyboardHidden();
                    }
                }
            }
        }
    }
}
