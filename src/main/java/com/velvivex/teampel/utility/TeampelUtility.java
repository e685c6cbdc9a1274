/*
 * Provides view helpers that map a point between a view and its ancestor or descendant, format
 * times through a native formatter, and copy bundled assets to disk. The rest is a list framework:
 * each TeampelListItem builds and caches its own row view and tags that view with itself.
 * ListAdapterWithItems serves such items, and TeampelListItemsBase binds a main list and a search
 * list, using the tag to find an item when its view is recycled.
 */
package com.velvivex.teampel.utility;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Matrix;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelFakeSearchActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TeampelUtility {
	private static final String LongTimeFormat = "%Y-%m-%d %H:%M";
	private static final String ShortTimeFormat = "%H:%M";
	
	// Maps a point in ancestor's coordinates into v's local coordinates.
	public static boolean ancestorLocationToLocal(View ancestor, View v, float[] location) {
		// The recursion reaches the ancestor first and then applies each level from the top down:
		// it adds the parent's scroll, subtracts the child's position, and undoes the child's
		// transform. location changes only when the ancestor is found, so a false result leaves it
		// untouched. Example: with the ancestor scrolled by 100 and a child top of 40, y 150
		// becomes 150 + 100 - 40 = 210.
		boolean result = false;
		
		ViewParent parent = v.getParent();
		if(parent instanceof View) {
			View pv = (View)parent;
			if(pv == ancestor || ancestorLocationToLocal(ancestor, pv, location)) {
				location[0] += pv.getScrollX();
				location[1] += pv.getScrollY();
				
				location[0] -= v.getLeft();
				location[1] -= v.getTop();
				
				if(!v.getMatrix().isIdentity()) {
					Matrix invertMtx = new Matrix();
					v.getMatrix().invert(invertMtx);
					invertMtx.mapPoints(location);
				}
				
				result = true;
			}
		}
		return result;
	}
	
	// Maps a point in descendent's local coordinates into v's coordinates.
	public static boolean descendantLocationToLocal(View descendent, View v, float[] location) {
		// Works from the bottom up: it applies the view's own transform, adds its position in the
		// parent, subtracts the parent's scroll, and then repeats from the parent. location is
		// changed even when v is never reached and false is returned. Example: left 30 in a parent
		// scrolled by 10 maps x 5 to 25.
		boolean result = false;
		
		ViewParent parent = descendent.getParent();
		if(!descendent.getMatrix().isIdentity()) {
			descendent.getMatrix().mapPoints(location);
		}
		if(parent instanceof View) {
			View pv = (View)parent;
			
			location[0] += descendent.getLeft();
			location[1] += descendent.getTop();
			
			location[0] -= pv.getScrollX();
			location[1] -= pv.getScrollY();
			
			if(pv == v || descendantLocationToLocal(pv, v, location)) {
				result = true;
			}
		}
		return result;
	}

	public static String formatDataTime(long time, boolean isLongTime) {
		// Scales time by 1,000,000 before the native call, so 5 becomes 5,000,000. Values above
		// about 9.2e12 overflow the long.
		return JavaNativeWrapper.NativeFormatTime(1000L * (time * 1000L), isLongTime ? LongTimeFormat : ShortTimeFormat);
	}

	// Copies the asset at path (recursively for directories) into outDir,
	// skipping files that already exist with the same length.
	public static void extractFromAssets(Context context, String path, File outDir) {
		AssetManager assets = context.getAssets();
		String[] subPaths;
		try {
			subPaths = assets.list(path);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		String outPath = outDir.getAbsolutePath() + File.separator + path;
		// A non-empty listing is a directory: its mirror is created and each child is handled in
		// turn, so "web" with child "a.js" continues with "web/a.js". An empty listing goes to the
		// file branch, and if that path cannot be opened the error is printed.
		if(subPaths.length > 0) {
			new File(outPath).mkdirs();
			for(String subPath : subPaths) {
				extractFromAssets(context, path + File.separator + subPath, outDir);
			}
		} else {
			try {
				InputStream inStm = assets.open(path);
				try {
				File outFile = new File(outPath);
				// Copies only when the target is missing or its length differs from available() on
				// the asset stream, so an unchanged file is not rewritten. Any I/O error is
				// printed and the copy is dropped.
				if(!outFile.exists() || outFile.length() != inStm.available()) {
					BufferedInputStream bufInStm = new BufferedInputStream(inStm);
					byte[] buf = new byte[1024];
					OutputStream outStm = new FileOutputStream(outPath);
					BufferedOutputStream bufOutStm = new BufferedOutputStream(outStm);
					try {
					int readCount;
					while((readCount = bufInStm.read(buf)) != -1) {
						bufOutStm.write(buf, 0, readCount);
					}
					} finally {
					bufInStm.close();
					bufOutStm.close();
					}
				}
				} finally {
					inStm.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A list row that holds at most one view at a time, built on first request and dropped when
	 * the row is recycled.
	 */
	public abstract static class TeampelListItem {
		protected View mItemView;

		protected static LayoutInflater getLayoutInflater(View parent) {
			return getRealActivity(parent).getLayoutInflater();
		}

		protected static ZRealActivity getRealActivity(View parent) {
			// A view whose context is not a ZRealActivity causes a ClassCastException here.
			return (ZRealActivity) parent.getContext();
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			// convertView is only handed to createItemView; once a view is cached, it is returned
			// no matter what convertView is. The tag lets findItemByView map the view back to this
			// item.
			if (mItemView == null) {
				mItemView = createItemView(pos, convertView, parent);
				mItemView.setTag(R.id.id_teampel_listitem_key, this);
			}
			return mItemView;
		}

		public View getView() {
			return mItemView;
		}

		public boolean isEnabled(int pos) {
			return true;
		}

		protected abstract View createItemView(int pos, View convertView, ViewGroup parent);

		public abstract long getItemId();

		/**
		 * Called when the view reaches the scrap heap. Clearing the tag stops that view from
		 * resolving to this item, and nulling the cache makes the next getView build a fresh view.
		 * A cached view must exist.
		 */
		public void onRecycle() {
			mItemView.setTag(R.id.id_teampel_listitem_key, null);
			mItemView = null;
		}

		public abstract void release();
		
		public int getItemViewType() {
			return 0;
		}
	}

	/**
	 * Holds the given list by reference, so changes to it appear after notifyDataSetChanged.
	 */
	public static class ListAdapterWithItems extends BaseAdapter {
		List<? extends TeampelListItem> mItems;
		/**
		 * 0 keeps BaseAdapter's single view type. A positive count switches to each item's
		 * getItemViewType, which must then lie between 0 and mTypeCount - 1.
		 */
		public int mTypeCount = 0;

		public ListAdapterWithItems(List<? extends TeampelListItem> items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int pos) {
			return mItems.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return mItems.get(pos).getItemId();
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			return mItems.get(pos).getView(pos, convertView, parent);
		}

		@Override
		public boolean isEnabled(int pos) {
			return mItems.get(pos).isEnabled(pos);
		}
		
		@Override
		public int getItemViewType(int pos) {
			return mTypeCount == 0 ? super.getItemViewType(pos) : mItems.get(pos).getItemViewType();
		}
		
		@Override
		public int getViewTypeCount() {
			return mTypeCount == 0 ? super.getViewTypeCount() : mTypeCount;
		}
	}

	/**
	 * Keeps the full list and the filtered list, each behind its own adapter, and acts as recycler
	 * listener, long-click listener and search-text watcher.
	 */
	public static class TeampelListItemsBase<T extends TeampelListItem> implements AdapterView.OnItemLongClickListener, AbsListView.RecyclerListener, TextWatcher {
		protected ArrayList<T> mItems = new ArrayList<T>();
		protected ArrayList<T> mFilteredItems = new ArrayList<T>();
		protected ListAdapterWithItems mAdapter = new ListAdapterWithItems(mItems);
		protected ListAdapterWithItems mFilteredAdapter = new ListAdapterWithItems(mFilteredItems);
		protected ListView mListView;
		protected ListView mFilteredListView;
		protected String mFilterKey;
		/**
		 * Read both when binding and when unbinding, so it must be set before the create call and
		 * left unchanged until the matching destroy call.
		 */
		protected boolean mLongClickable;

		@Override
		public void onMovedToScrapHeap(View view) {
			T item = findItemByView(view);
			if (item != null) {
				item.onRecycle();
			}
		}
		
		/**
		 * Hook for subclasses, reached through TeampelListItemClickListener, which forwards
		 * onOneItemClick here.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
		}
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return false;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void afterTextChanged(Editable keyWord) {
			// Stores the search text, runs filter, and then refreshes only the filtered adapter.
			mFilterKey = keyWord.toString();
		    filter();
		    mFilteredAdapter.notifyDataSetChanged();
		}
		
		private class TeampelListItemClickListener extends OnOneItemClickListenter {
			@Override
			public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
				TeampelListItemsBase.this.onItemClick(parent, view, position, id);
			}
		}

		public <A extends TeampelFakeActivity> void onActivityCreate(A activity) {
			mListView = (ListView) activity.findViewById(R.id.activity_list);
			mListView.setAdapter(mAdapter);
			mListView.setRecyclerListener(this);
			mListView.setOnItemClickListener(new TeampelListItemClickListener());
			if(mLongClickable) {
				mListView.setOnItemLongClickListener(this);
			}
		}

		public <A extends TeampelFakeActivity> void onActivityDestroy(A activity) {
			mListView.setAdapter(null);
			mListView.setRecyclerListener(null);
			mListView.setOnItemClickListener(null);
			if(mLongClickable) {
				mListView.setOnItemLongClickListener(null);
			}
			clearItems();
		}
		
		public <A extends TeampelFakeSearchActivity> void onSearchActivityCreate(A activity) {
			mFilteredListView = (ListView)activity.getView();
			mFilteredListView.setAdapter(mFilteredAdapter);
			mFilteredListView.setRecyclerListener(this);
			mFilteredListView.setOnItemClickListener(new TeampelListItemClickListener());
			if(mLongClickable) {
				mFilteredListView.setOnItemLongClickListener(this);
			}
			activity.getSearchBar().getSearchView().addTextChangedListener(this);
		}
		
		public <A extends TeampelFakeSearchActivity> void onSearchActivityDestroy(A activity) {
			mFilteredListView.setAdapter(null);
			mFilteredListView.setRecyclerListener(null);
			mFilteredListView.setOnItemClickListener(null);
			if(mLongClickable) {
				mFilteredListView.setOnItemLongClickListener(null);
			}
			activity.getSearchBar().getSearchView().removeTextChangedListener(this);
			mFilterKey = null;
			clearFilteredItems();
		}

		public void clearItems() {
			for (int i = 0; i < mItems.size(); ++i) {
				mItems.get(i).release();
			}
			mItems.clear();
		}

		public void clearFilteredItems() {
			for (int i = 0; i < mFilteredItems.size(); ++i) {
				mFilteredItems.get(i).release();
			}
			mFilteredItems.clear();
		}

		protected T findItemByView(View view) {
			// Unchecked cast of the tag set by TeampelListItem.getView. Views that were never
			// tagged, or that were already recycled, give null.
			return (T) view.getTag(R.id.id_teampel_listitem_key);
		}

		/**
		 * Empty here; afterTextChanged calls it once mFilterKey holds the new text.
		 */
		protected void filter() {
			
		}

		protected void refreshListView() {
			mAdapter.notifyDataSetChanged();
			if (isFiltering()) {
				mFilteredAdapter.notifyDataSetChanged();
			}
		}

		protected boolean isFiltering() {
			return mFilteredListView != null;
		}
	}
}
