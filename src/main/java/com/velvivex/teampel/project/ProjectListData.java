/*
 * Keeps an in-memory tree of project catalogs and projects, each keyed by its parent catalog id,
 * and turns project event messages into localized display text. reloadProjectList clears both maps
 * and then calls the native loaders; createCatalogData(s) and createProjectData(s) append entries,
 * and the list queries, sorting and parent checks read those same two maps. Observers are held in
 * one static list shared by all instances: the first add registers the native observer, and
 * removing the last one unregisters it. getProjectEventString picks a format string by event code
 * and hands note events to formatNoteEvent and task events to TeampelTaskBridge.
 */
package com.velvivex.teampel.project;

import android.annotation.SuppressLint;
import android.content.Context;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.task.TeampelTaskBridge;
import com.velvivex.teampel.task.TeampelTaskMessage;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.ListIterator;

@SuppressLint("UseSparseArrays")
public class ProjectListData{
	@SuppressLint("UseSparseArrays")
	private static ArrayList<ProjectListChangeObserver> listChangeObserver = new ArrayList<ProjectListData.ProjectListChangeObserver>();
	public static interface ProjectListChangeObserver{
		/**
		 * changeType is one of the ProjectListChange_* codes; firstquery arrives from
		 * onProjectListChanged already converted from an int.
		 */
		public void onProejctListChanged(int changeType, int result, int prjID, boolean firstquery); 
	}

	/**
	 * getType returns PROJECT_LIST_ELEMENT_CATALOG or PROJECT_LIST_ELEMENT_PROJECT, and
	 * ComparatorByName orders by that value first, so catalogs (0) sort before projects (1).
	 */
	public static interface ProjectListElement{
		public String getName();
		public int getType();
	}
	
	public final static int PROJECT_LIST_ELEMENT_CATALOG = 0;
	public final static int PROJECT_LIST_ELEMENT_PROJECT = 1;
	
	/**
	 * Change codes passed through onProjectListChanged to every observer as changeType.
	 */
	public final static int ProjectListChange_None = 0;
	public final static int ProjectListChange_QueryProjectList = 1;
	public final static int ProjectListChange_LoadFromDB = 2;
	public final static int ProjectListChange_CreateProject = 3;
	public final static int ProjectListChange_CloseProject = 4;
	public final static int ProjectListChange_RemoveProject = 5;
	public final static int ProjectListChange_AddCatalog = 6;
	public final static int ProjectListChange_EditCatalog = 7;
	public final static int ProjectListChange_RemoveCatalog = 8;
	public final static int ProjectListChange_QueryCatalogList = 9;
	public final static int ProjectListChange_MoveToCatalog = 10;
	public final static int ProjectListChange_JoinProject = 11;
	public final static int ProjectListChange_SetProjectName = 12;
	public final static int ProjectListChange_UpdateProjectInfo = 13;
	public final static int ProjectListChange_LeaveProject = 14;
	public final static int ProjectListChange_AddFile = 15;
	public final static int ProjectListChange_DeleteFile = 16;
	public final static int ProjectListChange_RenameFile = 17;
	public final static int ProjectListChange_MoveFile = 18;

	/**
	 * Event codes read by getProjectEventString; member and basic events take their detail from
	 * the text argument, file events from a pipe-separated text, and task and note events from the
	 * rtf byte buffer.
	 */
	public final static int ProjectEvent_Normal = 0;
	//member change event
	public final static int ProjectEvent_AddMember = 1;
	public final static int ProjectEvent_RemoveMember = 2;
	public final static int ProjectEvent_AssignAsAdmin = 3;
	public final static int ProjectEvent_CancelAsAdmin = 4;
	//basic change event
	public static final int ProjectEvent_SetName = 5;
	public static final int ProjectEvent_SetBulletin = 6;
	public static final int ProjectEvent_SetSchudle = 8;
	//other event
	public static final int ProjectEvent_CloseProject = 101;
	public static final int ProjectEvent_LeaveProject = 102;
	//file event
	public final static int ProjectEvent_AddFile = 200;
	public final static int ProjectEvent_DeleteFile = 201;
	public final static int ProjectEvent_RenameFile = 202;
	public final static int ProjectEvent_MoveFile = 203;
	public final static int ProjectEvent_AddFolder = 204;
	//task event
	public static final int ProjectEvent_CreateTask = 400;
	public static final int ProjectEvent_DeleteTask = 401;
	public static final int ProjectEvent_ModifyTask = 402;
	public static final int ProjectEvent_NEW_TASKFOLDER = 403;
	public static final int ProjectEvent_DEL_TASKFOLDER = 404;
	public static final int ProjectEvent_MODIFY_TASKFOLDER = 405;
	public static final int ProjectEvent_AddTaskComment = 406;
	public static final int ProjectEvent_MOVE_TASKFOLDER = 407;
	//note event
	public static final int ProjectEvent_CreateNote = 500;
	public static final int ProjectEvent_DeleteNote = 501;
	public static final int ProjectEvent_ModifyNote = 502;
	public static final int ProjectEvent_CreateNoteCatalog = 503;
	public static final int ProjectEvent_DeleteNoteCatalog = 504;
	public static final int ProjectEvent_ModifyNoteCatalog = 505;
	public static final int ProjectEvent_MoveNoteCatalog = 506;
	
	
	
