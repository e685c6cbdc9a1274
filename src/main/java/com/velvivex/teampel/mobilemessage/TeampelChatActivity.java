/*
 * Runs one chat session's screen as a fake activity tied to a native session pointer, which every
 * SessionListWrapper call here receives. onCreate builds the message list and input box and puts a
 * layout listener on the chat frame. Because the window resizes for the soft keyboard, that
 * listener infers keyboard show, hide or change by comparing the frame's bottom edge with the
 * first one it saw, then posts a KeyBoardRunnable that tells the input box. Each send method
 * checks the network, builds a native MobileMessage, sends it through the message box by native ID
 * and releases the wrapper. The static openSession reuses the active session when it matches and
 * otherwise opens one natively.
 */
package com.velvivex.teampel.mobilemessage;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.map.TeampelMapService;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.MobileMessage;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.MobileMessageBox;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.MobileMessagePlatformImage;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.user.TUserWrapper;

import java.util.ArrayList;

public class TeampelChatActivity extends TeampelFakeActivity {
    public interface OnActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface ITeampelChatMemberSelectorListener {
        void onSelectMember(int userID);
    }

    protected MobileMessageBoxView mMessageBoxView;
    protected InputBoxView mInputBoxView;
    /**
     * Native session pointer; it also serves as this screen's identity in checkClass.
     */
    protected long mSessionNativeInterface;
    /**
     * Baseline global rect of the chat frame, taken on the first layout change while the keyboard
     * is assumed hidden; its bottom is the reference for every keyboard height.
     */
    protected Rect mFrameRect = null;
    /**
     * Global rect from the most recent layout change that differed from the one before it.
     */
    protected Rect mLastResizedRect = null;
    protected boolean mShowKeyboard = false;
    private OnActivityResultListener mOnActivityResultListener = null;

    public TeampelChatActivity(long sessionNativeInterface) {
        super();

        mSessionNativeInterface = sessionNativeInterface;
    }

    /**
     * Lets a lookup by native pointer, such as getFakeActivityByClass in openSession, find this
     * screen by its session; other pointers go to the superclass check.
     */
    public boolean checkClass(long nativeClass) {
        if (mSessionNativeInterface == nativeClass) {
            return true;
        }
        return super.checkClass(nativeClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat);

        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the chat frame is laid out
        // again; ChatOnLayoutChangeListener relies on that resize as its only keyboard signal.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mMessageBoxView = new MobileMessageBoxView(getRealActivity());
        mMessageBoxView.setBackgroundColor(getResources().getColor(R.color.messagebox_background));
        long messageBoxNativeID = SessionListWrapper.getMessageBox(mSessionNativeInterface);
        mMessageBoxView.setMessageBox(messageBoxNativeID, 0);
        mMessageBoxView.setFakeActivity(this);
        getChatMessageBoxParent().addView(mMessageBoxView);

        // Input Box
        mInputBoxView = new InputBoxView(this);
        getChatInputBoxParent().addView(mInputBoxView.getView());
        // Registered during onCreate so the first layout after it records the baseline rect.
        getChatFrame().addOnLayoutChangeListener(new ChatOnLayoutChangeListener());
        mMessageBoxView.getListView().setOnTouchListener(new ChatOnTouchMessageBoxListener());

        enableTitleBar();
        showBackButton();

        String strTitle = SessionListWrapper.getSessionTitle(mSessionNativeInterface);
        setTitle(strTitle);
    }

    @Override
    public void onDestroy() {
        mInputBoxView.onDestroy();
        // Marks the session inactive before the superclass tears the screen down.
        SessionListWrapper.deactivateSessionByPtr(mSessionNativeInterface);
        TeampelMapService.DismissSelectProviderDialog();
        super.onDestroy();
    }

