/*
 * Runs one shared java.util.Timer that ticks every 30 ms and passes each tick on to registered
 * handlers, each with its own minimum interval. addObject records a handler with its start time
 * and starts the timer when the list reaches one entry. removeObject drops every entry for a
 * handler and stops the timer once the list is empty. Each tick works on a copy of the list taken
 * under the singleton's lock, so handlers run without holding that lock.
 */
package com.velvivex.teampel.imageview;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class ImageViewTimer {
	private static final ImageViewTimer sImageViewTimer = new ImageViewTimer();
	
	public interface IOnTimer {
		public void onTimer(long start, long now);
	}
	
	private class TimerObject {
		public IOnTimer mHandler;
		public long mInterval;
		public long mStart;
		public long mNow;
	}
	
	private Timer mTimer;
	private ArrayList<TimerObject> mTimerObjects;
	
	public ImageViewTimer(){
		mTimerObjects = new ArrayList<TimerObject>();
	}
	
	public static ImageViewTimer sharedTimer() {
		return sImageViewTimer;
	}
	
	public void startTimer() {
		if( mTimer == null ) {
			mTimer = new Timer();
		}
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				onTimer();
			}}, 0, 30);
	}
	
	public void stopTimer() {
		if( mTimer != null ) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	/**
	 * Runs on the Timer's background thread, not the UI thread, so handlers must hand any view
	 * work to the UI thread themselves.
	 */
	private void onTimer(){
		long now = SystemClock.uptimeMillis();
		ArrayList<TimerObject> copytimerObjects = getCopyObjects();
		
		for (Iterator<TimerObject> iter = copytimerObjects.iterator(); iter.hasNext();) {
			TimerObject obj = iter.next();
			// A handler fires once at least mInterval ms have passed since its last call; with
			// interval 100 and 30 ms ticks, it fires on the first tick 100 ms or more after mNow.
			if( now - obj.mNow >= obj.mInterval ){
				obj.mHandler.onTimer(obj.mStart, now);
				obj.mNow = now;
			}
		}//end for
	}
	
	private ArrayList<TimerObject> getCopyObjects(){
		// The lock is the static singleton rather than this, so every instance shares one lock.
		synchronized (sImageViewTimer) {
			return new ArrayList<TimerObject>(mTimerObjects); 
		}//end synchronized
	}
	
	public void addObject(IOnTimer handler, long interval) {
		TimerObject obj = new TimerObject();
		obj.mHandler  = handler;
		obj.mInterval = interval;
		obj.mStart    = SystemClock.uptimeMillis();
		obj.mNow      = obj.mStart;
		
		synchronized (sImageViewTimer) {
			mTimerObjects.add(obj);
			if (mTimerObjects.size() == 1) {
				startTimer();
			}
		}//end synchronized
	}
	
	public void removeObject(IOnTimer handler) {
		synchronized (sImageViewTimer) {
			for (Iterator<TimerObject> iter = mTimerObjects.iterator(); iter.hasNext();) {
				TimerObject obj = iter.next();
				if (obj.mHandler == handler)
					iter.remove();
			}//end for
			
			if (mTimerObjects.size() == 0)
				stopTimer();
		}//end synchronized
	}
}