	/**
	 * States carried as a number in the text of a ProjectEvent_SetBulletin event; a missing value
	 * or one not listed here gives the generic set-bulletin text.
	 */
	public static final int SetBulletin_Change = 0;
	public static final int SetBulletin_Del = 1;
	public static final int SetBulletin_Add = 2;
	public static final int SetBulletin_ImageChange = 3;
	public static final int SetBulletin_ImageAdd = 4;
	public static final int SetBulletin_ImageDel = 5;
	
	/**
	 * Parent catalog id to its direct child catalogs, in insertion order until sortByName reorders
	 * them.
	 */
	private HashMap<Integer, ArrayList<ProjectCatalogData>> mMapCatalogs = new HashMap<Integer, ArrayList<ProjectCatalogData>>();
	/**
	 * Catalog id to the projects inside it; the same id is also stored on each ProjectData by
	 * createProjectData.
	 */
	private HashMap<Integer, ArrayList<ProjectData>> mMapProjects = new HashMap<Integer, ArrayList<ProjectData>>();
	
	private static native void registerProjectListObserver();
	private static native void unregisterProjectListObserver();
	public static native int getCatalogNum();
	public static native int getProjectNum();
	private native void doGetAllCatalogs();
	private native void doGetAllProjects();
	
	public static native boolean catalogExist(int catalogid);
	public static native boolean createCatalog(String zsCatalogName, int parentid);
	public static native boolean editCatalog(String zsCatalogName, int catalogid);
	public static native boolean removeCatalog(int catalogid);
	public static native boolean movetoCatalog(int zSrcFolder, int zSrcProject);
	public static native boolean setCatalog(int catalogid, int parentid);
	public static native boolean createProject(String zsProjectName, int catalogid);
	public static native void createProjectDataByindex(int index);
	public static native void createCatalogDataByindex(int index);
	public static native ProjectData getProjectFromID(int projectID);
	public static native String getCatalogNameByID(int catalogID);
	public static native boolean isFileNameValid(String filename);
	public static native int createFileFolder(long zFile, String zFolderName);
	public static native int renameFile(long zFile, String zNewName);
	public static native int movetoFile(long zFile, long zNewCatalog);
	public static native boolean fileExist(long zFile);
	public static native int deleteFile(long zFile);
	public static native void openChatSession(int peerid);
	private static native String getNoteEventSubject(byte[] ptr, int len);
	private static native String getNoteEventCatalogname1(byte[] ptr, int len);
	private static native String getNoteEventCatalogname2(byte[] ptr, int len);
	private static native String getNoteEventCatalogname3(byte[] ptr, int len);
	private static native boolean isNoteEventMove(byte[] ptr, int len);

	public final static String TEAMPEL_URL_SCHEME_PRJ_FILE = "teampel_prj_file";
	public final static String TEAMPEL_URL_SCHEME_PRJ_FOLDER = "teampel_prj_folder";
	public static native boolean fileExistByID(int zProject, int zID);
	
	
	public HashMap<Integer, ArrayList<ProjectData>> GetProjectMap()
	{
		return mMapProjects;
	}
	
	/**
	 * Loads the lists right away, so the native side must be ready before the first instance is
	 * built.
	 */
	public ProjectListData()
	{
		reloadProjectList();
	}
	
	/**
	 * Appends with no duplicate check: calling it twice with the same catalogID leaves two entries
	 * under parentid. The child list for a parent is created on first use.
	 */
	public ProjectCatalogData createCatalogData(long znCatalog, int catalogID, int parentid){
		ProjectCatalogData catalog = new ProjectCatalogData(znCatalog, catalogID, parentid);
		ArrayList<ProjectCatalogData> subcatalogs = mMapCatalogs.get(parentid);
		if(subcatalogs == null){
			subcatalogs = new ArrayList<ProjectCatalogData>();
			mMapCatalogs.put(parentid, subcatalogs);
		}
		
		subcatalogs.add(catalog);
		
		return catalog;
	}
	
	/**
	 * id, parentid and pointerval are parallel arrays; the loop runs over id.length, so a shorter
	 * parentid or pointerval array throws ArrayIndexOutOfBoundsException partway, leaving the
	 * entries already added in place.
	 */
	public void createCatalogDatas(JniParameter para){
		int[] id = para.getIntArrayValue("id");
		int[] parentid = para.getIntArrayValue("parentid");
		long[] pointerval = para.getLongArrayValue("pointerval");
		
		for(int i=0; i<id.length; ++i){
			createCatalogData(pointerval[i], id[i], parentid[i]);
		}
	}
	
	/**
	 * Like createCatalogData, but keyed by catalog: a project is added to the list of the catalog
	 * that holds it, with no duplicate check.
	 */
	public ProjectData createProjectData(long znProject, int prjID, int catalogID){
		ProjectData project = new ProjectData(znProject, prjID);
		project.setCatalogID(catalogID);
		ArrayList<ProjectData> subprojects = mMapProjects.get(catalogID);
		if(subprojects == null){
			subprojects = new ArrayList<ProjectData>();
			mMapProjects.put(catalogID, subprojects);
		}
		
		subprojects.add(project);
		
		return project;
	}
	
