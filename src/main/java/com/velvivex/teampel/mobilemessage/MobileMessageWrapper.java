/*
 * Bridges a native message engine to Java. Nested wrappers each hold a native ID (a long) and
 * forward most calls to native methods. Static notify methods route incoming events, by native ID,
 * to whatever Java object is registered for that ID. Listeners, box delegates, search delegates
 * and image download events live in four static maps. setListener, setDelegate, setSearchDelegate
 * and downloadImage fill those maps, and each notify method does nothing when its lookup finds no
 * entry. Native reference counts change only through explicit addRef and release calls.
 */
package com.velvivex.teampel.mobilemessage;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.user.TUserWrapper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the type codes, the shared registries and the nested wrappers. Every member is static, so
 * one set of registries serves every wrapper in the process.
 */
public class MobileMessageWrapper {
    public static final int MMImageType_Normal = 0;
    public static final int MMImageType_DefaultEmotionIcon = 1;
    public static final int MMImageType_CustomEmotionIcon = 2;

    public static final int MMImageExtra_Normal = 0;
    public static final int MMImageExtra_MapLocation = 1;

    /**
     * Image state codes. Unknown is the only negative value here, so a result of 0 reads as Normal
     * rather than unknown.
     */
    public static final int MMImageState_Unknown = -1;
    public static final int MMImageState_Normal = 0;
    public static final int MMImageState_Loading = 1;
    public static final int MMImageState_Sending = 2;
    public static final int MMImageState_Dead = 3;

    public static final int MobileMessage_Unknown = 0;
    public static final int MobileMessage_Normal = 1;
    public static final int MobileMessage_Notify = 2;
    public static final int MobileMessage_System = 3;

    public static final int MobileMessageState_None = 0;
    public static final int MobileMessageState_Sending = 1;
    public static final int MobileMessageState_Sent = 2;
    public static final int MobileMessageState_Received = 3;
    public static final int MobileMessageState_Error = 4;

    public static final int MobileMessageSegment_Text = 0;
    public static final int MobileMessageSegment_Image = 1;
    public static final int MobileMessageSegment_AtMember = 2;
    public static final int MobileMessageSegment_Hyperlink = 3;
    public static final int MobileMessageSegment_Icon = 4;

    /**
     * Segment flags are single bits that combine with bitwise OR. Quote (0x7) is InQuote |
     * FirstInQuote | LastInQuote, so flag & MobileMessageSegmentFlag_Quote is nonzero for any
     * quoted segment. The URL quote title and link bits (0x8, 0x10) lie outside that mask.
     * Example: a flag of 0x9 is InQuote plus UrlQuoteTitle, and 0x9 & 0x7 gives 1.
     */
    public static final int MobileMessageSegmentFlag_None = 0x00000000;
    public static final int MobileMessageSegmentFlag_InQuote = 0x00000001;
    public static final int MobileMessageSegmentFlag_FirstInQuote = 0x00000002;
    public static final int MobileMessageSegmentFlag_LastInQuote = 0x00000004;
    public static final int MobileMessageSegmentFlag_Quote = 0x00000007;
    public static final int MobileMessageSegmentFlag_UrlQuoteTitle = 0x00000008;
    public static final int MobileMessageSegmentFlag_UrlQuoteLink = 0x00000010;

    /**
     * Quote kind codes are sequential values, not bits, so they are compared with == rather than
     * masked.
     */
    public static final int MobileMessageQuote_Unknown = 0;
    public static final int MobileMessageQuote_Text = 1;
    public static final int MobileMessageQuote_Rtf = 2;
    public static final int MobileMessageQuote_Image = 3;
    public static final int MobileMessageQuote_Url = 4;

    /**
     * Click listeners keyed by message native ID. setListener fills this map and
     * notifyMobileMessageOnClick reads it; each ID holds one listener, and a later put replaces
     * the earlier one.
     */
    private static HashMap<Long, IMobileMessageListener> smMMListeners = new HashMap<Long, IMobileMessageListener>();
    /**
     * Image download callbacks keyed by segment native ID. downloadImage adds entries;
     * cancelDownloadImage and the canceled, error and complete notices remove them, while progress
     * notices leave them in place.
     */
    private static Map<Long, IMobileMessageSegmentImageDownloadEvent> smDownloadEventMap =
            new HashMap<Long, IMobileMessageSegmentImageDownloadEvent>();
    /**
     * Box delegates keyed by message box native ID, kept until setDelegate replaces or clears
     * them.
     */
    private static Map<Long, IMobileMessageBoxDelegate> smDelgateMap =
            new HashMap<Long, IMobileMessageBoxDelegate>();
    /**
     * Search delegates, keyed by box native ID like smDelgateMap but written only by
     * setSearchDelegate.
     */
    private static Map<Long, IMobileMessageBoxSearchDelegate> smSearchDelgateMap =
            new HashMap<Long, IMobileMessageBoxSearchDelegate>();

