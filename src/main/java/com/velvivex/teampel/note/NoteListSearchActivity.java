/*
 * A search screen that shares a NoteListItems object with a note list: the items are told when
 * this screen is created and destroyed, and it supplies the catalog and note manager.
 */
package com.velvivex.teampel.note;

import android.os.Bundle;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteCatalog;

public class NoteListSearchActivity extends TeampelFakeSearchActivity {

	NoteListItems mItems;
	public NoteListSearchActivity(NoteListItems items) {
		mItems = items;
	}
	
	public TeampelNoteCatalog getCatalog() {
		return mItems.getCatalog();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mItems.onSearchActivityCreate(this);
		
		// Project notes get their own search placeholder, and every other note manager gets the
		// general one.
		if (mItems.getNoteMgr().isProjectNote()) {
			getSearchBar().getSearchView().setHint(R.string.note_search_project_note_placeholder);
		} else {
			getSearchBar().getSearchView().setHint(R.string.note_search_note_placeholder);
		}
	}
	
	@Override
	public void onDestroy() {
		mItems.onSearchActivityDestroy(this);			
		super.onDestroy();
	}
	
}
