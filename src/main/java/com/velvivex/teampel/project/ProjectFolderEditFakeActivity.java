/*
 * Lets the user rename an existing catalog, with the editor pre-filled with its current name. The
 * object is registered as a project list observer from onCreate until onDestroy or
 * onFakePreLogout. onSaveClicked checks the trimmed name against the catalogs under mParentID,
 * then calls editCatalog for mCatalogID and shows progress. onProejctListChanged handles only
 * catalog-edit notifications that arrive while mCompiling is set. It finishes with a toast on
 * result 0 or shows an error dialog otherwise.
 */
package com.velvivex.teampel.project;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.editor.EditableSaveActivity;

public class ProjectFolderEditFakeActivity extends EditableSaveActivity implements ProjectListData.ProjectListChangeObserver
{
	private static final int PRJ_NAME_MAX_LENGTH = 100;
	/**
	 * Parent catalog whose children are searched for a clashing name; the catalog being renamed is
	 * mCatalogID.
	 */
	private int mParentID;
	private int mCatalogID;
	private ProjectListData mProjectList;
	private boolean			mCompiling;
	private TeampelAlertDialog mErrAlert;

	public ProjectFolderEditFakeActivity(int catalogid, String name,int parentid, ProjectListData projectlist)
	{
		super(name);
		mCatalogID = catalogid;
		mParentID = parentid;
		mProjectList = projectlist;
		super.setMaxLength(PRJ_NAME_MAX_LENGTH);
		super.setTextNoNULL(true);
		super.setTitleId(R.string.project_catalog_setnametitle);
		mCompiling = false;
		mErrAlert = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ProjectListData.addProjectListObserver(this);
	}

	@Override
	public void onDestroy()
	{
		if(mErrAlert != null)
		{
			mErrAlert.dismissDialog();
		}
		ProjectListData.removeProjectListObserver(this);
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dlg;
		switch(id)
		{
		case GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR:
			dlg = mErrAlert.onCreateDialog(id, args);
			break;
		default:
			dlg = null;
			break;
		}
		return dlg;
	}

	@Override
	public void onFakePreLogout()
	{
		super.onFakePreLogout();
		if (mErrAlert != null)
		{
			mErrAlert.dismissDialog();
		}
		ProjectListData.removeProjectListObserver(this);
	}

	@Override
	protected void onSaveClicked()
	{
		if(TeampelNetState.isNetConnectedEx(getRealActivity()) && !mCompiling)
		{
			String tmp = mEditor.getText().toString().trim();
			if(mProjectList.catalogExistInList(mParentID, tmp))
			{
			    // Uses the same already-exists message as catalog creation, with the entered name
			    // substituted into it.
			    String strerr = String.format(getRealActivity().getResources().getString(R.string.project_create_folder_alreadyexist), tmp);
			    mErrAlert = new TeampelAlertDialog(getRealActivity(), strerr, GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR);
			    mErrAlert.showDialog();
			}else
			{
				// Set before editCatalog so repeated taps are ignored; cleared again when
				// editCatalog returns false, since no notification is awaited then.
				mCompiling = true;
				if(ProjectListData.editCatalog(tmp, mCatalogID))
				{
					showProgress(R.string.project_catalogsetname_wait);
				}else
				{
					mCompiling = false;
				}
			}
		}
	}

	@Override
	public void onProejctListChanged(int type, int result, int prjID,
			boolean firstquery)
	{
		switch(type)
		{
		// 7: catalog renamed
		case ProjectListData.ProjectListChange_EditCatalog:
			// An edit notification received while this screen has no request pending is ignored.
			if(mCompiling)
			{
				mCompiling = false;
				hideProgress();
				if (result == 0)
				{
					Toast.makeText(getRealActivity(), R.string.project_catalogdsetname_ok, Toast.LENGTH_SHORT).show();
					finish();
				}else
				{
					// The failure text is the edit-catalog message with ProjectErr's description
					// of result inserted.
					String strerr = String.format(getRealActivity().getResources().getString(R.string.project_error_editprjcatalog),
							ProjectErr.getErrorDescriptionStr(result, getRealActivity()));
					mErrAlert = new TeampelAlertDialog(getRealActivity(), strerr, GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR);
				    mErrAlert.showDialog();
				}
			}
			break;
		default:
			break;
		}
	}

}
