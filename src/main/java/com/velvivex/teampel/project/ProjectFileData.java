/*
 * Wraps a native file or folder handle held in mznFile; most getters and actions pass that handle
 * to native methods. Folders keep a Java list of children that is filled lazily: getChildrenCount
 * loads it on first use, and isFolderNameExist and getChildByID go through that count, so they can
 * trigger loading too. Children are sorted with folders first, then by case-insensitive name.
 * Change observers share one native registration, made when the first observer is added and
 * released when the last is removed, and onFileChanged passes each change on to a snapshot of
 * them.
 */
package com.velvivex.teampel.project;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.velvivex.teampel.Utility;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.task.TeampelTaskReference;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ProjectFileData {

  public static interface ISearchResultHandler {
    void onSearchResult(Object[] result);
  }
  
  public static interface IOpenFileResultHandler {
    void onOpenFileResult(long znFile, int errorCode, TeampelTaskReference taskRef);
  }

	public static final int ProjectFileType_File = 0;
	public static final int ProjectFileType_Folder = 1;

	public static class ComparatorFileByName implements Comparator<ProjectFileData> {
		/**
		 * True sorts names A to Z and false Z to A; the folders-first rule holds either way.
		 */
		boolean mIsAscend;
		ComparatorFileByName(boolean isAscend) {
			mIsAscend = isAscend;
		}
		@Override
		public int compare(ProjectFileData file1, ProjectFileData file2) {
			//first sort by type
			if(file1.getType() != file2.getType()) {
				// The folder type is 1 and the file type 0, so comparing a folder with a file
				// gives 0 - 1 = -1 and the folder sorts first.
				return file2.getType() - file1.getType();
			} else {
				// Lowercasing makes the order case-insensitive; names that differ only in case
				// compare equal and keep their prior order, since Collections.sort is stable.
				String name1 = file1.getName().toLowerCase();
				String name2 = file2.getName().toLowerCase();
				return mIsAscend ? name1.compareTo(name2) : name2.compareTo(name1);
			}
		}
		
	}

	public static interface ProjectFileChangeObserver {
		public void onFileChanged(int type, int errorcode, int fileid,
				int parentid, boolean isInTreeUpdate);
	}
	
	private long mznFile = 0;
	private int mFileID = 0;
	private int mParentID = 0;
	private int mProjectID = 0;
	private int mFileType = ProjectFileType_File;
	/**
	 * Native handle returned by registerFileObserver; it is 0 while no observer is registered.
	 */
	private long mFileObserverHandler = 0;
	private TeampelUser mSender = null;
	/**
	 * Only loadChildren sets this; addChild and addChildren leave it unchanged, so a list built
	 * only through them is cleared and reloaded on the next getChildrenCount.
	 */
	private boolean mChildreLoaded = false; 
	/**
	 * Set only through setParentFolder, which addChild calls; it is not derived from mParentID.
	 */
	private ProjectFileData mParentFolder = null;

	private ArrayList<ProjectFileData> mChildren = new ArrayList<ProjectFileData>();
	private ArrayList<ProjectFileChangeObserver> mFileChangeObserver = new ArrayList<ProjectFileChangeObserver>();

	public static interface ProjectDocSelectHandler {
		public void onSelectFile(ProjectFileData file);
	}

	public static final int ProjectRootFolderID = 0;

	public static final int ProjectFileChange_New = 1;
	public static final int ProjectFileChange_NewChild = 2;
	public static final int ProjectFileChange_Create = 3;
	public static final int ProjectFileChange_CreateChild = 4;
	public static final int ProjectFileChange_Add = 5;
	public static final int ProjectFileChange_AddChild = 6;
	public static final int ProjectFileChange_Delete = 7;
	public static final int ProjectFileChange_DeleteChild = 8;
	public static final int ProjectFileChange_UpdateInfo = 9;
	public static final int ProjectFileChange_UpdateChildInfo = 10;
	public static final int ProjectFileChange_Rename = 11;
	public static final int ProjectFileChange_Move = 12;
	public static final int ProjectFileChange_UpdateChildThumbnail = 33;
	public static final int ProjectFileChange_QueryFiles_Begin = 34;
    public static final int ProjectFileChange_QueryFiles_End = 35;
    public static final int ProjectFileChange_FileListUpdated = 36;

	public static final int ProjectFileState_Create = 0;
	public static final int ProjectFileState_Finish = 1;

	public static final int ProjectFileState_Pending = -1;
	public static final int ProjectFileState_Uploading = -2;
	public static final int ProjectFileState_UploadPaused = -3;
	public static final int ProjectFileState_Downloading = -4;
	public static final int ProjectFileState_DownloadPaused = -5;
	public static final int ProjectFileState_Canceled = -6;
	public static final int ProjectFileState_Error = -7;
	public static final int ProjectFileState_Deleted = -8;

	public ProjectFileData(long znFile, int projectID, int fileID, int parentID,
			int fileType) {
		mznFile = znFile;
		mProjectID = projectID;
		mFileID = fileID;
		mParentID = parentID;
		mFileType = fileType;
	}

	public long getZnFile() {
		return mznFile;
	}

	public String getName() {
		return getName(mznFile);
	}

	public int getType() {
		return mFileType;
	}

	public int getProjectID() {
		return mProjectID;
	}

	public int getFileState() {
		return getFileState(mznFile);
	}

	public TeampelUser getSender() {
		// Caches the user on first lookup; if the lookup returns null, the next call tries again.
		if (mSender == null) {
			mSender = TUserWrapper.userFromPeerID(getSender(mznFile));
		}
		return mSender;
	}
	
	public boolean isThirdParty() {
		int userID = TUserWrapper.createFromPeerIDNoCreate(getSender(mznFile));
		return PeopleWrapper.isUserInAdmin(userID);
	}

	public String getSenderName() {
		return getSender() == null ? "" : getSender().getShowName();
	}

	public long getFileSize() {
		return getFileSize(mznFile);
	}

	public String getFileSizeString(Context context) {
		// Example: 1536 is not under 1024, so the loop divides once to 1.5 while at B, then at KB
		// 1.5 is not over 1024 and "1.50KB" is returned. Sizes under 1024 use a width-4 whole
		// number, so 500 gives " 500B".
		float flsize = getFileSize();
		Log.d("ProjectFileData","getFileSizeString, size=" + flsize);
		if (flsize < 1024) {
			return String.format("%4.0f%s", flsize, "B");
		}
		String[] units = { "B", "KB", "MB", "GB" };
		for (int i = 0; i < units.length; ++i) {
			if (flsize > 1024) {
				flsize /= 1024;
			} else {
				return String.format("%.2f%s", flsize, units[i]);
			}
		}
		return "";
	}

	public long getCreateTime() {
		return getCreateTime(mznFile);
	}

	public int getNumChild() {
		return getNumChild(mznFile);
	}

	public String getCreateTimeString(Context context) {
		long timeSecond = getCreateTime();
		// use standard format
		String date = DateFormat.getMediumDateFormat(context).format(timeSecond * 1000l);
		String time = DateFormat.getTimeFormat(context).format(timeSecond * 1000l);
		return date + " " + time;
	}

	public ArrayList<ProjectFileData> getChildren() {
		return mChildren;
	}

	public int getChildrenCount() {
	  // Only the first call loads, and non-recursively; later calls return the cached size until
	  // loadChildren runs again.
	  if(!mChildreLoaded) {
	    loadChildren(false);
	  }
		return mChildren.size();
	}

	public boolean isFolderNameExist(String name) {
		int num = this.getChildrenCount();
		if (num > 0) {
			ArrayList<ProjectFileData> childs = this.getChildren();
			for (int i = 0; i < childs.size(); ++i) {
				ProjectFileData child = childs.get(i);
				// Only folders are matched, and the name test is exact and case-sensitive, unlike
				// the case-insensitive sort order.
				if ((child.getType() == ProjectFileType_Folder)
						&& (child.getName().equals(name))) {
					return true;
				}
			}
		}
		return false;
	}

	ProjectFileData getChildByID(int fileID, boolean isRecursive) {
		// Going through getChildrenCount loads this folder's children if needed; with isRecursive
		// each visited child is loaded too, so a deep search can populate the whole subtree.
		int num = this.getChildrenCount();
		if (num > 0) {
			ArrayList<ProjectFileData> childs = this.getChildren();
			for (int i = 0; i < childs.size(); ++i) {
				ProjectFileData child = childs.get(i);
				if (child.getFileID() == fileID) {
					return child;
				} else if (isRecursive) {
					ProjectFileData r = child.getChildByID(fileID, isRecursive);
					if (r != null) {
						return r;
					}
				}
			}
		}
		return null;
	}

	public ProjectFileData addChild(long znFile, int fileID, int fileType) {
		Log.d("ProjectFileData","addChild, fileID:" + fileID);
		// The new child inherits this folder's project ID, takes this folder's file ID as its
		// parent ID, and gets a back link through setParentFolder.
		ProjectFileData child = new ProjectFileData(znFile, mProjectID, fileID,
				mFileID, fileType);
		child.setParentFolder(this);
		mChildren.add(child);
		return child;
	}

	public void addChildren(Object[] children) {
		if (children == null) {
			Log.d("ProjectFileData","addChildren, count=0");
		} else {
			Log.d("ProjectFileData","addChildren, count=" + Array.getLength(children));
			// Entries are appended as given, without setting their parent folder or sorting again.
			for (int i = 0; i < Array.getLength(children); ++i) {
				mChildren.add((ProjectFileData)Array.get(children, i));
			}
		}
	}
	
	public boolean isLoaded() {
	  return mChildreLoaded;
	}

	public void loadChildren(boolean isRecursive) {
		// Clearing first means the list holds only what the native enumeration adds during this
		// call; sorting and the loaded flag follow it, so a reload replaces the list rather than
		// merging into it.
		mChildren.clear();
		enumChildren2(mznFile, mFileID, mProjectID);
		sortChildrenByName(true);
		mChildreLoaded = true;
		if(isRecursive) {
		  // Recursion only descends into folders, and files keep an empty, unloaded child list.
		  for(Iterator<ProjectFileData> iter = mChildren.iterator(); iter.hasNext();) {
		    ProjectFileData file = iter.next();
		    if(file.getType() == ProjectFileType_Folder) {
		      file.loadChildren(isRecursive);
		    }
		  }
		}
		Utility.OutputDebug("loadChildren,recursive=" + isRecursive + ",numChildren=" + mChildren.size());
	}

	public void onFileChanged(int type, int errorcode, int fileid, int parentid,
			boolean isInTreeUpdate) {
		if (!mFileChangeObserver.isEmpty()) {
			// Iterating over a copy lets an observer add or remove observers inside its callback
			// without disturbing this loop; the loop runs last to first, so the most recently
			// added observer is told first.
			ArrayList<ProjectFileChangeObserver> observers = new ArrayList<ProjectFileChangeObserver>(
					mFileChangeObserver);
			for (int i = observers.size(); i > 0; --i) {
				ProjectFileChangeObserver ob = observers.get(i - 1);
				ob.onFileChanged(type, errorcode, fileid, parentid, isInTreeUpdate);
			}
		}
	}

	public void addFileObserver(ProjectFileChangeObserver ob) {
		// Native registration happens only when the list goes from empty to one, so all Java
		// observers share one handle.
		if (mFileChangeObserver.isEmpty()) {
			mFileObserverHandler = registerFileObserver(mznFile);
		}
		mFileChangeObserver.add(ob);
	}

	public void removeFileObserver(ProjectFileChangeObserver ob) {
		mFileChangeObserver.remove(ob);
		// Runs after any removal that leaves the list empty, releasing the shared handle and
		// resetting it to 0.
		if (mFileChangeObserver.isEmpty()) {
			unregisterFileObserver(mznFile, mFileObserverHandler);
			mFileObserverHandler = 0;
		}
	}

	public void sortChildrenByName(boolean isAscend) {
		Collections.sort(mChildren, new ComparatorFileByName(isAscend));
	}

	public boolean download() {
		return download(mznFile);
	}

	public void refresh() {
		Log.e("ProjectFileData","refresh current folder, id=" + mFileID);
		refresh(mznFile);
	}

	public void setParentFolder(ProjectFileData folder) {
		mParentFolder = folder;
	}

	public ProjectFileData getParentFolder() {
		return mParentFolder;
	}

	public int getFileID() {
		return mFileID;
	}

	public int getParentID() {
		return mParentID;
	}

	public void search(String keyword, ISearchResultHandler handler) {
		SearchFile(mznFile, keyword, handler);
	}

	public ProjectFileData findFile(int fileID) {
    // A lookup for this file's own ID returns this object without a native call.
    if(fileID != mFileID) {
      return FindFile(mznFile, fileID);
    }
    return this;
	}
	
	public static boolean SearchKeyword(String name, String keyword) {
		// Only the name is lowercased, so the keyword must already be lowercase for a
		// case-insensitive match.
		return name.toLowerCase().contains(keyword);
	}

	public long GetThumbnailNativeImage() {
		return GetThumbnailNativeImage2(mznFile);
	}

	public boolean GetHasThumbnail() {
		return GetHasThumbnail2(mznFile);
	}

	public boolean GetIsThumbnailInLocal() {
		return GetIsThumbnailInLocal2(mznFile);
	}

	public void LoadThumbnail() {
		LoadThumbnail2(mznFile);
	}

	public void ClearThumbnail(boolean recursive) {
		ClearThumbnail2(mznFile, recursive);
	}
	
	public void TryDownloadThumbnail() {
		TryDownloadThumbnail2(mznFile);
	}

	private native String getName(long znFile);

	private native int getFileState(long znFile);

	private native long getCreateTime(long znFile);

	private native long getSender(long znFile);

	private native long getFileSize(long znFile);

	private native int getNumChild(long znFile);

	private native long registerFileObserver(long znFile);

	private native void unregisterFileObserver(long znFile, long observer);

	private native void enumChildren(long znFile);
	
	private native void enumChildren2(long znFile, int fileId, int projectId);

	private native boolean download(long znFile);

	private native void refresh(long znFile);

	public static native long OpenFile(int projectId, int fileId, boolean isLoadPicture, IOpenFileResultHandler handler);
	
	public static native void CancelOpenFile(long openHandler);

	public static native void SearchFile(long znFile, String keyword, ISearchResultHandler handler);

	public static native ProjectFileData FindFile(long znFile, int fileId);

	private native long GetThumbnailNativeImage2(long znFile);

	private native boolean GetHasThumbnail2(long znFile);

	private native boolean GetIsThumbnailInLocal2(long znFile);

	private native void LoadThumbnail2(long znFile);

	private native void ClearThumbnail2(long znFile, boolean recursive);
	
	private native void TryDownloadThumbnail2(long znFile);
}
