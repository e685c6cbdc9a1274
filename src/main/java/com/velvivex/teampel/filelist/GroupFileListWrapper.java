/*
 * Keeps static per-group lists of file event handlers in two maps, one for transmit lists and one
 * for the other list, guarded by a single lock. When a group's list gains its first handler or
 * becomes empty after a removal, the native side is told through fireFileEventHandler. The on*
 * entry points copy the handler list under the lock and then dispatch outside it, so a handler may
 * register or unregister during dispatch. The remaining members are native operations on a group's
 * file list.
 */
package com.velvivex.teampel.filelist;

import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupFileListWrapper {
	/**
	 * One lock guards both maps and the fireFileEventHandler calls made while registering.
	 */
	private final static Object sFileHandlersLock = new Object();
	/**
	 * The map used when transmit is true, keyed by group id.
	 */
	private static HashMap<Long, List<FileListEvents.IFileEventHandler>> sFileMapHandlers1 = new HashMap<Long, List<FileListEvents.IFileEventHandler>>();	//transmit
	/**
	 * The map used when transmit is false.
	 */
	private static HashMap<Long, List<FileListEvents.IFileEventHandler>> sFileMapHandlers2 = new HashMap<Long, List<FileListEvents.IFileEventHandler>>();
	
	/**
	 * The native add notice goes out while the list is still empty, so it fires only for a group's
	 * first handler, before that handler is stored. Emptied lists stay in the map, so registering
	 * again fires the notice again.
	 */
	public static void addFileEventHandler(final long groupID, final boolean lock, final FileListEvents.IFileEventHandler handler, final boolean transmit) {
		synchronized (sFileHandlersLock) {
			if (transmit) {
				List<FileListEvents.IFileEventHandler> handlers = sFileMapHandlers1.get(groupID);
				if (handlers == null) {
					handlers = new ArrayList<FileListEvents.IFileEventHandler>();
					sFileMapHandlers1.put(groupID, handlers);
				}
				if (handlers.isEmpty()) {
					fireFileEventHandler(groupID, true, lock, transmit);
				}
				handlers.add(handler);
			} else {
				List<FileListEvents.IFileEventHandler> handlers = sFileMapHandlers2.get(groupID);
				if (handlers == null) {
					handlers = new ArrayList<FileListEvents.IFileEventHandler>();
					sFileMapHandlers2.put(groupID, handlers);
				}
				if (handlers.isEmpty()) {
					fireFileEventHandler(groupID, true, lock, transmit);
				}
				handlers.add(handler);
			}
		}
	}
	
	/**
	 * An unknown group id does nothing. The native remove notice is sent only when the list is
	 * empty after the removal.
	 */
	public static void removeFileEventHandler(final long groupID, final boolean lock, final FileListEvents.IFileEventHandler handler, final boolean transmit) {
		synchronized (sFileHandlersLock) {
			if (transmit) {
				List<FileListEvents.IFileEventHandler> handlers = sFileMapHandlers1.get(groupID);
				if (handlers != null) {
					FileListEvents.removeFileEvent(handlers, handler);
					if (handlers.isEmpty()) {
						fireFileEventHandler(groupID, false, lock, transmit);
					}
				}
			} else {
				List<FileListEvents.IFileEventHandler> handlers = sFileMapHandlers2.get(groupID);
				if (handlers != null) {
					FileListEvents.removeFileEvent(handlers, handler);
					if (handlers.isEmpty()) {
						fireFileEventHandler(groupID, false, lock, transmit);
					}
				}
			}
		}
	}
	
	/**
	 * Returns a new list every time, and an empty one for an unknown group, so callers can iterate
	 * without holding the lock.
	 */
	public static List<FileListEvents.IFileEventHandler> copyFileHandlers(final long groupID, final boolean transmit) {
		synchronized (sFileHandlersLock) {
			if (transmit) {
				List<FileListEvents.IFileEventHandler> handlers = sFileMapHandlers1.get(groupID);
				return (handlers == null ? new ArrayList<FileListEvents.IFileEventHandler>() : new ArrayList<FileListEvents.IFileEventHandler>(handlers));
			} else {
				List<FileListEvents.IFileEventHandler> handlers = sFileMapHandlers2.get(groupID);
				return (handlers == null ? new ArrayList<FileListEvents.IFileEventHandler>() : new ArrayList<FileListEvents.IFileEventHandler>(handlers));
			}
		}
	}
	
	/**
	 * The int group id widens to long, and the search flag passed on is always false.
	 */
	public static void onFileListChanged(int groupID, boolean issend, boolean fromLoaded, boolean transmit) {
		List<FileListEvents.IFileEventHandler> handlers = copyFileHandlers(groupID, transmit);
		FileListEvents.onFileListChanged(handlers, groupID, issend, fromLoaded, false);
	}

	public static void onFileItemChanged(int groupID, boolean issend, int index, JniParameter info, boolean transmit) {
		List<FileListEvents.IFileEventHandler> handlers = copyFileHandlers(groupID, transmit);
		FileListEvents.onFileItemChanged(handlers, groupID, issend, index, info, false);
	}

	public static String onShowFileMsg(int groupID, boolean issend, JniParameter info, boolean transmit) {
		List<FileListEvents.IFileEventHandler> handlers = copyFileHandlers(groupID, transmit);
		return FileListEvents.onShowFileMsg(handlers, issend, info);
	}

	public static void onLoadFileList(int groupID, int status, int firstcount, boolean needRefresh, boolean transmit) {
		List<FileListEvents.IFileEventHandler> handlers = copyFileHandlers(groupID, transmit);
		FileListEvents.onLoadFileList(handlers, groupID, status, firstcount, needRefresh, false);
	}
	
	public static native void		transmitFile(long groupID, boolean issend, int position);
	public static native void		deleteFile(long groupID, int index);
	public static native void		stopFile(long groupID, int index);
	public static native void		deactivateSession(long groupID);
	public static native JniParameter checkLastNotify(long groupID);
	public static native boolean	noTransmitFile(long groupID);
	
	/**
	 * Called by add and remove while sFileHandlersLock is held.
	 */
	public static native void		fireFileEventHandler(long groupID, boolean add, boolean lock, boolean transmit);
	public static native void		loadFileList(long groupID, boolean reload);
	public static native void		loadMore(long groupID);
	public static native int		getFileCount(long groupID, boolean issearch, boolean transmit);
	public static native JniParameter getFileInfo(long groupID, boolean issearch, int index, boolean transmit);
	public static native void		selectFileByID(long groupID, boolean issearch, String unikey);
	public static native void		clearSelection(long groupID, boolean issearch);
	public static native void		ForwardFile(long groupID, String unikey, String owner_type,	long owner_id, boolean ptt);
	
	public static native void		addSendFiles(long groupID, int fileCount, JniParameter files);
	
	public static native void		downloadHistoryFile(long groupID, int index);
}