	/**
	 * Parallel arrays as in createCatalogDatas; the length of id sets the loop count.
	 */
	public void createProjectDatas(JniParameter para){
		int[] projectid = para.getIntArrayValue("id");
		int[] catalogid = para.getIntArrayValue("catalogid");
		long[] pointerval = para.getLongArrayValue("pointerval");
		
		for(int i=0; i<projectid.length; ++i){
			createProjectData(pointerval[i], projectid[i], catalogid[i]);
		}
	}
	
	/**
	 * Works on a copy of the observer list, so an observer that adds or removes observers from
	 * inside its callback doesn't cause a ConcurrentModificationException. firstquery equal to 1
	 * becomes true; any other value becomes false.
	 */
	public static void onProjectListChanged(final int changeType, final int result, final int prjID, final int firstquery){
		ArrayList<ProjectListChangeObserver> tmp = new ArrayList<ProjectListChangeObserver>(listChangeObserver);
		for (int i = 0; i < tmp.size(); i++) {
			ProjectListChangeObserver observer = tmp.get(i);
			observer.onProejctListChanged(changeType, result, prjID, firstquery == 1);
		}
	}
	
	/**
	 * Native registration happens only when the list goes from empty to non-empty. Duplicates are
	 * allowed: adding one observer twice gives two callbacks, and one remove takes out only the
	 * first copy.
	 */
	public static void addProjectListObserver(ProjectListChangeObserver observer){
		
		if(listChangeObserver.isEmpty()){
			registerProjectListObserver();
		}
		listChangeObserver.add(observer);
	}
	
	/**
	 * Unregisters whenever the list is empty after removal, including when the observer was never
	 * in an already empty list.
	 */
	public static void removeProjectListObserver(ProjectListChangeObserver observer){
		listChangeObserver.remove(observer);
		if(listChangeObserver.isEmpty()){
			unregisterProjectListObserver();
		}
	}
	
	/**
	 * Unregisters unconditionally, even if the list was already empty.
	 */
	public static void clearProjectListObserver(){
		listChangeObserver.clear();
		unregisterProjectListObserver();
	}
	
	/**
	 * Clearing first matters, because the create methods append to existing lists; without it a
	 * reload would double every entry. Catalogs load before projects.
	 */
	public void reloadProjectList(){
		clearMap();
		doGetAllCatalogs();
		doGetAllProjects();
	}
	
