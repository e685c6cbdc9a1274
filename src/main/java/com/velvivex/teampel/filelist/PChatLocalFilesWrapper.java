/*
 * Holds one shared list of handlers for local-file events, rather than per-peer maps, and relays
 * native callbacks to a copy of that list taken under a static lock. Native code is told when the
 * list gains its first handler and when it becomes empty. Local-file events carry owner ID 0 and
 * pass the search flag through, so each view can filter by mode.
 */
package com.velvivex.teampel.filelist;

import com.velvivex.teampel.filelist.FileListEvents.IFileEventHandler;
import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// ///////////////////////////////////////////////////////////////////////////
// PChatLocalFiles JNI Wrapper
//
public class PChatLocalFilesWrapper
{
    private final static Object sFileHandlersLock = new Object();
    private static List<IFileEventHandler> sFileHandlers = new ArrayList<IFileEventHandler>();

    /**
     * The check comes before the add, so fireFileEventHandler(true) runs only while the list is
     * still empty, that is, for the first handler.
     */
    public static void registerFileEventHandler(IFileEventHandler handler) {
        synchronized (sFileHandlersLock) {
            if (true == sFileHandlers.isEmpty()) {
                fireFileEventHandler(true);
            }
            sFileHandlers.add(handler);
        }
    }
    
    public static void unregisterFileEventHandler(IFileEventHandler handler) {
        synchronized (sFileHandlersLock) {
            // Removes every entry equal to handler, so a view registered twice is fully removed in
            // one call.
            Iterator<IFileEventHandler> it = sFileHandlers.iterator();
            while (it.hasNext()) {
                if (it.next().equals(handler)) {
                    it.remove();
                }
            }
            if (true == sFileHandlers.isEmpty()) {
                fireFileEventHandler(false);
            }
        }
    }
    
    public static List<IFileEventHandler> copyFileHandlers() {
        List<IFileEventHandler> ret;
        synchronized (sFileHandlersLock) {
            ret = new ArrayList<IFileEventHandler>(sFileHandlers);
        }
        return ret;
    }

    public static void onFileListChanged(boolean issend, boolean fromLoaded, boolean issearch) {
        List<IFileEventHandler> handlers = copyFileHandlers();
        FileListEvents.onFileListChanged(handlers, 0, issend, fromLoaded, issearch);
    }

    public static void onFileItemChanged(boolean issend, int index, JniParameter info, boolean issearch) {
        List<IFileEventHandler> handlers = copyFileHandlers();
        FileListEvents.onFileItemChanged(handlers, 0, issend, index, info, issearch);
    }

    /**
     * Unlike the other callbacks, the peer ID received here is passed through rather than replaced
     * by 0.
     */
    public static void onLoadFileList(int peerid, int status, int firstcount, boolean needRefresh, boolean issearch) {
        List<IFileEventHandler> handlers = copyFileHandlers();
        FileListEvents.onLoadFileList(handlers, peerid, status, firstcount, needRefresh, issearch);
    }

    public static native void fireFileEventHandler(boolean register);

    // manipulate
    public static native void loadMores(boolean issearch);
    public static native void deleteFile(boolean issearch, int index);
    public static native void execSearch(String text);

    // information
    public static native JniParameter getFileInfo(boolean issearch, int index);
    public static native int getFileCount(boolean issearch);
}
