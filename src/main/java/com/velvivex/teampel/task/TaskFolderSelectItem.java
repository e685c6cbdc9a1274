/*
 * Serves one node of a folder picker tree for a task folder. The constructor fetches the folder's
 * children from the bridge and leaves out the excluded folder, so neither that folder nor anything
 * under it is offered. getSubItem wraps a child on demand, passing on the same current and
 * excluded IDs and the tag. The current folder is listed but cannot be selected.
 */
package com.velvivex.teampel.task;

import android.content.res.Resources;

import com.velvivex.teampel.TeampelFolderSelector;
import com.velvivex.teampel.project.ProjectData;

import java.util.ArrayList;

public class TaskFolderSelectItem implements TeampelFolderSelector.ITeampelFolderSelItem{
	private TeampelTaskFolder m_folder;
	private ArrayList<TeampelTaskFolder> m_children;
	private int m_curFolderID;
	private int m_excludeFolderID;
	private ProjectData m_prj;
	private Resources res;
	private int tag = 0;
	
	
	public TeampelTaskFolder GetFolder() {
		return m_folder;
	}
	public TaskFolderSelectItem(Resources res, ProjectData prj, TeampelTaskFolder folder, int curFolderID, int excludeFolderID) {
		this.res = res;
		tag = 0;
		m_prj = prj;
		m_folder = folder;
		m_curFolderID = curFolderID;
		m_excludeFolderID = excludeFolderID;
		TeampelTaskFolder[] folders = TeampelTaskBridge.GetChildrenFolders(
				m_prj.getProjectID(), m_folder.getId());
		// A null result leaves m_children null, so getSubItem count is 0.
		if (folders != null) {
			m_children = new ArrayList<TeampelTaskFolder>();
			for (int i = 0; i < folders.length; i++) {
				TeampelTaskFolder tmp = folders[i];
				if (tmp.getId() != m_excludeFolderID)
					m_children.add(tmp);
			}
		}
	}
	void SetTag(int tag) {
		this.tag=tag;
	}
	int GetTag() {
		return this.tag;
	}
	@Override
	public int getIconResource() {
		// Returns 0 for the icon and the name resource; the label comes from getName.
		return 0;
	}

	@Override
	public String getName() {
		return m_folder.getDisplayName(res);
	}

	@Override
	public int getNameResource() {
		return 0;
	}

	@Override
	public int getSubItemCount() {
		return m_children != null ? m_children.size() : 0;
	}

	@Override
	public TeampelFolderSelector.ITeampelFolderSelItem getSubItem(int index) {
		TeampelTaskFolder folder = m_children.get(index);
		// Builds a new node on every call, and that node queries the bridge for its own children
		// again.
		TaskFolderSelectItem item = new TaskFolderSelectItem(this.res, m_prj, folder, m_curFolderID,  m_excludeFolderID);
		item.SetTag(this.tag);
		return item;
	}

	@Override
	public boolean isItemSelectable() {
		return m_curFolderID != m_folder.getId();
	}

}