    /**
     * Returns the listener's answer, or false when no listener is registered for this message ID.
     */
    public static boolean notifyMobileMessageOnClick(long nativeID) {
        IMobileMessageListener l = smMMListeners.get(nativeID);
        return l != null ? l.onClick(nativeID) : false;
    }

    /**
     * Unlike the three final notices, progress does not remove the entry, so repeated progress
     * calls for the same segment all reach the same event.
     */
    public static void notifyDownloadImageProgress(long nativeID, String md5, int total, int pos, int speed) {
        IMobileMessageSegmentImageDownloadEvent evt = smDownloadEventMap.get(nativeID);
        if (evt != null) {
            evt.onProgress(md5, total, pos, speed);
        }
    }

    /**
     * Final notice: after onCanceled returns, the entry for this segment is removed, so later
     * notices for it find nothing until downloadImage registers again.
     */
    public static void notifyDownloadImageCanceled(long nativeID, String md5) {
        IMobileMessageSegmentImageDownloadEvent evt = smDownloadEventMap.get(nativeID);
        if (evt != null) {
            evt.onCanceled(md5);
            smDownloadEventMap.remove(nativeID);
        }
    }

    /**
     * Removes the entry the same way as the canceled path; errCode is passed through unchanged.
     */
    public static void notifyDownloadImageError(long nativeID, String md5, int errCode) {
        IMobileMessageSegmentImageDownloadEvent evt = smDownloadEventMap.get(nativeID);
        if (evt != null) {
            evt.onError(md5, errCode);
            smDownloadEventMap.remove(nativeID);
        }
    }

    /**
     * Removes the entry the same way; path is handed on as given, with md5 identifying the image.
     */
    public static void notifyDownloadImageComplete(long nativeID, String md5, String path) {
        IMobileMessageSegmentImageDownloadEvent evt = smDownloadEventMap.get(nativeID);
        if (evt != null) {
            evt.onComplete(md5, path);
            smDownloadEventMap.remove(nativeID);
        }
    }

