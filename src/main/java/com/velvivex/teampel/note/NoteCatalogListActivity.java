/*
 * Shows the note catalogs of a note manager, with a title carrying the total note count, a search
 * button and an add menu whose one entry opens the catalog editor. Either constructor takes a
 * reference on the manager, which onDestroy releases after the list items are detached. The list
 * items are built in onCreate and handed to the search screen, so both screens work on the same
 * item set.
 */
package com.velvivex.teampel.note;

import android.os.Bundle;
import android.view.View;

import com.velvivex.teampel.GPopupAddMenu;
import com.velvivex.teampel.GPopupAddMenu.AddMenuItemInfo;
import com.velvivex.teampel.GPopupAddMenu.OnAddMenuListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNote;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteCatalog;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteManager;
import com.velvivex.teampel.user.TUserWrapper;

import java.util.ArrayList;

public class NoteCatalogListActivity extends TeampelFakeActivity {
	private TeampelNoteManager mNoteMgr;
	private NoteCatalogListItems mItems;
	private GPopupAddMenu mAddMenu;
	
	public NoteCatalogListActivity() {
		// The default constructor looks up the manager for the current user's peer id and wraps
		// the returned native handle.
		long nativeNoteMgr = TeampelNoteWrapper.getNoteManager(1, TUserWrapper.getCurrentUser().getPeerId());
		mNoteMgr = new TeampelNoteManager(nativeNoteMgr);
		mNoteMgr.addRef();
	}
	
	public NoteCatalogListActivity(TeampelNoteManager noteMgr) {
		mNoteMgr = noteMgr;
		mNoteMgr.addRef();
	}
	
	public void updateCatalogListTitle() {
		String format = getResources().getString(R.string.note_personalnote_withnum_format);
		// The total from calcTotalNoteCount is substituted into the localized format string.
		String title = String.format(format, mNoteMgr.calcTotalNoteCount());
		setTitle(title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_with_refresh);
		enableTitleBar();
		showBackButton();
		showSearchButton();
		createAddMenu();
		updateCatalogListTitle();
		
		// onDestroy calls into mItems without a null check, so it relies on onCreate having run
		// first.
		mItems = new NoteCatalogListItems(mNoteMgr);
		mItems.onActivityCreate(this);
		
	}
	
	public void onDestroy() {
		if (mAddMenu != null) {
			mAddMenu.dismissMenu();
			mAddMenu = null;
		}
		
		// The items are detached while the manager is still referenced; only then is the manager
		// released and cleared.
		mItems.onActivityDestroy(this);
		mNoteMgr.release();
		mNoteMgr = null;
		
		super.onDestroy();
	}
	
	public void onFakePreLogout() {
		super.onFakePreLogout();
		if (mAddMenu != null) {
			mAddMenu.dismissMenu();
			mAddMenu = null;
		}
	}
	
	@Override
	protected void onSearchClicked() {
		// The search screen receives this activity's mItems rather than building its own.
		NoteCatalogListSearchActivity activity = new NoteCatalogListSearchActivity(mItems);
		startFakeActivity(activity);
	}
	
	private void createAddMenu() {
		mAddMenu = new GPopupAddMenu();

		ArrayList<AddMenuItemInfo> mInfoList = new ArrayList<AddMenuItemInfo>();
		// The list holds exactly this one entry, which the listener receives as id 0.
		mInfoList.add(new AddMenuItemInfo(R.drawable.note_create_catalog, R.string.note_create_catalog));

		mAddMenu.createMenuByTitlebar(this, mInfoList, new OnAddMenuListener() {
			public void onPrePopMenu() {
				// The soft keyboard is hidden before the popup opens.
				hideSoftInput();
			}
			public void onClickItem(View view, int id) {
				switch (id) {
				case 0:
					createCatalog();
					break;
				}
			}
			// No entry is ever hidden.
			public boolean isItemHide(int id) {
				return false;
			}
		});
	}
	
	private void createCatalog() {
		// New catalogs always go under the root catalog. The edit activity takes its own reference
		// on this root wrapper and releases it itself.
		long nativeRootCatalog = mNoteMgr.getRootCatalog();
		TeampelNoteCatalog root = new TeampelNoteCatalog(nativeRootCatalog);
		NoteCatalogEditActivity activity = new NoteCatalogEditActivity(root, null);
		startFakeActivity(activity); 
	}
	
	@SuppressWarnings("unused")
	private void createNote() {
		long nativeRootCatalog = mNoteMgr.getRootCatalog();
		TeampelNoteCatalog root = new TeampelNoteCatalog(nativeRootCatalog);
		TeampelNoteCatalog catalog = new TeampelNoteCatalog(root.getCatalogByLocalID(0, true));
		TeampelNote note = new TeampelNote(catalog.createNote());
		note.saveToLocal();
		if (!note.isProjectNote()) {
			note.upload(31);
		}
		NoteEditorActivity activity = new NoteEditorActivity(note, false);
		startFakeActivity(activity);
	}

}
