/*
 * Keeps one static list of file event handlers shared by all group local file views. It tells
 * native code to subscribe when the first handler registers and to unsubscribe when the list
 * becomes empty. Native callbacks fan out to a copy of the list. The native methods give the
 * count, per-item info, delete, load-more and search, each keyed by the search flag.
 */
package com.velvivex.teampel.filelist;

import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupLocalFilesWrapper
{
	/**
	 * Guards sFileHandlers, which registration and native callbacks may touch from different
	 * threads.
	 */
	private static final Object sFileHandlersLock = new Object();
    private static List<FileListEvents.IFileEventHandler> sFileHandlers = new ArrayList<FileListEvents.IFileEventHandler>();
    public static void registerFileEventHandler(FileListEvents.IFileEventHandler handler)
    {
        synchronized (sFileHandlersLock)
        {
            // The subscription fires only on the change from empty to non-empty. Registering the
            // same handler twice adds it twice without firing again.
            if (sFileHandlers.isEmpty())
            {
            	fireFileEventHandler(true);
            }
            sFileHandlers.add(handler);
        }
    }
    
    public static void unregisterFileEventHandler(FileListEvents.IFileEventHandler handler)
    {
        synchronized (sFileHandlersLock)
        {
            Iterator<FileListEvents.IFileEventHandler> iter = sFileHandlers.iterator();
            while (iter.hasNext())
            {
                FileListEvents.IFileEventHandler tmpht = iter.next();
                // Every entry equal to the handler is removed, so a twice-registered handler is
                // fully dropped. Unsubscription fires whenever the list ends up empty, even if it
                // was already empty before the call.
                if (tmpht.equals(handler))
                {
                    iter.remove();
                }
            }
            if (sFileHandlers.isEmpty())
            {
                fireFileEventHandler(false);
            }
        }
    }
    
    /**
     * A snapshot taken under the lock lets events be dispatched without holding it, so handlers
     * may unregister while an event is being delivered.
     */
    public static List<FileListEvents.IFileEventHandler> copyFileHandlers()
	{
		synchronized (sFileHandlersLock)
		{
			List<FileListEvents.IFileEventHandler> handlers = new ArrayList<FileListEvents.IFileEventHandler>(sFileHandlers);
			return handlers;
		}
	}
    
    public static void onFileListChanged(boolean issend, boolean fromLoaded, boolean issearch)
	{
		List<FileListEvents.IFileEventHandler> handlers = copyFileHandlers();
		// Group events carry owner id 0.
		FileListEvents.onFileListChanged(handlers, 0, issend, fromLoaded, issearch);
	}

	public static void onFileItemChanged(boolean issend, int index, JniParameter info, boolean issearch)
	{
		List<FileListEvents.IFileEventHandler> handlers = copyFileHandlers();
		FileListEvents.onFileItemChanged(handlers, 0, issend, index, info, issearch);
	}
	
	/**
	 * The int peerid is widened to the long owner id that handlers receive.
	 */
	public static void onLoadFileList(int peerid, int status, int firstcount, boolean needRefresh, boolean issearch)
	{
		List<FileListEvents.IFileEventHandler> handlers = copyFileHandlers();
		FileListEvents.onLoadFileList(handlers, peerid, status, firstcount, needRefresh, issearch);
	}
	
	
	public static native void fireFileEventHandler(boolean issubscription);
	
	public static native int getFileCount(boolean issearch);
	
	public static native JniParameter getFileInfo(boolean issearch, int index);
	
	public static native void deleteFile(boolean issearch, int index);
	
	public static native void loadMores(boolean issearch);
	
	public static native void execSearch(String search);
}
