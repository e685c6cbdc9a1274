/*
 * Wraps one project identified by a native handle and forwards nearly every query or update to a
 * native method keyed by that handle. The root folder is built lazily and cached. The class keeps
 * three listener lists. For project changes and added events, the first listener added registers a
 * native observer and keeps the returned handle, and removing the last listener unregisters it
 * with that handle and resets it to 0. The public callbacks onProjectChanged, onLoadEventsRes and
 * onEventAdded fan each notification out to the matching listeners.
 */
package com.velvivex.teampel.project;

import android.os.Bundle;
import android.util.Log;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.mobilemessage.MobileMessageSearchActivity;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;

public class ProjectData implements ProjectListData.ProjectListElement {
	/**
	 * Change type codes delivered as the first argument of ProjectChangeObserver; the same values
	 * are compared against in isCanRunUserAction and in file observers such as
	 * ProjectDocInfoActivity.
	 */
	public static final int ProjectChange_None = 0;
	public static final int ProjectChange_QueryProject = 1;
	public static final int ProjectChange_AddMember = 2;
	public static final int ProjectChange_RemoveMember = 3;
	public static final int ProjectChange_AssignAdmin = 4;
	public static final int ProjectChange_CancelAdmin = 5;
	public static final int ProjectChange_CreateFile = 6;
	public static final int ProjectChange_DeleteFile = 7;
	public static final int ProjectChange_MoveFile = 8;
	public static final int ProjectChange_FileListLoaded = 9;
	public static final int ProjectChange_FileComplete = 10;
	public static final int ProjectChange_SetBulletin = 11;
	public static final int ProjectChange_SetName = 12;
	public static final int ProjectChange_NameChange = 13;
	public static final int ProjectChange_ManagerChange = 14;
	public static final int ProjectChange_SetSchedule = 15;
	public static final int ProjectChange_ScheduleChange = 16;
	public static final int ProjectChange_SchedulePrevChange = 17;
	public static final int ProjectChange_RenameFile = 19;
	
	public interface ProjectChangeObserver {
		/**
		 * onProjectChanged below fills these arguments from the Type, Result, ID, actiontype and
		 * memberid fields of its parameter, in that order, whatever the names here say.
		 */
		public void onProjectChanged(int changeType, int errorCode, int operatorID, int value, int id);
	}
	
	public interface ProjectLoadEventsDelegate {
		public boolean onProjectLoadEventRes(int errCode, long eventDataPtr, String lastEventTime);
	}
	
	public interface ProjectEventAddObserver {
		public boolean onProjectEventAdded(int eventType, long eventPtr, String sFinalEventTime);
	}
	
	public interface ProjectFileOperationResultObserver {
		public void onProjectFileOperationResult(int result, int operationType, int projectid);
	}
	
	public static final int PersonChange_Query = 0;
	public static final int PersonChange_Start = 1;
	public static final int PersonChange_End = 2;
	public static final int PersonChange_Cancel = 3;
	
	/**
	 * Native handle passed to every native call in this class; it is set only by the constructor.
	 */
	private long mznProject = 0;
	private int mProjectID = 0;
	/**
	 * Stays -1 until setCatalogID is called.
	 */
	private int mCatalogID = -1;
	private int mLevel = 0;
	private ProjectFileData mRootFolder = null;
	
	/**
	 * Registration handles returned by the native register calls; each is nonzero only while its
	 * listener list is non-empty, and is needed to unregister.
	 */
	private long mHandler = 0;
	private long mEventHandler = 0;
	private ArrayList<ProjectChangeObserver> projectChangeObserver = new ArrayList<ProjectChangeObserver>();
	private ArrayList<ProjectLoadEventsDelegate> loadEventsDelegate = new ArrayList<ProjectLoadEventsDelegate>();
	private ArrayList<ProjectEventAddObserver> projectEventAddObserver = new ArrayList<ProjectEventAddObserver>();
	
	/**
	 * Returns 1 as this element's type tag in the project list.
	 */
	public int getType() {
		return 1;
	}
	
	static native public long AddProjectFileOperatonResultObserver(int projectID, int resultType, ProjectFileOperationResultObserver observer);
	static native public void RemoveProjectFileOperationResultObserver(int projectID, long observerptr);
	
	public ProjectData(long znProject, int projectID) {
		mznProject = znProject;
		mProjectID = projectID;
	}
	
	public int getProjectID() {		
		return mProjectID;
	}
	