    /**
     * This and each box notice below look up the delegate by box ID and drop the call when none is
     * set. The box ID is passed back, which lets one delegate object registered on several boxes
     * tell them apart.
     */
    public static void notifyMessagesAdded(long messageBoxNativeID, boolean scrollToBottom, boolean reset) {
        IMobileMessageBoxDelegate delegate = smDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onMessagesAdded(messageBoxNativeID, scrollToBottom, reset);
        }
    }

    public static void notifyLoadHistory(long messageBoxNativeID) {
        IMobileMessageBoxDelegate delegate = smDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onLoadHistory(messageBoxNativeID);
        }
    }

    public static void notifyHistoryLoaded(long messageBoxNativeID) {
        IMobileMessageBoxDelegate delegate = smDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onHistoryLoaded(messageBoxNativeID);
        }
    }

    /**
     * Box-level download notice, separate from smDownloadEventMap. It goes to the box delegate
     * with the segment ID whether or not a per-segment download event is registered.
     */
    public static void notifyDownloadImage(long messageBoxNativeID, long segmentNativeID) {
        IMobileMessageBoxDelegate delegate = smDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onDownloadImage(messageBoxNativeID, segmentNativeID);
        }
    }

    public static void notifyDownloadImageResult(long messageBoxNativeID, long segmentNativeID) {
        IMobileMessageBoxDelegate delegate = smDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onDownloadImageResult(messageBoxNativeID, segmentNativeID);
        }
    }

    public static void notifySendImage(long messageBoxNativeID, long segmentNativeID) {
        IMobileMessageBoxDelegate delegate = smDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onSendImage(messageBoxNativeID, segmentNativeID);
        }
    }

    /**
     * result reaches the delegate as the same int it was given, with no checks here.
     */
    public static void notifySendImageResult(long messageBoxNativeID, long segmentNativeID, int result) {
        IMobileMessageBoxDelegate delegate = smDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onSendImageResult(messageBoxNativeID, segmentNativeID, result);
        }
    }

    /**
     * messageNativeID names the message inside this box; the delegate can wrap it with
     * MobileMessage(long) to read getMessageState().
     */
    public static void notifyMessageStateChanged(long messageBoxNativeID, long messageNativeID) {
        IMobileMessageBoxDelegate delegate = smDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onMessageStateChanged(messageBoxNativeID, messageNativeID);
        }
    }

    public static void notifyMessageStateExtraChanged(long messageBoxNativeID, long messageNativeID) {
        IMobileMessageBoxDelegate delegate = smDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onMessageStateExtraChanged(messageBoxNativeID, messageNativeID);
        }
    }

    public static void notifyGoToHistoryMessage(long messageBoxNativeID, long messageNativeID) {
        IMobileMessageBoxDelegate delegate = smDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onGoToHistoryMessage(messageBoxNativeID, messageNativeID);
        }
    }

    public static void notifyDidGoToHistoryMessage(long messageBoxNativeID, long messageNativeID) {
        IMobileMessageBoxDelegate delegate = smDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onDidGoToHistoryMessage(messageBoxNativeID, messageNativeID);
        }
    }

    /**
     * Search notices read the separate search map, so a box can have a search delegate without a
     * main delegate and the other way round.
     */
    public static void notifyHistorySearchBegan(long messageBoxNativeID) {
        IMobileMessageBoxSearchDelegate delegate = smSearchDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onHistorySearchBegan(messageBoxNativeID);
        }
    }

    public static void notifyHistorySearchEnd(long messageBoxNativeID) {
        IMobileMessageBoxSearchDelegate delegate = smSearchDelgateMap.get(messageBoxNativeID);
        if (delegate != null) {
            delegate.onHistorySearchEnd(messageBoxNativeID);
        }
    }


    /**
     * Base for wrappers whose reference counting goes through JavaNativeWrapper rather than a
     * class-specific native call. mNativeID stays 0 until a subclass assigns it.
     */
    public static class NativeObject {
        /**
         * Protected so subclasses such as MobileMessagePlatformImage can assign it in create().
         */
        protected long mNativeID;

        public long getNativeID() {
            return mNativeID;
        }

        /**
         * Each addRef needs a matching release. Neither call checks mNativeID, so calling them
         * before an ID is assigned passes 0 on.
         */
        public void addRef() {
            JavaNativeWrapper.NativeInterfaceAddRef(mNativeID);
        }

        public void release() {
            JavaNativeWrapper.NativeInterfaceRelease(mNativeID);
        }
    }

    /**
     * Pairs an Android Bitmap with a native image object. The size getters and ConvertImage read
     * mBitmap directly, so it must be set before they run.
     */
    public static class MobileMessagePlatformImage extends NativeObject {
        private Bitmap mBitmap;

        /**
         * Delegates to the static native factory, so the returned wrapper is built on the native
         * side rather than through create().
         */
        public static MobileMessagePlatformImage fromNative(long nativeID) {
            return nFromNative(nativeID);
        }

        /**
         * The bitmap is stored before nCreate runs, so mBitmap is already set when the native
         * object is made. The returned ID replaces any earlier one.
         */
        public void create(Bitmap bitmap) {
            mBitmap = bitmap;
            mNativeID = nCreate();
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        /**
         * Width and height come from the Bitmap in pixels, not from native code. If mBitmap is
         * null they throw NullPointerException.
         */
        public int getWidth() {
            return mBitmap.getWidth();
        }

        public int getHeight() {
            return mBitmap.getHeight();
        }

        /**
         * Encodes the whole bitmap as JPEG at quality 100 into memory and returns the bytes. Each
         * call encodes again, so the cost grows with the bitmap's size.
         */
        public byte[] ConvertImage(){
            ByteArrayOutputStream outStm = new ByteArrayOutputStream();
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStm);

            return outStm.toByteArray();
        }

        /**
         * Frees the bitmap's pixel memory but keeps the reference, so getBitmap still returns the
         * recycled object. The native object is not released here; that needs release().
         */
        public void onDestroy() {
            if (mBitmap != null) {
                mBitmap.recycle();
            }
        }

        private native long nCreate();

        private static native MobileMessagePlatformImage nFromNative(long nativeID);
    }

    /**
     * Thin view over one native segment. Every getter asks native code on each call, nothing is
     * cached in Java, and the constructor takes no reference.
     */
    public static class MobileMessageSegment {
        private long mNativeID;

        public MobileMessageSegment(long nativeID) {
            mNativeID = nativeID;
        }

        public long getNativeID() {
            return mNativeID;
        }

        /**
         * Unlike NativeObject, reference counting uses this class's own native calls rather than
         * JavaNativeWrapper.
         */
        public void addRef() {
            nAddRef(mNativeID);
        }

        public void release() {
            nRelease(mNativeID);
        }

        /**
         * Returns the raw int code from native code; nothing here checks it against the
         * MobileMessageSegment_ constants.
         */
        public int getType() {
            return nGetType(mNativeID);
        }

        public String getContent() {
            return nGetContent(mNativeID);
        }

        public boolean isInQuote() {
            return nIsInQuote(mNativeID);
        }

        /**
         * Returns the native ID of the owning message. MobileMessageSegmentGroup.getMessage uses
         * this to find a group's message from its first segment.
         */
        public long getParent() {
            return nGetParent(mNativeID);
        }

        public int getFlag() {
            return nGetFlag(mNativeID);
        }

        public int getImageType() {
            return nGetImageType(mNativeID);
        }

        public int getImageExtraType() {
            return nGetImageExtraType(mNativeID);
        }

        public int getImageState() {
            return nGetImageState(mNativeID);
        }

        public int getProgressTotal() {
            return nGetProgressTotal(mNativeID);
        }

        public int getProgressPos() {
            return nGetProgressPos(mNativeID);
        }

        public int getProgressSpeed() {
            return nGetProgressSpeed(mNativeID);
        }

        /**
         * Native width and height are converted with dpToPx, so callers get pixels.
         */
        public int getWidth() {
            return GUIImageWrapper.dpToPx(nGetWidth(mNativeID));
        }

        public int getHeight() {
            return GUIImageWrapper.dpToPx(nGetHeight(mNativeID));
        }

        /**
         * Thumbnail sizes are converted with dpToPx and then halved by integer division. Example:
         * if dpToPx turns 100 into 300, this returns 150; a converted value of 301 would also give
         * 150.
         */
        public int getThumbnailWidth() {
            return GUIImageWrapper.dpToPx(nGetThumbnailWidth(mNativeID)) / 2;
        }

        public int getThumbnailHeight() {
            return GUIImageWrapper.dpToPx(nGetThumbnailHeight(mNativeID)) / 2;
        }

        /**
         * Returns null when native code gives no rectangle. Otherwise r holds left, top, width and
         * height. Each is converted and halved on its own, then right and bottom are formed as
         * left plus width and top plus height. Example: with r = {10, 20, 40, 30} and dpToPx
         * tripling, the result is left 15, top 30, right 75, bottom 75.
         */
        public Rect getThumbnailOriginRect() {
            int[] r = nGetThumbnailOriginRect(mNativeID);
            if (r == null) {
                return null;
            } else {
                Rect rc = new Rect();
                rc.left = GUIImageWrapper.dpToPx(r[0]) / 2;
                rc.top = GUIImageWrapper.dpToPx(r[1]) / 2;
                rc.right = rc.left + GUIImageWrapper.dpToPx(r[2]) / 2;
                rc.bottom = rc.top + GUIImageWrapper.dpToPx(r[3]) / 2;
                return rc;
            }
        }

        /**
         * Same layout as getThumbnailOriginRect but without dpToPx or halving. Example: r = {10,
         * 20, 40, 30} gives left 10, top 20, right 50, bottom 50.
         */
        public Rect getThumbnailOriginRectPixel() {
            int[] r = nGetThumbnailOriginRect(mNativeID);
            if (r == null) {
                return null;
            } else {
                Rect rc = new Rect();
                rc.left = r[0];
                rc.top = r[1];
                rc.right = rc.left + r[2];
                rc.bottom = rc.top + r[3];
                return rc;
            }
        }

        public String getMD5() {
            return nGetMD5(mNativeID);
        }

        public String getThumbnailMD5() {
            return nGetThumbnailMD5(mNativeID);
        }

        public String getPath() {
            return nGetPath(mNativeID);
        }

        public String getThumbnailPath() {
            return nGetThumbnailPath(mNativeID);
        }

        public long getImage() {
            return nGetImage(mNativeID);
        }

        public long getThumbnailImage() {
            return nGetThumbnailImage(mNativeID);
        }

        public String getShortcut() {
            return nGetShortcut(mNativeID);
        }

        /**
         * Registers the event before starting the download, so notices for this segment, including
         * any sent during nDownloadImage, find it. A second call replaces the earlier event, which
         * then gets no further notices.
         */
        public void downloadImage(IMobileMessageSegmentImageDownloadEvent downloadEvent) {
            smDownloadEventMap.put(mNativeID, downloadEvent);
            nDownloadImage(mNativeID);
        }

        public boolean isDownloadingImage() {
            return nIsDownloadingImage(mNativeID);
        }

        /**
         * Acts only when the given event is the registered one, compared by identity. Passing null
         * while nothing is registered also matches, because get returns null, so the native
         * download is still cancelled. The entry is removed before nCancelDownloadImage, so a
         * canceled notice that follows finds no event and onCanceled is not called.
         */
        public void cancelDownloadImage(IMobileMessageSegmentImageDownloadEvent downloadEvent) {
            if (smDownloadEventMap.get(mNativeID) == downloadEvent) {
                smDownloadEventMap.remove(mNativeID);
                nCancelDownloadImage(mNativeID);
            }
        }

        public long getPlatformImage() {
            return nGetPlatformImage(mNativeID);
        }

        public void reloadThumbnail() {
            nReloadThumbnail(mNativeID);
        }

        public int getAtMember() {
            return nGetAtMember(mNativeID);
        }

        /**
         * True only when the member code from native code equals the value of
         * TUserWrapper.curUser().
         */
        public boolean isAtMe() {
            return getAtMember() == TUserWrapper.curUser();
        }

        public String getUrl() {
            return nGetUrl(mNativeID);
        }

        public String getUrlDisplayText() {
            return nGetUrlDisplayText(mNativeID);
        }

        public boolean performUrlClick() {
            return nPerformUrlClick(mNativeID);
        }

        /**
         * Location comes back as raw bytes, the same form that MobileMessage.addMapLocation1 and
         * addMapLocation2 accept.
         */
        public byte[] getLocation() {
            return nGetLocation(mNativeID);
        }

        public String getAddress() {
            return nGetAddress(mNativeID);
        }

        private static native void nAddRef(long nativeID);

        private static native void nRelease(long nativeID);

        private static native int nGetType(long nativeID);

        private static native String nGetContent(long nativeID);

        private static native boolean nIsInQuote(long nativeID);

        private static native long nGetParent(long nativeID);

        private static native int nGetFlag(long nativeID);

        private static native int nGetImageType(long nativeID);

        private static native int nGetImageExtraType(long nativeID);

        private static native int nGetImageState(long nativeID);

        private static native int nGetProgressTotal(long nativeID);

        private static native int nGetProgressPos(long nativeID);

        private static native int nGetProgressSpeed(long nativeID);

        private static native int nGetWidth(long nativeID);

        private static native int nGetHeight(long nativeID);

        private static native int nGetThumbnailWidth(long nativeID);

        private static native int nGetThumbnailHeight(long nativeID);

        private static native int[] nGetThumbnailOriginRect(long nativeID);

        private static native String nGetMD5(long nativeID);

        private static native String nGetThumbnailMD5(long nativeID);

        private static native String nGetPath(long nativeID);

        private static native String nGetThumbnailPath(long nativeID);

        private static native long nGetImage(long nativeID);

        private static native long nGetThumbnailImage(long nativeID);

        private static native String nGetShortcut(long nativeID);

        private static native void nDownloadImage(long nativeID);

        private static native boolean nIsDownloadingImage(long nativeID);

        private static native void nCancelDownloadImage(long nativeID);

        private static native void nReloadThumbnail(long nativeID);

        private static native long nGetPlatformImage(long nativeID);

        private static native int nGetAtMember(long nativeID);

        private static native String nGetUrl(long nativeID);

        private static native String nGetUrlDisplayText(long nativeID);

        private static native boolean nPerformUrlClick(long nativeID);

        private static native byte[] nGetLocation(long nativeID);

        private static native String nGetAddress(long nativeID);
    }

    /**
     * View over a native segment group. Besides its own ID, it caches the ID of the message the
     * group belongs to.
     */
    public static class MobileMessageSegmentGroup {
        private long mNativeID;
        /**
         * A value of 0 means not looked up yet; getMessage fills it in lazily.
         */
        private long mMessageNativeID;

        public MobileMessageSegmentGroup(long nativeID) {
            mNativeID = nativeID;
        }

        public long getNativeID() {
            return mNativeID;
        }

        /**
         * Reference counting uses this class's own native calls; the constructor takes no
         * reference.
         */
        public void addRef() {
            nAddRef(mNativeID);
        }

        public void release() {
            nRelease(mNativeID);
        }

        public int getSegmentCount() {
            return nGetSegmentCount(mNativeID);
        }

        public long getSegment(int index) {
            return nGetSegment(mNativeID, index);
        }

        /**
         * Takes the message ID from the parent of the group's first segment and caches it. If that
         * parent is 0, nothing is cached and each call repeats the lookup. The temporary
         * MobileMessageSegment takes no reference.
         */
        public long getMessage() {
            if (0 == mMessageNativeID) {
                MobileMessageSegment segment = new MobileMessageSegment(getSegment(0));
                mMessageNativeID = segment.getParent();
            }
            return mMessageNativeID;
        }

        private static native void nAddRef(long nativeID);

        private static native void nRelease(long nativeID);

        private static native int nGetSegmentCount(long nativeID);

        private static native long nGetSegment(long nativeID, int index);
    }

    /**
     * Wrapper for a native message box. Besides pass-through calls, it registers its delegate and
     * search delegate in the shared maps.
     */
    public static class MobileMessageBox {
        private long mNativeID;

        public MobileMessageBox(long nativeID) {
            mNativeID = nativeID;
        }

        public long getNativeID() {
            return mNativeID;
        }

        public void addRef() {
            nAddRef(mNativeID);
        }

        public void release() {
            nRelease(mNativeID);
        }

        /**
         * Does nothing when the same delegate is passed again. Otherwise the native side is reset
         * first, the old entry is dropped, and only a non-null delegate is stored and enabled, so
         * passing null leaves the box with no delegate. The map entry is written before
         * nSetDelegate, so a notice raised right after finds it.
         */
        public void setDelegate(IMobileMessageBoxDelegate delegate) {
            IMobileMessageBoxDelegate prevDelegate = smDelgateMap.get(mNativeID);
            if (prevDelegate != delegate) {
                nResetDelegate(mNativeID);

                if (prevDelegate != null) {
                    smDelgateMap.remove(mNativeID);
                }

                if (delegate != null) {
                    smDelgateMap.put(mNativeID, delegate);
                    nSetDelegate(mNativeID);
                }
            }
        }

        /**
         * Same steps as setDelegate, applied to smSearchDelgateMap with the search native calls.
         */
        public void setSearchDelegate(IMobileMessageBoxSearchDelegate delegate) {
            IMobileMessageBoxSearchDelegate prevDelegate = smSearchDelgateMap.get(mNativeID);
            if (prevDelegate != delegate) {
                nResetSearchDelegate(mNativeID);

                if (prevDelegate != null) {
                    smSearchDelgateMap.remove(mNativeID);
                }

                if (delegate != null) {
                    smSearchDelgateMap.put(mNativeID, delegate);
                    nSetSearchDelegate(mNativeID);
                }
            }
        }

        public void addMessages(long[] messageNativeIDs, boolean scrollToBottom) {
            nAddMessages(mNativeID, messageNativeIDs, scrollToBottom);
        }

        public boolean loadHistory(long beforeMessageID, int count) {
            return nLoadHistory(mNativeID, beforeMessageID, count);
        }

        public int getMessageCount() {
            return nGetMessageCount(mNativeID);
        }

        /**
         * Returns a native ID, not a wrapper. MobileMessage(long) can wrap it without adding a
         * reference.
         */
        public long getMessageByIndex(int index) {
            return nGetMessageByIndex(mNativeID, index);
        }

        /**
         * Finds a message by message ID, where getMessageByIndex finds it by position and
         * getMessageByGUID by GUID string; all three return a native ID.
         */
        public long getMessageByID(long messageID) {
            return nGetMessageByID(mNativeID, messageID);
        }

        public long getMessageByGUID(String guid) {
            return nGetMessageByGUID(mNativeID, guid);
        }

        public int getMessageSegmentGroupCount() {
            return nGetMessageSegmentGroupCount(mNativeID);
        }

        public long getMessageSegmentGroupByIndex(int groupIndex) {
            return nGetMessageSegmentGroupByIndex(mNativeID, groupIndex);
        }

        public void sendMessage(long messageNativeID) {
            nSendMessage(mNativeID, messageNativeID);
        }

        /**
         * Members come back as an int array, the same int form that getAtMember and getFromUser
         * use.
         */
        public int[] getMembers() {
            return nGetMembers(mNativeID);
        }

        public void searchHistory(String keyword) {
            nSearchHistory(mNativeID, keyword);
        }

        public long[] getSearchResult() {
            return nGetSearchResult(mNativeID);
        }

        public boolean goToHistoryMessage(long messageNativeID, int count) {
            return nGoToHistoryMessage(mNativeID, messageNativeID, count);
        }

        public void setUnread(int unreadCount, long maxReadMessageID) {
            nSetUnread(mNativeID, unreadCount, maxReadMessageID);
        }

        public int getUnreadMessageCount() {
            return nGetUnreadMessageCount(mNativeID);
        }

        public long getMaxReadMessageID() {
            return nGetMaxReadMessageID(mNativeID);
        }

        private static native void nAddRef(long nativeID);

        private static native void nRelease(long nativeID);

        private static native void nSetDelegate(long nativeID);

        private static native void nResetDelegate(long nativeID);

        private static native void nSetSearchDelegate(long nativeID);

        private static native void nResetSearchDelegate(long nativeID);

        private static native void nAddMessages(long nativeID, long[] messageNativeIDs, boolean scrollToBottom);

        private static native boolean nLoadHistory(long nativeID, long beforeMessageID, int count);

        private static native int nGetMessageCount(long nativeID);

        private static native long nGetMessageByIndex(long nativeID, int index);

        private static native long nGetMessageByID(long nativeID, long messageID);

        private static native long nGetMessageByGUID(long nativeID, String guid);

        private static native int nGetMessageSegmentGroupCount(long nativeID);

        private static native long nGetMessageSegmentGroupByIndex(long nativeID, int groupIndex);

        private static native void nSendMessage(long nativeID, long messageNativeID);

        private static native int[] nGetMembers(long nativeID);

        private static native void nSearchHistory(long nativeID, String keyword);

        private static native long[] nGetSearchResult(long nativeID);

        private static native boolean nGoToHistoryMessage(long nativeID, long messageNativeID, int count);

        private static native void nSetUnread(long nativeID, int unreadCount, long maxReadMessageID);

        private static native int nGetUnreadMessageCount(long nativeID);

        private static native long nGetMaxReadMessageID(long nativeID);
    }

    /**
     * Wrapper for one native message, built either around an existing ID or empty and then given
     * an ID by create() or cloneMessage(). All build calls (addText, addImage, beginQuote,
     * endQuote and the rest) go to native code.
     */
    public static class MobileMessage {
        private long mNativeID;

        /**
         * Leaves mNativeID at 0 until create() or cloneMessage() assigns one; until then every
         * other call passes 0 to native code.
         */
        public MobileMessage() {
        }

        public MobileMessage(long nativeID) {
            mNativeID = nativeID;
        }

        public long getNativeID() {
            return mNativeID;
        }

        /**
         * Assigns a new native ID and overwrites any ID held before; calling release() on the old
         * one is up to the caller.
         */
        public void create() {
            mNativeID = nCreate();
        }

        public void addRef() {
            nAddRef(mNativeID);
        }

        public void release() {
            nRelease(mNativeID);
        }

        /**
         * Sets type, sender, ID, time, RTF bytes and text in a single native call and returns the
         * native boolean result.
         */
        public boolean initialize(int type, int from, long messageID, long messageTime, byte[] rtf, String text) {
            return nInitialize(mNativeID, type, from, messageID, messageTime, rtf, text);
        }

        public int getType() {
            return nGetType(mNativeID);
        }

        public void setGUID(String guid) {
            nSetGUID(mNativeID, guid);
        }

        public String getGUID() {
            return nGetGUID(mNativeID);
        }

        public int getFromUser() {
            return nGetFromUser(mNativeID);
        }

        public long getMessageID() {
            return nGetMessageID(mNativeID);
        }

        public long getMessageTime() {
            return nGetMessageTime(mNativeID);
        }

        public int getSegmentCount() {
            return nGetSegmentCount(mNativeID);
        }

        public long getSegment(int index) {
            return nGetSegment(mNativeID, index);
        }

        public int getSegmentGroupCount() {
            return nGetSegmentGroupCount(mNativeID);
        }

        public long getSegmentGroup(int index) {
            return nGetSegmentGroup(mNativeID, index);
        }

        public String getText() {
            return nGetText(mNativeID);
        }

        public byte[] getRTF() {
            return nGetRTF(mNativeID);
        }

        public int getMessageState() {
            return nGetMessageState(mNativeID);
        }

        public String getMessageStateExtra() {
            return nGetMessageStateExtra(mNativeID);
        }

        public void setMessageID(long messageID) {
            nSetMessageID(mNativeID, messageID);
        }

        public void setMessageTime(long messageTime) {
            nSetMessageTime(mNativeID, messageTime);
        }

        public void setFromUser(int from) {
            nSetFromUser(mNativeID, from);
        }

        public void setState(int state) {
            nSetState(mNativeID, state);
        }

        public void setStateExtra(String stateExtra) {
            nSetStateExtra(mNativeID, stateExtra);
        }

        /**
         * parseEmotion goes to native code together with the text.
         */
        public void addText(String text, boolean parseEmotion) {
            nAddText(mNativeID, text, parseEmotion);
        }

        public void addAtMember(int member) {
            nAddAtMember(mNativeID, member);
        }

        public void addImage(long imageNativeID) {
            nAddImage(mNativeID, imageNativeID);
        }

        public void addPlatformImage(long platformImageNativeID) {
            nAddPlatformImage(mNativeID, platformImageNativeID);
        }

        public void serialize() {
            nSerialize(mNativeID);
        }

        /**
         * Replaces this wrapper's ID with the ID native code returns for a clone of nativeID,
         * which may belong to another message. The previous ID is overwritten.
         */
        public void cloneMessage(long nativeID) {
            mNativeID = nClone(nativeID);
        }

        public boolean performClick() {
            return nPerformClick(mNativeID);
        }

        public boolean canPerformClick() {
            return nCanPerformClick(mNativeID);
        }

        /**
         * The two map-location calls differ only in the image ID: addMapLocation1 takes a GUI
         * image native ID, and addMapLocation2 takes a platform image native ID.
         */
        public void addMapLocation1(byte[] location, String address, long guiImageNativeID) {
            nAddMapLocation1(mNativeID, location, address, guiImageNativeID);
        }

        public void addMapLocation2(byte[] location, String address, long platformImageNativeID) {
            nAddMapLocation2(mNativeID, location, address, platformImageNativeID);
        }

        public String getTranslatedText() {
            return nGetTranslatedText(mNativeID);
        }

        public void addUrlQuote(String scheme, String url) {
            nAddUrlQuote(mNativeID, scheme, url);
        }

        public void beginQuote(int quoteType) {
            nBeginQuote(mNativeID, quoteType);
        }

        public void endQuote() {
            nEndQuote(mNativeID);
        }

        /**
         * Both take a group native ID; FormatUrlQuote returns a native ID produced by native code.
         */
        public boolean isUrlQuote(long groupNativeID) {
            return nIsUrlQuote(mNativeID, groupNativeID);
        }

        public long FormatUrlQuote(long quoteGroupNativeID) {
            return nFormatUrlQuote(mNativeID, quoteGroupNativeID);
        }

        /**
         * Same replace-or-clear steps as MobileMessageBox.setDelegate, applied to smMMListeners.
         * Passing the same listener does nothing. Otherwise the native listener is reset, the old
         * entry is removed, and a non-null listener is stored before nSetListener runs.
         */
        public void setListener(IMobileMessageListener l) {
            IMobileMessageListener prev = smMMListeners.get(mNativeID);
            if (prev != l) {
                nResetListener(mNativeID);
                if (prev != null)
                    smMMListeners.remove(mNativeID);
                if (l != null) {
                    smMMListeners.put(mNativeID, l);
                    nSetListener(mNativeID);
                }
            }
        }

        private static native long nCreate();

        private static native void nAddRef(long nativeID);

        private static native void nRelease(long nativeID);

        private static native boolean nInitialize(long nativeID, int type, int from,
                                                  long messageID, long messageTime, byte[] rtf, String text);

        private static native int nGetType(long nativeID);

        private static native void nSetGUID(long nativeID, String guid);

        private static native String nGetGUID(long nativeID);

        private static native int nGetFromUser(long nativeID);

        private static native long nGetMessageID(long nativeID);

        private static native long nGetMessageTime(long nativeID);

        private static native int nGetSegmentCount(long nativeID);

        private static native long nGetSegment(long nativeID, int index);

        private static native int nGetSegmentGroupCount(long nativeID);

        private static native long nGetSegmentGroup(long nativeID, int index);

        private static native String nGetText(long nativeID);

        private static native byte[] nGetRTF(long nativeID);

        private static native int nGetMessageState(long nativeID);

        private static native String nGetMessageStateExtra(long nativeID);

        private static native void nSetMessageID(long nativeID, long messageID);

        private static native void nSetMessageTime(long nativeID, long messageTime);

        private static native void nSetFromUser(long nativeID, int from);

        private static native void nSetState(long nativeID, int state);

        private static native void nSetStateExtra(long nativeID, String stateExtra);

        private static native void nAddText(long nativeID, String text, boolean parseEmotion);

        private static native void nAddAtMember(long nativeID, int member);

        private static native void nAddImage(long nativeID, long imageNativeID);

        private static native void nAddPlatformImage(long nativeID, long platformImageNativeID);

        private static native void nSerialize(long nativeID);

        private static native long nClone(long nativeID);

        private static native boolean nPerformClick(long nativeID);

        private static native boolean nCanPerformClick(long nativeID);

        private static native void nAddMapLocation1(long nativeID, byte[] location, String address, long guiImageNativeID);

        private static native void nAddMapLocation2(long nativeID, byte[] location, String address, long platformImageNativeID);

        private static native String nGetTranslatedText(long nativeID);

        private static native void nAddUrlQuote(long nativeID, String scheme, String url);

        private static native void nBeginQuote(long nativeID, int quoteType);

        private static native void nEndQuote(long nativeID);

        private static native boolean nIsUrlQuote(long nativeID, long groupNativeID);

        private static native long nFormatUrlQuote(long nativeID, long quoteGroupNativeID);

        private static native void nResetListener(long nativeID);

        private static native void nSetListener(long nativeID);
    }

    /**
     * Click callback; its boolean becomes the return value of notifyMobileMessageOnClick.
     */
    public interface IMobileMessageListener {
        boolean onClick(long nativeID);
    }

    /**
     * Receives box events from the notify methods, and each callback gets the box ID as its first
     * argument.
     */
    public interface IMobileMessageBoxDelegate {
        void onMessagesAdded(long messageBoxNativeID, boolean scrollToBottom, boolean reset);

        void onLoadHistory(long messageBoxNativeID);

        void onHistoryLoaded(long messageBoxNativeID);

        void onDownloadImage(long messageBoxNativeID, long segmentNativeID);

        void onDownloadImageResult(long messageBoxNativeID, long segmentNativeID);

        void onSendImage(long messageBoxNativeID, long segmentNativeID);

        void onSendImageResult(long messageBoxNativeID, long segmentNativeID, int result);

        void onMessageStateChanged(long messageBoxNativeID, long messageNativeID);

        void onMessageStateExtraChanged(long messageBoxNativeID, long messageNativeID);

        void onGoToHistoryMessage(long messageBoxNativeID, long messageNativeID);

        void onDidGoToHistoryMessage(long messageBoxNativeID, long messageNativeID);
    }

    /**
     * Receives notifyHistorySearchBegan and notifyHistorySearchEnd for boxes registered through
     * setSearchDelegate.
     */
    public interface IMobileMessageBoxSearchDelegate {
        void onHistorySearchBegan(long messageBoxNativeID);

        void onHistorySearchEnd(long messageBoxNativeID);
    }

    /**
     * Per-segment download callbacks. onProgress can arrive many times; after onCanceled, onError
     * or onComplete is delivered, the event is unregistered.
     */
    public interface IMobileMessageSegmentImageDownloadEvent {
        void onProgress(String md5, int total, int pos, int speed);

        void onCanceled(String md5);

        void onError(String md5, int errCode);

        void onComplete(String md5, String path);
    }

    /**
     * Date tests on a tick count, each computed entirely in native code.
     */
    public native static boolean isToday(long tickCount);

    public native static boolean isYesterday(long tickCount);

    public native static boolean isThisYear(long tickCount);
}
