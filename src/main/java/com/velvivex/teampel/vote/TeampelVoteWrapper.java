/*
 * Exposes the native vote functions as static methods and keeps a lock-guarded list of Java event
 * handlers. Lists are addressed by a type constant, a boolean into which the view passes its
 * search flag, and an index. Single votes are addressed by long handles from the native side, and
 * vote fields come back in JniParameter objects read by string keys. The native event switch turns
 * on when the first handler registers and off when the last one leaves. The static on... methods
 * deliver each event to a snapshot of the handler list, in registration order, outside the lock.
 */
package com.velvivex.teampel.vote;

import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TeampelVoteWrapper {
    /**
     * List types. The view's category rows 1 and 2 map to Draft and Ended, and the view passes
     * these values as the type argument to getVoteCount, getVoteInfo and the other list natives.
     */
    public static final int JTPVoteType_Process = 0;
    public static final int JTPVoteType_Draft = 1;
    public static final int JTPVoteType_Ended = 2;

    /**
     * Keys into JniParameter results for a vote; the view reads subject, description and result
     * type with them.
     */
    public static final String VINFOKEY_SUBJECT = "subject";
    public static final String VINFOKEY_DESC = "desc";
    public static final String VINFOKEY_INCSELF = "incself";
    public static final String VINFOKEY_RESULT_TYPE = "result.type";
    public static final String VINFOKEY_ISENDED = "isend";
    public static final String VINFOKEY_VOTEPTR = "voteptr";

    public static final String VOPTKEY_NAME = "name";
    public static final String VOPTKEY_IMAGE = "img";

    /**
     * Result-type constants; the view forwards the result.type int to the detail screen without
     * comparing it to these.
     */
    public static final int VOTE_RESULT_NONE = 0;
    public static final int VOTE_RESULT_COUNT = 1;
    public static final int VOTE_RESULT_DETAIL = 2;

    /**
     * The view passes its search flag as incself, so the same type can be counted for the full
     * list or for search results.
     */
    public static native int getVoteCount(int type, boolean incself);

    /**
     * Returns a long handle that the view hands to ackVote and to the editor and detail screens;
     * the natives taking a long voteInfo take such handles.
     */
    public static native long getVoteInfoPtr(int type, boolean incself, int index);
    public static native long createVoteInfo(String subject, int[] users);
    /**
     * The view calls this from the menu's copy item with the row index and a new subject, then
     * opens the returned handle in the editor.
     */
    public static native long cloneVoteInfo(int type, boolean incself, int ndx, String subject);
    public static native void addrefVoteInfo(long voteinfo);
    public static native void releaseVoteInfo(long voteinfo);

    public static native int getCurrVoteType();
    public static native void setCurrVoteType(int type);

    public static native JniParameter getVoteInfo(int type, boolean incself, int index);
    public static native JniParameter getVoteInfoBySession(long voteInfo);
    public static native JniParameter getVoteBaseInfo(long voteInfo);
    public static native void setVoteBaseInfo(long voteInfo, JniParameter parameter);

    public static native void setVoteSubject(long voteInfo, String subject);
    public static native void setVoteDesc(long voteInfo, String desc);

    public static native int getVoteType(long voteInfo);
    public static native void setVoteType(long voteInfo, int type);
    public static native int getVoteResultType(long voteInfo, boolean checkall);
    public static native void setVoteResultType(long voteInfo, int type);

    public static native long getVoteEndtime(long voteInfo);
    public static native void setVoteEndtime(long voteInfo, long endtime);
    public static native String getVoteEndtimeStr(long voteInfo, int what);

    public static native int getVoteUsers(long voteInfo);
    public static native int getTotalActors(long voteInfo, boolean checkChecked);
    public static native int getUnknownVoters(long voteInfo, boolean checkChecked);
    public static native String getVoteUsersStr(long voteInfo);
    public static native long getVoteUser(long voteInfo, int index);
    public static native void saveVoteUsers(long voteInfo, int[] users);

    public static native int getOptionCount(long voteInfo);
    public static native int addOption(long voteInfo);
    public static native int removeOption(long voteInfo, int index);
    public static native JniParameter getOptionInfo(long voteInfo, int index, boolean withPic);

    public static native void setOptionText(long voteInfo, int index, String text);
    public static native long setOptionImage(long voteInfo, int optndx, long imgInfo);

    public static native JniParameter getOptionImage(long voteInfo, int index, int what);
    public static native JniParameter getVoterInfo(long voteInfo, int oindex, int vindex);
    public static native int getVoterCount(long voteInfo, int oindex);

    public static native void sendVoteInfo(long voteInfo);
    public static native void clearVoteChecked(long voteInfo);

    public static native void setActiveVote(long voteInfo);
    public static native void checkVote(long voteInfo, int ndx);
    public static native boolean vote(long voteInfo);

    public static native boolean canStop(long voteInfo);
    public static native boolean canVote(long voteInfo);
    public static native boolean canRefreshResult(long voteInfo);
    public static native boolean isMyFile(long voteInfo, int ndx, String strURL, String type);
    public static native boolean downloadFile(long voteInfo, int ndx);
    public static native boolean cancelDownloadFile(long voteInfo, int ndx);
    public static native boolean isDownloading(long voteInfo, int ndx);

    public static native int checkVoteInfo(long voteInfo);
    public static native void refreshResult(long voteInfo, boolean refresh, boolean wait);
    /**
     * Deletes by list type, search flag and index, as the view's menu does, rather than by handle.
     */
    public static native void deleteVote(int type, boolean incself, int ndx);
    public static native void stopVote(long voteInfo);
    public static native boolean ackVote(long voteInfo);
    public static native void queryProcessResult();

    public static native void execSearch(String text);
    public static native void queryRemoteEndedVotes();

    /**
     * Native event switch; the Java overload below calls it with true when the first handler joins
     * and false when the last one leaves.
     */
    public static native void registerVoteEventHandler(boolean begin);

    /*---------------------------------------------------------------

                   all about vote event handler

    ---------------------------------------------------------------*/
    public interface IVoteEventHandler {
        void onVoteListChanged(int voteType);
        void onVoteOptionsChanged(boolean changeSubject);
        void onVoteOpResponse(int response, JniParameter para, int retval);
        void onVoteFileDownload(JniParameter para, int result);
    }

    /**
     * Guards sVoteHandlers; every read and write of that list happens while holding this lock.
     */
    private final static Object sVoteHandlersLock = new Object();
    private static List<IVoteEventHandler> sVoteHandlers = new ArrayList<IVoteEventHandler>();

    /**
     * Duplicates are kept: registering the same handler twice adds two entries, and that handler
     * then gets each event twice until it is unregistered.
     */
    public static void registerVoteEventHandler(IVoteEventHandler evento) {
        synchronized (sVoteHandlersLock) {
            // The switch is turned on under the lock and before the add, so two concurrent first
            // registrations cannot both turn it on.
            if (sVoteHandlers.isEmpty()) {
                registerVoteEventHandler(true);
            }

            sVoteHandlers.add(evento);
        }
    }

    public static void unregisterVoteEventHandler(IVoteEventHandler evento) {
        synchronized (sVoteHandlersLock) {
            // Removes every entry equal to the handler, so duplicates all go at once; an unknown
            // handler removes nothing.
            Iterator<IVoteEventHandler> iter = sVoteHandlers.iterator();
            while (iter.hasNext()) {
                if (iter.next().equals(evento)) {
                    iter.remove();
                }
            }

            // Runs even when the handler was never present, so unregistering with an already empty
            // list calls the native switch-off again.
            if (sVoteHandlers.isEmpty()) {
                registerVoteEventHandler(false);
            }
        }
    }

    /**
     * Returns a snapshot, so callers can iterate it without the lock while handlers register or
     * unregister.
     */
    public static List<IVoteEventHandler> copyVoteHandlers() {
        synchronized (sVoteHandlersLock) {
            return new ArrayList<IVoteEventHandler>(sVoteHandlers);
        }
    }

    /**
     * Iterating the snapshot means a handler added or removed during delivery does not change this
     * round, and a handler removed mid-loop still gets this event.
     */
    public static void onVoteListChanged(int votetype) {
        List<IVoteEventHandler> copyList = copyVoteHandlers();

        Iterator<IVoteEventHandler> iter = copyList.iterator();
        while (iter.hasNext()) {
            IVoteEventHandler elem = iter.next();
            elem.onVoteListChanged(votetype);
        }
    }

    /**
     * Same snapshot delivery; handlers run in the order they registered.
     */
    public static void onVoteOptionsChanged(boolean changesubject) {
        List<IVoteEventHandler> copyList = copyVoteHandlers();

        Iterator<IVoteEventHandler> iter = copyList.iterator();
        while (iter.hasNext()) {
            IVoteEventHandler elem = iter.next();
            elem.onVoteOptionsChanged(changesubject);
        }
    }

    /**
     * Every handler receives the same JniParameter object and the same two ints.
     */
    public static void onVoteOpResponse(int op_result, JniParameter voteInfo, int retval) {
        List<IVoteEventHandler> copyList = copyVoteHandlers();

        Iterator<IVoteEventHandler> iter = copyList.iterator();
        while (iter.hasNext()) {
            IVoteEventHandler elem = iter.next();
            elem.onVoteOpResponse(op_result, voteInfo, retval);
        }
    }

    /**
     * Delivers a file-download result to each handler in the snapshot, in registration order.
     */
    public static void onVoteFileDownload(JniParameter para, int result) {
        List<IVoteEventHandler> copyVoteHandler = copyVoteHandlers();

        Iterator<IVoteEventHandler> iter = copyVoteHandler.iterator();
        while (iter.hasNext()) {
            IVoteEventHandler voting = (IVoteEventHandler)iter.next();
            voting.onVoteFileDownload(para, result);
        }
    }
}
