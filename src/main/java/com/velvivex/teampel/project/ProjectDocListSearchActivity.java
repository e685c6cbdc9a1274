/*
 * Shows the project documents whose names match the text typed in a search bar, drawn as a list or
 * as thumbnails, and runs file actions on them. Typed text is lowercased and the project's root
 * folder is searched. Matches arrive through onSearchResult into mResult, are sorted by name and
 * are drawn by SearchAdapter. Project and file change callbacks rerun the search, so the results
 * follow creates, deletes, moves and renames. A long press opens FileMenuDialogFragment, whose
 * rows call back into this class; delete and move start server operations whose results return
 * through onProjectFileOperationResult, routed by the mDelCompiling and mMovetoCompiling flags.
 */
package com.velvivex.teampel.project;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeSearchActivity;
import com.velvivex.teampel.TeampelFolderSelector;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.filelist.FileListEvents;
import com.velvivex.teampel.filelist.FileListViewBase;
import com.velvivex.teampel.filelist.PrjFileListWrapper;
import com.velvivex.teampel.filelist.TeampelFileListActivity;
import com.velvivex.teampel.utility.ZFile;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;

public class ProjectDocListSearchActivity extends TeampelFakeSearchActivity implements ProjectFileData.ProjectFileChangeObserver,
		ProjectData.ProjectChangeObserver, ProjectFileData.ISearchResultHandler, ProjectData.ProjectFileOperationResultObserver {

    private SearchAdapter           mAdapter;
    private ListView                mSearchList;
    private String                  mSearchStr;
    /**
     * Current matches. onSearchResult fills it, and it is cleared before each search. The adapter
     * and the click listeners index it by list position.
     */
    private ArrayList<ProjectFileData>    mResult;
    private ProjectData				mProject;
    /**
     * When non-null, the screen is picking a file. Clicks pass the chosen entry to this handler
     * instead of opening it, and the download button and the long-press menu are off.
     */
    private ProjectFileData.ProjectDocSelectHandler mSelectHandler;
    protected ProgressDialog       	mProgress;

    /**
     * Thumbnail cache handed in by the creator. Each native thumbnail handle drawn here is added
     * to it, and it is passed on to folder lists opened from the results.
     */
    private ProjectFileThumbnailCache thumbnails;

	/**
	 * The open long-press menu, or null. The fragment's onDismiss and this screen's onDestroy both
	 * clear it.
	 */
	private FileMenuDialogFragment	mCatalogMenu;
    private TeampelAlertDialog		mErrAlert = null;
    private TeampelAlertDialog		mQuestionDlg = null;
    
    /**
     * Handle from AddProjectFileOperatonResultObserver for the pending delete or move. A value of
     * 0 means no observer is registered, which onDestroy checks before removing one.
     */
    private long					mOperationHandler;
    private TeampelFileQuoteHandler	mQuoteHandler;
    
    private MoveFileFolderHandler	mMoveFileFolderHandler;

    private int			            fileViewMode;	// 0, list; 1, thumbnail

	/**
	 * Set while a delete, or a move on the next line, waits for its server result.
	 * onProjectFileOperationResult reads them to choose onDelResult or onMoveResult.
	 */
	private boolean     mDelCompiling;
	private boolean		mMovetoCompiling;
	
	/**
	 * Request code passed to finishActivity in onDestroy, so an activity started for a result with
	 * this code closes together with the search screen.
	 */
	public static final int  SELECT_FILE = 3;

    /**
     * Registers as an observer on both the project and its root folder straight away. onDestroy
     * removes both, so every instance must reach onDestroy to stop receiving change callbacks.
     */
    public ProjectDocListSearchActivity(ProjectData project, int mode, ProjectFileThumbnailCache thcache) {
    	mProject = project;
    	
		mProject.addProjectObserver(this);
		mProject.getRootFolder().addFileObserver(this);

    	mResult = new ArrayList<ProjectFileData>();
    	
    	fileViewMode = mode;
    	thumbnails = thcache;
    }
    
	public void SetProjectDocSelectHandler(ProjectFileData.ProjectDocSelectHandler handler)
	{
		mSelectHandler = handler;
	}

	/**
	 * Only redraws from mResult through the adapter set in onCreate; it does not search again.
	 */
	private void refreshList() {
		ListView listview = mSearchList;
		((BaseAdapter)listview.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new SearchAdapter(getRealActivity());
		
        // The screen's own view is used as the list, so getView must return a ListView here or the
        // cast throws.
        mSearchList = (ListView)getView();
        mSearchList.setAdapter(mAdapter);
        mSearchList.setOnItemClickListener(new SearchListItemClickListener());

	    EditText et = getSearchBar().getSearchView();
	    et.setHint(getRealActivity().getString(R.string.prj_doc_search_placeholder));
	    // Every change to the text starts a new search through SearchTextWatcher.
	    et.addTextChangedListener(new SearchTextWatcher());
    }
	
    @Override
    public void onDestroy()
    {
    	// Closes the progress dialog, alerts and menu this screen may have open, so none of them
    	// outlives the screen.
    	hideProgress();
    	
    	if (mErrAlert != null)
    	{
    		mErrAlert.dismissDialog();
    	}
    	if (mQuestionDlg != null)
    	{
    		mQuestionDlg.dismissDialog();
    	}
    	if (mCatalogMenu != null)
    	{
    		// A menu that the activity's teardown already removed has no manager to leave.
    		if (mCatalogMenu.getFragmentManager() != null)
    			mCatalogMenu.dismiss();
    		mCatalogMenu = null;
    	}
    	// A delete or move that is still waiting is unregistered, so its result never reaches a
    	// destroyed screen.
    	if (mOperationHandler != 0)
    	{
    		ProjectData.RemoveProjectFileOperationResultObserver(mProject.getProjectID(), mOperationHandler);
    		mOperationHandler = 0;
    	}
    	
    	getRealActivity().finishActivity(SELECT_FILE);

    	// Removes the observers added in the constructor before the base teardown runs.
    	mProject.removeProjectObserver(this);
    	mProject.getRootFolder().removeFileObserver(this);
    	super.onDestroy();
    }

    /**
     * Appends and never clears, because callers clear mResult before searching. Array.getLength
     * and Array.get read the Object[] reflectively, and each element must be a ProjectFileData or
     * the cast throws.
     */
    @Override
	public void onSearchResult(Object[] files) {
    	for (int i = 0; i < Array.getLength(files); ++i) {
    		mResult.add((ProjectFileData) Array.get(files, i));
    	}
    }

	/**
	 * Always searches the whole project from its root, with this screen as the result handler. An
	 * empty string starts no search and leaves mResult as the caller left it.
	 */
	private void doSearch(ProjectFileData folder, CharSequence str) {
		String search = str.toString();
		if (!search.isEmpty()) {
			mProject.getRootFolder().search(search, this);
		}
	}

	/**
	 * Full rerun for change callbacks. It clears the results, reloads the root's children with
	 * loadChildren(true), searches with the stored lowercase text and sorts by name with the same
	 * comparator as the text watcher. With no stored text the list is simply emptied and redrawn.
	 */
	public void DoSearch() {
		Utility.OutputDebug("DoSearch");
        //Get all results
        mResult.clear();
        
        if(null != mSearchStr && !mSearchStr.isEmpty())
        {
        	mProject.getRootFolder().loadChildren(true);
            doSearch(mProject.getRootFolder(), mSearchStr);
            //sort
            Collections.sort(mResult, new ProjectFileData.ComparatorFileByName(true));
        }
        refreshList();
	}
	
	/**
	 * A loaded file list and each create, delete, move or rename rerun DoSearch. Other change
	 * types are only logged.
	 */
	@Override
	public void onProjectChanged(int changetype, int errocode,
			int fileid, int actiontype, int peer) {
		Utility.OutputDebug("onProjectChanged, type=" + changetype);

        if(changetype == ProjectData.ProjectChange_FileListLoaded){
            DoSearch();
        }else if(changetype == ProjectData.ProjectChange_CreateFile ||
        		changetype == ProjectData.ProjectChange_DeleteFile ||
        		changetype == ProjectData.ProjectChange_MoveFile ||
        		changetype == ProjectData.ProjectChange_RenameFile){
        	DoSearch();
        }
	}

	/**
	 * Only change type 36 reruns the search; every other type is only logged.
	 */
	@Override
	public void onFileChanged(int changetype, int errorcode, int folderid,
			int fileid, boolean refresh) {
		Utility.OutputDebug("onFileChanged, type=" + changetype);
		if (36 == changetype)
		{
			DoSearch();
		}
	}

	/**
	 * Action of the download button. Outside selection mode it starts the file's download and
	 * opens the file list screen; in selection mode it does nothing.
	 */
	public void OnDownloadFile(ProjectFileData file)
	{
		if (mSelectHandler == null)
		{
			file.download();
	        getRealActivity().startFakeActivity(new TeampelFileListActivity()); 
		}
	}
	
	/**
	 * Outside selection mode, opens the action menu for this file's ID. The menu later looks the
	 * file up again in mResult through GetFileByID.
	 */
	public void OnLongClickFile(ProjectFileData file)
	{
		if (mSelectHandler == null)
		{
			mCatalogMenu = new FileMenuDialogFragment(ProjectDocListSearchActivity.this, file.getFileID());
			mCatalogMenu.show(getRealActivity().getFragmentManager(), "project.filelist.menu");
		}
	}

	/**
	 * Type 0 entries open in ProjectDocInfoActivity, which needs the parent folder, so nothing
	 * opens when findFile cannot find that parent. Other types are entered as folders. In
	 * selection mode both kinds go to the handler instead.
	 */
	public void OnClickFile(ProjectFileData file)
	{
		if (file.getType() == 0)
		{
			if (mSelectHandler != null)
			{
				mSelectHandler.onSelectFile(file);
			}
			else
			{
				ProjectFileData parentfile = mProject.getRootFolder().findFile(file.getParentID());

				if (parentfile != null)
				{
					getRealActivity().startFakeActivity(new ProjectDocInfoActivity(mProject, parentfile, file));
				}
			}		
		}
		else
		{
			if(mSelectHandler != null){
				mSelectHandler.onSelectFile(file);
			}else{
				EnterFolder(file);
			}
		}
	}
	
	/**
	 * Opens a folder list that shares the thumbnail cache. Passing on the select handler keeps
	 * selection mode while browsing inside the folder.
	 */
	public void EnterFolder(ProjectFileData file)
	{
		ProjectDocListActivity filelist = new ProjectDocListActivity(mProject, file, thumbnails);
		if (mSelectHandler != null)
		{
			filelist.SetProjectDocSelectHandler(mSelectHandler);
		}
		getRealActivity().startFakeActivity(filelist);
	}

	/**
	 * Linear scan of the current results only. Returns null for a file that is in the project but
	 * not among the matches, and returns the first entry if an ID appears twice.
	 */
	public ProjectFileData GetFileByID(int fileid)
	{
		int count = mResult.size();
		for (int i = 0; i < count; ++i)
		{
			if (mResult.get(i).getFileID() == fileid)
			{
				return mResult.get(i);
			}
		}
		return null;
	}

	/**
	 * Quotes the file into the project's own chat, with the project ID as a decimal string for the
	 * destination. With no network, or with an ID not found under the root, nothing happens.
	 */
	private void quoteFileToThisPrj(int fileid)
	{
		if (!TeampelNetState.isNetConnectedEx(getRealActivity()))
		{
			return; 
		}
		
		ProjectFileData file = mProject.getRootFolder().getChildByID(fileid, true);
		if (file != null)
		{
			 if (file.getType() == 0)
			 {
				TeampelFileURLHandler handler = TeampelFileURLHandler.getInstance();
				handler.QuotoFile(file, "session.projectchat", Integer.valueOf(file.getProjectID()).toString());
			 }
			 else
			 {
				TeampelFileURLHandler handler = TeampelFileURLHandler.getInstance();
				 handler.QuotoFile(file, "session.projectchat", Integer.valueOf(file.getProjectID()).toString());
			 }
		 }
		
	}
	
	/**
	 * Hands the file to TeampelFileQuoteHandler, which is kept in a field while it runs. No
	 * network, or an unknown file ID, makes this a no-op.
	 */
	private void quoteFileTo(int fileid)
	{
		if (!TeampelNetState.isNetConnectedEx(getRealActivity()))
		{
			return; 
		}
		
		ProjectFileData file = mProject.getRootFolder().getChildByID(fileid, true);
		if (file != null)
		{
			mQuoteHandler = new TeampelFileQuoteHandler(this, file);
			mQuoteHandler.perform();
		}
	}
	/**
	 * Checks the network and the delete rights, then starts the server delete. A positive
	 * operation ID registers this screen for the result, sets mDelCompiling and shows a blocking
	 * progress dialog; any other ID leaves no observer and no progress. Without rights, an error
	 * alert is shown instead.
	 */
	private void deleteFile(int fileid)
	{
		if (!TeampelNetState.isNetConnectedEx(getRealActivity()))
		{
			return; 
		}
		ProjectFileData root = mProject.getRootFolder();
		ProjectFileData file = root.getChildByID(fileid, true);
		if (file != null)
		{
			if (ProjectListData.canDeleteFile(file) == false)
			{
				mErrAlert = new TeampelAlertDialog(getRealActivity(),
				R.string.project_file_delete_oper, 
				GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR);
				mErrAlert.showDialog();
				return;
			}
			int opid = ProjectListData.deleteFile(file.getZnFile());
			if (opid > 0)
			{
				mOperationHandler = ProjectData.AddProjectFileOperatonResultObserver(
						mProject.getProjectID(), opid, this);
				
				mDelCompiling = true;
				
				showProgress(R.string.project_file_delete_waiting);
			}
		}
	}
	
    /**
     * Opens the edit screen for the file, together with its parent folder looked up by ID under
     * the root.
     */
    private void renameFile(int fileid) {
        ProjectFileData root = mProject.getRootFolder();
        ProjectFileData file = root.getChildByID(fileid, true);
        if(file != null) {
            ProjectFileData parent = root.getChildByID(file.getParentID(), true);
            getRealActivity().startFakeActivity(new ProjectFileEditFakeActivity(mProject, file, parent));
        }
    }
	/**
	 * Each call replaces mMoveFileFolderHandler. On release, the handler clears that field itself
	 * only if it is still the current one.
	 */
	private void moveFile(int fileid)
	{
		mMoveFileFolderHandler = new MoveFileFolderHandler(fileid);
		mMoveFileFolderHandler.perform();
	}

	/**
	 * Action menu for one search result. The owner and file ID are set by the package constructor;
	 * the public no-argument constructor is the one the framework uses to re-create the fragment,
	 * which leaves mOwner null.
	 */
	public static class FileMenuDialogFragment extends DialogFragment implements FileListEvents.IForwardFileEventHandler
	{
		private ProjectDocListSearchActivity mOwner;
		private int 			mFileID;
		/**
		 * Maps each shown row to an action code: 0 delete, 1 rename, 2 move, 3 forward file, 4
		 * forward folder, 5 quote to this project, 6 quote elsewhere. At most 6 rows are filled.
		 */
		private int[]			mMenuItems = new int[10];
		
		public FileMenuDialogFragment()
		{
		}

		FileMenuDialogFragment(ProjectDocListSearchActivity owner, int fileid)
		{
			mOwner = owner;
			mFileID = fileid;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// A menu restored with a re-created activity has lost its search results, so it closes.
			if (mOwner == null)
			{
				// Turning off showsDialog keeps onCreateDialog, which reads mOwner, from running
				// for the restored fragment.
				setShowsDialog(false);
				dismissAllowingStateLoss();
			}
		}

		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState)
	    {
	        // Builds the rows in a fixed order and skips delete or rename when the rights check
	        // refuses them. Each row's action code is recorded at the same index in mMenuItems.
	        // Example: rename allowed but delete refused gives rows rename, move, forward, quote
	        // here and quote to, with codes 1, 2, 3 or 4, 5 and 6, so a tap on row 0 reads code 1.
	        AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.mSearchList.getContext());
	        builder.setTitle(mOwner.getTitle());
	        int i = 0;

	        ArrayList<String> items = new ArrayList<String>();
	    	ProjectFileData file = mOwner.GetFileByID(mFileID);
	    	
	        if(ProjectListData.canDeleteFile(file))
	        {
	        	items.add(mOwner.getRealActivity().getResources().getString(R.string.note_menu_delete));
        		mMenuItems[i] = 0;
        		i++;
	        }

	        if (ProjectListData.canRenameFile(file))
	        {
	        	items.add(mOwner.getRealActivity().getResources().getString(R.string.note_menu_rename));
        		mMenuItems[i] = 1;
        		i++;
	        }

	        items.add(mOwner.getRealActivity().getResources().getString(R.string.note_menu_move));
		    mMenuItems[i] = 2;
		    i++;
	        
	        // Type 1 gets the folder forward wording and code 4; every other type gets code 3.
	        switch(file.getType()){
	        case 1:
		        items.add(mOwner.getRealActivity().getResources().getString(R.string.fileinfo_menu_forward_folder));
			    mMenuItems[i] = 4;
	        	break;
	        default:
		        items.add(mOwner.getRealActivity().getResources().getString(R.string.fileinfo_menu_forward));
			    mMenuItems[i] = 3;
		        break;
	        }
	        i++;
	        
	        items.add(mOwner.getResources().getString(R.string.chat_quote_to_current_project));
	        mMenuItems[i] = 5;
	        i++;
	        items.add(mOwner.getResources().getString(R.string.chat_quote_to));
	        mMenuItems[i] = 6;
	        i++;


	        CharSequence[] itemArray = items.toArray(new CharSequence[items.size()]);

	        builder.setItems(itemArray, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
		    		// which is the index of the tapped row; mMenuItems turns it into the action
		    		// code stored when the rows were built.
		    		int itemid = mMenuItems[which];
		    		
		    		if (itemid == 0)
		    		{
		                ProjectFileData root = mOwner.mProject.getRootFolder();

		        		ProjectFileData fromFile = root.getChildByID(mFileID, true);
		    			if(fromFile != null )
		    			{
		    				// The delete target is stored on the owner before the question is
		    				// asked, so the OK callback and the later onDelResult know its ID,
		    				// type and name.
		    				mOwner.mDelFileData = mOwner.new ProjectDelFileData(fromFile.getFileID(), fromFile.getType(), fromFile.getName());
							String tmp = mOwner.getRealActivity().getResources().getString(R.string.project_documents_delete_confirm);
							
							String str = String.format(tmp, fromFile.getName());						
							
							mOwner.mQuestionDlg = new TeampelAlertDialog(mOwner.getRealActivity(), str,
							GDialogIds.DIALOG_ID_PROJECT_FILE_QUESTION, TeampelAlertDialog.TADIALOG_BTN_OKCancel,
							new TeampelAlertDialog.OnAlertBtnClickListener() {
								
								@Override
								public void onClickOKBtn(int dialogid) {
									
									// Only OK deletes; cancel leaves everything as it is.
									if(mOwner.mDelFileData != null)
										mOwner.deleteFile(mOwner.mDelFileData.mFileID);
								}
							});
							mOwner.mQuestionDlg.showDialog();
		    			}
		    		}
	            	else if (1 == itemid)
	            	{
	                    mOwner.renameFile(mFileID);
	            	}
	            	else if (2 == itemid)
	            	{
	                    mOwner.moveFile(mFileID);
	            	}
	            	else if (3 == itemid)
	            	{
	            		// The menu itself is passed as the forward event handler, so the chosen
	            		// destination comes back through onForwardFile. The folder case passes
	            		// true for the first two flags.
	            		FileListViewBase.sForwardFile(mOwner.getRealActivity(), "", false,	false, false, mOwner.mCatalogMenu);
	            	}
	            	else if (4 == itemid)
	            	{
	            		FileListViewBase.sForwardFile(mOwner.getRealActivity(), "", true, true, false, mOwner.mCatalogMenu);
	            	}
	            	else if (5 == itemid)
	            	{
	            		mOwner.quoteFileToThisPrj(mFileID);
	            	}
	            	else if (6 == itemid)
	            	{
	            		mOwner.quoteFileTo(mFileID);
	            	}
	            }
	        });

	        return builder.create();
	    }

		/**
		 * Looks the file up again under the project root. Forwarding into this same project's chat
		 * is refused with a toast; the literal 1 is the value of Toast.LENGTH_LONG. Returns true
		 * only when the forward was passed to PrjFileListWrapper.
		 */
		@Override
		public boolean onForwardFile(String to_ownertype, long to_ownerid,
				String unikey) {
			boolean ret = false;
            ProjectFileData root = mOwner.mProject.getRootFolder();
            ProjectFileData file = root.getChildByID(mFileID, true);
            if(file != null) {
                if(to_ownertype.equals("session.projectchat") && to_ownerid == file.getProjectID()) {
                    Toast.makeText(mOwner.getRealActivity(), R.string.chat_messagebox_err_forward_to_myself, 1).show();
                } else {
                    PrjFileListWrapper.ForwardFile(file.getZnFile(), to_ownertype, to_ownerid);
                    ret = true;
                }
            }
			return ret;
		}
		
	    /**
	     * Clears the owner's reference, so onDestroy does not dismiss a menu that is already gone.
	     * AlertDialog dismisses after a row tap, so this also runs after every action.
	     */
	    public void onDismiss(DialogInterface dialog)
	    {
	        mOwner.mCatalogMenu = null;
	    	super.onDismiss(dialog);
	    }
	}

	/**
	 * The dialog is neither indeterminate nor cancelable, so it stays up until hideProgress closes
	 * it.
	 */
	protected void showProgress(int resId) {
		mProgress = ProgressDialog.show(getView().getContext(), null, getView().getContext().getString(resId),
				false, false, null);
	}

	/**
	 * Does nothing when no dialog is shown, so onDestroy can call it unconditionally.
	 */
	protected void hideProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}


	/**
	 * Removes the observer registered for the operation and resets the handle to 0, then sends the
	 * result to whichever flag is set, with delete checked first. In both handlers a result of 0
	 * means success.
	 */
	@Override
	public void onProjectFileOperationResult(int opid, int optype, int result)
	{
		ProjectData.RemoveProjectFileOperationResultObserver(mProject.getProjectID(), mOperationHandler);
		mOperationHandler = 0;
		
		if (mDelCompiling == true)
		{
			onDelResult(result);
		}
		else if (mMovetoCompiling == true)
		{
			onMoveResult(result);
		}
	}
	
	/**
	 * ID, type and name of the file being deleted or moved; both flows share it. onDelResult and
	 * onMoveResult clear it.
	 */
	private ProjectDelFileData      	mDelFileData;

	/**
	 * A snapshot taken before the operation starts, so messages can still name the file after it
	 * has left the tree.
	 */
	public class ProjectDelFileData
	{
		public int			mFileID;
		public int			mFileType;
		public String		mName;
		
		public ProjectDelFileData(int fileid, int filetype, String name)
		{
			mFileID = fileid;
			mFileType = filetype;
			mName = name;
		}

	}
	
	/**
	 * Reports the delete outcome. Success shows a toast, with folder wording for type 1; failure
	 * shows an alert built from the error text for the result. The stored file data is cleared
	 * even when no delete was pending.
	 */
	private void onDelResult(int result)
	{
		if(mDelCompiling)
		{
			mDelCompiling = false;
			hideProgress();
			
			if (mDelFileData == null)
			{
				return;
			}
			
			if(result ==  0)
			{
				int str = R.string.project_file_delete_ok;
				if (mDelFileData.mFileType == 1)
				{
					str = R.string.project_file_deletefolder_ok;
				}
				Toast.makeText(getRealActivity(), str, Toast.LENGTH_SHORT).show();

			}
			else
			{
				String tmp = getRealActivity().getResources().getString(R.string.project_error_deletefile);
				if (mDelFileData.mFileType == 1)
				{
					tmp = getRealActivity().getResources().getString(R.string.project_error_deletefilefolder);
				}
				// The format string gets the description from ProjectErr as its only argument.
				String strerr = String.format(tmp, ProjectErr.getErrorDescriptionStr(result, getRealActivity())); 
				mErrAlert = new TeampelAlertDialog(getRealActivity(), strerr, 
				GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR);
				mErrAlert.showDialog();
			}
		}
			
		mDelFileData = null;
	}
	
	/**
	 * Reports the move outcome. It uses the file's current name when the file is still found under
	 * the root, and otherwise the name saved before the move. Two error codes get their own
	 * messages, and any other nonzero result shows the generic move error with its description.
	 * The stored data is cleared only when a move was pending.
	 */
	private void onMoveResult(int result)
	{
		if (mMovetoCompiling == true)
		{
			mMovetoCompiling = false;
			hideProgress();
			
			if (mDelFileData != null)
			{
	            ProjectFileData root = mProject.getRootFolder();
	            ProjectFileData file = root.getChildByID(mDelFileData.mFileID, true);
	            
	            String name = mDelFileData.mName;
	            if (file != null)
	            {
	            	name = file.getName();
	            }

				if (result == 0)
				{
					String tmp = getRealActivity().getResources().getString(R.string.project_error_file_moveok);
					String strerr = String.format(tmp,  name); 
					Toast.makeText(getRealActivity(), strerr, Toast.LENGTH_SHORT).show();
				}
				else
				{
					String strerr;
					if (result == ProjectErr.ERR_Prj_Res_FileMoveDestinationEqualSource)
					{
						String tmp = getRealActivity().getResources().getString(R.string.project_error_file_move_destissource);
						strerr = String.format(tmp,  name); 
					}
					else if (result == ProjectErr.ERR_Prj_Res_FileMoveDestinationSubFolderOfSource)
					{
						String tmp = getRealActivity().getResources().getString(R.string.project_error_file_move_destissourcesub);
						strerr = String.format(tmp,  name); 
					}
					else
					{
						strerr = getRealActivity().getResources().getString(R.string.project_error_file_moveerror, 
							name, ProjectErr.getErrorDescriptionStr(result, getRealActivity()));
					}

					mErrAlert = new TeampelAlertDialog(getRealActivity(), strerr, 
					GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR);
					mErrAlert.showDialog();
				}
			}
			
			mDelFileData = null;
		}
	}
	
	/**
	 * Child views of one row. icon is set only for list rows and thumbnailIcon only for thumbnail
	 * rows; thirdparty can be absent from a layout, which is why binding checks it for null.
	 */
	public class ViewHolder {
		LinearLayout main;
		ImageView icon;
		TextView title;
		TextView detail;
		TextView timeinfo;
        ProjectFileThumbnailView thumbnailIcon;
        ImageButton filedown;
        ImageView thirdparty;
	}

    private class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
            // Clears and searches on each change. It stores the lowercased text so later DoSearch
            // reruns use the same string, but unlike DoSearch it does not reload the root's
            // children first.
            mResult.clear();
            
            mSearchStr = s.toString();
            mSearchStr = mSearchStr.toLowerCase();
            if(s.length() > 0){
                doSearch(mProject.getRootFolder(), mSearchStr);
                Collections.sort(mResult, new ProjectFileData.ComparatorFileByName(true));
            }
            refreshList();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
    	
    }

    public class SearchAdapter extends BaseAdapter {
        private LayoutInflater      mInflater;
        private Context             mContext;

        public SearchAdapter(Context c){
            mContext = c;
            mInflater = LayoutInflater.from(c);
        }
        
        /**
         * The row count follows mResult directly, so every change to mResult needs a refreshList
         * call.
         */
        public int getCount() {
            return mResult.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Types follow fileViewMode. The layout a row actually holds is checked through its
         * R.id.id_teampel_fileitem_type tag before reuse, which covers selection mode, where
         * thumbnail mode still draws list rows.
         */
        public int getItemViewType(int position) {
	    if(fileViewMode == 0) return 0;
	    
            return 1;
        }
        
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Row position, stored as the tag of the row and of its download button, so the listener
         * code reads at click time which result was tapped.
         */
        public class DownHolder{
            int position;
        }

        /**
         * Binds one result into a reused or a new row. The list layout (tag 1) is used in list
         * mode and in selection mode, and the thumbnail layout (tag 2) otherwise. A recycled view
         * is reused only when its tag matches; otherwise a new row is inflated.
         */
        @SuppressLint("InflateParams")
		private View createFileItemView(int position, View convertView, ProjectFileData file){
            ViewHolder holder;
            View itemView = null;
            Utility.OutputDebug("*file item " + position + ",name=" + file.getName() + ",viewmode=" + fileViewMode + ",convertView=" + convertView + ",itemView=" + itemView);
            if(fileViewMode == 0 || mSelectHandler != null) {
                // The == compare on Integer holds because Integer.valueOf returns the same cached
                // object for small values such as 1 and 2.
                if (convertView != null && convertView.getTag(R.id.id_teampel_fileitem_type) == Integer.valueOf(1)) {
                    itemView = convertView;
                    holder = (ViewHolder)convertView.getTag(R.id.id_teampel_fileitem_tag_viewholder);
                }else{
                    itemView = mInflater.inflate(R.layout.project_doc_list_item_file, null);

                    holder = new ViewHolder();
                    holder.main = (LinearLayout)itemView.findViewById(R.id.filemain);
                    holder.icon = (ImageView)itemView.findViewById(R.id.icon);
                    holder.title = (TextView)itemView.findViewById(R.id.title);
                    holder.detail = (TextView)itemView.findViewById(R.id.detail);
                    holder.timeinfo = (TextView)itemView.findViewById(R.id.timeinfo);
                    holder.filedown = (ImageButton) itemView.findViewById(R.id.filedown);
                    holder.thirdparty = (ImageView)itemView.findViewById(R.id.thirdparty);

                    itemView.setTag(R.id.id_teampel_fileitem_tag_viewholder, holder);
                    itemView.setTag(R.id.id_teampel_fileitem_type, Integer.valueOf(1));
                }

                holder.icon.setImageResource(ZFile.getFileIcon(file.getName()));
                if(mSelectHandler != null){
                	holder.filedown.setVisibility(View.GONE);
                }else{
                	holder.filedown.setVisibility(View.VISIBLE);
                	holder.filedown.setImageResource(R.drawable.project_file_down);
                }
            }else{
                if (convertView != null && convertView.getTag(R.id.id_teampel_fileitem_type) == Integer.valueOf(2)) {
                    itemView = convertView;
                    holder = (ViewHolder)convertView.getTag(R.id.id_teampel_fileitem_tag_viewholder);
                }else{
                    itemView = mInflater.inflate(R.layout.project_doc_list_item_filethumbnail, null);

                    holder = new ViewHolder();
                    holder.main = (LinearLayout)itemView.findViewById(R.id.thumbnailmain);
                    holder.thumbnailIcon = (ProjectFileThumbnailView)itemView.findViewById(R.id.thumbnailicon);
                    holder.title = (TextView)itemView.findViewById(R.id.thumbnailtitle);
                    holder.detail = (TextView)itemView.findViewById(R.id.thumbnaildetail);
                    holder.timeinfo = (TextView)itemView.findViewById(R.id.thumbnailtimeinfo);
                    holder.filedown = (ImageButton) itemView.findViewById(R.id.thumbnailfiledown);
                    holder.thirdparty = (ImageView)itemView.findViewById(R.id.thirdparty);
                    
                    itemView.setTag(R.id.id_teampel_fileitem_tag_viewholder, holder);
                    itemView.setTag(R.id.id_teampel_fileitem_type, Integer.valueOf(2));
                }

                // A zero handle means no thumbnail is in memory. One stored locally is loaded and
                // read again; one that exists only remotely is requested, and the file icon is
                // shown meanwhile.
                long thumbnail = file.GetThumbnailNativeImage();
                if(thumbnail == 0){
                    if(file.GetIsThumbnailInLocal()) {
                        file.LoadThumbnail();
                        thumbnail = file.GetThumbnailNativeImage();
                    }else if(file.GetHasThumbnail()){
                        file.TryDownloadThumbnail();
                    }
                }
                if(thumbnail != 0) {
                    holder.thumbnailIcon.setGUIImage(thumbnail);
                    // Each thumbnail handle that is shown is registered in the shared cache.
                    thumbnails.AddThumbnail(thumbnail);
                } else {
                    holder.thumbnailIcon.setImageResource(ZFile.getFileIcon(file.getName()));
                }
            }
            Utility.OutputDebug("#file item " + position + ",name=" + file.getName() + ",viewmode=" + fileViewMode + ",convertView=" + convertView + ",itemView=" + itemView);

            if(holder.thirdparty != null) {
                if (file.isThirdParty()) {
                    holder.thirdparty.setVisibility(View.VISIBLE);
                }else{
                	holder.thirdparty.setVisibility(View.GONE);
                }
            }
            holder.title.setText(file.getName());
            
            String detail = String.format("%s %s", file.getFileSizeString(mContext), file.getSenderName());
            holder.detail.setText(detail);
            
            String timeinfo = file.getCreateTimeString(mContext);
            holder.timeinfo.setText(timeinfo);

            // The listeners are recreated on every bind but read the position from the view's
            // DownHolder tag, so a recycled row acts on its current result.
            holder.main.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    DownHolder tmp = (DownHolder)v.getTag();
                    ProjectFileData file = (ProjectFileData)mResult.get(tmp.position);
                    // A file whose parent cannot be found is ignored on tap.
                    ProjectFileData parentfile = mProject.getRootFolder().findFile(file.getParentID());
                    if (parentfile != null)
                    {
                    	OnClickFile(file);
                    }
                }
            });
            
            holder.main.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
                    DownHolder tmp = (DownHolder)v.getTag();
                    ProjectFileData file = (ProjectFileData)mResult.get(tmp.position);
                    OnLongClickFile(file);
					return true;
				}
            	
            });

            holder.filedown.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    DownHolder tmp = (DownHolder)v.getTag();
                    ProjectFileData file = (ProjectFileData)mResult.get(tmp.position);
                    OnDownloadFile(file);
                }
            });
            
            DownHolder tmp = new DownHolder();
            tmp.position = position;
            holder.main.setTag(tmp);
            holder.filedown.setTag(tmp);
            
            return itemView;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ProjectFileData file = (ProjectFileData)mResult.get(position);
            return createFileItemView(position, convertView, file);
        }
    }

    /**
     * Item clicks open ProjectDocInfoActivity for a result of any type, after attaching its parent
     * folder found by ID. When no parent is found, nothing opens.
     */
    public class SearchListItemClickListener extends OnOneItemClickListenter {
        @Override
        public void onOneItemClick(AdapterView<?> parent, View view, int position, long id){
            ProjectFileData file = (ProjectFileData)mResult.get(position);
            ProjectFileData parent_file = mProject.getRootFolder().findFile(file.getParentID());
            if (parent_file != null)
            {
	            file.setParentFolder(parent_file);
	            getRealActivity().startFakeActivity(new ProjectDocInfoActivity(mProject, file.getParentFolder(), file));
            }
        }
    }
    
    /**
     * Node of the folder picker's tree, built eagerly. The constructor walks every type 1 child
     * recursively, so the whole folder tree is copied when the picker opens. The root node shows a
     * string resource instead of a name.
     */
    private class TeampelFileFolderSelItem implements TeampelFolderSelector.ITeampelFolderSelItem
    {
    	private ArrayList<TeampelFileFolderSelItem> mItems;
    	private String					mName;
    	private boolean					mIsRoot;
    	private int						mFileID;
    	
    	public TeampelFileFolderSelItem(ProjectFileData file, boolean root)
    	{
    		mItems = new ArrayList<TeampelFileFolderSelItem>();
    		mFileID = file.getFileID();
    		mIsRoot = root;
    		if (root == false)
    		{
    			mName = file.getName();
    		}
    		
    		loadSubItems(file);
    	}
    	
    	public int	getFileID()
    	{
    		return mFileID;
    	}

		@Override
        public int getIconResource() {
	        return 0;
        }

		@Override
        public String getName() {
			return mIsRoot ? null : mName;
        }

		@Override
        public int getNameResource() {
			return mIsRoot ? R.string.project_file_folder_sel : 0;
        }

		@Override
        public int getSubItemCount() {
	        return mItems.size();
        }

		@Override
        public TeampelFolderSelector.ITeampelFolderSelItem getSubItem(int index) {
	        return mItems.get(index);
        }
		
		/**
		 * Clears the tree depth first, so the copy built by perform can be dropped.
		 */
		public void release()
		{
			for (int i = 0; i < mItems.size(); ++i)
			{
				mItems.get(i).release();
			}
			mItems.clear();
		}
		
		/**
		 * Reads the current move handler, which must still be set while the picker is asking.
		 */
		@Override
        public boolean isItemSelectable() {
			return mMoveFileFolderHandler.isSelectable(this);
        }

		private void loadSubItems(ProjectFileData parent) {
			if (parent.getChildrenCount() > 0) {
				ArrayList<ProjectFileData> childs = parent.getChildren();
				for (int i = 0; i < childs.size(); ++i) {
					ProjectFileData child = childs.get(i);
					if (child.getType() == 1) {
                        TeampelFileFolderSelItem item = new TeampelFileFolderSelItem(child, false);
                        mItems.add(item);
					}
                }
			}
		}
    }

	/**
	 * Runs one move. perform opens the folder picker, isSelectable filters which folders can be
	 * picked, and onSelectFolderEnd starts the server move.
	 */
	private class MoveFileFolderHandler implements TeampelFolderSelector.ITeampelFolderSelEventHandler
	{
    	private int									mFileID;
    	private TeampelFolderSelector				mFolderSelector;
    	private TeampelFileFolderSelItem			mRootItem;
		
		public MoveFileFolderHandler(int fileid)
		{
			mFileID = fileid;
		}
		
		public void		perform()
		{
			mFolderSelector = new TeampelFolderSelector(this);
            mRootItem = new TeampelFileFolderSelItem(mProject.getRootFolder(), true);
			mFolderSelector.selectFolder(mRootItem);
		}
		
		public void		release()
		{
			mRootItem.release();
			mRootItem = null;
			mFolderSelector = null;
			
			if (mMoveFileFolderHandler == this)
			{
				mMoveFileFolderHandler = null;
			}
		}

		@Override
        public void onSelectFolderEnd(TeampelFolderSelector selector, TeampelFolderSelector.ITeampelFolderSelItem item) {
			// A null item means the picker closed without a choice.
			if (item == null)
			{
				release();
				return;
			}
			
			if (!TeampelNetState.isNetConnectedEx(getRealActivity()))
			{
				release();
				return;
			}
			
			TeampelFileFolderSelItem selItem = (TeampelFileFolderSelItem)item;
			int selfolder = selItem.getFileID();
			
			ProjectFileData root = mProject.getRootFolder();
			
			ProjectFileData file = root.getChildByID(mFileID, true);
			
			ProjectFileData targetFolder;
			
			// A selected ID of 0 stands for the root folder itself, which is not looked up through
			// getChildByID.
			if (selfolder == 0)
			{
				targetFolder = root;
			}
			else
			{
				targetFolder = root.getChildByID(selfolder, true);
			}
			
			if (file == null || targetFolder == null)
			{
				release();
				return;
			}
			
			// Saved before the request, so onMoveResult can still name the file.
			mDelFileData = new ProjectDelFileData(file.getFileID(), file.getType(), 
					file.getName());

			int opid = ProjectListData.movetoFile(file.getZnFile(), 
					targetFolder.getZnFile()); 


			// A nonzero operation ID registers for the result, sets mMovetoCompiling and shows
			// progress. release runs either way, because the picker tree is no longer needed.
			if (opid != 0)
			{
				mOperationHandler = ProjectData.AddProjectFileOperatonResultObserver(
						mProject.getProjectID(), opid, ProjectDocListSearchActivity.this);
				
				mMovetoCompiling = true;
				
				showProgress(R.string.project_catalogmove_wait);
			}
			
			release();
        }
		
		/**
		 * Refuses the file itself, the folder it already sits in, and any folder inside the file's
		 * own subtree found through file.findFile. Example: moving folder 12 whose parent is 5
		 * refuses 12, 5 and a subfolder 20 of 12, and allows a sibling folder 7.
		 */
		public boolean 	isSelectable(TeampelFileFolderSelItem item)
		{
			int selfolder = item.getFileID();
			if (mFileID == selfolder)
			{
				return false;
			}
			
			ProjectFileData root = mProject.getRootFolder();
			
			ProjectFileData file = root.getChildByID(mFileID, true);
			
			ProjectFileData targetFolder;
			
			if (selfolder == 0)
			{
				targetFolder = root;
			}
			else
			{
				targetFolder = root.getChildByID(selfolder, true);
			}
			
			if (file == null || targetFolder == null)
			{
				return false;
			}

			if (file.getParentID() == targetFolder.getFileID())
			{
				return false;
			}

			if(file.findFile(targetFolder.getFileID()) != null)
			{
				return false;
			}
			
			return true;
		}
	}
    
}