	/**
	 * Builds a display line for one project event. The sender name is a system name for peer ids
	 * below GAAIHO_SVR_PEER_MAX, otherwise the known user's show name or an error placeholder.
	 * Member events carry a peer id as decimal text; file events carry pipe-separated fields; task
	 * and note events are parsed from rtf. A null or empty result is replaced by the placeholder
	 * string. MainActivity.mInstance must be set before this runs.
	 */
	public static String getProjectEventString(int messageType, int sender, String text, byte[] rtf, int rtflen){
		String result = null;
		Context context = MainActivity.mInstance;
		
		String fromshowname = null;
		if(sender < ApplicationWrapper.GAAIHO_SVR_PEER_MAX)
		{
			fromshowname = context.getString(R.string.project_sysshowname);
		}
		else
		{
			TeampelUser user = TUserWrapper.userFromPeerIDNoCreate(sender);
			if(user == null){
				fromshowname = context.getString(R.string.project_shownameerr);
			}
			else{
				fromshowname = user.getShowName();
			}
		}
		
		switch(messageType){
		case ProjectEvent_Normal:
			break;
		case ProjectEvent_AddMember:
			{
				// Integer.valueOf throws NumberFormatException on non-numeric or null text;
				// nothing here catches it.
				int peerid = Integer.valueOf(text);
				if(TUserWrapper.isCurUser(peerid)){
					result = context.getString(R.string.project_event_addmember_self, fromshowname);
				}
				else{
					String memberName = null;
					TeampelUser memberuser = TUserWrapper.userFromPeerIDNoCreate(peerid);
					if (memberuser == null) {
						memberName = context.getString(R.string.project_shownameerr);
					} else {
						memberName = memberuser.getShowName();
					}
					result = context.getString(R.string.project_event_addmember, fromshowname, memberName);
				}
			}
			break;
		case ProjectEvent_RemoveMember:
			{
				int peerid = Integer.valueOf(text);
				// When the removed peer is the current user, removing oneself (peer equals sender)
				// is shown as leaving the project; being removed by someone else names the sender.
				if(TUserWrapper.isCurUser(peerid)){
					if(peerid == sender){
						result = context.getString(R.string.project_event_leaveproject);
					}
					else{
						result = context.getString(R.string.project_event_removemember_self, fromshowname);
					}
				}
				else{
					// For another member, a self-removal is shown as that member leaving,
					// otherwise as the sender removing the named member.
					if(peerid == sender){
						result = context.getString(R.string.project_event_memberleave, fromshowname);
					}
					else{
						String memberName = null;
						TeampelUser memberuser = TUserWrapper.userFromPeerIDNoCreate(peerid);
						if(memberuser == null){
							memberName = context.getString(R.string.project_shownameerr);
						}
						else{
							memberName = memberuser.getShowName();
						}
						result = context.getString(R.string.project_event_removemember, fromshowname, memberName);
					}
				}
			}
			break;
		case ProjectEvent_AssignAsAdmin:
			{
				int peerid = Integer.valueOf(text);
				if(TUserWrapper.isCurUser(peerid)){
					result = context.getString(R.string.project_event_assignasadmin_self, fromshowname);
				}
				else{
					String memberName = null;
					TeampelUser memberuser = TUserWrapper.userFromPeerIDNoCreate(peerid);
					if(memberuser == null){
						memberName = context.getString(R.string.project_shownameerr);
					}
					else{
						memberName = memberuser.getShowName();
					}
					result = context.getString(R.string.project_event_assignasadmin, fromshowname, memberName);
				}
			}
			break;
		case ProjectEvent_CancelAsAdmin:
			{
				int peerid = Integer.valueOf(text);
				if(TUserWrapper.isCurUser(peerid)){
					result = context.getString(R.string.project_event_cancelasadmin_self, fromshowname);
				}
				else{
					String memberName = null;
					TeampelUser memberuser = TUserWrapper.userFromPeerIDNoCreate(peerid);
					if(memberuser == null){
						memberName = context.getString(R.string.project_shownameerr);
					}
					else{
						memberName = memberuser.getShowName();
					}
					result = context.getString(R.string.project_event_cancelasadmin, fromshowname, memberName);
				}
			}
			break;
		case ProjectEvent_SetName:
			result = context.getString(R.string.project_event_setname, fromshowname);
			break;
		case ProjectEvent_SetBulletin:
			{
				// State stays 0 (SetBulletin_Change) for null or empty text, which falls to the
				// final else branch. For example, text "2" gives the add-bulletin string and "5"
				// the image-delete string.
				int state = 0;
				if(text != null && text.length() > 0){
					state = Integer.valueOf(text);
				}
				
				if(state == SetBulletin_Add)
				{
					result = context.getString(R.string.project_event_addbulletin, fromshowname);
				}
				else if (state == SetBulletin_Del)
				{
					result = context.getString(R.string.project_event_delbulletin, fromshowname);
				}
				else if (state == SetBulletin_ImageChange)
				{
					result = context.getString(R.string.project_event_bulletin_editimage, fromshowname);
				}
				else if (state == SetBulletin_ImageAdd)
				{
					result = context.getString(R.string.project_event_bulletin_uploadimage, fromshowname);
				}
				else if (state == SetBulletin_ImageDel)
				{
					result = context.getString(R.string.project_event_bulletin_delimage, fromshowname);
				}
				else
				{
					result = context.getString(R.string.project_event_setbulletin, fromshowname);
				}
			}
			break;
		case ProjectEvent_SetSchudle:
			result = context.getString(R.string.project_event_setschedule, fromshowname);
			break;
		case ProjectEvent_CloseProject:
			result = context.getString(R.string.project_event_closeproject, fromshowname);
			break;
		case ProjectEvent_LeaveProject:
			{
				// Only whether the leaving peer is the current user is checked; the text for
				// another member uses the sender's name, not the peer in text.
				int peerid = Integer.valueOf(text);
				if(TUserWrapper.isCurUser(peerid)){
					result = context.getString(R.string.project_event_leaveproject);
				}
				else{
					result = context.getString(R.string.project_event_memberleave, fromshowname);
				}
			}
			break;
		case ProjectEvent_AddFile:
		case ProjectEvent_DeleteFile:
		case ProjectEvent_RenameFile:
		case ProjectEvent_MoveFile:
		case ProjectEvent_AddFolder:
			{
				// Splits on a literal pipe. For example "12|345|1|Docs|Docs2" gives parentFolderID
				// 12, fileID 345, fileType 1 and fileName "Docs", then newFileName "Docs2".
				// String.split drops trailing empty fields, so "12|345|0|a|" has four values and
				// newFileName stays "".
				String[] values = text.split("[|]");
				
				int parentFolderID = 0;
				int fileID = 0;
				int fileType = 0;
				String fileName = "";
				String newFileName = "";
				
				int oldParentFolderID = 0;
				String oldParentName = "";
				String newParentName = "";
				
				
				
				//parent | file id | type | file name | new name
				if (values.length > 3)
				{
					//父目录
					int index = 0;
					parentFolderID = Integer.parseInt(values[index++]);
					
					//文件id
					fileID = Integer.parseInt(values[index++]);
					
					//fileType 0 文件 1 is folder
					fileType = Integer.parseInt(values[index++]);
					
					fileName = values[index++];
				}

				if (values.length >= 5){
					//newFileName
					newFileName = values[4];
				}
				
				
				// Only with nine or more fields are indexes 5 to 8 read: field 5 is parsed but not
				// kept, so it must still be numeric; field 6 is the old parent id, and fields 7
				// and 8 become the old and new parent names.
				if (values.length >= 9){
					int index = 5;
					//5
					Integer.parseInt(values[index++]);
					
					//6
					oldParentFolderID = Integer.parseInt(values[index++]);
					
					if (values.length >= 8)
					{
						//7
						oldParentName = values[index++];
					}
					
					if (values.length >= 9)
					{
						//8
						newParentName = values[index++];
					}
				}
				
				String fileEventFormat;
				switch (messageType){
				case ProjectEvent_AddFile:{
					// fileType 1 picks the folder wording; any other value picks the file wording.
					if (1 == fileType){
						fileEventFormat = context.getString(R.string.project_event_addfolder);
					}else{
						fileEventFormat = context.getString(R.string.project_event_addfile);
					}
					// All three values are passed to every format string; String.format ignores
					// the arguments a given format doesn't use.
					result = String.format(fileEventFormat, fromshowname, fileName, newFileName);
					break;
				}
					
				case ProjectEvent_DeleteFile:{
					if (1 == fileType){
						fileEventFormat = context.getString(R.string.project_event_deletefolder);
					}else{
						fileEventFormat = context.getString(R.string.project_event_deletefile);
					}
					result = String.format(fileEventFormat, fromshowname, fileName, newFileName);
					break;
				}
					
				case ProjectEvent_RenameFile:{
					if (1 == fileType){
						fileEventFormat = context.getString(R.string.project_event_renamefolder);
					}else{
						fileEventFormat = context.getString(R.string.project_event_renamefile);
					}
					result = String.format(fileEventFormat, fromshowname, fileName, newFileName);
					break;
				}
					
				case ProjectEvent_MoveFile:{
					// The detailed source-to-target wording needs both parent names, which only a
					// text of nine or more fields with non-empty fields 7 and 8 provides.
					if (oldParentName.isEmpty() || newParentName.isEmpty()){
						if (1 == fileType){
							fileEventFormat = context.getString(R.string.project_event_movefolder);
						}else{
							fileEventFormat = context.getString(R.string.project_event_movefile);
						}
						result = String.format(fileEventFormat, fromshowname, fileName, newFileName);
						
					}else{
						//move file/folder %s %s -> %s
						if (1 == fileType){
							fileEventFormat = context.getString(R.string.project_event_movefolder_detail);
						}else{
							fileEventFormat = context.getString(R.string.project_event_movefile_detail);
						}
						
						// Folder id 0 stands for the project's document root, so its name is
						// replaced by the localized root-folder label; parentFolderID from field 0
						// is the new parent.
						if (0 == oldParentFolderID){
							oldParentName = context.getString(R.string.prj_doc_root_folder2);
						}
						
						if (0 == parentFolderID){
							newParentName = context.getString(R.string.prj_doc_root_folder2);
						}
						
						result = String.format(fileEventFormat, fromshowname, fileName, oldParentName, newParentName);
					}
					break;
				}
					
				case ProjectEvent_AddFolder:{
					// Folder uploads use one format whatever fileType holds.
					fileEventFormat = context.getString(R.string.project_event_uploadfolder);
					
					result = String.format(fileEventFormat, fromshowname, fileName, newFileName);
					break;
				}
				}
			}
			break;
		case ProjectEvent_CreateTask:
		case ProjectEvent_DeleteTask:
		case ProjectEvent_ModifyTask:
		case ProjectEvent_NEW_TASKFOLDER:
		case ProjectEvent_DEL_TASKFOLDER:
		case ProjectEvent_MODIFY_TASKFOLDER:
		case ProjectEvent_AddTaskComment:
		case ProjectEvent_MOVE_TASKFOLDER:
			{
				// If the task message can't be parsed and null is returned, result stays null and
				// the placeholder is used at the end.
				TeampelTaskMessage msg = TeampelTaskBridge.ParseTaskMessage(rtf, rtflen);
				if(msg != null){
					result = msg.FormatMessage(context.getResources());
				}
			}
			break;
		case ProjectEvent_CreateNote:
		case ProjectEvent_DeleteNote:
		case ProjectEvent_ModifyNote:
		case ProjectEvent_CreateNoteCatalog:
		case ProjectEvent_DeleteNoteCatalog:
		case ProjectEvent_ModifyNoteCatalog:
		case ProjectEvent_MoveNoteCatalog:
			// rtf is passed on as the note event payload; the text argument is not used for note
			// events.
			result = formatNoteEvent( messageType,  sender, rtf, rtflen);
			break;
		default:
			break;
		}
		
		
		// Ensures the caller always gets displayable text: a null or empty result from any branch
		// becomes the placeholder string.
		if(result == null || result.length() <= 0){
			result = context.getString(R.string.project_shownameerr);
		}
		return result;
	}
	
