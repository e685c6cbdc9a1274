/*
 * Manages quoting content into another chat; subclasses supply doQuoteTo. perform opens a session
 * chooser on the quoting screen and registers for that screen's restart and destroy. Picking a
 * session stores it as the target, except for the user's own personal chat, and shows an OK/Cancel
 * confirm. OK quotes and releases, while Cancel clears only the target. If the target session is
 * removed, or its user leaves the team, the confirm is dismissed. The static quoteURLToSession
 * sends a URL quote straight to a session.
 */
package com.velvivex.teampel.mobilemessage;

import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.ChooseSessionFakeActivity;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.MobileMessage;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.MobileMessageBox;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.user.TUserWrapper;

public abstract class TeampelQuoteHandler extends ZFakeActivity.FakeActivityEventHandlerBase implements ChooseSessionFakeActivity.ChooseSessionListener {
    protected ChooseSessionFakeActivity mChooseActivity;
    protected ZFakeActivity mQuoteActivity;
    protected TeampelAlertDialog mConfirmAlert;
    protected String mQuoteToSessionType;
    protected String mQuoteToSessionID;

    public TeampelQuoteHandler(ZFakeActivity quoteActivity) {
        mQuoteActivity = quoteActivity;
    }

    public void perform() {
        mChooseActivity = new ChooseSessionFakeActivity() {
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setTitleId(R.string.chat_quote_to);
            }
        };
        mChooseActivity.setListener(this);
        mQuoteActivity.startFakeActivity(mChooseActivity);
        // Registration comes after the chooser starts, and it lets the restart and destroy
        // callbacks below end the quote.
        mQuoteActivity.registerEventHandler(this);
    }

    protected abstract void doQuoteTo();

    /**
     * Clears the target, dismisses any open confirm and detaches the chooser's listener so it can
     * no longer call back. The handler is unregistered even when the other fields are already
     * null.
     */
    public void release() {
        mQuoteToSessionType = null;
        mQuoteToSessionID = null;
        if (mConfirmAlert != null) {
            mConfirmAlert.dismissDialog();
            mConfirmAlert = null;
        }
        if (mChooseActivity != null) {
            mChooseActivity.setListener(null);
            mChooseActivity = null;
        }
        mQuoteActivity.unRegisterEventHandler(this);
    }

    public void onSelectSession(String sessionType, String sesssionID, String sessionTitle) {
        // A personal chat's session ID is parsed as a user ID, so a non-numeric ID throws
        // NumberFormatException. Choosing yourself shows a toast and stores no target.
        if (sessionType.equals("session.personalchat")) {
            int userID = Integer.parseInt(sesssionID);
            if (TUserWrapper.isCurUser(userID)) {
                Toast.makeText(mQuoteActivity.getRealActivity(), R.string.chat_messagebox_err_quote_to_myself, Toast.LENGTH_LONG).show();
                return;
            }
        }
        mQuoteToSessionType = sessionType;
        mQuoteToSessionID = sesssionID;
        showConfirmAlert(sessionTitle);
    }

    /**
     * Ignores removals unless both type and ID match the stored target.
     */
    public void onSessionRemoved(final String sessionType, final String sessionID) {
        if (mQuoteToSessionType == null || !mQuoteToSessionType.equals(sessionType)
                || mQuoteToSessionID == null || !mQuoteToSessionID.equals(sessionID)) {
            return;
        }
        if (mQuoteToSessionType.equals("session.personalchat")) {
            Toast.makeText(mQuoteActivity.getRealActivity(), R.string.chat_messagebox_forward_people_removed, Toast.LENGTH_LONG).show();
        }
        if (mConfirmAlert != null) {
            mConfirmAlert.dismissDialog();
            mConfirmAlert = null;
        }
        mQuoteToSessionType = null;
        mQuoteToSessionID = null;
    }

    /**
     * Applies only to a personal chat target. The peer ID maps to a user ID, and a user no longer
     * in the team is handled as if the session had been removed.
     */
    public void onUserSessionListChanged() {
        if (mQuoteToSessionType == null || !mQuoteToSessionType.equals("session.personalchat")) {
            return;
        }
        int userID = Integer.parseInt(mQuoteToSessionID);
        userID = TUserWrapper.createFromPeerIDNoCreate(userID);
        if (!PeopleWrapper.isUserInTeam(userID)) {
            onSessionRemoved(mQuoteToSessionType, mQuoteToSessionID);
        }
    }

    private void showConfirmAlert(String sessionTitle) {
        mConfirmAlert = new TeampelAlertDialog(mQuoteActivity.getRealActivity(), sessionTitle, GDialogIds.DIALOG_ID_CHAT_QUOTETO_CONFIRM);
        mConfirmAlert.setTitle(R.string.chat_quote_to_confirm);
        mConfirmAlert.setBtnStyle(TeampelAlertDialog.TADIALOG_BTN_OKCancel);
        mConfirmAlert.setOnClickListener(new TeampelAlertDialog.OnAlertBtnClickListener() {
            @Override
            public void onClickOKBtn(int dlgId) {
                // Nulled first so the release below does not call dismissDialog on this alert.
                mConfirmAlert = null;
                doQuoteTo();
                release();
            }
        });
        mConfirmAlert.setOnCancelListener(new TeampelAlertDialog.OnAlertCancelListener() {
            @Override
            public void onCancelListener(int dlgId) {
                // Cancel clears only the target. The chooser listener and event registration stay,
                // so another session can still be picked.
                mConfirmAlert = null;
                mQuoteToSessionType = null;
                mQuoteToSessionID = null;
            }
        });
        mConfirmAlert.showDialog();
    }

    /**
     * Restart or destroy of the quoting screen abandons the quote through release.
     */
    @Override
    public void onFakeActivityRestart(ZFakeActivity fakeActivity) {
        release();
    }

    @Override
    public void onFakeActivityDestroy(ZFakeActivity fakeActivity) {
        release();
    }

    /**
     * Opens the target with activeSession true, which finishes any screens above it if it is
     * already active, and returns silently when the pointer is 0. The message is sent through a
     * wrapper around that session's message box and then released.
     */
    public static void quoteURLToSession(String header, String url, String toSessionType, String toSessionID) {
        long pSession = TeampelChatActivity.openSession(toSessionType, toSessionID, true);
        if (0 == pSession) {
            return;
        }

        MobileMessage message = new MobileMessage();
        message.create();

        message.setFromUser(TUserWrapper.curUser());
        message.addUrlQuote(header, url);
        long pMessageBox = SessionListWrapper.getMessageBox(pSession);
        MobileMessageBox messageBox = new MobileMessageBox(pMessageBox);
        messageBox.sendMessage(message.getNativeID());
        message.release();
    }
}
