/*
 * Backs a note list screen: it holds the folders and notes of one note catalog as list items,
 * keeps them sorted and optionally filtered, and keeps them current as note-manager events and
 * project messages arrive. The static factories resolve a catalog from a project ID.
 * onActivityCreate binds to a NoteListActivity, takes references on the catalog and manager,
 * registers for events and starts a database load or catalog query. Most callbacks then run
 * loadNoteCatalogList, filter and refreshListView in that order, and onActivityDestroy undoes the
 * binding. Long presses open menu fragments whose choices delete, move through MoveNoteHandler or
 * quote through QuoteNoteHandler, and a pending note ID is retried after each load or query
 * result.
 */
package com.velvivex.teampel.note;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneClickListener.OnClickListenerHandler;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFolderSelector;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.mobilemessage.TeampelQuoteHandler;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNote;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteCatalog;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteManager;
import com.velvivex.teampel.project.ProjectListData;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.utility.TeampelUtility;
import com.velvivex.teampel.utility.TeampelUtility.TeampelListItem;
import com.velvivex.teampel.utility.TeampelUtility.TeampelListItemsBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * List model for one catalog, fed by the note manager's event callbacks and by pull-to-refresh.
 * Items are NoteListItem objects (view type 0) and, for project notes only, CatalogListItem
 * objects (view type 1). Between onActivityCreate and onActivityDestroy, mActivity is set and the
 * catalog and manager each hold one extra reference taken by this class.
 */
