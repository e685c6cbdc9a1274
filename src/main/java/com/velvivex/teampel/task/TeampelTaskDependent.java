/*
 * Describes one dependency of a task on another task as a type code (FS, SS, FF or SF) plus the
 * other task's ID, with a name and percent that are filled lazily. parse and TypeStrToType turn
 * the two string parts into an instance, and ToString joins the type string and ID back together.
 * GetName resolves the name through the bridge's task map and caches it along with the percent.
 */
package com.velvivex.teampel.task;

import android.content.res.Resources;

import com.velvivex.teampel.R;

public class TeampelTaskDependent {
	/**
	 * Codes 0 to 3, each paired with one two-letter string in TypeStrToType and TypeToTypeStr.
	 */
	public final static int DEPENDENT_FS = (0);
	public final static int DEPENDENT_SS = (1);
	public final static int DEPENDENT_FF = (2);
	public final static int DEPENDENT_SF = (3);

	public final static int MAX_DEPENDENT_OF_ONE_TASK = 20;
	
	private int depTaskID; // Task ID of dependent task
	/**
	 * Set by setPercent, or refreshed by GetName when it looks the task up.
	 */
	private int percent; // percent of dependent task
	private int depType; //	Dependent type
	private String depName; // Name
	
	
	public int getPercent()	{
		return percent;
	}
	public void setPercent(int _percent) {
		percent=_percent;
	}
	
    public TeampelTaskDependent(int type, int id)
    {
    	depType = type;
    	depTaskID = id;
    	depName = null;
    }
    
	public void SetName(String name)
    {
    	depName = name;
    }
	
	/**
	 * Returns the cached name if it is non-empty. Otherwise it looks the task up in project prjID
	 * and, on success, caches its name and percent so later calls skip the lookup. For a missing
	 * task it returns the localized not-exist text, where ID 42 replaces "$id$" with "42"; it
	 * caches nothing in that case, so the lookup repeats on the next call.
	 */
	public String GetName(Resources resources, int prjID)
	{
		String name = "";
		if(depName != null && depName.length() > 0)
    	{
			name = depName;
    	}
    	else
    	{
    		TeampelTask task = TeampelTaskBridge.GetTaskMapData(prjID, depTaskID);
    		if(task != null)
    		{
    			depName = task.GetName();
    			percent = task.GetPercent();
    			name = depName;
    		}
    		else
    		{
    			String temp = resources.getString(R.string.task_dependent_task_notexist);
    			name = temp.replace("$id$", Integer.valueOf(depTaskID).toString());
    		}
    	}
		return name;
	}
	public int GetDepID()
	{
		return depTaskID;
	}

	public void SetDepType(int _depType)
	{
		depType = _depType;
	}
	public int GetDepType()
	{
		return depType;
	}
	
	/**
	 * Returns 0 when the type matches none of the four codes.
	 */
	public int GetTypeStrID()
    {
    	if(depType == DEPENDENT_FS)
    		return R.string.task_dependent_fs;
    	else if(depType == DEPENDENT_SS)
    		return R.string.task_dependent_ss;
    	else if(depType == DEPENDENT_FF)
    		return R.string.task_dependent_ff;
    	else if(depType == DEPENDENT_SF) 
    		return R.string.task_dependent_sf;
    	return 0;
    }
	
    /**
     * The type string followed by the ID; for example DEPENDENT_SS with ID 7 gives "SS7".
     */
    public String ToString()
    {
    	String string = TypeToTypeStr(depType);
    	string += Integer.valueOf(depTaskID).toString();
    	return string;
    }
    
    /**
     * Returns null for an unknown type string or an ID of 0 or less. For example ("FF","15") gives
     * type 2 and ID 15, but ("FF","0") gives null; a non-numeric ID makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static TeampelTaskDependent parse(String typeStr, String taskID)
    {
    	TeampelTaskDependent dependent = null;
    	int type = TypeStrToType(typeStr);
    	if(type >= 0)
    	{
    		int id = Integer.parseInt(taskID);
    		if(id > 0)
    			dependent = new TeampelTaskDependent(type, id);
    	}
    	return dependent;
    }
    
    /**
     * Exact, case-sensitive match, so "fs" gives -1.
     */
    public static int TypeStrToType(String typeStr)
    {
    	if(typeStr.compareTo("FS") == 0)
    	{
    		return DEPENDENT_FS;
    	}
    	else if(typeStr.compareTo("SS") == 0)
    	{
    		return DEPENDENT_SS;
    	}
    	else if(typeStr.compareTo("FF") == 0)
    	{
    		return DEPENDENT_FF;
    	}
    	else if(typeStr.compareTo("SF") == 0)
    	{
    		return DEPENDENT_SF;
    	}
    	return -1;
    }
    
    /**
     * Returns null for any value other than the four codes.
     */
    public static String TypeToTypeStr(int d)
    {
    	String temp = null;
    	
    	if(d == DEPENDENT_FS)
    	{
    		temp = "FS";
    	}
    	else if(d == DEPENDENT_SS)
    	{
    		temp = "SS";
    	}
    	else if(d == DEPENDENT_FF)
    	{
    		temp = "FF";
    	}
    	else if(d == DEPENDENT_SF)
    	{
    		temp = "SF";
    	}
    	return temp;
    }
	
    /**
     * Matches on type and dependent task ID only, ignoring name and percent.
     */
    public boolean Equal(TeampelTaskDependent d)
    {
    	return (depType == d.depType && depTaskID == d.depTaskID);
    }
    
}
