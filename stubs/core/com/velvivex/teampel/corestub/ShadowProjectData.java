// Stand-in for the native client core: a project's root folder of documents (its handle, see
// ShadowProjectFileData) and the observers of the results of the file operations of a project.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.project.ProjectData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Implements(ProjectData.class)
public class ShadowProjectData
{
	private static class Observer
	{
		int mProjectID;
		int mOperation;
		ProjectData.ProjectFileOperationResultObserver mObserver;
	}

	private static Map<Long, Observer> sObservers = new HashMap<Long, Observer>();
	private static long sNextObserver = 1;

	@RealObject
	private ProjectData mProject;

	static void reset()
	{
		sObservers.clear();
		sNextObserver = 1;
	}

	/**
	 * Posts the result of a file operation to its observers, as (operation, type, error).
	 */
	static void operationDone(final int projectID, final int operation, final int type, final int error)
	{
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				for (Observer observer : new ArrayList<Observer>(sObservers.values()))
					if (observer.mProjectID == projectID && observer.mOperation == operation)
						observer.mObserver.onProjectFileOperationResult(operation, type, error);
			}
		});
	}

	@Implementation
	protected long getRootFolder(long znProject)
	{
		return ShadowProjectFileData.handle(mProject.getProjectID(), 0);
	}

	@Implementation
	public static long AddProjectFileOperatonResultObserver(int projectID, int resultType, ProjectData.ProjectFileOperationResultObserver observer)
	{
		Observer entry = new Observer();
		entry.mProjectID = projectID;
		entry.mOperation = resultType;
		entry.mObserver = observer;
		long handle = sNextObserver++;
		sObservers.put(handle, entry);
		return handle;
	}

	@Implementation
	public static void RemoveProjectFileOperationResultObserver(int projectID, long observerptr)
	{
		sObservers.remove(observerptr);
	}
}