public class NoteListItems extends TeampelListItemsBase<NoteListItems.NoteListItemBase>
    implements TeampelNoteWrapper.ITeampelNoteManagerEventHandler,
    SwipeRefreshLayout.OnRefreshListener
{
    public NoteListItems(TeampelNoteCatalog catalog)
    {
        // The constructor stores the catalog without taking a reference; onActivityCreate calls
        // addRef on it and onActivityDestroy releases it, so the two must run as a pair.
        mCatalog = catalog;
        // The manager wrapper is built from the catalog's own manager handle, so both always refer
        // to the same manager; onActivityCreate rebuilds this wrapper again from the same handle.
        mNoteMgr = new TeampelNoteManager(mCatalog.getManager());
    }

    static NoteListItems itemsWithProjectID(int projectid)
    {
        // Asks the wrapper for the manager whose first argument is 2 and whose second is the
        // project ID, then lists that manager's root catalog.
        long noteMgr = TeampelNoteWrapper.getNoteManager(2, projectid);
        TeampelNoteManager notemgr = new TeampelNoteManager(noteMgr);
        long root = notemgr.getRootCatalog();
        TeampelNoteCatalog catalog = new TeampelNoteCatalog(root);
        return new NoteListItems(catalog);
    }

    static NoteListItems itemsWithID(int projectid, int catalogid)
    {
        NoteListItems res;
        // Opens the catalog with the given ID if it can be found under the project's root; if not,
        // it opens the root itself, so the caller always gets a usable list.
        long noteMgr = TeampelNoteWrapper.getNoteManager(2, projectid);
        TeampelNoteManager notemgr = new TeampelNoteManager(noteMgr);
        long root = notemgr.getRootCatalog();
        // The root's value is compared directly with the requested ID; on a match the root is used
        // without any lookup.
        if (root == catalogid)
        {
            TeampelNoteCatalog catalog = new TeampelNoteCatalog(root);
            res = new NoteListItems(catalog);
        }
        else
        {
            TeampelNoteCatalog catalog = new TeampelNoteCatalog(root);
            // The lookup starts at the root and passes true as its second argument; a result of 0
            // means no catalog was found.
            long newcatalog = catalog.getCatalogByID(catalogid, true);
            if (0 != newcatalog)
            {
                TeampelNoteCatalog catalog1 = new TeampelNoteCatalog(newcatalog);
                res = new NoteListItems(catalog1);
            }
            else
            {
                // Fallback when the lookup returns 0: the list opens on the root rather than
                // failing, so a folder that is gone lands the user at the top level.
                TeampelNoteCatalog catalog1 = new TeampelNoteCatalog(root);
                res = new NoteListItems(catalog1);
            }
        }
        return res;
    }

	public TeampelNoteManager getNoteMgr()
    {
        return mNoteMgr;
    }

    public TeampelNoteCatalog getCatalog()
    {
        return mCatalog;
    }

    public void viewNote(int noteid)
    {
        // The ID is stored before any early return, so a request made while the activity is
        // missing or the database is still loading is kept. The load and query callbacks then call
        // viewNote(mViewNoteID) again to retry it.
        mViewNoteID = noteid;
        if (0 == noteid)
            return;
        if (null == mActivity)
            return;
        if (!mNoteMgr.isLoadedFromDB())
            return;
        TeampelNote note = getViewNote();
        // The note is not in this catalog. While a sync is running the ID is kept, because a later
        // result may still bring the note in; only when no sync is running is the user alerted and
        // the request dropped.
        if (null == note)
        {
            if (!mNoteMgr.isSyncing())
            {
                TeampelAlertDialog alert = new TeampelAlertDialog(mActivity.getRealActivity(), R.string.note_projectmessage_view_deleted, GDialogIds.DIALOG_ID_NOTE_VIEW_DELETED);
                mActivity.getGlobal().mAlert = alert;
                alert.showDialog();
                mViewNoteID = 0;
            }
            return;
        }

        viewNote(note, true);
    }

    public void viewNote(TeampelNote note, boolean readonly)
    {
        // Opens the note in the editor, pushed as a fake activity on the real activity, and then
        // clears the pending ID so later callbacks do not open the same note a second time.
        NoteEditorActivity editor = new NoteEditorActivity(note, readonly);
        editor.setGlobal(mActivity.getGlobal());
        ZRealActivity zreal = mActivity.getRealActivity();
        zreal.startFakeActivity(editor);
        mViewNoteID = 0;
    }

    public TeampelNote getViewNote()
    {
        if (0 != mViewNoteID)
        {
            TeampelNote note;
            // The lookup is limited to the current catalog and passes true as its second argument;
            // a returned handle of 0 means no such note, and null is returned in that case.
            long vnative = mCatalog.getNoteByID(mViewNoteID, true);
            if (0 != vnative)
                note = new TeampelNote(vnative);
            else
                note = null;
            return note;
        }
        return null;
    }

    public void viewCatalog(TeampelNoteCatalog catalog)
    {
        // Opens a nested list for a child folder. It shares this screen's global object and starts
        // through the static MainActivity instance rather than through mActivity.
        NoteListActivity listActivity = new NoteListActivity(catalog);
        listActivity.setGlobal(mActivity.getGlobal());
        MainActivity.mInstance.startFakeActivity(listActivity);
    }

    public void onActivityCreate(NoteListActivity activity)
    {
        // Both the full and the filtered adapter are given two view types, one per value that the
        // items return from getItemViewType (0 for notes, 1 for folders), before the base class
        // setup runs.
        mAdapter.mTypeCount = 2;
        mFilteredAdapter.mTypeCount = 2;
        super.onActivityCreate(activity);

        mActivity = activity;
        // The title is set right away from the catalog; several callbacks below set it again when
        // counts or names change.
        mActivity.updateNoteListTitle();

        mListView.setDivider(null);
        mListView.setDividerHeight(0);

        // The swipe layout reports back to onRefresh. Its spinner is turned off by the callbacks
        // once the manager is no longer syncing.
        mRefreshLayout = (SwipeRefreshLayout)activity.findViewById(R.id.activity_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.message_loading_progress_color_1,
            R.color.message_loading_progress_color_2, R.color.message_loading_progress_color_3,
            R.color.message_loading_progress_color_4);
        mRefreshLayout.setOnRefreshListener(this);

        // Takes the references that onActivityDestroy later releases, and registers this object so
        // that the manager's events reach the callbacks below.
        mNoteMgr = new TeampelNoteManager(mCatalog.getManager());
        mCatalog.addRef();
        mNoteMgr.addRef();
        mNoteMgr.registerEventHandler(this);
        // Sync state 0 starts a database load whose end arrives in onLoadedFromDB; state 1 does
        // nothing here; any other state already has data, so the list is built at once.
        if (0 == mNoteMgr.getSyncState())
        {
            mNoteMgr.loadFromDB();
            TeampelNetState.isNetConnectedEx(mListView.getContext());
        }
        else if (1 == mNoteMgr.getSyncState())
        {

        }
        else
            loadNoteCatalogList();

        // For sync states 3 and 5, when no sync is running, a catalog-list query is started; its
        // result comes back through onQueryCatalogListResult.
        if (!mNoteMgr.isSyncing() &&
            (3 == mNoteMgr.getSyncState() ||
            5 == mNoteMgr.getSyncState()))
            mNoteMgr.queryCatalogList();
        // Shows the spinner if a sync is running now, whether it was started above or earlier, so
        // the user sees that data is still on its way.
        if (mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(true);
        // Retries any note that was requested before the activity existed.
        viewNote(mViewNoteID);
    }

    public void onSearchActivityCreate(NoteListSearchActivity activity)
    {
        super.onSearchActivityCreate(activity);

        // Drops the dividers on the search results list as well, so both lists look the same.
        mFilteredListView.setDivider(null);
        mFilteredListView.setDividerHeight(0);
    }

    public void onActivityDestroy(NoteListActivity activity)
    {
        // Undoes onActivityCreate in reverse: listeners are detached, the references on catalog
        // and manager are released and the event handler is unregistered.
        super.onActivityDestroy(activity);

        mRefreshLayout.setOnRefreshListener(null);

        mCatalog.release();
        mNoteMgr.unRegisterEventHandler(this);
        mNoteMgr.release();

        if (null != mNoteMenu)
        {
            // A menu that the activity's teardown already removed has no manager to leave.
            if (mNoteMenu.getFragmentManager() != null)
                mNoteMenu.dismiss();
            mNoteMenu = null;
        }
        if (null != mFolderMenu)
        {
            // A menu that the activity's teardown already removed has no manager to leave.
            if (mFolderMenu.getFragmentManager() != null)
                mFolderMenu.dismiss();
            mFolderMenu = null;
        }
        // A move that is still in progress is released; its release clears mMoveNoteHandler when
        // it is still the current handler.
        if (null != mMoveNoteHandler)
            mMoveNoteHandler.release();
        // With mActivity null, viewNote(int) only records the ID and returns, so callbacks that
        // arrive late cannot open a screen on an activity that is gone.
        mActivity = null;
    }

    @Override
    public void onRefresh()
    {
        // Starts a catalog query only when no sync is running. If the query did not start a sync,
        // no result callback will turn the spinner off, so it is stopped here at once.
        if (!mNoteMgr.isSyncing())
        {
            mNoteMgr.queryCatalogList();
            if (!mNoteMgr.isSyncing())
                mRefreshLayout.setRefreshing(false);
        }

        TeampelNetState.isNetConnectedEx(mListView.getContext());
    }

    @Override
    public void onBeginLoadFromDB()
    {

    }

    @Override
    public void onLoadedFromDB()
    {
        // The database has finished loading: the list is rebuilt, filtered and redrawn in that
        // order, because filter reads mItems and refreshListView draws the filtered result.
        loadNoteCatalogList();
        filter();
        refreshListView();
        // The title is only refreshed on the root of a project's notes, the one place where these
        // callbacks update it after a reload.
        if (mCatalog.isRoot() && mCatalog.isProjectNote())
            mActivity.updateNoteListTitle();
        // This spinner check recurs in the callbacks below: the spinner stops only when a sync is
        // no longer running, so it stays on between the steps of a multi-step sync.
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(false);
        viewNote(mViewNoteID);
    }

    @Override
    public void onQueryCatalogList(int cmdno)
    {

    }

    @Override
    public void onQueryNoteList(int cmdno)
    {

    }

    @Override
    public void onQueryCatalogListResult(int cmdno, int err)
    {
        // On success the list is reloaded. When the current catalog's state is 2, the pending note
        // is dropped and the method returns before the spinner check and the note retry.
        if (0 == err)
        {
            // Personal (non-project) catalogs refresh their title on every successful query
            // result.
            if (!mCatalog.isProjectNote())
                mActivity.updateNoteListTitle();
            loadNoteCatalogList();
            filter();
            refreshListView();
            if (2 == mCatalog.getState())
            {
                mViewNoteID = 0;
                return;
            }
        }
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(false);
        viewNote(mViewNoteID);
    }

    @Override
    public void onQueryNoteListResult(int cmdno, int err, boolean changed)
    {
        // The list is rebuilt whatever the error code, so a failed query still shows what is
        // stored locally.
        loadNoteCatalogList();
        filter();
        refreshListView();
        if (mCatalog.isRoot() && mCatalog.isProjectNote())
            mActivity.updateNoteListTitle();
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(false);
        viewNote(mViewNoteID);
    }

    @Override
    public void onSaveNoteToDB(long note, boolean create)
    {
        // The handle of the note's catalog decides whether the change belongs to this list or to
        // one of its child folders.
        long catalog = TeampelNote.nGetCatalog(note);
        if (create)
        {
            // A new note in this catalog is added as one item and the list is sorted again, which
            // costs less than a full reload. Because of the sort order, the new note goes to the
            // top of the notes if it has the newest modify time.
            if (mCatalog.getNative() == catalog)
            {
                mItems.add(new NoteListItem(note));
                sortItems();
                filter();
                refreshListView();
            }
            else
            {
                TeampelNoteCatalog tmpcatalog = new TeampelNoteCatalog(catalog);
                long parent = tmpcatalog.getParent();
                // A new note in a child folder only changes that folder's counts in its summary
                // line, so a redraw is enough.
                if (mCatalog.getNative() == parent)
                    refreshListView();
            }
            if (mCatalog.isRoot() && mCatalog.isProjectNote())
                mActivity.updateNoteListTitle();
        }
        else
        {
            TeampelNote tmpnote = new TeampelNote(note);
            // If the saved note has its catalog field marked as changed, it may have moved into or
            // out of this list, so the list is rebuilt. Otherwise, a note in this catalog is only
            // sorted again, since its modify time may have changed.
            if ((tmpnote.getChangedFields() & TeampelNoteWrapper.GoNoteField_Catalog) > 0)
            {
                loadNoteCatalogList();
                filter();
                refreshListView();
            }
            else if (mCatalog.getNative() == catalog)
            {
                sortItems();
                filter();
                refreshListView();
            }
        }
    }

    @Override
    public void onUploadNote(long note, int cmdno, boolean create, int fields)
    {
        // An upload has begun; the status update shows the progress bar on the note's row in both
        // the full and the filtered list.
        updateStatusForNote(note);
    }

    @Override
    public void onDeleteNote(long note, int cmdno)
    {
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(false);

        long catalog = TeampelNote.nGetCatalog(note);
        // A note deleted from this catalog requires a rebuild, while one deleted from a child
        // folder only changes that folder's counts, so a redraw is enough.
        if (mCatalog.getNative() == catalog)
        {
            loadNoteCatalogList();
            filter();
            refreshListView();
        }
        else
        {
            TeampelNoteCatalog tmpcatalog = new TeampelNoteCatalog(catalog);
            long parent = tmpcatalog.getParent();
            if (mCatalog.getNative() == parent)
                refreshListView();
        }
        if (mCatalog.isRoot() && mCatalog.isProjectNote())
            mActivity.updateNoteListTitle();
    }

    @Override
    public void onUploadNoteResult(long note, int cmdno, boolean create, int err, int fields)
    {
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(false);

        // Both the note's catalog and that catalog's parent are looked up, so the result can be
        // matched against this list or against one of its child folders.
        long catalog = TeampelNote.nGetCatalog(note);
        long parent = TeampelNoteCatalog.nGetParent(catalog);
        if (mCatalog.getNative() == catalog)
        {
            // The server reported the catalog missing. When the current catalog's state is 2, only
            // the pending note is dropped; otherwise the list is rebuilt and the title updated.
            if (TeampelNoteWrapper.ERR_Note_Res_CatalogNotExist == err)
            {
                if (2 == mCatalog.getState())
                    mViewNoteID = 0;
                else
                {
                    loadNoteCatalogList();
                    filter();
                    refreshListView();
                    if (mCatalog.isRoot() && mCatalog.isProjectNote())
                        mActivity.updateNoteListTitle();
                }
            }
            else if (TeampelNoteWrapper.ERR_Note_Res_NoteNotExist == err)
            {
                loadNoteCatalogList();
                filter();
                refreshListView();
                if (mCatalog.isRoot() && mCatalog.isProjectNote())
                    mActivity.updateNoteListTitle();
            }
            else
                updateStatusForNote(note);
        }
        else
        {
            // This checks that fields equals exactly the catalog-field value, not a bit test; a
            // result whose fields include other bits as well falls through to the parent check
            // below.
            if (TeampelNoteWrapper.GoNoteField_Catalog == fields)
            {
                loadNoteCatalogList();
                filter();
                refreshListView();
            }
            else if (parent == mCatalog.getNative())
            {
                if (TeampelNoteWrapper.ERR_Note_Res_CatalogNotExist == err)
                {
                    loadNoteCatalogList();
                    filter();
                    refreshListView();
                }
                else if (TeampelNoteWrapper.ERR_Note_Res_NoteNotExist == err)
                {
                    refreshListView();
                    if (mCatalog.isRoot() && mCatalog.isProjectNote())
                        mActivity.updateNoteListTitle();
                }
            }
        }
        // Retried here so that a note requested during the upload opens once the list is current
        // again.
        viewNote(mViewNoteID);
    }

    @Override
    public void onDeleteNoteResult(long note, int cmdno, int err)
    {

    }

    @Override
    public void onQueryNote(long note, int cmdno, int fields)
    {

    }

    @Override
    public void onQueryNoteResult(long note, int cmdno, int fields, int err)
    {
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(false);

        loadNoteCatalogList();
        filter();
        refreshListView();

        if (TeampelNoteWrapper.ERR_Note_Res_NoteNotExist == err &&
            mCatalog.isRoot() && mCatalog.isProjectNote())
            mActivity.updateNoteListTitle();
        viewNote(mViewNoteID);
    }

    @Override
    public void onUploadImage(long note, String md5)
    {
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(false);

        // An image upload changes only the progress and local-change state, so only the status
        // icons are updated.
        updateStatusForNote(note);
    }

    @Override
    public void onUploadImageResult(long note, String md5, int err)
    {
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(false);

        updateStatusForNote(note);
        viewNote(mViewNoteID);
    }

    @Override
    public void onUploadCatalog(long catalog, int cmdno, boolean create, int fields)
    {
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(false);

        // Both the parent and the grandparent of the catalog are looked up: a direct child changes
        // the items in this list, while a grandchild only changes the counts shown on one of its
        // folders.
        long parent = TeampelNoteCatalog.nGetParent(catalog);
        long parent1 = TeampelNoteCatalog.nGetParent(parent);
        if (create)
        {
            if (parent == mCatalog.getNative())
            {
                loadNoteCatalogList();
                filter();
                refreshListView();
            }
            else if (parent1 == mCatalog.getNative())
                refreshListView();
        }
        else
        {
            // For an upload that is not a create, bit 2 of fields forces a rebuild wherever the
            // catalog is. A change deeper down, with this catalog as the grandparent, only updates
            // the title.
            if ((fields & 2) > 0)
            {
                loadNoteCatalogList();
                filter();
                refreshListView();
            }
            else if (parent == mCatalog.getNative())
            {
                loadNoteCatalogList();
                filter();
                refreshListView();
            }
            else if (parent1 == mCatalog.getNative())
                mActivity.updateNoteListTitle();
        }
    }

    @Override
    public void onDeleteCatalog(long catalog, int cmdno)
    {
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(false);

        long parent = TeampelNoteCatalog.nGetParent(catalog);
        if (parent == mCatalog.getNative())
        {
            loadNoteCatalogList();
            filter();
            refreshListView();
        }
        else
        {
            // A folder removed inside a child folder only changes that child's counts, so a redraw
            // is enough.
            long parent1 = TeampelNoteCatalog.nGetParent(parent);
            if (parent1 == mCatalog.getNative())
                refreshListView();
        }
    }

    @Override
    public void onUploadCatalogResult(long catalog, int cmdno, boolean create, int err, int fields)
    {
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(false);

        long parent = TeampelNoteCatalog.nGetParent(catalog);
        // Results for catalogs that are not direct children of this one are ignored entirely,
        // including the spinner's later steps being left to other callbacks.
        if (mCatalog.getNative() != parent)
            return;
        updateStatusForCatalog(catalog);
        // A name clash is reported with an alert only for a rename or move (not a create), and the
        // list is rebuilt in both cases to show the catalog's current name and place.
        if (TeampelNoteWrapper.Note_Res_CatalogAlreadyExist == err)
        {
            if (!create)
            {
                TeampelAlertDialog alert = new TeampelAlertDialog(mActivity.getRealActivity(), R.string.note_folder_error_nameexists, GDialogIds.DIALOG_ID_NOTE_CATALOG_ERROR_NAMEEXISTS);
                mActivity.getGlobal().mAlert = alert;
                alert.showDialog();
            }
            loadNoteCatalogList();
            filter();
            refreshListView();
        }
    }

    @Override
    public void onDeleteCatalogResult(long catalog, int cmdno, int err)
    {
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing())
            mRefreshLayout.setRefreshing(false);

        // Only the not-empty error is acted on: the folder stayed, so the list is rebuilt when it
        // is a child or a grandchild of this catalog.
        if (TeampelNoteWrapper.Note_Res_CatalogNotEmpty == err)
        {
            long parent = TeampelNoteCatalog.nGetParent(catalog);
            long parent1 = TeampelNoteCatalog.nGetParent(parent);
            if (parent == mCatalog.getNative() || parent1 == mCatalog.getNative())
            {
                loadNoteCatalogList();
                filter();
                refreshListView();
            }
        }
        viewNote(mViewNoteID);
    }

    @Override
    public void onProjectNoteMsg(long note, int msgtype, int flag)
    {
        // The note's catalog and that catalog's parent decide whether the message concerns this
        // list directly or one of its child folders.
        long catalog = TeampelNote.nGetCatalog(note);
        long parent = TeampelNoteCatalog.nGetParent(catalog);
        boolean refresh = false;
        switch (msgtype)
        {
            case ProjectListData.ProjectEvent_CreateNote:
            case ProjectListData.ProjectEvent_DeleteNote:
            {
                // The note is in a child folder, so that folder's counts changed and the list is
                // rebuilt.
                if (mCatalog.getNative() == parent)
                {
                    loadNoteCatalogList();
                    refresh = true;
                }
                else if (mCatalog.getNative() == catalog)
                {
                    loadNoteCatalogList();
                    refresh = true;
                    // When a note in this catalog is deleted, any open UI that targets it is
                    // closed. Only the first non-null of the menu, the move handler and the quote
                    // handler is checked, in that order.
                    if (ProjectListData.ProjectEvent_DeleteNote == msgtype)
                    {
                        // check and dismiss new activity that contain this note
                        if (null != mNoteMenu)
                        {
                            if (mNoteMenu.getNote().getNative() == note)
                                mNoteMenu.dismiss();
                        }
                        else if (null != mMoveNoteHandler)
                        {
                            if (null != mMoveNoteHandler.getMovingNote() && mMoveNoteHandler.getMovingNote().getNative() == note)
                                mMoveNoteHandler.cancel();
                        }
                        else if (null != mQuoteHandler)
                            mQuoteHandler.onNoteDeleted(new TeampelNote(note));
                    }
                }
                if (mCatalog.isRoot() && mCatalog.isProjectNote())
                    mActivity.updateNoteListTitle();
            }
            break;
            case ProjectListData.ProjectEvent_ModifyNote:
            {
                // A catalog change may have moved the note from anywhere, so the list is always
                // rebuilt without checking where the note lives.
                if ((flag & TeampelNoteWrapper.GoNoteField_Catalog) > 0)
                {
                    loadNoteCatalogList();
                    refresh = true;
                }
                else
                {
                    if (mCatalog.getNative() == parent)
                    {
                        loadNoteCatalogList();
                        refresh = true;
                    }
                    else if (mCatalog.getNative() == catalog)
                    {
                        loadNoteCatalogList();
                        refresh = true;
                    }
                }
            }
            break;
            default:
                break;
        }
        // Filtering and redrawing are done once at the end, after any rebuild the switch asked
        // for.
        if (refresh)
        {
            filter();
            refreshListView();
        }
    }

    @Override
    public void onProjectNoteCatalogMsg(long catalog, int msgtype, int flag)
    {
        long parent = TeampelNoteCatalog.nGetParent(catalog);
        long parent1 = TeampelNoteCatalog.nGetParent(parent);
        boolean refresh = false;
        switch (msgtype)
        {
            case ProjectListData.ProjectEvent_CreateNoteCatalog:
            case ProjectListData.ProjectEvent_ModifyNoteCatalog:
            {
                // A catalog created or changed as a child or grandchild of this one changes its
                // items or their counts. If the changed catalog is this one and bit 1 of flag is
                // set, only the title is updated.
                if (mCatalog.getNative() == parent || mCatalog.getNative() == parent1)
                {
                    loadNoteCatalogList();
                    refresh = true;
                }
                else if (mCatalog.getNative() == catalog)
                {
                    if ((flag & 1) > 0)
                        mActivity.updateNoteListTitle();
                }
            }
            break;
            case ProjectListData.ProjectEvent_DeleteNoteCatalog:
            {
                if (mCatalog.getNative() == parent || mCatalog.getNative() == parent1)
                {
                    loadNoteCatalogList();
                    refresh = true;
                    // Closes UI that targets the deleted folder, checking only the first non-null
                    // of the folder menu, the move handler and the quote handler.
                    if (null != mFolderMenu)
                    {
                        if (mFolderMenu.getFolder().getNative() == catalog)
                            mFolderMenu.dismiss();
                    }
                    else if (null != mMoveNoteHandler)
                    {
                        if (null != mMoveNoteHandler.getMovingCatalog() && mMoveNoteHandler.getMovingCatalog().getNative() == catalog)
                            mMoveNoteHandler.cancel();
                    }
                    else if (null != mQuoteHandler)
                        mQuoteHandler.onCatalogDeleted(new TeampelNoteCatalog(catalog));
                }
                else if (mCatalog.getNative() == catalog)
                    mViewNoteID = 0;
            }
            break;
            case ProjectListData.ProjectEvent_MoveNoteCatalog:
            {
                // A moved catalog may have left or entered this list from anywhere, so the list is
                // always rebuilt.
                loadNoteCatalogList();
                refresh = true;
            }
            break;
            default:
                break;
        }
        if (refresh)
        {
            filter();
            refreshListView();
        }
    }

    @Override
    protected void filter()
    {
        // The filtered list is cleared first, so with a null or empty key it stays empty.
        clearFilteredItems();
        int i;
        if (null != mFilterKey && !mFilterKey.isEmpty())
        {
            // The match is a case-insensitive substring test. Example: key "Plan" becomes "plan"
            // and matches a note titled "Q3 Planning"; items with a null or empty subject or name
            // never match.
            String filterKey = mFilterKey.toLowerCase();
            for (i = 0; i < mItems.size(); i++)
            {
                NoteListItemBase item = mItems.get(i);
                if (!item.isFolder())
                {
                    NoteListItem tmpitem = (NoteListItem)item;
                    String subject = tmpitem.getNote().getSubject();
                    if( null != subject && !subject.isEmpty() && subject.toLowerCase().contains(filterKey))
                    {
                        // The filtered list gets new item objects that wrap the same note, and
                        // each one takes its own reference; this is why status updates must look
                        // in both lists.
                        NoteListItem tmpmsgItem = new NoteListItem(tmpitem.getNote());
                        mFilteredItems.add(tmpmsgItem);
                    }
                }
                else
                {
                    CatalogListItem tmpitem = (CatalogListItem)item;
                    String subject = tmpitem.getCatalog().getName();
                    if( null != subject && !subject.isEmpty() && subject.toLowerCase().contains(filterKey))
                    {
                        CatalogListItem tmpmsgItem = new CatalogListItem(tmpitem.getCatalog());
                        mFilteredItems.add(tmpmsgItem);
                    }
                }
            }
        }
    }

    /*
    -------------------private methods---------------------
     */

    private void loadNoteCatalogList()
    {
        // Rebuilds mItems from the catalog: the old items are cleared first, then folders are
        // added (only for project notes), then notes, and the result is sorted.
        clearItems();
        int i;
        if (mCatalog.isProjectNote())
        {
            int count = mCatalog.getCatalogCount();
            for (i = 0; i < count; i++)
            {
                long catalog = mCatalog.getCatalogByIndex(i);
                CatalogListItem item = new CatalogListItem(catalog);
                mItems.add(item);
            }
        }
        int count = mCatalog.getNoteCount();
        for (i = 0; i < count; i++)
        {
            long note = mCatalog.getNoteByIndex(i);
            NoteListItem item = new NoteListItem(note);
            mItems.add(item);
        }

        sortItems();
    }

    /**
     * Folders always sort before notes. Within each group the newer modify time comes first. At
     * equal times the higher local ID comes first. Example: notes modified at 200 and 100 give 200
     * first; at equal times, local IDs 7 and 3 give 7 first.
     */
    private void sortItems()
    {
        // The comparator orders folders and notes under the rules given in the comment above;
        // sortItems changes mItems in place and is called after every rebuild and every
        // single-item insert.
        Collections.sort(mItems, new Comparator<NoteListItemBase>()
		{
			@Override
			public int compare(NoteListItemBase lhs, NoteListItemBase rhs)
			{
				boolean lhsf = lhs.isFolder();
				boolean rhsf = rhs.isFolder();
				// Returning 1 when the left item is a note and the right one a folder places notes
				// after folders; the next branch is the mirror case.
				if (!lhsf && rhsf)
					return 1;
				else if (lhsf && !rhsf)
					return -1;
				else if (!lhsf && !rhsf)
				{
					NoteListItem tmplhs = (NoteListItem)lhs;
					NoteListItem tmprhs = (NoteListItem)rhs;
					long timeL = tmplhs.getNote().getModifyTime();
					long timeR = tmprhs.getNote().getModifyTime();
					if (timeL > timeR)
						return -1;
					else if (timeL < timeR)
						return 1;
					long lidL = tmplhs.getNote().getLocalID();
					long lidR = tmprhs.getNote().getLocalID();
					if (lidL > lidR)
						return -1;
					else if (lidL < lidR)
						return 1;
					else
						return 0;
				}
				if (lhsf && rhsf)
				{
					CatalogListItem tmplhs = (CatalogListItem)lhs;
					CatalogListItem tmprhs = (CatalogListItem)rhs;
					long timeL = tmplhs.getCatalog().getModifyTime();
					long timeR = tmprhs.getCatalog().getModifyTime();
					if (timeL > timeR)
						return -1;
					else if (timeL < timeR)
						return 1;
					else
					{
						long lidL = tmplhs.getCatalog().getLocalID();
						long lidR = tmprhs.getCatalog().getLocalID();
						if (lidL > lidR)
							return -1;
						else if (lidL < lidR)
							return 1;
						else
							return 0;
					}
				}

				return 1;
			}

		});
    }

    private void updateStatusForNote(long note)
    {
        // Looks in both the full list and the filtered list, since each holds its own item for the
        // same note; an entry is null where the note is absent.
        NoteListItem[] items = getItemsByNote(note);
        int i;
        for (i = 0; i < items.length; i++)
        {
            if (items[i] != null)
                items[i].updateStatus();
        }
    }

    private void updateStatusForCatalog(long catalog)
    {
        CatalogListItem[] items = getItemsByCatalog(catalog);
        int i;
        for (i = 0; i < items.length; i++)
        {
            if (null != items[i])
                items[i].updateStatus();
        }
    }

    /**
     * Linear search that matches notes by their native handle and returns the first hit, or null;
     * folder items are skipped.
     */
    private NoteListItem getItemByNote(long note, boolean filter)
    {
        ArrayList<NoteListItemBase> items;
        if (filter)
            items = mFilteredItems;
        else
            items = mItems;
        int i;
        for (i = 0; i < items.size(); i++)
        {
            NoteListItemBase item = items.get(i);
            if (!item.isFolder())
            {
                NoteListItem item1 = (NoteListItem)item;
                if (item1.getNote().getNative() == note)
                    return item1;
            }
        }
        return null;
    }

    /**
     * Same search for folders: only items that report isFolder are compared, by native handle.
     */
    private CatalogListItem getItemByCatalog(long catalog, boolean filter)
    {
        ArrayList<NoteListItemBase> items;
        if (filter)
            items = mFilteredItems;
        else
            items = mItems;
        int i;
        for (i = 0; i < items.size(); i++)
        {
            NoteListItemBase item = items.get(i);
            if (item.isFolder())
            {
                CatalogListItem item1 = (CatalogListItem)item;
                if (item1.getCatalog().getNative() == catalog)
                    return item1;
            }
        }
        return null;
    }

    private int getItemIndexByNote(long note, boolean filter)
    {
        ArrayList<NoteListItemBase> items;
        if (filter)
            items = mFilteredItems;
        else
            items = mItems;
        int i;
        for (i = 0; i < items.size(); i++)
        {
            NoteListItemBase item = items.get(i);
            if (!item.isFolder())
            {
                NoteListItem tmpitem = (NoteListItem)item;
                if (tmpitem.getNote().getNative() == note)
                    return i;
            }
        }
        return -1;
    }

    private NoteListItem[] getItemsByNote(long note)
    {
        // A two-element array: index 0 from the full list, index 1 from the filtered list. Either
        // may be null.
        NoteListItem[] items =
            {
                getItemByNote(note, false), getItemByNote(note, true)
            };
        return items;
    }

    private CatalogListItem[] getItemsByCatalog(long catalog)
    {
        CatalogListItem[] items =
            {
                getItemByCatalog(catalog, false), getItemByCatalog(catalog, true)
            };
        return items;
    }

    private void deleteNote(TeampelNote note)
    {
        // A note in state 2 is skipped; any other note is deleted through its wrapper, and the
        // result comes back through the delete callbacks.
        if (2 != note.getState())
            note.delete();
    }

    private void deleteFolder(TeampelNoteCatalog folder)
    {
        // Folder deletion needs a network connection; offline, nothing happens here. A folder that
        // still holds notes or subfolders is refused with a toast.
        if (TeampelNetState.isNetConnectedEx(mActivity.getRealActivity()))
        {
            if (folder.getNoteCount() > 0 || folder.getCatalogCount() > 0)
                Toast.makeText(mActivity.getRealActivity(), R.string.note_deletefolder_error_notempty,
                    Toast.LENGTH_LONG).show();
            else
                folder.delete();
        }
    }

    private void showNoteMenu(NoteListItem noteItem)
    {
        // The fragment is kept in mNoteMenu so that onActivityDestroy and a deletion message can
        // dismiss it; its onDismiss clears the field again.
        ZRealActivity realdAvtivity = mActivity.getRealActivity();
        mNoteMenu = new NoteMenuDialogFragment(NoteListItems.this, noteItem.getNote().getNative());
        mNoteMenu.show(realdAvtivity.getFragmentManager(), "note.notelist.menu");
    }

    private void showFolderMenu(CatalogListItem folderItem)
    {
        ZRealActivity realActivity = mActivity.getRealActivity();
        mFolderMenu = new FolderMenuDialogFragment(NoteListItems.this, folderItem.getCatalog().getNative());
        mFolderMenu.show(realActivity.getFragmentManager(), "note.notelist.foldermenu");
    }

    /*
    ---------------------classes-------------------------
     */

    public static abstract class NoteListItemBase extends TeampelListItem
    {
        /**
         * Notes report false; CatalogListItem overrides this, and the casts in filter, sortItems
         * and the lookups depend on that split.
         */
        public boolean isFolder()
        {
            return false;
        }
    }

    /**
     * One holder class serves both row layouts; mSubFolders is only filled for folder rows and
     * stays null for notes.
     */
    static class ViewHolder
    {
        TextView		mSubject; // summary of note or name of folder
        TextView		mSummary; // content of note or string that show children num
        TextView		mFooter;
        ProgressBar mProgress;
        ImageView mLocalIcon;
        ImageButton mSubFolders;
    }

    /**
     * Row for one note. As an inner class it reaches the outer list's activity and menus. It holds
     * one reference on its note from construction until release().
     */
    class NoteListItem extends NoteListItemBase implements OnClickListenerHandler,
            View.OnLongClickListener
    {
        public NoteListItem(TeampelNote note)
        {
            mNote = note;
            mNote.addRef();
        }
        public NoteListItem(long note)
        {
            mNote = new TeampelNote(note);
            mNote.addRef();
        }
        public TeampelNote getNote()
        {
            return mNote;
        }

        @Override
        public long getItemId()
        {
            // The note's local ID serves as the row ID.
            return mNote.getLocalID();
        }

        @Override
        public int getItemViewType()
        {
            return 0;
        }

        @Override
        public void release()
        {
            // Guarded so that a second release call does nothing, since the field is cleared after
            // the first.
            if (mNote != null)
            {
                mNote.release();
                mNote = null;
            }
        }

        @Override
        public void onRecycle()
        {
            // Listeners are removed before the base recycle, and the holder is dropped afterwards
            // so that the update methods return early on a recycled row.
            mItemView.setOnClickListener(null);
            mItemView.setOnLongClickListener(null);
            super.onRecycle();
            mViewHolder = null;
        }

        @Override
        public void onClick(View v)
        {
            // In selector mode a tap hands the note to the global selection; otherwise it opens
            // the note read-only.
            if (mActivity.getGlobal().isSelector())
                mActivity.getGlobal().onSelectNote(mNote);
            else
                viewNote(mNote, true);
        }

        @Override
        public boolean onLongClick(View v)
        {
            boolean handled = false;
            // No menu in selector mode; returning false then leaves the long press unhandled.
            if (null != mNote && !mActivity.getGlobal().isSelector())
            {
                showNoteMenu(this);
                handled = true;
            }
            return handled;
        }

        @SuppressLint("InflateParams")
        @Override
        protected View createItemView(int position, View convertView, ViewGroup parent)
        {
            // A fresh view is inflated with its holder stored in the view's tag; a recycled view
            // gives back its holder from that tag instead.
            if (null == convertView)
            {
                convertView = getLayoutInflater(parent).inflate(R.layout.note_listitem, null);

                mViewHolder = new ViewHolder();
                mViewHolder.mSubject = (TextView)convertView.findViewById(R.id.note_subject);
                mViewHolder.mSummary = (TextView)convertView.findViewById(R.id.note_summary);
                mViewHolder.mFooter = (TextView)convertView.findViewById(R.id.note_footer);
                mViewHolder.mProgress = (ProgressBar)convertView.findViewById(R.id.note_progress);
                mViewHolder.mLocalIcon = (ImageView)convertView.findViewById(R.id.note_local_icon);
                convertView.setTag(mViewHolder);
            }
            else
            {
                mViewHolder = (ViewHolder)convertView.getTag();
            }

            // All four parts of the row are filled on every bind, because a recycled view still
            // shows the previous item's content.
            updateSubject();
            updateSummary();
            updateFooter();
            updateStatus();

            convertView.setOnClickListener(new OnOneClickListener(this));
            convertView.setOnLongClickListener(this);

            return convertView;
        }

        void updateSubject()
        {
            if (null == mViewHolder)
                return;

            String subject = mNote.getSubject();
            // A null or empty subject shows the no-subject placeholder string.
            if (null == subject || subject.isEmpty())
                mViewHolder.mSubject.setText(R.string.note_nosubject);
            else
                mViewHolder.mSubject.setText(subject);
        }

        void updateSummary()
        {
            if (null == mViewHolder)
                return;

            String summary = mNote.getSummaryWithoutNewLine();
            if (null == summary || summary.isEmpty())
                mViewHolder.mSummary.setText("");
            else
                mViewHolder.mSummary.setText(summary);
        }

        void updateFooter()
        {
            if (null == mViewHolder)
                return;

            // The footer is the formatted modify time; project notes add the creator's display
            // name after two spaces.
            String footer = TeampelUtility.formatDataTime(mNote.getModifyTime(), true);
            if (mNote.isProjectNote())
            {
                TeampelUser user = new TeampelUser(mNote.getCreator());
                footer += "  " + user.getShowName();
            }
            mViewHolder.mFooter.setText(footer);
        }

        void updateStatus()
        {
            if (null == mViewHolder)
                return;

            // Three states: uploading (a command number above 0 or an image upload) shows the
            // progress bar; no changed fields with all images uploaded shows neither; anything
            // else shows the local-change icon.
            if (mNote.getUploadingCmdNo() > 0 || mNote.isUploadingImage())
            {
                mViewHolder.mProgress.setVisibility(View.VISIBLE);
                mViewHolder.mLocalIcon.setVisibility(View.GONE);
            }
            else
            {
                if (mNote.getChangedFields() == 0 && mNote.isImagesUploaded())
                {
                    mViewHolder.mProgress.setVisibility(View.GONE);
                    mViewHolder.mLocalIcon.setVisibility(View.GONE);
                }
                else
                {
                    mViewHolder.mProgress.setVisibility(View.GONE);
                    mViewHolder.mLocalIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        private ViewHolder		mViewHolder;
        private TeampelNote		mNote;
    }

    /**
     * Row for one folder, view type 1. It holds one reference on its catalog until release(). Only
     * project-note lists create these rows.
     */
    class CatalogListItem extends NoteListItemBase implements OnClickListenerHandler, View.OnLongClickListener
    {
        public CatalogListItem(TeampelNoteCatalog catalog)
        {
            mCatalog = catalog;
            mCatalog.addRef();
        }
        public CatalogListItem(long catalog)
        {
            mCatalog = new TeampelNoteCatalog(catalog);
            mCatalog.addRef();
        }
        public TeampelNoteCatalog getCatalog()
        {
            return mCatalog;
        }
        @Override
        public boolean isFolder()
        {
            return true;
        }
        @Override
        public long getItemId()
        {
            return mCatalog.getLocalID();
        }
        @Override
        public int getItemViewType()
        {
            return 1;
        }
        @Override
        public void release()
        {
            if (null != mCatalog)
            {
                mCatalog.release();
                mCatalog = null;
            }
        }

        @Override
        public void onRecycle()
        {
            mItemView.setOnClickListener(null);
            mItemView.setOnLongClickListener(null);
            // This line reads mViewHolder, so it runs before the holder is dropped at the end of
            // the method.
            mViewHolder.mSubFolders.setOnClickListener(null);
            super.onRecycle();
            mViewHolder = null;
        }

        @Override
        public void onClick(View v)
        {
            // In selector mode the arrow button opens the folder while a tap on the row selects
            // it; outside selector mode every tap opens the folder.
            if (mActivity.getGlobal().isSelector())
            {
                if (v == mViewHolder.mSubFolders)
                    viewCatalog(mCatalog);
                else
                    mActivity.getGlobal().onSelectFolder(mCatalog);
            }
            else
                viewCatalog(mCatalog);
        }

        @Override
        public boolean onLongClick(View v)
        {
            boolean handled = false;
            if (null != mCatalog && !mActivity.getGlobal().isSelector())
            {
                showFolderMenu(this);
                handled = true;
            }
            return handled;
        }

        @SuppressLint("InflateParams")
        @Override
        protected View createItemView(int position, View convertView, ViewGroup parent)
        {
            if (null == convertView)
            {
                convertView = getLayoutInflater(parent).inflate(R.layout.notecatalog_listitem, null);

                mViewHolder = new ViewHolder();
                mViewHolder.mSubject = (TextView)convertView.findViewById(R.id.catalog_name);
                mViewHolder.mSummary = (TextView)convertView.findViewById(R.id.catalog_summary);
                mViewHolder.mFooter = (TextView)convertView.findViewById(R.id.catalog_footer);
                mViewHolder.mProgress = (ProgressBar)convertView.findViewById(R.id.catalog_progress);
                mViewHolder.mLocalIcon = (ImageView)convertView.findViewById(R.id.catalog_local_icon);
                mViewHolder.mSubFolders = (ImageButton)convertView.findViewById(R.id.catalog_arrow);
                convertView.setTag(mViewHolder);
            }
            else
            {
                mViewHolder = (ViewHolder)convertView.getTag();
            }

            updateSubject();
            updateSummary();
            updateFooter();
            updateStatus();

            convertView.setOnClickListener(new OnOneClickListener(this));
            convertView.setOnLongClickListener(this);
            // The arrow only gets a listener in selector mode; otherwise it is hidden.
            if (mActivity.getGlobal().isSelector())
                mViewHolder.mSubFolders.setOnClickListener(new OnOneClickListener(this));
            else
                mViewHolder.mSubFolders.setVisibility(View.GONE);

            return convertView;
        }

        void updateSubject()
        {
            if (null == mViewHolder)
                return;

            String subject = mCatalog.getName();
            if (null == subject || subject.isEmpty())
                mViewHolder.mSubject.setText(R.string.note_nosubject);
            else
                mViewHolder.mSubject.setText(subject);
        }

        void updateSummary()
        {
            if (null == mViewHolder)
                return;

            // The format string receives the folder count and the note count as strings. Example:
            // 2 subfolders and 5 notes pass "2" and "5".
            String textformat = mListView.getContext().getString(R.string.note_folder_children_num_format);
            int foldernum = mCatalog.getCatalogCount();
            int notenum = mCatalog.getNoteCount();
            String result = String.format(textformat, String.valueOf(foldernum),
                    String.valueOf(notenum));
            mViewHolder.mSummary.setText(result);
        }

        void updateFooter()
        {
            if (null == mViewHolder)
                return;

            String footer = TeampelUtility.formatDataTime(mCatalog.getModifyTime(), true);
            if (mCatalog.isProjectNote())
            {
                TeampelUser user = new TeampelUser(mCatalog.getCreator());
                footer += "  " + user.getShowName();
            }
            mViewHolder.mFooter.setText(footer);
        }

        void updateStatus()
        {
            if (null == mViewHolder)
                return;

            // Folders have no images, so only the upload command number and the changed fields
            // decide which icon is shown.
            if (mCatalog.getUploadingCmdNo() > 0)
            {
                mViewHolder.mProgress.setVisibility(View.VISIBLE);
                mViewHolder.mLocalIcon.setVisibility(View.GONE);
            }
            else
            {
                if (mCatalog.getChangedFields() != 0)
                {
                    mViewHolder.mProgress.setVisibility(View.GONE);
                    mViewHolder.mLocalIcon.setVisibility(View.VISIBLE);
                }
				else
				{
					mViewHolder.mProgress.setVisibility(View.GONE);
					mViewHolder.mLocalIcon.setVisibility(View.GONE);
				}
            }
        }

        private ViewHolder				mViewHolder;
        private TeampelNoteCatalog		mCatalog;
    }

    /**
     * Note menu as a static dialog fragment. The public empty constructor lets the framework
     * re-create it, which leaves mOwner null. The owner constructor takes one reference on the
     * note, and onDismiss releases it.
     */
    public static class NoteMenuDialogFragment extends DialogFragment
    {
        public NoteMenuDialogFragment()
        {
        }

        NoteMenuDialogFragment(NoteListItems owner, long note)
        {
            mOwner = owner;
            mNote = new TeampelNote(note);
            mNote.addRef();
        }

        public TeampelNote getNote()
        {
            return mNote;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // A menu restored with a re-created activity has lost its list, so it closes.
            if (mOwner == null)
            {
                // The dialog is turned off before dismissing, so onCreateDialog, which needs
                // mOwner, is not run.
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.mListView.getContext());
            TeampelUser creator = new TeampelUser(mNote.getCreator());
            // mItems maps each menu position to a string ID, so the tap handler can find the
            // action. Example: a project note with a server ID, created by the user, lists move,
            // quote-to-current, quote-to and delete, so position 3 means delete. Another user's
            // personal note lists only move.
            mItems.add(R.string.note_menu_move);
            if (mNote.isProjectNote() && mNote.getID() > 0)
            {
                mItems.add(R.string.chat_quote_to_current_project);
                mItems.add(R.string.chat_quote_to);
            }
            if (creator.isSelf())
                mItems.add(R.string.note_menu_delete);
            ArrayList<CharSequence> strItems = new ArrayList<>();
            int i;
            for (i = 0; i < mItems.size(); i++)
                strItems.add(mOwner.mActivity.getResources().getString(mItems.get(i)));

            CharSequence[] items = strItems.toArray(new CharSequence[strItems.size()]);
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    int item = mItems.get(which);
                    if (R.string.note_menu_delete == item)
                        mOwner.deleteNote(mNote);
                    else if (R.string.note_menu_move == item)
                    {
                        mOwner.mMoveNoteHandler = mOwner.new MoveNoteHandler(mNote);
                        mOwner.mMoveNoteHandler.perform();
                    }
                    else if (R.string.chat_quote_to_current_project == item)
                    {
                        if (TeampelNetState.isNetConnectedEx(mOwner.mActivity.getRealActivity()))
                        {
                            // Quoting needs a server ID and no unsaved changes; otherwise a toast
                            // explains why it is refused.
                            if (0 == mNote.getID() || 0 != mNote.getChangedFields())
                                Toast.makeText(mOwner.mActivity.getRealActivity(), R.string.note_quote_error_alreadychanged, Toast.LENGTH_LONG).show();
                            else
                            {
                                // Quote to the current project: the note's owner ID becomes the
                                // session ID of the project chat, and the quote is sent with no
                                // further picker.
                                String sessionID = String.valueOf(mNote.getOwnerID());
                                TeampelQuoteHandler.quoteURLToSession("teampel_prj_note", mNote.getURL(), "session.projectchat", sessionID);
                            }
                        }
                    }
                    else if (R.string.chat_quote_to == item)
                    {
                        if (TeampelNetState.isNetConnectedEx(mOwner.mActivity.getRealActivity()))
                        {
                            if (0 == mNote.getID() || 0 != mNote.getChangedFields())
                                Toast.makeText(mOwner.mActivity.getRealActivity(), R.string.note_quote_error_alreadychanged, Toast.LENGTH_LONG).show();
                            else
                            {
                                // Quote to another session: the handler is kept on the owner so
                                // that a deletion message can reach it while the user picks a
                                // target.
                                mOwner.mQuoteHandler = mOwner.new QuoteNoteHandler(mNote);
                                mOwner.mQuoteHandler.perform();
                            }
                        }
                    }
                }
            });
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Releases the menu's own note reference and clears the owner's field, so later
            // deletion messages no longer see this menu.
            mNote.release();
            mOwner.mNoteMenu = null;
            super.onDismiss(dialog);
        }

        private NoteListItems			mOwner;
        private ArrayList<Integer>		mItems = new ArrayList<>();
        private TeampelNote				mNote;
    }

    /**
     * Folder menu, built the same way as the note menu. Rename and move are always listed, the two
     * quote choices only when the list is a project's notes and the folder has a server ID, and
     * delete is always last.
     */
    public static class FolderMenuDialogFragment extends DialogFragment
    {
        public FolderMenuDialogFragment()
        {
        }

        FolderMenuDialogFragment(NoteListItems owner, long folder)
        {
            mOwner = owner;
            mFolder = new TeampelNoteCatalog(folder);
            mFolder.addRef();
        }

        public TeampelNoteCatalog getFolder()
        {
            return mFolder;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // A menu restored with a re-created activity has lost its list, so it closes.
            if (mOwner == null)
            {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.mListView.getContext());
            // Example: in a personal list the positions are rename, move, delete, so position 2
            // means delete; in a project list with a server ID, delete sits at position 4.
            mItems.add(R.string.note_menu_rename);
            mItems.add(R.string.note_menu_move);
            if (mOwner.mCatalog.isProjectNote() && mFolder.getID() > 0)
            {
                mItems.add(R.string.chat_quote_to_current_project);
                mItems.add(R.string.chat_quote_to);
            }
            mItems.add(R.string.note_menu_delete);
            ArrayList<CharSequence> strItems = new ArrayList<>();
            int i;
            for (i = 0; i < mItems.size(); i++)
                strItems.add(mOwner.mActivity.getResources().getString(mItems.get(i)));

            CharSequence[] items = strItems.toArray(new CharSequence[strItems.size()]);
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    int item = mItems.get(which);
                    if (R.string.note_menu_delete == item)
                        mOwner.deleteFolder(mFolder);
                    else if (R.string.note_menu_move == item)
                    {
                        mOwner.mMoveNoteHandler = mOwner.new MoveNoteHandler(mFolder);
                        mOwner.mMoveNoteHandler.perform();

                    }
                    else if (R.string.note_menu_rename == item)
                    {
                        // The rename screen gets the current catalog as the parent and the folder
                        // to edit.
                        NoteCatalogEditActivity renameActivity = new NoteCatalogEditActivity(mOwner.mCatalog, mFolder);
                        mOwner.mActivity.startFakeActivity(renameActivity);
                    }
                    else if (R.string.chat_quote_to_current_project == item)
                    {
                        if (TeampelNetState.isNetConnectedEx(mOwner.mActivity.getRealActivity()))
                        {
                            // For folders, the session ID comes from the list's catalog owner, not
                            // from the folder itself.
                            String sessionID = String.valueOf(mOwner.mCatalog.getOwnerID());
                            TeampelQuoteHandler.quoteURLToSession("teampel_prj_notefolder", mFolder.getURL(), "session.projectchat", sessionID);
                        }
                    }
                    else if (R.string.chat_quote_to == item)
                    {
                        if (TeampelNetState.isNetConnectedEx(mOwner.mActivity.getRealActivity()))
                        {
                            mOwner.mQuoteHandler = mOwner.new QuoteNoteHandler(mFolder);
                            mOwner.mQuoteHandler.perform();
                        }
                    }
                }
            });
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Balances the reference taken in the owner constructor, and clears the owner's field
            // as the note menu does.
            mFolder.release();
            mOwner.mFolderMenu = null;
            super.onDismiss(dialog);
        }

        private NoteListItems			mOwner;
        private ArrayList<Integer>		mItems = new ArrayList<>();
        private TeampelNoteCatalog		mFolder;
    }

    // Folder selector
    private class TeampelNoteFolderSelItem implements TeampelFolderSelector.ITeampelFolderSelItem
    {
        /**
         * A node in the folder picker's tree. Its constructor loads its children, and each child
         * loads its own, so building the root builds the whole subtree at once. Each node holds
         * one reference on its catalog, and release() frees the subtree recursively.
         */
        public TeampelNoteFolderSelItem(TeampelNoteCatalog catalog)
        {
            mCatalog = catalog;
            mCatalog.addRef();
            loadSubItems();
        }

        public TeampelNoteCatalog getCatalog()
        {
            return mCatalog;
        }

        public void release()
        {
            mCatalog.release();
            int i;
            for (i = 0; i < mItems.size(); i++)
                mItems.get(i).release();
            mItems.clear();
        }

        @Override
        public int getIconResource()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            // The default catalog has no name of its own here; it is shown through the
            // project-note string resource returned by getNameResource.
            if (!mCatalog.isDefault())
                return mCatalog.getName();
            return null;
        }

        @Override
        public int getNameResource()
        {
            if (mCatalog.isDefault())
                return R.string.prj_note;
            return 0;
        }

        @Override
        public int getSubItemCount()
        {
            return mItems.size();
        }

        @Override
        public TeampelFolderSelector.ITeampelFolderSelItem getSubItem(int index)
        {
            return mItems.get(index);
        }

        @Override
        public boolean isItemSelectable()
        {
            // Depends on the outer mMoveNoteHandler, so these nodes are only usable while a move
            // is in progress.
            return mMoveNoteHandler.isSelectable(this);
        }

        private void loadSubItems()
        {
            int i;
            for (i = 0; i < mCatalog.getCatalogCount(); i++)
            {
                TeampelNoteCatalog catalog = new TeampelNoteCatalog(mCatalog.getCatalogByIndex(i));
                TeampelNoteFolderSelItem item1 = new TeampelNoteFolderSelItem(catalog);
                mItems.add(item1);
            }
            // The default catalog sorts first, then the rest by name ignoring case. Example:
            // "beta" and "Alpha" order as Alpha, beta.
            Collections.sort(mItems, new Comparator<TeampelNoteFolderSelItem>()
            {
                @Override
                public int compare(TeampelNoteFolderSelItem lhs, TeampelNoteFolderSelItem rhs)
                {
                    if (lhs.getCatalog().isDefault())
                        return -1;
                    if (rhs.getCatalog().isDefault())
                        return 1;
                    else
                    {
                        String name1 = lhs.getCatalog().getName();
                        String name2 = rhs.getCatalog().getName();
                        return name1.compareToIgnoreCase(name2);
                    }
                }
            });
        }

        private ArrayList<TeampelNoteFolderSelItem>		mItems = new ArrayList<>();
        private TeampelNoteCatalog						mCatalog;
    }

    /**
     * Runs one move of either a note or a folder; exactly one of mMovingNote and mMovingCatalog is
     * set, by the constructor used. Project notes pick a target from a folder tree, and other
     * notes pick one from a catalog list screen.
     */
    private class MoveNoteHandler implements TeampelFolderSelector.ITeampelFolderSelEventHandler, NoteCatalogSelListActivity.INoteCatalogSelEventHandler
    {
        public MoveNoteHandler(TeampelNote note)
        {
            mMovingNote = note;
            mMovingNote.addRef();
        }

        public MoveNoteHandler(TeampelNoteCatalog catalog)
        {
            mMovingCatalog = catalog;
            mMovingCatalog.addRef();
        }

        public TeampelNote getMovingNote()
        {
            return mMovingNote;
        }

        public TeampelNoteCatalog getMovingCatalog()
        {
            return mMovingCatalog;
        }

        public void perform()
        {
            // The tree starts at the manager's root catalog, so every folder of the project can be
            // chosen.
            if (mCatalog.isProjectNote())
            {
                mFolderSelector = new TeampelFolderSelector(this);
                TeampelNoteCatalog catalog = new TeampelNoteCatalog(mNoteMgr.getRootCatalog());
                mRootItem = new TeampelNoteFolderSelItem(catalog);
                mFolderSelector.selectFolder(mRootItem);
            }
            else
            {
                // Personal notes pick a catalog from a list screen; its choice arrives in
                // onSelectCatalog.
                mCatalogSelActivity = new NoteCatalogSelListActivity(mNoteMgr);
                mCatalogSelActivity.setEventHandler(this);
                mActivity.startFakeActivity(mCatalogSelActivity);
            }
        }

        public void cancel()
        {
            // Closes whichever picker is open, then releases the handler, so a deletion message
            // cannot leave a picker on screen for an object that is gone.
            if (null != mFolderSelector)
                mFolderSelector.cancel();
            else if (null != mCatalogSelActivity)
                mCatalogSelActivity.onBackPressed();
            release();
        }

        public void release()
        {
            if (null != mMovingNote)
            {
                mMovingNote.release();
                mMovingNote = null;
            }
            if (null != mMovingCatalog)
            {
                mMovingCatalog.release();
                mMovingCatalog = null;
            }
            if (null != mRootItem)
            {
                // The tree holds references on every catalog in it, so it is released here along
                // with the selector.
                mRootItem.release();
                mRootItem = null;
                mFolderSelector = null;
            }

            // Clears the owner's field only if it still points to this handler, so a newer move is
            // left alone.
            if (mMoveNoteHandler == this)
                mMoveNoteHandler = null;
        }

        // ITeampelFolderSelEventHandler
        @Override
        public void onSelectFolderEnd(TeampelFolderSelector selector, TeampelFolderSelector.ITeampelFolderSelItem item)
        {
            // A null item means the picker ended without a choice. A move also needs the network;
            // in both cases only release runs.
            if (null != item && TeampelNetState.isNetConnectedEx(mActivity.getRealActivity()))
            {
                TeampelNoteFolderSelItem noteItem = (TeampelNoteFolderSelItem)item;
                if (2 == noteItem.getCatalog().getState())
                    Toast.makeText(mActivity.getRealActivity(), R.string.note_projectmessage_viewfolder_deleted, Toast.LENGTH_LONG).show();
                else if (null != mMovingCatalog)
                {
                    // The name check skips the moving folder itself; a clash shows the project or
                    // personal wording of the alert, and the folder is not moved.
                    if (TeampelNoteCatalog.isCatalogNameExists(noteItem.getCatalog().getNative(), mMovingCatalog.getName(), mMovingCatalog.getNative()))
                    {
                        if (mNoteMgr.isProjectNote())
                        {
                            TeampelAlertDialog alert = new TeampelAlertDialog(mActivity.getRealActivity(), R.string.note_folder_error_nameexists, GDialogIds.DIALOG_ID_NOTE_CATALOG_ERROR_NAMEEXISTS);
                            mActivity.getGlobal().mAlert = alert;
                            alert.showDialog();
                        }
                        else
                        {
                            TeampelAlertDialog alert = new TeampelAlertDialog(mActivity.getRealActivity(), R.string.note_catalog_error_nameexists, GDialogIds.DIALOG_ID_NOTE_CATALOG_ERROR_NAMEEXISTS);
                            mActivity.getGlobal().mAlert = alert;
                            alert.showDialog();
                        }
                    }
                    else
                    {
                        mMovingCatalog.setParent(noteItem.getCatalog().getNative());
                        mMovingCatalog.upload();
                    }
                }
                else if (null != mMovingNote)
                {
                    // The note is saved locally first. It is uploaded only when the target has an
                    // ID of 0 or more, and a project note only when it has a server ID and its
                    // catalog field is marked as changed.
                    mMovingNote.setCatalog(noteItem.getCatalog().getNative());
                    mMovingNote.saveToLocal();
                    if (noteItem.getCatalog().getID() >= 0)
                    {
                        if (mMovingNote.isProjectNote())
                        {
                            if (mMovingNote.getID() > 0 && (mMovingNote.getChangedFields() & TeampelNoteWrapper.GoNoteField_Catalog) > 0)
                                mMovingNote.upload(TeampelNoteWrapper.GoNoteField_Catalog);
                        }
                        else
                            mMovingNote.upload(TeampelNoteWrapper.GoNoteField_Catalog);
                    }
                }
            }
            // Runs on every path, including cancel and error, so the references and the owner's
            // field are always cleared.
            release();
        }

        public boolean isSelectable(TeampelNoteFolderSelItem item)
        {
            boolean selectable = false;
            if (null != mMovingNote)
            {
                // A note can move to any folder except the one it is in.
                if (item.getCatalog().getNative() != mMovingNote.getCatalog())
                    selectable = true;
            }
            else if (null != mMovingCatalog)
            {
                // can not move to self's child or stay same parent
                if (mMovingCatalog.getParent() != item.getCatalog().getNative())
                {
                    TeampelNoteCatalog catalog = item.getCatalog();
                    selectable = true;
                    // Walks up from the candidate toward the root; meeting the moving folder means
                    // the candidate is that folder or lies beneath it. Example: moving A with
                    // candidate A/B, the walk reaches A and refuses. The walk also stops when a
                    // parent is 0.
                    while(catalog != null && !catalog.isRoot())
                    {
                        if (mMovingCatalog.getNative() == catalog.getNative())
                        {
                            selectable = false;
                            break;
                        }
                        else
                        {
                            long parent = catalog.getParent();
                            if (0 == parent)
                                break;
                            catalog = new TeampelNoteCatalog(parent);
                        }
                    }
                }
            }
            return selectable;
        }

        // INoteCatalogSelEventHandler
        @Override
        public void onSelectCatalog(TeampelNoteCatalog catalog)
        {
            // The list path sets the catalog and uploads the catalog field directly, with no local
            // save first; a null choice or the same catalog only releases.
            if (null != catalog && null != mMovingNote && mMovingNote.getCatalog() != catalog.getNative())
            {
                mMovingNote.setCatalog(catalog.getNative());
                mMovingNote.upload(TeampelNoteWrapper.GoNoteField_Catalog);
            }
            release();
        }

        @Override
        public boolean isCatalogSelectable(TeampelNoteCatalog catalog)
        {
            // Only note moves use this screen; with no moving note, every catalog reports false.
            return (null != mMovingNote && mMovingNote.getCatalog() != catalog.getNative());
        }

        private TeampelFolderSelector               mFolderSelector;
        private TeampelNoteFolderSelItem            mRootItem;
        private TeampelNote				            mMovingNote;
        private TeampelNoteCatalog		            mMovingCatalog;
        private NoteCatalogSelListActivity          mCatalogSelActivity;
    }

    private class QuoteNoteHandler extends TeampelQuoteHandler
    {
        public QuoteNoteHandler(TeampelNote note)
        {
            // The base quote handler gets the list's activity; the constructor used decides
            // whether a note or a folder is quoted, and one reference is held until release.
            super(NoteListItems.this.mActivity);
            mQuotingNote = note;
            mQuotingNote.addRef();
        }
        public QuoteNoteHandler(TeampelNoteCatalog catalog)
        {
            super(NoteListItems.this.mActivity);
            mQuotingCatalog = catalog;
            mQuotingCatalog.addRef();
        }

        @Override
        public void release()
        {
            if (null != mQuotingNote)
            {
                mQuotingNote.release();
                mQuotingNote = null;
            }
            if (null != mQuotingCatalog)
            {
                mQuotingCatalog.release();
                mQuotingCatalog = null;
            }

            // Clears the owner's field only if it still points to this handler, then lets the base
            // class finish its own release.
            if (mQuoteHandler == this)
                mQuoteHandler = null;

            super.release();
        }

        public boolean onNoteDeleted(TeampelNote note)
        {
            boolean handled = false;
            // When the quoted note is the deleted one, the user is told and every fake activity
            // above the list, such as the session picker, is closed.
            if (null != mQuotingNote && mQuotingNote.getNative() == note.getNative())
            {
                handled = true;
                Toast.makeText(mActivity.getRealActivity(), R.string.note_projectmessage_view_deleted, Toast.LENGTH_LONG).show();
                mActivity.getRealActivity().finishFakeActivitiesAbove(mActivity, true);
            }
            return handled;
        }

        public boolean onCatalogDeleted(TeampelNoteCatalog catalog)
        {
            boolean handled = false;
            if (null != mQuotingCatalog && mQuotingCatalog.getNative() == catalog.getNative())
            {
                handled = true;
                Toast.makeText(mActivity.getRealActivity(), R.string.note_projectmessage_viewfolder_deleted, Toast.LENGTH_LONG).show();
                mActivity.getRealActivity().finishFakeActivitiesAbove(mActivity, true);
            }
            return handled;
        }

        @Override
        protected void doQuoteTo()
        {
            // Called by the base class once a target session is chosen. Objects in state 2 are
            // treated as deleted, and the rest are quoted by URL to the chosen session type and
            // ID.
            if (null != mQuotingNote)
            {
                if (2 == mQuotingNote.getState())
                    onNoteDeleted(mQuotingNote);
                else
                {
                    TeampelQuoteHandler.quoteURLToSession("teampel_prj_note", mQuotingNote.getURL(), this.mQuoteToSessionType, this.mQuoteToSessionID);
                }
            }
            else if (null != mQuotingCatalog)
            {
                if (2 == mQuotingCatalog.getState())
                    onCatalogDeleted(mQuotingCatalog);
                else
                {
                    TeampelQuoteHandler.quoteURLToSession("teampel_prj_notefolder", mQuotingCatalog.getURL(), this.mQuoteToSessionType, this.mQuoteToSessionID);
                }
            }
        }

        private TeampelNote		            mQuotingNote;
        private TeampelNoteCatalog		    mQuotingCatalog;
    }

    /**
     * Set in onActivityCreate; the callbacks use it to start and stop the refresh spinner.
     */
    private SwipeRefreshLayout	mRefreshLayout;
    private NoteListActivity mActivity;
    /**
     * The catalog whose children are listed; catalog handles are matched against it in every event
     * callback.
     */
    private TeampelNoteCatalog mCatalog;
    private TeampelNoteManager mNoteMgr;
    /**
     * Open menus and handlers are stored so that destroy and deletion messages can close them;
     * each one clears its own field when it ends.
     */
    private NoteMenuDialogFragment mNoteMenu;
    private FolderMenuDialogFragment mFolderMenu;
    private MoveNoteHandler mMoveNoteHandler;
    /**
     * The note ID waiting to be opened; 0 means none. Results that finish loading or syncing retry
     * it, and a successful open clears it.
     */
    private int 				mViewNoteID;
    private QuoteNoteHandler    mQuoteHandler;
}
