/*
 * Shows the children of one project folder as a swipe-refreshable list, either as plain rows or as
 * thumbnail tiles, and runs file actions on them. The screen observes the project and the root and
 * current folders, and their change callbacks lead to TryrefreshFileList. That method either
 * queues a delayed reload through TeampelDelayRefresh or, while the screen is stopped, marks the
 * list dirty so that onStart reloads it. Clicking a folder pushes a new instance of this screen
 * for that folder, which shares the thumbnail cache. Long-clicking opens a menu fragment whose
 * delete and move actions start server operations, and their results return through
 * onProjectFileOperationResult. When a select handler is set, the screen acts as a picker and
 * hands the chosen file or folder to that handler instead of opening it.
 */
package com.velvivex.teampel.project;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZFakeTitleBar;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.GPopupAddMenu;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelDelayRefresh;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelFolderSelector;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.filelist.FileListEvents;
import com.velvivex.teampel.filelist.FileListViewBase;
import com.velvivex.teampel.filelist.FileMimeTable;
import com.velvivex.teampel.filelist.PrjFileListWrapper;
import com.velvivex.teampel.filelist.TeampelFileListActivity;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.utility.ZFile;

import java.util.ArrayList;

/**
 * Each instance registers itself as a project observer and a file observer from its constructor,
 * before onCreate runs, and stays registered until onDestroy or, for the current folder,
 * onFakePreLogout.
 */
