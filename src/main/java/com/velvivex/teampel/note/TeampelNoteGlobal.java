/*
 * Binds one note manager to one fake screen and reacts to the manager's result callbacks and
 * project messages by closing note editors and note list or search screens whose note or catalog
 * is gone. It also passes note or folder picks on to a NoteListActivity's selector listener. The
 * constructor registers with both sides and adds a manager reference, and destroying the bound
 * screen calls release, which undoes all of it. Editors are found by getNoteEditor, which reads
 * the real activity's fake-screen stack from the top, and
 * finishNoteListActivitiesOfDeletedCatalogs may move the binding to another screen.
 */
package com.velvivex.teampel.note;

import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.note.TeampelNoteWrapper.ITeampelNoteManagerEventHandler;
import com.velvivex.teampel.note.TeampelNoteWrapper.ITeampelNoteSelectorListener;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNote;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteCatalog;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteManager;
import com.velvivex.teampel.project.ProjectListData;

import java.util.ArrayList;

public class TeampelNoteGlobal extends ZFakeActivity.FakeActivityEventHandlerBase implements ITeampelNoteManagerEventHandler {
	/**
	 * Null after release, which also gives back the reference added in the constructor.
	 */
	private TeampelNoteManager mNoteMgr;
	/**
	 * The screen whose destroy event triggers release; finishNoteListActivitiesOfDeletedCatalogs
	 * can rebind it to another screen of the stack.
	 */
	private ZFakeActivity mActivity;
	/**
	 * Dismissed and cleared by release when set.
	 */
	public TeampelAlertDialog mAlert;
	
	/**
	 * The manager reference added here is balanced only by release, and only onFakeActivityDestroy
	 * calls release.
	 */
	public TeampelNoteGlobal (TeampelNoteManager mgr, TeampelFakeActivity activity) {
		mNoteMgr = mgr;
		mNoteMgr.registerEventHandler(this);
		mNoteMgr.addRef();
		mActivity = activity;
		mActivity.registerEventHandler(this);
	}
	
	public TeampelNoteManager getNoteMgr() {
		return mNoteMgr;
	}
	
	private void release() {
		mNoteMgr.unRegisterEventHandler(this);
		mNoteMgr.release();
		mNoteMgr = null;
		mActivity.unRegisterEventHandler(this);
		mActivity = null;
		if (mAlert != null) {
			mAlert.dismissDialog();
			mAlert = null;
		}
	}
	
	/**
	 * Returns null after release, when the bound screen is not a NoteListActivity, or when that
	 * screen has no listener; isSelector relies on this.
	 */
	public ITeampelNoteSelectorListener getSelectorListener() {
		if (mActivity == null) {
			return null;
		}
		if (!(mActivity instanceof NoteListActivity)) {
			return null;
		}
		NoteListActivity activity = (NoteListActivity)mActivity;
		return activity.getSelectorListener();
	}
	
	public boolean isSelector() {
		return getSelectorListener() != null;
	}
	
	public void onSelectNote(TeampelNote note) {
		// only saved, unmodified notes can be selected
		if (note.getID() != 0 && note.getChangedFields() == 0) {
			ITeampelNoteSelectorListener listener = getSelectorListener();
			if (listener != null) {
				listener.onSelectNote(note);
			}
		} else {
			// Unsaved or changed notes always get this error toast, whether or not a selector
			// listener exists.
			Toast.makeText(mActivity.getRealActivity(), R.string.note_quote_error_alreadychanged, Toast.LENGTH_LONG).show();
		}
	}
	
	public void onSelectFolder(TeampelNoteCatalog catalog) {
		ITeampelNoteSelectorListener listener = getSelectorListener();
		if (listener != null) {
			listener.onSelectNoteFolder(catalog);
		}
	}
	
	/**
	 * Closes the bound screen through its real activity's finishFakeActivityWithClearAbove.
	 */
	public void onSelectCancel() {
		mActivity.getRealActivity().finishFakeActivityWithClearAbove(mActivity, true);
	}
	
	@Override
	public void onFakeActivityDestroy(ZFakeActivity fakeActivity) {
		release();
	}
	
	/**
	 * Start-of-operation events like this one need no reaction here.
	 */
	@Override
	public void onBeginLoadFromDB() {
		
	}
	
