/*
 * Keeps a static, lock-guarded list of file event handlers and declares the native file-list API.
 * Adding the first handler turns native event firing on, and emptying the list turns it off.
 * onFileListChanged and onFileItemChanged pass a copy of the list to FileListEvents with owner id
 * 0, so handlers may register or unregister during dispatch.
 */
package com.velvivex.teampel.filelist;

import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrjFileListWrapper {
	static private final Object sFileHandlersLock = new Object();
	static private List<FileListEvents.IFileEventHandler> sFileHandlers = new ArrayList<FileListEvents.IFileEventHandler>();
	/**
	 * Firing is enabled before the add, and only when the list is empty; adding the same handler
	 * twice stores two entries.
	 */
	public static void registerFileEventHandler(FileListEvents.IFileEventHandler handler) {
		synchronized (sFileHandlersLock) {
			if (sFileHandlers.isEmpty()) {
				PrjFileListWrapper.fireFileEventHandler(true);
			}
			sFileHandlers.add(handler);
		}
	}
	/**
	 * Removes every entry equal to the handler, so duplicates all go; firing is disabled whenever
	 * the list ends up empty, even if it already was.
	 */
	public static void unregisterFileEventHandler(FileListEvents.IFileEventHandler handler) {
		synchronized (sFileHandlersLock) {
			Iterator<FileListEvents.IFileEventHandler> iterator = sFileHandlers.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().equals(handler)) {
					iterator.remove();
				}
			}
			if (sFileHandlers.isEmpty()) {
				PrjFileListWrapper.fireFileEventHandler(false);
			}
		}
	}

	/**
	 * The copy is made under the lock, so callers can iterate it without the lock while the real
	 * list keeps changing.
	 */
	public static List<FileListEvents.IFileEventHandler> copyFileHandlers() {
		synchronized (sFileHandlersLock) {
			return new ArrayList<FileListEvents.IFileEventHandler>(sFileHandlers);
		}
	}

	public static void onFileListChanged(boolean issend, boolean fromLoaded, boolean issearch) {
		List<FileListEvents.IFileEventHandler> handlers = copyFileHandlers();
		FileListEvents.onFileListChanged(handlers, 0, issend, fromLoaded, issearch);
	}
	public static void onFileItemChanged(boolean issend, int index, JniParameter info, boolean issearch) {
		List<FileListEvents.IFileEventHandler> handlers = copyFileHandlers();
		FileListEvents.onFileItemChanged(handlers, 0, issend, index, info, issearch);
	}

	/** Native functions **/
	public static native int getFileCount(boolean isSearch);
	public static native JniParameter getFileInfo(boolean isSearch, int index);

	public static native void deleteFile(boolean isSearch, int index);
	public static native void clearSelection(boolean isSendOrReply);
	/**
	 * Returns a native pointer that the caller must later pass to releaseFileInfo.
	 */
	public static native long getFileInfoPtr(int index, boolean isSearch);
	public static native boolean canOverwriteFile(int index);
	public static native void releaseFileInfo(long fileInfoPtr);
	public static native void transmitFileByInfo(long fileInfoPtr);
	public static native void fireFileEventHandler(boolean enable);
	public static native void	ForwardFile(long fileInfoPtr, String sessionId, long ownerid);
	public static native void addrefFileInfo(long fileInfoPtr);
	public static native String	getFileExt(String filename);
	public static native void transmitFile(boolean isReplyOrSend, int index);
	public static native boolean checkTransmits();
	public static native void resetTransmits();
	public static native void continueFolder(boolean isSendOrReply, int index, int opCode);
	public static native void addSendFiles(int projectID, int folderID, int fileCount, JniParameter param);
	public static native void execSearch(String searchText);
}
