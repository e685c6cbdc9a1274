/*
 * Rename screen for a project file or folder. The editor starts with the current name, and saving
 * sends an asynchronous rename request whose result comes back through
 * onProjectFileOperationResult. mCompiling marks a request in flight, and mOpRenameFile holds the
 * observer registration, which is removed when the result arrives, on destroy and on pre-logout.
 * Errors are shown through one alert whose dialog onCreateDialog builds from mErrAlert.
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

public class ProjectFileEditFakeActivity extends EditableSaveActivity
		implements ProjectData.ProjectFileOperationResultObserver {
	private ProjectData mProject = null;
	private ProjectFileData mParent = null;
	private ProjectFileData mFile = null;
	private boolean mCompiling = false;
	private TeampelAlertDialog mErrAlert = null;
	/**
	 * Registration handle from AddProjectFileOperatonResultObserver; 0 means nothing is
	 * registered.
	 */
	private long mOpRenameFile = 0;

	public ProjectFileEditFakeActivity(ProjectData prj,
			ProjectFileData for_file, ProjectFileData parent) {
		super(for_file.getName());
		mProject = prj;
		mParent = parent;
		mFile = for_file;
		// The editor caps the new name at 256 characters.
		super.setMaxLength(256);
		super.setTextNoNULL(true);
		if (for_file.getType() == ProjectFileData.ProjectFileType_File) {
			super.setTitleId(R.string.project_file_rename_title);
		} else {
			super.setTitleId(R.string.project_file_renamefolder_title);
		}
		mCompiling = false;
		mErrAlert = null;
		mOpRenameFile = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		if (mErrAlert != null) {
			mErrAlert.dismissDialog();
		}
		if (mOpRenameFile != 0) {
			ProjectData.RemoveProjectFileOperationResultObserver(
					mProject.getProjectID(), mOpRenameFile);
			mOpRenameFile = 0;
		}
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		switch (id) {
		case GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR:
			// Relies on mErrAlert, which is assigned just before each showDialog call for this ID.
			dlg = mErrAlert.onCreateDialog(id, args);
			break;
		}
		return dlg;
	}

	@Override
	public void onFakePreLogout() {
		super.onFakePreLogout();
		if (mErrAlert != null) {
			mErrAlert.dismissDialog();
		}
		if (mOpRenameFile != 0) {
			ProjectData.RemoveProjectFileOperationResultObserver(
					mProject.getProjectID(), mOpRenameFile);
		}
	}

	@Override
	protected void onSaveClicked() {
		// Does nothing while offline; mCompiling then blocks a second save while a rename is
		// pending.
		if (TeampelNetState.isNetConnectedEx(getRealActivity())) {
			if (mCompiling)
				return;
			String newname = mEditor.getText().toString().trim();
			// An invalid name only raises an alert and leaves mCompiling false, so the user can
			// edit it and try again.
			if (!ProjectListData.isFileNameValid(newname)) {
				mErrAlert = new TeampelAlertDialog(
						getRealActivity(),
						R.string.project_error_filename_invalid,
						GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR);
				mErrAlert.showDialog();
			} else {
				mCompiling = true;
				int opID = ProjectListData
						.renameFile(mFile.getZnFile(), newname);
				// An op ID of 0 means no request was started, so the flag is cleared and neither
				// an observer nor progress is shown.
				if (opID != 0) {
					mOpRenameFile = ProjectData.AddProjectFileOperatonResultObserver(
							mProject.getProjectID(), opID, this);
					int resID = R.string.project_file_rename_waiting;
					if (mFile.getType() == ProjectFileData.ProjectFileType_Folder) {
						resID = R.string.project_file_renamefolder_waiting;
					}
					showProgress(resID);
				} else {
					mCompiling = false;
				}
			}
		}
	}

	@Override
	public void onProjectFileOperationResult(int opID, int opType,
			int zoperr) {
		// The observer is removed before the mCompiling check, so even a result that is ignored
		// ends the registration.
		ProjectData.RemoveProjectFileOperationResultObserver(
				mProject.getProjectID(), mOpRenameFile);
		mOpRenameFile = 0;
		if (!mCompiling) {
			return;
		}
		mCompiling = false;
		mOpRenameFile = 0;
		hideProgress();
		// A zero error means success: a type-specific toast is shown and the screen closes.
		if (zoperr == 0) {
			int resID = R.string.project_file_rename_ok;
			if (mFile.getType() == ProjectFileData.ProjectFileType_Folder) {
				resID = R.string.project_file_renamefolder_ok;
			}
			Toast.makeText(getRealActivity(), resID, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			String strerr;
			if (mFile.getType() == ProjectFileData.ProjectFileType_Folder) {
				// The raw error is parsed by ErrDefine; an already-exists code gets a dedicated
				// message, and any other code is formatted into the generic rename error together
				// with its description.
				ErrDefine err = new ErrDefine(zoperr);
				if (err.code == ProjectErr.ERR_Prj_Res_FileAlreadyExist) {
					strerr = getRealActivity().getResources().getString(
							R.string.project_error_file_renamefolder_alreadyexist);
				} else {
					strerr = String
							.format(getRealActivity().getResources()
									.getString(
											R.string.project_error_renamefilefolder),
									ProjectErr.getErrorDescriptionStr(zoperr,
											getRealActivity()));
				}
			} else {
				ErrDefine err = new ErrDefine(zoperr);
				if (err.code == ProjectErr.ERR_Prj_Res_FileAlreadyExist) {
					strerr = getRealActivity().getResources().getString(
							R.string.project_error_file_renamefile_alreadyexist);
				} else {
					strerr = String.format(getRealActivity().getResources()
							.getString(R.string.project_error_renamefile),
							ProjectErr.getErrorDescriptionStr(zoperr,
									getRealActivity()));
				}
			}
			// The new alert replaces the stored one, so onCreateDialog builds the dialog from this
			// message.
			mErrAlert = new TeampelAlertDialog(getRealActivity(), strerr,
					GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR);
			mErrAlert.showDialog();
		}
	}
}