	@Override
	public void onLoadedFromDB() {
		
	}

	@Override
	public void onQueryCatalogList(int nCmdNo) {
		
	}
	
	@Override
	public void onQueryNoteList(int nCmdNo) {

	}
	
	@Override
	public void onQueryCatalogListResult(int nCmdNo, int nErrCode) {
		// Deleted catalogs are looked for only after a successful catalog refresh.
		if (0 == nErrCode) {
			finishNoteListActivitiesOfDeletedCatalogs();
		}
	}

	@Override
	public void onQueryNoteListResult(int nCmdNo, int nErrCode, boolean hasMore) {
		if (0 == nErrCode) {
			// Takes the editor that getNoteEditor(null) returns, whichever note it shows, and
			// closes it with a toast when that note's state has become 2.
			NoteEditorActivity editor = getNoteEditor(null);
			if (editor != null) {
				TeampelNote note = editor.getNote();
				// 2: deleted state
				if (note.getState() == 2) {
					ZRealActivity act = editor.getRealActivity();
					act.finishFakeActivityWithClearAbove(editor, true);
					Toast.makeText(act, R.string.note_projectmessage_view_deleted, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onSaveNoteToDB(long nNote, boolean bForce) {
				
	}

	@Override
	public void onUploadNote(long nNote, int nCmdNo, boolean bForce, int eEvent) {
		
	}

	@Override
	public void onDeleteNote(long nNote, int nCmdNo) {
		
	}

	@Override
	public void onUploadNoteResult(long nNote, int nCmdNo, boolean bForce, int nErrCode, int eEvent) {
		// The native handle is wrapped so the project flag and the editor match can be checked;
		// error codes other than the two below are ignored.
		TeampelNote note = new TeampelNote(nNote);
		ZRealActivity act = mActivity.getRealActivity();
		
		// catalog no longer exists
		if (nErrCode == TeampelNoteWrapper.ERR_Note_Res_CatalogNotExist) {
			finishNoteListActivitiesOfDeletedCatalogs();
			if (note.isProjectNote()) {
				Toast.makeText(act, R.string.note_projectmessage_viewfolder_deleted, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(act, R.string.note_catalog_error_deleted, Toast.LENGTH_LONG).show();
			}
			
		// note no longer exists
		} else if (nErrCode == TeampelNoteWrapper.ERR_Note_Res_NoteNotExist) {
			// Only an editor showing this very note is closed, matched by native handle in
			// getNoteEditor.
			NoteEditorActivity editor = getNoteEditor(note);
			if (editor != null) {
				act.finishFakeActivityWithClearAbove(editor, true);
				Toast.makeText(act, R.string.note_projectmessage_view_deleted, Toast.LENGTH_LONG).show();
			}	
		}
		
	}

	@Override
	public void onDeleteNoteResult(long nNote, int nCmdNo, int nErrCode) {
		
	}

	@Override
	public void onQueryNote(long nNote, int nCmdNo, int nOption) {
		
	}

	@Override
	public void onQueryNoteResult(long nNote, int nCmdNo, int nOption, int nErrCode) {
		// note no longer exists
		if (nErrCode == TeampelNoteWrapper.ERR_Note_Res_NoteNotExist) {
			// Uses the same match as onUploadNoteResult, but here the editor closes without a
			// toast.
			NoteEditorActivity editor = getNoteEditor(new TeampelNote(nNote));
			if (editor != null) {
				editor.getRealActivity().finishFakeActivityWithClearAbove(editor, true);
			}
		}
	}

	@Override
	public void onUploadImage(long nNote, String strFileMD5) {
	
	}

	@Override
	public void onUploadImageResult(long nNote, String strFileMD5, int nErrCode) {
		
	}

	@Override
	public void onUploadCatalog(long nCatalog, int nCmdNo, boolean bForce, int eEvent) {
		
	}

	@Override
	public void onDeleteCatalog(long nCatalog, int nCmdNo) {
		
	}

	@Override
	public void onUploadCatalogResult(long nCatalog, int nCmdNo, boolean bForce, int nErrCode, int eEvent) {
		
	}

	@Override
	public void onDeleteCatalogResult(long nCatalog, int nCmdNo, int nErrCode) {
		
	}

	@Override
	public void onProjectNoteMsg(long nNote, int eEvent, int nChanged) {
		// 501: project note deleted
		if (eEvent == ProjectListData.ProjectEvent_DeleteNote) {
			NoteEditorActivity editor = getNoteEditor(new TeampelNote(nNote));
			if (editor != null) {
				ZRealActivity act = editor.getRealActivity();
				act.finishFakeActivityWithClearAbove(editor, true);
				Toast.makeText(act, R.string.note_projectmessage_view_deleted, Toast.LENGTH_LONG).show();
			}
		} 
	}
	
	@Override
	public void onProjectNoteCatalogMsg(long nCatalog, int eEvent, int nChanged) {
		// 504: project note catalog deleted
		if (eEvent == ProjectListData.ProjectEvent_DeleteNoteCatalog) {
			finishNoteListActivitiesOfDeletedCatalogs();
		}
	}


	/**
	 * Walks the stack from the top while screens are editors, keeping the last one seen, so it
	 * returns the lowest editor in the run at the top. For the stack [list, editorA, editorB] it
	 * returns editorA, and when the top screen is not an editor it returns null. A non-null note
	 * turns a match on a different note into null.
	 */
	private NoteEditorActivity getNoteEditor(TeampelNote note) {
		ArrayList<ZFakeActivity> activities = mActivity.getRealActivity().getFakeActivities();
		NoteEditorActivity ret = null;
		for (int i = activities.size() - 1; i >= 0; i--) {
			ZFakeActivity activity = activities.get(i);
			if (activity instanceof NoteEditorActivity) {
				ret = (NoteEditorActivity)activity;
			} else {
				break;
			}
		}
		if (ret != null) {
			if (note != null && note.getNative() != ret.getNote().getNative()) {
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * Looks only at the bound screen and the screens above it. When the editor from
	 * getNoteEditor(null) holds an unsaved note (ID 0), every list or search screen there whose
	 * catalog state is 2 is finished silently, top first, and the editor stays open. Otherwise the
	 * lowest list screen with a deleted catalog gets a toast and is closed with
	 * finishFakeActivityWithClearAbove.
	 */
	private void finishNoteListActivitiesOfDeletedCatalogs() {
		NoteEditorActivity editor = getNoteEditor(null);
		ArrayList<ZFakeActivity> allActivities = mActivity.getRealActivity().getFakeActivities();
		ArrayList<ZFakeActivity> activities = new ArrayList<ZFakeActivity>();
		int index = allActivities.indexOf(mActivity);
		for (int i = index; i < allActivities.size(); i++) {
			activities.add(allActivities.get(i));
		}
		if (editor != null && editor.getNote().getID() == 0) {
			for (int i = activities.size() - 1; i >= 0; i--) {
				ZFakeActivity activity = activities.get(i);
				
				if (activity instanceof NoteListActivity) {
					NoteListActivity list = (NoteListActivity)activity;
					if (list.getCatalog().getState() == 2) {
						activities.remove(i);
						// Unregistering before list.finish() keeps that screen's destroy from
						// calling release; the handler moves to the first screen left in the
						// range, and that screen's destroy releases later.
						if (list == mActivity) {
							mActivity.unRegisterEventHandler(this);
							mActivity = activities.get(0);
							mActivity.registerEventHandler(this);
						}
						list.finish();
					}
				} else if (activity instanceof NoteListSearchActivity) {
					NoteListSearchActivity search = (NoteListSearchActivity)activity;
					if (search.getCatalog().getState() == 2) {
						activities.remove(i);
						search.finish();
					}
				}
			}
		} else {
			// Walks upward from the bound screen and stops after closing the first list screen
			// with a deleted catalog.
			for (int i = 0; i < activities.size(); i++) {
				ZFakeActivity activity = activities.get(i);
				if (activity instanceof NoteListActivity) {
					NoteListActivity list = (NoteListActivity)activity;
					TeampelNoteCatalog catalog = list.getCatalog();
					if (catalog.getState() == 2) {
						ZRealActivity act = list.getRealActivity();
						if (catalog.isProjectNote()) {
							Toast.makeText(act, R.string.note_projectmessage_viewfolder_deleted, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(act, R.string.note_catalog_error_deleted, Toast.LENGTH_LONG).show();
						}
						act.finishFakeActivityWithClearAbove(list, true);
						break;
					}
				}
			}	
		}
	}

}
