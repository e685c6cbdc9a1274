/*
 * Keeps, per peer, two separate lists of file-event handlers, one for transmit set and one for it
 * cleared, and forwards native file-list callbacks to whichever list the transmit flag selects.
 * When a list goes from empty to non-empty, or back to empty, native code is told through
 * fireFileEventHandler, so it learns whether a peer has any listener at all. All list access goes
 * through one static lock. Callbacks copy the chosen list under that lock and dispatch to the copy
 * outside it. The remaining static native methods run file operations and queries for a peer.
 */
package com.velvivex.teampel.filelist;

import com.velvivex.teampel.filelist.FileListEvents.IFileEventHandler;
import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// ///////////////////////////////////////////////////////////////////////////
// PChatFileList JNI Wrapper
//
public class PChatFileListWrapper
{
    /**
     * Guards both handler maps and every list in them. The register and unregister notifications
     * to native code are also made while it is held, so they stay in step with list changes.
     */
    private final static Object sFileHandlersLock = new Object();
    /**
     * Handlers for transmit == true, keyed by peer ID.
     */
    private static HashMap<Long, List<IFileEventHandler>> sFileMapHandlers1 = new HashMap<Long, List<IFileEventHandler>>();
    /**
     * Handlers for transmit == false, keyed by peer ID.
     */
    private static HashMap<Long, List<IFileEventHandler>> sFileMapHandlers2 = new HashMap<Long, List<IFileEventHandler>>();

    /**
     * Native registration fires only before the first handler joins a peer's list. For peer 7 with
     * transmit set, the first add calls fireFileEventHandler(7, true, lock, true) and leaves one
     * handler; a second add just makes two. Adding the same handler twice keeps both entries.
     */
    public static void addFileEventHandler(long peerID, boolean lock, IFileEventHandler handler, boolean transmit) {
        synchronized (sFileHandlersLock) {
            if (transmit) {
                List<IFileEventHandler> handlers1 = sFileMapHandlers1.get(peerID);
                if(handlers1 == null) {
                    handlers1 = new ArrayList<IFileEventHandler>();
                    sFileMapHandlers1.put(peerID, handlers1);
                }
                // Checked before the add, so the notification goes out while the list is still
                // empty.
                if (true == handlers1.isEmpty()) {
                    fireFileEventHandler(peerID, true, lock, transmit);
                }
                handlers1.add(handler);
            }
            else {
                List<IFileEventHandler> handlers2 = sFileMapHandlers2.get(peerID);
                if(handlers2 == null) {
                    handlers2 = new ArrayList<IFileEventHandler>();
                    sFileMapHandlers2.put(peerID, handlers2);
                }
                if (true == handlers2.isEmpty()) {
                    fireFileEventHandler(peerID, true, lock, transmit);
                }
                handlers2.add(handler);
            }
        }
    }

    /**
     * Does nothing for a peer with no list. Otherwise it drops the handler and, once the list is
     * empty, tells native code with registered set to false. The empty list stays in the map and
     * is reused by the next add.
     */
    public static void removeFileEventHandler(long peerID, boolean lock, IFileEventHandler handler, boolean transmit) {
        synchronized (sFileHandlersLock) {
            if (transmit) {
                List<IFileEventHandler> handlers1 = sFileMapHandlers1.get(peerID);
                if (handlers1 != null) {
                    FileListEvents.removeFileEvent(handlers1, handler);
                    if (true == handlers1.isEmpty()) {
                        fireFileEventHandler(peerID, false, lock, transmit);
                    }
                }
            }
            else {
                List<IFileEventHandler> handlers2 = sFileMapHandlers2.get(peerID);
                if (handlers2 != null) {
                    FileListEvents.removeFileEvent(handlers2, handler);
                    if (true == handlers2.isEmpty()) {
                        fireFileEventHandler(peerID, false, lock, transmit);
                    }
                }
            }
        }
    }

    /**
     * Returns a fresh list in every case, empty for an unknown peer, so callers can iterate over
     * it while other threads add or remove handlers.
     */
    public static List<IFileEventHandler> copyFileHandlers(long peerID, boolean transmit) {
        List<IFileEventHandler> ret;
        synchronized (sFileHandlersLock) {
            if (transmit) {
                List<IFileEventHandler> handlers1 = sFileMapHandlers1.get(peerID);
                if (handlers1 == null) {
                    ret = new ArrayList<IFileEventHandler>();
                }
                else {
                    ret = new ArrayList<IFileEventHandler>(handlers1);
                }
            }
            else {
                List<IFileEventHandler> handlers2 = sFileMapHandlers2.get(peerID);
                if (handlers2 == null) {
                    ret = new ArrayList<IFileEventHandler>();
                }
                else {
                    ret = new ArrayList<IFileEventHandler>(handlers2);
                }
            }
        }
        return ret;
    }

    /**
     * The native int peer ID widens to the long map key. The last argument to FileListEvents is
     * false here, in the slot where the local-files wrapper passes its search flag.
     */
    public static void onFileListChanged(int peerid, boolean issend, boolean fromLoaded, boolean transmit) {
        List<IFileEventHandler> handlers = copyFileHandlers(peerid, transmit);
        FileListEvents.onFileListChanged(handlers, peerid, issend, fromLoaded, false);
    }

    public static void onFileItemChanged(int peerid, boolean issend, int index, JniParameter info, boolean transmit) {
        List<IFileEventHandler> handlers = copyFileHandlers(peerid, transmit);
        FileListEvents.onFileItemChanged(handlers, peerid, issend, index, info, false);
    }

    /**
     * Returns whatever string FileListEvents builds from the selected handlers; the peer ID only
     * picks which list is copied.
     */
    public static String onShowFileMsg(int peerid, boolean issend, JniParameter info, boolean transmit) {
        List<IFileEventHandler> handlers = copyFileHandlers(peerid, transmit);
        return FileListEvents.onShowFileMsg(handlers, issend, info);
    }

    public static void onLoadFileList(int peerid, int status, int firstcount, boolean needRefresh, boolean transmit) {
        List<IFileEventHandler> handlers = copyFileHandlers(peerid, transmit);
        FileListEvents.onLoadFileList(handlers, peerid, status, firstcount, needRefresh, false);
    }

    public static native void fireFileEventHandler(long peerID, boolean registered, boolean lock, boolean transmit);

    // manipulate
    public static native void loadFileList(long peerID, boolean issend);
    public static native void loadMore(long peerID);
    public static native void transmitFile(long peerID, boolean issend, int index);
    public static native void ignoreFile(long peerID, boolean issend, int index);
    public static native void selectFileByID(long peerID, boolean issend, String fileID);
    public static native void clearSelection(long peerID, boolean issend);

    public static native void ForwardFile(long peerID, String msgkey, String fileID, long msgid, boolean issend);
    public static native void addSendFiles(long peerID, int numFiles, JniParameter info);
    public static native void addDownloadFile(long peerID, int index);
    public static native void downloadHistoryFile(long peerID, int index);
    public static native boolean noTransmitFile(long peerID);
    public static native void adjustWaitFiles(long peerID);
    public static native JniParameter getFileInfo(long peerID, boolean issend, int index, boolean transmit);
    public static native JniParameter getFileRemind(long peerID);
    public static native JniParameter checkLastNotify(long peerID);
    public static native int getFileCount(long peerID, boolean issend, boolean transmit);
    public static native void deactivateSession(long peerID);
}