	public void setLevel(int level) {
		mLevel = level;
	}
	
	public int getLevel() {
		return mLevel;
	}
	
	public int getCatalogID() {
		return mCatalogID;
	}
	
	public void setCatalogID(int newID) {
		mCatalogID = newID;
	}
	
	public long getznProject() {
		return mznProject;
	}
	/**
	 * The first call builds the wrapper from the native root folder and caches it, so later calls
	 * return the same object.
	 */
	public ProjectFileData getRootFolder() {
		if (mRootFolder == null)
			mRootFolder = new ProjectFileData(getRootFolder(mznProject), mProjectID, 0, 0, 1);
		
		return mRootFolder;
	}
	
	native private long getRootFolder(long znProject);
	
	native private boolean isLoadingProjectFiles(long znProject);
	public boolean IsLoadingProjectFilesNow() {
		return isLoadingProjectFiles(mznProject);
	}
	
	native private boolean hasLoadProjectFiles(long znProject);
	
	native private void loadProjectFiles(long znProject);
	
	/**
	 * Does nothing while a load is running or after one has finished, so repeated calls start at
	 * most one load.
	 */
	public void loadProjectFiles() {
		if (isLoadingProjectFiles(mznProject) || hasLoadProjectFiles(mznProject))
			return;
		
		Log.d("ProjectData", "begin load files from db");
		loadProjectFiles(mznProject);
	}
	
	private static native void putInName(long znProject, String prjName);
	private static native void putInBulletin(long znProject, String prjBulletin);
	private static native void closeProject(long znProject);
	private static native void leaveProject(long znProject);
	
	private static native String getName(long znProject);
	@Override
	public String getName() {
		return getName(mznProject);
	}
	
	private static native String getBulletin(long znProject);
	public String getBulletin() {
		return getBulletin(mznProject);
	}
	
	/**
	 * A projectID that differs from this project is only logged; the notification is still
	 * dispatched.
	 */
	public void onProjectChanged(JniParameter para) {
		int projectID = para.getIntValue("ProjectID");
		if(projectID != mProjectID) {
			Log.e("ProjectData", "onProjectChanged: projectID != mProjectID");
		}
		int type = para.getIntValue("Type");
		int result = para.getIntValue("Result");
		int id = para.getIntValue("ID");
		int actiontype = para.getIntValue("actiontype");
		int memberid = para.getIntValue("memberid");
		
		if(!projectChangeObserver.isEmpty()) {
			// Iterates over a copy so a listener can add or remove listeners during its callback
			// without breaking the loop.
			ArrayList<ProjectChangeObserver> tmp = new ArrayList<ProjectChangeObserver>(projectChangeObserver);
			for(int i = 0; i < tmp.size(); i++) {
				ProjectChangeObserver observer = (ProjectChangeObserver)tmp.get(i);
				// Skips a listener that an earlier callback in this same dispatch has removed.
				if(!projectChangeObserver.contains(observer))
					continue;
				observer.onProjectChanged(type, result, id, actiontype, memberid);
			}
		}
	}
	
	native private long registerProjectObserver(long znProject);
	native private void unregisterProjectObserver(long znProject, long handler);
	
	/**
	 * Duplicates are allowed: adding the same observer twice gives two entries and two callbacks,
	 * and it must be removed twice before the native observer is unregistered.
	 */
	public void addProjectObserver(ProjectChangeObserver observer) {
    	if(projectChangeObserver.isEmpty())
    		mHandler = registerProjectObserver(mznProject);
    	
    	projectChangeObserver.add(observer);
    }
    
    public void removeProjectObserver(ProjectChangeObserver observer) {
    	projectChangeObserver.remove(observer);
    	
    	// Unregisters only once the list is empty; removing one of several listeners leaves the
    	// native registration in place.
    	if(projectChangeObserver.isEmpty()) {
    		unregisterProjectObserver(mznProject, mHandler);
    		mHandler = 0;
    	}
    }
    
    private static native boolean isCurUserRoleManager(long znProject);
    public boolean isCurUserRoleManager() {
    	return isCurUserRoleManager(mznProject);
    }
    
    private static native boolean isCurUserCanMgrMember(long znProject);
    public boolean isCurUserCanMgrMember() {
    	return isCurUserCanMgrMember(mznProject);
    }
    
