/*
 * Builds the search_listview layout: a search field, a clear button and two lists that share one
 * adapter and one click listener. Editing the text switches views: empty text shows the original
 * list and hides the clear button, while any text shows the filter list and the button. Each
 * change also goes to the optional ISearchListEvent with the search flag and text, so the owner
 * can filter the data. Only the root view is kept, and children are looked up by id each time.
 */
package com.velvivex.teampel;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;

public class TeampelSearchListView {

	public interface ISearchListEvent {
		void onSearchChanged(boolean isSearch, String filter);
	}

	private View mSlView = null;
	private ISearchListEvent mListEvent = null;

	@SuppressLint("InflateParams")
	public TeampelSearchListView(ZRealActivity activity) {
		// Inflating with a null parent means the root's layout params are not applied, which is
		// why the lint warning is suppressed.
		mSlView = activity.getLayoutInflater().inflate(R.layout.search_listview, null);

		ListView filterview = (ListView) mSlView.findViewById(R.id.listview_filter);
		// The starting visibility matches the empty-text state set by the watcher.
		filterview.setVisibility(View.GONE);

		ImageButton btnClear = (ImageButton) mSlView.findViewById(R.id.searchtext_clear);
		btnClear.setVisibility(View.GONE);
		btnClear.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				EditText searchView = (EditText) mSlView.findViewById(R.id.searchtext);
				// Clearing only empties the text; the watcher then restores the original list and
				// hides this button.
				searchView.setText("");
			}
		});

		EditText searchView = (EditText) mSlView.findViewById(R.id.searchtext);
		searchView.addTextChangedListener(new SearchTextWatcher());
	}

	public View getContentView() {
		return mSlView;
	}

	public void setAdapter(ListAdapter adapter) {
		ListView originview = (ListView) mSlView.findViewById(R.id.listview_origin);
		ListView filterview = (ListView) mSlView.findViewById(R.id.listview_filter);

		originview.setAdapter(adapter);
		// Both lists get the same adapter, so filtering it from onSearchChanged changes what the
		// visible filter list shows.
		filterview.setAdapter(adapter);
	}

	public void setOnItemClickListener(OnOneItemClickListenter l) {
		ListView originview = (ListView) mSlView.findViewById(R.id.listview_origin);
		ListView filterview = (ListView) mSlView.findViewById(R.id.listview_filter);

		originview.setOnItemClickListener(l);
		filterview.setOnItemClickListener(l);
	}

	public void setListEvent(ISearchListEvent listevent) {
		mListEvent = listevent;
	}

	public void setSearchHint(String strHint) {
		EditText searchView = (EditText) mSlView.findViewById(R.id.searchtext);
		searchView.setHint(strHint);
	}
	
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// isSearch is true for any non-empty text, including a lone space.
			boolean isSearch = false;
			String filter = s.toString();

			ListView originview = (ListView) mSlView.findViewById(R.id.listview_origin);
			ListView filterview = (ListView) mSlView.findViewById(R.id.listview_filter);
			ImageButton btnClear = (ImageButton) mSlView.findViewById(R.id.searchtext_clear);

			if (filter.isEmpty()) {
				originview.setVisibility(View.VISIBLE);
				filterview.setVisibility(View.GONE);

				btnClear.setVisibility(View.GONE);
			} else {
				originview.setVisibility(View.GONE);
				filterview.setVisibility(View.VISIBLE);

				isSearch = true;
				btnClear.setVisibility(View.VISIBLE);
			}

			// The listener is optional and set after construction, so changes made before
			// setListEvent reach no one.
			if (mListEvent != null) {
				mListEvent.onSearchChanged(isSearch, filter);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}
}
