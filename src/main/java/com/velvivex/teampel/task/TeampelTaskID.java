/*
 * Identifies a task by owner, task number and executer, and converts it to and from the text form
 * "owner_task_executer". A flag travels with it but is not part of the text form or of equality.
 */
package com.velvivex.teampel.task;

import com.velvivex.teampel.Utility;

public class TeampelTaskID
{
	private int ownerID;	
	private int taskID;
	private int executer;
	private int flag;
	
	public TeampelTaskID()
	{
		ownerID = 0;
		taskID = 0;
		executer = 0;
		flag = 0;
	}
	
	public TeampelTaskID(TeampelTask task)
	{
		ownerID = task.getPrjID();
		taskID = task.GetID();
		executer = task.GetExecuter();		
		flag = 0;
	}
	
	public TeampelTaskID(int ownerID, int taskID, int executer, int flag)
	{
		this.ownerID = ownerID;
		this.taskID = taskID;
		this.executer = executer;
		this.flag = flag;
	}	
	
	public TeampelTaskID(String taskID)
	{
		Decode(taskID);
	}
	
	/**
	 * Compares only owner and task id; two ids that differ only in executer or flag count as
	 * equal.
	 */
	public boolean equalWithOther(TeampelTaskID other)
	{
		return ownerID == other.ownerID && taskID == other.taskID;
	}
		
	public String getTaskIDStr() {
		return Encode();
	}
	
	public boolean parseTaskIDStr(String taskID) {
		
		Decode(taskID);
		return IsValid();
	}
	
	/**
	 * Zero in any of the three encoded parts makes the id invalid, which is also the state after a
	 * failed decode.
	 */
	public boolean IsValid()
	{
		return ownerID != 0 && taskID != 0 && executer != 0;
	}
	
	public void Reset()
	{
		ownerID = 0;
		taskID = 0;
		executer = 0;
	}
	
	public int getExecuter()
	{
		return executer;
	}
	
	public int getFlag()
	{
		return flag;
	}
	
	public int getOwnerID()
	{
		return ownerID;
	}
	
	public int getTaskID()
	{
		return taskID;
	}
	
	private String Encode()
	{
		return String.format("%d_%d_%d", ownerID, taskID, executer);
	}

	/**
	 * Example: "12_34_5" gives owner 12, task 34, executer 5. Parsing goes into locals first, so a
	 * string with a missing underscore or a non-number leaves all three fields at 0 rather than
	 * partly set.
	 */
	private void Decode(String encodeText)
	{		
		ownerID = 0;
		taskID = 0;
		executer = 0;
		
		try 
		{
			int first = encodeText.indexOf('_');
			String subStr = encodeText.substring(0, first);
			Integer p = Integer.parseInt(subStr);
			
			int second = encodeText.indexOf('_', first + 1);
			subStr = encodeText.substring(first + 1, second);
			Integer q = Integer.parseInt(subStr);
			
			subStr = encodeText.substring(second + 1);
			Integer exe = Integer.parseInt(subStr);
			ownerID = p;
			taskID = q;
			executer = exe;
		} 
		catch (Exception e) 
		{				
			Utility.OutputError("Decode TaskID fail " + encodeText);
		}
	}
}