public class ProjectDocListActivity  extends TeampelFakeActivity   
	implements ProjectFileData.ProjectFileChangeObserver, ProjectData.ProjectChangeObserver,
	SwipeRefreshLayout.OnRefreshListener, ProjectData.ProjectFileOperationResultObserver,
	TeampelDelayRefresh.TeampelDelayRefreshDelegate
{

	private static final String TAG = "ProjectDocListActivity";

	/**
	 * Snapshot of the item a delete or move acts on, taken when the action starts, so the result
	 * handler can still name the item after it has left the tree.
	 */
	public class ProjectDelFileData
	{
		public int mFileID;
		public int mFileType;
		public String mName;
		
		public ProjectDelFileData(int fileid, int filetype, String name)
		{
			mFileID = fileid;
			mFileType = filetype;
			mName = name;
		}
	}

	/**
	 * Shared by the delete and move flows; onDelResult and onMoveResult read it to build their
	 * messages and then clear it.
	 */
	private ProjectDelFileData mDelFileData;
	
	/**
	 * Handle returned when registering for an operation result; 0 means nothing is registered, and
	 * both onDestroy and the result callback unregister it and reset it to 0.
	 */
	private long mOperationHandler;

	/**
	 * Static, so every screen of this type and the search screen see one mode: 0 selects the
	 * list-row layouts and any other value the thumbnail layouts; the toggle button flips it
	 * between 0 and 1.
	 */
	public static int gprjectFileViewMode = 0;
	
    /**
     * Request code for the system file picker; onActivityResult matches it, and onDestroy passes
     * it to finishActivity.
     */
    public static final int SELECT_FILE = 3;

    GPopupAddMenu mAddMenu = null;
	private ProjectListAdapter mListAdapter;
	private ListView mList;
	private SwipeRefreshLayout mRefreshLayout;


	ImageButton mFileViewModeBtn = null;
    
	private ProjectFileData mCurFolder;
	private ProjectFileData mRootFolder;
	
	private ProjectData mProjectData;
	private TeampelFileQuoteHandler mQuoteHandler;
	private MoveFileFolderHandler mMoveFileFolderHandler;
	
	protected ProgressDialog mProgress;
	
	/**
	 * Handles tree events by numeric type: the three query and list-update events are handled for
	 * any fileID, and every other event only when it concerns the folder this screen shows.
	 */
	@Override
	public void onFileChanged(int changeType, int errorCode, int fileID, int exFileID, boolean inTreeUpdate) 
	{
		Log.d(TAG, "notify=" + changeType + ",fileID=" + fileID + ",curfolder=" + mCurFolder.getName());
		
		// query begin / query end / file list updated
		if ((34 == changeType) || 
			(35 == changeType) || 
			(36 == changeType))
		{
			if (34 == changeType)
			{
				Log.d(TAG, "ProjectFileChange_QueryFiles_Begin" + fileID);
				mQueryingFiles = true;
			}
			else if (35 == changeType)
			{
				Log.d(TAG, "ProjectFileChange_QueryFiles_End" + fileID);
				mQueryingFiles = false;
				// The error toast appears only if the spinner is still running, that is, during a
				// pull-to-refresh, and errorCode is nonzero; a background query that fails shows
				// nothing.
				if (mRefreshLayout != null && mRefreshLayout.isRefreshing() &&
					errorCode != 0)
				{
					String msg = getResources().getString(R.string.prj_error_refresh_filelist);
					Toast.makeText(getRealActivity(), msg, Toast.LENGTH_SHORT).show();
				}
				if (mRefreshLayout != null)
					mRefreshLayout.setRefreshing(false);
			}
			else if (36 == changeType)
			{
				Log.d(TAG, "ProjectFileChange_FileListUpdated" + ", errorCode=" + errorCode);
				// A positive errorCode on this event queues a delayed reload; zero or a negative
				// value only stops the spinner.
				if (errorCode > 0)
					TryrefreshFileList();
				// 关闭刷新动作
				if (mRefreshLayout != null)
					mRefreshLayout.setRefreshing(false);
			}
		}
		else
		{
			// Events for other files are ignored here; changes to children arrive as events on
			// this folder's own ID.
			if (fileID == mCurFolder.getFileID())
			{
			    if (7 == changeType)
			    {
					Log.d(TAG, "ProjectFileChange_Delete");
					// mDeleted keeps a repeated delete event from showing the toast and finishing
					// the screen a second time.
					if (!mDeleted)
					{
						mDeleted = true;
						String msgFormat = getResources().getString(R.string.prj_error_file_deleted);
						String msg = String.format(msgFormat, mCurFolder.getName());
						Toast.makeText(getRealActivity(), msg, Toast.LENGTH_SHORT).show();
						getRealActivity().finishFakeActivityWithClearAbove(ProjectDocListActivity.this, false);
					}
			    }
				else if (9 == changeType || 11 == changeType)
				{
					Log.d(TAG, "ProjectFileChange_UpdateInfo|Rename");
					setTitle(mCurFolder.getName());
				}
				else if (33 == changeType &&
					gprjectFileViewMode == 1)
				{
					// Thumbnails are drawn only in mode 1, so in list mode this event needs no
					// reload.
					Log.d(TAG, "ProjectFileChange_UpdateChildThumbnail");
					TryrefreshFileList();
				}
				else if (!inTreeUpdate)
				{
					// While inTreeUpdate is true these events are skipped; otherwise type 8
					// reloads at once, and types 6 and 10 go through the delayed refresh so that a
					// burst of them collapses into one reload.
					if (6 == changeType || 
						8 == changeType ||
						10 == changeType)
					{
						Log.d(TAG, "changeType=" +  changeType);
						if (8 == changeType)
						{
							RefreshFileList();
						}
						else
						{
							TryrefreshFileList();
						}
					}
				}
			}
		}
	}

	/**
	 * True when a reload was wanted but could not run. It starts true so that the first onStart
	 * loads the children.
	 */
	private boolean mIsDirty;
	/**
	 * View mode last applied to this screen; onResume compares it with the shared static mode to
	 * catch a switch made on another screen.
	 */
	private int fileViewModeOld;
	/**
	 * Created in onCreate, so it is null before that; TryrefreshFileList checks for null and falls
	 * back to marking the list dirty.
	 */
	private TeampelDelayRefresh mDelayRefresh;
	/**
	 * True from onStop until the next onStart; reloads requested in that window only set mIsDirty.
	 */
	private boolean mInBackground;
	private TeampelAlertDialog mErrAlert = null;
	/**
	 * Set by the query-begin event and cleared by the query-end event; onRefresh and onCreate read
	 * it to decide whether the spinner keeps running.
	 */
	private boolean mQueryingFiles;

    /**
     * One cache is passed down to subfolder and search screens; only the screen showing the root
     * clears it, in onDestroy.
     */
    private ProjectFileThumbnailCache thumbnails;

	/**
	 * At most one of these flags is set while an operation is pending, and
	 * onProjectFileOperationResult uses it to choose the delete or the move result path.
	 */
	private boolean mDelCompiling;
	private boolean mMovetoCompiling;
	private boolean mDeleted;
	private TeampelAlertDialog mQuestionDlg = null;
	/**
	 * The fragment's onDismiss sets this back to null, so onDestroy dismisses only a menu that is
	 * still open.
	 */
	private FileMenuDialogFragment mCatalogMenu;
    /**
     * 选取消息处理对象
     */
    private ProjectFileData.ProjectDocSelectHandler mSelectHandler = null;
	
    /**
     * Must be called before onCreate, because onCreate reads the handler to choose between the
     * picker's cancel button and the normal view-mode button and add menu.
     */
    public void SetProjectDocSelectHandler(ProjectFileData.ProjectDocSelectHandler selectHandler)
    {
    	mSelectHandler = selectHandler;
    }
    
	/**
	 * Constructor for the root screen: the current folder is the root, so the only file
	 * registration is on the root, and a fresh thumbnail cache is created.
	 */
	public ProjectDocListActivity(ProjectData myProject)
	{
		mProjectData = myProject;
		mDeleted = false;
		mInBackground = false;
		mIsDirty = true;
		mQueryingFiles= false;
		mProjectData.loadProjectFiles();
		mProjectData.addProjectObserver(this);
		mRootFolder = mProjectData.getRootFolder();
		mRootFolder.addFileObserver(this);
		
		mCurFolder = mRootFolder;
        thumbnails = new ProjectFileThumbnailCache();
        fileViewModeOld = gprjectFileViewMode;
	}
	
	/**
	 * Constructor for a subfolder screen: it also observes downFolder, so events for that folder
	 * reach onFileChanged, and it reuses the caller's thumbnail cache.
	 */
	public ProjectDocListActivity(ProjectData myProject, 
            ProjectFileData downFolder,
            ProjectFileThumbnailCache tmpthumbnails)
	{
        mProjectData = myProject;
        mDeleted = false;
        mInBackground = false;
        mIsDirty = true;
        mQueryingFiles= false;
        
        mProjectData.loadProjectFiles();
        mProjectData.addProjectObserver(this);
        mRootFolder = mProjectData.getRootFolder();
        mRootFolder.addFileObserver(this);
        
	    mCurFolder = downFolder;
	    mCurFolder.addFileObserver(this);
        thumbnails = tmpthumbnails;
        
        fileViewModeOld = gprjectFileViewMode;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.project_doc_list);
		
		enableTitleBar();
		showBackButton();
	       
		showSearchButton();
        // In picker mode the view-mode button and add menu are not created, so mFileViewModeBtn
        // stays null and updateFileViewModeBtn does nothing.
        if (mSelectHandler == null)
        {
		    addViewModeButton();
		    createAddMenu();
        }
        else
        {
            showCustomButton(R.string.cancel);
        }
		updateFileViewModeBtn();
		
        if (mCurFolder == mProjectData.getRootFolder())
		    setTitle(getResources().getString(R.string.prj_doc_title));
        else
            setTitle(mCurFolder.getName());

		mListAdapter = new ProjectListAdapter(getView().getContext());
		mList = (ListView)findViewById(R.id.doc_list);
		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(new ProjectItemClickListener());
		mList.setOnItemLongClickListener(new FileItemOnLongClick());

		mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.doc_list_box);
		mRefreshLayout.setColorSchemeResources(R.color.message_loading_progress_color_1,R.color.message_loading_progress_color_2,R.color.message_loading_progress_color_3,R.color.message_loading_progress_color_4);


		mRefreshLayout.setOnRefreshListener(this);
		// Starts the spinner at once when the root is opened while the project is still loading
		// files or a query is running; the query-end or list-update event stops it later.
		if (mCurFolder.getFileID() == mRootFolder.getFileID() &&
			(mProjectData.IsLoadingProjectFilesNow() || mQueryingFiles))
			mRefreshLayout.setRefreshing(true);
		
		// Until this object exists, refresh requests only set mIsDirty, and onStart then reloads.
		mDelayRefresh = new TeampelDelayRefresh(0, this);
	}

	/**
	 * Shows one drawable in mode 0 and the other in any other mode; in picker mode the button was
	 * never created, so nothing happens.
	 */
	private void updateFileViewModeBtn()
	{
		if (mFileViewModeBtn != null)
		{
			mFileViewModeBtn.setVisibility(View.VISIBLE);
			if (gprjectFileViewMode == 0)
				mFileViewModeBtn.setImageResource(R.drawable.fileviewmode_thumbnail);
			else
				mFileViewModeBtn.setImageResource(R.drawable.fileviewmode_list);
		}
	}
	
	private void addViewModeButton()
	{
		mFileViewModeBtn = (ImageButton)getLayoutInflater().inflate(R.layout.switch_fileviewmode_button, null);
		mFileViewModeBtn.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				// Subtracting from 1 flips 0 to 1 and 1 to 0; notifyDataSetChanged then rebinds
				// every row, and the adapter chooses the other layout.
				gprjectFileViewMode = 1 - gprjectFileViewMode;
				updateFileViewModeBtn();
				mListAdapter.notifyDataSetChanged();
				// Recording the new mode here stops onResume from applying the same switch a
				// second time.
				fileViewModeOld = gprjectFileViewMode;
			}});
		LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(0,0);
		ly.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		ly.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		ly.gravity = Gravity.CENTER_VERTICAL;
		mFileViewModeBtn.setLayoutParams(ly); 
		ZFakeTitleBar titlebar = getTitleBar();
		if (titlebar != null)
			titlebar.addRightBarItem(mFileViewModeBtn);
	}
	
	/**
	 * Builds the add menu, whose item indexes follow the order the entries are added: 0 is upload
	 * and 1 is create folder, which matches the switch in onClickItem.
	 */
	private void createAddMenu()
	{
		mAddMenu = new GPopupAddMenu();
		ArrayList<GPopupAddMenu.AddMenuItemInfo> infos = new ArrayList<GPopupAddMenu.AddMenuItemInfo>();
        infos.add(new GPopupAddMenu.AddMenuItemInfo(R.drawable.document, R.string.project_upload_file));
        infos.add(new GPopupAddMenu.AddMenuItemInfo(
        			R.drawable.note_dropmenu_folder,
        			R.string.project_createfolder_item));
		mAddMenu.createMenuByTitlebar(this, infos, new GPopupAddMenu.OnAddMenuListener()
		{
			@Override
			public void onPrePopMenu() 
			{
				hideSoftInput();
			}
			
			@Override
			public void onClickItem(View view, int index) 
			{
				switch(index)
				{
	            case 0:
	            	uploadFile(view.getContext());
					break;
			
	            case 1:
	            {
					if (mCurFolder != null)
	           			getRealActivity().startFakeActivity(
									  	new ProjectFileFolderCreateFakeActivity(
									  			mProjectData, mCurFolder));
	            }
	            	break;
				}
			}

			@Override
			public boolean isItemHide(int index)
			{
				return false;
			}});
		
	}

    @Override
    protected void onCustomClicked()
    {
        // The cancel button of picker mode reports a null selection to the handler.
        mSelectHandler.onSelectFile(null);
    }
    
	/**
	 * Does nothing when there is no network. Otherwise it opens a chooser for any openable
	 * content, and the chosen item comes back through onActivityResult under SELECT_FILE.
	 */
	protected void uploadFile(Context context)
	{
		if (TeampelNetState.isNetConnectedEx(context))
		{
	        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	        intent.setType("*/*");
	        intent.addCategory(Intent.CATEGORY_OPENABLE);

	        try
	        {
		        getRealActivity().startActivityForResult(
	                           Intent.createChooser(intent, context.getString(R.string.filelist_selectfile_title)),
	                           SELECT_FILE);
	        }
	        catch (ActivityNotFoundException ex)
	        {
	            Toast.makeText(context, context.getString(R.string.filelist_selectfile_tip), Toast.LENGTH_SHORT).show();
	        }
		}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // A cancelled picker returns false at once, before the request code is examined.
        if (resultCode == Activity.RESULT_CANCELED)
        	return false;

        switch (requestCode) 
        {
	        case SELECT_FILE:
	        {
	            // A result without data falls through to the final return false.
	            if (data != null)
	            {
	                Uri uri = data.getData();
	    			Context context = getRealActivity();
	    			
	    			if(TeampelNetState.isNetConnectedEx(context))
	    			{
    					// FileMimeTable.getPath turns the content Uri into a local path; null
    					// means the choice cannot be used, and the user gets a toast.
    					String filepath = FileMimeTable.getPath(context, uri);
    			    	if ( filepath == null )
    			    	{
    		            	Toast.makeText(context, context.getString(R.string.filelist_selectfile_invalid), Toast.LENGTH_LONG).show();
    			    	}
    			    	else
    			    	{
    			    		// Packs the single path under key "f0" and passes a count of 1,
    			    		// queuing it for upload into the current folder, then opens the
    			    		// transfer list screen.
    			    		JniParameter filepaths = new JniParameter();
    			    		filepaths.setStringValue("f0", filepath);
    			    		PrjFileListWrapper.addSendFiles(mProjectData.getProjectID(), 
    			    				mCurFolder.getFileID(), 1, filepaths);
    		            	getRealActivity().startFakeActivity(new TeampelFileListActivity());
    			    	}
	    			}
	    			// Returns true whenever data was present, even if the network check failed and
	    			// nothing was queued.
	    			return true;
	            }
	        }
        }
		return false;
	}
	
	@Override
	public void onDestroy() {
		hideProgress();
		// Only the root screen clears the shared cache and the thumbnails, because subfolder
		// screens opened from it hold the same cache.
		if (mCurFolder == mProjectData.getRootFolder())
		{
			thumbnails.Clear();
			mCurFolder.ClearThumbnail(true);
		}
		
		if (mErrAlert != null)
			mErrAlert.dismissDialog();
		
		if (mQuestionDlg != null)
			mQuestionDlg.dismissDialog();

		if (mCatalogMenu != null)
		{
			// A menu that the activity's teardown already removed has no manager to leave.
			if (mCatalogMenu.getFragmentManager() != null)
				mCatalogMenu.dismiss();
			mCatalogMenu = null;
		}
		 
		if (mAddMenu != null)
		{
			mAddMenu.dismissMenu();
			mAddMenu = null;
		}
		
		// Unregisters a pending operation observer so that no result is delivered to a destroyed
		// screen.
		if (mOperationHandler != 0)
		{
		    ProjectData.RemoveProjectFileOperationResultObserver(mProjectData.getProjectID(),
		    		mOperationHandler);
		    mOperationHandler = 0;
		}
		
		// Closes the file picker if it is still open for this screen's request code.
		getRealActivity().finishActivity(SELECT_FILE);
		mProjectData.removeProjectObserver(this);
		mRootFolder.removeFileObserver(this);
		mCurFolder.removeFileObserver(this);

		// Stopping the delayed refresh here keeps onDelayRefresh from posting a reload after
		// teardown.
		mDelayRefresh.stopRefresh();
		super.onDestroy();
	}
	
	/**
	 * Builds a dialog by ID through the alert objects; the matching field must already hold the
	 * dialog that requested showing it.
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle args) 
	{
		Dialog dlg = null;
		switch(id)
		{
		case GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR:
    		dlg = mErrAlert.onCreateDialog(id, args);
    		break;
		case GDialogIds.DIALOG_ID_PROJECT_FILE_QUESTION:
			dlg = mQuestionDlg.onCreateDialog(id, args);
    		break;
		default:
			break;
		}
		return dlg;
	}

	/**
	 * Before logout, closes the add menu and any open dialogs and stops observing the current
	 * folder; the root and project observers stay until onDestroy.
	 */
	@Override
	public void onFakePreLogout() 
	{
		if (mAddMenu != null)
		{
			mAddMenu.dismissMenu();
			mAddMenu = null;
		}
		
		if (mErrAlert != null)
			mErrAlert.dismissDialog();
		
		if (mQuestionDlg != null)
			mQuestionDlg.dismissDialog();
		
		super.onFakePreLogout();
		
		mCurFolder.removeFileObserver(this);
	}

	@Override
	protected void onSearchClicked() 
	{
		// Only the top screen opens search. The search screen gets the current view mode, the
		// shared thumbnail cache and the picker handler, so a picker search returns its choice to
		// the same handler.
		if (isTopFakeActivity())
		{
            ProjectDocListSearchActivity searcActivity = new ProjectDocListSearchActivity(mProjectData, 
                    gprjectFileViewMode,
                    thumbnails);
            searcActivity.SetProjectDocSelectHandler( mSelectHandler );
		    startFakeActivity(searcActivity);
		}
	}
	
	/**
	 * Reloads the current folder's children one level deep, redraws the list if the adapter exists
	 * yet, and clears mIsDirty.
	 */
	public void RefreshFileList()
	{
		mCurFolder.loadChildren(false);
		if (mListAdapter != null)
			mListAdapter.notifyDataSetChanged();
		mIsDirty = false;
	}
	/**
	 * Example: while stopped, or before onCreate, a request only sets mIsDirty, and onStart
	 * reloads later; while visible, it asks the delayed refresher, which later calls
	 * onDelayRefresh.
	 */
	public void TryrefreshFileList()
	{
		if (mInBackground || mDelayRefresh == null)
			mIsDirty = true;
		else
			mDelayRefresh.requestRefresh();
	}

	@Override
	public void onDelayRefresh(int tag)
	{
		// Posting through the list view makes the reload run on the thread that owns the view, not
		// on the caller of the delay callback.
		mList.post(new DelayRefreshRunnable());
	}
	
	
	private class DelayRefreshRunnable implements Runnable
	{

		@Override
		public void run() 
		{
			onDelayRefreshSync(0);
		}
		
	}
	
	/**
	 * Checks mInBackground again because the screen may have been stopped between the request and
	 * the run.
	 */
	public void onDelayRefreshSync(int tag)
	{
		if (!mInBackground)
		{
			RefreshFileList();
		}
		else
			mIsDirty = true;
	}

	
	/**
	 * A completed project file load reloads the list at once; create, delete, move and rename go
	 * through the delayed path, and other project events are ignored.
	 */
	@Override
	public void onProjectChanged(int type, int result, int id, int actiontype,int peerid)
	{
		if(type == ProjectData.ProjectChange_FileListLoaded)
		{
			Log.d(TAG, "ProjectChange_FileListLoaded");
			RefreshFileList();
		}
		else if(type == ProjectData.ProjectChange_CreateFile
				|| type == ProjectData.ProjectChange_DeleteFile
				|| type == ProjectData.ProjectChange_MoveFile
				|| type == ProjectData.ProjectChange_RenameFile)
		{
			Log.d(TAG, "need referesh file list,type=" + type);
			TryrefreshFileList();
		}
	}
	/**
	 * Asks the folder to refresh from the server. If no query is running, the spinner stops at
	 * once; otherwise the query-end event stops it.
	 */
	@Override
	public void onRefresh() 
	{
		mCurFolder.refresh();

		if (!mQueryingFiles)
			mRefreshLayout.setRefreshing(false);
	}


	@Override
	public void onActivityPause() 
	{
		Log.d(TAG, "onActivityPause");
	}


	@Override
	public void onActivityResume() 
	{
		Log.d(TAG, "onActivityResume");
	}


	@Override
	public void onActivityStart() 
	{
		Log.d(TAG, "onActivityStart");
	}


	@Override
	public void onActivityStop() 
	{
		Log.d(TAG, "onActivityStop");
	}


	@Override
	public void onPause() 
	{
		Log.d(TAG, "onPause");
	}


	@Override
	public void onRestart() 
	{
		Log.d(TAG, "onRestart");
	}


	/**
	 * Catches a view-mode switch made on another screen while this one was hidden, since the mode
	 * is shared through a static field.
	 */
	@Override
	public void onResume() 
	{
		Log.d(TAG, "onResume");
		if (fileViewModeOld != gprjectFileViewMode)
		{
			updateFileViewModeBtn();
			mListAdapter.notifyDataSetChanged();
			fileViewModeOld = gprjectFileViewMode;
		}
	}


	/**
	 * Clears the background flag before reloading, so refreshes requested from here on go through
	 * the delayed path.
	 */
	@Override
	public void onStart() 
	{
		Log.d(TAG, "onStart");
		mInBackground = false;
		if (mIsDirty)
		{
			Log.e(TAG, "onStart, loadChildren recursive");
			RefreshFileList();
		}
	}


	@Override
	public void onStop() 
	{
		Log.d(TAG, "onStop");
		mInBackground = true;
	}

	/**
	 * Reads mCurFolder's children on every call instead of keeping a copy, so each reload must be
	 * followed by notifyDataSetChanged.
	 */
	private class ProjectListAdapter extends BaseAdapter
    {
		private Context mContext;
        private LayoutInflater mInflater;

        public ProjectListAdapter(Context context)
        {
        	super();
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

		@Override
        public int getCount()
        {
            return mCurFolder.getChildren().size();
		}

		/**
		 * The item is just its position; callers index mCurFolder.getChildren() themselves.
		 */
		@Override
		public Object getItem(int position) 
		{
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		/**
		 * Holds the views of one row. Fields that the inflated layout does not set stay null;
		 * folder rows, for example, never fill main or thirdparty.
		 */
		class ViewHolder
		{
			public LinearLayout main;
	        public ImageView icon;
	        public ImageView thirdparty;
	        public TextView title;
            public TextView detail;
            public TextView timeinfo;
            public ImageButton filedown;
            
            public ProjectFileThumbnailView thumbnailIcon;
		};
		
		/**
		 * Row position stored as a tag on clickable child views, so their listeners look up the
		 * child at the position currently bound to that view.
		 */
		class DownHolder
		{
			public int position;
		};

		/**
		 * Binds a folder row. Picker mode forces the list layout even in thumbnail mode, because
		 * its click and enter-folder handlers are attached only to that layout.
		 */
		@SuppressLint("InflateParams")
		private View createFolderItemView(int position, View convertView, ProjectFileData file)
		{

			View itemView = null;
			ViewHolder holder;

			Utility.OutputDebug("*folder item " + position 
					+ ",name=" + file.getName()
					+ ",viewmode=" + ProjectDocListActivity.gprjectFileViewMode
					+ ",convertView=" + convertView 
					+ ",itemView=" + itemView);

			if (ProjectDocListActivity.gprjectFileViewMode == 0 ||
				mSelectHandler != null)
			{
				
				// The type tag is 1 for the list layout and 2 for the thumbnail layout, and a
				// recycled view of the other kind is inflated again. Comparing with != works
				// because autoboxed small ints and Integer.valueOf(1) are the same cached
				// instance.
				if (convertView == null ||
					convertView.getTag(R.id.id_teampel_folderitem_type) != Integer.valueOf(1))
				{
					itemView = mInflater.inflate(
							R.layout.project_doc_list_item_folder, null);
					
					holder = new ViewHolder();
					holder.icon = (ImageView)itemView.findViewById(R.id.icon);
					holder.title = (TextView)itemView.findViewById(R.id.title);
					holder.detail = (TextView)itemView.findViewById(R.id.detail);
					holder.timeinfo = (TextView)itemView.findViewById(R.id.timeinfo);
					holder.filedown = (ImageButton)itemView.findViewById(R.id.filedown);

					itemView.setTag(R.id.id_teampel_folderitem_tag_viewholder, holder);
					itemView.setTag(R.id.id_teampel_folderitem_type, 1);
				}
				else
				{
					itemView = convertView;
					holder = (ViewHolder) convertView.getTag(R.id.id_teampel_folderitem_tag_viewholder);
				}
				// recycled views must point at the current row
				itemView.setTag(R.id.id_teampel_folderitem_index, position);
				
				// In picker mode, clicking the row reports the folder through OnClickFile, which
				// selects it, and the arrow button opens the folder instead.
				if (mSelectHandler != null)
				{
					itemView.setOnClickListener(new OnOneClickListener() 
							{
								@Override
								public void onOneClick(View v) 
								{
									int position = (Integer)v.getTag(R.id.id_teampel_folderitem_index);
									ArrayList<ProjectFileData> files = mCurFolder.getChildren();
									ProjectFileData file = files.get(position);
									OnClickFile(file);
								}});
					itemView.setOnLongClickListener(new View.OnLongClickListener()
					{

						@Override
						public boolean onLongClick(View v) {
							int position = (Integer)v.getTag(R.id.id_teampel_folderitem_index);
							ArrayList<ProjectFileData> files = mCurFolder.getChildren();
							ProjectFileData file = files.get(position);
							OnLongClickFile(file);

							return true;
						}}
					);
					holder.filedown.setTag(position);
					holder.filedown.setVisibility(View.VISIBLE);
					holder.filedown.setOnClickListener(new OnOneClickListener() 
							{
								@Override
								public void onOneClick(View v) 
								{
									int intpos = (Integer)v.getTag();
									ArrayList<ProjectFileData> files = mCurFolder.getChildren();
									ProjectFileData file = files.get(intpos);
									EnterFolder(file);
								}});
				}
				else
				{
					// Outside picker mode, folder clicks come from the list's item listener, so
					// the arrow button is hidden and has no listener.
					holder.filedown.setVisibility(View.GONE);
					holder.filedown.setOnClickListener(null);
				}
			}
			else
			{
				if (convertView == null ||
					convertView.getTag(R.id.id_teampel_folderitem_type) != Integer.valueOf(2))
				{
					itemView = mInflater.inflate(
							R.layout.project_doc_list_item_folderthumbnail, null);
					
					holder = new ViewHolder();
					holder.thumbnailIcon = (ProjectFileThumbnailView)itemView.findViewById(R.id.thumbnailicon);
					holder.title = (TextView)itemView.findViewById(R.id.thumbnailtitle);
					holder.detail = (TextView)itemView.findViewById(R.id.thumbnaildetail);
					holder.timeinfo = (TextView)itemView.findViewById(R.id.thumbnailtimeinfo);
					itemView.setTag(R.id.id_teampel_folderitem_tag_viewholder, holder);
					itemView.setTag(R.id.id_teampel_folderitem_type, 2);

					// The folder icon does not vary between folders, so it is set once when the
					// view is inflated.
					holder.thumbnailIcon.setImageResource(R.drawable.file_folder);
				}
				else
				{
					itemView = convertView;
					holder = (ViewHolder) convertView.getTag(R.id.id_teampel_folderitem_tag_viewholder);
				}
			}
			
			Utility.OutputDebug("#folder item " + position 
					+ ",name=" + file.getName()
					+ ",viewmode=" + ProjectDocListActivity.gprjectFileViewMode
					+ ",convertView=" + convertView 
					+ ",itemView=" + itemView);
			
			holder.title.setText(file.getName());
			
			// Detail line, for example a folder with 3 children sent by Ann becomes the formatted
			// child-count string followed by a space and "Ann".
			String fileCount = String.format(
					mContext.getString(R.string.prj_subfiles_count), 
					file.getNumChild());
			String detail = String.format("%s %s", fileCount,
							file.getSenderName());
			holder.detail.setText(detail);

			String timeinfo = file.getCreateTimeString(mContext);
			holder.timeinfo.setText(timeinfo);
			
			return itemView;
		}

		/**
		 * Binds a file row. List layout shows a type icon and a download button unless in picker
		 * mode; thumbnail layout shows a loaded thumbnail or the type icon.
		 */
		@SuppressLint("InflateParams")
		private View createFileItemView(int position, View convertView, ProjectFileData file)
		{
			
			View itemView = null;
			ViewHolder holder;

			Utility.OutputDebug("*file item " + position 
					+ ",name=" + file.getName()
					+ ",viewmode=" + ProjectDocListActivity.gprjectFileViewMode
					+ ",convertView=" + convertView 
					+ ",itemView=" + itemView);
			
			if (gprjectFileViewMode == 0 ||
				mSelectHandler != null)
			{
				if (convertView == null ||
					convertView.getTag(R.id.id_teampel_fileitem_type) != Integer.valueOf(1))
				{
					itemView = mInflater.inflate(
							R.layout.project_doc_list_item_file, null);

					holder = new ViewHolder();
					holder.main = (LinearLayout)itemView.findViewById(R.id.filemain);
					holder.icon = (ImageView)itemView.findViewById(R.id.icon);
					holder.thirdparty = (ImageView)itemView.findViewById(R.id.thirdparty);
					holder.title = (TextView)itemView.findViewById(R.id.title);
					holder.detail = (TextView)itemView.findViewById(R.id.detail);
					holder.timeinfo = (TextView)itemView.findViewById(R.id.timeinfo);
					holder.filedown = (ImageButton)itemView.findViewById(R.id.filedown);
					itemView.setTag(R.id.id_teampel_fileitem_tag_viewholder, holder);
					itemView.setTag(R.id.id_teampel_fileitem_type, 1);
				}
				else
				{
					itemView = convertView;
					holder = (ViewHolder) convertView.getTag(R.id.id_teampel_fileitem_tag_viewholder);
				}
				// The icon is chosen from the file name, so a rename changes it on the next bind.
				holder.icon.setImageResource(ZFile.getFileIcon(file.getName()));
				if (mSelectHandler != null)
				{
					holder.filedown.setVisibility(View.GONE);
				}
				else
				{
					holder.filedown.setVisibility(View.VISIBLE);
				    holder.filedown.setImageResource(R.drawable.project_file_down);
				}
			}
			else
			{
				if (convertView == null ||
					convertView.getTag(R.id.id_teampel_fileitem_type) != Integer.valueOf(2))
				{
					itemView = mInflater.inflate(
							R.layout.project_doc_list_item_filethumbnail, null);
					
					holder = new ViewHolder();
					holder.main = (LinearLayout)itemView.findViewById(R.id.thumbnailmain);
					holder.thumbnailIcon = (ProjectFileThumbnailView)itemView.findViewById(R.id.thumbnailicon);
					holder.thirdparty = (ImageView)itemView.findViewById(R.id.thirdparty);
					holder.title = (TextView)itemView.findViewById(R.id.thumbnailtitle);
					holder.detail = (TextView)itemView.findViewById(R.id.thumbnaildetail);
					holder.timeinfo = (TextView)itemView.findViewById(R.id.thumbnailtimeinfo);
					holder.filedown = (ImageButton)itemView.findViewById(R.id.thumbnailfiledown);
					itemView.setTag(R.id.id_teampel_fileitem_tag_viewholder, holder);
					itemView.setTag(R.id.id_teampel_fileitem_type, 2);
				}
				else
				{
					itemView = convertView;
					holder = (ViewHolder) convertView.getTag(R.id.id_teampel_fileitem_tag_viewholder);
				}
				
				// A native image handle of 0 means no thumbnail is loaded yet. A local copy is
				// loaded and read again at once, while a remote one is only requested, and the row
				// shows the type icon until a later thumbnail event reloads the list.
				long nativeThumbnail = file.GetThumbnailNativeImage();
				if (nativeThumbnail == 0)
				{
					if (file.GetIsThumbnailInLocal())
					{
						file.LoadThumbnail();
						nativeThumbnail = file.GetThumbnailNativeImage();
					}
					else if (file.GetHasThumbnail())
					{
						file.TryDownloadThumbnail();
					}
				}

				boolean hasThumbnail = nativeThumbnail != 0;
				if (hasThumbnail)
				{
					holder.thumbnailIcon.setGUIImage(nativeThumbnail);
					// Each displayed handle is registered in the shared cache that the root screen
					// clears in onDestroy.
					thumbnails.AddThumbnail(nativeThumbnail);
				}
				else
					holder.thumbnailIcon.setImageResource(ZFile.getFileIcon(file.getName()));
			}
			
			Utility.OutputDebug("#file item " + position 
					+ ",name=" + file.getName()
					+ ",viewmode=" + ProjectDocListActivity.gprjectFileViewMode
					+ ",convertView=" + convertView 
					+ ",itemView=" + itemView);
			
			// findViewById returns null when the inflated layout has no such view, so the badge is
			// updated only when it exists.
			if (holder.thirdparty != null)
			{
				if (file.isThirdParty())
					holder.thirdparty.setVisibility(View.VISIBLE);
				else
					holder.thirdparty.setVisibility(View.GONE);
			}
			
			holder.title.setText(file.getName());
			
			String detail = String.format("%s %s", file.getFileSizeString(mContext),
								file.getSenderName());
			holder.detail.setText(detail);

			String timeinfo = file.getCreateTimeString(mContext);
			holder.timeinfo.setText(timeinfo);
			
	        // The listeners are rebuilt on every bind and find their file through the DownHolder
	        // tag set at the end of this method.
	        holder.main.setOnClickListener(new OnOneClickListener() 
					{
						@Override
						public void onOneClick(View v)
						{
							DownHolder tmp = (DownHolder)v.getTag();
							
							ArrayList<ProjectFileData> files = mCurFolder.getChildren();
							ProjectFileData file = files.get(tmp.position);
							OnClickFile(file);
						}});
	        holder.main.setOnLongClickListener(new View.OnLongClickListener()
		        {
					@Override
					public boolean onLongClick(View v) {
						DownHolder tmp = (DownHolder)v.getTag();
						
						ArrayList<ProjectFileData> files = mCurFolder.getChildren();
						ProjectFileData file = files.get(tmp.position);
						OnLongClickFile(file);
						return true;
					}}
				);
	        
			holder.filedown.setOnClickListener(new OnOneClickListener() 
					{
						@Override
						public void onOneClick(View v) 
						{
							DownHolder tmp = (DownHolder)v.getTag();
							ArrayList<ProjectFileData> files = mCurFolder.getChildren();
							ProjectFileData file = files.get(tmp.position);
							OnDownloadFile(file);
						}});

			// A fresh DownHolder per bind points the row and its download button at this row's
			// position, replacing the one left by an earlier bind of a recycled view.
			DownHolder downHolder = new DownHolder();
			downHolder.position = position;
			holder.main.setTag(downHolder);
			holder.filedown.setTag(downHolder);
			return itemView;
		}


		/**
		 * Children whose type is neither 0 nor 1 get the recycled view returned unchanged.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ArrayList<ProjectFileData> files = mCurFolder.getChildren();
			ProjectFileData file = files.get(position);
			switch (file.getType())
			{
	    	case 1:
	    		convertView = createFolderItemView(position, convertView, file);
	    		break;
	    	case 0:
	    		convertView = createFileItemView(position, convertView, file);
	    		break;
			}

			return convertView;
		}

		/**
		 * In mode 0 the type equals the file type, 0 or 1, and in thumbnail mode every row reports
		 * 2; this gives the three values counted by getViewTypeCount.
		 */
		@Override
		public int getItemViewType(int position)
		{
			ArrayList<ProjectFileData> files = mCurFolder.getChildren();
			ProjectFileData element = files.get(position);
			return (gprjectFileViewMode == 0 ? element.getType() : 2);
		}

		
		@Override
		public int getViewTypeCount()
		{
			return 3;
		}

    }

	/**
	 * Starts the download and opens the transfer list; in picker mode nothing happens.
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
	 * Opens the action menu for the file; in picker mode long clicks do nothing.
	 */
	public void OnLongClickFile(ProjectFileData file)
	{
		if (mSelectHandler == null)
		{
			mCatalogMenu = new FileMenuDialogFragment(ProjectDocListActivity.this, file.getFileID());
			mCatalogMenu.show(getRealActivity().getFragmentManager(), "project.filelist.menu");
		}
	}

	/**
	 * Type 0 is a file, which opens its info screen, and any other type opens as a folder; in
	 * picker mode both are handed to the select handler instead.
	 */
	public void OnClickFile(ProjectFileData file)
	{
		if (file.getType() == 0) 
		{
			if (mSelectHandler != null)
				mSelectHandler.onSelectFile(file);
			else
				getRealActivity().startFakeActivity
						(new ProjectDocInfoActivity(mProjectData, mCurFolder,file));
		}
		else
		{
			if (mSelectHandler != null)
				mSelectHandler.onSelectFile(file);
			else
				EnterFolder(file);
		}
	}

	/**
	 * The new screen shares this screen's thumbnail cache and, in picker mode, its select handler,
	 * so the choice still reaches the handler that started the picker.
	 */
	public void EnterFolder(ProjectFileData folder)
	{
		ProjectDocListActivity docListActivity = new ProjectDocListActivity(
				mProjectData, folder, thumbnails);
		if (mSelectHandler != null)
			docListActivity.SetProjectDocSelectHandler(mSelectHandler);

		getRealActivity().startFakeActivity(docListActivity);
				
	}

	
	/**
	 * The list has no header rows, so the click position indexes the current folder's children
	 * directly.
	 */
	public class ProjectItemClickListener extends OnOneItemClickListenter
	{
		@Override
		public void onOneItemClick(AdapterView<?> parent,View view, int position, long id)
		{
			ArrayList<ProjectFileData> files = mCurFolder.getChildren();
			ProjectFileData file = files.get(position);
			Log.d(TAG, "click file" + file.getName());
			OnClickFile(file);
		}
	}


	private class FileItemOnLongClick implements AdapterView.OnItemLongClickListener 
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) 
		{
			ArrayList<ProjectFileData> files = mCurFolder.getChildren();
			ProjectFileData file = files.get(position);
			OnLongClickFile(file);
			return true;
		}
		
	}
	
	/**
	 * Long-click action menu for one file. It is tied to its owner screen by direct reference and
	 * to its file by ID, and it looks the file up again before each action.
	 */
	public static class FileMenuDialogFragment extends DialogFragment
		implements FileListEvents.IForwardFileEventHandler
	{
		private ProjectDocListActivity mOwner;
		private int mFileID;
		/**
		 * Maps each shown menu row to an action code; the builder fills at most 6 of the 10 slots.
		 */
		private int[] mMenuItems = new int[10];
		
		/**
		 * Used when the framework recreates the fragment; mOwner then stays null, and onCreate
		 * closes the menu.
		 */
		public FileMenuDialogFragment()
		{
		}

		FileMenuDialogFragment(ProjectDocListActivity owner, int fileid)
		{
			mOwner = owner;
			mFileID = fileid;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// A menu restored with a re-created activity has lost its documents, so it closes.
			if (mOwner == null)
			{
				setShowsDialog(false);
				dismissAllowingStateLoss();
			}
		}

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) 
        {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.mList.getContext());
            builder.setTitle(mOwner.getTitle());
            ArrayList<String> menuItems = new ArrayList<String>();
            int index = 0;
            
            // This lookup searches only the current folder's direct children, while the action
            // handlers below search the whole tree from the root.
            ProjectFileData file = mOwner.mCurFolder.getChildByID(mFileID, false);
            if (ProjectListData.canDeleteFile(file))
            {
		        menuItems.add(mOwner.getRealActivity().getResources().getString(R.string.note_menu_delete));
		        mMenuItems[index] = 0;
		        index++;
            }
            if (ProjectListData.canRenameFile(file))
            {
		        menuItems.add(mOwner.getRealActivity().getResources().getString(R.string.note_menu_rename));
		        mMenuItems[index] = 1;
		        index++;
            }
	        // Move, forward and the two quote rows are added for any file, while delete and rename
	        // depend on the permission checks above.
	        menuItems.add(mOwner.getRealActivity().getResources().getString(R.string.note_menu_move));
	        mMenuItems[index] = 2;
	        index++;
            // Type 1, a folder, gets the folder forward row with code 4, and any other type gets
            // code 3.
            switch (file.getType())
            {
		        case 1:
		        {
		        	menuItems.add(mOwner.getRealActivity().getResources().getString(R.string.fileinfo_menu_forward_folder));
		        	mMenuItems[index] = 4;
			        break;
		        }
		        default:
		        {
		        	menuItems.add(mOwner.getRealActivity().getResources().getString(R.string.fileinfo_menu_forward));
		        	mMenuItems[index] = 3;
			        break;
		        }
            }
		    index++;

			menuItems.add(mOwner.getResources().getString(R.string.chat_quote_to_current_project));
			mMenuItems[index] = 5;
	        index++;
			
			menuItems.add(mOwner.getResources().getString(R.string.chat_quote_to));
	        mMenuItems[index] = 6;
	        index++;
	        
	        // Example: a file that cannot be deleted but can be renamed shows rename, move,
	        // forward, quote here and quote to, so mMenuItems starts 1, 2, 3, 5, 6, and tapping
	        // row 0 runs rename.
	        CharSequence[] items = menuItems.toArray(new CharSequence[menuItems.size()]);
	        builder.setItems(items, new DialogInterface.OnClickListener() 
			{
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	int action = mMenuItems[which];
		           	if (action == 0)
	           		{
	           			// The file is looked up again because it may have been removed while the
	           			// menu was open; a missing file shows no confirmation.
	           			ProjectFileData root = mOwner.mProjectData.getRootFolder();
	           			ProjectFileData file = root.getChildByID(mFileID, true);
	           			if (file != null)
	           			{
           					mOwner.mDelFileData = mOwner.new ProjectDelFileData(file.getFileID(), 
           							file.getType(), file.getName());
	           				String tmp = mOwner.getRealActivity().getResources().getString(R.string.project_documents_delete_confirm);
	           				String str = String.format(tmp, file.getName());
	           				
			    			mOwner.mQuestionDlg = new TeampelAlertDialog(mOwner.getRealActivity(), 
			    					str,
			                        GDialogIds.DIALOG_ID_PROJECT_FILE_QUESTION, 
			                        TeampelAlertDialog.TADIALOG_BTN_OKCancel, 
			                        new TeampelAlertDialog.OnAlertBtnClickListener()
			                        {
										@Override
										public void onClickOKBtn(int dialogid) 
										{
											// Deletes whatever mDelFileData holds when OK is
											// pressed, which is the snapshot taken just before
											// this dialog was shown.
											if (mOwner.mDelFileData != null)
		           			   					mOwner.deleteFile(mOwner.mDelFileData.mFileID);
										}
			                        });
			    			mOwner.mQuestionDlg.showDialog();
	           			}
	            	 }
		        	 else if (1 == action)
		        	 {
		           	 	mOwner.renameFile(mFileID);
		        	 }
		        	 else if (2 == action)
		        	 {
		        		 mOwner.moveFile(mFileID);
		        	 }
		        	 else if (3 == action)
		        	 {
		        	     // Passes this menu fragment, which implements the forward event interface
		        	     // whose onForwardFile below receives the chosen target.
		        	     FileListViewBase.sForwardFile(mOwner.getRealActivity(), "", false, false, false, mOwner.mCatalogMenu);
		        	 }
		        	 else if (4 == action)
		        	 {
		        		 FileListViewBase.sForwardFile(mOwner.getRealActivity(), "", true, true, false, mOwner.mCatalogMenu);
		        	 }
		        	 else if(5 == action)
		        	 {
		        		 mOwner.quoteFileToThisPrj(mFileID);
		        	 }
		        	 else if(6 == action)
		        	 {
		        		 mOwner.quoteFileTo(mFileID);
		        	 }
	            }
	        });
	        return builder.create();
        }

		/**
		 * Returns true once the forward is sent. Forwarding into the chat of the file's own
		 * project is refused with a toast, and a file no longer in the tree also gives false.
		 */
		@Override
		public boolean onForwardFile(String to_ownertype, long to_ownerid,
				String unikey) 
		{
           	ProjectFileData root = mOwner.mProjectData.getRootFolder();
           	ProjectFileData file = root.getChildByID(mFileID, true);
           	if (file != null)
           	{
           		if (to_ownertype.equals("session.projectchat") &&
           			to_ownerid == file.getProjectID())
           		{
               	    // 不给转发到原组
             	    Toast.makeText(mOwner.getRealActivity(), R.string.chat_messagebox_err_forward_to_myself, Toast.LENGTH_LONG).show();
           		}
           		else
           		{
           			PrjFileListWrapper.ForwardFile(file.getZnFile(), to_ownertype, to_ownerid);
           			return true;
           		}
           	}
           	return false;
		}

		/**
		 * Clearing the owner's reference lets onDestroy skip a menu that is already closed.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) 
		{
			mOwner.mCatalogMenu = null;
			super.onDismiss(dialog);
		}
		
	};
	
    /**
     * Checks the delete permission again, since the tree may have changed after the menu was
     * built. A positive opID means the server accepted the request.
     */
    private void deleteFile(int fileid)
    {
    	if (TeampelNetState.isNetConnectedEx(getRealActivity()))
    	{
	   		ProjectFileData root = mProjectData.getRootFolder();
	   		ProjectFileData file = root.getChildByID(fileid, true);
	   		if (file != null)
	   		{
	   			if (!ProjectListData.canDeleteFile(file))
	   			{
	   		        mErrAlert = new TeampelAlertDialog(getRealActivity(),
		                    R.string.project_file_delete_oper,
		                    GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR);
	   		        mErrAlert.showDialog();
	   			}
	   			else
	   			{
	   				int opID = ProjectListData.deleteFile(file.getZnFile());
	   				if (opID > 0)
	   				{
	   		            Utility.OutputDebug("Begin Delete File file=" + file.getName()
	   		            		+ ",id=" + file.getFileID()
	   		            		+ ",curFolder=" + mCurFolder.getName()
	   		            		+ ",folderID=" + mCurFolder.getFileID()
	   		            		+ ",numChild=" + mCurFolder.getNumChild());
	   		            
						// Registers for the result before setting the flag and showing progress;
						// the flag tells onProjectFileOperationResult to run the delete path.
						mOperationHandler = ProjectData.AddProjectFileOperatonResultObserver(
								mProjectData.getProjectID(), opID, this);
		   				mDelCompiling = true;
		   				showProgress(R.string.project_file_delete_waiting);
	   				}
	   			}
	   		}		
    	}	
    }

    /**
     * Quotes the item into the chat of its own project and passes the project ID as a decimal
     * string; folders and files take the same call.
     */
    private void quoteFileToThisPrj(int fileID)
    {
      	if (TeampelNetState.isNetConnectedEx(getRealActivity()))
	   	{	
	   		ProjectFileData root = mProjectData.getRootFolder();
	   		ProjectFileData file = root.getChildByID(fileID, true);
	   		if(file != null)
	   		{
	   			if(file.getType() == 0) //file
	   			{
					TeampelFileURLHandler.getInstance().QuotoFile(
						file, "session.projectchat", 
						Integer.valueOf(file.getProjectID()).toString());
	   			}
	   			else//directory
	   			{
					TeampelFileURLHandler.getInstance().QuotoFile(
							file, "session.projectchat", 
							Integer.valueOf(file.getProjectID()).toString());
	   			}
	   		}		
	   	}	
    }
    
    /**
     * Keeps the quote handler in a field so it stays referenced while it works.
     */
    private void quoteFileTo(int fileID)
    {
    	if (TeampelNetState.isNetConnectedEx(getRealActivity()))
      	{
	   		ProjectFileData root = mProjectData.getRootFolder();
	   		ProjectFileData file = root.getChildByID(fileID, true);
	   		if(file != null)
	   		{
	   			mQuoteHandler = new TeampelFileQuoteHandler(
		   				ProjectDocListActivity.this, file);
	   			mQuoteHandler.perform();
	   		}
      	}
    }
    
    /**
     * Opens the edit screen for the file with the current folder as its parent context; it has no
     * network check.
     */
    private void renameFile(int fileid)
    {
   		ProjectFileData root = mProjectData.getRootFolder();
   		ProjectFileData file = root.getChildByID(fileid, true);
   		if(file != null)
       	{
   			ProjectFileData folderfile = mCurFolder;
           	getRealActivity().startFakeActivity(
					  	new ProjectFileEditFakeActivity(
					  			mProjectData, file, folderfile));
       	}		
    }
    
    /**
     * Drives the move flow: it shows a folder tree rooted at the project root, decides which
     * folders may be chosen, and starts the move on the chosen one.
     */
    private class MoveFileFolderHandler implements TeampelFolderSelector.ITeampelFolderSelEventHandler
    {
    	private int mFileID;
		private TeampelFolderSelector mFolderSelector;
		private TeampelFileFolderSelItem mRootItem;

    	public MoveFileFolderHandler(int fileid)
    	{
    		mFileID = fileid;
    	}
    	
    	/**
    	 * Builds the whole folder tree in one pass before the selector opens, so folders created
    	 * later do not appear in this selection.
    	 */
    	public void perform()
    	{
	    	mFolderSelector = new TeampelFolderSelector(this);
	    	mRootItem = new TeampelFileFolderSelItem(mProjectData.getRootFolder(), true);
	    	mFolderSelector.selectFolder(mRootItem);
    	}
    	
    	/**
    	 * Clears the field only if it still points at this handler, so releasing an old handler
    	 * leaves a newer move flow in place.
    	 */
    	public void release()
    	{
    		mRootItem.release();
    		mRootItem = null;
    		mFolderSelector = null;
    		if (mMoveFileFolderHandler == this)
    			mMoveFileFolderHandler = null;
    	}

		@Override
		public void onSelectFolderEnd(TeampelFolderSelector selctor,
				TeampelFolderSelector.ITeampelFolderSelItem selItem) 
		{
			// A null item means the selection was closed without a choice.
			if (selItem == null)
			{
	    		release();
			}
			else if(!TeampelNetState.isNetConnectedEx(getRealActivity()))
	    	{
	    		release();
	    	}
			else
			{
				TeampelFileFolderSelItem item = (TeampelFileFolderSelItem)selItem;
				int selfolder = item.getFileID();
				
		   		ProjectFileData root = mProjectData.getRootFolder();
		   		ProjectFileData file = root.getChildByID(mFileID, true);
		   		ProjectFileData target;
		   		// Folder ID 0 stands for the root in the selector's items.
		   		if (selfolder == 0)
		   			target = root;
		   		else
		   			target = root.getChildByID(selfolder, true);
	   	
		   		if (file != null && target != null)
		   		{
		   			// The snapshot is taken before the request so that onMoveResult can still name
		   			// the item.
		   			mDelFileData = new ProjectDelFileData(file.getFileID(), 
							file.getType(), file.getName());
	   		        int opID = ProjectListData.movetoFile(file.getZnFile(),target.getZnFile());
					// Here any nonzero opID counts as started, while deleteFile requires a
					// positive one.
					if (opID != 0)
					{
						mOperationHandler = ProjectData.AddProjectFileOperatonResultObserver(
								mProjectData.getProjectID(), opID, ProjectDocListActivity.this);
				    	mMovetoCompiling = true;
	                	showProgress(R.string.project_catalogmove_wait);
		  			 }
		   			// The selector tree is released whether or not the request started; the result
		   			// arrives later through the observer.
		   			release();
		   		}
		   		else
		   			release();
			}
		}
		
		/**
		 * A folder can be chosen unless it is the moved item itself, its current parent, or any
		 * folder inside the moved item. Example: moving A, which contains B, rejects both A and B.
		 */
		public boolean isSelectable(TeampelFileFolderSelItem item)
		{
			boolean isSel = false;
			int selfolder = item.getFileID();
			if (mFileID != selfolder) 
			{
		   		ProjectFileData root = mProjectData.getRootFolder();
		   		ProjectFileData file = root.getChildByID(mFileID, true);
		   		ProjectFileData target;
		   		if (selfolder == 0)
		   			target = root;
				else
					target = root.getChildByID(selfolder, true);
				
				if (file != null && target != null && 
					file.getParentID() != target.getFileID())
				{
					if (file.findFile(target.getFileID()) == null)
					{
						isSel = true;
					}
				}
			}

			return isSel;
		}
    	
    }

    /**
     * One node of the move target tree. Its children are folders only, built recursively from the
     * project data when the node is constructed.
     */
    private class TeampelFileFolderSelItem implements TeampelFolderSelector.ITeampelFolderSelItem
    {
    	private int mFileID;
    	private boolean mIsRoot;
    	private String mName;
    	private ArrayList<TeampelFileFolderSelItem> mItems = new ArrayList<TeampelFileFolderSelItem>();
    	
    	public TeampelFileFolderSelItem(ProjectFileData file, boolean isroot)
    	{
    		mFileID = file.getFileID();
    		mIsRoot = isroot;
    		// The root has no name of its own; getNameResource gives its label instead.
    		if (!isroot)
    		{
        		mName = file.getName();
    		}
    		loadSubItems(file);
    	}

    	public int getFileID()
    	{
    		return mFileID;
    	}

    	/**
    	 * Releases the subtree depth-first and then empties the list.
    	 */
    	public void release()
    	{
    		for (int i = 0; i < mItems.size(); i++)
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
			return mIsRoot ? null : mName;
		}

		@Override
		public int getNameResource() 
		{
			return mIsRoot ? R.string.project_file_folder_sel : 0;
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
		
		/**
		 * Depends on mMoveFileFolderHandler being set, which moveFile does before the selector
		 * asks.
		 */
		@Override
		public boolean isItemSelectable()
		{
			return mMoveFileFolderHandler.isSelectable(this);
		}

		/**
		 * Only children of type 1 become nodes, so files never appear as move targets.
		 */
		private void loadSubItems(ProjectFileData file)
		{
			if (file.getChildrenCount() > 0)
			{
		    	ArrayList<ProjectFileData> childs = file.getChildren();
		    	for (int i = 0; i < childs.size(); i++)
		    	{
		    		ProjectFileData child = childs.get(i);
		    		if (child.getType() == 1)
		    		{
		        		TeampelFileFolderSelItem item = new TeampelFileFolderSelItem(child, false);
		        		mItems.add(item);
		    		}
		    	}
			}
		}
    }
    
    /**
     * The handler is stored in the field before perform, because the selector's items call back
     * through that field.
     */
    private void moveFile(int fileid)
    {
    	mMoveFileFolderHandler = new MoveFileFolderHandler(fileid);
    	mMoveFileFolderHandler.perform();
    }

	/**
	 * Shows a blocking, non-cancelable progress dialog; hideProgress dismisses it when a result
	 * arrives or the screen is destroyed.
	 */
	protected void showProgress(int resId)
	{
		mProgress = ProgressDialog.show(getView().getContext(), null,
				getView().getContext().getString(resId), false,
	    		false, null);
	}
	
	/**
	 * Safe to call twice: the field is cleared after the first dismiss.
	 */
	protected void hideProgress()
	{
		if (mProgress != null)
		{
			mProgress.dismiss();
			mProgress = null;
		}
	}

	/**
	 * Unregisters first, because each operation needs only one result, and then runs the delete or
	 * move path according to the pending flag.
	 */
	@Override
	public void onProjectFileOperationResult(int opID, int opType, int result) 
	{
		ProjectData.RemoveProjectFileOperationResultObserver(
				mProjectData.getProjectID(), mOperationHandler);
		mOperationHandler = 0;
		
		// The delete flag is checked first, so if both flags were set, the result would go to the
		// delete path.
		if (mDelCompiling)
			onDelResult(result);
		  else if (mMovetoCompiling)
			onMoveResult(result);
	}
	
	/**
	 * Result 0 is success and shows a toast that says folder or file based on the saved type; any
	 * other code shows an error dialog with the error description.
	 */
	private void onDelResult(int result)
	{
		    if (mDelCompiling)
			{
				mDelCompiling = false;
				hideProgress();
				if (mDelFileData == null)
					return;
				
				if (result == 0)
				{
					int str = R.string.project_file_delete_ok;
					if (mDelFileData.mFileType == 1)
						str = R.string.project_file_deletefolder_ok;
					Toast.makeText(getRealActivity(), str, Toast.LENGTH_SHORT).show();
				}
				else
				{
					String tmp = getRealActivity().getResources().getString(R.string.project_error_deletefile);
					if (mDelFileData.mFileType == 1)
						tmp = getRealActivity().getResources().getString(R.string.project_error_deletefilefolder);
					String strerr =
						String.format(tmp, 
                             ProjectErr.getErrorDescriptionStr(result, getRealActivity()));
					mErrAlert = new TeampelAlertDialog(getRealActivity(),
							strerr, 
		                    GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR);
					mErrAlert.showDialog();
				}
			}
		    // The snapshot is cleared even when no delete was pending.
		    mDelFileData = null;
	   }
	
	/**
	 * Result 0 shows a success toast; two specific codes get their own messages, and any other
	 * code shows a general error that includes the error description.
	 */
	private void onMoveResult(int result)
	{
		
			if (mMovetoCompiling)
			{
				mMovetoCompiling = false;
				hideProgress();
				if (mDelFileData != null)
			    {
					ProjectFileData root = mProjectData.getRootFolder();
					ProjectFileData file = root.getChildByID(mDelFileData.mFileID, true);
					// Prefers the item's current name in the tree, for example after a rename, and
					// falls back to the name saved when the move started.
					String name = mDelFileData.mName;
					if (file != null)
						name = file.getName();
					
					if (result == 0)
					{
						String tmp = getRealActivity().getResources().getString(R.string.project_error_file_moveok);
						String strerr = String.format(tmp, name); 
						Toast.makeText(getRealActivity(), strerr, Toast.LENGTH_SHORT).show();
					}
					else
					{
						String strerr; 
						if (result == ProjectErr.ERR_Prj_Res_FileMoveDestinationEqualSource)
						{
							   String tmp = getRealActivity().getResources().getString(R.string.project_error_file_move_destissource);
							   strerr = String.format(tmp, name);
						}
						else if (result == ProjectErr.ERR_Prj_Res_FileMoveDestinationSubFolderOfSource)
						{
							   String tmp = getRealActivity().getResources().getString(R.string.project_error_file_move_destissourcesub);
							   strerr = String.format(tmp, name);
						}
						else
							strerr = getRealActivity().getResources().getString(R.string.project_error_file_moveerror, 
								name,
			           			ProjectErr.getErrorDescriptionStr(result, getRealActivity()));
						mErrAlert = new TeampelAlertDialog(getRealActivity(),
								strerr, 
			                    GDialogIds.DIALOG_ID_PROJECT_FILE_ERROR);
						mErrAlert.showDialog();
					}
					mDelFileData = null;
			  }
			}			
			
	}

}