	/**
	 * Maps a file event code and fileType to the same format strings that getProjectEventString
	 * chooses inline; returns null for any other event code.
	 */
	private static String getFileEventRes(int eventType, int fileType)
	{
		Context context = MainActivity.mInstance;
		String fileEventFormat = null;
		switch (eventType){
		case ProjectEvent_AddFile:{
			if (1 == fileType){
				fileEventFormat = context.getString(R.string.project_event_addfolder);
			}else{
				fileEventFormat = context.getString(R.string.project_event_addfile);
			}
		}break;
			
		case ProjectEvent_DeleteFile:{
			if (1 == fileType){
				fileEventFormat = context.getString(R.string.project_event_deletefolder);
			}else{
				fileEventFormat = context.getString(R.string.project_event_deletefile);
			}
		}break;
			
		case ProjectEvent_RenameFile:{
			if (1 == fileType){
				fileEventFormat = context.getString(R.string.project_event_renamefolder);
			}else{
				fileEventFormat = context.getString(R.string.project_event_renamefile);
			}
		}break;
			
		case ProjectEvent_MoveFile:{
			if (1 == fileType){
				fileEventFormat = context.getString(R.string.project_event_movefolder);
			}else{
				fileEventFormat = context.getString(R.string.project_event_movefile);
			}
		}break;
			
		case ProjectEvent_AddFolder:{
			//文件夹
			fileEventFormat = context.getString(R.string.project_event_uploadfolder);
		}break;
		}
		
		return fileEventFormat;
	}
	
