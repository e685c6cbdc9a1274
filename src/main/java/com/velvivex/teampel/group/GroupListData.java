/*
 * Holds one list of GroupData entries plus a static set of list-change observers shared by every
 * instance. The native side fills the list through doGetAllGroups and createGroupData or
 * createGroupDatas. It reports list-wide changes through the static onGroupListChanged, which
 * unpacks a JniParameter and passes the values to each registered observer. Native observer
 * registration follows the observer set going from empty to non-empty and back.
 * getGroupEventString turns a group event type, sender and text into a display string built from
 * app resources.
 */
package com.velvivex.teampel.group;

import android.annotation.SuppressLint;
import android.content.Context;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("UseSparseArrays")
public class GroupListData {
	/**
	 * Change types passed to GroupListChangeObserver.onGroupListChanged as its type argument.
	 */
	public static final int GroupListChange_None = 0;
	public static final int GroupListChange_QueryGroupList = 1;
	public static final int GroupListChange_CreateGroup = 2;
	public static final int GroupListChange_CloseGroup = 3;
	public static final int GroupListChange_LeaveGroup = 4;
	public static final int GroupListChange_RemoveGroup = 5;
	
	/**
	 * Event types understood by getGroupEventString. GroupEvent_Normal and any value not listed
	 * here produce the error fallback string.
	 */
	public static final int GroupEvent_Normal = 0;
	public static final int GroupEvent_AddMember = 1;
	public static final int GroupEvent_RemoveMember = 2;
	public static final int GroupEvent_SetName = 3;
	public static final int GroupEvent_CloseGroup = 101;
	public static final int GroupEvent_CreateFile = 200;
	public static final int GroupEvent_DeleteFile = 201;
	
	
	@SuppressLint("UseSparseArrays")
	private static ArrayList<GroupListChangeObserver> listChangeObserver = new ArrayList<GroupListChangeObserver>();
	private ArrayList<GroupData> mSubGroups = new ArrayList<GroupData>();
	private boolean mLoaded;
	
	public interface GroupListChangeObserver{
		public void onGroupListChanged(int type, int result, int groupID, boolean firstQuery);
	}
	
	public GroupListData(){
		reloadGroupList();
	}
	
	public GroupData createGroupData(long znGroup, int groupID){
		GroupData group = new GroupData(znGroup, groupID);
		addSubGroup(group);
		return group;
	}
	
	public void createGroupDatas(JniParameter para){
		// These are parallel arrays: entry i of id pairs with entry i of pointerval. pointerval
		// must be at least as long as id, or the loop throws ArrayIndexOutOfBoundsException. New
		// entries are appended without sorting.
		int[] groupid = para.getIntArrayValue("id");
		long[] pointerval = para.getLongArrayValue("pointerval");
		
		for(int i=0;i<groupid.length;i++){
			this.createGroupData(pointerval[i], groupid[i]);
		}
	}
	
	public static void onGroupListChanged(JniParameter para){
		int changeType = para.getIntValue("ChangeType");
		int result = para.getIntValue("Result");
		int groupID = para.getIntValue("GroupID");
		boolean first;
		// Any non-zero FirstQuery counts as true; for example, 1 and -1 both give first = true.
		int firstquery = para.getIntValue("FirstQuery");
		if(firstquery == 0 )
			first = false;
		else
			first = true;

		// Iterate over a copy so observers may unregister during the callback
		ArrayList<GroupListChangeObserver> tmp =  new ArrayList<GroupListChangeObserver>(listChangeObserver);
		for(int i=0;i<tmp.size();i++){
			GroupListChangeObserver observer = (GroupListChangeObserver)tmp.get(i);
			observer.onGroupListChanged(changeType, result, groupID, first);
		}
		
	}
	
	public static void addGroupListObserver(GroupListChangeObserver observer){
		// Native registration happens only on the empty-to-non-empty transition. With two
		// activities subscribed, registerGroupListObserver runs once, and
		// unregisterGroupListObserver runs once after both are removed.
		if(listChangeObserver.isEmpty())
		{
			registerGroupListObserver();
		}
		listChangeObserver.add(observer);
	}
	
	public static void removeGroupListObserver(GroupListChangeObserver observer){
		// ArrayList.remove drops only the first occurrence, so an observer added twice must be
		// removed twice before the set can become empty.
		listChangeObserver.remove(observer);
		if(listChangeObserver.isEmpty())
			unregisterGroupListObserver();
	}
	
	public static void clearGroupListObserver(){
		listChangeObserver.clear();
		// Unregisters natively even if the set was already empty.
		unregisterGroupListObserver();
	}


	public void reloadGroupList(){
		// Clears first, so the entries fetched by doGetAllGroups land in an empty list and are
		// then sorted by name.
		this.clear();
				
		doGetAllGroups();
		sortGroup();
	}
	
	
	public void setAllGroupObserver(GroupData.GroupChangeObserver observer){
		// Each GroupData gets the same observer. Callers undo this with clearAllGroupObserver
		// before the entries are dropped, because reloadGroupList and clear discard entries
		// without detaching observers.
		for(int i=0;i<getElementCount();i++){
			GroupData data = getElement(i);
			data.addGroupObserver(observer);
		}

	}
	
	public void clearAllGroupObserver(GroupData.GroupChangeObserver observer){
		for(int i=0;i<getElementCount();i++){
			GroupData data = getElement(i);
			data.removeGroupObserver(observer);
		}
	}
	
