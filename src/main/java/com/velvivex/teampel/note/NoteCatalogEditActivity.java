/*
 * Lets the user create a child catalog under a parent catalog, or rename an existing one, through
 * the single-line editor of the base save activity. The constructor takes a reference on the
 * parent and, if given, on the edited catalog, and onDestroy releases both. On save, the trimmed
 * text is checked against every sibling's name. A clash shows an error dialog. Otherwise the
 * catalog is created if needed, renamed, uploaded, and the screen closes.
 */
package com.velvivex.teampel.note;

import android.os.Bundle;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.editor.EditableSaveActivity;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteCatalog;

public class NoteCatalogEditActivity extends EditableSaveActivity {
	private TeampelNoteCatalog mParent, mCatalog;
	private TeampelAlertDialog mNameExistsErrAlert;

	public NoteCatalogEditActivity(TeampelNoteCatalog parent, TeampelNoteCatalog catalog) {
		// A null catalog means create mode, so the editor starts empty; otherwise it starts with
		// the current name.
		super(catalog == null ? "" : catalog.getName());
		super.setMaxLength(100);
		super.setTextNoNULL(true);
		
		mParent = parent;
		// The parent must be non-null; this reference is balanced by the release in onDestroy.
		mParent.addRef();
		
		mCatalog = catalog;
		if (mCatalog != null)
			mCatalog.addRef();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Under a project-note parent, the same catalogs are labelled folders.
		if (mParent.isProjectNote()) {
			if (null == mCatalog)
				setTitleId(R.string.note_create_folder);
			else
				setTitleId(R.string.note_rename_folder);
			mEditor.setHint(R.string.note_create_folder_placeholder);
		} else {
			if (null == mCatalog)
				setTitleId(R.string.note_create_catalog);
			else
				setTitleId(R.string.note_rename_catalog);
			mEditor.setHint(R.string.note_create_catalog_placeholder);
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		if (mNameExistsErrAlert != null) {
			mNameExistsErrAlert.dismissDialog();
			mNameExistsErrAlert = null;
		}
		if (mCatalog != null) {
			mCatalog.release();
		}
		mParent.release();
	}

	@Override
	public void onFakePreLogout() {
		super.onFakePreLogout();
		if (mNameExistsErrAlert != null) {
			mNameExistsErrAlert.dismissDialog();
			mNameExistsErrAlert = null;
		}
	}

	@Override
	protected void onSaveClicked() {
		String name = mEditor.getText().toString().trim();
		if (name.isEmpty())
			return;
		int count = mParent.getCatalogCount();
		for (int i = 0; i < count; ++i) {
			TeampelNoteCatalog catalog = new TeampelNoteCatalog(mParent.getCatalogByIndex(i));
			// Siblings are matched by native handle, so renaming "Work" to "Work" is not counted
			// as a duplicate of itself.
			if (mCatalog != null && mCatalog.getNative() == catalog.getNative())
				continue;
			String catalogName = catalog.getName();
			// The comparison is exact and case-sensitive, against the trimmed input.
			if (catalogName.equals(name)) {
				//Pop alert dialog if name exists
				if (null == mNameExistsErrAlert) {
					if (mParent.isProjectNote())
						mNameExistsErrAlert = new TeampelAlertDialog(getRealActivity(), R.string.note_folder_error_nameexists, GDialogIds.DIALOG_ID_NOTE_CATALOG_ERROR_NAMEEXISTS);
					else
						mNameExistsErrAlert = new TeampelAlertDialog(getRealActivity(), R.string.note_catalog_error_nameexists, GDialogIds.DIALOG_ID_NOTE_CATALOG_ERROR_NAMEEXISTS);
				}
				mNameExistsErrAlert.showDialog();
				return;
			}
		}
		
		if (null == mCatalog) {
			mCatalog = new TeampelNoteCatalog(mParent.createCatalog());
			// Taking a reference here lets onDestroy release mCatalog the same way in create mode
			// as in rename mode.
			mCatalog.addRef();
		}
		mCatalog.setName(name);
		mCatalog.upload();
		finish();
	}
}
