/*
 * Full-screen image browser shown as an overlay on the real activity, with a ViewPager paging
 * through image viewers that an adapter supplies by index. Pages leaving the pager are queued and
 * handed back to the adapter for reuse, while a position map tracks the viewers currently
 * attached. The overlay stays transparent until an image viewer finishes its entry animation, then
 * turns black. An animated hide is delegated to the current viewer, which reports back through the
 * callback methods, and the last of those removes the overlay.
 */
package com.velvivex.teampel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class TeampelFullImagesViewer extends FrameLayout {
	private ViewPager mViewPager;
	private ViewPagerAdapter mPagerAdapter;
	private ViewPagerListener mPagerListener;
	private IFullImagesViewerAdapter mAdapter;
	private IFullImagesViewerListener mListener;
	/**
	 * Recycled viewers, taken last-in first-out by dequeueImageViewer.
	 */
	private ArrayList<TeampelFullImageViewer> mImageViewersQueue = new ArrayList<TeampelFullImageViewer>();
	/**
	 * Page position to attached viewer; entries are added in instantiateItem and removed in
	 * destroyItem or by a reload.
	 */
	private Map<Integer, TeampelFullImageViewer> mImageViewers = new TreeMap<Integer, TeampelFullImageViewer>();
	private ArrayList<IFullImagesViewerChangedListener> mChangedListeners = new ArrayList<IFullImagesViewerChangedListener>();
	
	/**
	 * Page index that should animate in when next instantiated; -1 means none.
	 */
	private int mAnimateInImageIndex = -1;
	
	public TeampelFullImagesViewer(Context context) {
		super(context);
		this.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		this.setFocusableInTouchMode(true);
		
		this.init(context);
	}
	
	public TeampelFullImagesViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		
		this.init(context);
	}
	
	public TeampelFullImagesViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		
		this.init(context);
	}
	
	
	/*
	 * Public methods
	 */
	public void show() {
		// Requires the context to be the real activity and its top fake activity to be a
		// TeampelFakeActivity, so the keyboard is hidden before the overlay covers the screen.
		ZRealActivity activity = (ZRealActivity)this.getContext();
		TeampelFakeActivity topActivity = (TeampelFakeActivity)activity.getTopFakeActivity();
		topActivity.hideSoftInput();
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		activity.addContentView(this, params);
		this.requestFocus();
	}
	
	/**
	 * 
	 * @param animate Hide with animation (work only when Adapter is used)
	 */
	public void hide(boolean animate) {
		// An animated hide applies only when a viewer is attached at the current page; otherwise,
		// or without animation, the overlay is removed from its parent at once.
		if(animate) {
			TeampelFullImageViewer imageViewer = mImageViewers.get(mViewPager.getCurrentItem());
			if(imageViewer != null) {
				imageViewer.hide(true);
				return;
			}
		}
		ViewGroup vg = (ViewGroup)this.getParent();
		if(vg != null)
			vg.removeView(this);
	}
	
	public void setAdpater(IFullImagesViewerAdapter adapter) {
		mAdapter = adapter;
	}
	
	public void setListener(IFullImagesViewerListener listener) {
		mListener = listener;
	}
	
	public void addChangedListener(IFullImagesViewerChangedListener listener) {
		mChangedListeners.add(listener);
	}
	
	public void removeChangedListener(IFullImagesViewerChangedListener listener) {
		mChangedListeners.remove(listener);
	}
	
	public int getCurrentImageIndex() {
		return mViewPager.getCurrentItem();
	}
	
	/**
	 * Returns null when no viewer is recorded at the current index.
	 */
	public TeampelFullImageViewer getCurrentImageViewer() {
		int currentIndex = mViewPager.getCurrentItem();
		
		if(currentIndex >= 0)
			return mImageViewers.get(currentIndex);
		else
			return null;
	}
	
	public void reloadWithImageIndex(int index, boolean animateIndex) {
		// Clearing the map and reporting POSITION_NONE for every page makes the pager destroy and
		// rebuild all pages, so the map is refilled only with fresh viewers.
		mImageViewers.clear();
		mPagerAdapter.notifyDataSetChanged();
		
		mViewPager.setCurrentItem(index, false);
		
		// The marker is consumed by the first instantiation at that index, which switches on the
		// entry animation.
		if(animateIndex)
			mAnimateInImageIndex = index;
	}
	
	
	/*
	 * Callback methods for ImageViewer
	 */
	public void onImageViewerInAnimationEnd(TeampelFullImageViewer imageViewer) {
		// The black background appears only once the entry animation has ended, so the content
		// behind shows through during it.
		this.setBackgroundColor(this.getContext().getResources().getColor(R.color.black));
		
		if(mListener != null)
			mListener.onImageViewerAnimated(imageViewer);
	}
	
	public void onImageViewerWillHide(TeampelFullImageViewer imageViewer, boolean animate) {
		// Reverts to transparent before the viewer hides, so the screen behind is visible during
		// an animated exit.
		this.setBackgroundColor(this.getContext().getResources().getColor(R.color.transparent));
	}
	
	public void onImageViewerDidHide(TeampelFullImageViewer imageViewer) {
		// Removes the overlay without animation, since the viewer has already finished hiding.
		this.hide(false);
		
		if(mListener != null)
			mListener.onImageViewerRestored(imageViewer);
	}
	
	
	/*
	 * Private methods
	 */
	private void init(Context context) {
		mViewPager = new ViewPager(context);
		mPagerAdapter = new ViewPagerAdapter();
		mPagerListener = new ViewPagerListener();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(mPagerListener);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(mViewPager, params);
	}
	
	private TeampelFullImageViewer dequeueImageViewer() {
		TeampelFullImageViewer imageViewer = null;
		// Takes from the end of the list so removal shifts nothing; when empty it returns null,
		// which the adapter receives as previousImageViewer.
		if(!mImageViewersQueue.isEmpty()) {
			imageViewer = mImageViewersQueue.get(mImageViewersQueue.size() - 1);
			mImageViewersQueue.remove(mImageViewersQueue.size() - 1);
		}
		return imageViewer;
	}
	
	
	/*
	 * Inner classes
	 */
	private class ViewPagerListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// May be null when the selected page has not been instantiated yet; listeners get it
			// as is.
			TeampelFullImageViewer curImageViewer = mImageViewers.get(position);
			for(IFullImagesViewerChangedListener listener: mChangedListeners)
				listener.onImageSelected(position, curImageViewer);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
	
	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// Every page is rebuilt on reload so the position map matches the attached viewers.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			// Without an adapter the pager has no pages.
			if(mAdapter != null)
				return mAdapter.getImageCount(TeampelFullImagesViewer.this);
			else
				return 0;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page object is the viewer itself, which isViewFromObject relies on; it is
			// detached, dropped from the map and queued for reuse before the listener is told.
			TeampelFullImageViewer imageViewer = (TeampelFullImageViewer)object;
			container.removeView(imageViewer);
			mImageViewers.remove(position);
			mImageViewersQueue.add(imageViewer);
			
			if(mListener != null)
				mListener.onImageViewerQueued(imageViewer);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object ret = null;
			if(mAdapter == null) {
				ret = super.instantiateItem(container, position);
			} else {
				TeampelFullImageViewer previousImageViewer = dequeueImageViewer();
				// The adapter may reuse the dequeued viewer or return another; whatever it returns
				// is given this browser through setImagesViewer and recorded at its position.
				TeampelFullImageViewer imageViewer = mAdapter.getImageViewer(position, previousImageViewer);
				ret = imageViewer;

				imageViewer.setImagesViewer(TeampelFullImagesViewer.this);
				mImageViewers.put(position, imageViewer);

				container.addView(imageViewer);
				
				if(position == mAnimateInImageIndex) {
					imageViewer.setAnimateIn(true);
					mAnimateInImageIndex = -1;
				}
			}
			
			return ret;
		}
	}
	
	public interface IFullImagesViewerChangedListener {
		void onImageSelected(int position, TeampelFullImageViewer imageViewer);
	}
	
	public interface IFullImagesViewerListener {
		void onImageViewerAnimated(TeampelFullImageViewer imageViewer);
		void onImageViewerRestored(TeampelFullImageViewer imageViewer);
		void onImageViewerQueued(TeampelFullImageViewer imageViewer);
	}
	
	public interface IFullImagesViewerAdapter {
		int getImageCount(TeampelFullImagesViewer imagesViewer);
		TeampelFullImageViewer getImageViewer(int imageIndex, TeampelFullImageViewer previousImageViewer);
	}
}
