/*
 * Throttles refresh notifications for one tag. During a burst of requests less than 3 s apart, the
 * delegate is called at most once per 10 s, with a Timer delivering the deferred call. A request
 * after a longer gap notifies at once.
 */
package com.velvivex.teampel;

import java.util.Timer;
import java.util.TimerTask;

public class TeampelDelayRefresh {
	private int mTag;
	private TeampelDelayRefreshDelegate mDelegate;
	private long mLastRefresh;// milliSecond
	private long mLastRequest;// milliSecond
	private Timer mTimer;
	
	private final static int TimerScale = 1000;
	
	public interface TeampelDelayRefreshDelegate {
		public void onDelayRefresh(int tag);
	}

	public TeampelDelayRefresh(int tag, TeampelDelayRefreshDelegate delegate) {
		mTag = tag;
		mDelegate = delegate;
		mLastRefresh = 0;
		mLastRequest = 0;
		mTimer = null;
	}

	/**
	 * Example: after a refresh at t=0, requests at 1000 and 2000 ms each schedule a timer for the
	 * same deadline, t=10000. The first call ever notifies immediately, because mLastRefresh
	 * starts at 0.
	 */
	public synchronized void requestRefresh() {
		long tick = System.currentTimeMillis();
		if (mLastRequest == 0) {
			mLastRequest = tick;
		}
		if (tick - mLastRequest < 3000) {
			mLastRequest = tick;
			if (tick - mLastRefresh < 10000) {
				int delay = (int)(10000-(tick - mLastRefresh));
				AddTimer(delay);
			} else {
				mLastRefresh = tick;
				RemoveTimer();
				Notify();
			}
		} else {
			mLastRequest = tick;
			mLastRefresh = tick;
			RemoveTimer();
			Notify();
		}
	}

	public synchronized void onRefresh() {
		long tick = System.currentTimeMillis();
		mLastRefresh = tick;
	}

	public synchronized void stopRefresh() {
		RemoveTimer();
		mDelegate = null;
	}

	private void AddTimer(int delay) {
		RemoveTimer();
		mTimer = new Timer();
		mTimer.schedule(new DelayRefreshTask(), delay);
	}

	private class DelayRefreshTask extends TimerTask {
		@Override
		public void run() {
			TeampelDelayRefresh.this.OnTimer();
		}
	}

	private void RemoveTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	private void Notify() {
		if (mDelegate != null) {
			mDelegate.onDelayRefresh(mTag);
		}
	}
	
	/**
	 * Runs on the Timer's own thread, so the delegate may be called off the caller's thread.
	 * onRefresh records the time that starts the next 10 s window.
	 */
	public synchronized void OnTimer() {
		RemoveTimer();
		onRefresh();
		Notify();
	}

}
