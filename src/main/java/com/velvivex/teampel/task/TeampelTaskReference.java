/*
 * Describes one object referenced from a task, such as a file, note, task or one of their folders,
 * by project, type code, id and name, and packs it into a JniParameter for native calls.
 */
package com.velvivex.teampel.task;

import com.velvivex.teampel.R;
import com.velvivex.teampel.jnihelper.JniParameter;

public class TeampelTaskReference
{	
	public static final int MAX_REFERENCE_INTASK = 20;
		
	public static final int REFERENCE_ERR_SUCCESSS = 0;
	public static final int REFERENCE_ERR_FAILED = 1;
	public static final int REFERENCE_ERR_PROJECTNOTFOUND = 2;
	public static final int REFERENCE_ERR_OBJECTNOTFOUND = 3;
	public static final int REFERENCE_ERR_QUERYOFFLINE = 4;
	public static final int REFERENCE_ERR_QUERYFAILED = 5;
	
	/**
	 * refType is compared against these six type codes in isFolder and GetTypeStrID.
	 */
	public static final int REFERENCE_FILE = 1;
	public static final int REFERENCE_FILEFOLDER = 2;
	public static final int REFERENCE_NOTE = 3;
	public static final int REFERENCE_NOTEFOLDER = 4;
	public static final int REFERENCE_TASK = 5;
	public static final int REFERENCE_TASKFOLDER = 6;
	
	private int refType;
	private int refID;
	private String refName;
	private int prjID;
	
	public String getRefName() {
		return refName;
	}
	public void setRefName(String refName) {
		this.refName = refName;
	}
	public int getRefType() {
		return refType;
	}
	public void setRefType(int refType) {
		this.refType = refType;
	}
	public int getPrjID() {
		return prjID;
	}
	public void setPrjID(int prjID) {
		this.prjID = prjID;
	}
	public int getRefID() {
		return refID;
	}
	public void setRefID(int refID) {
		this.refID = refID;
	}
	/**
	 * True for the three folder codes 2, 4 and 6; any other value, including unknown codes, counts
	 * as not a folder.
	 */
	public boolean isFolder() {
		return refType == REFERENCE_FILEFOLDER || 
				refType == REFERENCE_NOTEFOLDER || 
				refType == REFERENCE_TASKFOLDER;
	}
	
	public TeampelTaskReference(int prjID, int type, int objID, String name)
	{
		refType = type;
		refID = objID;
		refName = name;
		this.prjID = prjID;
	}
	
	/**
	 * Maps the type to a string resource id; task, task-folder and unknown types have no case and
	 * return 0, so a 0 result means no label was chosen.
	 */
	public int GetTypeStrID()
	{
		int strID = 0;
		switch(refType)
		{
			case REFERENCE_FILE:
				strID = R.string.task_reference_type_file;
				break;
			case REFERENCE_FILEFOLDER:
				strID = R.string.task_reference_type_filefolder;
				break;
			case REFERENCE_NOTE:
				strID = R.string.task_reference_type_note;				
				break;
			case REFERENCE_NOTEFOLDER:
				strID = R.string.task_reference_type_notefolder;
				break;
			default:
				break;
		}
		
		return strID;
	}
	
	/**
	 * Matches on type and id only; project and name are ignored.
	 */
	public boolean Equal(TeampelTaskReference other)
	{
		return refType == other.refType && refID == other.refID;
	}
	
	/**
	 * Keys are prjID, type, id and name; refName goes in as stored.
	 */
	public JniParameter ToParams() {
		JniParameter result = new JniParameter();
		
		result.setIntValue("prjID", prjID);
		result.setIntValue("type", refType);
		result.setIntValue("id", refID);
		result.setStringValue("name", refName);
		
		return result;
	}
}
