/*
 * Static entry points that turn session and event callbacks into UI actions, all through the
 * single MainActivity.mInstance. Personal, project, group, vote and broadcast sessions each have
 * active, deactive and closed callbacks keyed by a long session handle. Active opens a fake
 * activity for that handle unless one already exists, closed finishes it with
 * finishFakeActivityWithClearAbove, and deactive does nothing. The rest resolves event strings,
 * opens task, project, group and note views, extracts bundled assets to the resource path, raises
 * new-message alerts and maps string keys to localized text.
 */
package com.velvivex.teampel;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.activity.ZeonActivity;
import com.velvivex.teampel.broadcast.TeampelBroadcastViewActivity;
import com.velvivex.teampel.filelist.GroupFileListActivity;
import com.velvivex.teampel.group.GroupChatActivity;
import com.velvivex.teampel.group.GroupListData;
import com.velvivex.teampel.note.TeampelNoteURLHandler;
import com.velvivex.teampel.personalchat.TeampelPersonalChatActivity;
import com.velvivex.teampel.project.ProjectChatActivity;
import com.velvivex.teampel.project.ProjectListData;
import com.velvivex.teampel.project.TeampelFileURLHandler;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.setting.SettingWrapper;
import com.velvivex.teampel.task.TeampelTaskBridge;
import com.velvivex.teampel.task.TeampelTaskURLHandler;
import com.velvivex.teampel.vote.TeampelVoteOpenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class PlatformBridge {
	
	/**
	 * Cache for getResourcePath, filled on the first call and kept for the life of the process.
	 */
	private static String msResourcePath = null;

	/**
	 * Requires MainActivity.mInstance to be set, which the closed callbacks check and this one
	 * doesn't. The lookup by handle keeps a repeated active callback for the same session from
	 * opening a second chat screen; a new screen goes through startFakeActivityWithPopToRoot.
	 */
	public static void onPersonalSessionActive(long pNativeInterface)
	{
		ZFakeActivity fakeActivity = MainActivity.mInstance.getFakeActivityByClass(pNativeInterface);
		
		if (fakeActivity == null)
		{
			TeampelPersonalChatActivity pActivity = new TeampelPersonalChatActivity(pNativeInterface);
			MainActivity.mInstance.startFakeActivityWithPopToRoot(pActivity);
		}
	}
	public static void onPersonalSessionDeactive(long pNativeInterface)
	{
	}
	/**
	 * Does nothing when MainActivity.mInstance is null or no screen is open for the handle.
	 */
	public static void onPersonalSessionClosed(long pNativeInterface, boolean bCleanup)
	{
		if (MainActivity.mInstance != null)
		{
			ZFakeActivity fakeActivity = MainActivity.mInstance.getFakeActivityByClass(pNativeInterface);
			if (fakeActivity != null)
			{
				MainActivity.mInstance.finishFakeActivityWithClearAbove(fakeActivity, false);
			}
		}
	}

	/**
	 * Same pattern as onPersonalSessionActive, with the project ID handed to the chat screen.
	 */
	public static void onProjectSessionActive(long pNativeInterface, int nProjectID)
	{
		ZFakeActivity fakeActivity = MainActivity.mInstance.getFakeActivityByClass(pNativeInterface);
		
		if (fakeActivity == null)
		{
			ProjectChatActivity pActivity = new ProjectChatActivity(pNativeInterface, nProjectID);	
			MainActivity.mInstance.startFakeActivityWithPopToRoot(pActivity);
		}
	}
	public static void onProjectSessionDeactive(long pNativeInterface, int nProjectID)
	{
		
	}
	public static void onProjectSessionClosed(long pNativeInterface, boolean bCleanup)
	{
		if (MainActivity.mInstance != null)
		{
			ZFakeActivity fakeActivity = MainActivity.mInstance.getFakeActivityByClass(pNativeInterface);
			if (fakeActivity != null)
			{
				MainActivity.mInstance.finishFakeActivityWithClearAbove(fakeActivity, false);
			}
		}
	}
	public static String getProjectEventString(int nEventType, int nProjectType, String pOperator, byte[] pData, int nDataLen)
	{
		return ProjectListData.getProjectEventString(nEventType, nProjectType, pOperator, pData, nDataLen);
	}
	public static void onGroupSessionActive(long pNativeInterface)
	{
		ZFakeActivity fakeActivity = MainActivity.mInstance.getFakeActivityByClass(pNativeInterface);

		if (fakeActivity == null)
		{
			// The session ID string is parsed as the group ID, e.g. "42" opens group 42. A
			// non-numeric ID or "0" opens nothing.
			String pStrSessionID = SessionListWrapper.getSessionID(pNativeInterface);
			
			int nGroupID = 0;
			try
			{
				nGroupID = Integer.parseInt(pStrSessionID);
				
				if (nGroupID == 0)
					return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
			
			GroupChatActivity pActivity = new GroupChatActivity(pNativeInterface, nGroupID);
			MainActivity.mInstance.startFakeActivityWithPopToRoot(pActivity);
		}
	}
	public static void onGroupSessionDeactive(long pNativeInterface)
	{
		
	}
	public static void onGroupSessionClosed(long pNativeInterface, boolean bCleanup)
	{
		if (MainActivity.mInstance != null)
		{
			ZFakeActivity fakeActivity = MainActivity.mInstance.getFakeActivityByClass(pNativeInterface);
			if (fakeActivity != null)
			{
				MainActivity.mInstance.finishFakeActivityWithClearAbove(fakeActivity, false);
			}
		}
	}
	public static String getGroupEventString(int nGroupID, int nOperator, String pTargets)
	{
		return GroupListData.getGroupEventString(nGroupID, nOperator, pTargets);
	}
	/**
	 * Opens the group's file list through plain startFakeActivity, unlike the session screens.
	 */
	public static void OnClickGroupFile(int groupid,String strFileID)
	{
		MainActivity.mInstance.startFakeActivity(new GroupFileListActivity(groupid));
	}
	public static void onVoteSessionActive(long pNativeInterface)
	{
		ZFakeActivity fakeActivity = MainActivity.mInstance.getFakeActivityByClass(pNativeInterface);

		if (fakeActivity == null)
		{	
			String pStrSessionID = SessionListWrapper.getSessionID(pNativeInterface);
			
			// Vote and broadcast screens receive the session ID string as is, without parsing.
			TeampelVoteOpenActivity pActivity = new TeampelVoteOpenActivity(pNativeInterface, pStrSessionID);	
			MainActivity.mInstance.startFakeActivityWithPopToRoot(pActivity);
		}
	}
	public static void onVoteSessionDeactive(long pNativeInterface)
	{
		
	}
	public static void onVoteSessionClosed(long pNativeInterface, boolean bCleanup)
	{
		if (MainActivity.mInstance != null)
		{
			ZFakeActivity fakeActivity = MainActivity.mInstance.getFakeActivityByClass(pNativeInterface);
			if (fakeActivity != null)
			{
				MainActivity.mInstance.finishFakeActivityWithClearAbove(fakeActivity, false);
			}
		}
	}
	public static void onBroadcastSessionActive(long pNativeInterface)
	{
		ZFakeActivity fakeActivity = MainActivity.mInstance.getFakeActivityByClass(pNativeInterface);
		
		if (fakeActivity == null)
		{
			String pStrSessionID = SessionListWrapper.getSessionID(pNativeInterface);
			
			TeampelBroadcastViewActivity pActivity = new TeampelBroadcastViewActivity(pNativeInterface, pStrSessionID);	
			MainActivity.mInstance.startFakeActivityWithPopToRoot(pActivity);
		}
	}	
	public static void onBroadcastSessionDeactive(long pNativeInterface)
	{
		
	}
	public static void onBroadcastSessionClosed(long pNativeInterface, boolean bCleanup)
	{
		if (MainActivity.mInstance != null)
		{
			ZFakeActivity fakeActivity = MainActivity.mInstance.getFakeActivityByClass(pNativeInterface);
			if (fakeActivity != null)
			{
				MainActivity.mInstance.finishFakeActivityWithClearAbove(fakeActivity, false);
			}
		}
	}
	/**
	 * Resolves lazily: the first call asks ApplicationWrapper, and later calls return the cached
	 * value.
	 */
	public static String getResourcePath()
	{
		if (msResourcePath == null)
		{
	        msResourcePath = ApplicationWrapper.GetResourcePath(); 
		}
		
		return msResourcePath;
	}
	/**
	 * Copies the bundled asset that mirrors pFileFullPath to that path. Paths outside the resource
	 * path are ignored. The asset name is what follows the resource path and its separator: with
	 * resource path /r, the file /r/sound/callin.wav is read from asset sound/callin.wav. IO
	 * errors are printed and swallowed, so callers can't tell whether the file was written.
	 */
	public static void extractResource(String pFileFullPath)
	{
		String strResourcePath = getResourcePath();
		
		if (!pFileFullPath.startsWith(strResourcePath))
		{
			return;
		}
			
		String pAssetFilePath = pFileFullPath.substring(strResourcePath.length()+1);
		// MainActivity.mInstance must be set to reach the AssetManager.
		AssetManager assetManager = MainActivity.mInstance.getAssets();	      
        InputStream inStm; 
        try {
			inStm = assetManager.open(pAssetFilePath);
			if (inStm != null)
			{
				File fDest = new File(pFileFullPath);	
				boolean bExists = fDest.exists();
				// skip when the extracted file already has the asset's length
				if (bExists && (fDest.length() == inStm.available()))
				{
					inStm.close();
					return;
				}
				
				
				// The parent folder is created first. A path without a separator, or a folder that
				// still isn't a directory after mkdirs, ends the call without writing.
				int nSeperatorPos = pFileFullPath.lastIndexOf(File.separatorChar);
				if (nSeperatorPos < 0)
				{
					inStm.close();
					return;
				}
				String pFolder = pFileFullPath.substring(0, nSeperatorPos);

				File fFolder = new File(pFolder);			
				fFolder.mkdirs();
				boolean bFolderExists = fFolder.isDirectory();
				if (!bFolderExists)
				{
					inStm.close();
					return;
				}
				
				byte[] buf = new byte[1024];
				OutputStream outStm = new FileOutputStream(pFileFullPath);
		        int buflen = 0;
		        
				try {
				// Copies in 1 KB chunks until read returns -1. The nested finally closes the
				// output even if closing the input throws.
				while (true)
				{
					buflen = inStm.read(buf);
					if (buflen > 0)
					{
						outStm.write(buf, 0, buflen);
					}
					
					if (buflen < 0)
						break;
				}
				} finally {
					try {
						inStm.close();
					} finally {
						outStm.close();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Builds the paths from ApplicationWrapper.GetResourcePath directly; they pass the prefix
	 * check in extractResource only while that value matches the one cached by getResourcePath.
	 */
	public static void extractSoundResource()
	{
		String pSoundPath = ApplicationWrapper.GetResourcePath();
		
		extractResource(pSoundPath+"/sound/callin.wav");
		extractResource(pSoundPath+"/sound/connecting.wav");
		extractResource(pSoundPath+"/sound/hangup.wav");
		extractResource(pSoundPath+"/sound/oldphone-mono.wav");
		extractResource(pSoundPath+"/sound/ringback.wav");
		extractResource(pSoundPath+"/sound/toy-mono.wav");
	}
	/**
	 * Does nothing while MainActivity isn't running; the same guard applies to onKickout, which
	 * logs the user out.
	 */
	public static void playChatSound()
	{
		if (MainActivity.mInstance != null)
		{
			MainActivity.mInstance.PlayChatSound();
		}
	}
	public static void onKickout()
	{
		if (MainActivity.mInstance != null)
		{
			MainActivity.mInstance.doLogout();
		}
	}
	/**
	 * Chooses how to alert for an incoming message. The message type is passed on so the
	 * notification can pick its slot. Only bInSession changes the outcome once the app counts as
	 * in view.
	 */
	public static void onRecvNewMsg(int nMsgType, int nMsgTypeID, int nMessageID, boolean bInSession, boolean bAlert)
	{
		if (MainActivity.mInstance == null)
		{
			return;			
		}
		
		// The cached field is refreshed from the stored setting before it is tested.
		SettingWrapper.sMessageNewNotify = SettingWrapper.GetMessageNewNotify();
		if(SettingWrapper.sMessageNewNotify == false)
		{
			Utility.OutputDebug("onRecvNewMsg no notify return");
			return;
		}
        
        PowerManager pm = (PowerManager) (MainActivity.mInstance).getSystemService(Context.POWER_SERVICE);
        boolean isscreenon = pm.isScreenOn();
        // The app is in view when ZeonActivity.isActivityDoing() holds together with either
        // isActivityActive() or an on, unlocked screen. Out of view, a notification is posted. In
        // view, a message for another session (bInSession false) still gets a notification. A
        // message for the open session only plays the chat sound and a 500 ms vibration, each per
        // its setting.
        if((ZeonActivity.isActivityDoing() && (ZeonActivity.isActivityActive() || (!ZeonScreenObserver.isScreenLocked(MainActivity.mInstance) && isscreenon == true))) == false)
        {
            Utility.OutputDebug("onRecvNewMsg P2P activity pause and notify");
            NotificationWrapper.refreshNotification(MainActivity.mInstance, nMsgType);
        }
        else
        {
        	if(bInSession == false)
        	{
        		Utility.OutputDebug("onRecvNewMsg P2P");
        		NotificationWrapper.refreshNotification(MainActivity.mInstance, nMsgType);
        	}
        	else
        	{
    			if(SettingWrapper.GetMessagePlaySound() == true)
    			{
    				MainActivity.mInstance.PlayChatSound();
    				Utility.OutputDebug("onRecvNewMsg PlayChatSound");
    			}
    			if(SettingWrapper.GetMessageShake() == true)
    			{
    				Vibrator vib = (Vibrator) (MainActivity.mInstance).getSystemService(Context.VIBRATOR_SERVICE);
    				if(vib != null)
    				{
    					vib.vibrate(500);
    					Utility.OutputDebug("onRecvNewMsg Shake");
    				}
    			}
        	}
        }
	}
	public static void OnMsgTransRead(int nMsgType, int nMsgTypeID)
	{
		if (MainActivity.mInstance == null)
		{
			return;			
		}
		// Refreshing the cached new-message setting is the only effect of this callback.
		SettingWrapper.sMessageNewNotify = SettingWrapper.GetMessageNewNotify();
		if(SettingWrapper.sMessageNewNotify == false)
		{
		}
	}
	/**
	 * Null-tolerant compare: a null first string sorts before anything, so two nulls give -1, and
	 * a null second string gives 1. Otherwise it uses String.compareTo's lexicographic order.
	 */
	public static int gaaihoStringCompare(String str1, String str2)
	{
		if (str1 == null)
			return -1;
		if (str2 == null)
			return 1;
		
		return str1.compareTo(str2);
	}

    /**
     * Maps string keys to resource IDs for getString; filled on first use.
     */
    private static HashMap<String, Integer> s_StringMap = new HashMap<String, Integer>();
    
    public static String getVersionString()
    {
    	if (null != MainActivity.mInstance)
    	{
    		return ApplicationWrapper.GetVersionName(MainActivity.mInstance);
    	}
    	else
    	{
    		return "";
    	}
    }
    /**
     * Returns -1 for the Xiaomi MI 2 and MI 2S and the HTC 802w, and 0 for every other device,
     * including the listed HUAWEI model.
     */
    public static int getTpMachineCap()
    {
    	int nCap = 0;
    	String strFactory = Build.MANUFACTURER;
    	String strModel = Build.MODEL;
    	
    	if(strFactory.equals("Xiaomi"))
    	{
    		if((strModel.equals("MI 2")) || (strModel.equals("MI 2S")))
    			nCap = -1;
    	}
    	else if(strFactory.equals("HTC"))
    	{
    		if(strModel.equals("HTC 802w"))
    			nCap = -1;
    	}
    	else if(strFactory.equals("HUAWEI"))
    	{
    		if(strModel.equals("PRA-AL00"))
    			nCap = 0;
    	}
    	
    	return nCap;
    }
    /**
     * Hands the task event to TeampelTaskBridge together with MainActivity's current top fake
     * activity.
     */
    public static void OnClickTaskEvent(int groupid, int taskid, int msgid, int type)
    {
    	TeampelTaskBridge.OnClickTaskEvent(
    			MainActivity.mInstance.getTopFakeActivity(), groupid, taskid, msgid, type);
    }
    
    public static void OnClickProjectEvent(int nPrjID, int nType)
    {
    	ProjectChatActivity.ShowProjectInfoView(nPrjID, nType);
    }
    
    public static void OnClickProjectFileEvent(int nPrjID, int nType, int nFileType, int nFileID)
    {
    	// A file type of 1 is passed as true and any other value as false.
    	TeampelFileURLHandler.getInstance().OpenFile(nPrjID, nFileID, (nFileType == 1));
    }
    
    public static void OnClickGroupEvent(int nGroupID, int nType)
    {
    	GroupChatActivity.ShowGroupInfoView(nGroupID, nType);
    }
    
    public static void OnClickNoteEvent(int nPrjID, int nNoteID, int nFlag)
    {
    	TeampelNoteURLHandler.getInstance().onClickEvent(nPrjID, nNoteID, nFlag);
    }
    
    /**
     * Fixed relative image paths, returned as is.
     */
    public static String getHtmlEditorLoadingImagePath()
    {
    	return "images/image_loading.gif";
    }
    
    public static String getHtmlEditorLoadFailedImagePath()
    {
    	return "images/image_load_failed.png";
    }
    
    /**
     * Forwards to the static register and unregister methods of the note, file and task URL
     * handlers.
     */
    public static void registerNoteURLHandler()
    {
    	TeampelNoteURLHandler.registerHandler();
    }
    
    public static void unRegisterNoteURLHandler()
    {
    	TeampelNoteURLHandler.unRegisterHandler();
    }
    
    public static void registerFileURLHandler()
    {
    	TeampelFileURLHandler.registerHandler();
    }
    
    public static void unRegisterFileURLHandler()
    {
    	TeampelFileURLHandler.unRegisterHandler();
    }
    
    public static void registerTaskURLHandler()
    {
    	TeampelTaskURLHandler.registerHandler();
    }
    
    public static void unRegisterTaskURLHandler()
    {
    	TeampelTaskURLHandler.unRegisterHandler();
    }
    
    public static void onOpenNoteReferenceResult(int nResult, int nPrjID, int nRefType, int nRefID, String pRefTitle)
    {
    	TeampelNoteURLHandler.onOpenNoteReferenceResult(nResult, nPrjID, nRefType, nRefID, pRefTitle);
    }
    /**
     * Resolves a key to localized text through MainActivity.mInstance, which must be set. The map
     * is filled on the first call. pKey must be one of the keys put below, because get returns
     * null for any other key and that null can't be unboxed to a resource ID.
     */
    public static String getString(String pKey)
    {
    	if (s_StringMap.isEmpty())
    	{
    		s_StringMap.put("note_nosubject", R.string.note_nosubject);
    		
            s_StringMap.put("message_emotion", R.string.sessionlist_emotion);
            s_StringMap.put("message_posname", R.string.sessionlist_posmsg);
            s_StringMap.put("message_picmsg", R.string.sessionlist_picmsg);
            s_StringMap.put("message_picmsg", R.string.sessionlist_picmsg);

            s_StringMap.put("phone_message_ownercancel", R.string.phone_message_ownercancel);
            s_StringMap.put("phone_message_cancel", R.string.phone_message_cancel);
            s_StringMap.put("phone_message_ownerreject", R.string.phone_message_ownerreject);
            s_StringMap.put("phone_message_reject", R.string.phone_message_reject);
            s_StringMap.put("phone_message_stop", R.string.phone_message_stop);
            
            s_StringMap.put("chat_message_error_unknownmessage", R.string.chat_message_error_unknownmessage);
            
            s_StringMap.put("chat_messagebox_quote_url_title", R.string.chat_messagebox_quote_url_title);
            s_StringMap.put("chat_messagebox_quote_url_tocurrentproject_title", R.string.chat_messagebox_quote_url_tocurrentproject_title);
    	}
    	
    	return MainActivity.mInstance.getString(s_StringMap.get(pKey));
    }
}
