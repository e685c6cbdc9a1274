/*
 * Shows the notes of one catalog, picked by catalog object, project ID, or project and catalog
 * IDs, and leaves the list itself to NoteListItems. onCreate builds a TeampelNoteGlobal when none
 * was injected. In selector mode it shows a cancel button instead of the add menu. The add menu
 * creates a note in the current catalog or opens a folder editor, and search opens a search page
 * over the same items.
 */
package com.velvivex.teampel.note;

import android.os.Bundle;
import android.view.View;

import com.velvivex.teampel.GPopupAddMenu;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;

import java.util.ArrayList;

public class NoteListActivity extends TeampelFakeActivity
{
	/**
	 * Holds the catalog and manager and drives the list; it receives this page's create and
	 * destroy calls.
	 */
	private NoteListItems mItems;
	
	private GPopupAddMenu mAddMenu;
	
	private TeampelNoteGlobal mGlobal;
	private TeampelNoteWrapper.ITeampelNoteSelectorListener mSelectorListener;
	
	public NoteListActivity(TeampelNoteWrapper.TeampelNoteCatalog catalog) {
		mItems = new NoteListItems(catalog);
	}
	
	public NoteListActivity(int projectID) {
		mItems = NoteListItems.itemsWithProjectID(projectID);
	}
	
	public NoteListActivity(int projectID, int catalogID) {
		mItems = NoteListItems.itemsWithID(projectID, catalogID);
	}

	public TeampelNoteWrapper.TeampelNoteCatalog getCatalog() {
		return mItems.getCatalog();
	}

	public TeampelNoteGlobal getGlobal() {
		return mGlobal;
	}

	public void setGlobal(TeampelNoteGlobal mGlobal) {
		this.mGlobal = mGlobal;
	}

	public void setSelectorListener(TeampelNoteWrapper.ITeampelNoteSelectorListener listener) {
		mSelectorListener = listener;
	}

	public TeampelNoteWrapper.ITeampelNoteSelectorListener getSelectorListener() {
		return mSelectorListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list_with_refresh);
		
		// A global injected through setGlobal is kept; otherwise one is built on the items' note
		// manager.
		if (mGlobal == null) {
			mGlobal = new TeampelNoteGlobal(mItems.getNoteMgr(), this);
		}
		
		enableTitleBar();
		showBackButton();
		showSearchButton();

		if (mGlobal.isSelector()) {
			showCustomButton(R.string.cancel);
		}
		else {
			createAddMenu();
		}

		mItems.onActivityCreate(this);
	}
	
	@Override
	public void onDestroy() 
	{
		if (mAddMenu != null)
		{
			mAddMenu.dismissMenu();
			mAddMenu = null;
		}

		mItems.onActivityDestroy(this);
		super.onDestroy();
	}
	
	@Override 
	public void onFakePreLogout() 
	{
		if (mAddMenu != null)
		{
			mAddMenu.dismissMenu();
			mAddMenu = null;
		}
		
		super.onFakePreLogout();
	}
	
	/**
	 * Project notes show a total-count title at the root catalog and the catalog name below it.
	 * Other notes show a fixed title for the default catalog and the catalog name otherwise.
	 */
	public void updateNoteListTitle() 
	{
		if (mItems.getNoteMgr().isProjectNote()) {
			if (mItems.getCatalog().isRoot()) {
				String titlefmt = getResources().getString(R.string.note_projectnote_withnum_format); 
				String title = String.format(titlefmt, mItems.getNoteMgr().calcTotalNoteCount());
				setTitle(title);
			}else {
				setTitle(mItems.getCatalog().getName());
			}
		}else {
			if (mItems.getCatalog().isDefault()) {
				setTitleId(R.string.note_defaultcatalog);
			}else {
				setTitle(mItems.getCatalog().getName());
			}
		}
	}

	public void viewNote(int noteID) {
		mItems.viewNote(noteID);
	}

	@Override protected void onSearchClicked() 
	{
		NoteListSearchActivity search = new NoteListSearchActivity(mItems);
		startFakeActivity(search);
	}
	
	@Override 
	protected void onCustomClicked() 
	{
		if (mGlobal.isSelector()) {
			mGlobal.onSelectCancel();
		}
	}

	
	/**
	 * Click positions 0 and 1 follow the item list order; isItemHide hides the folder item unless
	 * the notes are project notes.
	 */
	private void createAddMenu()
	{
		mAddMenu = new GPopupAddMenu();
		
		ArrayList<GPopupAddMenu.AddMenuItemInfo> items = new ArrayList<GPopupAddMenu.AddMenuItemInfo>();
		items.add(new GPopupAddMenu.AddMenuItemInfo(R.drawable.note, R.string.note_create_note));
		items.add(new GPopupAddMenu.AddMenuItemInfo(R.drawable.note_dropmenu_folder, R.string.note_create_folder));
		mAddMenu.createMenuByTitlebar(this, items, new GPopupAddMenu.OnAddMenuListener()
		{
			@Override
			public void onPrePopMenu() {
				hideSoftInput();
			}
			
			@Override
			public void onClickItem(View itemView, int position) 
			{
				switch (position) {
				case 0:
					createNote();
					break;
				case 1:
					createFolder();
					break;
				}
			}
			
			@Override
			public boolean isItemHide(int position) 
			{
				boolean hide = false;
				
				switch (position) {
				case 0:
					break;
				case 1:
					// 只有项目笔记可以创建文件夹
					if (mItems.getNoteMgr().isProjectNote() == false) {
						hide = true;
					}
					break;
				}
				
				return hide;
			}
		});
	}
	
	/**
	 * The new native note is saved locally first. A non-project note in a catalog with an ID of 0
	 * or more is uploaded at once, and the note is then handed to mItems.viewNote.
	 */
	private void createNote()
	{
		TeampelNoteWrapper.TeampelNoteCatalog catalog = mItems.getCatalog();
		
		long nativeCatalog = catalog.createNote();
		TeampelNoteWrapper.TeampelNote note = new TeampelNoteWrapper.TeampelNote(nativeCatalog);
		note.saveToLocal();
		
		if (note.isProjectNote() == false && catalog.getID() >= 0) {
			note.upload(0);
		}
		
		mItems.viewNote(note, false);
	}
	
	/**
	 * Does nothing when the network check fails.
	 */
	private void createFolder() 
	{
		if (TeampelNetState.isNetConnectedEx(getRealActivity())) 
		{
			NoteCatalogEditActivity editor = new NoteCatalogEditActivity(mItems.getCatalog(), null);
			startFakeActivity(editor);
		}
	}
}
