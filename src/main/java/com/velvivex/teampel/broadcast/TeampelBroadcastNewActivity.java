/*
 * Editing screen for a broadcast draft held by a native handle. It fills the subject, recipient
 * count and HTML body from the broadcast wrapper, lets the user pick recipients, and on back or
 * send writes the subject and body back through saveBroadcastInfo. The body arrives on one of two
 * paths: a direct load in resetContent once the web editor is prepared, or the onLoadContent
 * event. Whichever path fills the editor first also unlocks the back and send buttons. Saving is
 * asynchronous: the HTML is read in a callback, then validated and sent only for the send button,
 * and the screen finishes afterwards.
 */
package com.velvivex.teampel.broadcast;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.velvivex.teampel.ContainsEmojiTextWatcher;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.utility.TeampelHtmlEditorBase;
import com.velvivex.teampel.utility.TeampelXWalkHtmlEditor;

import java.util.ArrayList;

public class TeampelBroadcastNewActivity extends TeampelFakeActivity
        implements TeampelHtmlEditorBase.ITeampelHtmlEditorListener, TeampelBroadcastWrapper.IBroadcastEventHandler
{
    /**
     * Native broadcast handle given by the caller; a value above zero means it is still held and
     * must be released, and it is set to 0 once released.
     */
    private long mBdInfo;
    /**
     * Forwarded unchanged to every saveBroadcastInfo call.
     */
    private boolean mInsert;
    /**
     * Becomes true only in resetContent(String); until then the back key uses the default handling
     * instead of saving.
     */
    private boolean mContentLoaded;

    public TeampelBroadcastNewActivity(long info, boolean insert)
    {
        super();
        mBdInfo = info;
        mInsert = insert;
        mContentLoaded = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.broadcastnew);
        
        enableTitleBar();
        
        showBackButton();
        showCustomButton(R.string.broadcast_send);

        setTitleId(R.string.broadcast_title_new);
        
        // Buttons stay disabled until the content has been loaded
        mBtnBack.setEnabled(false);
        mBtnCustom.setEnabled(false);
        
        mSubjectEdit = (EditText)findViewById(R.id.bdnew_subject);
        mRecpiLabel = (TextView)findViewById(R.id.recpi_count);
        BridgeWebView webView = (BridgeWebView)findViewById(R.id.broadcast_webview);
        mContentEdit = new TeampelXWalkHtmlEditor(webView, this);
        mContentEdit.setListener(this);
        
        mSubjectEdit.setHint(R.string.broadcast_subject_tip);
        mSubjectEdit.addTextChangedListener(new SubjectTextWatcher(mSubjectEdit));
        
        // The recipient count is shown as a plain decimal; the recipient selection screen rewrites
        // this same label after it saves.
        mRecpiLabel.setText(String.format("%d", TeampelBroadcastWrapper.getBroadcastUsers(mBdInfo)));

        JniParameter para = TeampelBroadcastWrapper.getBroadcastInfo2(mBdInfo);

        mSubjectEdit.setText(para.getStringValue("subject"));
        
        // Registered before the content load, so that when the body is not yet available the later
        // onLoadContent event reaches this screen.
        TeampelBroadcastWrapper.registerBroadcastEventHandler(this);
        
        // Does nothing while the web editor is not prepared; onHtmlEditorPrepared repeats the
        // call.
        resetContent();
        
        View selectRecp = findViewById(R.id.recpi_row);
        selectRecp.setOnClickListener(new OnOneClickListener()
        {
            @Override
            public void onOneClick(View v)
            {
                // The recipient list is rebuilt from the native handle on each click, so the
                // selection screen starts from what is stored in the draft, not from a cached
                // list.
                ArrayList<TeampelUser> users = new ArrayList<TeampelUser>();
                int count = TeampelBroadcastWrapper.getBroadcastUsers(mBdInfo);
                for (int i = 0; i < count; i++)
                {
                    users.add(TUserWrapper.userFromPeerID(TeampelBroadcastWrapper.getBroadcastUser(mBdInfo, i)));
                }
                
                // The label is handed over so the selection screen can refresh the count itself
                // when it saves.
                startFakeActivity(new TeampelBroadcastSelectRecpActivity(mBdInfo, users, mRecpiLabel));
            }
        });
    }
    
    @Override
    public Dialog onCreateDialog(int id, final Bundle args)
    {
        Dialog dlg = null;
        // Only id 1031 is handled, which is the id given to each alert built in checkInfo; any
        // other id yields null.
        switch (id)
        {
        case 1031:
            dlg = mErrAlert.onCreateDialog(id, args);
            break;
        }

        return dlg;
    }
    
    /**
     * Keeps the last alert built by checkInfo so that onCreateDialog can delegate to it; it is
     * replaced on each failure.
     */
    private TeampelAlertDialog mErrAlert = null;
    /**
     * Returns true when sending may go ahead. The authority check with code 4 runs first. After
     * that, the checkBroadcastInfo codes map to alerts: 1 empty subject, 2 no recipients, 3 empty
     * content, 4 content over the limit; any other code passes.
     */
    public boolean checkInfo()
    {
        if (!TUserWrapper.checkUserAuthority(4))
        {
            mErrAlert = new TeampelAlertDialog
                    (getRealActivity(), R.string.broadcast_cannot_sendbroadcast, 1031);
            mErrAlert.showDialog();
            return false;
        }

        int error = TeampelBroadcastWrapper.checkBroadcastInfo(mBdInfo);
        if (1 == error)
        {
            mErrAlert = new TeampelAlertDialog
                    (getRealActivity(), R.string.broadcast_subject_cannotempty, 1031);
            mErrAlert.showDialog();

            return false;
        }
        else if (2 == error)
        {
            mErrAlert = new TeampelAlertDialog
                    (getRealActivity(), R.string.broadcast_recipients_cannotempty, 1031);
            mErrAlert.showDialog();

            return false;
        }
        else if (3 == error)
        {
            mErrAlert = new TeampelAlertDialog
                    (getRealActivity(), R.string.broadcast_content_cannotempty, 1031);
            mErrAlert.showDialog();
            
            return false;
        }
        else if (4 == error)
        {
            mErrAlert = new TeampelAlertDialog
                    (getRealActivity(), R.string.broadcast_content_overlimit, 1031);
            mErrAlert.showDialog();

            return false;
        }
        else
        {
            return true;
        }
    }
    
    private boolean mSubjectChanged;
    private boolean mContentChanged;
    private String mSubject;
    /**
     * Only a subject edited since the screen opened is re-read from the field, and it is trimmed,
     * so "  Hi " is stored as "Hi". The draft is saved before the send checks run, so a failed
     * check keeps the edits in the draft but leaves the screen open.
     */
    public void saveInfo(final boolean need_send)
    {
        if (mSubjectChanged)
        {
            mSubject = mSubjectEdit.getText().toString().trim();
        }
        
        // The HTML comes back through a callback, so every later step runs inside it rather than
        // after getHtml returns.
        mContentEdit.getHtml(new TeampelHtmlEditorBase.ITeampelHtmlEditorGetHtmlCallback()
        {
            
            @Override
            public void onGetHtml(String html)
            {
                JniParameter para = new JniParameter();
                para.setStringValue("subject", mSubject);
                para.setStringValue("cnt", html);
                        
                TeampelBroadcastWrapper.saveBroadcastInfo(mBdInfo, mInsert, para);
                
                if (need_send)
                {
                    // On a failed check or with no network the callback returns before finish, so
                    // the user stays on the editor; checkInfo has already shown its own alert.
                    if (!checkInfo() 
                            || !TeampelNetState.isNetConnectedEx(getRealActivity()))
                    {
                        return;
                    }
                    
                    TeampelBroadcastWrapper.sendBroadcastInfo(mBdInfo);
                }
                finish();
                
            }
        });

    }
    private EditText mSubjectEdit;
    private TextView mRecpiLabel;
    private TeampelXWalkHtmlEditor mContentEdit;
    
    /**
     * The positive-handle guard and the reset to 0 let both onFakePreLogout and onDestroy call
     * this without releasing the handle twice.
     */
    protected void releaseBroadcastInfo()
    {
        if (mBdInfo > 0)
        {
            TeampelBroadcastWrapper.releaseBroadcastInfo(mBdInfo);
            mBdInfo = 0;
        }

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Unregistered before the handle is released, so no broadcast event reaches this screen
        // after release.
        TeampelBroadcastWrapper.unregisterBroadcastEventHandler(this);
        
        releaseBroadcastInfo();
        
        mContentEdit.setListener(null);
        super.onDestroy();
    }

    @Override
    public void onFakePreLogout()
    {
        TeampelBroadcastWrapper.unregisterBroadcastEventHandler(this);
        
        releaseBroadcastInfo();
    }
    
    @Override
    public boolean onBackPressed()
    {
        // Before the content loads, back falls through to the default handling. After that, it
        // saves without sending and the save callback finishes the screen, so the press is
        // reported as handled.
        if (mContentLoaded)
        {
            saveInfo(false);
            return true;
        }
        else
        {
            return super.onBackPressed();
        }
    }
    
    @Override
    protected void onCustomClicked()
    {
        saveInfo(true);
    }
    
    /**
     * Marks the subject as edited so that saveInfo re-reads the field.
     */
    private class SubjectTextWatcher extends ContainsEmojiTextWatcher
    {
        public SubjectTextWatcher(EditText edit)
        {
            super(edit);
        }

        @Override
        public void afterContainsEmojiTextChanged(Editable s)
        {
            mSubjectChanged = true;
        }
    }
    
    @Override
    public void onHtmlEditorPrepared()
    {
        resetContent();
    }

    @Override
    public void onHtmlEditorClickImage(String md5, String url, String alt)
    {
        if (alt.equals("tp/emotion"))
        {
            return;
        }
        
        if (alt.equals("tp/image"))
        {
        }
    }

    @Override
    public boolean onHtmlEditorClickHyperlink(String href)
    {
        return false;
    }

    @Override
    public void onHtmlContentChanged(String reason)
    {
        // Pure UI events do not modify the content
        if (reason != null && 
                (reason.equals("mouseup")
                        || reason.equals("focus")
                        || reason.equals("blur")
                        || reason.equals("contextmenu")))
            return;

        // Any other reason, including a null one, counts as an edit.
        mContentChanged = true;
    }

    @Override
    public void onHtmlClickContent()
    {
    }  

    /**
     * Loads the body directly only when the editor is prepared and the result reports hascnt 1;
     * otherwise nothing happens here, and the body can still arrive through onLoadContent.
     */
    private void resetContent()
    {
        if (mContentEdit.isPrepared())
        {
            JniParameter info = TeampelBroadcastWrapper.loadBroadcastContent(mBdInfo, false);
            int hascnt = info.getIntValue("hascnt");
            if (hascnt == 1)
            {
                resetContent(info.getStringValue("cnt"));
            }
        }
    }
    
    /**
     * Shared end point of both load paths: it fills the editor and only then enables back and send
     * and sets mContentLoaded, so saving on back or send only happens after the editor has been
     * filled.
     */
    private void resetContent(String html)
    {
        mContentEdit.setHtml(html);
        
        mBtnBack.setEnabled(true);
        mBtnCustom.setEnabled(true);
        mContentLoaded = true;
    }

    @Override
    public void onBroadcastsChanged(boolean more)
    {
    }

    @Override
    public void onBroadcastImageDownloading(JniParameter para)
    {
    }

    @Override
    public void onBroadcastImageDownloaded(JniParameter para)
    {
    }
    
    @Override
    public void onLoadContent(JniParameter para)
    {
        // Event path for the body; like the direct load, it goes through resetContent(String) and
        // so also unlocks the buttons.
        resetContent(para.getStringValue("cnt"));
    }

    @Override
    public void onBroadcastOpResponse(int op, int result, JniParameter para)
    {
    }
 }
