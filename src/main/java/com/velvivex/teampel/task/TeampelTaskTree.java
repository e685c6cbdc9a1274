/*
 * Builds and holds a tree of TeampelTask nodes from a flat task array, grouped by each task's
 * parent ID, and lets listeners be told when a node is rebuilt. BuildTree groups the tasks by
 * parent and clears this node's children. UpdateTree then creates child nodes recursively, and
 * BuildTree fires DoNotify on the node it ran on. A node with a null task acts as the root and
 * stands for parent ID 0. The lookups and EnumTree walk mChildren, which stays null until the
 * first child is added.
 */
package com.velvivex.teampel.task;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TeampelTaskTree
{
	/**
	 * Null for the root node; GetTaskID, GetChildByID and UpdateTree then treat its ID as 0.
	 */
	private TeampelTask mTask;
	private ArrayList<TeampelTaskTree> mChildren;
	/**
	 * Listener records keyed by nodeID plus listener object; null until the first RegisterNotify.
	 */
	private ArrayList<TaskNotifyRec> mNotifys;

	public class TaskNotifyRec
	{
		TaskTreeNotify notify;
		int nodeID;

		public TaskNotifyRec(int inNodeID, TaskTreeNotify inNotify)
		{
			nodeID = inNodeID;
			notify = inNotify;
		}
	}

	public interface TaskTreeNotify
	{
		void onTaskTreeNotify();
	}

	public interface TaskTreeEnumerator
	{
		void onEnumTask(TeampelTask item);
	}

	TeampelTaskTree(TeampelTask task)
	{
		mTask = task;
	}

	public int NumChildren()
	{
		return (mChildren != null) ? mChildren.size() : 0;
	}

	public TeampelTaskTree GetChildByIndex(int index)
	{
		return (mChildren != null) ? mChildren.get(index) : null;
	}

	/**
	 * Depth-first search that returns this node itself when its ID matches (0 for a null-task
	 * root). Otherwise it returns the first matching descendant in child order, or null when none
	 * matches.
	 */
	public TeampelTaskTree GetChildByID(int taskID)
	{
		TeampelTaskTree child = this;

		int curTaskID = (mTask == null) ? 0 : mTask.GetID();
		if (taskID != curTaskID)
		{
			if (mChildren != null)
			{
				for (int i = 0; i < mChildren.size(); i++)
				{
					child = (TeampelTaskTree) mChildren.get(i);
					if (child.mTask.GetID() == taskID)
						return child;
					TeampelTaskTree target = child.GetChildByID(taskID);
					if (target != null)
					{
						child = target;
						return child;
					}
				}
			}
			child = null;
		}

		return child;
	}

	/**
	 * Checks only direct children, and compares task IDs rather than task objects.
	 */
	public TeampelTaskTree GetChildByTask(TeampelTask task)
	{
		for (int i = 0; i < (mChildren != null ? mChildren.size() : 0); i++)
		{
			TeampelTaskTree child = (TeampelTaskTree) mChildren.get(i);
			if (child.mTask.GetID() == task.GetID())
			{
				return child;
			}
		}

		return null;
	}

	public void AddChild(TeampelTaskTree child)
	{
		if (mChildren == null)
			mChildren = new ArrayList<>();
		mChildren.add(child);
	}

	public TeampelTask GetTask()
	{
		return mTask;
	}

	public int GetTaskID()
	{
		return mTask != null ? mTask.GetID() : 0;
	}

	public String GetTaskName()
	{
		return mTask != null ? mTask.GetName() : "null";
	}

	/**
	 * A pair already registered, with the same nodeID and the same listener object by identity, is
	 * not added twice.
	 */
	public void RegisterNotify(int nodeID, TaskTreeNotify notify)
	{
		if (mNotifys != null)
		{
			for (int i = 0; i < mNotifys.size(); i++)
			{
				TaskNotifyRec tmp = mNotifys.get(i);
				if ((tmp.nodeID == nodeID) && (tmp.notify == notify))
				{
					return;
				}
			}
		}

		if (mNotifys == null)
			mNotifys = new ArrayList<>();
		TaskNotifyRec tmp = new TaskNotifyRec(nodeID, notify);
		mNotifys.add(tmp);
	}

	/**
	 * Removes only the first matching pair; a pair that was never registered is ignored.
	 */
	public void UnRegisterNotify(int nodeID, TaskTreeNotify notify)
	{
		if (mNotifys != null)
		{
			for (int i = 0; i < mNotifys.size(); i++)
			{
				TaskNotifyRec tmp = mNotifys.get(i);
				if ((tmp.nodeID == nodeID) && (tmp.notify == notify))
				{
					mNotifys.remove(i);
					return;
				}
			}
		}
	}

	public boolean HasNotify()
	{
		return (mNotifys != null) && (mNotifys.size() > 0);
	}

	/**
	 * Calls listeners in registration order, and only this node's listeners, not those of its
	 * children.
	 */
	public void DoNotify()
	{
		if (mNotifys != null)
			for (int i = 0; i < mNotifys.size(); i++)
			{
				TaskNotifyRec tmp = mNotifys.get(i);
				tmp.notify.onTaskTreeNotify();
			}
	}

	public void BuildTree(Object[] tasks) {
		Set<Integer> idSet = new HashSet<>();
		// The first pass collects every ID so the second pass can tell whether a task's parent is
		// in the array.
		for (int i = 0; i < (tasks != null ? Array.getLength(tasks) : 0); i++)
		{
			TeampelTask task = (TeampelTask) Array.get(tasks, i);
			idSet.add(task.GetID());
		}

		// Tasks whose parent is not in the list are attached to the root
		Map<Integer, ArrayList<TeampelTask>> parentMap = new HashMap<>();
		for (int i = 0; i < (tasks != null ? Array.getLength(tasks) : 0); i++)
		{
			TeampelTask task = (TeampelTask) Array.get(tasks, i);
			int parentID = task.getParentTaskID();
			// For tasks 1 (parent 0), 2 (parent 1) and 3 (parent 9), the map becomes {0: [1, 3],
			// 1: [2]}, because 9 is absent.
			if (!idSet.contains(parentID))
				parentID = 0;
			ArrayList<TeampelTask> list = parentMap.get(parentID);
			if (list == null)
			{
				list = new ArrayList<>();
				parentMap.put(parentID, list);
			}
			list.add(task);
		}

		// Clearing is needed because UpdateTree only appends, so a rebuild would otherwise
		// duplicate children; new child nodes start empty, so only this level needs it.
		if(mChildren != null)
		{
			mChildren.clear();
		}

        UpdateTree(parentMap);
        DoNotify();
	}

	/**
	 * Adds a node for each task listed under this node's ID, then recurses into all children, so
	 * the subtree is built top-down from the one map. If this node's ID has no entry, nothing is
	 * added.
	 */
	public void UpdateTree(Map<Integer, ArrayList<TeampelTask>> parentMap)
	{
		int curTaskID = (mTask == null) ? 0 : mTask.GetID();
		ArrayList<TeampelTask> list = parentMap.get(curTaskID);
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				TeampelTask task = (TeampelTask) list.get(i);
				TeampelTaskTree child = new TeampelTaskTree(task);
				AddChild(child);
			}

			for (int i = 0; i < mChildren.size(); i++)
			{
				TeampelTaskTree child = (TeampelTaskTree) mChildren.get(i);
				child.UpdateTree(parentMap);
			}
		}
	}

	/**
	 * Pre-order walk that reports each descendant's task before its own children; this node's task
	 * is not reported.
	 */
	public void EnumTree(TaskTreeEnumerator enumerator)
	{
		for (int i = 0; i < (mChildren != null ? mChildren.size() : 0); i++)
		{
			TeampelTaskTree child = (TeampelTaskTree) mChildren.get(i);
			enumerator.onEnumTask(child.GetTask());
			child.EnumTree(enumerator);
		}
	}
}
