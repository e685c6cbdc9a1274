/*
 * Handles a long press on a project or a catalog (folder) in a project list by showing a menu
 * fragment and running the chosen action: move through a folder-picker tree, copy by opening a
 * project-create screen, rename by opening a folder-edit screen, or delete after a confirmation
 * alert. Moves and deletes are requested from ProjectListData; when a request is accepted, a flag
 * is set and a progress dialog is shown. The matching on…Result callback later clears that flag,
 * hides the progress dialog and shows a toast or an error alert. The outer object holds the shared
 * state: open menus, the active move handler, the alerts and the progress dialog. The host calls
 * onFakeActivityCreateDialog to build alert dialogs by id, and the two teardown hooks to close
 * what is still showing.
 */
package com.velvivex.teampel.project;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFolderSelector;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;

public class ProjectItemLongClickEvent
{
	/**
	 * Menu for one project; it holds the owning event object and the project id that the chosen
	 * item acts on.
	 */
	public static class ProjectMenuDialogFragment extends DialogFragment
	{
		private ProjectItemLongClickEvent mOwner;
		private int mProjectID;
		/**
		 * Used when the framework re-creates the fragment; mOwner then stays null, which onCreate
		 * detects.
		 */
		public ProjectMenuDialogFragment()
		{
		}

