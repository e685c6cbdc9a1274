package com.velvivex.teampel.filelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvivex.teampel.R;

/**
 * A pull-to-refresh layout round a list view that also loads more at the list's end: when a
 * scroll comes to rest on the last row it shows a loading footer and asks its OnLoadListener for
 * more. The listener (or the event that answers it) ends the load with setLoading(false).
 */
public class FileListRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener
{
	public interface OnLoadListener
	{
		public void onLoad();
	}

	private ListView mListView = null;
	private View mFooterView = null;
	private OnLoadListener mOnLoadListener = null;
	private boolean mIsLoading = false;
	private boolean mFooterShown = false;
	private int mScrollState = SCROLL_STATE_IDLE;

	public FileListRefreshLayout(Context context)
	{
		super(context);
	}

	public FileListRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Puts the adapter on the list view. The footer is added before setAdapter, so the list wraps
	 * the adapter for footers, and is then kept only while loading.
	 */
	@SuppressLint("InflateParams")
	public void setListView(ListView listView, ListAdapter adapter)
	{
		mListView = listView;
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.listview_footer, null);
		mListView.addFooterView(mFooterView, null, false);
		mFooterShown = true;
		mListView.setAdapter(adapter);
		showFooter(mIsLoading);
		mListView.setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener listener)
	{
		mOnLoadListener = listener;
	}

	public void setLoading(boolean loading)
	{
		mIsLoading = loading;
		showFooter(loading);
	}

	/**
	 * The screen is closing: both indicators stop and no more loads are asked for.
	 */
	public void onBackPressed()
	{
		mOnLoadListener = null;
		setLoading(false);
		setRefreshing(false);
	}

	private void showFooter(boolean show)
	{
		if (mListView == null || show == mFooterShown)
		{
			return;
		}

		if (show)
		{
			mListView.addFooterView(mFooterView, null, false);
		}
		else
		{
			mListView.removeFooterView(mFooterView);
		}
		mFooterShown = show;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Only a scroll that the user made and that stops on the last row loads more, so a short
		// list does not ask again on every layout.
		if (scrollState == SCROLL_STATE_IDLE && mScrollState != SCROLL_STATE_IDLE
				&& !mIsLoading && !isRefreshing() && mOnLoadListener != null
				&& view.getCount() > 0 && view.getLastVisiblePosition() >= view.getCount() - 1)
		{
			setLoading(true);
			mOnLoadListener.onLoad();
		}
		mScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
}
