/*
 * Supplies the rows of a picker that lists note catalogs and hands the tapped catalog back to its
 * activity. The activity must call onActivityCreate first: it stores the activity, subscribes this
 * object to the note manager's events and builds the item list, while onActivityDestroy
 * unsubscribes. Several manager callbacks rebuild the list the same way: loadCatalogList, then
 * filter, then refreshListView. Each row wraps one native catalog handle and holds a reference on
 * it until release.
 */
package com.velvivex.teampel.note;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.utility.TeampelUtility;

import java.util.Collections;
import java.util.Comparator;

public class NoteCatalogSelListItems extends TeampelUtility.TeampelListItemsBase<NoteCatalogSelListItems.CatalogListItem>
                                     implements TeampelNoteWrapper.ITeampelNoteManagerEventHandler {

    @Override
    public void onBeginLoadFromDB() {
    }

    @Override
    public void onLoadedFromDB() {
        // Items are rebuilt from the manager first, so the base class filter and the redraw that
        // follow both work on the new set.
        loadCatalogList();
        filter();
        refreshListView();
    }

    @Override
    public void onQueryCatalogList(int cmdNo) {
    }

    @Override
    public void onQueryNoteList(int cmdNo) {
    }

    @Override
    public void onQueryCatalogListResult(int cmdNo, int result) {
        // Only a result of 0 triggers a rebuild; any other result leaves the rows as they are.
        if ( result == 0 ) {
            loadCatalogList();
            filter();
            refreshListView();
        }
    }

    @Override
    public void onQueryNoteListResult(int cmdNo, int result, boolean hasMore) {
        if ( result == 0 ) {
            loadCatalogList();
            filter();
            refreshListView();
        }
    }

    @Override
    public void onSaveNoteToDB(long note, boolean create) {
        // 16: the note's catalog field
        if ( TeampelNoteWrapper.TeampelNote.isFieldChanged(note, TeampelNoteWrapper.GoNoteField_Catalog) ) {
            // Saves that leave the catalog field untouched skip the rebuild entirely.
            loadCatalogList();
            filter();
            refreshListView();
        }
    }

    @Override
    public void onUploadNote(long note, int cmdNo, boolean create, int changedFields) {
    }

    @Override
    public void onDeleteNote(long note, int cmdNo) {
    }

    @Override
    public void onUploadNoteResult(long note, int cmdNo, boolean create,
                                   int result, int changedFields) {
        // Of all note upload results, only this one rebuilds the catalog list.
        if ( result == TeampelNoteWrapper.ERR_Note_Res_CatalogNotExist ) {
            loadCatalogList();
            filter();
            refreshListView();
        }
    }

    @Override
    public void onDeleteNoteResult(long note, int cmdNo, int result) {
    }

    @Override
    public void onQueryNote(long note, int cmdNo, int queryFields) {
    }

    @Override
    public void onQueryNoteResult(long note, int cmdNo, int queryFields,
                                  int result) {
    }

    @Override
    public void onUploadImage(long note, String images) {
    }

    @Override
    public void onUploadImageResult(long note, String images, int result) {
    }

    @Override
    public void onUploadCatalog(long catalog, int cmdNo, boolean create, int changedFields) {
        // Rebuilds as soon as a catalog upload starts, without waiting for its result, so the list
        // follows the catalog's local state at once.
        loadCatalogList();
        filter();
        refreshListView();
    }

    @Override
    public void onDeleteCatalog(long catalog, int cmdNo) {
    }

    @Override
    public void onUploadCatalogResult(long catalog, int cmdNo, boolean create,
                                      int result, int changedFields) {
        // Of all catalog upload results, only this one triggers a rebuild.
        if ( result == TeampelNoteWrapper.Note_Res_CatalogAlreadyExist ) {
            loadCatalogList();
            filter();
            refreshListView();
        }
    }

    @Override
    public void onDeleteCatalogResult(long catalog, int cmdNo, int result) {
    }

    @Override
    public void onProjectNoteMsg(long note, int msg, int fields) {
    }

    @Override
    public void onProjectNoteCatalogMsg(long catalog, int msg, int fields) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is looked up from the clicked row view rather than by position; the chosen
        // catalog goes to the activity's handler before the activity closes.
        CatalogListItem item = findItemByView(view);
        mActivity.getEventHandler().onSelectCatalog(item.getCatalog());
        mActivity.finish();
    }

    private TeampelNoteWrapper.TeampelNoteManager mNoteMgr;

    public NoteCatalogSelListItems(TeampelNoteWrapper.TeampelNoteManager noteMgr) {
        mNoteMgr = noteMgr;
    }

    private NoteCatalogSelListActivity mActivity;

    /**
     * Must run before any callback arrives, because loadCatalogList and onItemClick both
     * dereference mActivity; the handler is registered before the first load so later changes
     * reach this object.
     */
    public void onActivityCreate(NoteCatalogSelListActivity activity) {
        super.onActivityCreate(activity);
        mActivity = activity;
        mNoteMgr.registerEventHandler(this);
        loadCatalogList();
    }

    public void onActivityDestroy(NoteCatalogSelListActivity activity) {
        super.onActivityDestroy(activity);
        // After this the manager stops calling into this object, so no rebuild touches a destroyed
        // activity.
        mNoteMgr.unRegisterEventHandler(this);
    }

    private void loadCatalogList() {
        // Starting from empty makes each rebuild replace the previous rows rather than append to
        // them.
        clearItems();
        long rootNative = mNoteMgr.getRootCatalog();
        // The root is wrapped here only to query it; it becomes a row itself only when the
        // activity's handler accepts it.
        TeampelNoteWrapper.TeampelNoteCatalog root = new TeampelNoteWrapper.TeampelNoteCatalog(rootNative);
        if ( mActivity.getEventHandler().isCatalogSelectable(root) ) {
            CatalogListItem rootitem = new CatalogListItem(rootNative);
            mItems.add(rootitem);
        }
        int count = root.getCatalogCount();
        // Only direct children of the root are visited, not deeper levels, and any child the
        // handler rejects is left out.
        for (int i=0; i < count; ++i) {
            long catalogNative = root.getCatalogByIndex(i);
            TeampelNoteWrapper.TeampelNoteCatalog catalog = new TeampelNoteWrapper.TeampelNoteCatalog(catalogNative);
            if ( mActivity.getEventHandler().isCatalogSelectable(catalog) ) {
                CatalogListItem item = new CatalogListItem(catalogNative);
                mItems.add(item);
            }
        }
        // default catalog first, the rest by name
        Collections.sort(mItems, new Comparator<CatalogListItem>(){

            @Override
            public int compare(CatalogListItem lhs, CatalogListItem rhs) {
                // Example: with the default catalog plus catalogs named "beta" and "Alpha", the
                // order is default, Alpha, beta, since names are compared without regard to case.
                int ret = 0;
                if ( lhs.getCatalog().isDefault() )
                    ret = -1;
                else if ( rhs.getCatalog().isDefault() )
                    ret = 1;
                else {
                    String name1 = lhs.getCatalog().getName();
                    String name2 = rhs.getCatalog().getName();
                    ret = name1.compareToIgnoreCase(name2);
                }
                return ret;
            }});
    }

    /**
     * One list row per catalog; both constructors take a reference through addRef, which release
     * balances, and release nulls the field so a second call does nothing.
     */
    static class CatalogListItem extends TeampelUtility.TeampelListItem {

        private TeampelNoteWrapper.TeampelNoteCatalog mCatalog;
        public CatalogListItem(TeampelNoteWrapper.TeampelNoteCatalog catalog) {
            mCatalog = catalog;
            mCatalog.addRef();
        }

        public CatalogListItem(long catalogNative) {
            mCatalog = new TeampelNoteWrapper.TeampelNoteCatalog(catalogNative);
            mCatalog.addRef();
        }

        @Override
        public long getItemId() {
            // The row id is the catalog's local ID, not its list position.
            return mCatalog.getLocalID();
        }

        @Override
        public void onRecycle() {
            super.onRecycle();
            // Dropping the holder turns updateCatalogIcon and updateCatalogName into no-ops once
            // the view may be serving another row.
            mViewHolder = null;
        }

        @Override
        public void release() {
            if ( mCatalog != null ) {
                mCatalog.release();
                mCatalog = null;
            }
        }

        public TeampelNoteWrapper.TeampelNoteCatalog getCatalog() {
            return mCatalog;
        }

        private ViewHolder mViewHolder;
        @Override
        protected View createItemView(int position, View convertView, ViewGroup parent) {
            // A freshly inflated view gets its child lookups cached in a ViewHolder stored as the
            // view's tag; a reused view just reads that tag back.
            if ( convertView == null ) {
                convertView = getLayoutInflater(parent).inflate(R.layout.note_catalog_listitem, null);
                mViewHolder = new ViewHolder();
                mViewHolder.mCatalogIcon = (ImageView)convertView.findViewById(R.id.catalog_icon);
                mViewHolder.mCatalogName = (TextView)convertView.findViewById(R.id.catalog_name);
                mViewHolder.mNoteCount = (TextView)convertView.findViewById(R.id.catalog_note_count);
                mViewHolder.mProgress = (ProgressBar)convertView.findViewById(R.id.catalog_progress);
                mViewHolder.mLocalIcon = (ImageView)convertView.findViewById(R.id.catalog_local_icon);
                mViewHolder.mArrow = (ImageView)convertView.findViewById(R.id.catalog_arrow);
                convertView.setTag(mViewHolder);
            }
            else {
                mViewHolder = (ViewHolder)convertView.getTag();
            }

            updateCatalogIcon();
            updateCatalogName();

            // Note count, local marker, progress and arrow are hidden on every bind, because this
            // picker shows only the icon and the name.
            mViewHolder.mNoteCount.setVisibility(View.GONE);
            mViewHolder.mLocalIcon.setVisibility(View.GONE);
            mViewHolder.mProgress.setVisibility(View.GONE);
            mViewHolder.mArrow.setVisibility(View.GONE);

            return convertView;
        }

        private void updateCatalogIcon() {
            if ( mViewHolder != null ) {
                // The default catalog always gets its own icon, whatever its name.
                if ( mCatalog.isDefault() )
                    mViewHolder.mCatalogIcon.setImageResource(R.drawable.note_catalog_default);
                else
                    mViewHolder.mCatalogIcon.setImageResource(R.drawable.note_catalog_custom);
            }
        }

        private void updateCatalogName() {
            if ( mViewHolder != null ) {
                // The default catalog shows a fixed string resource instead of its stored name.
                if ( mCatalog.isDefault() )
                    mViewHolder.mCatalogName.setText(R.string.note_defaultcatalog);
                else
                    mViewHolder.mCatalogName.setText(mCatalog.getName());
            }
        }
    }

    /**
     * Caches the child views of one inflated row so that rebinding a reused view skips repeated
     * findViewById lookups.
     */
    static class ViewHolder {
        public ImageView mCatalogIcon;
        public TextView mCatalogName;
        public TextView mNoteCount;
        public ProgressBar mProgress;
        public ImageView mLocalIcon;
        public ImageView mArrow;
    }
}