    /**
     * Returns true as soon as some member other than the current user permits the action.
     * RemoveMember passes for any other member if the current user is a manager, otherwise only
     * for a member whose role is 3 or 0. AssignAdmin needs a manager and a member of role 0.
     * CancelAdmin needs a manager and a member of role 2. Any other type, or a project whose only
     * member is the current user, yields false.
     */
    public boolean isCanRunUserAction(int type) {
		ArrayList<ProjectMemberData> list = getMembers();
		
		boolean self_manager = isCurUserRoleManager();
		boolean ret = false;
		
		for (int i=0; i<list.size(); i++) {
			ProjectMemberData obj = list.get(i);
			if (obj.isSelf())
				continue;
			
			int userrole = obj.getRole();
			
			switch (type) {
			case ProjectChange_RemoveMember:
				if (self_manager) {
					ret = true;
				}
				else if (userrole == 3 || userrole == 0) {
					ret = true;
				}
				break;
				
			case ProjectChange_AssignAdmin:
				if (self_manager && userrole == 0) {
					ret = true;
				}
				break;
				
			case ProjectChange_CancelAdmin:
				if (self_manager && userrole == 2) {
					ret = true;
				}
				break;
			}
			
			if (ret) {
				break;
			}
		}
			
		return ret;
    }
    
    private static native ProjectMemberData[] getProjectMembers(long znProject);
    /**
     * Copies the native array into a new list; a null array gives an empty list.
     */
    public ArrayList<ProjectMemberData> getMembers() {
    	ArrayList<ProjectMemberData> list = new ArrayList<ProjectMemberData>();
    	
    	ProjectMemberData[] objs = getProjectMembers(mznProject);
    	
    	if (objs != null) {
	    	for (int i=0; i<objs.length; i++) {
	    		list.add(objs[i]);
	    	}
    	}
    	
    	return list;
    }
    
    /**
     * Same as getMembers, but drops the entry whose isSelf is true.
     */
    public ArrayList<ProjectMemberData> getMembersExcludeSelf() {
    	ArrayList<ProjectMemberData> list = new ArrayList<ProjectMemberData>();
    	
    	ProjectMemberData[] objs = getProjectMembers(mznProject);
    	
    	if (objs != null) {
    		for (int i=0; i<objs.length; i++) {
    			if (!objs[i].isSelf())
    				list.add(objs[i]);
    		}
    	}
    	
    	return list;
    }
    
    private static native ProjectMemberData[] getProjectUnreadMembers(long znProject, int msgid, int sender);
    /**
     * Same null-to-empty handling as getMembers.
     */
    public ArrayList<ProjectMemberData> getUnreadMembers(int msgid, int sender) {
    	ArrayList<ProjectMemberData> list = new ArrayList<ProjectMemberData>();
    	
    	ProjectMemberData[] objs = getProjectUnreadMembers(mznProject, msgid, sender);
    	
    	if (objs != null) {
			for (int i=0; i<objs.length; i++) {
				list.add(objs[i]);
			}
    	}
    	
    	return list;
    }
    
    private static native String getCreateTimeString(long znProject, String format);
    public String getCreateTimeString(String format) {
    	return getCreateTimeString(mznProject, format);
    }
    
    private static native int getManager(long znProject);
    public TeampelUser getManager() {
    	// An id of 0 means no manager, so null is returned.
    	int id = getManager(mznProject);
    	
    	if (id == 0)
    		return null;
    	
    	return new TeampelUser(id);
    }
    
    public void putInName(String name) {
    	putInName(mznProject, name);
    }
    
    public void putInBulletin(String bulletin) {
    	putInBulletin(mznProject, bulletin);
    }
    
    /**
     * Native-only entry points that take the raw handle; they have no instance wrapper.
     */
    public static native boolean startChangeMembers(long znProject, int addMember, int[] users);
    
    public static native void cancelChangeMembers(long znProject);
    
    public static native long getSchedulePtr(long znProject, boolean priv);
    public long getSchedulePtr(boolean priv) {
    	return getSchedulePtr(mznProject, priv);
    }
    
    public static native long getOrgSchedulePtr(long znProject);
    public long getOrgSchedulePtr() {
    	return getOrgSchedulePtr(mznProject);
    }
    
    public void closeProject() {
    	closeProject(mznProject);
    }
    
    public void leaveProject() {
    	leaveProject(mznProject);
    }
    
    private static native boolean isRemoveProjectByLeave(long znProject);
    public boolean isRemoveProjectByLeave() {
    	return isRemoveProjectByLeave(mznProject);
    }
    
