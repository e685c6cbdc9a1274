/*
 * Runs one screen inside a single real activity: a fake activity holds a weak reference to its
 * host ZRealActivity, builds a vertical container with an optional title bar above its content
 * view, and adds that container to the host's animator. Most calls for windows, resources, dialogs
 * and starting activities are forwarded to the host. Its lifecycle is driven from outside through
 * start, resume, pause, stop, restart and destroy, and each step is passed on to the registered
 * event handlers. Ids come from a process-wide counter and, like request code, result and title,
 * are kept through the saved-instance bundle.
 */
package com.velvivex.gaaiho.singleactivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ZFakeActivity {
	
	/**
	 * Bundle keys written by onSaveInstanceState and read back by onCreate and
	 * onRestoreInstanceState; renaming one stops state saved under the old key from being
	 * restored.
	 */
	private static final String STATE_KEY_ID = "ZFakeActivity.ID";

	private static final String STATE_KEY_REQUESTCODE = "ZFakeActivity.RequestCode";
	private static final String STATE_KEY_RESULTCODE = "ZFakeActivity.ResultCode";
	private static final String STATE_KEY_TITLE = "ZFakeActivity.Title";
	private static final String STATE_KEY_TITLEID = "ZFakeActivity.TitleId";

	
	/**
	 * Shared by all instances and starting at 1, so a freshly assigned id is nonzero, which
	 * attachView relies on to tell a created screen from one not yet created.
	 */
	private static int smNextID =1;
	
	private static int getNextID(){
		// Post-increment returns the current value and then advances the counter, so calls yield
		// 1, then 2, and so on.
		return smNextID++;
	}
	
    /**
     * Weak so the fake activity does not keep the host alive; every forwarding method dereferences
     * it with get().
     */
    private WeakReference<ZRealActivity> mActivity;
	
	/**
	 * Built by attachView, and null until both a host with an animator and a content view are
	 * present.
	 */
	private LinearLayout mContainerView;
	
	private View mView;
	

	protected int mID;

	/**
	 * -1 means no request code; the result stays cancelled until setResult is called.
	 */
	private int mRequestCode = -1;
	private int mResultCode = Activity.RESULT_CANCELED;
	
	private String mTitle = "";
	/**
	 * A positive title id takes precedence over mTitle in updateTitle; the default -1 means the
	 * string title is used.
	 */
	private int mTitleId = -1;
	
	
	private boolean mIsFinishing = false;
	
	private boolean mIsDestroyed = false;

	private boolean mIsPaused = false;

	private Bundle mData = new Bundle();

    protected ZFakeTitleBar mTitleBar;
    
    /**
     * Handlers receive events in registration order, except back presses, which reach the last
     * registered handler first.
     */
    protected ArrayList<IFakeActivityEventHandler> mEventHandlers = new ArrayList<ZFakeActivity.IFakeActivityEventHandler>();
	
	
	public ZRealActivity getRealActivity(){
		return mActivity.get();
	}

	public void setRealActivity(ZRealActivity activity) {
		// Setting the host attaches the view at once if a content view was already given.
		mActivity = new WeakReference<ZRealActivity>(activity);
		attachView();
	}
	
	public void setTitleBar(ZFakeTitleBar titleBar){
		// Only the old bar's view is removed; the new one goes in at index 0 so it sits above the
		// content.
		if(mContainerView!=null && mTitleBar!=null){
			mContainerView.removeView(mTitleBar.getTitleBarView());
		}
		mTitleBar = titleBar;
		if(mContainerView!=null){
			mContainerView.addView(titleBar.getTitleBarView(), 0);
		}
		updateTitle();
	}
	
	public View getView(){
		return mView;
	}

	
	public View getContainerView(){
		return mContainerView;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public void setTitle(String title){
		// Null is stored as an empty string, and an unchanged title skips the refresh.
		if(null == title){
			title = "";
		}
		if(mTitle.equals(title)==false){
			mTitle = title;
			updateTitle();
		}
	}
	
	public void setTitleId(int titleId){
		if(mTitleId != titleId){
			mTitleId = titleId;
			updateTitle();
		}
	}
	
	public int getTitleId(){
		return mTitleId;
	}
	
	public void updateTitle(){
		// Only the topmost fake activity writes to the host window title and its title bar, so a
		// covered screen can change its title without changing what is shown.
		if(isTopFakeActivity()){
			// A title id of 0 or -1 falls through to the string title.
			if(mTitleId > 0){
				mActivity.get().setTitle(mTitleId);
				if(mTitleBar!=null){
					mTitleBar.setTitle(mTitleId);
				}
			}else{
				mActivity.get().setTitle(mTitle);
				if(mTitleBar!=null){
					mTitleBar.setTitle(mTitle);
				}
			}
			
		}
	}
	
    public void setContentView(int layout){
    	// Inflated with no parent, so the root's XML layout params are not kept and attachView
    	// falls back to filling the container.
    	View v = mActivity.get().getLayoutInflater().inflate(layout, null);
    	setContentView(v);
    }
    
    public void setContentView(View view){
    	mView = view;
    	
    	attachView();
    }
    
    public void setRequestCode(int request){
    	mRequestCode = request;
    }
    
    public int getRequestCode(){
    	return mRequestCode;
    }

    public void setResult(int result){
    	mResultCode = result;
    }
    
    public int getResult(){
    	return mResultCode;
    }


	public void finish() {
		// Closing goes through the host, which tracks the top and root screens; the flag tells it
		// whether this is currently the top one.
		mActivity.get().finishFakeActivity(this, isTopFakeActivity());
	}
    
	public void dismissDialog(int id) {
		mActivity.get().dismissDialog(id);
	}

	public void removeDialog(int id) {
		mActivity.get().removeDialog(id);
	}

	public void showDialog(int id) {
		mActivity.get().showDialog(id);
	}

	public void showDialog(int id, Bundle args) {
		mActivity.get().showDialog(id, args);
	}

    public View findViewById(int id){
    	return mView!=null ? mView.findViewById(id) : null;
    }

    public LayoutInflater getLayoutInflater(){
    	return mActivity.get().getLayoutInflater();
    }

    public void finishActivity(int requestCode){
    	mActivity.get().finishActivity(requestCode);
    }
    public void finishFakeActivity(int code){
    	// Unlike finish(), this passes a code and always passes true where finish() passes the
    	// result of isTopFakeActivity().
    	mActivity.get().finishFakeActivity(this, code, true);
    }
    public int getRequestedOrientation(){
    	return mActivity.get().getRequestedOrientation();    	
    }
    
    public Object getSystemService(String service){
    	return mActivity.get().getSystemService(service);
    }
    public Resources getResources(){
    	return mActivity.get().getResources();
    }
    public Window getWindow(){
    	return mActivity.get().getWindow();
    }
    public WindowManager getWindowManager(){
    	return mActivity.get().getWindowManager();
    }
    public boolean hasWindowFocus(){
    	return mActivity.get().hasWindowFocus();
    }
    
    public void startActivity(Intent intent, Bundle options) {
    	mActivity.get().startActivity(intent, options);    	
    }
    public void startActivity(Intent intent) {
    	mActivity.get().startActivity(intent);    	
    }
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
    	mActivity.get().startActivityForResult(intent, requestCode, options);
    }
    
    public void startActivityForResult(Intent intent, int requestCode) {
    	mActivity.get().startActivityForResult(intent, requestCode);
    }
    
    public void startFakeActivity(ZFakeActivity fakeAcitivty){
    	mActivity.get().startFakeActivity(fakeAcitivty);
    }
    
    public void startFakeActivityWithClearAll(ZFakeActivity fakeAcitivty){
    	mActivity.get().startFakeActivityWithClearAll(fakeAcitivty);
    }

    public void startFakeActivityWithPopToRoot(ZFakeActivity fakeAcitivty){
    	mActivity.get().startFakeActivityWithPopToRoot(fakeAcitivty);
    }
    
    public boolean isCreating(){    	
    	// With no host set, this check and the similar top and root checks return false.
    	if(mActivity != null){
    		return mActivity.get().getCreatingFakeActivity() == this;    		
    	}
    	return false;
    }
    
    public void destroy(){
    	// onDestroy runs and handlers are told before the flag is set, so isDestroyed() is still
    	// false during those callbacks.
    	onDestroy();
    	mIsDestroyed = true;
    }
    
    public boolean isDestroyed(){
    	return mIsDestroyed;
    }
    
    public void setDestroyed(boolean destroy){
    	mIsDestroyed = destroy;
    }
    
    public boolean isFinishing(){
    	return mIsFinishing;
    }
    
    public void setIsFinishing(boolean finishing){
    	mIsFinishing = finishing;
    }
    
    public boolean isTopFakeActivity(){
    	if(mActivity != null){
    		return mActivity.get().getTopFakeActivity() == this;
    	}
    	return false;
    }
    
    public boolean isRootFakeActivity(){
    	if(mActivity != null){
    		return mActivity.get().getRootFakeActivity() == this;
    	}
    	return false;
    }
    
    public boolean checkClass(long mods){
    	// Returns false for any mods value unless a subclass overrides it.
    	return false;
    }
    
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyLongPress(int KeyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyMultiple(int KeyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	public boolean onKeyShortcut(int KeyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int KeyCode, KeyEvent event) {
		return false;
	}


	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(!mEventHandlers.isEmpty()){		
			// Handlers are copied to an array first so one can register or unregister during
			// dispatch without disturbing the loop; the first handler returning true consumes the
			// result and later ones are not called.
			IFakeActivityEventHandler[] handlers = mEventHandlers.toArray(new IFakeActivityEventHandler[mEventHandlers.size()]);
			for(int i=0; i<handlers.length; i++){
				if(handlers[i].onRealActivityResult(requestCode, resultCode, data)){
					return true;
				}
			}
    	}
    	return false;
	}

	public boolean onFakeActivityResult(ZFakeActivity fakeActivity) {
		return false;
	}

	public boolean preOnBackPressed() {
    	if(!mEventHandlers.isEmpty()){		
			IFakeActivityEventHandler[] handlers = mEventHandlers.toArray(new IFakeActivityEventHandler[mEventHandlers.size()]);
			// Walks from the last registered handler back to the first, so the most recent handler
			// gets the first chance to consume the back press.
			for(int i=handlers.length-1; i>=0; i--){
				if(handlers[i].onFakeActivityBackPressed(this)){
					return true;
				}
			}
    	}
    	return false;		
	}
	
	public boolean onBackPressed() {
		// Default back handling closes this screen and reports the event as consumed.
		finish();
		return true;
	}

	public void onActivityPause() {
    	if(!mEventHandlers.isEmpty()){		
			IFakeActivityEventHandler[] handlers = mEventHandlers.toArray(new IFakeActivityEventHandler[mEventHandlers.size()]);
			for(int i=0; i<handlers.length; i++){
				handlers[i].onRealActivityPause();
			}
    	}
	}

	public void onActivityResume() {
    	if(!mEventHandlers.isEmpty()){		
			IFakeActivityEventHandler[] handlers = mEventHandlers.toArray(new IFakeActivityEventHandler[mEventHandlers.size()]);
			for(int i=0; i<handlers.length; i++){
				handlers[i].onRealActivityResume();
			}
    	}
	}

	public void onActivityStart() {		
	}

	public void onActivityStop() {		
	}

	public void onActivityDestroy() {
	}
	
	public void onLowMemory() {
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void onCreate(Bundle savedInstanceState) {
		
		// A fresh screen takes the next id; a restored one keeps its saved id and moves the
		// counter past it so later screens do not reuse it. Example: saved id 5 with the counter
		// at 3 sets the counter to 6.
		if(savedInstanceState == null ){
    		mID = getNextID();
    	}else{
    		mID = savedInstanceState.getInt(STATE_KEY_ID);
    		if(mID >= smNextID){
    			smNextID = mID + 1;
    		}
    	}
    	
    	// attachView may have built the container while mID was still 0, which skips setId there,
    	// so the id is applied now.
    	if(mContainerView  != null){
    		mContainerView.setId(mID);
    	}
    	
    	if(!mEventHandlers.isEmpty()){		
    		IFakeActivityEventHandler[] handlers = mEventHandlers.toArray(new IFakeActivityEventHandler[mEventHandlers.size()]);
    		for(int i=0; i<handlers.length; i++){
        		handlers[i].onFakeActivityCreate(this);
        	}
    	}			
	}
	
	public Dialog onCreateDialog(int id, Bundle args) {
		return null;
	}
	public Dialog onCreateDialog(int id) {
		return null;
	}

	public void onDestroy() {
    	if(!mEventHandlers.isEmpty()){		
			IFakeActivityEventHandler[] handlers = mEventHandlers.toArray(new IFakeActivityEventHandler[mEventHandlers.size()]);
			for(int i=0; i<handlers.length; i++){
				handlers[i].onFakeActivityDestroy(this);
			}
    	}
	}

    public void pause(){
    	// The flag is set before onPause runs, so handlers already see isPaused() as true.
    	mIsPaused = true;
    	onPause();
    }
    public boolean isPaused(){
    	return mIsPaused;
    }
    
	public void onPause() {
    	if(!mEventHandlers.isEmpty()){		
			IFakeActivityEventHandler[] handlers = mEventHandlers.toArray(new IFakeActivityEventHandler[mEventHandlers.size()]);
			for(int i=0; i<handlers.length; i++){
				handlers[i].onFakeActivityPause(this);
			}
    	}
	}

	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		return false;
	}

	public boolean onPrepareDialog(int id, Dialog dialog) {
		return false;
	}


	public void restart(){
    	onRestart();
	}
	
	public void onRestart() {
    	if(!mEventHandlers.isEmpty()){		
			IFakeActivityEventHandler[] handlers = mEventHandlers.toArray(new IFakeActivityEventHandler[mEventHandlers.size()]);
			for(int i=0; i<handlers.length; i++){
				handlers[i].onFakeActivityRestart(this);
			}
    	}
	}

	public void onRestoreInstanceState(Bundle b) {
		// Each int falls back to its current value when its key is absent; the title is read
		// without a default.
		mRequestCode = b.getInt(STATE_KEY_REQUESTCODE, mRequestCode);
		mResultCode = b.getInt(STATE_KEY_RESULTCODE, mResultCode);
		mTitle = b.getString(STATE_KEY_TITLE);
		mTitleId = b.getInt(STATE_KEY_TITLEID, mTitleId);
	}

	public void resume(){
    	// The flag is cleared before onResume runs, so handlers already see isPaused() as false.
    	mIsPaused = false;
    	onResume();
	}
	
	public void onResume() {
    	if(!mEventHandlers.isEmpty()){		
			IFakeActivityEventHandler[] handlers = mEventHandlers.toArray(new IFakeActivityEventHandler[mEventHandlers.size()]);
			for(int i=0; i<handlers.length; i++){
				handlers[i].onFakeActivityResume(this);
			}
    	}
	}

	public void onSaveInstanceState(Bundle outState) {  
    	// The id is written here but read in onCreate rather than in onRestoreInstanceState; mData
    	// is not written at all.
    	outState.putInt(STATE_KEY_ID, mID);
    	
    	outState.putInt(STATE_KEY_REQUESTCODE, mRequestCode);
    	outState.putInt(STATE_KEY_RESULTCODE, mResultCode);
    	outState.putString(STATE_KEY_TITLE, mTitle);
    	outState.putInt(STATE_KEY_TITLEID, mTitleId);

	}
	
	public void start(){
    	onStart();
	}
	
	public void onStart() {
    	if(!mEventHandlers.isEmpty()){		
			IFakeActivityEventHandler[] handlers = mEventHandlers.toArray(new IFakeActivityEventHandler[mEventHandlers.size()]);
			for(int i=0; i<handlers.length; i++){
				handlers[i].onFakeActivityStart(this);
			}
    	}
	}

	public void stop(){
    	onStop();
	}

	public void onStop() {
    	if(!mEventHandlers.isEmpty()){		
			IFakeActivityEventHandler[] handlers = mEventHandlers.toArray(new IFakeActivityEventHandler[mEventHandlers.size()]);
			for(int i=0; i<handlers.length; i++){
				handlers[i].onFakeActivityStop(this);
			}
    	}
	}

	public void onTitleChanged(CharSequence title, int color) {
	}
	
	public Bundle getData(){
		// The same Bundle instance is returned every time, so callers edit it in place.
		return mData;
	}
	
	public void registerEventHandler(IFakeActivityEventHandler handler){
		// Adding the same handler twice makes it receive each event twice; remove drops only the
		// first occurrence.
		mEventHandlers.add(handler);
	}
	
	public void unRegisterEventHandler(IFakeActivityEventHandler handler){
		mEventHandlers.remove(handler);
	}


	protected LinearLayout createContainerView(){
		// The host must be set, since it is the view's context; vertical orientation stacks the
		// title bar above the content.
		LinearLayout ll = new LinearLayout(mActivity.get());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return ll;
	}
	
	// Wraps the title bar and content view in a container and adds it to the real activity's animator.
	private void attachView(){
		
		if(mActivity.get().getAnimator() == null || mView == null){
			return;
		}

		// A later content view replaces the container built for the earlier one, which gives
		// back the title bar and leaves the animator.
		if(mContainerView != null){
			mContainerView.removeAllViews();
			mActivity.get().getAnimator().removeView(mContainerView);
		}

    	mContainerView = createContainerView();    	
    	
    	// mID is 0 until onCreate assigns it, and onCreate sets the id on the container itself.
    	if(mID != 0){
    		mContainerView.setId(mID);
    	}
	    
    	if(mTitleBar != null){
    		// Added first, so the title bar sits above the content view.
    		mContainerView.addView(mTitleBar.getTitleBarView());
    	}
    	LinearLayout.LayoutParams lp = null;
    	// Width and height are copied from the view's own params when it has them; otherwise the
    	// view fills the container.
    	if(mView.getLayoutParams()!=null){
    		lp = new LinearLayout.LayoutParams(mView.getLayoutParams());
    	}else{
    		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	}
    	// Weight 1 gives the content all the vertical space left after the title bar.
    	lp.weight = 1;
	    mContainerView.addView(mView, lp);
	    mActivity.get().getAnimator().addView(mContainerView);    	
	}


	public ZFakeTitleBar getTitleBar() {
		return mTitleBar;
	}
	
	
	
	
    /**
     * Handlers return true from the boolean methods to consume an event, which stops it from
     * reaching the handlers after them.
     */
    public interface IFakeActivityEventHandler{
    	public void onFakeActivityStart(ZFakeActivity fakeActivity);
    	public void onFakeActivityRestart(ZFakeActivity fakeActivity);
    	public void onFakeActivityStop(ZFakeActivity fakeActivity);
    	public void onFakeActivityPause(ZFakeActivity fakeActivity);
    	public void onFakeActivityResume(ZFakeActivity fakeActivity);
    	public void onFakeActivityCreate(ZFakeActivity fakeActivity);
    	public void onFakeActivityDestroy(ZFakeActivity fakeActivity);
    	
    	public boolean onFakeActivityBackPressed(ZFakeActivity fakeActivity);

        public boolean onRealActivityResult(int requestCode, int resultCode, Intent data);
        public void onRealActivityPause();
        public void onRealActivityResume();
    }
    
    /**
     * Every void callback does nothing and both boolean ones return false, so a subclass overrides
     * only what it needs and consumes no event by default.
     */
    public static class FakeActivityEventHandlerBase implements IFakeActivityEventHandler{

		@Override
		public void onFakeActivityStart(ZFakeActivity fakeActivity) {			
		}

		@Override
		public void onFakeActivityRestart(ZFakeActivity fakeActivity) {
		}

		@Override
		public void onFakeActivityStop(ZFakeActivity fakeActivity) {
		}

		@Override
		public void onFakeActivityPause(ZFakeActivity fakeActivity) {
		}

		@Override
		public void onFakeActivityResume(ZFakeActivity fakeActivity) {
		}

		@Override
		public void onFakeActivityCreate(ZFakeActivity fakeActivity) {
		}

		@Override
		public void onFakeActivityDestroy(ZFakeActivity fakeActivity) {
		}

		@Override
		public boolean onFakeActivityBackPressed(ZFakeActivity fakeActivity) {
			return false;
		}

		@Override
		public boolean onRealActivityResult(int requestCode, int resultCode, Intent data) {
			return false;
		}

		@Override
		public void onRealActivityPause() {
			
		}

		@Override
		public void onRealActivityResume() {
			
		}
    	
    }


}