	public static String getGroupEventString(int type, int sender, String text){
		// Strings are read through the main activity instance, so that instance must exist when
		// this is called.
		Context context= MainActivity.mInstance;
		String result= null;
		
		// Senders below 10000 are system accounts
		String fromshowname;
		if(sender <ApplicationWrapper.GAAIHO_SVR_PEER_MAX){
			fromshowname = context.getString(R.string.group_sysshowname);
		}else{
			// The user is looked up without creating a record; an unknown peer shows the error
			// name instead.
			TeampelUser user = TUserWrapper.userFromPeerIDNoCreate(sender);
			if(user == null){
				fromshowname =  context.getString(R.string.group_shownameerr);
			}else{
				fromshowname =  user.getShowName();
			}
		}
		
		switch(type){
		case GroupEvent_Normal:
			break;
		case GroupEvent_AddMember:{
			
			// For member events, text carries the affected peer id in decimal. Non-numeric text
			// makes Integer.valueOf throw NumberFormatException.
			int peerid = Integer.valueOf(text);
			if(TUserWrapper.isCurUser(peerid)){
				result = context.getString(R.string.group_event_addmember_self, fromshowname);
			}
			else{
				TeampelUser user = TUserWrapper.userFromPeerIDNoCreate(peerid);
				String shownamestr;
				if(user == null){
					shownamestr =  context.getString(R.string.group_shownameerr);
				}else{
					shownamestr =  user.getShowName();
				}
				result = context.getString(R.string.group_event_addmember, fromshowname, shownamestr);
			}
		}
			break;
		case GroupEvent_RemoveMember:{

			int peerid = Integer.valueOf(text);
			// There are four outcomes: the current user left on their own (sender equals peer),
			// the current user was removed by the sender, another member left, or another member
			// was removed. For example, sender 20001 removing peer 20002 uses
			// group_event_removemember with both display names.
			if(TUserWrapper.isCurUser(peerid)){
				if(sender == peerid){
					result = context.getString(R.string.group_event_leavegroup);
				}
				else{
					result = context.getString(R.string.group_event_removemember_self, fromshowname);
				}
					
			}
			else{
				if(sender == peerid){
					result = context.getString(R.string.group_event_memberleave, fromshowname);
				}else{
					TeampelUser user = TUserWrapper.userFromPeerIDNoCreate(peerid);
					String shownamestr;
					if(user == null){
						shownamestr =  context.getString(R.string.group_shownameerr);
					}else{
						shownamestr =  user.getShowName();
					}
					result = context.getString(R.string.group_event_removemember, fromshowname, shownamestr);
				}
			}
			
			
		}
			break;
		case GroupEvent_SetName:{
			result = context.getString(R.string.group_event_setname, fromshowname);
		}
			break;

		case GroupEvent_CloseGroup:
			result = context.getString(R.string.group_event_closegroup, fromshowname);
			break;
		case GroupEvent_CreateFile:
			// For file events, text is passed straight into the format string, and the sender's
			// name is omitted when the sender is the current user.
			if(TUserWrapper.isCurUser(sender)){
				result = context.getString(R.string.group_event_createfile_self, text);
			}else{
				result = context.getString(R.string.group_event_createfile, fromshowname, text);
			}
			break;
		case GroupEvent_DeleteFile:
			if(TUserWrapper.isCurUser(sender)){
				result = context.getString(R.string.group_event_deletefile_self, text);
			}else{
				result = context.getString(R.string.group_event_deletefile, fromshowname, text);
			}
			break;
		}
		
		// Normal and unknown event types leave result null, and an empty formatted string also
		// falls back to the error name, so callers always receive a non-null string.
		if(result ==null || result.length()<=0)
			result = context.getString(R.string.group_shownameerr);
			
		return result;
	}
	
	public void addSubGroup(GroupData group){
		mSubGroups.add(group);
	}
	
	
	public void removeSubGroup(GroupData group){
		mSubGroups.remove(group);
	}
	
	public void removeSubGroupByID(int id){
		// Stops after the first match, so the removal never disturbs the index loop. A missing id
		// leaves the list unchanged.
		for(int i=0;i<this.getElementCount();i++){
			GroupData data = getElement(i);

			if(data.getGroupID() == id){
				mSubGroups.remove(data);
				break;
			}
		}		
	}
	
	public ArrayList<GroupData> getSubGroups(){
		// Returns the live list, not a copy; GroupListSearchActivity iterates it directly.
		return mSubGroups;
	}
	
	public void clear(){
		mSubGroups.clear();

	}
	
	public int getElementCount(){
		return mSubGroups.size();
	}
	
	public  GroupData getElement(int index){
		
		// Indices at or past the end return null, but a negative index still throws from
		// ArrayList.get.
		if(index < mSubGroups.size())
			return (GroupData)mSubGroups.get(index);
		
		return null;
	}
	
	public  GroupData getElementByID(int id){
		return null;
	}	
	
	public void sortGroup() {
		// String.compareTo orders by UTF-16 code units, so the sort is case-sensitive: "Zeta"
		// sorts before "alpha". Every name must be non-null.
		Collections.sort(mSubGroups, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				GroupData lproid = (GroupData) lhs;
				GroupData rproid = (GroupData) rhs;
				
				String l = lproid.getName();

				String r = rproid.getName();

				int end = l.compareTo(r);
				return end;
			}
		});
	}
	

	public native static void openChatSession(int groupId);
	public native static void createGroup(String name);
	private native void doGetAllGroups();
	
	public native static GroupData getGroupFromID(int groupId);
	public native static String getGroupNameByID(int groupId); 
	
	
	private static native void registerGroupListObserver();
	private static native void unregisterGroupListObserver();	
}
