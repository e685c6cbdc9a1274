/*
 * Holds the data of one task or task-folder event and turns it into a localized sentence for
 * display. The constructor stores the event type, the acting user, a field mask, the item's
 * current and previous name, and optional before-and-after copies of the task, its parent task and
 * its folder. FormatMessage picks a string resource from the event type and, for some events, from
 * which fields changed and whether the current user became the executer, then fills the
 * $-placeholders in that template.
 */
package com.velvivex.teampel.task;

import android.content.res.Resources;

import com.velvivex.teampel.R;
import com.velvivex.teampel.user.TUserWrapper;

public class TeampelTaskMessage
{
	public TeampelTask get_parentOld() {
		return m_parentOld;
	}

	private int m_msgType;
	private int m_ownerType;
	private int m_ownerID;
	private int m_itemID;
	private int m_itemSN;
	private int m_user;
	private long m_stamp;
	private int m_fields;
	private int m_commentID;
	private String m_name;
	private String m_nameOld;
	private TeampelTask m_taskNew;
	private TeampelTask m_taskOld;
	private TeampelTask m_parentNew;
	private TeampelTask m_parentOld;
	
	private TeampelTaskFolder m_folderNew;
	private TeampelTaskFolder m_folderOld;
	
	public TeampelTask get_parentNew() {
		return m_parentNew;
	}
	
	/**
	 * Returns its argument unchanged; every task, parent and folder name inserted into a template
	 * passes through here.
	 */
	private String Quota(String content) {
		
		return content;
	}
	
