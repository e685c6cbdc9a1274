/*
 * Holds one task folder's identity, name, ownership and timestamps, and turns the folder into a
 * JniParameter keyed by name for native calls. A folder whose id is 0 is shown under a localized
 * root-folder name instead of its stored name. Three constructors build it: all zeros with an
 * empty name, a copy of another folder, or from explicit values.
 */
package com.velvivex.teampel.task;

import android.content.res.Resources;

import com.velvivex.teampel.R;
import com.velvivex.teampel.jnihelper.JniParameter;

public class TeampelTaskFolder
{
	private int prjID;
	private int id;
	private String name;
	
	private int creator;
	private long modifytime;
	private long createtime;
	
	private int parentID;
	
	private int numChildTasks;
	
	public int getPrjID() {
		return prjID;
	}

	public void setPrjID(int prjID) {
		this.prjID = prjID;
	}

	public int getParentID() {
		return parentID;
	}

	public void setParentID(int parentID) {
		this.parentID = parentID;
	}

	public TeampelTaskFolder()
	{
		prjID = 0;
		id = 0;
		creator = 0;
		createtime = 0;
		modifytime = 0;
		parentID = 0;
		name = "";
	}
	
	/**
	 * Copies the scalar fields and builds a new String from the other folder's name, so other.name
	 * must not be null here.
	 */
	public TeampelTaskFolder(TeampelTaskFolder other)
	{
		prjID = other.prjID;
		id = other.id;
		creator = other.creator;
		createtime = other.createtime;
		modifytime = other.modifytime;
		parentID = other.parentID;
		name = new String(other.name);
	}
	
	public TeampelTaskFolder(int prjID, String name, int id, int parent, int creator, long createTime, long modifyTime, int numChildTasks) {

		this.prjID = prjID;
		this.setName(name);
		this.setId(id);
		this.setParentID(parent);
		this.setCreator(creator);
		this.setCreatetime(createTime);
		this.setModifytime(modifyTime);
		this.setNumChildTasks(numChildTasks);
	}
	
	/**
	 * Sends the id under the key "folderID", not "id"; the times and the child-task count are not
	 * put into the parameters.
	 */
	public JniParameter ToParams() {
		JniParameter result = new JniParameter();
		
		result.setIntValue("prjID", prjID);
		result.setIntValue("folderID", id);
		result.setIntValue("parentID", parentID);
		result.setIntValue("creator", creator);
		
		result.setStringValue("name", name);
		
		return result;
	}
	
	/**
	 * An id of 0 selects the localized root folder name, so the stored name of that folder is
	 * never shown here.
	 */
	public String getDisplayName(Resources resource) {
		
		return (getId() == 0) ? resource.getString(R.string.task_root_folder_name) : getName();
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getCreator() {
		return creator;
	}

	public void setCreator(int creator) {
		this.creator = creator;
	}

	public long getModifytime() {
		return modifytime;
	}

	public void setModifytime(long modifytime) {
		this.modifytime = modifytime;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}
	
	public int getNumChildTasks() {
		return numChildTasks;
	}

	public void setNumChildTasks(int numChildTasks) {
		this.numChildTasks = numChildTasks;
	}
}