    public void onRestart() {
        // The editor is refocused and the keyboard reopened only if it was up when the screen
        // stopped and requestFocus succeeds.
        if (mShowKeyboard && mInputBoxView.getEditor().requestFocus()) {
            showSoftInput(mInputBoxView.getEditor());
        }
        super.onRestart();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saved here so onRestart can restore the keyboard state.
        mShowKeyboard = mInputBoxView.isKeyboardShown();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    protected void onBackClicked() {
        super.onBackClicked();
    }

    public boolean onBackPressed() {
        // Keeps the unsent input as a draft before the back press is handled.
        mInputBoxView.setDraft();
        return super.onBackPressed();
    }

    public FrameLayout getChatFrame() {
        return (FrameLayout)(getView().findViewById(R.id.chatFrame));
    }

    public LinearLayout getChatMessageBoxParent() {
        return (LinearLayout)findViewById(R.id.chatMessageBox);
    }

    public LinearLayout getChatInputBoxParent() {
        return (LinearLayout)findViewById(R.id.chatInputBox);
    }

    public MobileMessageBox getMessaggeBox() {
        return mMessageBoxView.getMessageBox();
    }

    public String getLastDraft() {
        String draft = SessionListWrapper.getLastDraft(mSessionNativeInterface);
        return draft;
    }

    public void setLastDraft(String draft, boolean needSave2DB) {
        SessionListWrapper.setLastDraft(mSessionNativeInterface, draft, needSave2DB);
    }

    /**
     * Returns false when offline or when the text is blank after trimming. The trimmed copy is
     * only the emptiness test: "  hi " is sent with its spaces. The message is serialized and sent
     * by native ID before its wrapper is released.
     */
    public boolean sendText(String szText) {
        if (!TeampelNetState.isNetConnectedEx(getRealActivity())) {
            return false;
        }

        String szTrim = szText.trim();
        if (!szTrim.isEmpty()) {
            MobileMessage message = new MobileMessage();
            message.create();

            message.setFromUser(TUserWrapper.curUser());
            message.addText(szText, true);
            message.serialize();

            //send the message to server
            mMessageBoxView.getMessageBox().sendMessage(message.getNativeID());
            message.release();

            return true;
        }

        return false;
    }

    /**
     * Same create, send and release sequence as sendText, with a native image in place of text;
     * returns true whenever the network check passes.
     */
    public boolean sendImage(long nativeImage) {
        if (!TeampelNetState.isNetConnectedEx(getRealActivity())) {
            return false;
        }

        MobileMessage message = new MobileMessage();
        message.create();

        message.setFromUser(TUserWrapper.curUser());
        message.addImage(nativeImage);
        message.serialize();

        //send the message to server
        mMessageBoxView.getMessageBox().sendMessage(message.getNativeID());
        message.release();

        return true;
    }

    public boolean sendPlatformImage(Bitmap bm) {
        if (!TeampelNetState.isNetConnectedEx(getRealActivity())) {
            return false;
        }

        MobileMessage message = new MobileMessage();
        message.create();

        message.setFromUser(TUserWrapper.curUser());
        // The Bitmap gets its own native wrapper, which is released as soon as it is added to the
        // message and before sending.
        MobileMessagePlatformImage platformImage = new MobileMessagePlatformImage();
        platformImage.create(bm);
        message.addPlatformImage(platformImage.getNativeID());
        platformImage.release();
        //send the message to server
        mMessageBoxView.getMessageBox().sendMessage(message.getNativeID());
        message.release();

        return true;
    }

    /**
     * Variant taking a native image handle; the Bitmap overload below wraps the bitmap first and
     * calls addMapLocation2 instead.
     */
    public boolean sendMapLocation(byte[] location, String address, long nativeImage) {
        if (!TeampelNetState.isNetConnectedEx(getRealActivity())) {
            return false;
        }

        MobileMessage message = new MobileMessage();
        message.create();

        message.setFromUser(TUserWrapper.curUser());
        message.addMapLocation1(location, address, nativeImage);

        //send the message to server
        mMessageBoxView.getMessageBox().sendMessage(message.getNativeID());
        message.release();

        return true;
    }

    public boolean sendMapLocation(byte[] location, String address, Bitmap bm) {
        if (!TeampelNetState.isNetConnectedEx(getRealActivity())) {
            return false;
        }

        MobileMessage message = new MobileMessage();
        message.create();

        message.setFromUser(TUserWrapper.curUser());
        MobileMessagePlatformImage platformImage = new MobileMessagePlatformImage();
        platformImage.create(bm);
        message.addMapLocation2(location, address, platformImage.getNativeID());
        platformImage.release();
        //send the message to server
        mMessageBoxView.getMessageBox().sendMessage(message.getNativeID());
        message.release();

        return true;
    }

    /**
     * Base hooks for files, polls, member selection and message menus do nothing or return a fixed
     * value; subclasses can override them.
     */
    public boolean preSendFile() {
        return true;
    }

    public void sendFile(Uri uri) {

    }

    public void sendPoll() {

    }

    public void moveToMessageBottom(boolean bForced) {
        mMessageBoxView.scrollMessageToBottom(bForced);
    }

    public boolean popupMemberSelectorWithListener(ITeampelChatMemberSelectorListener listener) {
        return false;
    }

    public void onPrePopupMessageMenu(MobileMessage message, ArrayList<Integer> menuList) {

    }

    public void onExecuteMessageMenuItem(MobileMessage message, int menuID) {

    }

    /**
     * Keyboard events are posted to the chat frame's queue, so the input box reacts on the UI
     * thread after the current layout pass rather than inside onLayoutChange.
     */
    protected void onKeyBoardShown(int keyboardHeight) {
        Utility.OutputDebug("onKeyBoardShown");
        getChatFrame().post(new KeyBoardRunnable(keyboardHeight, 0, KeyBoardRunnable.KEYBOARD_EVENT_SHOWN));
    }

    protected void onKeyBoardHidden(int keyboardHeight) {
        Utility.OutputDebug("onKeyBoardHidden");
        getChatFrame().post(new KeyBoardRunnable(keyboardHeight, 0, KeyBoardRunnable.KEYBOARD_EVENT_HIDDEN));
    }

    protected void onKeyBoardChange(int keyboardHeight, int oldkbheight) {
        Utility.OutputDebug("onKeyBoardChange");
        getChatFrame().post(new KeyBoardRunnable(keyboardHeight, oldkbheight, KeyBoardRunnable.KEYBOARD_EVENT_CHANGE));
    }

    public void setOnActivityResultListener(OnActivityResultListener listener) {
        mOnActivityResultListener = listener;
    }

    /**
     * Passes the result to the registered listener; returns false when none is set.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mOnActivityResultListener != null) {
            return mOnActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    /**
     * Only the map provider dialog is built here; any other id returns null.
     */
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dlg = null;
        switch (id) {
            case GDialogIds.DIALOG_ID_SELECT_MAP_PROVIDER:
                dlg = TeampelMapService.GetSelectProviderDialog(getView().getContext());
                break;
        }
        return dlg;
    }

    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    protected class ChatOnLayoutChangeListener implements View.OnLayoutChangeListener {
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Utility.OutputDebug("ChatOnLayoutChangeListener", "left=" + left +
                    ", top=" + top + ", right=" + right + ", bottom=" + bottom + ", oldLeft=" + oldLeft +
                    ", oldTop=" + oldTop + ", oldRight=" + oldRight + ", oldBottom=" + oldBottom);
            // The constructor values are replaced by getGlobalVisibleRect, so tmpRect holds the
            // frame in window coordinates.
            Rect tmpRect = new Rect(left, top, right, bottom);
            getChatFrame().getGlobalVisibleRect(tmpRect);
            Utility.OutputDebug("ChatOnLayoutChangeListener", "tmpRect=(" + tmpRect.left +
                    "," + tmpRect.top + "," + tmpRect.right + "," + tmpRect.bottom + ")");
            // The first layout becomes the baseline. The last rect gets its own copy so the
            // baseline object is never shared with it.
            if (mFrameRect == null) {
                mFrameRect = tmpRect;
                mLastResizedRect = new Rect(tmpRect);
            } else {
                // A repeated layout with an identical rect does nothing.
                if (!tmpRect.equals(mLastResizedRect)) {
                    // Bottom back at the baseline means the keyboard closed. Its height is the gap
                    // it left: baseline bottom 1800 and last bottom 1000 give 800.
                    if (tmpRect.bottom == mFrameRect.bottom) {
                        Utility.OutputDebug("ChatOnLayoutChangeListener", "onKeyBoardHidden");
                        int keyboardHeight = mFrameRect.bottom - mLastResizedRect.bottom;
                        onKeyBoardHidden(keyboardHeight);
                    } else {
                        // The bottom moved off the baseline. If the last bottom was already above
                        // it, the keyboard was already open, so this is a change. Last 1000 and
                        // now 900 with baseline 1800 give onKeyBoardChange(900, 800); a last
                        // bottom of 1800 gives onKeyBoardShown(800).
                        int keyboardHeight = mFrameRect.bottom - tmpRect.bottom;
                        Utility.OutputDebug("ChatOnLayoutChangeListener", "onKeyBoardShown, KeyboardHeight = " + keyboardHeight);
                        if (mLastResizedRect.bottom != mFrameRect.bottom) {
                            int oldkbheight = mFrameRect.bottom - mLastResizedRect.bottom;
                            onKeyBoardChange(keyboardHeight, oldkbheight);
                        } else {
                            onKeyBoardShown(keyboardHeight);
                        }
                    }
                    mLastResizedRect = tmpRect;
                }
            }
        }
    }

    /**
     * Carries one keyboard event to the UI queue. run sends shown and hidden to the input box and
     * does nothing for a change.
     */
    private class KeyBoardRunnable implements Runnable {
        public static final int KEYBOARD_EVENT_SHOWN = 0;
        public static final int KEYBOARD_EVENT_HIDDEN = 1;
        public static final int KEYBOARD_EVENT_CHANGE = 2;
        private final int mKeyboardHeight;
        private final int mKeyboardOldHeight;
        private final int mEvent;

        public KeyBoardRunnable(int kbheight, int oldkbheight, int event) {
            mKeyboardHeight = kbheight;
            mKeyboardOldHeight = oldkbheight;
            mEvent = event;
        }

        @Override
        public void run() {
            switch (mEvent) {
                case KEYBOARD_EVENT_SHOWN:
                    mInputBoxView.onKeyBoardShown();
                    break;
                case KEYBOARD_EVENT_HIDDEN:
                    mInputBoxView.onKeyBoardHidden();
                    break;
                case KEYBOARD_EVENT_CHANGE:
                    break;
            }
        }
    }

    /**
     * A press on the message list while the input box is active deactivates the box and consumes
     * that touch. Any other touch returns false so the list handles it.
     */
    private class ChatOnTouchMessageBoxListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            boolean touchProcessed = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && mInputBoxView.isActived()) {
                mInputBoxView.deActive();
                touchProcessed = true;
            }
            return touchProcessed;
        }
    }

    /**
     * Returns a native session pointer; quoteURLToSession treats 0 as failure. If the requested
     * session is already active, its screen is found by pointer and, when activeSession is true,
     * every fake activity above it is finished. Otherwise the session is opened by ID.
     */
    public static long openSession(String sessionType, String sessionID, boolean activeSession ) {
        long pSession = 0;
        long pActiveSession = SessionListWrapper.getActiveSession();
        if (pActiveSession != 0) {
            long pOpenSession = SessionListWrapper.getSessionByID(sessionType, sessionID);
            if (pOpenSession == pActiveSession) {
                pSession = pActiveSession;
                ZFakeActivity activity = MainActivity.mInstance.getFakeActivityByClass(pSession);
                if (activeSession) {
                    MainActivity.mInstance.finishFakeActivitiesAbove(activity,true);
                }
                return pSession;
            }
        }

        pSession = SessionListWrapper.openSessionByID(sessionType, sessionID);

        return pSession;
    }
}