	/**
	 * Reads the subject and catalog names from the event bytes through native calls. Unlike
	 * getProjectEventString, the sender name skips the system-peer check and uses only user
	 * lookup. Note events take the first branch and catalog events the second; each picks a format
	 * string and then fills it with two to four arguments.
	 */
	private static String formatNoteEvent(int type, int sender, byte[] text, int textlength){
		
		Context context = MainActivity.mInstance;
		String subject = getNoteEventSubject(text, textlength);
		String catalogname1 = "";
		String catalogname2 = "";
		String catalogname3 = "";
		
		String fromshowname = null;
		TeampelUser user = TUserWrapper.userFromPeerIDNoCreate(sender);
		if(user == null){
			fromshowname = context.getString(R.string.project_shownameerr);
		}
		else{
			fromshowname = user.getShowName();
		}
		
		String result = null;
		
		if((type != ProjectEvent_CreateNoteCatalog) && (type != ProjectEvent_ModifyNoteCatalog) && (type != ProjectEvent_DeleteNoteCatalog) && (type != ProjectEvent_MoveNoteCatalog)){

			String formatString = null;
			switch(type){
			case ProjectEvent_CreateNote:
				formatString = context.getString(R.string.note_projectmessage_createnote);
				break;
			case ProjectEvent_DeleteNote:
				formatString = context.getString(R.string.note_projectmessage_deletenote);
				break;
			case ProjectEvent_ModifyNote:
				// A modify event can really be a move; a native null name is treated as empty.
				// movenote2 is chosen when either catalog name is present.
				if(isNoteEventMove(text, textlength)){
					catalogname1 = getNoteEventCatalogname1(text, textlength);
					catalogname2 = getNoteEventCatalogname2(text, textlength);

					if(catalogname1 == null){
						catalogname1 = "";
					}
					if(catalogname2 == null){
						catalogname2 = "";
					}

					if(catalogname1.isEmpty() && catalogname2.isEmpty()){
						formatString = context.getString(R.string.note_projectmessage_movenote);
					}
					else
					{
						formatString = context.getString(R.string.note_projectmessage_movenote2);
					}
				}
				else{
					formatString = context.getString(R.string.note_projectmessage_modifynote);
				}
				break;
			}

			if(formatString == null){
				result = null;
			}
			else{
				// An empty subject is replaced by the no-subject label before formatting.
				String subjecttext = context.getString(R.string.note_nosubject);
				if(subject.isEmpty()){
					subjecttext = context.getString(R.string.note_nosubject);
				}
				else{
					subjecttext = subject;
				}

				// Create, delete and plain modify leave both catalog names "", so a two-argument
				// format is used; for a move, a missing side is shown as the root folder, e.g. ""
				// and "Work" become root and "Work".
				if(catalogname1.isEmpty() && catalogname2.isEmpty()){
					result = String.format(formatString, fromshowname, subjecttext);
				}
				else{
					if(catalogname1.isEmpty()){
						catalogname1 = context.getString(R.string.note_folder_root);
					}
					if(catalogname2.isEmpty()){
						catalogname2 = context.getString(R.string.note_folder_root);
					}

					result = String.format(formatString, fromshowname, subjecttext, catalogname1, catalogname2);
				}

			}
		}
		else{
			// Catalog events: only modify reads names 1 and 2, only move reads names 2 and 3, and
			// the rest fetch name 1 later while formatting.
			String formatString = null;
			switch(type){
			case ProjectEvent_CreateNoteCatalog:{
				formatString = context.getString(R.string.note_projectmessage_createfolder);
			}break;
			case ProjectEvent_DeleteNoteCatalog:{
				formatString = context.getString(R.string.note_projectmessage_deletefolder);
			}break;
			case ProjectEvent_ModifyNoteCatalog:{
				catalogname1 = getNoteEventCatalogname1(text, textlength);
				catalogname2 = getNoteEventCatalogname2(text, textlength);

				if(catalogname1 == null){
					catalogname1 = "";
				}
				if(catalogname2 == null){
					catalogname2 = "";
				}

				formatString = context.getString(R.string.note_projectmessage_modifyfolder);
			}break;
			case ProjectEvent_MoveNoteCatalog:{
				catalogname2 = getNoteEventCatalogname2(text, textlength);
				catalogname3 = getNoteEventCatalogname3(text, textlength);

				if(catalogname2 == null){
					catalogname2 = "";
				}
				if(catalogname3 == null){
					catalogname3 = "";
				}

				// movefolder2 is used when either the source or target name is present; otherwise
				// the shorter move format is used.
				if(catalogname2.isEmpty() && catalogname3.isEmpty()){
					formatString = context.getString(R.string.note_projectmessage_movefolder);
				}
				else{
					formatString = context.getString(R.string.note_projectmessage_movefolder2);
				}
			}break;
			}

			if(formatString == null){
				result = null;
			}
			else{

				// Modify passes the second catalog name before the first.
				if(type == ProjectEvent_ModifyNoteCatalog){
					result = String.format(formatString, fromshowname, catalogname2, catalogname1);
				}
				else if(catalogname2.isEmpty() && catalogname3.isEmpty()){

					catalogname1 = getNoteEventCatalogname1(text, textlength);

					if(catalogname1 == null){
						catalogname1 = "";
					}
					result = String.format(formatString, fromshowname, catalogname1);
				}
				else
				{
					// Move with at least one name: an empty source or target becomes the root
					// folder label.
					catalogname1 = getNoteEventCatalogname1(text, textlength);

					if(catalogname1 == null){
						catalogname1 = "";
					}

					if(catalogname2.isEmpty()){
						catalogname2 = context.getString(R.string.note_folder_root);
					}
					if(catalogname3.isEmpty()){
						catalogname3 = context.getString(R.string.note_folder_root);
					}

					result = String.format(formatString, fromshowname, catalogname1, catalogname2, catalogname3);
				}
			}
		}



		return result;
	}
	