    private static native boolean isRemoveProjectBySelfLeave(long znProject);
    public boolean isRemoveProjectBySelfLeave() {
    	return isRemoveProjectBySelfLeave(mznProject);
    }
    
    private static native boolean isRemoveProjectByClose(long znProject);
    public boolean isRemoveProjectByClose() {
    	return isRemoveProjectByClose(mznProject);
    }
    
    private static native boolean isThirdparty(long znProject);
    public boolean isThirdparty() {
    	return isThirdparty(mznProject);
    }
    
    public static native String doGetName(long znProject);
    
    /**
     * Message search screen for a project's history. Its message box comes from the static
     * getSearchMessageBox, which can therefore be called inside the super() argument before
     * mProject is set.
     */
    static class SearchProjectActivity extends MobileMessageSearchActivity {
		private long mProject = 0;
		
		public SearchProjectActivity(long project) {
			super(new MobileMessageWrapper.MobileMessageBox(getSearchMessageBox(project)));
			mProject = project;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Uses the static doGetName on the stored handle because this nested class has no
			// ProjectData instance.
			setTitle(ProjectData.doGetName(mProject));
		}
    }
    
    private static native long getSearchMessageBox(long znProject);
    /**
     * Builds the search screen for the given handle and pushes it onto top as a fake activity.
     */
    public static void searchHistory(long project, ZRealActivity top) {
    	SearchProjectActivity m = new SearchProjectActivity(project);
    	top.startFakeActivity(m);
    }
    
    private native int loadEvents(long znProject);
    /**
     * The delegate is added before the native call starts and stays registered after it. Delegates
     * pile up across calls until a negative result clears them.
     */
    public int loadEvents(ProjectLoadEventsDelegate delegate) {
    	loadEventsDelegate.add(delegate);
    	return loadEvents(mznProject);
    }
    
    /**
     * Returns 1 when no delegate is waiting and 0 otherwise. Each delegate is called in order and
     * its boolean result is ignored. A negative res ends the load, so the list is cleared; a
     * non-negative res keeps the delegates for later results.
     */
    public int onLoadEventsRes(int res, long dataptr, String bookmark) {
    	int ret;
    	if(loadEventsDelegate.isEmpty())
    		ret = 1;
    	else {
    		for(int i = 0; i < loadEventsDelegate.size(); i++) {
    			ProjectLoadEventsDelegate delegate = loadEventsDelegate.get(i);
    			delegate.onProjectLoadEventRes(res, dataptr, bookmark);
    		}
    		
    		if(res < 0)
    			loadEventsDelegate.clear();
    		
    		ret = 0;
    	}
    	
    	return ret;
    }
    
    private native long registerProjectEventObserver(long znProject);
    private native void unregisterProjectEventObserver(long znProject, long handler);
    
    /**
     * Uses the same first-add and last-remove registration scheme as addProjectObserver, with its
     * own handle mEventHandler.
     */
    public void addProjectEventObserver(ProjectEventAddObserver observer) {
    	if(projectEventAddObserver.isEmpty())
    		mEventHandler = registerProjectEventObserver(mznProject);
    	
    	projectEventAddObserver.add(observer);
    }
    
    public void removeProjectEventObserver(ProjectEventAddObserver observer) {
    	projectEventAddObserver.remove(observer);
    	
    	if(projectEventAddObserver.isEmpty()) {
    		unregisterProjectEventObserver(mznProject, mEventHandler);
    		mEventHandler = 0;
    	}
    }
    
    /**
     * An eventType of 0 is ignored and returns 0. A nonzero type with no listeners returns 1.
     * Otherwise the event goes to a snapshot of the listeners, their return values are ignored,
     * and 0 is returned.
     */
    public int onEventAdded(int eventType, long dataptr, String bookmark) {
    	int ret = 0;
    	
    	if(eventType != 0) {
	    	if(projectEventAddObserver.isEmpty())
	    		ret = 1;
	    	else {
	    		ArrayList<ProjectEventAddObserver> tmp = new ArrayList<ProjectEventAddObserver>(projectEventAddObserver);
	    		
	    		for(int i = 0; i < tmp.size(); i++) {
	    			ProjectEventAddObserver observer = tmp.get(i);
	    			observer.onProjectEventAdded(eventType, dataptr, bookmark);
	    		}
	    	}
    	}
    	
    	return ret;
    }
    
}
