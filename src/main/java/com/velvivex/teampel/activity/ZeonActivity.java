/*
 * Base activity that keeps app-wide lifecycle state across every activity derived from it, and
 * decides when the whole app counts as being in the background. Static counters track started and
 * resumed activities; when the started count falls to zero, a 15-second timer posts to a
 * main-thread handler, which calls enterBackground and, if the app is still visibly on top, falls
 * back to a 60-second retry timer. It also sets screen orientation from the display diagonal,
 * manages a custom title bar, finishes itself on a resource-changed local broadcast, and dismisses
 * its registered dialogs on logout.
 */
package com.velvivex.teampel.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.CommonDef;
import com.velvivex.teampel.GCMIntentService;
import com.velvivex.teampel.ITeampelDialog;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.ZeonScreenObserver;
import com.velvivex.teampel.login.LoginWrapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ZeonActivity extends ZRealActivity{
	
	/**
	 * Display diagonal in inches plus pixel width and height, filled in only by the first
	 * getActivityOrientation call that measures the display.
	 */
	public static double mScreenSize = 0.0f;
    public static int mScreenWdith = 0;
    public static int mScreenHeight = 0;
    
	private LogoutHandler mLogoutHandler = new LogoutHandler();
    /**
     * Created in onCreate on the main thread, so timer tasks posting to it from their timer
     * threads have their work run on the main thread.
     */
    private BackgroundHandler mHandler;	
	
    private ResourceChangedReceiver mReceiver = new ResourceChangedReceiver();
	
	private ZeonScreenObserver mScreenObserver;
	
    /**
     * Per-instance despite the prefix; each activity starts and cancels its own timers.
     */
    private Timer sWaitBackgroundTimer = null;
    private Timer sEnterBackgroundTimer = null;
    
    /**
     * Shared by all derived activities: incremented in onStart via onStartDoing and decremented in
     * onStop via onStopDoing, so zero means no activity of the app is started.
     */
    protected static int sActivityDoingNum = 0;
    /**
     * Count of resumed activities, raised in onResume and lowered in onPause, clamped so it never
     * stays negative.
     */
    protected static int sActivityResumeNum = 0;
    /**
     * True once enterBackground has notified the application; enterForeground only notifies when
     * this is set, so each transition is reported once.
     */
    protected static boolean sActivityBackground = false;
    
    /**
     * Dialogs keyed by their dialog ID; a second dialog with the same ID replaces the first.
     */
    private HashMap<Integer, ITeampelDialog> mDialogs = new HashMap<Integer, ITeampelDialog>();

    private LocalBroadcastManager mLocalBroadcastManager;
    
    public static boolean isActivityActive(){
    	return sActivityResumeNum > 0;
    }
    public static boolean isActivityDoing(){
    	return sActivityDoingNum > 0;
    }   
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Only broadcasts sent through the local manager with this action reach the receiver; it
        // is unregistered in onDestroy.
        mLocalBroadcastManager.registerReceiver(mReceiver, new IntentFilter(CommonDef.T_BROADCAST_RESOURCE_CHANGED));
        
        // Orientation is computed once and cached statically, so later activities reuse the first
        // measurement.
        setRequestedOrientation(getActivityOrientation(this));
       
        LoginWrapper.registerLogoutHandler(mLogoutHandler);
        
        mHandler = new BackgroundHandler();
        
        mScreenObserver = new ZeonScreenObserver(this);
        mScreenObserver.requestScreenStateUpdate(new ZeonScreenObserver.ScreenStateListener() {
            @Override
            public void onScreenOff() {
            }
            
            @Override
            public void onScreenOn() {
                }
            
            @Override
            public void onUserPresent() {
            }
        });
        
    }

    
    public void setContentViewEx(int layoutid){
        
        // Android requires window features to be requested before setContentView, so this order
        // must be kept; the custom title layout can only be set after the content exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(layoutid);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        TextView title = (TextView)findViewById( R.id.titlebar).findViewById(R.id.title);
        title.setText(getTitle());
    }
    public void setContentViewEx(View view){
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(view);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        TextView title = (TextView)findViewById( R.id.titlebar).findViewById(R.id.title);
        title.setText(getTitle());
    }

    /**
     * Adds or removes the title bar's progress spinner; asking for the state it is already in does
     * nothing, so repeated calls never add a second spinner. Without a title bar the call is
     * ignored.
     */
    public void requestProgressBar(boolean visible){
        
        View titlebar = findViewById( R.id.titlebar);
        if(titlebar != null){
            LinearLayout rightView = (LinearLayout)titlebar.findViewById(R.id.rightbar);
            ProgressBar progBar = (ProgressBar)rightView.findViewById(R.id.title_progressbar);
            if(progBar != null){
                if (visible == false){
                    rightView.removeView(progBar);
                } 
            }else {
                if (visible == true){
                    progBar = (ProgressBar)getLayoutInflater().inflate(R.layout.title_progressbar, null);               
                    rightView.addView(progBar);
                }
            }
        }
    }
    
    /**
     * Called for resource-changed broadcasts; the activity simply finishes.
     */
    protected void OnResourceChanged(Intent msg){
        Utility.OutputDebug("OnResourceChanged, class: " + this.getClass().toString());
        finish();
    }
    
    /**
     * Tells the top fake activity, if any, about the logout, then dismisses every registered
     * dialog.
     */
    protected void onLogout(Message msg){
        TeampelFakeActivity fake = (TeampelFakeActivity)getTopFakeActivity();
        if (fake != null){
            fake.onLogout();
        }
        if (!mDialogs.isEmpty()) {
            Collection<ITeampelDialog> dialogCollection = mDialogs.values();
            // Iterates over an array copy, so the loop does not walk the live map while dialogs
            // are being dismissed.
            ITeampelDialog[] dialogs =
                dialogCollection.toArray(new ITeampelDialog[dialogCollection.size()]);
            for (int i = 0; i < dialogs.length; ++i) {
            	if(dialogs[i] != null){
            		dialogs[i].dismissDialog();
            	}
            }
        }
    }
    
    /**
     * Toggles between forced portrait and letting the system choose.
     */
    protected void OnSetChangedHorzScreen(Intent intent){
    	if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
    	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
    
    class BackgroundHandler extends Handler {

        public BackgroundHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both timer tasks send message 1. The wait timer is always stopped first; if
            // enterBackground returns true the retry timer is stopped too, otherwise a 60-second
            // retry timer is started, which is a no-op when it already runs and keeps repeating.
            if (msg.what == 1) {
                stopWaitBackgroundTimer();

                if (enterBackground(false)) {
                    stopBackgroundTimer();
                } else {
                    startBackgroundTimer();
                }
            }
        }
    }
    
    private class TimerEnterBackground extends TimerTask{

        @Override
        public void run() {
            mHandler.sendEmptyMessage(1);
        }
        
    }
    private class TimerWaitBackground extends TimerTask{

        @Override
        public void run() {
            mHandler.sendEmptyMessage(1);
        }
        
    }
    
    private class LogoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	
            super.handleMessage(msg);
            
            onLogout(msg);
        }
    } 
    private  class ResourceChangedReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Messages without the type extra read as -1 and fall to the default branch, which
            // ignores them.
            int msgType = intent.getIntExtra("teampel.broadcast.msgtype",-1);
            switch(msgType){
                case CommonDef.T_BROADCAST_MSGTYPE_RESOURCE_CHANGED:
                    OnResourceChanged(intent);
                    break;
                default:

                    break;
            }
        }
        
    }

    @Override
    protected void onDestroy() {
        Utility.OutputDebug("TeampelTask", "Zeon Activity MainActivity Destroyed: taskid = " + this.getTaskId()+ ", class = " + this.getClass().toString());
        mScreenObserver.stopScreenStateUpdate();
        
        super.onDestroy();
        
        // Timers are only cancelled when no activity is started; otherwise other activities'
        // lifecycles still drive them.
        if (sActivityDoingNum <= 0) {
            stopWaitBackgroundTimer();
            stopBackgroundTimer();
        }
        // Passing true skips the screen and top-task check, so destroying the last started
        // activity moves the app to the background at once.
        enterBackground(true);
        
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        LoginWrapper.unRegisterLogoutHandler(mLogoutHandler);
    }
    
    @Override
    protected void onStart() {
        Utility.OutputDebug("TeampelTask", "Zeon activity MainActivity Start: taskid = " + this.getTaskId()+ ", class = " + this.getClass().toString() + " DoingNum " + sActivityDoingNum);
        // The count is raised before the superclass runs, so the app is already foreground when
        // subclasses handle onStart.
        onStartDoing();
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        Utility.OutputDebug("TeampelTask", "Zeon activity MainActivity Resume: taskid = " + this.getTaskId()+ ", class = " + this.getClass().toString() );
        
        // Guards against a negative count before incrementing, so the first resume after any
        // imbalance yields 1.
        if(sActivityResumeNum < 0){
            sActivityResumeNum = 0;     
        }
        sActivityResumeNum++; 
        super.onResume();
    }

    @Override
    protected void onPause() {
        Utility.OutputDebug("TeampelTask", "Activity MainActivity paused: " + this.getClass().toString());
        sActivityResumeNum--;
        if(sActivityResumeNum < 0){
            sActivityResumeNum = 0;     
        }
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        Utility.OutputDebug("TeampelTask", "Activity MainActivity stopped: " + this.getClass().toString());
        // Decrementing and then starting the wait timer means only the stop that brings the count
        // to zero or below actually schedules the background check.
        onStopDoing();
        super.onStop();
    }
    
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // Keeps the custom title bar text in step with the window title; does nothing when no
        // custom title bar was installed.
        View titlebar = findViewById( R.id.titlebar);
        if(titlebar != null){
            TextView titleview = (TextView)titlebar.findViewById(R.id.title);
            titleview.setText(titleId);
        }
    }
    
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        View titlebar = findViewById( R.id.titlebar);
        if(titlebar != null){
            TextView titleview = (TextView)titlebar.findViewById(R.id.title);
            titleview.setText(title);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        ITeampelDialog dialog = mDialogs.get(id);
        Dialog retDlg = null;
        // A registered dialog builds its own Dialog for the ID; unknown IDs go to the default
        // implementation.
        retDlg = (dialog != null) ? dialog.onCreateDialog(id, args) :
            super.onCreateDialog(id, args);
        return retDlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        ITeampelDialog teampelDlg = mDialogs.get(id);
        // The default preparation runs when no dialog is registered for the ID or the registered
        // one returns false.
        if (teampelDlg == null || !teampelDlg.onPrepareDialog(id, dialog, args)) {
            super.onPrepareDialog(id, dialog, args);
        }
    }
    
    public void addAlertDialog(ITeampelDialog dialog) {
        mDialogs.put(dialog.getDialogID(), dialog);
    }

    public void removeAlertDialog(ITeampelDialog dialog) {
        mDialogs.remove(Integer.valueOf(dialog.getDialogID()));
    }

    /**
     * Cancels a previous background transition: the application is notified only if it was marked
     * background, then the flag is cleared either way.
     */
    public void enterForeground(){
        
        if(sActivityBackground == true){
            ApplicationWrapper.EnterForeground();
            Utility.OutputDebug("Activity", "MainActivity Do Enter Foreground ");
        }   
        sActivityBackground = false;
        Utility.OutputInfo("MainActivity Enter foreground: " + sActivityDoingNum);
    }
    /**
     * Any start cancels a pending background check, so switching between activities, where one
     * stops as another starts, does not fire it.
     */
    protected void onStartDoing(){  
        sActivityDoingNum++;
            stopWaitBackgroundTimer();
        stopBackgroundTimer();
            enterForeground();
    }
    

    
    /**
     * Returns false only when no activity is started, the app is not yet background, the call is
     * not for destroy, and the app's task is still on top with the screen on. It returns true when
     * the transition happens, when already background, or when activities are still started.
     */
    public boolean enterBackground(boolean fordestroy){
        
        Utility.OutputInfo("MainActivity Enter backgrounds: " + sActivityDoingNum);

        if(sActivityDoingNum <= 0){
            // Clamps a count that went negative so later increments start from zero.
            sActivityDoingNum = 0;    
            if(sActivityBackground == false){
                if(fordestroy == true || isTaskRunning() == false){
                    sActivityBackground = true;    
                    ApplicationWrapper.EnterBackground();
                    // Entering the background also clears the login flag kept by the push service.
                    GCMIntentService.setIsLogin(false);
                    Utility.OutputDebug("Activity", "MainActivity Did Enter background ");
                }else {
                    return false;
                }
            }
        }
        return true;
    }
    
    protected void onStopDoing(){
        sActivityDoingNum--;
        startWaitBackgroundTimer();
    }
    
    // Screens of 7 inches or more may rotate freely, smaller ones stay in portrait.
    public static int getActivityOrientation(Activity activity){
        
        // Once a real orientation is cached the measurement is skipped. Example: 1080x1920 at 480
        // dpi gives sqrt(1080²+1920²)/480 ≈ 2202.9/480 ≈ 4.59 inches, so portrait; 1200x1920 at
        // 240 dpi gives ≈ 2264.1/240 ≈ 9.43 inches, so unspecified.
        if (sScreenOrientation > ScreenOrientation_Invalid){

        }else{
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                
                Utility.OutputDebug("Display Information:Width = " + metrics.widthPixels 
                                + ",Height=" + metrics.heightPixels 
                                + ",dpi=" + metrics.densityDpi 
                                + ",scaleDensity=" + metrics.scaledDensity);
                
                // Diagonal in pixels divided by dots per inch gives the diagonal in inches, using
                // the one densityDpi value for both axes.
                double screen_size = Math.sqrt(Math.pow(metrics.heightPixels, 2) + Math.pow(metrics.widthPixels, 2)) / metrics.densityDpi;
                mScreenSize = screen_size;
                mScreenWdith = metrics.widthPixels;
                mScreenHeight = metrics.heightPixels;
                Utility.OutputDebug("Desplay Information : "+ screen_size + "inch");
                
                if (screen_size >= 7){
                    sScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }else {
                    sScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
        }
        return sScreenOrientation;
    }
    /**
     * Treats the app as running only if the screen is on and the most recent task's base activity
     * belongs to this package.
     */
    public boolean isTaskRunning(){
         PowerManager power = (PowerManager)getSystemService(Context.POWER_SERVICE);
         if(!power.isScreenOn()){
             return false;
         }
        ActivityManager activityManager =  (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Asks for at most one task, the one most recently used.
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        
        if(tasksInfo.size() > 0) {
            String packName = getApplicationContext().getPackageName();
            if(packName.equals(tasksInfo.get(0).baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;//程序运行到后台了
    }
    
    
    /**
     * Schedules the 15-second repeating check only when no activity is started and no wait timer
     * exists yet; a positive count returns without scheduling.
     */
    public void startWaitBackgroundTimer(){
        if(sActivityDoingNum <= 0){
            sActivityDoingNum = 0;
        }else {
            return;
        }
        if(sWaitBackgroundTimer == null){
            
           sWaitBackgroundTimer = new Timer(); 
           Utility.OutputDebug("Activity", "MainActivity startWaitBackgroundTimer");
           // The first run comes after 15 seconds, and the handler cancels this timer on that
           // first message.
           sWaitBackgroundTimer.schedule(new TimerWaitBackground(), 15000L, 15000L);
        }
    }
    public void stopWaitBackgroundTimer(){
        if(sWaitBackgroundTimer != null){
            Utility.OutputDebug("Activity", "MainActivityStopsWaitBackgroundTimer");
            sWaitBackgroundTimer.cancel();
            // Cancel stops future runs; purge then drops the cancelled tasks from the timer's
            // queue before the reference is cleared so a new timer can be created.
            sWaitBackgroundTimer.purge();
            sWaitBackgroundTimer = null;
        }
    }
    public void startBackgroundTimer(){
        if(sEnterBackgroundTimer == null){
            
           sEnterBackgroundTimer = new Timer(); 
           Utility.OutputDebug("Activity", "MainActivity StartBackgroundTimer");
           // Retries every 60 seconds until enterBackground succeeds or a start or destroy cancels
           // it.
           sEnterBackgroundTimer.schedule(new TimerEnterBackground(), 60000L, 60000L);
        }
    }
    public void stopBackgroundTimer(){
        if(sEnterBackgroundTimer != null){
            Utility.OutputDebug("Activity", "MainActivity StoptBackgroundTimer");
            sEnterBackgroundTimer.cancel();
            sEnterBackgroundTimer.purge();
            sEnterBackgroundTimer = null;
        }
    }
    
    /**
     * Sentinel meaning no orientation has been measured yet; real values compare greater than it.
     */
    private static final int ScreenOrientation_Invalid = -2;     //< Uninitialized
    private static int sScreenOrientation = ScreenOrientation_Invalid;    
}