	/**
	 * False when the native lookup finds no project for the id; otherwise whether the current user
	 * can manage members.
	 */
	public static boolean hasSuperPermissionToFile(int projectid){
		ProjectData project = getProjectFromID(projectid);
		
		if(project != null){
			return project.isCurUserCanMgrMember();
		}
		return false;
	}
	
	/**
	 * A folder can be deleted by a member manager, or by anyone when it has no children. A file
	 * qualifies only in states 1, -4 or -5, and then only for a member manager or when the current
	 * user is its sender; any other state gives false.
	 */
	public static boolean canDeleteFile(ProjectFileData file){
		boolean ret = false;
		
		// type 1 is a folder
		if(file.getType() == 1){
			ret = hasSuperPermissionToFile(file.getProjectID()) || file.getNumChild() <= 0;
		}
		else{
			int filestate = file.getFileState();
			if( filestate == 1 ||
					filestate == -4 ||
					filestate == -5){
				
				ret = hasSuperPermissionToFile(file.getProjectID());
				
				
				if(!ret){
					ret = file.getSender().isSelf();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Folders are always renamable; files follow the same state and permission rule as
	 * canDeleteFile.
	 */
	public static boolean canRenameFile(ProjectFileData file){
		boolean ret = false;
		
		// type 1 is a folder
		if(file.getType() == 1){
			ret = true;
		}
		else{
			int filestate = file.getFileState();
			if( filestate == 1 ||
					filestate == -4 ||
					filestate == -5){
				
				ret = hasSuperPermissionToFile(file.getProjectID());
				
				
				if(!ret){
					ret = file.getSender().isSelf();
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * Child catalogs plus projects directly under catalogid; e.g. 2 catalogs and 3 projects give
	 * 5. An unknown id gives 0.
	 */
	public int getElementCount(int catalogid){
		int num = 0;
		ArrayList<ProjectCatalogData> subCatalogs = mMapCatalogs.get(catalogid);
		if(subCatalogs != null)
		{
			num += subCatalogs.size();
		}
		ArrayList<ProjectData> subProjects = mMapProjects.get(catalogid);
		
		if(subProjects != null){
			num += subProjects.size();
		}
		return num;
	}
	
	/**
	 * Positions run through child catalogs first, then projects. With 2 catalogs and 3 projects,
	 * position 1 is the second catalog, position 3 is project index 1, and position 5 returns
	 * null.
	 */
	ProjectListElement getElement(int position, int catalogid){
		int num = 0;
		ArrayList<ProjectCatalogData> subCatalogs = mMapCatalogs.get(catalogid);
		if(subCatalogs != null){
			if(subCatalogs.size() > position){
				return subCatalogs.get(position);
			}
			num += subCatalogs.size();
		}
		ArrayList<ProjectData> subProjects = mMapProjects.get(catalogid);
		
		if(subProjects != null){
			if(subProjects.size() > position - num){
				return subProjects.get(position - num);
			}
		}
		return null;
	}
	
	
	/**
	 * Checks only the direct children of pCatalogID, by exact, case-sensitive name match.
	 */
	public boolean catalogExistInList(int pCatalogID, String zsName){
		ArrayList<ProjectCatalogData> subCatalogs = mMapCatalogs.get(pCatalogID);
		if(subCatalogs != null){
			for(int i = 0; i < subCatalogs.size(); ++i){
				ProjectCatalogData child = subCatalogs.get(i);
				if(zsName.equals(child.getName())){
					return true;
				}
			}
		}
		return false;
	}

	public int getCatalogElementCount(int catalogid){
		int num = 0;
		ArrayList<ProjectCatalogData> subCatalogs = mMapCatalogs.get(catalogid);
		if(subCatalogs != null)
		{
			num += subCatalogs.size();
		}
		
		return num;
	}
	
	/**
	 * Catalogs only; a position past the end, or an unknown catalogid, gives null.
	 */
	ProjectCatalogData getCatalogElement(int position, int catalogid){
		
		ArrayList<ProjectCatalogData> subCatalogs = mMapCatalogs.get(catalogid);
		if(subCatalogs != null && subCatalogs.size() > position){
			return subCatalogs.get(position);
		}
		
		return null;
	}
	
	/**
	 * Type difference first, then String.compareTo, which is case-sensitive and compares by UTF-16
	 * code units, so "Zeta" sorts before "alpha".
	 */
	private class ComparatorByName implements Comparator<ProjectListElement> {

		@Override
		public int compare(ProjectListElement arg0, ProjectListElement arg1) {
			int result = 0;
			
			if(arg0.getType() != arg1.getType()){
				result = arg0.getType() - arg1.getType();
			}
			else{
				String name1 = arg0.getName();
				String name2 = arg1.getName();
			
				result = name1.compareTo(name2);
			}
			return result;
		}
		
	}
	
	/**
	 * Sorts copies and writes them back through ListIterator.set, so the lists held in the maps
	 * stay the same objects and anyone holding them sees the new order. Catalogs and projects are
	 * sorted separately, matching the catalogs-first layout used by getElement.
	 */
	public void sortByName(int catalogid){
		
		ArrayList<ProjectCatalogData> subCatalogs = mMapCatalogs.get(catalogid);
		if(subCatalogs != null){
			ProjectCatalogData[] array = subCatalogs.toArray(new ProjectCatalogData[subCatalogs.size()]);
			Arrays.sort(array, new ComparatorByName());
			
			int i = 0;
			ListIterator<ProjectCatalogData> itCatalog = subCatalogs.listIterator();
			while(itCatalog.hasNext()){
				itCatalog.next();
				itCatalog.set(array[i++]);
			}
		}
		
		ArrayList<ProjectData> subProjects = mMapProjects.get(catalogid);
		if(subProjects != null){
			ProjectData[] array = subProjects.toArray(new ProjectData[subProjects.size()]);
			Arrays.sort(array, new ComparatorByName());
			
			int i = 0;
			ListIterator<ProjectData> itProject = subProjects.listIterator();
			while(itProject.hasNext()){
				itProject.next();
				itProject.set(array[i++]);
			}
		}
	}
	
	/**
	 * Only empties the Java maps; the native side keeps its own data.
	 */
	public void clearMap(){
		mMapCatalogs.clear();
		mMapProjects.clear();
	}
	
	/**
	 * True only when src is a direct child catalog of dest; deeper descendants are not searched.
	 */
	public boolean targetIsCatalogParent(int dest, int src){
		ArrayList<ProjectCatalogData> subCatalogs = mMapCatalogs.get(dest);
		if(subCatalogs != null){
			for(int i = 0; i < subCatalogs.size(); ++i){
				ProjectCatalogData data = subCatalogs.get(i);
				if(data.getCatalogID() == src){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True only when project src sits directly in catalog dest.
	 */
	public boolean targetIsProjectParent(int dest, int src){
		ArrayList<ProjectData> subProjects = mMapProjects.get(dest);
		if(subProjects != null){
			for(int i = 0; i < subProjects.size(); ++i){
				ProjectData data = subProjects.get(i);
				if(data.getProjectID() == src){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Depth-first search through the catalog map: true when targetid is any descendant of srcid.
	 * Target 0 is never treated as a descendant, so moving into id 0 always passes this check.
	 */
	public boolean checkTargetIsSourceChild(int targetid, int srcid){
		if( targetid == 0){
			return false;
		}
		
		ArrayList<ProjectCatalogData> subCatalogs = mMapCatalogs.get(srcid);
		if(subCatalogs != null){
			for(int i = 0; i < subCatalogs.size(); ++i){
				ProjectCatalogData data = subCatalogs.get(i);
				if(data.getCatalogID() == targetid){
					return true;
				}
				
				if(checkTargetIsSourceChild(targetid, data.getCatalogID())){
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Resolves catalogID to its name natively, then looks for a direct child of pCatalogID with
	 * that same name, so a different catalog sharing the name also counts. A null name gives
	 * false.
	 */
	public boolean isCatalogExist(int pCatalogID,  int catalogID){
		
		boolean ret = false;
		String name = getCatalogNameByID(catalogID);
				
		if(name != null)
		{
			ArrayList<ProjectCatalogData> subCatalogs = mMapCatalogs.get(pCatalogID);
			if(subCatalogs != null){
				for(int i = 0; i < subCatalogs.size(); ++i){
					ProjectCatalogData child = subCatalogs.get(i);
					if(name.equals(child.getName())){
						return true;
					}
				}
			}
		}
		
		return ret;
	}
}
