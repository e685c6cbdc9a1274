/*
 * Collects a folder name in a single-line editor and asks the project file layer to create that
 * folder under a given parent. onSaveClicked checks the network, the name's validity and whether
 * the parent already holds that folder name, then starts the operation and registers this object
 * as the result observer for the returned operation ID. onProjectFileOperationResult ends the
 * wait, showing a toast and closing on error code 0 or an error dialog otherwise. mCompiling and
 * mOpCreateFolder are the shared state: the first blocks a second request while one is pending,
 * and the second is the registration that onDestroy, onFakePreLogout and the result callback each
 * remove.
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
import com.velvivex.teampel.err.ErrDefine;

public class ProjectFileFolderCreateFakeActivity extends EditableSaveActivity implements
		ProjectData.ProjectFileOperationResultObserver
{
	private ProjectData mProject;
	private ProjectFileData mParent;
	/**
	 * True from the moment a create request is issued until its result arrives; onSaveClicked
	 * ignores clicks while it is set, and the result callback ignores results while it is clear.
	 */
	private boolean mCompiling;
	private TeampelAlertDialog mErrAlert;
	/**
	 * Handle returned by AddProjectFileOperatonResultObserver; 0 means no observer is registered,
	 * which the teardown paths check before removing one.
	 */
	private long mOpCreateFolder;

	public ProjectFileFolderCreateFakeActivity(ProjectData project, ProjectFileData parent)
	{
		super("");
		mProject = project;
		mParent = parent;
		super.setMaxLength(256);
		super.setTextNoNULL(true);
		super.setTitleId(R.string.project_createfolder_item);
		mCompiling = false;
		mErrAlert = null;
		mOpCreateFolder = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		if(mErrAlert != null)
		{
			mErrAlert.dismissDialog();
		}

		if(mOpCreateFolder != 0)
		{
			ProjectData.RemoveProjectFileOperationResultObserver (mProject.getProjectID(), mOpCreateFolder);
			mOpCreateFolder = 0;
		}
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dlg;
		switch(id)
		{
		case GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR:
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

		if(mOpCreateFolder != 0)
		{
			ProjectData.RemoveProjectFileOperationResultObserver (mProject.getProjectID(), mOpCreateFolder);
			mOpCreateFolder = 0;
		}
	}

	@Override
	protected void onSaveClicked()
	{
		if(TeampelNetState.isNetConnectedEx(getRealActivity()) && !mCompiling)
		{
			// Trimmed, so a name with surrounding spaces is validated and sent without them, e.g.
			// "  docs " becomes "docs".
			String tmp = mEditor.getText().toString().trim();

			if (!ProjectListData.isFileNameValid(tmp))
			{
				mErrAlert = new TeampelAlertDialog(getRealActivity(), R.string.project_error_filename_invalid, GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR);
				mErrAlert.showDialog();
			} else if(mParent.isFolderNameExist(tmp))
			{
				mErrAlert = new TeampelAlertDialog(getRealActivity(), R.string.project_error_fileres_folderalreadyexist, GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR);
				mErrAlert.showDialog();
			}else
			{
				// Set before the request so a repeated tap cannot start a second one; it is reset
				// below when createFileFolder returns 0, which this code treats as the request not
				// having started.
				mCompiling = true;
				int opID = ProjectListData.createFileFolder(mParent.getZnFile(), tmp);
				if(opID != 0)
				{
					mOpCreateFolder = ProjectData.AddProjectFileOperatonResultObserver(mProject.getProjectID(), opID, this);
					showProgress(R.string.project_file_createfolder_waiting);
				} else
				{
					mCompiling = false;
				}
			}
		}
	}

	@Override
	public void onProjectFileOperationResult(int opID, int opType, final int errorCode)
	{
		// Unregisters first, whatever the outcome, so the observer slot is released even when
		// mCompiling is already false.
		ProjectData.RemoveProjectFileOperationResultObserver(mProject.getProjectID(),mOpCreateFolder);
		mOpCreateFolder = 0;
		if(mCompiling)
		{
			mCompiling = false;
			hideProgress();
			if(errorCode == 0)
			{
				Toast.makeText(getRealActivity(), R.string.project_file_createfolder_ok, Toast.LENGTH_SHORT).show();
				finish();
			} else
			{
				final String strerr;
				ErrDefine err = new ErrDefine(errorCode);
				// 4201: the folder already exists on the server
				if(err.code == ProjectErr.ERR_Prj_Res_FileAlreadyExist)
				{
					strerr = getRealActivity().getResources().getString(R.string.project_error_file_createfolder_alreadyexist);
				}else
				{
					// Other codes are put into the generic add-folder message, with ProjectErr's
					// description of the code filled into the format string.
					strerr = String.format(getRealActivity().getResources().getString(R.string.project_error_addfilefolder),
							ProjectErr.getErrorDescriptionStr(errorCode, getRealActivity()));
				}

				mErrAlert = new TeampelAlertDialog(getRealActivity(), strerr, GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR);
				mErrAlert.showDialog();
			}
		}
	}
}