	public String FormatMessage(Resources resource)
	{
		// Peer id of the signed-in user, compared with executer ids to decide whether the "you are
		// set to owner" wording applies.
		int curUser = TUserWrapper.getCurrentUser().getPeerId();
		String formatter = null;
		
		// Display name of the user who caused the event, substituted for $user in every branch.
		final String user = TeampelTaskUtility.getUserDisplayName(m_user);
		
		// Stays empty when the event type matches no branch below, or when a parent-task change
		// has neither a new nor an old parent.
		String result = new String();
		// task created
		if(m_msgType == TeampelTask.TASK_EVENT_CREATE_TASK)
		{
			// Example: current user 7, actor 3, new executer 7 picks the owner wording; if the
			// actor is 7, the child-task or plain create wording is used instead.
			if(m_taskNew != null && (m_taskNew.GetExecuter() == curUser && m_taskNew.GetExecuter() != m_user)){
				formatter = resource.getString(R.string.task_event_you_are_setto_owner);
				formatter = formatter.replace("$taskname", Quota(m_name)).replace("$user", user);
				
				result = formatter;
			}else if(m_taskNew != null && 
					m_taskNew.getParentTaskID() != 0 && m_parentNew != null){

				formatter = resource.getString(R.string.task_event_create_child_task);
				formatter = formatter.replace("$user", user);
				formatter = formatter.replace("$parent", Quota(m_parentNew.GetName()));
				formatter = formatter.replace("$child", Quota(m_name));
				
				
				result = formatter;
			} else {
				formatter = resource.getString(R.string.task_event_create_task);
				formatter = formatter.replace("$taskname", Quota(m_name)).replace("$user", user);

				result = formatter;
			}
		}
		// task deleted
		else if(m_msgType == TeampelTask.TASK_EVENT_DELETE_TASK)
		{
			formatter = resource.getString(R.string.task_event_delete_task);
			formatter = formatter.replace("$taskname", Quota(m_name)).replace("$user", user);

			result = formatter;
		}
		// task modified
		else if(m_msgType == TeampelTask.TASK_EVENT_MODIFY_TASK)
		{
			// only the folder changed
			if(m_fields == TeampelTask.GTF_GROUPID) 
			{
				// Reached only when m_fields equals GTF_GROUPID exactly, since the test uses ==;
				// any other value falls through to the later checks. Both folders are needed for
				// the from/to wording, and getDisplayName shows the root folder name for an id of
				// 0.
				if(m_folderOld != null && m_folderNew != null) {
					
					formatter = resource.getString(R.string.task_event_someone_moved_task_detail);
					formatter = formatter.replace("$taskname", Quota(m_name)).replace("$user", user);
					formatter = formatter.replace("$from", m_folderOld.getDisplayName(resource));
					formatter = formatter.replace("$to", m_folderNew.getDisplayName(resource));
					result = formatter;
				} else {

					formatter = resource.getString(R.string.task_event_someone_moved_task);
					formatter = formatter.replace("$taskname", Quota(m_name)).replace("$user", user);

					result = formatter;
				}
			// only the parent task changed
			} else if(m_fields == TeampelTask.GTF_PARENTTASK) {
				
				// The new parent takes precedence; the old parent is used only when no new parent
				// was supplied.
				if(m_parentNew != null) 
				{
					formatter = resource.getString(R.string.task_event_set_parenttask);
					formatter = formatter.replace("$user", user);
					formatter = formatter.replace("$parent", Quota(m_parentNew.GetName()));
					formatter = formatter.replace("$child", Quota(m_name));
					
					result = formatter;
				}
				else if(m_parentOld != null) 
				{
					formatter = resource.getString(R.string.task_event_cancel_parenttask);
					formatter = formatter.replace("$user", user);
					formatter = formatter.replace("$parent", Quota(m_parentOld.GetName()));
					formatter = formatter.replace("$child", Quota(m_name));
					
					result = formatter;
				}
			}
			else if(m_taskNew != null && m_taskNew.GetExecuter() == curUser && 
					m_taskOld != null && m_taskOld.GetExecuter() != curUser &&
					m_taskNew.GetExecuter() != m_user){
				
				// Needs all three: the current user is the new executer, was not the old one, and
				// did not make the change himself.
				formatter = resource.getString(R.string.task_event_you_are_setto_owner);
				formatter = formatter.replace("$taskname", Quota(m_name)).replace("$user", user);

				result = formatter;
			} else {
				
				formatter = resource.getString(R.string.task_event_modify_task);
				formatter = formatter.replace("$taskname", Quota(m_name)).replace("$user", user);

				result = formatter;
			}
		}
		// comment added
		else if(m_msgType == TeampelTask.TASK_EVENT_NEW_TASKCOMMENT)
		{
			formatter = resource.getString(R.string.task_event_new_comment);			
			formatter = formatter.replace("$taskname", Quota(m_name)).replace("$user", user);

			result = formatter;
		}
		// folder created
		else if(m_msgType == TeampelTask.TASK_EVENT_NEW_TASKFOLDER)
		{
			formatter = resource.getString(R.string.task_event_someone_created_folder);
			formatter = formatter.replace("$foldername", Quota(m_name)).replace("$user", user);

			result = formatter;
		}
		// folder deleted
		else if(m_msgType == TeampelTask.TASK_EVENT_DEL_TASKFOLDER)
		{
			formatter = resource.getString(R.string.task_event_someone_deleted_folder);
			formatter = formatter.replace("$foldername", Quota(m_name)).replace("$user", user);

			result = formatter;
		}
		// folder renamed
		else if(m_msgType == TeampelTask.TASK_EVENT_MODIFY_TASKFOLDER)
		{
			formatter = resource.getString(R.string.task_event_someone_rename_folder);
			// The old name fills $foldernameold and the current name fills $foldernamenew, both
			// passed through Quota the same way.
			formatter = formatter.replace("$foldernameold", Quota(m_nameOld));
			formatter = formatter.replace("$foldernamenew", Quota(m_name)).replace("$user", user);

			result = formatter;
		}
		// folder moved
		else if(m_msgType == TeampelTask.TASK_EVENT_MOVE_TASKFOLDER)
		{
			// Without both folder copies the shorter message without from and to names is used.
			if(m_folderOld != null && m_folderNew != null) {

				formatter = resource.getString(R.string.task_event_someone_moved_folder_detail);
				formatter = formatter.replace("$foldername", Quota(m_name)).replace("$user", user);
				formatter = formatter.replace("$from", m_folderOld.getDisplayName(resource));
				formatter = formatter.replace("$to", m_folderNew.getDisplayName(resource));
				
				result = formatter;
			} else {
			
				formatter = resource.getString(R.string.task_event_someone_moved_folder);
				formatter = formatter.replace("$foldername", Quota(m_name)).replace("$user", user);

				result = formatter;
			}
		}
		
		return result;		
	}
	
	public TeampelTaskMessage(int msgType, int ownerType, int ownerID,
			int itemID, int itemSN, int user, long stamp, int fields,
			int commentID, String name, String nameOld, TeampelTask taskNew,
			TeampelTask taskOld, TeampelTask parentNew, TeampelTask parentOld,
			TeampelTaskFolder folderNew, TeampelTaskFolder folderOld) {
		
		m_msgType = msgType;
		m_ownerType = ownerType;
		m_ownerID = ownerID;
		m_itemID = itemID;
		m_itemSN = itemSN;
		m_user = user;
		m_stamp = stamp;
		m_fields = fields;
		m_commentID = commentID;
		
		m_name = name;
		m_nameOld = nameOld;
		m_taskNew = taskNew;
		m_taskOld = taskOld;
		m_parentNew = parentNew;
		m_parentOld = parentOld;
		m_folderNew = folderNew;
		m_folderOld = folderOld;
}
}