		ProjectMenuDialogFragment(ProjectItemLongClickEvent owner, int projectid)
		{
			mOwner = owner;
			mProjectID = projectid;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// A menu restored with a re-created activity has lost its list, so it closes.
			if (mOwner == null) {
				setShowsDialog(false);
				dismissAllowingStateLoss();
			}
		}

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState)
	    {
	        // Dereferences mOwner, so this relies on onCreate having turned off dialog display for
	        // a restored fragment.
	        AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.mActivity.getView().getContext());
	        builder.setTitle(mOwner.mActivity.getTitle());
	        // The item list depends on the create permission: with it, index 0 moves and index 1
	        // copies; without it, only index 0 (move) does anything.
	        if(ProjectListActivity.isCanCreateProject()) {
		        builder.setItems(R.array.project_project_list_menu, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                if(which == 0)
		                    mOwner.moveProject(mProjectID);
		                else
				    if(1 == which)
				    	mOwner.copyProject(mProjectID);
		           }
		        });
		    }
		    else
		    {
		        builder.setItems(R.array.project_projectviewer_list_menu, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                if(which == 0)
		                    mOwner.moveProject(mProjectID);
		           }
		        });
		    }
	        return builder.create();
	    }

		@Override
	    public void onDismiss(DialogInterface dialog)
	    {
			// Clears the owner's reference before the normal dismissal, so onFackActivityDestroy
			// does not try to dismiss this menu again.
			mOwner.mProjectMenu = null;
	    	super.onDismiss(dialog);
	    }
	};

	/**
	 * Menu for one catalog: index 0 deletes after confirmation, 1 renames, 2 moves; any other
	 * index does nothing.
	 */
	public static class ProjectCatalogMenuDialogFragment extends DialogFragment
	{
		private ProjectItemLongClickEvent mOwner;
		private int mCatalogID;
		public ProjectCatalogMenuDialogFragment()
		{
		}

		ProjectCatalogMenuDialogFragment(ProjectItemLongClickEvent owner, int catalogid)
		{
			mOwner = owner;
			mCatalogID = catalogid;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// A menu restored with a re-created activity has lost its list, so it closes.
			if (mOwner == null) {
				setShowsDialog(false);
				dismissAllowingStateLoss();
			}
		}

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState)
	    {
	        AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.mActivity.getView().getContext());
	        builder.setTitle(mOwner.mActivity.getTitle());
	        builder.setItems(R.array.project_catalog_list_menu, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                if(which == 0)
	                {
	                	// The OK listener reads the id back from this owner field when pressed, so
	                	// whatever value is stored there at that moment is the catalog that gets
	                	// deleted.
	                	mOwner.mDelCatalogID = mCatalogID;
	                	// Kept on the owner so onFakeActivityCreateDialog can build it for
	                	// DIALOG_ID_PROJECT_CATALOG_QUESTION and the teardown hooks can dismiss
	                	// it.
	                	mOwner.mQuestionDlg = new TeampelAlertDialog(mOwner.mActivity.getRealActivity(), R.string.project_catalog_delete_confirm, 
	                			GDialogIds.DIALOG_ID_PROJECT_CATALOG_QUESTION, TeampelAlertDialog.TADIALOG_BTN_OKCancel,
	                			new TeampelAlertDialog.OnAlertBtnClickListener() {
	    							public void onClickOKBtn(int dialogid) {
	    								mOwner.deleteCatalog(mOwner.mDelCatalogID);
	    							}
	    						});
	                	mOwner.mQuestionDlg.showDialog();
	                }
	                else if(1 == which)
	                	mOwner.renameCatalog(mCatalogID);
	                else if(2 == which)
	                	mOwner.moveCatalog(mCatalogID);
	           }
	        });
	        return builder.create();
	    }

		@Override
	    public void onDismiss(DialogInterface dialog)
	    {
			mOwner.mCatalogMenu = null;
	    	super.onDismiss(dialog);
	    }
	};

	/**
	 * Drives one move through the folder selector. At most one of the two ids is non-zero, and 0
	 * means "not moving this kind"; for example (42, true) gives project 42 and catalog 0.
	 */
	private class MovePrjFolderHandler implements TeampelFolderSelector.ITeampelFolderSelEventHandler
	{
		private TeampelFolderSelector	mFolderSelector;
		private TeampelPrjFolderSelItem	mRootItem;

		private int	mMovingProjectID;
		private int	mMovingCatalogID;

		public MovePrjFolderHandler(int elementid, boolean isproject)
		{
			mMovingProjectID = 0;
			mMovingCatalogID = 0;
			if(isproject)
				mMovingProjectID = elementid;
			else
				mMovingCatalogID = elementid;
		}

		/**
		 * Building the root item (null catalog) loads the whole catalog tree at once, because each
		 * item loads its children in its constructor.
		 */
		public void perform()
		{
			mFolderSelector = new TeampelFolderSelector(this);
			mRootItem = new TeampelPrjFolderSelItem(null);
			mFolderSelector.selectFolder(mRootItem);
		}

		/**
		 * Drops the tree and clears the owner's handler only if it is still this one, so a newer
		 * handler that replaced it stays in place.
		 */
		public void release()
		{
			mRootItem.release();
			mRootItem = null;
			mFolderSelector = null;

			if(mMovePrjFolderHandler == this)
				mMovePrjFolderHandler = null;
		}

		/**
		 * A null item means the picker was cancelled. Otherwise the checks run in order: network,
		 * target exists, then for a catalog move: source exists, target is not the source, target
		 * is not inside the source, and no name clash in the target. Only then is the move
		 * requested.
		 */
		public void onSelectFolderEnd(TeampelFolderSelector selector,
				TeampelFolderSelector.ITeampelFolderSelItem item)
		{
			if(null == item)
				release();
			else
			{
				// Without a network connection the move is dropped with no message.
				if(!TeampelNetState.isNetConnectedEx(mActivity.getRealActivity())) {
					release();
					return;
				}

				TeampelPrjFolderSelItem selItem = (TeampelPrjFolderSelItem)item;
				int selfolder = selItem.getCatalogID();
				// Target 0 is the root and is accepted without a lookup.
				if(0 == selfolder || ProjectListData.catalogExist(selfolder))
				{
					if(0 != mMovingCatalogID)
					{
						if(!ProjectListData.catalogExist(mMovingCatalogID))
						{
							release();
							mErrAlert = new TeampelAlertDialog(mActivity.getRealActivity(), R.string.project_catalogmove_err_nocatalog,
									GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR);
							mErrAlert.showDialog();
							return;
						}
						else if(mMovingCatalogID == selfolder)
						{
							release();
							mErrAlert = new TeampelAlertDialog(mActivity.getRealActivity(), R.string.project_catalogmove_err_targetself,
									GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR);
							mErrAlert.showDialog();
							return;
						}
						else if(mProjectList.checkTargetIsSourceChild(selfolder, mMovingCatalogID))
						{
							release();
							mErrAlert = new TeampelAlertDialog(mActivity.getRealActivity(), R.string.project_catalogmove_err_targetissourcechild,
									GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR);
							mErrAlert.showDialog();
							return;
						}
						else if(mProjectList.isCatalogExist(selfolder, mMovingCatalogID))
						{
							release();
							mErrAlert = new TeampelAlertDialog(mActivity.getRealActivity(), R.string.project_catalogmove_err_targetname,
									GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR);
							mErrAlert.showDialog();
							return;
						}
						else if(ProjectListData.movetoCatalog(mMovingCatalogID, selfolder))
						{
							// The flag lets onMoveCatalogResult recognise its own result; the
							// progress dialog stays up until that callback runs.
							mMovetoCatalogCompiling = true;
							showProgress(R.string.project_catalogmove_wait);
						}
					}
					else if(0 != mMovingProjectID)
					{
						if(null == ProjectListData.getProjectFromID(mMovingProjectID))
						{
							release();
							mErrAlert = new TeampelAlertDialog(mActivity.getRealActivity(), R.string.project_catalogmove_err_noproject,
									GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR);
							mErrAlert.showDialog();
							return;
						}
						else if(ProjectListData.setCatalog(mMovingProjectID, selfolder))
						{
							mSetCatalogCompiling = true;
							showProgress(R.string.project_catalogmove_wait);
						}
					}

					// Runs whether or not the request was accepted; when ProjectListData returns
					// false, no progress or error is shown.
					release();
				}
				else
				{
					release();
					mErrAlert = new TeampelAlertDialog(mActivity.getRealActivity(), R.string.project_catalogmove_err_notarget,
							GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR);
					mErrAlert.showDialog();
				}
			}
		}

		/**
		 * Filters the picker: a moving catalog cannot target itself, its current parent or any of
		 * its descendants; a moving project cannot target its current parent. With both ids 0,
		 * every folder is selectable.
		 */
		public boolean isSelectable(TeampelPrjFolderSelItem item)
		{
			if(0 != mMovingCatalogID)
			{
				int selfolder = item.getCatalogID();
				if(mMovingCatalogID == selfolder ||
						mProjectList.targetIsCatalogParent(selfolder, mMovingCatalogID) ||
						mProjectList.checkTargetIsSourceChild(selfolder, mMovingCatalogID))
					return false;
			}
			else if(0 != mMovingProjectID)
			{
				int selfolder = item.getCatalogID();
				if(mProjectList.targetIsProjectParent(selfolder, mMovingProjectID))
					return false;
			}

			return true;
		}
	};

	/**
	 * One node of the picker tree; a null catalog marks the root, whose catalog id reads as 0.
	 */
	private class TeampelPrjFolderSelItem implements TeampelFolderSelector.ITeampelFolderSelItem
	{
		private ProjectCatalogData     mCatalog;
		private ArrayList<TeampelPrjFolderSelItem> mItems;

		public TeampelPrjFolderSelItem(ProjectCatalogData catalog)
		{
			mItems = new ArrayList<TeampelPrjFolderSelItem>();
			mCatalog = catalog;
			// Recursive: each new node builds its child nodes, so construction walks the whole
			// subtree.
			loadSubItems();
		}

		public int getCatalogID()
		{
			return mCatalog == null ? 0 : mCatalog.getCatalogID();
		}

		/**
		 * Recursively releases the child nodes before clearing this node's list.
		 */
		public void release()
		{
			mCatalog = null;
			for(int i = 0; i < mItems.size(); i++)
				mItems.get(i).release();
			mItems.clear();
		}

		@Override
		public int getIconResource()
		{
			return 0;
		}

		@Override
		public String getName()
		{
			// The root has no name string and shows R.string.project_catalog_sel instead; other
			// nodes show the catalog's name and return 0 as the name resource.
			return mCatalog != null ? mCatalog.getName() : null;
		}

		@Override
		public int getNameResource()
		{
			return  mCatalog == null ? R.string.project_catalog_sel : 0;
		}

		@Override
		public int getSubItemCount()
		{
			return mItems.size();
		}

		@Override
		public TeampelFolderSelector.ITeampelFolderSelItem getSubItem(int index)
		{
			return mItems.get(index);
		}

		@Override
		public boolean isItemSelectable()
		{
			// Reads the owner's current handler, which moveProject and moveCatalog assign before
			// perform() builds the tree.
			return mMovePrjFolderHandler.isSelectable(this);
		}

		private void loadSubItems()
		{
			// The root node lists the catalogs whose parent id is 0.
			int parentid = (null == mCatalog) ? 0 : mCatalog.getCatalogID();
			for(int i = 0; i < mProjectList.getCatalogElementCount(parentid); i++)
			{
				ProjectCatalogData catalog = mProjectList.getCatalogElement(i, parentid);
				TeampelPrjFolderSelItem item = new TeampelPrjFolderSelItem(catalog);
				mItems.add(item);
			}
		}
	};

	private ProjectListData	mProjectList;
	private ProjectMenuDialogFragment mProjectMenu;
	private ProjectCatalogMenuDialogFragment mCatalogMenu;

	private MovePrjFolderHandler	mMovePrjFolderHandler;

    /**
     * A single field shared by every error path; each new error replaces the alert that
     * onFakeActivityCreateDialog builds.
     */
    private TeampelAlertDialog mErrAlert = null;
	private int    mCurCatalogID = 0;

	private ZFakeActivity mActivity;

	/**
	 * Non-null only while a move or delete is in flight; hideProgress resets it.
	 */
	protected ProgressDialog mProgress;

	/**
	 * Each flag marks one kind of request in flight. It is set when ProjectListData accepts the
	 * request and cleared by the matching result callback, which ignores results while its flag is
	 * false.
	 */
	private boolean mMovetoCatalogCompiling;
	private boolean mDelCatalogCompiling;
	private boolean mSetCatalogCompiling;

    private TeampelAlertDialog mQuestionDlg = null;
    /**
     * Catalog chosen for deletion, read by the confirmation's OK listener.
     */
    private int 	mDelCatalogID;

	/**
	 * curcatalogid is used here only to pass on to the rename screen.
	 */
	public ProjectItemLongClickEvent(ZFakeActivity activity,
			ProjectListData projectlist, int curcatalogid)
	{
		mActivity = activity;
		mProjectList = projectlist;
		mCurCatalogID = curcatalogid;
	}

	/**
	 * Closes the progress dialog, the alerts and any open menu; the menu fields are cleared even
	 * when no dismissal was possible.
	 */
	public void onFackActivityDestroy()
	{
        hideProgress();		
        if(null != mErrAlert)
        	mErrAlert.dismissDialog();
        if(null != mQuestionDlg)
        	mQuestionDlg.dismissDialog();

		if(mCatalogMenu != null)
		{
			// A menu that the activity's teardown already removed has no manager to leave.
			if(mCatalogMenu.getFragmentManager() != null)
				mCatalogMenu.dismiss();
			mCatalogMenu = null;
		}

		if(mProjectMenu != null)
		{
			// A menu that the activity's teardown already removed has no manager to leave.
			if(mProjectMenu.getFragmentManager() != null)
				mProjectMenu.dismiss();
			mProjectMenu = null;
		}
	}

	/**
	 * Before logout only the alerts are closed; the progress dialog and the menus are left as they
	 * are.
	 */
	public void onFackActivityPreLogout()
	{
        if(null != mErrAlert)
        	mErrAlert.dismissDialog();
        if(null != mQuestionDlg)
        	mQuestionDlg.dismissDialog();
	}

	public void onLongClickProject(int projectid)
	{
		mProjectMenu = new ProjectMenuDialogFragment(ProjectItemLongClickEvent.this, projectid);
		// The tag identifies the menu within the real activity's fragment manager.
		mProjectMenu.show(mActivity.getRealActivity().getFragmentManager(), "project.projectlist.menu");
	}

	public void onLongClickCatalog(int catalogid)
	{
		mCatalogMenu = new ProjectCatalogMenuDialogFragment(ProjectItemLongClickEvent.this, catalogid);
		mCatalogMenu.show(mActivity.getRealActivity().getFragmentManager(), "project.cataloglist.menu");
	}

	void moveProject(int projectid)
	{
		mMovePrjFolderHandler = new MovePrjFolderHandler(projectid, true);
		mMovePrjFolderHandler.perform();
	}

	/**
	 * Opens a create screen prefilled from the source project, in the same catalog, with the copy
	 * prefix added to the name. Names over 100 characters are cut to their first 99. All members
	 * other than the current user are preselected; if there are none, no default users are set.
	 */
	void copyProject(int projectid)
	{
		if(ProjectListActivity.isCanCreateProject()) {
			ProjectData project = ProjectListData.getProjectFromID(projectid);
			if(null != project) {
				String name = project.getName();
				name = mActivity.getView().getContext().getString(R.string.project_copy_name) + name;
				if(name.length() > 100)
					name = name.substring(0, 99);
				ProjectCreateFakeActivity activity = new ProjectCreateFakeActivity(project.getCatalogID(), name);

				ArrayList<ProjectMemberData> members = project.getMembers();
				ArrayList<TeampelUser> users = new ArrayList<TeampelUser>();
				for(int i = 0;i < members.size(); i++) {
					ProjectMemberData data = members.get(i);
					TeampelUser user = data.user();
					if(!user.isSelf())
						users.add(user);
				}
				if(users.size() > 0)
					activity.setDefaultUser(users);
				mActivity.getRealActivity().startFakeActivity(activity);
			}
		}
	}

	/**
	 * Returns null for ids it does not own. Each error or question path assigns its alert field
	 * just before calling showDialog, so the field is set when this runs.
	 */
	public Dialog onFakeActivityCreateDialog(int id, Bundle args)
	{
		Dialog dlg = null;
        switch(id) {
	        case GDialogIds.DIALOG_ID_PROJECT_ERROR:
	        case GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR:
	        	dlg = mErrAlert.onCreateDialog(id, args);
	        	break;
	        case GDialogIds.DIALOG_ID_PROJECT_CATALOG_QUESTION:
	        	dlg = mQuestionDlg.onCreateDialog(id, args);
                break;
        }
		return dlg;
	}

	/**
	 * Ignores the request with no message while a delete is already pending or the network is
	 * down.
	 */
	void deleteCatalog(int catalogid)
	{
		if(mDelCatalogCompiling)
			return;

		if(!TeampelNetState.isNetConnectedEx(mActivity.getRealActivity()))
			return;

        if(ProjectListData.removeCatalog(catalogid))
        {
        	mDelCatalogCompiling = true;
        	showProgress(R.string.project_catalogdel_wait);
        }
	}

	/**
	 * Opens the edit screen only for a catalog whose name is found and not empty.
	 */
	void renameCatalog(int catalogid)
	{
		String name = ProjectListData.getCatalogNameByID(catalogid);
		if(null != name) {
			if(name.length() > 0)
				mActivity.getRealActivity().startFakeActivity(new ProjectFolderEditFakeActivity(
					catalogid, name, mCurCatalogID, mProjectList));
		}
	}

	void moveCatalog(int catalogid)
	{
		mMovePrjFolderHandler = new MovePrjFolderHandler(catalogid, false);
		mMovePrjFolderHandler.perform();
	}

	private void showProgress(int resId) {
		// Both flags are false: the dialog is determinate and cannot be cancelled, so only
		// hideProgress removes it.
		mProgress = ProgressDialog.show(mActivity.getView().getContext(), null, mActivity.getView().getContext().getString(resId), false, false, null);
	}

	private void hideProgress() {
		if(null != mProgress) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	/**
	 * A result of 0 means success and shows a toast; any other code is turned into text by
	 * ProjectErr and placed in the removal error template.
	 */
	public void onDelCatalogResult(int result)
	{
		if(mDelCatalogCompiling)
		{
			mDelCatalogCompiling = false;
			hideProgress();
			
			if(0 == result)
			{
				Toast.makeText(mActivity.getRealActivity(),
						R.string.project_catalogdel_ok, Toast.LENGTH_SHORT).show();
			}
			else
			{
				String strerr = String.format(mActivity.getRealActivity().getResources().getString(R.string.project_error_removeprjcatalog),
						ProjectErr.getErrorDescriptionStr(result, mActivity.getRealActivity()));
				mErrAlert = new TeampelAlertDialog(mActivity.getRealActivity(), strerr, 
						GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR);
				mErrAlert.showDialog();
			}
		}
	}

	/**
	 * Same pattern for a catalog move, keyed on mMovetoCatalogCompiling.
	 */
	public void onMoveCatalogResult(int result)
	{
		if(mMovetoCatalogCompiling)
		{
			mMovetoCatalogCompiling = false;
			hideProgress();
			
			if(0 == result)
			{
				Toast.makeText(mActivity.getRealActivity(),
						R.string.project_catalogmove_ok, Toast.LENGTH_SHORT).show();
			}
			else
			{
				String strerr = String.format(mActivity.getRealActivity().getResources().getString(R.string.project_error_moveprjcatalog),
						ProjectErr.getErrorDescriptionStr(result, mActivity.getRealActivity()));
				mErrAlert = new TeampelAlertDialog(mActivity.getRealActivity(), strerr, 
						GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR);
				mErrAlert.showDialog();
			}
		}
	}

	/**
	 * Same pattern for a project move, which ProjectListData.setCatalog started.
	 */
	public void onSetCatalogResult(int result)
	{
		if(mSetCatalogCompiling)
		{
			mSetCatalogCompiling = false;
			hideProgress();
			
			if(0 == result)
			{
				Toast.makeText(mActivity.getRealActivity(),
						R.string.project_move_ok, Toast.LENGTH_SHORT).show();
			}
			else
			{
				String strerr = String.format(mActivity.getRealActivity().getResources().getString(R.string.project_error_moveproject),
						ProjectErr.getErrorDescriptionStr(result, mActivity.getRealActivity()));
				mErrAlert = new TeampelAlertDialog(mActivity.getRealActivity(), strerr, 
						GDialogIds.DIALOG_ID_PROJECT_CATALOG_ERROR);
				mErrAlert.showDialog();
			}
		}
	}
}
