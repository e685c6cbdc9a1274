/*
 * Read-only viewer for one received broadcast. Header fields come either from a session pointer,
 * which also deactivates that session, or straight from the caller, and the body is shown in a
 * read-only HTML editor. The body is loaded directly by resetContent once the editor is prepared,
 * or supplied by the onLoadContent event. Image download results reported before the editor is
 * prepared are queued in mImages and replayed in onHtmlEditorPrepared; later ones update the page
 * at once. Tapping a tp/image opens the full-screen viewer when the file is local, and otherwise
 * shows the loading placeholder.
 */
package com.velvivex.teampel.broadcast;

import android.os.Bundle;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelFullImageViewer;
import com.velvivex.teampel.activity.ZeonActivity;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.utility.TeampelHtmlEditor;
import com.velvivex.teampel.utility.TeampelHtmlEditorBase;

import java.util.ArrayList;

public class TeampelBroadcastViewActivity extends TeampelFakeActivity
        implements TeampelHtmlEditorBase.ITeampelHtmlEditorListener, TeampelBroadcastWrapper.IBroadcastEventHandler
{
    private String mSubject;
    private String mSender;
    private String mDateTime;
    private long mBroadcastInfo;

    private TeampelHtmlEditor mContentEdit;
    
    /**
     * Takes subject, sender, date and the native info handle from the session's broadcast data;
     * the handle read from "ptr" is released later in releaseBroadcastInfo.
     */
    public TeampelBroadcastViewActivity(long sessionptr, String broadcastid)
    {
        super();
        
        JniParameter para = TeampelBroadcastWrapper.getBroadcastInfoBySession(sessionptr);

        mSubject = para.getStringValue("subject");
        mSender = para.getStringValue("sender");
        mDateTime = para.getStringValue("datetime");
        mBroadcastInfo = para.getLongValue("ptr");
        mImages = new ArrayList<BroadcastFile>();
        
        SessionListWrapper.deactivateSessionByPtr(sessionptr);
    }
    
    public TeampelBroadcastViewActivity(String subject,  String sender, String dt, long infoptr)
    {
        super();
        
        mSubject = subject;
        mSender = sender;
        mDateTime = dt;
        mBroadcastInfo = infoptr;
        mImages = new ArrayList<BroadcastFile>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.broadcastview);

        enableTitleBar();
        
        showBackButton();
        
        TextView txtSubject = (TextView)getView().findViewById(R.id.broadcast_subject);
        txtSubject.setText(mSubject);
        
        TextView txtSender = (TextView)getView().findViewById(R.id.broadcast_sender);
        txtSender.setText(mSender);
        

        TextView txtDateTime = (TextView)getView().findViewById(R.id.broadcast_datetime);
        txtDateTime.setText(mDateTime);
        
        BridgeWebView webView = (BridgeWebView)findViewById(R.id.broadcast_content);
        mContentEdit = new TeampelHtmlEditor(webView, this);
        mContentEdit.setListener(this);
        mContentEdit.setReadOnly(true);
        
        // Registered before the content load, so the content and image events for this handle
        // reach this screen.
        TeampelBroadcastWrapper.registerBroadcastEventHandler(this);
        
        resetContent();
    }
    
    /**
     * Returns quietly while the editor is not prepared, and onHtmlEditorPrepared calls it again;
     * content is set only when the load reports hascnt 1.
     */
    private void resetContent()
    {
        if (mContentEdit.isPrepared())
        {
            JniParameter info = TeampelBroadcastWrapper.loadBroadcastContent(mBroadcastInfo, false);
            int hascnt = info.getIntValue("hascnt");
            if (hascnt == 1)
            {
                resetContent(info.getStringValue("cnt"));
            }
        }
    }
    
    private void resetContent(String html)
    {
        mContentEdit.setHtml(html);
    }    
    
    @Override
    public boolean onBackPressed()
    {
        // Back first closes an open full-image viewer and consumes the press; the default back
        // handling runs only when no viewer is showing.
        if (TeampelFullImageViewer.isShowing())
        {
            TeampelFullImageViewer.hideImageViewer(true);
        }
        else
        {
            return super.onBackPressed();
        }
        
        return true;
    }
    
    protected void releaseBroadcastInfo()
    {
        // The positive-handle guard and the reset to 0 let both onDestroy and onFakePreLogout call
        // this without releasing twice.
        if (mBroadcastInfo > 0)
        {
            TeampelBroadcastWrapper.releaseBroadcastInfo(mBroadcastInfo);
            mBroadcastInfo = 0;
        }
    }
    
    @Override
    public void onDestroy()
    {
        // Any open full-image viewer is hidden before the handler is removed and the handle
        // released.
        TeampelFullImageViewer.hideImageViewer(false); 
        
        TeampelBroadcastWrapper.unregisterBroadcastEventHandler(this);
        releaseBroadcastInfo();
        
        super.onDestroy();
    }
    
    @Override
    public void onFakePreLogout()
    {
        TeampelFullImageViewer.hideImageViewer(false);
        
        TeampelBroadcastWrapper.unregisterBroadcastEventHandler(this);
        releaseBroadcastInfo();
    }
    
    /**
     * Points images matching md5 at the downloaded file, or at the platform's load-failed image
     * when hasimg is false; needreload also reloads the editor afterwards.
     */
    protected void onImageDownloaded(String md5, String path, boolean hasimg, boolean needreload)
    {
        if (hasimg)
        {
            mContentEdit.changeImages(md5, path, null);
        }
        else
        {
            String defSrc = PlatformBridge.getHtmlEditorLoadFailedImagePath();
            mContentEdit.changeImages(md5, defSrc, null);
        }
        
        if (needreload)
        {
            mContentEdit.reload();
        }
    } 
    
    /**
     * Download result held until the editor is prepared; an empty md5 marks an entry as already
     * applied.
     */
    class BroadcastFile
    {
        String md5;
        String path;
        boolean hasimg;
        
        BroadcastFile(String md5, String path, boolean hasimg)
        {
            this.md5 = md5;
            this.path = path;
            this.hasimg = hasimg;
        }
    }
    ArrayList<BroadcastFile> mImages = null;
    
    @Override
    public void onHtmlEditorPrepared()
    {
        resetContent();
        
        // Apply images that finished downloading before the editor was ready
        for (int i = 0; i < mImages.size(); i++)
        {
            BroadcastFile file = mImages.get(i);
            // Entries with an empty md5 are skipped. Each applied entry is emptied, and the whole
            // list is cleared afterwards.
            if (file.md5.length() > 0)
            {
                onImageDownloaded(file.md5, file.path, file.hasimg, true);
                file.md5 = "";
            }
        }
        
        mImages.clear();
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
            // The returned info reports through hasimg whether the image file is already
            // available, and through path where it is.
            JniParameter info = TeampelBroadcastWrapper.downloadImage(mBroadcastInfo, md5);
            
            if (info.getIntValue("hasimg") == 1)
            {
                // If a viewer is already showing, the tap is consumed without opening a second
                // one.
                if (!TeampelFullImageViewer.isShowing())
                {
                    TeampelFullImageViewer imageviewer = 
                            TeampelFullImageViewer.getImageViewer(getRealActivity());
                    imageviewer.setImageByPath(info.getStringValue("path"));
                    imageviewer.setNeedResetImageViewer(true);
                    // The viewer opens from a 32 by 32 box centred on the screen; on a 1080 by
                    // 1920 screen that box is at left 524, top 944.
                    imageviewer.show((ZeonActivity.mScreenWdith - 32) / 2,
                            (ZeonActivity.mScreenHeight - 32) / 2,
                            32, 32);
                }
                
                return;
            }
            else
            {
                // The file is not available yet, so the image is swapped for the loading
                // placeholder; a later download result replaces it through
                // onBroadcastImageDownloaded.
                String path = PlatformBridge.getHtmlEditorLoadingImagePath();
                mContentEdit.changeImages(md5, path, null);
            }
            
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
    }
    
    @Override
    public void onHtmlClickContent()
    {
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
        String md5 = para.getStringValue("md5");
        String path = para.getStringValue("path");
        boolean hasimg = false;

        // hasimg becomes true only for an int value of exactly 1.
        if (para.getIntValue("hasimg") == 1)
        {
            hasimg = true;
        }
        
        // Before the editor is prepared, the result is queued rather than applied;
        // onHtmlEditorPrepared replays it.
        if (!mContentEdit.isPrepared())
        {
            mImages.add(new BroadcastFile(md5, path, hasimg));
        }
        else
        {
            onImageDownloaded(md5, path, hasimg, true);
        }
    }
    
    @Override
    public void onLoadContent(JniParameter para)
    {
        resetContent(para.getStringValue("cnt"));
    }

    @Override
    public void onBroadcastOpResponse(int op, int result, JniParameter para)
    {
    }    
}
