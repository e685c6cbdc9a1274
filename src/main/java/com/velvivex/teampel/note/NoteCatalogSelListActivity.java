/*
 * A screen for picking a note catalog. It holds a reference-counted note manager, builds a
 * NoteCatalogSelListItems over it in onCreate, and in onDestroy detaches the items and releases
 * the manager. The caller learns the choice through an INoteCatalogSelEventHandler given to
 * setEventHandler, and backing out reports null.
 */
package com.velvivex.teampel.note;

import android.os.Bundle;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteCatalog;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteManager;
import com.velvivex.teampel.user.TUserWrapper;

public class NoteCatalogSelListActivity extends TeampelFakeActivity {
    
    private NoteCatalogSelListItems mItems;
    private TeampelNoteManager mNoteMgr;
    private INoteCatalogSelEventHandler mEventHandler;

    /**
     * Gets the note manager for the current user's peer id; the addRef here is balanced by the
     * release in onDestroy.
     */
    public NoteCatalogSelListActivity() {
        super();
        long noteMgrNative = TeampelNoteWrapper.getNoteManager(1,
            TUserWrapper.getCurrentUser().getPeerId());
        mNoteMgr = new TeampelNoteManager(noteMgrNative);
        mNoteMgr.addRef();
    }
    
    public NoteCatalogSelListActivity(TeampelNoteWrapper.TeampelNoteManager noteMgr) {
        super();
        mNoteMgr = noteMgr;
        // Takes its own reference so the caller's manager stays valid until onDestroy releases it.
        mNoteMgr.addRef();
    }
    
    public void setEventHandler(INoteCatalogSelEventHandler eventHandler){
        mEventHandler=eventHandler;
    }
    
    public INoteCatalogSelEventHandler getEventHandler(){
        return mEventHandler;
    }
     
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        enableTitleBar();
        showBackButton();
        setTitleId(R.string.leftmenu_item_personnote);
        mItems = new NoteCatalogSelListItems(mNoteMgr);
        mItems.onActivityCreate(this);
    }
    
    @Override
    public void onDestroy(){
        mItems.onActivityDestroy(this);
        mNoteMgr.release();
        mNoteMgr=null;
        super.onDestroy();
    }
    
    @Override
    public boolean onBackPressed() {
        // The handler must be set before back is pressed; null tells it that no catalog was
        // chosen.
        mEventHandler.onSelectCatalog(null);
        return super.onBackPressed();
    }
    
    interface INoteCatalogSelEventHandler
    {
        boolean isCatalogSelectable(TeampelNoteCatalog catalog);
        void onSelectCatalog(TeampelNoteCatalog catalog);
    }
}
