/*
 * Helpers for the task screens: they turn user peer IDs, attendee lists, times, progress percents
 * and error codes into display text or drawable IDs, sort users, tasks, folders and tags, and
 * handle tag lists, plain string joining and splitting, and emoji detection and removal. Error
 * text comes from getErrorString, which maps the code field of an ErrDefine built from the raw
 * error onto string resources; needShowErrorString uses the same code field to decide whether any
 * text should be shown. IsCharEmoji is the shared scanner used by StringContainEmoji and
 * StringFilterEmoji.
 */
package com.velvivex.teampel.task;

import android.content.res.Resources;
import android.text.TextPaint;
import android.util.Log;
import android.widget.TextView;

import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.err.ErrDefine;
import com.velvivex.teampel.me.MeActivity;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.vcard.VCardMainActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class TeampelTaskUtility {
	
	/**
	 * Codes 1 to 17 and 100 to 107 are matched against ErrDefine.code in getErrorString; any other
	 * code falls through to a generic message that includes the number.
	 */
	static final int ERR_Task_NetSvrTimeOut =1; //network timeout
	static final int ERR_Task_NetSvrMaintenance =4; //network svr maintenance
	static final int ERR_Task_NetSvrRequirePermission =5; //require permission
	static final int ERR_Task_NetSvrProjectNotExist =9; //project not exist in sqlserver
	static final int ERR_Task_NetSvrTaskNotExist =10; //task not exist in sqlserver
	static final int ERR_Task_NetSvrGroupNotExist =11; //group not exist in sqlserver
	static final int ERR_Task_NetSvrGroupAlreadyExist =12; //group already exist in sqlserver
	static final int ERR_Task_NetSvrGroupPathInvalid =13; //group path invalid
	static final int ERR_Task_NetSvrParentTaskNotExist =14; //parent task not exist in sqlserver
	static final int ERR_Task_NetSvrTaskParentPathInvalid =15; //parent task path invalid

	static final int ERR_Task_NetSvrChildTaskChangeGroup =16; //Subtask or Attachment can't change the group(folder)
	static final int ERR_Task_NetSvrGroupNotEmpty =17; //delete group when group not empty

	static final int ERR_Task_DBError =100; //sqlserver in error
	static final int ERR_Task_UserNotExist =103;
	static final int ERR_Task_ProjectNotExist =104;
	static final int ERR_Task_NotExist =105; //client task not exist in server

	/**
	 * needShowErrorString returns false only for this code, so callers can stay silent when just
	 * the notification of others failed.
	 */
	static final int ERR_Fail_Notify_Others = 106;
	static final int ERR_Fail_Client_Offline = 107;
	
	/**
	 * 21 drawables indexed by percent/5, so percents 0..100 give indexes 0..20; for example 47%
	 * gives index 9, task_percent_normal_10.
	 */
	static int taskPercentImageIDNormal[]=
		{R.drawable.task_percent_normal_1,R.drawable.task_percent_normal_2,R.drawable.task_percent_normal_3,R.drawable.task_percent_normal_4,
			R.drawable.task_percent_normal_5,R.drawable.task_percent_normal_6,R.drawable.task_percent_normal_7,R.drawable.task_percent_normal_8,
			R.drawable.task_percent_normal_9,R.drawable.task_percent_normal_10,R.drawable.task_percent_normal_11,R.drawable.task_percent_normal_12,
			R.drawable.task_percent_normal_13,R.drawable.task_percent_normal_14,R.drawable.task_percent_normal_15,R.drawable.task_percent_normal_16,
			R.drawable.task_percent_normal_17,R.drawable.task_percent_normal_18,R.drawable.task_percent_normal_19,R.drawable.task_percent_normal_20,
			R.drawable.task_percent_normal_21};
	/**
	 * Same layout as the normal array, used by getPercentImageID when the end time has passed and
	 * the task is not at 100%.
	 */
	static int taskPercentImageIDLate[]=
		{R.drawable.task_percent_late_1,R.drawable.task_percent_late_2,R.drawable.task_percent_late_3,R.drawable.task_percent_late_4,
			R.drawable.task_percent_late_5,R.drawable.task_percent_late_6,R.drawable.task_percent_late_7,R.drawable.task_percent_late_8,
			R.drawable.task_percent_late_9,R.drawable.task_percent_late_10,R.drawable.task_percent_late_11,R.drawable.task_percent_late_12,
			R.drawable.task_percent_late_13,R.drawable.task_percent_late_14,R.drawable.task_percent_late_15,R.drawable.task_percent_late_16,
			R.drawable.task_percent_late_17,R.drawable.task_percent_late_18,R.drawable.task_percent_late_19,R.drawable.task_percent_late_20,
			R.drawable.task_percent_late_21};
	/**
	 * Peer ID 0 and IDs that TUserWrapper cannot resolve both give an empty string rather than
	 * null.
	 */
	public static String getUserDisplayName(int iPeerID)
	{
		if(iPeerID!=0)
		{
			TeampelUser user1=TUserWrapper.userFromPeerID(iPeerID);
			if(user1!=null)
			{
				return user1.getShowName();
			}
		}
		
		return new String();
	}
	
		
	/**
	 * Joins show names with ", " and nothing after the last one; an empty attendee list gives an
	 * empty string.
	 */
	public static String getAttendeeDisplayStr(TeampelTask task)
	{
		ArrayList<TeampelUser> users=task.getTaskAttendeeArray();
		String strAttendee=new String();
		for(int i=0;i<users.size();i++)
		{
			strAttendee+=users.get(i).getShowName();
			if(i!=users.size()-1)
				strAttendee+=", ";
		}
		return strAttendee;
	}
	/**
	 * Parses the attendee string with TeampelTask.ParseAttendees and looks each ID up; the result
	 * is dereferenced directly, so every parsed ID must resolve to a user.
	 */
	public static String getAttendeeDisplayStr(String strAttendees)
	{
		ArrayList<Integer> users=TeampelTask.ParseAttendees(strAttendees);
		String strAttendee=new String();
		for(int i=0;i<users.size();i++)
		{
			TeampelUser user=TUserWrapper.userFromPeerID(users.get(i));
			strAttendee+=user.getShowName();
			if(i!=users.size()-1)
				strAttendee+=", ";
		}
		return strAttendee;
	}
	

	public static int getPercentImageID(TeampelTask task)
	{
		// End time and current time are compared as raw values from GetEndTime and
		// getCurrentTimeUTC, so both must use the same clock and unit.
		boolean bOutOfDate= task.GetEndTime()<TeampelTaskBridge.getCurrentTimeUTC()?true:false;
		int iPercent=task.GetPercent()/5;
		// A finished task (100%) keeps the normal image even when overdue.
		if(bOutOfDate && task.GetPercent()!=100)
		{
			return taskPercentImageIDLate[iPercent];
		}
		return taskPercentImageIDNormal[iPercent];
	}
	
	public static String formatDate(long osRawTime)
	{
		java.text.DateFormat df=java.text.DateFormat.getDateInstance();
		// osRawTime is in seconds; Date wants milliseconds, hence the factor 1000. The format
		// follows the default locale.
		Date now_date=new Date(osRawTime*1000);
		String tmp = df.format(now_date);
		return tmp;
	}
	
	public static String formatTime(long osRawTime)
	{
		// SHORT style gives hours and minutes only, in the default locale.
		java.text.DateFormat df=java.text.DateFormat.getTimeInstance(DateFormat.SHORT);
		Date now_date=new Date(osRawTime*1000);
	    
		String tmp = df.format(now_date);
		return tmp;
	}	
	
	public static String formatDateTime(long osRawTime)
	{
		return TeampelTaskBridge.formatDateTime(osRawTime);
	}
	/**
	 * The order comes entirely from TeampelUser.compareOther; the list is sorted in place.
	 */
	public static void SortUsers(ArrayList<TeampelUser> arr)
	{
		Collections.sort(arr, new Comparator<TeampelUser>(){

			@Override
			public int compare(TeampelUser arg0, TeampelUser arg1) {
				return arg0.compareOther(arg1);
			}});
	}
	/**
	 * Tasks are ordered by name through PlatformBridge.gaaihoStringCompare, as are folders below.
	 */
	public static void SortTasks(ArrayList<TeampelTask> arr)
	{
		Collections.sort(arr, new Comparator<TeampelTask>(){

			@Override
			public int compare(TeampelTask arg0, TeampelTask arg1) {
				return PlatformBridge.gaaihoStringCompare(arg0.GetName(), arg1.GetName());
			}});
	}
	public static void SortFolders(ArrayList<TeampelTaskFolder> arr)
	{
		Collections.sort(arr, new Comparator<TeampelTaskFolder>(){

			@Override
			public int compare(TeampelTaskFolder arg0, TeampelTaskFolder arg1) {
				return PlatformBridge.gaaihoStringCompare(arg0.getName(), arg1.getName());
			}});
	}
	public static void SortTags(ArrayList<TeampelTaskFilter> arr)
	{
		Collections.sort(arr, new Comparator<TeampelTaskFilter>(){

			@Override
			public int compare(TeampelTaskFilter arg0, TeampelTaskFilter arg1) {
				
				int x=1;
				
				// The favorite tag is forced first: arg0 being favorite gives -1 and arg1 being
				// favorite gives 1, checked in that order, before falling back to a plain
				// String.compareTo on names.
				if(arg0.getTagID()==TeampelTask.FAV_TAG_TAGID) //Favorite always in the first
				{
					x=-1;
				}
				else if(arg1.getTagID()==TeampelTask.FAV_TAG_TAGID)
				{
					x=1;
				}
				else
				{
					x=arg0.getName().compareTo(arg1.getName());
				}
				return x;
			}});
	}
	
	
	
	/**
	 * Tag ID 1 is the favorite tag here; ToggleTaskFavorite adds and removes the same value.
	 */
	public static boolean HasTagFav(ArrayList<Integer> tags)
	{
		return HasTag(tags,1);
	}
	public static boolean HasTag(ArrayList<Integer> tags,int iTagID)
	{
		for(int i=0;i<tags.size();i++)
		{
			// The list element is unboxed and compared by value with the int, not by Integer
			// reference.
			if(tags.get(i)==iTagID)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Joins with strSeparator and optionally wraps the result in commas; for example ["a","b"]
	 * with ";" and both flags true gives ",a;b,". An empty list gives an empty string whatever the
	 * flags.
	 */
	public static String CombineString(
			ArrayList<String> arr,
			String strSeparator,
			boolean AddComaBefore, //Add ',' before
			boolean AddComaAfter)  //Add ',' After
	{
		String strResult=new String();
		if(arr.size()>0)
		{
			if(AddComaBefore)
				strResult+=",";
			for(int i=0;i<arr.size();i++)
			{
				strResult+=arr.get(i);
				if(i!=arr.size()-1)
					strResult+=strSeparator;
			}
			
			if(AddComaAfter)
				strResult+=",";
		}
		return strResult;
	}
	
	public static ArrayList<String> SplitString(String strInput,String strSeparator)
	{
		ArrayList<String> ret=new ArrayList<String>();
		
		// An empty input gives an empty list, while an input without the separator gives one
		// element.
		if(strInput.length()>0)
		{	
			int start=0;
			while(true)
			{
				int end=strInput.indexOf(strSeparator,start);
		
				if(end==-1)
				{
					ret.add(strInput.substring(start));
					break;
				}
				ret.add(strInput.substring(start,end));
		
				// Skipping the full separator length lets multi-character separators work;
				// adjacent or trailing separators yield empty strings, so "a,,b," split on ","
				// gives "a", "", "b", "".
				start=end+strSeparator.length();
			}
		}
		return ret;
	}
	
	/**
	 * Sizes must match and each value of arr1 must occur somewhere in arr2; order is ignored and
	 * counts are not compared, so [1,1,2] and [1,2,2] give true. Two empty lists give true.
	 */
	static boolean EqualIntegerArray(ArrayList<Integer> arr1,ArrayList<Integer> arr2)
	{
		boolean bEqual=false;
		if(arr1.size()==arr2.size())
		{
			for(int i=0;i<arr1.size();i++)
			{
				int v1=arr1.get(i);
				bEqual=false;
				for(int j=0;j<arr2.size();j++)
				{
					int v2=arr2.get(j);
					if(v1==v2)
					{
						bEqual=true;
						break;
					}
				}
				if(!bEqual)
				{
					return false;
				}
			}
		}
		else
			return false;
		
		return true;
	}
	

	
	public static boolean needShowErrorString(int err)
	{
		ErrDefine error=new ErrDefine(err);
		return error.code!=TeampelTaskUtility.ERR_Fail_Notify_Others;
	}

	public static String getErrorString(Resources resouces,int err)
	{
		ErrDefine error=new ErrDefine(err);
		String errStr;
		String formatStr;
		// The decoded code is logged for every error, even when a specific message exists.
		Log.e("TaskError","Code="+error.code);
		switch(error.code)
		{
		case ERR_Task_NetSvrTimeOut :
			errStr=resouces.getString(R.string.task_err_netsvr_timeout);
			break;
		case ERR_Task_NetSvrMaintenance :
			errStr=resouces.getString(R.string.task_err_netsvr_maintenance);
			break;
		case ERR_Task_NetSvrRequirePermission :
			errStr=resouces.getString(R.string.task_err_netsvr_requirepermission);
			break;
		// The server-side and client-side codes for a missing project, and likewise for a missing
		// task below, share one message.
		case ERR_Task_NetSvrProjectNotExist :
		case ERR_Task_ProjectNotExist :
			errStr=resouces.getString(R.string.task_err_project_notexist);
			break;
		case ERR_Task_NetSvrTaskNotExist :
		case ERR_Task_NotExist :
			errStr=resouces.getString(R.string.task_err_task_notexist);
			break;
		case ERR_Task_NetSvrGroupNotExist :
			errStr=resouces.getString(R.string.task_error_group_notexist);
			break;
		case ERR_Task_NetSvrGroupAlreadyExist :
			errStr=resouces.getString(R.string.task_error_group_alreadyexist);
			break;
		case ERR_Task_NetSvrGroupPathInvalid :
			errStr=resouces.getString(R.string.task_error_group_path_invalid);
			break;
		case ERR_Task_NetSvrParentTaskNotExist :
			errStr=resouces.getString(R.string.task_error_parenttask_notexist);
			break;
		case ERR_Task_NetSvrTaskParentPathInvalid :
			errStr=resouces.getString(R.string.task_error_parenttask_path_invalid);
			break;
		case ERR_Task_NetSvrChildTaskChangeGroup :
			errStr=resouces.getString(R.string.task_error_childtask_cant_change_group);
			break;
		case ERR_Task_NetSvrGroupNotEmpty :
			errStr=resouces.getString(R.string.task_error_group_notempty);
			break;
			
		case ERR_Task_DBError :
			errStr=resouces.getString(R.string.task_err_dberror);
			break;
		case ERR_Task_UserNotExist :
			errStr=resouces.getString(R.string.task_err_user_notexist);
			break;
		case ERR_Fail_Client_Offline :
			errStr=resouces.getString(R.string.task_pm_cant_do_operation_when_offline);			
			break;
		default:
			{
				// Unknown codes go through the common error format string with the numeric code as
				// its argument.
				formatStr=resouces.getString(R.string.task_err_common_error);
				errStr=String.format(formatStr, error.code);			
			}
			break;		
		}

		return errStr;
	}
	/**
	 * Width of str in the view's current paint plus its left and right padding, truncated to whole
	 * pixels.
	 */
	public static int GetTextViewWidth(TextView tv,String str)
	{
		TextPaint tp=tv.getPaint();
		float fLen=tp.measureText(str);
		fLen+=tv.getPaddingLeft();
		fLen+=tv.getPaddingRight();
		return (int)fLen;
	}
	
	public static void OpenUserCard(TeampelFakeActivity cur,int iPeerID)
	{
		// Opening your own card goes to MeActivity; any other peer is looked up and shown in
		// VCardMainActivity inside the current fake activity.
		TeampelUser u=TUserWrapper.getCurrentUser();
		if(u.getPeerId()==iPeerID)
		{
			cur.startFakeActivity(new MeActivity());
		}
		else
		{
			TeampelUser user=TUserWrapper.userFromPeerID(iPeerID);
			VCardMainActivity vc=new VCardMainActivity(user);
			cur.startFakeActivity(vc);
		}
	}
	
	/**
	 * The task counts as the current user's if that user is the executer or appears among the
	 * attendees by peer ID.
	 */
	public static boolean IsMyTask(TeampelTask task)
	{
		int iPeerID=TUserWrapper.getCurrentUser().getPeerId();
		if(iPeerID!=task.GetExecuter())
		{
			for(int i=0;i<task.getTaskAttendeeArray().size();i++)
    	    {
    	    	if(task.getTaskAttendeeArray().get(i).getPeerId()==iPeerID)
    	    	{
    	    		return true;
    	    	}
    	    }
		}
		else
			return true;
		return false;
	}
	
	public static boolean IsStringAllWhiteSpace(String str)
	{
		// Only carriage return, newline, space and tab count as white space; an empty string
		// returns true.
		for(int i=0;i<str.length();i++)
		{
			char c=str.charAt(i);
			if(c=='\r' || c=='\n' || c==' ' || c=='\t')
			{
				
			}
			else
			{
				return false;
			}
		}
		return true;
	}
	
	public static void ToggleTaskFavorite(TeampelTask task)
	{
		// The tag list is edited in place and CombineTags is called only after the edit.
		ArrayList<Integer> tags=task.getTaskTags();
   	    boolean hasFav=HasTagFav(tags);
   	    if(hasFav)
   	    {
   	    	// Integer.valueOf makes remove work by value; remove(1) with an int would remove the
   	    	// element at index 1.
   	    	tags.remove(Integer.valueOf(1));
   	    }
   	    else
   	    {
   	    	tags.add(1);
   	    }	
   	    task.CombineTags();
	}
	
	// Returns the number of chars of the emoji that starts at i, otherwise 0
	public static int IsCharEmoji(char[] cs,int i)
	{
		// A surrogate pair or a keycap sequence covers 2 chars, a single-char symbol 1. i must be
		// below cs.length.
		final int high=55296;
		final int low=56320;
		
		// Number of chars left from i; a pair is only considered when at least two remain, so a
		// high surrogate at the end returns 0.
		int emojiLength=cs.length-i;
		int isEmoji=0;
		
		if(cs[i]>=55296 && cs[i]<=56319)
		{
			if(emojiLength>1)
			{
				int hs=cs[i];
				int ls=cs[i+1];
				// Standard UTF-16 decoding; for example 55357 and 56832 give 61*1024 + 512 + 65536
				// = 128512, which lies inside 0x1D000..0x1F77F, so the pair counts as 2.
				int uc=(hs-high)*1024+(ls-low)+65536;
				if(uc>=0x1D000 && uc<=0x1F77F)
					isEmoji=2;
			}
		}
		else
		{
			// The keycap check runs before the range checks, so any char followed by U+20E3 counts
			// as a two-char emoji.
			if(emojiLength>1 && cs[i+1]=='\u20e3')
			{
				isEmoji=2; //Combining Enclosing Keycap
			}
			else if(cs[i]>=8448 && cs[i]<=10239) //Letterlike Symbols ~ Supplemental Arrows-A
			{
				isEmoji=1;
			}
			else if(cs[i]>=11013 && cs[i]<=11015) //Misc Symbols and Arrows
			{
				isEmoji=1;
			}
			else if(cs[i]>=9108 && cs[i]<=10549) //Misc Technical ~ Arrows
			{
				isEmoji=1;
			}
			else if(cs[i]>=12951 && cs[i]<=12953) // Chinese Symbols
			{
				isEmoji=1;
			}
			else if(cs[i]==169 || cs[i]==174|| cs[i]==12349|| cs[i]==12336|| cs[i]==11093|| cs[i]==11036|| cs[i]==11035|| cs[i]==11088)//copyright registered etc.
			{
				isEmoji=1;
			}

		}
		return isEmoji;
	}
	
	public static boolean StringContainEmoji(String str)
	{
		boolean isEmoji=false;
		char[] cs=str.toCharArray();
		// This loop only logs each char in hex and does not affect the result.
		for(int i=0;i<cs.length;i++)
		{
			char cc=cs[i];
			Utility.OutputDebug("char at "+i+" = "+Integer.toHexString(cc));
		}
		
		// Steps by the emoji length so the second half of a pair is not examined on its own; the
		// loop does not stop at the first hit and keeps logging to the end.
		for(int i=0;i<cs.length;)
		{
			char cc=cs[i];
			int emojiCount=IsCharEmoji(cs, i);
			if(emojiCount>0)
			{
				isEmoji=true;
			}
			Utility.OutputDebug("char at "+i+",emoji="+emojiCount+",contain emoji="+isEmoji);
			if(emojiCount==0)
				emojiCount=1;
			i+=emojiCount;
		}
		return isEmoji;
	}
	
	public static String StringFilterEmoji(String str)
	{
		char[] cs=str.toCharArray();
		// The output can never be longer than the input, so a buffer of the input length suffices;
		// a keycap sequence drops both of its chars.
		char[] newCs=new char[cs.length];
		int newCharLen=0;
		for(int i=0;i<cs.length;)
		{
			char cc=cs[i];
			int emojiCount=IsCharEmoji(cs, i);
			
			if(emojiCount==0)
			{
				newCs[newCharLen]=cc;
				newCharLen++;
			}		
			if(emojiCount==0)
				emojiCount=1;
			i+=emojiCount;
		}
		String ret=new String(newCs,0,newCharLen);

		return ret;
	}
}
