/*
 * Represents one task in a project: plain fields plus four encoded fields, three comma-separated
 * strings (attendee peer ids, tag ids, dependents) and one byte blob for references. Each encoded
 * field has a list cache that is built on first access and written back only by the matching
 * Combine method. Because modifyFields, Clone and ToParams read only the encoded strings and blob,
 * a caller that edits a cached list must call Combine before comparing, cloning or sending the
 * task. The reminder helpers at the end convert between a single picker index and the pair of
 * reminder minutes and base flag.
 */
package com.velvivex.teampel.task;

import android.content.Context;

import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TeampelTask {
	/**
	 * Project the task belongs to; ParseReference also stamps it onto every reference it decodes.
	 */
	private int prjID;

	private int taskID;

	private int creator;

	/**
	 * Peer id of the assignee; 0 (INVALID_PEERID) means nobody, and filterByTaskNameOrExecuter
	 * then skips the user lookup.
	 */
	private int executer;
	
	/**
	 * Cache of attendeeStr resolved to users; it stays null until getTaskAttendeeArray or
	 * ParseAttendees runs, and changes to it reach attendeeStr only through CombineAttendees.
	 */
	private ArrayList<TeampelUser> attendeeArray;

	/**
	 * Comma-separated attendee peer ids, for example "12,7"; empty tokens are skipped when parsed.
	 */
	private String attendeeStr;

	private long startTime;

	private long endTime;

	private int percent;

	private int priority;

	private String name;

	private String desc;

	/**
	 * Reminder offset in minutes, or -1 (INVALID_REMINDER) for none; only the values listed in
	 * reminderValueToIndex map to a picker index.
	 */
	private int reminder;
	
	/**
	 * Zero or nonzero; a nonzero value moves the reminder into the second picker block, indexes 14
	 * to 26.
	 */
	private int reminderBaseEnd;

	/**
	 * Bit set; bit 0x1 is TASK_FLAG_DISMISS_REMINDER.
	 */
	private int flag;

	private int curLogID;

	private int maxLogID;

	private int curCommentID;

	private int maxCommentID;
	
	private long createTime;
	
	private String tagsStr;
	
	/**
	 * Integer cache of tagsStr; SetTagsStr resets it to null so it is rebuilt on the next
	 * getTaskTags.
	 */
	private ArrayList<Integer> tagsArray;
	
	private int mileStone;
	
	private int workload;
	
	private int folderID;
	
	private String depStr;

	/**
	 * Parsed form of depStr; SetDepStr resets it to null.
	 */
	private ArrayList<TeampelTaskDependent> depArray;
	
	private int parentTaskID;
	
	private int numChildren;
	
	/**
	 * Encoded reference list decoded by TeampelTaskBridge.ParseTaskReference; null stands for no
	 * references, which is also what CombineReference writes for an empty list.
	 */
	private byte[] refStr;
	
	private ArrayList<TeampelTaskReference> refArray;
	
	private int reminderByMail;

	/**
	 * Built-in tag ids; TagComparator always places FAV_TAG_TAGID ahead of a different tag.
	 */
	public static final int FAV_TAG_TAGID = 1;
	public static final int BLUE_TAG_TAGID = 2;
	public static final int ORANGE_TAG_TAGID = 3;
	public static final int GREEN_TAG_TAGID = 4;
	
	/**
	 * Reminder value meaning none; reminderValueToIndex maps it to index 0 whatever the base.
	 */
	public static final int INVALID_REMINDER = -1;
	
	final static int INVALID_OP_ID = 0;
	
	final static int INVALID_PEERID = 0;
	final static int INVALID_TASKID = 0;
	final static int INVALID_LOGID = 0;
	
	final static int INVALID_PERCENT = -1;
	final static int INVALID_OWNERTYPE = 0;
	
	final static long INVALID_TIMESTAMP = 0;
	
	public final static int OWNER_PROJECT = 2;
	
	final static int PROJECT_TASK_TYPE = 2;
	
	final static int TASK_EVENT_CREATE_TASK = 400;
	final static int TASK_EVENT_DELETE_TASK = 401;
	final static int TASK_EVENT_MODIFY_TASK = 402;
	final static int TASK_EVENT_NEW_TASKFOLDER = 403;
	final static int TASK_EVENT_DEL_TASKFOLDER = 404;
	final static int TASK_EVENT_MODIFY_TASKFOLDER = 405;
	final static int TASK_EVENT_NEW_TASKCOMMENT = 406;
	final static int TASK_EVENT_MOVE_TASKFOLDER = 407;
	
	public int getReminderByMail() {
		return reminderByMail;
	}

	public void setReminderByMail(int reminderByMail) {
		this.reminderByMail = reminderByMail;
	}

	/**
	 * Copies every argument as given without parsing anything, so all list caches start null;
	 * refStr is stored by reference, not copied. Clone relies on this constructor.
	 */
	public TeampelTask(int prjID,
			int taskID, int creator, int executer, int percent, int priority, int reminder, int flag,
			int curLogID, int maxLogID, int curCommentID, int maxCommmentID,
			String name, String desc,
			String Attendees, long startTime, long endTime, long createTime, String tags,
			int reminderBaseEnd, int mileStone, int workload, int folderID, String depStr, int parentID, int numChildren, byte[]refStr, int reminderByMail) {
		this.prjID = prjID;
		this.taskID = taskID;
		this.creator = creator;
		this.executer = executer;
		this.percent = percent;
		this.priority = priority;
		this.reminder = reminder;
		this.flag = flag;
		this.curLogID = curLogID;
		this.maxLogID = maxLogID;
		this.curCommentID = curCommentID;
		this.maxCommentID = maxCommmentID;
		this.name = name;
		this.desc = desc;
		this.attendeeStr = Attendees;
		this.startTime = startTime;
		this.endTime = endTime;
		this.createTime = createTime;
		this.tagsStr = tags;
		this.reminderBaseEnd = reminderBaseEnd;
		this.mileStone = mileStone;
		this.workload = workload;
		this.folderID = folderID;
		this.depStr = depStr;
		this.parentTaskID = parentID;
		this.numChildren = numChildren;
		this.refStr = refStr;
		this.reminderByMail = reminderByMail;
	}
	
	public int getFolderID() {
		return folderID;
	}

	public void setFolderID(int folderID) {
		this.folderID = folderID;
	}

	/**
	 * Builds an unsaved task: taskID 0, creator taken from the bridge's current user, normal
	 * priority and no reminder. Strings start empty rather than null so that the equals calls in
	 * modifyFields and the parsers can run on a fresh task.
	 */
	public TeampelTask(int prjID) {
		this.prjID = prjID;
		this.taskID = INVALID_TASKID;
		this.creator = TeampelTaskBridge.getCurUserID();
		this.executer = 0;
		this.percent = 0;
		this.priority = GTP_NORMAL;
		this.reminder = INVALID_REMINDER;
		this.flag = 0;
		this.curLogID = INVALID_LOGID;
		this.maxLogID = INVALID_LOGID;
		this.curCommentID = INVALID_LOGID;
		this.maxCommentID = INVALID_LOGID;
		this.name = new String();
		this.desc = new String();
		this.attendeeStr = new String();
		this.startTime = INVALID_TIMESTAMP;
		this.endTime = INVALID_TIMESTAMP;
		this.createTime = INVALID_TIMESTAMP;
		this.tagsStr = new String();
		this.reminderBaseEnd = 0;
		this.mileStone = 0;
		this.workload = 0;
		this.folderID = 0;
		this.depStr = new String();
		this.parentTaskID = 0;
		this.numChildren = 0;
		this.refStr = null;
		this.reminderByMail = 0;
	}
	
	public int getPrjID() {
		return prjID;
	}
	public void setPrjID(int prjID) {
		this.prjID = prjID;
	}
	
	public byte[] getRefStr() {
		return refStr;
	}

	public void setRefStr(byte[] refStr) {
		this.refStr = refStr;
	}

	/**
	 * Bit within flag; the op codes below run from 0 to 11 by increments and then continue with
	 * fixed values, so GTO_MODIFY_TASK_PARENT works out to 19 + 6 = 25.
	 */
	final static int TASK_FLAG_DISMISS_REMINDER = 0x00000001;

	final static int GTO_INVALID_OP = 0;

	final static int GTO_VIEW_TASK = GTO_INVALID_OP + 1;

	final static int GTO_REMINDER_TASK = GTO_VIEW_TASK + 1;

	final static int GTO_NEW_TASK = GTO_REMINDER_TASK + 1;

	final static int GTO_DEL_TASK = GTO_NEW_TASK + 1;

	final static int GTO_MODIFY_TASK = GTO_DEL_TASK + 1;

	final static int GTO_QUERY_TASK = GTO_MODIFY_TASK + 1;

	final static int GTO_QUERY_TASKLOG = GTO_QUERY_TASK + 1;

	final static int GTO_LOAD_DATABASE = GTO_QUERY_TASKLOG + 1;
	
	final static int GTO_NEW_COMMENT = GTO_LOAD_DATABASE + 1;

	final static int GTO_QUERY_COMMENT = GTO_NEW_COMMENT + 1;
	
	final static int GTO_NEW_FILTER = GTO_QUERY_COMMENT + 1;
	
	final static int GTO_DEL_FILTER = 13;
	
	final static int GTO_MODIFY_FILTER = 12;
	
	final static int GTO_QUERY_FILTER = 15;
	
	final static int GTO_REORDER_FILTER = 14;
	
	final static int GTO_SYNC_PROJECT_STATE = 16;
	
	final static int GTO_MODIFY_TASKTAGS = GTO_SYNC_PROJECT_STATE + 1;
	
	final static int GTO_NEW_TASK_FOLDER = 19;
	
	final static int GTO_DEL_TASK_FOLDER = GTO_NEW_TASK_FOLDER + 1;
	
	final static int GTO_MODIFY_TASK_FOLDER = GTO_DEL_TASK_FOLDER + 1;
	
	final static int GTO_QUERY_TASK_FOLDER = GTO_MODIFY_TASK_FOLDER + 1;
	
	final static int GTO_DEL_TASKS_AND_FOLDERS = GTO_QUERY_TASK_FOLDER + 1;
	
	final static int GTO_MOVE_TASKS_AND_FOLDERS = GTO_DEL_TASKS_AND_FOLDERS + 1;
	
	final static int GTO_MODIFY_TASK_PARENT = GTO_MOVE_TASKS_AND_FOLDERS + 1;
	
	/**
	 * Notification codes are grouped in blocks: tags 1 to 6, tasks 10 to 16, logs and comments 20
	 * to 22, filters 30 to 35, task tags 40 to 41, folders 50 to 53.
	 */
	final static int GTN_INVALID_NOTIFY = 0;

	final static int GTN_TAGS_LOADED = GTN_INVALID_NOTIFY + 1;

	final static int GTN_TAGS_SYNCED = GTN_TAGS_LOADED + 1;

	final static int GTN_TAGS_CHANGED = GTN_TAGS_SYNCED + 1;

	final static int GTN_TAG_ADDED = GTN_TAGS_CHANGED + 1;

	final static int GTN_TAG_MODIFIED = GTN_TAG_ADDED + 1;

	final static int GTN_TAG_REMOVED = GTN_TAG_MODIFIED + 1;

	final static int GTN_TASK_NEWED = 10;

	final static int GTN_TASK_DELETED = GTN_TASK_NEWED + 1;

	final static int GTN_TASK_MODIFYED = GTN_TASK_DELETED + 1;

	final static int GTN_TASKS_CHANGED = 15;

	final static int GTN_TASKS_SYNCED = GTN_TASKS_CHANGED + 1;

	final static int GTN_TASKLOGS_CHANGED = 20;

	final static int GTN_COMMENT_NEWED = GTN_TASKLOGS_CHANGED + 1;

	final static int GTN_COMMENTS_CHANGED = GTN_COMMENT_NEWED + 1;

	final static int GTN_FILTER_NEWED = 30;

	final static int GTN_FILTER_DELETED = GTN_FILTER_NEWED + 1;

	final static int GTN_FILTER_MODIFYED = GTN_FILTER_DELETED + 1;

	final static int GTN_FILTERS_CHANGED = 34;
	
	final static int GTN_FILTER_REORDERED = 33;
	
	final static int GTN_FILTERS_SYNCED = 35;
	
	final static int GTN_TASK_TAGS_CHANGED = 40;
	
	final static int GTN_TASK_TAGS_SYNCED = GTN_TASK_TAGS_CHANGED + 1;

	final static int GTN_TASKFOLDER_NEWED = 50;

	final static int GTN_TASKFOLDER_DELETED = GTN_TASKFOLDER_NEWED + 1;

	final static int GTN_TASKFOLDER_MODIFYED = GTN_TASKFOLDER_DELETED + 1;

	final static int GTN_TASKFOLDERS_CHANGED = GTN_TASKFOLDER_MODIFYED + 1;
	
	// for the task owner
	final static int GTN_TASKOWNER_INITIALIZED = 1;
	/**
	 * The task owner codes run from 1 to 5 and so share values with the tag notifications; a code
	 * alone does not tell which group it belongs to.
	 */
	final static int GTN_TASKOWNER_NEWED = GTN_TASKOWNER_INITIALIZED + 1;
	final static int GTN_TASKOWNER_CLOSED = GTN_TASKOWNER_NEWED + 1;
	final static int GTN_TASKOWNER_CHANGED = GTN_TASKOWNER_CLOSED + 1;
	final static int GTN_TASKOWNER_SELECTED = GTN_TASKOWNER_CHANGED + 1;
	final static int GTN_TASKMAPPEDDATA_INITIALIZED = 60;
	final static int GTN_TASKPARENTDATA_INITIALIZED = 62;

	/*
	 * Task priorities
	 */
	final static int GTP_LOW = 0;

	/**
	 * Priorities are ordered low 0, normal 1, high 2; the second constructor defaults to normal.
	 */
	final static int GTP_NORMAL = GTP_LOW + 1;

	final static int GTP_HIGH = GTP_NORMAL + 1;
	
	/**
	 * One bit per field so that modifyFields can OR them together; a change in percent and name
	 * yields 0x80 | 0x01 = 0x81. LOCATION, COMPLETE_TIME, GROUPID, MODIFY_TIME and PARENTTASK are
	 * never set by modifyFields.
	 */
	final static int GTF_INVALID = 0;
	final static int GTF_SUBJECT = 0x00000001;
	final static int GTF_LOCATION = 0x00000002;
	final static int GTF_DESCRIPTION = 0x00000004;
	final static int GTF_START_TIME = 0x00000008;
	final static int GTF_END_TIME = 0x00000010;
	final static int GTF_COMPLETE_TIME = 0x00000020;
	final static int GTF_PRIORITY = 0x00000040;
	final static int GTF_PERCENT = 0x00000080;
	final static int GTF_EXECUTER = 0x00000100;
	final static int GTF_REMINDER = 0x00000200;
	final static int GTF_GROUPID = 0x00000400;
	final static int GTF_ATTENDEE = 0x00000800;
	final static int GTF_MODIFY_TIME = 0x00001000;
	final static int GTF_MILESTONE = 0x00002000;
	final static int GTF_WORKLOAD = 0x00004000;
	
	final static int GTF_DEPENDENTS = 0x00008000;
	final static int GTF_PARENTTASK = 0x00010000;
	final static int GTF_REFERENCES = 0x00020000;
	final static int GTF_REMINDERBYMAIL = 0x00040000;
	

	/**
	 * The filter type codes below are not declared in numeric order; the "mine" filters use 1 to 3
	 * and the others use 10 to 23.
	 */
	final static int FILTER_ALL_FOLDER_MODE = 30;
	

	// The filter type
	final static int FILTER_TYPE_ALL = 10;

	// The task in a completed state
	final static int FILTER_TYPE_ALL_COMPLETED = FILTER_TYPE_ALL + 1;

	// The task in a non-completed state
	final static int FILTER_TYPE_ALL_NOT_COMPLETED = FILTER_TYPE_ALL_COMPLETED + 1;
	
	// The task which ends until this week
	final static int FILTER_TYPE_END_UNTIL_THISWEEK = 14;
	
	// The task end until today
	final static int FILTER_TYPE_END_UNTIL_TODAY = 13;

	// The task which starts from today
	final static int FILTER_TYPE_START_FROM_TODAY = 15;
	
	// The task which starts from this week
	final static int FILTER_TYPE_START_FROM_THISWEEK = 16;

	// Task with an expired date but not in a completed state
	final static int FILTER_TYPE_EXPIRE_AND_NOT_COMPLETE = 19;

	final static int FILTER_TYPE_TODAY_AND_WORKING = 18;

	// The task which due date is equal or before tomorrow
	final static int FILTER_TYPE_END_UNTIL_TOMORROW = 17;

	// The "executer not set" search filter
	final static int FILTER_TYPE_EXECUTER_NOSET = 20;

	// The task which are due today
	final static int FILTER_TYPE_TODAY = 21;
	
	final static int FILTER_TYPE_RECENT7 = 22;

	final static int FILTER_TYPE_RECENT30 = 23;

	final static int FILTER_TYPE_MINE = 1;
	
	final static int FILTER_TYPE_MINE_COMPLETED = 2;
	
	final static int FILTER_TYPE_MINE_NOTCOMPLETE = 3;
	
	final static int FILTER_CATEGORY_CUSTOM = 1;

	final static int FILTER_CATEGORY_PREDEF = 2;
	
	public int GetFlag() {
		return flag;
	}

	public void SetFlag(int flag) {
		this.flag = flag;
	}

	public int GetID() {
		return taskID;
	}

	public void SetID(int id) {
		this.taskID = id;
	}

	public String GetName() {
		return name;
	}

	public void SetName(String name) {
		this.name = name;
	}

	public String GetDesc() {
		return desc;
	}

	public void SetDesc(String desc) {
		this.desc = desc;
	}

	public int GetPercent() {
		return percent;
	}

	public void SetPercent(int percent) {
		this.percent = percent;
	}

	public int GetPriority() {
		return priority;
	}

	public void SetPriority(int priority) {
		this.priority = priority;
	}

	public int GetCreator() {
		return creator;
	}

	public void SetCreator(int creator) {
		this.creator = creator;
	}

	public int GetExecuter() {
		return executer;
	}

	public void SetExecuter(int executer) {
		this.executer = executer;
	}
	
	public int GetReminder() {
		return reminder;
	}
	
	public void SetReminder(int reminder) {
		this.reminder = reminder;
	}
	
	public int GetReminderBaseEnd() {
		return reminderBaseEnd;
	}
	
	public void SetReminderBaseEnd(int base) {
		this.reminderBaseEnd = base;
	}
	
	/**
	 * Combines both reminder fields into one index; for example, reminder 60 with base 0 gives 5,
	 * and with base 1 gives 5 + 13 = 18.
	 */
	public int GetReminderIndex() {
		return reminderValueToIndex(reminder, reminderBaseEnd);
	}
	
	/**
	 * Sets both reminder fields from one index; index 18 gives base 1 and value 60, and index 0
	 * gives base 0 and value -1.
	 */
	public void SetReminderIndex(int index) {
		reminder = indexToReminderValue(index);
		reminderBaseEnd = indexToReminderBaseEnd(index);
	}
	
	public String GetAttendeeStr() {
		return attendeeStr;
	}
	
	public void SetAttendeeStr(String str) {
		this.attendeeStr = str;
	}
	
	public String GetTagsStr() {
		return tagsStr;
	}
	
	public void SetTagsStr(String str) {
		this.tagsStr = str;
		// The tag cache is reset so the next getTaskTags parses the new string.
		this.tagsArray = null;
	}
	
	public String GetDepStr() {
		return depStr;
	}
	
	public void SetDepStr(String str) {
		this.depStr = str;
		// The dependents cache is reset, which makes getTaskDependents re-parse.
		this.depArray = null;
	}
	
	public long GetCreateTime() {
		return createTime;
	}
	
	public void SetCreateTime(long ct) {
		this.createTime = ct;
	}
	
	public long GetStartTime() {
		return startTime;
	}

	public void SetStartTime(long start) {
		this.startTime = start;
	}

	public long GetEndTime() {
		return endTime;
	}

	public void SetEndTime(long end) {
		this.endTime = end;
	}
	
	public int GetCurLogID() {
		return curLogID;
	}
	
	public int GetCurCommentID() {
		return curCommentID;
	}
	
	public int GetMileStone() {
		return mileStone;
	}

	public void SetMileStone(int milestone) {
		this.mileStone = milestone;
	}
	
	public int GetWorkLoad() {
		return workload;
	}
	
	public void SetWorkLoad(int load) {
		this.workload = load;
	}
	
	public int getParentTaskID() {
		return parentTaskID;
	}

	public void setParentTaskID(int parentTaskID) {
		this.parentTaskID = parentTaskID;
	}

	public int getNumChildren() {
		return numChildren;
	}
	
	/**
	 * Builds the attendee list only once, on first call; later calls return the same cached list
	 * until ParseAttendees rebuilds it.
	 */
	public ArrayList<TeampelUser> getTaskAttendeeArray() {
		if(attendeeArray == null) {
			ParseAttendees();
		}
		return attendeeArray;
	}
	
	/**
	 * Rebuilds the cache from attendeeStr by resolving each numeric token to a user through
	 * TUserWrapper. A token that is not a number throws, the error is logged, and the users parsed
	 * before it are kept. The finally block sorts whatever was collected, so the cache is sorted
	 * even after a failure. Empty tokens are skipped, so "12,,7" yields two users.
	 */
	public void ParseAttendees() {
		attendeeArray = new ArrayList<TeampelUser>();
        try { 
        	ArrayList<String> arr = TeampelTaskUtility.SplitString(attendeeStr, ",");
            for (int i=0; i<arr.size(); i++) {
            	if(arr.get(i).isEmpty() == false) {
            		int pid = Integer.parseInt(arr.get(i));
                	TeampelUser user = TUserWrapper.userFromPeerID(pid);
                	attendeeArray.add(user);
            	}
            } 
        }  
        catch(Exception e) {  
        	Utility.OutputError("ParseAttendees", "get exception when parse int");
        }  
        finally
        {  
        	SortAttendees();
        }  
	}
	
	/**
	 * Writes the peer ids back in list order. If the cache was never built, attendeeStr is left
	 * unchanged.
	 */
	public void CombineAttendees() {
		if(attendeeArray != null) {
			ArrayList<String> arr = new ArrayList<String>();
            for (int i=0; i<attendeeArray.size(); i++) {
            	int pid = attendeeArray.get(i).getPeerId();
            	arr.add(Integer.valueOf(pid).toString());
            } 
            attendeeStr = TeampelTaskUtility.CombineString(arr, ",", false, false);
		}
		
	}
	
	/**
	 * The order is whatever TeampelTaskUtility.SortUsers defines; the list must already exist.
	 */
	public void SortAttendees() {
		TeampelTaskUtility.SortUsers(attendeeArray);
	}

	/**
	 * Static variant that returns only the ids, sorted in ascending order; "7,12,3" gives [3, 7,
	 * 12]. Comparing the values directly rather than subtracting them means large ids cannot
	 * overflow. A bad token stops the parse, and the ids gathered so far are returned.
	 */
	static ArrayList<Integer> ParseAttendees(String str) {
		ArrayList<Integer> arr = new ArrayList<Integer>();
        try { 
        	ArrayList<String> strArr = TeampelTaskUtility.SplitString(str, ",");
            for (int i=0; i<strArr.size(); i++) {
            	if(strArr.get(i).isEmpty() == false) {
            		int pid = Integer.parseInt(strArr.get(i));
                	arr.add(pid);
            	}
            } 
        }  
        catch(Exception e) {  
        	Utility.OutputError("ParseAttendees", "get exception when parse int");
        }  
        finally
        {  
        	Collections.sort(arr, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return lhs < rhs ? -1 : (lhs > rhs) ? 1 : 0;
                }
            });
        }        
        return arr;
    }
	
	/**
	 * Two strings are equal when they hold the same number of ids and every id of the first also
	 * appears in the second. Only that one direction is checked, so "5,5" and "5,6" compare as
	 * equal.
	 */
	static boolean equalAttendees(String str1, String str2) {
		ArrayList<Integer> arr1 = ParseAttendees(str1);
		ArrayList<Integer> arr2 = ParseAttendees(str2);
		if(arr1.size() == arr2.size()) {
			for(int i = 0; i < arr1.size(); i++) {
				int id1 = arr1.get(i);
				boolean found = false;
				
				for(int j = 0; j < arr2.size(); j++) {
					int id2 = arr2.get(j);
					if(id1 == id2) {
						found = true;
						break;
					}
				}
				if(found == false) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Forces both tasks to build their attendee caches, which resolves users, and then does the
	 * same size-and-membership check on peer ids.
	 */
	public boolean equalAttendees(TeampelTask task) {
		this.getTaskAttendeeArray();
		task.getTaskAttendeeArray();
		if(this.attendeeArray.size() == task.attendeeArray.size()) {
			for(int i = 0; i < this.attendeeArray.size(); i++) {
				int id1 = this.attendeeArray.get(i).getPeerId();
				boolean found = false;
				
				for(int j = 0; j < task.attendeeArray.size(); j++) {
					int id2 = task.attendeeArray.get(j).getPeerId();
					if(id1 == id2) {
						found = true;
						break;
					}
				}
				if(found == false) {
					return false;
				}
			}
			return true;
		}
		return false;
		
	}
	
	/**
	 * Tags are parsed on demand; the list keeps the order of the string and is not sorted.
	 */
	public ArrayList<Integer> getTaskTags() {
		if(tagsArray == null) {
			ParseTags();
		}
		return tagsArray;
	}
	
	/**
	 * A non-numeric token throws; the error is logged, and parsing stops with the tags found
	 * before it.
	 */
	public void ParseTags() {
		tagsArray = new ArrayList<Integer>();
        try { 
        	ArrayList<String> arr = TeampelTaskUtility.SplitString(tagsStr, ",");
            for (int i=0; i<arr.size(); i++) {
            	if(arr.get(i).isEmpty() == false) {
            		int tid = Integer.parseInt(arr.get(i));
                	tagsArray.add(tid);
            	}
            } 
        }  
        catch(Exception e) {  
        	Utility.OutputError("ParseTags", "get exception when parse int");
        }  
	}
	
	/**
	 * If the cache was never built, tagsStr becomes empty rather than being kept, so call
	 * getTaskTags before editing the tags and combining them.
	 */
	public void CombineTags() {
		if(tagsArray == null) {
			tagsStr = "";
		} 
		else {
			ArrayList<String> arr = new ArrayList<String>();
			for (int i=0; i<tagsArray.size(); i++) {
				arr.add(tagsArray.get(i).toString());
            } 
			tagsStr = TeampelTaskUtility.CombineString(arr, ",", true, true);
		}
	}
	
	/**
	 * Both tasks build their tag caches; the actual comparison rule lives in
	 * TeampelTaskUtility.EqualIntegerArray.
	 */
	public boolean equalTags(TeampelTask task) {
		return TeampelTaskUtility.EqualIntegerArray(this.getTaskTags(), task.getTaskTags());
	}
	
	public ArrayList<TeampelTaskDependent> getTaskDependents() {
		if(depArray == null) {
			ParseDependents();
		}
		return depArray;
	}
	
	/**
	 * Replaces the cache with a fresh parse of the current depStr.
	 */
	private void ParseDependents() {
		depArray = ParseDependents(depStr);
	}
	
	/**
	 * A null cache leaves depStr alone, and an empty list sets it to "". Otherwise each
	 * dependent's ToString output is joined with commas.
	 */
	public void CombineDependents() {
		if(depArray != null) {
			if(depArray.isEmpty()) {
				depStr = "";
			}
			else {
				ArrayList<String> arr = new ArrayList<String>();
				for (int i=0; i<depArray.size(); i++) {
					TeampelTaskDependent dep = depArray.get(i);
					arr.add(dep.ToString());
	            } 
				depStr = TeampelTaskUtility.CombineString(arr, ",", false, true);
			}
		}
		
	}


	/**
	 * Each non-empty token is passed to TeampelTaskDependent.parse after being split into a
	 * two-character type and the remaining id. Tokens that parse returns null for are dropped. A
	 * token shorter than two characters makes substring throw, which ends the loop; the dependents
	 * collected up to that point are returned.
	 */
	public static ArrayList<TeampelTaskDependent> ParseDependents(String str) {
		ArrayList<TeampelTaskDependent> deps = new ArrayList<TeampelTaskDependent>();
        try { 
        	ArrayList<String> arr = TeampelTaskUtility.SplitString(str, ",");
            for (int i=0; i<arr.size(); i++) {
            	String item = arr.get(i);
            	if(item.isEmpty() == false) {
            		// the first two characters hold the dependent type, the rest the id
            		String typeStr = item.substring(0, 2);
            		String idStr = item.substring(2, item.length());
            		TeampelTaskDependent dep = TeampelTaskDependent.parse(typeStr, idStr);
            		if(dep != null) {
            			deps.add(dep);
            		}
            		
            	}
            } 
        }  
        catch(Exception e) {  
        	Utility.OutputError("ParseTags", "get exception when parse int");
        }  
			
        return deps;
	}
	
	/**
	 * Compares the encoded strings, not the caches, so edits that have not been combined are not
	 * seen.
	 */
	public static boolean equalDependents(TeampelTask task1, TeampelTask task2) {
		return equalDependents(task1.GetDepStr(), task2.GetDepStr());
	}
	
	public static boolean equalDependents(String str1, String str2) {
		ArrayList<TeampelTaskDependent> arr1 = ParseDependents(str1);
		ArrayList<TeampelTaskDependent> arr2 = ParseDependents(str2);
		return equalDependents(arr1, arr2);
	}
	
	/**
	 * Null lists count as empty. Otherwise the check is equal size plus each entry of arr1 finding
	 * a match in arr2 by Equal.
	 */
	public static boolean equalDependents(ArrayList<TeampelTaskDependent> arr1, ArrayList<TeampelTaskDependent> arr2) {
		int size1 = arr1 != null ? arr1.size() : 0;
		int size2 = arr2 != null ? arr2.size() : 0;
		
		if(size1 == size2) {
			for(int i = 0; i < size1; i++) {
				TeampelTaskDependent d1 = arr1.get(i);
				boolean found = false;
				
				for(int j = 0; j < size2; j++) {
					TeampelTaskDependent d2 = arr2.get(j);
					if(d1.Equal(d2)) {
						found = true;
						break;
					}
				}
				if(found == false) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Decodes the blob once and caches the result.
	 */
	public ArrayList<TeampelTaskReference> ParseReference() {
		if(refArray == null) {
			refArray = ParseReference(prjID, refStr);
		}
		return refArray;
	}
	
	/**
	 * A null cache leaves refStr unchanged and an empty one sets it to null. Otherwise each
	 * reference's ToParams is passed to the bridge for encoding.
	 */
	public void CombineReference() {
		if(refArray != null) {
			if(refArray.isEmpty()) {
				refStr = null;
			}
			else {
				JniParameter[] arr = new JniParameter[refArray.size()];
				for (int i=0; i<refArray.size(); i++) {
					TeampelTaskReference ref = refArray.get(i);
					arr[i] = ref.ToParams();
	            } 
				refStr = TeampelTaskBridge.CombineTaskReference(arr);
			}
		}
		
	}
	
	/**
	 * A null blob yields an empty list, as does a null result from the bridge. Null entries from
	 * the bridge are kept in the list but get no project id.
	 */
	public static ArrayList<TeampelTaskReference> ParseReference(int prjID, byte[] refStr) {
		ArrayList<TeampelTaskReference> refArray = new ArrayList<TeampelTaskReference>();
		if(refStr != null) {
			TeampelTaskReference[] result = TeampelTaskBridge.ParseTaskReference(refStr, refStr.length);
			if(result != null) {
				for (int i=0; i<result.length; i++) {
					if(result[i] != null) {
						result[i].setPrjID(prjID);
					}
					refArray.add(result[i]);
				} 
			}
			
		}
		return refArray;
	}
	
	public static boolean equalReference(TeampelTask task1, TeampelTask task2) {
		return equalReference(task1.getRefStr(), task2.getRefStr());
	}
	
	/**
	 * The project id passed is 0 because only the decoded contents are compared.
	 */
	public static boolean equalReference(byte[] ref1, byte[] ref2) {
		ArrayList<TeampelTaskReference> arr1 = ParseReference(0, ref1);
		ArrayList<TeampelTaskReference> arr2 = ParseReference(0, ref2);
		return equalReference(arr1, arr2);
	}
	
	/**
	 * Uses the same null-as-empty, size-plus-membership rule as equalDependents.
	 */
	public static boolean equalReference(ArrayList<TeampelTaskReference> arr1, ArrayList<TeampelTaskReference> arr2) {
		int size1 = arr1 != null ? arr1.size() : 0;
		int size2 = arr2 != null ? arr2.size() : 0;
		
		if(size1 == size2) {
			for(int i = 0; i < size1; i++) {
				TeampelTaskReference d1 = arr1.get(i);
				boolean found = false;
				
				for(int j = 0; j < size2; j++) {
					TeampelTaskReference d2 = arr2.get(j);
					if(d1.Equal(d2)) {
						found = true;
						break;
					}
				}
				if(found == false) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

		
	/**
	 * Returns the GTF bits of every compared field that differs from the other task, or
	 * GTF_INVALID (0) when none do. Changes to either reminder or reminderBaseEnd both set
	 * GTF_REMINDER. Attendees are compared through the resolved caches, while dependents and
	 * references are compared from their encoded forms. Tags, flag, folder, parent and creator are
	 * not compared.
	 */
	public int modifyFields(TeampelTask task) {
		int result = GTF_INVALID;
		if(percent != task.percent) {
			result |= GTF_PERCENT;
		}
		if(priority != task.priority) {
			result |= GTF_PRIORITY;
		}
		if(executer != task.executer) {
			result |= GTF_EXECUTER;
		}
		if(startTime != task.startTime) {
			result |= GTF_START_TIME;
		}
		if(endTime != task.endTime) {
			result |= GTF_END_TIME;
		}
		if(this.equalAttendees(task) == false) {
			result |= GTF_ATTENDEE;
		}
		if(name.equals(task.name) == false) {
			result |= GTF_SUBJECT;
		}
		if(desc.equals(task.desc) == false) {
			result |= GTF_DESCRIPTION;
		}
		if(reminder != task.reminder) {
			result |= GTF_REMINDER;
		}
		if(reminderBaseEnd != task.reminderBaseEnd) {
			result |= GTF_REMINDER;
		}
		if(mileStone != task.mileStone) {
			result |= GTF_MILESTONE;
		}
		if(workload != task.workload) {
			result |= GTF_WORKLOAD;
		}
		if(equalDependents(this, task) == false) {
			result |= GTF_DEPENDENTS;
		}
		if(equalReference(this, task) == false) {
			result |= GTF_REFERENCES;
		}
		if(reminderByMail != task.reminderByMail) {
			result |= GTF_REMINDERBYMAIL;
		}
		return result;
	}
	
	/**
	 * Passes the encoded strings and the same refStr array, not the caches. The clone therefore
	 * starts with empty caches, and list edits made on this task that were not combined are not
	 * carried over.
	 */
	public TeampelTask Clone() {
		return new TeampelTask(prjID,
				taskID, creator, executer, percent, priority, reminder, flag, 
				curLogID, maxLogID, curCommentID, maxCommentID,
				name, desc, 
				attendeeStr, startTime, endTime, createTime, tagsStr,
				reminderBaseEnd, mileStone, workload, folderID, depStr, parentTaskID, numChildren, refStr, reminderByMail);
	}
	
	/**
	 * True when modifyFields finds no difference, so it ignores the same fields that modifyFields
	 * ignores.
	 */
	public boolean equalWithOther(TeampelTask other) {
		return modifyFields(other) == GTF_INVALID;
	}
	
	/**
	 * Only the task name and user fields are lower-cased, so the caller must pass checkStr in
	 * lower case; "Report" never matches. The executer is looked up only when one is set.
	 */
	public boolean filterByTaskNameOrExecuter(String checkStr) {
		if(name.toLowerCase().contains(checkStr)) {
			return true;
		}
		
		if(executer != INVALID_PEERID) {
    		TeampelUser user = TUserWrapper.userFromPeerID(executer);
    		if(user.getShowName().toLowerCase().contains(checkStr) || 
    				user.getAccount().toLowerCase().contains(checkStr)) {
    			return true;
    		}
    	}
		return false;
	}
	
	public int compareOtherWithName(TeampelTask other) {
		return 0;
	}
	
	/**
	 * Packs the encoded fields, not the caches, into a parameter object for the native side. Flag,
	 * creation time and the log and comment ids are not included.
	 */
	public JniParameter ToParams() {
		JniParameter param = new JniParameter();
		param.setIntValue("prjID", prjID);
		param.setIntValue("taskID", taskID);
		param.setIntValue("creator", creator);
		param.setIntValue("executer", executer);
		param.setIntValue("percent", percent);
		param.setIntValue("priority", priority);
		param.setIntValue("reminder", reminder);
		param.setStringValue("name", name);
		param.setStringValue("description", desc);
		param.setStringValue("attendeestr", attendeeStr);
		param.setLongValue("starttime", startTime);
		param.setLongValue("endtime", endTime);
		param.setStringValue("tagsstr", tagsStr);
		param.setIntValue("reminderbaseend", reminderBaseEnd);
		param.setIntValue("milestone", mileStone);
		param.setIntValue("workload", workload);
		param.setIntValue("folderID", folderID);
		param.setStringValue("depstr", depStr);
		param.setIntValue("parentID", parentTaskID);
		param.setBytesValue("refstr", refStr);
		param.setIntValue("numchild", numChildren);
		param.setIntValue("reminderbymail", reminderByMail);
		
		return param;
	}
	

	
	/**
	 * Sorts tag ids with the favourite tag first and the rest by the name that
	 * TeampelTaskFilter.getTagName returns for the given context.
	 */
	private class TagComparator implements Comparator<Integer> {

		private Context mContext;
		
		TagComparator(Context context) {
			mContext = context;
		}
		
		@Override
		public int compare(Integer t1, Integer t2) {
			if(t1 == TeampelTask.FAV_TAG_TAGID) {
				// t1 is faved, always first
				return -1;
			}
			else if(t2 == TeampelTask.FAV_TAG_TAGID) {
				return 1;
			}
			else {
				String name1 = TeampelTaskFilter.getTagName(mContext, t1);
				String name2 = TeampelTaskFilter.getTagName(mContext, t2);
				return name1.compareTo(name2);
			}
		}
	}
	
	/**
	 * Maps reminder minutes to picker indexes 1 to 13, or 14 to 26 when base is nonzero; -1 maps
	 * to 0 in both cases, and any unlisted value gives -1. For example, 1440 minutes (one day)
	 * gives 7 with base 0 and 20 otherwise.
	 */
	public static int reminderValueToIndex(int reminder, int base) {
		int result = -1;
		int basePos = 0;
		if(base != 0) {
			// end is the base for the reminder, those indexes start at 14.
			basePos = 13;
		}
		// The listed values go from 0 minutes up to 10080, which is seven days.
		switch(reminder) {
		case 0:
			result = 1 + basePos;
			break;
		case 5:
			result = 2 + basePos;
			break;
		case 10:
			result = 3 + basePos;
			break;
		case 30:
			result = 4 + basePos;
			break;
		case 60:
			result = 5 + basePos;
			break;
		case 120:
			result = 6 + basePos;
			break;
		case 1440:
			result = 7 + basePos;
			break;
		case 2880:
			result = 8 + basePos;
			break;
		case 4320:
			result = 9 + basePos;
			break;
		case 5760:
			result = 10 + basePos;
			break;
		case 7200:
			result = 11 + basePos;
			break;
		case 8640:
			result = 12 + basePos;
			break;
		case 10080:
			result = 13 + basePos;
			break;
		case -1:
			result = 0;
			break;
		}
		return result;
	}
	
	public static int indexToReminderBaseEnd(int index) {
		// Indexes 0 to 13 give base 0; everything else, including negative indexes, gives 1.
		return index >= 0 && index <= 13 ? 0 : 1;
	}
	
	public static int indexToReminderValue(int index) {
		// The second block is folded onto the first, so index 20 becomes 7 and yields 24 * 60 =
		// 1440. An index outside both blocks yields -1, the same value as no reminder.
		if(index > 13) {
			index -= 13;
		}
		
		int result = -1;
		switch(index) {
		case 0:
			result = -1;
			break;
		case 1:
			result = 0;
			break;
		case 2:
			result = 5;
			break;
		case 3:
			result = 10;
			break;
		case 4:
			result = 30;
			break;
		case 5:
			result = 60;
			break;
		case 6:
			result = 120;
			break;
		case 7:
			result = 24 * 60;
			break;
		case 8:
			result = 24 * 60 * 2;
			break;
		case 9:
			result = 24 * 60 * 3;
			break;
		case 10:
			result = 24 * 60 * 4;
			break;
		case 11:
			result = 24 * 60 * 5;
			break;
		case 12:
			result = 24 * 60 * 6;
			break;
		case 13:
			result = 24 * 60 * 7;
			break;
		}
		return result;
		
	}
}
