/*
 * Edits a project's bulletin text in a multi-line editor limited to 256 characters, pre-filled
 * from the project, with enabled passed to the inherited mEditable flag. Saving sends the editor
 * text through putInBulletin. It then waits for a bulletin notification from the ProjectData
 * observer registered in onCreate. That notification is acted on only while mCompiling is set: it
 * closes the progress, then either finishes with a toast or shows an error dialog.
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

public class ProjectInfoBulletinActivity extends EditableSaveActivity implements ProjectData.ProjectChangeObserver
{
	private static final int PRJ_BULLETIN_MAX_LENGTH = 256;

	private final ProjectData mProjectData;

	private boolean mCompiling;

	private TeampelAlertDialog mErrAlert;

	public ProjectInfoBulletinActivity(final ProjectData data, boolean enabled)
	{
		super(data.getBulletin());
		super.setMaxLength(PRJ_BULLETIN_MAX_LENGTH);
		super.setMultiLine();
		super.setTitleId(R.string.prj_info_bulletin);
		mProjectData = data;
		mCompiling = false;
		mErrAlert = null;
		mEditable = enabled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mProjectData.addProjectObserver(this);
	}

	@Override
	public void onDestroy()
	{
		if(mErrAlert != null)
		{
			mErrAlert.dismissDialog();
		}
		mProjectData.removeProjectObserver(this);
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dlg;
		switch(id)
		{
		case GDialogIds.DIALOG_ID_PROJECT_ERROR:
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
		mProjectData.removeProjectObserver(this);
	}

	@Override
	protected void onSaveClicked()
	{
		if(TeampelNetState.isNetConnectedEx(getRealActivity()) && !mCompiling)
		{
			// Set before the request so further taps are ignored until the bulletin notification
			// arrives.
			mCompiling = true;
			// The text is sent as typed, without trimming.
			mProjectData.putInBulletin(mEditor.getText().toString());
			showProgress(R.string.prj_bulletin_progressing);
		}
	}

	@Override
	public void onProjectChanged(int type, int result, int id, int actiontype, int peerid)
	{
		switch(type)
		{
		// 11: bulletin updated
		case ProjectData.ProjectChange_SetBulletin:
			if(mCompiling)
			{
				mCompiling = false;
				hideProgress();
				if (result == 0)
				{
					Toast.makeText(getRealActivity(), R.string.prj_bulletin_success, Toast.LENGTH_SHORT).show();

					finish();
				}else
				{
					// Error text comes from ProjectErr.getErrorDescription for the result code;
					// the screen stays open on failure, so saving can be tried again.
					mErrAlert = new TeampelAlertDialog(getRealActivity(), ProjectErr.getErrorDescription(result), GDialogIds.DIALOG_ID_PROJECT_ERROR);
				    mErrAlert.showDialog();
				}
			}
			break;
		default:
			break;
		}
	}

}
