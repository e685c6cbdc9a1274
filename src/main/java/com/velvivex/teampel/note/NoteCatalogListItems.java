package com.velvivex.teampel.note;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.note.TeampelNoteWrapper.ITeampelNoteManagerEventHandler;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNote;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteCatalog;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteManager;
import com.velvivex.teampel.utility.TeampelUtility;
import com.velvivex.teampel.utility.TeampelUtility.TeampelListItemsBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * List of note catalogs for NoteCatalogListActivity. It is also the note manager's event handler,
 * so rows, counts and status icons follow sync, upload and delete callbacks.
 */
public class NoteCatalogListItems extends
    TeampelListItemsBase<NoteCatalogListItems.CatalogListItem> implements OnRefreshListener,
    ITeampelNoteManagerEventHandler {

  private TeampelNoteManager    mNoteMgr;
  private SwipeRefreshLayout    mRefreshLayout;
  private NoteCatalogListActivity mActivity;
  private NoteCatalogMenuDialogFragment mCatalogMenu;

  /*
   * Method Name		:	public NoteCatalogListItems()
   * Description		:	construction function
   * Argument			:	TeampelNoteManager noteMgr
   * Return value		:	
   */
  public NoteCatalogListItems(TeampelNoteManager noteMgr) {
    super();
    mNoteMgr = noteMgr;
    // Turns on long presses so onItemLongClick can open the catalog menu.
    mLongClickable = true;
  }

  /*
   * Method Name		:	public void onRefresh()
   * Description		:	onRefresh method
   * Argument			:	
   * Return value		:	void
   */
  @Override
  public void onRefresh() {
    // While a sync runs, a pull starts no new query, and the spinner keeps going until a result
    // callback clears it.
    if (!mNoteMgr.isSyncing()) {
      // query catalog list
      mNoteMgr.queryCatalogList();
      // If the query did not leave the manager syncing, no result callback will clear the spinner,
      // so it is cleared here.
      if (!mNoteMgr.isSyncing()) {
        mRefreshLayout.setRefreshing(false);
      }
    }
    // Runs on every pull, whether or not a query was sent.
    TeampelNetState.isNetConnectedEx(mListView.getContext());
  }

  /*
   * Method Name		:	@Override public void onBeginLoadFromDB()
   * Description		:	onBeginLoadFromDB method
   * Argument			:	
   * Return value		:	void
   */
  @Override
  public void onBeginLoadFromDB() {
    // do nothing
  }

  /*
   * Method Name		:	@Override public void onLoadedFromDB()
   * Description		:	onLoadedFromDB method
   * Argument			:	
   * Return value		:	void
   */
  @Override
  public void onLoadedFromDB() {
    // initialize list items
    loadCatalogList();
    // filter
    filter();
    // refresh list view
    refreshListView();
    // stop refreshing
    if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing()) {
      // While a sync goes on after the database load, the spinner stays on and a later result
      // callback clears it.
      mRefreshLayout.setRefreshing(false);
    }
  }

  /*
   * Method Name		:	@Override public void onQueryCatalogList(final int
   *                          cmdNo)
   * Description		:	onQueryCatalogList method
   * Argument			:	final int cmdNo
   * Return value		:	void
   */
  @Override
  public void onQueryCatalogList(final int cmdNo) {
    // do nothing
  }

  /*
   * Method Name		:	@Override public void onQueryNoteList(final int
   *                          cmdNo)
   * Description		:	onQueryNoteList method
   * Argument			:	final int cmdNo
   * Return value		:	void
   */
  @Override
  public void onQueryNoteList(final int cmdNo) {
    // do nothing
  }

  /*
   * Method Name		:	@Override public void
   *                          onQueryCatalogListResult(final int cmdNo, final
   *                          int result)
   * Description		:	onQueryCatalogListResult method
   * Argument			:	final int cmdNo, final int result
   * Return value		:	void
   */
  @Override
  public void onQueryCatalogListResult(final int cmdNo, final int result) {
    // Only a zero result rebuilds the list. On any other result the old items stay, but the
    // spinner is still cleared below.
    if (result == 0) {
      loadCatalogList();
      filter();
      refreshListView();
    }
    if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing()) {
      mRefreshLayout.setRefreshing(false);
    }
  }

  /*
   * Method Name		:	@Override public void onQueryNoteListResult(final
   *                          int cmdNo, final int result, boolean hasMore)
   * Description		:	onQueryNoteListResult method
   * Argument			:	final int cmdNo, final int result, boolean hasMore
   * Return value		:	void
   */
  @Override
  public void onQueryNoteListResult(final int cmdNo, final int result,
      boolean hasMore) {
    if (result == 0) {
      loadCatalogList();
      filter();
      refreshListView();
    }
    // The title is updated whatever the result.
    mActivity.updateCatalogListTitle();
    if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing()) {
      mRefreshLayout.setRefreshing(false);
    }
  }

  /*
   * Method Name		:	@Override public void onSaveNoteToDB(final long
   *                          note, final boolean create)
   * Description		:	onSaveNoteToDB method
   * Argument			:	final long note, final boolean create
   * Return value		:	void
   */
  @Override
  public void onSaveNoteToDB(final long note, final boolean create) {
    if (create) {
        // A new note changes only its catalog's count, so just that catalog's rows are updated
        // instead of rebuilding the list.
        long catalogNative=TeampelNote.nGetCatalog(note);
        updateNoteCountForCatalog(catalogNative);
        mActivity.updateCatalogListTitle();
    } else {
        // For an edited note the list is rebuilt only when field flag 16 changed. Other edits
        // leave the rows as they are.
        if(TeampelNote.isFieldChanged(note, TeampelNoteWrapper.GoNoteField_Catalog)){
            loadCatalogList();
            filter();
            refreshListView();
        }
    }
  }

  /*
   * Method Name		:	@Override public void onUploadNote(final long note,
   *                          final int cmdNo, final boolean create, final int
   *                          fields)
   * Description		:	onUploadNote method
   * Argument			:	final long note, final int cmdNo, final boolean
   *                          create, final int fields
   * Return value		:	void
   */
  @Override
  public void onUploadNote(final long note, final int cmdNo,
      final boolean create, final int fields) {
    // do nothing
  }

  /*
   * Method Name		:	@Override public void onDeleteNote(final long note,
   *                          final int cmdNo)
   * Description		:	onDeleteNote method
   * Argument			:	final long note, final int cmdNo
   * Return value		:	void
   */
  @Override
  public void onDeleteNote(final long note, final int cmdNo) {
      // Refreshes the count of the deleted note's catalog in both the full and the filtered list.
      long catalogNative=TeampelNote.nGetCatalog(note);
      updateNoteCountForCatalog(catalogNative);
      mActivity.updateCatalogListTitle();
      // stop refreshing
      if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing()) {
      mRefreshLayout.setRefreshing(false);
      }
  }

  /*
   * Method Name		:	@Override public void onUploadNoteResult(final long
   *                          note, final int cmdNo, final boolean create, final
   *                          int result, final int fields)
   * Description		:	onUploadNoteResult method
   * Argument			:	final long note, final int cmdNo, final boolean
   *                          create, final int result, final int fields
   * Return value		:	void
   */
  @Override
  public void onUploadNoteResult(final long note, final int cmdNo,
      final boolean create, final int result, final int fields) {
    // stop refreshing
    if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing()) {
      mRefreshLayout.setRefreshing(false);
    }
    // Result 34087021 rebuilds the whole list. Any other result only refreshes the count of the
    // note's catalog.
    if (result == TeampelNoteWrapper.ERR_Note_Res_CatalogNotExist) {
      loadCatalogList();
      filter();
      refreshListView();
    } else {
      long catalogNative=TeampelNote.nGetCatalog(note);
      updateNoteCountForCatalog(catalogNative);
    }
  }

  /*
   * Method Name		:	@Override public void onDeleteNoteResult(final long
   *                          note, final int cmdNo, final int result)
   * Description		:	onDeleteNoteResult method
   * Argument			:	final long note, final int cmdNo, final int result
   * Return value		:	void
   */
  @Override
  public void onDeleteNoteResult(final long note, final int cmdNo,
      final int result) {
    // do nothing
  }

  /*
   * Method Name		:	@Override public void onQueryNote(final long note,
   *                          final int cmdNo, final int fields)
   * Description		:	onQueryNote method
   * Argument			:	final long note, final int cmdNo, final int
   *                          fields
   * Return value		:	void
   */
  @Override
  public void onQueryNote(final long note, final int cmdNo, final int fields) {
    // do nothing
  }

  /*
   * Method Name		:	@Override public void onQueryNoteResult(final long
   *                          note, final int cmdNo, final int fields, final int
   *                          result)
   * Description		:	onQueryNoteResult method
   * Argument			:	final long note, final int cmdNo, final int
   *                          fields, final int result
   * Return value		:	void
   */
  @Override
  public void onQueryNoteResult(final long note, final int cmdNo,
      final int fields, final int result) {
        // Only result 34086921 touches the list: the note's catalog count and the activity title
        // are refreshed.
        if (TeampelNoteWrapper.ERR_Note_Res_NoteNotExist == result) {
            long catalogNative=TeampelNote.nGetCatalog(note);
            updateNoteCountForCatalog(catalogNative);
            mActivity.updateCatalogListTitle();
        }
  }

  /*
   * Method Name		:	@Override public void onUploadImage(long note, String
   *                          md5)
   * Description		:	onUploadImage method
   * Argument			:	long note, String md5
   * Return value		:	void
   */
  @Override
  public void onUploadImage(final long note, final String md5) {
    // do nothing
  }

  /*
   * Method Name		:	@Override public void onUploadImageResult(long note,
   *                          String md5, int result)
   * Description		:	onUploadImageResult method
   * Argument			:	long note, String md5, int result
   * Return value		:	void
   */
  @Override
  public void onUploadImageResult(final long note, final String md5,
      final int result) {
    if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing()) {
      mRefreshLayout.setRefreshing(false);
    }
  }

  /*
   * Method Name		:	@Override public void onUploadCatalog(long catalog,
   *                          int cmdNo, boolean create, int fields)
   * Description		:	onUploadCatalog method
   * Argument			:	long catalog, int cmdNo, boolean create, int
   *                          fields
   * Return value		:	void
   */
  @Override
  public void onUploadCatalog(final long catalog, final int cmdNo,
      final boolean create, final int fields) {
    // The list is rebuilt when the upload starts, so the changed catalog shows before its result
    // arrives.
    loadCatalogList();
    filter();
    refreshListView();
  }
  
  /*
   * Method Name		:	@Override public void onDeleteCatalog(long catalog, int cmdNo)
   * Description		:	onDeleteCatalog method
   * Argument			:	long catalog, int cmdNo
   * Return value		:	void
   */
  @Override
  public void onDeleteCatalog(final long catalog, final int cmdNo) {
    // Only the title is updated; rows are removed by deleteCatalog.
    mActivity.updateCatalogListTitle();
  }

  /*
   * Method Name		:	@Override public void onUploadCatalogResult(long
   *                          catalog, int cmdNo, boolean create, int result,
   *                          int fields)
   * Description		:	onUploadCatalogResult method
   * Argument			:	long catalog, int cmdNo, boolean create, int
   *                          result, int fields
   * Return value		:	void
   */
  @Override
  public void onUploadCatalogResult(final long catalog, final int cmdNo,
      final boolean create, final int result, final int fields) {
    if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing()) {
      mRefreshLayout.setRefreshing(false);
    }
    // Status is updated for every result, so the progress and local icons follow the upload
    // outcome.
    updateStatusForCatalog(catalog);
    
    // Result 34087022 rebuilds the list. The existing-name toast shows only when create is false.
    if (result == TeampelNoteWrapper.Note_Res_CatalogAlreadyExist) {
        if (!create) {
            Toast.makeText(mActivity.getView().getContext(), mActivity.getView().getResources().getString(
            R.string.note_folder_error_nameexists), Toast.LENGTH_SHORT).show();
        }
        loadCatalogList();
        filter();
        refreshListView();
    }
  }
    @Override
    public void onDeleteCatalogResult(final long catalog, final int cmdNo, final int result) {
        if (mRefreshLayout.isRefreshing() && !mNoteMgr.isSyncing()) {
        mRefreshLayout.setRefreshing(false);
        }
    }

  /*
   * Method Name		:	@Override public void onProjectNoteMsg(long note,
   *                          int msgType, int changedFields)
   * Description		:	onProjectNoteMsg method
   * Argument			:	long note, int msgType, int changedFields
   * Return value		:	void
   */
  @Override
  public void onProjectNoteMsg(final long note, final int msgType,
      final int changedFields) {
    // do nothing
  }
  
  @Override
  public void onProjectNoteCatalogMsg(final long catalog, final int msgType,
      final int changedFields) {
    // do nothing
  }

  /*
   * Method Name		:	@Override public void onItemClick(AdapterView<?> parent, View
   *                          view, int position, long id)
   * Description		:	onItemClick method
   * Argument			:	AdapterView<?> parent, View
   *                          view, int position, long id)
   * Return value		:	void
   */
  @Override
  public void onItemClick(final AdapterView<?> parent, final View view,
      final int position, final long id) {
    // The adapter view's context is the hosting ZRealActivity, and the note list opens as a fake
    // activity inside it.
    ZRealActivity realActivity = (ZRealActivity) parent.getContext();
    CatalogListItem item = findItemByView(view);
    NoteListActivity activity = new NoteListActivity(item.getCatalog());
    realActivity.startFakeActivity(activity);
  }

  /*
   * Method Name		:	@Override public boolean onItemLongClick(AdapterView<?> parent, View
   *                          view, int position, long id)
   * Description		:	onItemLongClick method
   * Argument			:	AdapterView<?> parent, View
   *                          view, int position, long id
   * Return value		:	boolean
   */
  @Override
  public boolean onItemLongClick(final AdapterView<?> parent, final View view,
      final int position, final long id) {
    boolean handled = false;
    CatalogListItem item = findItemByView(view);
    // The default catalog has no menu. Returning false leaves that long press unhandled.
    if (!item.getCatalog().isDefault()) {
        showCatalogMenu(item);
        handled = true;
    }
    return handled;
  }

  
  /**
   * The handler is registered before loadFromDB or queryCatalogList is called, so their callbacks
   * reach this list.
   */
  public void onActivityCreate(NoteCatalogListActivity activity){
      super.onActivityCreate(activity);
      mActivity = activity;
      // get swipe refresh layout
      mRefreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.activity_list_refresh);
      mRefreshLayout.setColorSchemeResources(R.color.message_loading_progress_color_1,
          R.color.message_loading_progress_color_2, R.color.message_loading_progress_color_3,
          R.color.message_loading_progress_color_4);
      mRefreshLayout.setOnRefreshListener(this);
      // init notemgr
      mNoteMgr.registerEventHandler(this);
      // load from db or init items, depending on sync state
      int syncState = mNoteMgr.getSyncState();
      // State 0 loads from the database and the list is built in onLoadedFromDB. State 1 builds
      // nothing here. Any other state builds the list at once from the manager's catalogs.
      if (syncState == 0) {
      mNoteMgr.loadFromDB();
      } else if (1 != syncState) {
      loadCatalogList();
      }
      // sync catalog and note if necessary
      if (!mNoteMgr.isSyncing()) {
          // Only states 3 and 5 start a catalog query, and only when no sync is running.
          int state = mNoteMgr.getSyncState();
          if ((state == 3
            || state == 5)) {
          mNoteMgr.queryCatalogList();
        }
      }
      // show refreshing while note manager is syncing
      if (mNoteMgr.isSyncing()) {
          // Checked after the possible query, so the spinner also shows for a sync that query just
          // started.
          mRefreshLayout.setRefreshing(true);
      }
      TeampelNetState.isNetConnectedEx(mListView.getContext());
  }
  
  public void onActivityDestroy(NoteCatalogListActivity activity){
      super.onActivityDestroy(activity);
      // Unregistered so the manager no longer calls into this list after its activity is gone. An
      // open catalog menu is dismissed along with it.
      mNoteMgr.unRegisterEventHandler(this);
      if (mCatalogMenu != null) {
          // A menu that the activity's teardown already removed has no manager to leave.
          if (mCatalogMenu.getFragmentManager() != null)
              mCatalogMenu.dismiss();
          mCatalogMenu = null;
      }
  }

  /**
   * Rebuilds mFilteredItems from mItems. With a null or empty key the filtered list stays empty.
   * The default catalog never matches. Names match by substring ignoring case, e.g. key "WO"
   * matches "Homework". Each match is a new item holding its own catalog reference.
   */
  @Override
  protected void filter(){
    clearFilteredItems();
    if (mFilterKey!=null && !mFilterKey.isEmpty()) {
        int count=mItems.size();
        for (int i = 0; i < count; i++) {
          CatalogListItem item = mItems.get(i);
          if(item.getCatalog().isDefault()){
            continue;
          }
            String catalogName = item.getCatalog().getName();
            catalogName = catalogName.toLowerCase();
            String testKey = mFilterKey.toLowerCase();
            if (catalogName.contains(testKey)) {
              CatalogListItem fileterItem = new CatalogListItem(item.getCatalog());
              mFilteredItems.add(fileterItem);
            }
        }
      }
  }


    /**
     * Rebuilds mItems as the root catalog plus each of its direct children, sorted by
     * CatalogNameComparator. The filtered list is untouched, so callers run filter() afterwards.
     */
    private void loadCatalogList() {
        clearItems();
        long rootNative = mNoteMgr.getRootCatalog();
        TeampelNoteCatalog root = new TeampelNoteCatalog(rootNative);
        CatalogListItem rootitem = new CatalogListItem(rootNative);
        mItems.add(rootitem);
        int count = root.getCatalogCount();
        for (int i = 0; i < count; i++) {
          long catalogNative = root.getCatalogByIndex(i);
          CatalogListItem item = new CatalogListItem(catalogNative);
          mItems.add(item);
        }
        Collections.sort(mItems, new CatalogNameComparator());
    }
    
    // default catalog first, then the others by name ignoring case
    private class CatalogNameComparator implements Comparator<CatalogListItem> {
        @Override
        public int compare(CatalogListItem lhs, CatalogListItem rhs) {
            int i;
            if (lhs.getCatalog().isDefault()) {
                i = -1;
            } else if(rhs.getCatalog().isDefault()){
                i= 1;
            } else {
            String name1 = lhs.getCatalog().getName();
            String name2 = rhs.getCatalog().getName();
                // E.g. "beta" and "Alpha" sort as Alpha, beta, since case is ignored.
                i = name1.compareToIgnoreCase(name2);
            }
            return i;
        }
    }
  
  
  /**
   * Either array entry may be null when that list lacks the catalog; nulls are skipped.
   */
  private void updateNoteCountForCatalog(long catalogNative){
      CatalogListItem[] items = getItemsByCatalog(catalogNative);
      for (int i = 0; i < items.length; i++) {
        if (items[i] != null) {
          items[i].updateNoteCount();
        }
      }
  }
  
  private void updateNameForCatalog(long catalogNative){
      CatalogListItem[] items = getItemsByCatalog(catalogNative);
      for (int i = 0; i < items.length; i++) {
        if (items[i] != null) {
          items[i].updateCatalogName();
        }
      }
  }
  
  private void updateStatusForCatalog(long catalogNative){
      CatalogListItem[] items = getItemsByCatalog(catalogNative);
      for (int i = 0; i < items.length; i++) {
        if (items[i] != null) {
          items[i].updateStatus();
        }
      }
  }

  /**
   * Matches by native handle, not by name, and returns the first match or null.
   */
  private CatalogListItem getItemByCatalog(long catalogNative, boolean filter) {
    ArrayList<CatalogListItem> items;
    if (filter) {
      items = mFilteredItems;
    } else {
      items = mItems;
    }
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).getCatalog().getNative() == catalogNative) {
        return items.get(i);
      }
    }
    return null;
  }
  
    /**
     * Returns -1 when the chosen list has no item for the catalog.
     */
    private int getItemIndexByCatalog(long catalogNative, boolean filter) {
        ArrayList<CatalogListItem> items;
        if (filter) {
          items = mFilteredItems;
        } else {
          items = mItems;
        }
        for (int i = 0; i < items.size(); i++) {
          if (items.get(i).getCatalog().getNative() == catalogNative) {
            return i;
          }
        }
        return -1;
    }
  
  // item from the full list and item from the filtered list
  private CatalogListItem[] getItemsByCatalog(long catalogNative) {
    // An entry is null when that list has no item for the catalog.
    CatalogListItem items[] = { getItemByCatalog(catalogNative, false),
        getItemByCatalog(catalogNative, true) };
    return items;
  }
  
  private void showCatalogMenu(CatalogListItem item){
      ZRealActivity realActivity = mActivity.getRealActivity();
      // Kept in mCatalogMenu so onActivityDestroy can dismiss it; onDismiss clears it.
      mCatalogMenu = new NoteCatalogMenuDialogFragment(NoteCatalogListItems.this, item.getCatalog());
      mCatalogMenu.show(realActivity.getFragmentManager(), "note.cataloglist.menu");
  }
  
  private void deleteCatalog(long catalogNative){
      
      // Each list is searched on its own, since the filtered list holds its own items for the same
      // catalog.
      int index = getItemIndexByCatalog(catalogNative, false);
      if(index>=0 ){
          mItems.remove(index).release();
      }
      index = getItemIndexByCatalog(catalogNative, true);
      if(index>=0 ){
          mFilteredItems.remove(index).release();
      }
      TeampelNoteCatalog.nDelete(catalogNative);
      refreshListView();
  }
  
  private void alertDeleteCatalog(final long catalogNative) {
      ZRealActivity realActivity = mActivity.getRealActivity();
      String msg = realActivity.getString(R.string.note_deletecatalog_prompt,TeampelNoteCatalog.nGetName(catalogNative));
      // Deletion runs only when OK is pressed.
      TeampelAlertDialog dialog = new TeampelAlertDialog(realActivity, msg,
        GDialogIds.DIALOG_ID_NOTE_CATALOG_DELETE_PROMPT, TeampelAlertDialog.TADIALOG_BTN_OKCancel,
        new TeampelAlertDialog.OnAlertBtnClickListener() {
          @Override
          public void onClickOKBtn(final int dialogid) {
              deleteCatalog(catalogNative);
          }
        });
      dialog.showDialog();
  }
  
 /*
   * Class Name		:	class NoteCatalogMenuDialogFragment
                            extends DialogFragment
   * Parent Class		:	DialogFragment
   * Argument			:	
   * Description		:	catalog menu (delete / edit)
   */

  public static class NoteCatalogMenuDialogFragment extends DialogFragment {

    private NoteCatalogListItems mOwner;
    private TeampelNoteCatalog mCatalog;

    public NoteCatalogMenuDialogFragment() {
    }

    NoteCatalogMenuDialogFragment(NoteCatalogListItems owner, TeampelNoteCatalog catalog) {
      mOwner = owner;
      mCatalog = catalog;
      // The menu holds its own reference so the catalog stays usable while the dialog is open. It
      // is released in onDismiss.
      mCatalog.addRef();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A menu restored with a re-created activity has lost its catalog, so it closes.
      if (mOwner == null) {
        setShowsDialog(false);
        dismissAllowingStateLoss();
      }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.mListView.getContext());
      builder.setItems(R.array.note_catalog_list_menu, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int which) {
          // Item 0 deletes: a catalog with notes asks for confirmation first, and an empty one is
          // deleted at once. Item 1 opens the edit screen with the root catalog and this catalog.
          if (which == 0) {
            if(mCatalog.getNoteCount()>0){
                mOwner.alertDeleteCatalog(mCatalog.getNative());
            } else {
              mOwner.deleteCatalog(mCatalog.getNative());
            }
          } else if (1 == which) {
              long rootNative = mOwner.mNoteMgr.getRootCatalog();
              TeampelNoteCatalog root = new TeampelNoteCatalog(rootNative);
              NoteCatalogEditActivity activity= new NoteCatalogEditActivity(root,mCatalog);
              mOwner.mActivity.startFakeActivity(activity);
          }
        }
      });
      return builder.create();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
      // Clears the owner's field so onActivityDestroy does not dismiss this menu again.
      mOwner.mCatalogMenu = null;
      mCatalog.release();
      mCatalog=null;
      super.onDismiss(dialog);
    }
  }
  
  /**
   * View references cached in a row view's tag, so a recycled view skips findViewById.
   */
  static class ViewHolder {
    public ImageView mCatalogIcon;
    public TextView  mCatalogName;
    public TextView  mNoteCount;
    public ProgressBar mProgress;
    public ImageView mLocalIcon;
    } 

  /**
   * One row. It holds a reference on its catalog from construction until release().
   */
  static class CatalogListItem extends TeampelUtility.TeampelListItem {

    private TeampelNoteCatalog     mCatalog;
    private ViewHolder mViewHolder;

    /*
     * Method Name		:	public CatalogListItem(TeampelNoteCatalog catalog)
     * Description		:	constructor
     * Argument			:	TeampelNoteCatalog catalog
     * Return value		:	
     */
    public CatalogListItem(TeampelNoteCatalog catalog) {
      super();
      mCatalog = catalog;
      mCatalog.addRef();
    }
    
    /**
     * Wraps the native handle in a new wrapper and takes a reference on it.
     */
    public CatalogListItem(long catalogNative) {
      super();
      mCatalog = new TeampelNoteCatalog(catalogNative);
      mCatalog.addRef();
    }

    @Override
    public long getItemId() {
      // Row ids come from the catalog's local id.
      return mCatalog.getLocalID();
    }
    
    @Override
    public void onRecycle(){
      super.onRecycle();
      // After recycling the row has no view, so the update methods do nothing until createItemView
      // runs again.
      mViewHolder=null;
    }

    @Override
    public void release() {
      // A second call does nothing.
      if (mCatalog != null) {
        mCatalog.release();
        mCatalog = null;
      }
    }

    public TeampelNoteCatalog getCatalog() {
      return mCatalog;
    }

    @SuppressLint("InflateParams")
    @Override
    protected View createItemView(final int position, View convertView, ViewGroup parent) {
        // A new view gets a fresh ViewHolder in its tag. A recycled view's holder is taken over by
        // this item.
        if (convertView == null) {
            convertView = getLayoutInflater(parent).inflate(R.layout.note_catalog_listitem, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mCatalogIcon = (ImageView) convertView.findViewById(R.id.catalog_icon);
            mViewHolder.mCatalogName = (TextView) convertView.findViewById(R.id.catalog_name);
            mViewHolder.mNoteCount = (TextView) convertView.findViewById(R.id.catalog_note_count);
            mViewHolder.mProgress = (ProgressBar) convertView.findViewById(R.id.catalog_progress);
            mViewHolder.mLocalIcon = (ImageView) convertView.findViewById(R.id.catalog_local_icon);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        updateCatalogIcon();
        updateCatalogName();
        updateNoteCount();
        updateStatus();
        return convertView;
    }
    
    private void updateCatalogIcon(){
        if(mViewHolder==null){
            return;
        }
        if(mCatalog.isDefault()){
            mViewHolder.mCatalogIcon.setImageResource(R.drawable.note_catalog_default);
        } else {
            mViewHolder.mCatalogIcon.setImageResource(R.drawable.note_catalog_custom);
        }
    }
    
    public void updateCatalogName() {
        if(mViewHolder==null){
            return;
        }
        if(mCatalog.isDefault()){
                mViewHolder.mCatalogName.setText(R.string.note_defaultcatalog);
            } else {
                mViewHolder.mCatalogName.setText(mCatalog.getName());
            }
    }
    
    public void updateNoteCount(){
        if(mViewHolder==null){
            return;
        }
        // E.g. 3 notes shows "(3)".
        String strCount = "(" + mCatalog.getNoteCount() + ")";
        mViewHolder.mNoteCount.setText(strCount);
    }

    // progress while uploading, local icon while there are unsent changes
    public void updateStatus(){
        if(mViewHolder==null){
            return;
        }
        // A positive upload command number shows only the progress bar.
        if(mCatalog.getUploadingCmdNo()>0){
            mViewHolder.mProgress.setVisibility(View.VISIBLE);
            mViewHolder.mLocalIcon.setVisibility(View.GONE);
        } else {
            mViewHolder.mProgress.setVisibility(View.GONE);
            if (mCatalog.getChangedFields()==0x00) {
                mViewHolder.mLocalIcon.setVisibility(View.GONE);
              } else {
                mViewHolder.mLocalIcon.setVisibility(View.VISIBLE);
              }
        }
    }

  }  
}
