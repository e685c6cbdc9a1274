/*
 * Maintains the rows of a session-picker list and the adapter that draws them from one shared item
 * list. Each row is an item object that builds and keeps its own view, reports its view type and
 * handles its own click, while the adapter only forwards to the item at a given position. Callers
 * fill the list with the add methods and then call refresh to redraw. Between onActivityCreate and
 * onActivityDestroy it listens to team, project and group changes. It drops normal rows whose
 * session has gone and passes removals, list changes and picks on to mListener.
 */
package com.velvivex.teampel;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.group.GroupListData;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.project.ProjectListData;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.user.TUserWrapper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Clicks arrive through the overridden onOneItemClick, recycled views through onMovedToScrapHeap,
 * and data changes through the three observer interfaces.
 */
public class ChooseSessionItems extends OnOneItemClickListenter 
                                implements AbsListView.RecyclerListener, PeopleWrapper.ITeamEventHandler,
                                           ProjectListData.ProjectListChangeObserver, GroupListData.GroupListChangeObserver
{
    
    /**
     * Holds no data of its own: every call reads mItems of the enclosing instance, so edits to
     * mItems show only after refresh calls notifyDataSetChanged.
     */
    public class ChooseSessionListAdapter extends BaseAdapter 
    {
        
        public int getCount() 
        {
            return mItems.size();
        }

        public Object getItem(int position) 
        {
            return mItems.get(position);
        }

        public long getItemId(int position) 
        {
            // Every row reports id 0, so ids cannot tell rows apart; clicks are resolved by
            // position instead.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // The item decides about reuse: once it has built a view it returns that one and
            // ignores the convertView offered here.
            return mItems.get(position).getView(position, convertView, parent);
        }
        
        @Override
        public boolean isEnabled(int position)
        {
            // Section headers answer false, which keeps them from being clicked or highlighted.
            return mItems.get(position).isEnabled();
        }
        
        @Override
        public int getItemViewType(int position)
        {
            // The value must lie in 0 to CHOOSESESSION_NUM_ITEM_TYPES - 1, because ListView uses
            // it to pick a recycle bin.
            return mItems.get(position).getType();
        }
        
        @Override
        public int getViewTypeCount()
        {
            return CHOOSESESSION_NUM_ITEM_TYPES;
        }
    }
    
    /**
     * Base of every row. An item caches the view it built in mItemView until ListView moves that
     * view to the scrap heap; the next getView then builds again.
     */
    public abstract static class ChooseSessionItem
    {
        /**
         * Set by getView and cleared by onRecycle; findItemByView compares recycled views against
         * it by identity.
         */
        protected View           mItemView;
        
        public abstract int getType();
        protected abstract void onSelected();
        protected abstract View createItemView(int position, View convertView, ViewGroup parent);
        
        public View getView()
        {
            return mItemView;
        }
        
        /**
         * Builds at most once per item: later calls return the cached view even when ListView
         * passes a different convertView, until onRecycle clears it.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (mItemView == null)
            {
                mItemView = createItemView(position, convertView, parent);
            }
            
            return mItemView;
        }
        
        public void onRecycle()
        {
            mItemView = null;
        }
        
        public boolean isEnabled()
        {
            return true;
        }
        
        protected static LayoutInflater getLayoutInflater(View parent)
        {
            return getRealActivity(parent).getLayoutInflater();
        }
        
        /**
         * Assumes the view's context is a ZRealActivity; any other context fails with
         * ClassCastException.
         */
        protected static ZRealActivity getRealActivity(View parent)
        {
            return (ZRealActivity)(parent.getContext());
        }
    }
    
    /**
     * Row types returned by getType and reported to the adapter as view types, so each must be
     * distinct.
     */
    static final public int CHOOSESESSION_ITEM_NORMAL   = 0;
    static final public int CHOOSESESSION_ITEM_CATEGORY = 1;
    static final public int CHOOSESESSOIN_ITEM_SECTION_HEADER = 2;
    /**
     * Must equal the number of row types above; raise it when adding a type.
     */
    static final public int CHOOSESESSION_NUM_ITEM_TYPES = 3;
    
    
    /**
     * Row showing a category label; left abstract because onSelected is up to subclasses.
     */
    static public abstract class ChooseSessionCategoryItem extends ChooseSessionItem
    {
        /**
         * Label sources: a positive mTextResource wins over mText, and with neither set the label
         * is empty.
         */
        public String mText;
        public int    mTextResource;
        
        private CategoryItemViewHolder mViewHolder;
        
        @Override
        public int getType()
        {
            return CHOOSESESSION_ITEM_CATEGORY;
        }
        
        @SuppressLint("InflateParams") @Override
        protected View createItemView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // Inflated without a parent; the holder is stored as the view tag so a recycled
                // view can be rebound without findViewById.
                convertView = this.getLayoutInflater(parent).inflate(R.layout.people_node_listitem, null);
                mViewHolder = new CategoryItemViewHolder();
                mViewHolder.mText = (TextView)convertView.findViewById(R.id.text);
                convertView.setTag(mViewHolder);
            }
            else
            {
                // A recycled convertView carries the holder of the item that made it; this item
                // takes the holder over and rewrites the text.
                mViewHolder = (CategoryItemViewHolder)convertView.getTag();
            }
            updateText();
            return convertView;
        }
        
        /**
         * Does nothing before a view exists. With mTextResource 0 and mText "Teams", the label
         * reads "Teams".
         */
        private void updateText()
        {
            if (mViewHolder != null)
            {
                if (mTextResource > 0)
                {
                    mViewHolder.mText.setText(mTextResource);
                }
                else if (mText != null)
                {
                    mViewHolder.mText.setText(mText);
                }
                else
                {
                    mViewHolder.mText.setText("");
                }
            }
        }
    }
    
    static private class CategoryItemViewHolder
    {
        public TextView mText;
    }
    
    /**
     * Row for one session; id, type, icon and title are copied in once at construction and not
     * reread.
     */
    static public abstract class ChooseSessionNormalItemBase extends ChooseSessionItem
    {
        public String mSessionID;
        public String mSessionType;
        public String mSessionIcon;
        public String mSessionTitle;
        
        private NormalItemViewHolder mViewHolder;
        /**
         * Three states: -1 not checked yet, 1 gif, 0 not gif; set on first bind so the icon file
         * is probed once per item.
         */
        private int mIsHeadIconGif = -1;
        
        public ChooseSessionNormalItemBase()
        {
        }
        
        public ChooseSessionNormalItemBase(long sessionNativeID)
        {
            // Values are read from the native session list by its handle; the handle itself is not
            // kept.
            mSessionID    = SessionListWrapper.getSessionID(sessionNativeID);
            mSessionType  = SessionListWrapper.getSessionType(sessionNativeID);
            mSessionIcon  = SessionListWrapper.getSessionIcon(sessionNativeID);
            mSessionTitle = SessionListWrapper.getSessionTitle(sessionNativeID);
        }
        
        @Override
        public int getType()
        {
            return CHOOSESESSION_ITEM_NORMAL;
        }
        
        @SuppressLint("InflateParams") @Override
        protected View createItemView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = this.getLayoutInflater(parent).inflate(R.layout.chooose_session_normal_item, null);
                mViewHolder = new NormalItemViewHolder();
                mViewHolder.mHeadIcon = (TeampelImageView)convertView.findViewById(R.id.headicon);
                mViewHolder.mTitle    = (TextView)convertView.findViewById(R.id.title);
                convertView.setTag(mViewHolder);
            }
            else
            {
                mViewHolder = (NormalItemViewHolder)convertView.getTag();
            }
            updateHeadIcon();
            updateTitle();
            
            return convertView;
        }
        
        private void updateHeadIcon()
        {
            if (mViewHolder == null)
            {
                return;
            }
            
            TeampelImageView headIcon = mViewHolder.mHeadIcon;
            // Null or empty icon uses the default contact picture, the two keywords (compared
            // ignoring case) pick built-in pictures, and any other value is passed to the image
            // view as a file.
            if ((mSessionIcon == null) || mSessionIcon.isEmpty())
            {
                headIcon.setImageResource(R.drawable.contact);
            }
            else if (mSessionIcon.equalsIgnoreCase("message_project"))
            {
                headIcon.setImageResource(R.drawable.message_project);
            }
            else if (mSessionIcon.equalsIgnoreCase("message_group"))
            {
                headIcon.setImageResource(R.drawable.message_group);
            }
            else
            {
                // check once whether the icon file is a gif and cache the result
                if (mIsHeadIconGif < 0)
                {
                    // A native image is created only to test the format and is released right
                    // after the check.
                    long imageNativeID = GUIImageWrapper.createGUIImage(mSessionIcon);
                    
                    if (GUIImageWrapper.isGif(imageNativeID))
                    {
                        mIsHeadIconGif = 1;
                    }
                    else
                    {
                        mIsHeadIconGif = 0;
                    }
                    
                    GUIImageWrapper.releaseGUIImage(imageNativeID);
                }
                
                if (mIsHeadIconGif > 0)
                {
                    headIcon.setGifFile(mSessionIcon);
                }
                else
                {
                    headIcon.setBitmapFile(mSessionIcon);
                }
            }
        }
        
        private void updateTitle()
        {
            if (mViewHolder != null)
            {
                mViewHolder.mTitle.setText(mSessionTitle);
            }
        }
    }
    

    /**
     * Inner, not static, so onSelected can reach onSessionSelected of the enclosing list, which
     * forwards to mListener.
     */
    public class ChooseSessionNormalItem extends ChooseSessionNormalItemBase
    {
        ChooseSessionNormalItem()
        {
        }
        
        ChooseSessionNormalItem(long sessionNativeID)
        {
            super(sessionNativeID);
        }
        
        @Override
        protected void onSelected()
        {
            onSessionSelected(mSessionType, mSessionID, mSessionTitle);
        }
    }
    
    private static class NormalItemViewHolder
    {
        public TeampelImageView mHeadIcon;
        public TextView         mTitle;
    }
    
    /**
     * Section header row; never clickable, so onSelected stays empty.
     */
    public static class ChooseSessionSectionItem extends ChooseSessionItem
    {
        public String mTitle;
        public int mTitleResource;
        private SectionItemViewHolder mViewHolder;
        
        public int getType()
        {
            return CHOOSESESSOIN_ITEM_SECTION_HEADER;
        }
        
        @SuppressLint("InflateParams") @Override
        protected View createItemView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = this.getLayoutInflater(parent).inflate(R.layout.list_section_item, null);
                mViewHolder = new SectionItemViewHolder();
                mViewHolder.mTitle = (TextView)convertView.findViewById(R.id.title);
                convertView.setTag(mViewHolder);
            }
            else
            {
                mViewHolder = (SectionItemViewHolder)convertView.getTag();
            }
            
            // Same order as category labels: positive resource id first, then text, else an empty
            // label.
            if (mTitleResource > 0)
            {
                mViewHolder.mTitle.setText(mTitleResource);
            }
            else if (mTitle != null)
            {
                mViewHolder.mTitle.setText(mTitle);
            }
            else
            {
                mViewHolder.mTitle.setText("");
            }
            
            return convertView;
        }
        
        @Override
        public boolean isEnabled()
        {
            return false;
        }
        
        @Override
        protected void onSelected()
        {
        }
    }
    
    private static class SectionItemViewHolder
    {
        public TextView mTitle;
    }
    
    /**
     * Rows in display order; adapter positions index straight into this list.
     */
    protected ArrayList<ChooseSessionItem> mItems = new ArrayList<ChooseSessionItem>();
    protected ChooseSessionListAdapter     mAdapter;
    public ListView                        mListView;
    /**
     * May be null; every callback checks it before use.
     */
    public ChooseSessionFakeActivity.ChooseSessionListener mListener;

    
    /**
     * Installs the adapter, click listener and recycler listener on the given list view right
     * away, so rows added later appear only after refresh.
     */
    public ChooseSessionItems(ListView listView)
    {
        mAdapter  = new ChooseSessionListAdapter();
        mListView = listView;
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setRecyclerListener(this);
    }
    
    public ZRealActivity getRealActivity()
    {
        // Same ZRealActivity cast assumption as in the items.
        return ((ZRealActivity)mListView.getContext());
    }
    
    public LayoutInflater getLayoutInflater()
    {
        return getRealActivity().getLayoutInflater();
    }
    
    @Override
    public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        // The position indexes mItems directly; section rows never get here because they report
        // isEnabled false.
        ChooseSessionItem item = mItems.get(position);
        item.onSelected();
    }
    
    @Override
    public void onMovedToScrapHeap(View view)
    {
        // A view not cached by any item, for example after the item was removed, is ignored.
        ChooseSessionItem item = findItemByView(view);
        if (item != null)
        {
            item.onRecycle();
        }
    }
    
    /**
     * Appends without redrawing; call refresh afterwards.
     */
    public void addItem(ChooseSessionItem item)
    {
        mItems.add(item);
    }
    
    public void addNormalItem(long sessionNativeID)
    {
        ChooseSessionNormalItem item = new ChooseSessionNormalItem(sessionNativeID);
        addItem(item);
    }
    
    public void addSectionItem(String title)
    {
        ChooseSessionSectionItem newItem = new ChooseSessionSectionItem();
        newItem.mTitle = title;
        addItem(newItem);
    }
    
    public void addSectionItem(int titleRes)
    {
        ChooseSessionSectionItem newItem = new ChooseSessionSectionItem();
        newItem.mTitleResource = titleRes;
        addItem(newItem);
    }
    
    /**
     * Clears without notifying the adapter; refresh is still needed.
     */
    public void clearItems()
    {
        mItems.clear();
    }
    
    public void clearItemsWithType(int type)
    {
        // Iterator.remove is used because removing from the list in a for-each loop throws
        // ConcurrentModificationException. No redraw happens here either.
        Iterator<ChooseSessionItem> sessionItemsIter = mItems.iterator();
        while (sessionItemsIter.hasNext())
        {
            ChooseSessionItem item = sessionItemsIter.next();
            if (item.getType() == type)
            {
                sessionItemsIter.remove();
            }
        }
    }
    
    public void refresh()
    {
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Must be paired with onActivityDestroy, which removes the same three registrations.
     */
    public void onActivityCreate()
    {
        PeopleWrapper.registerEventHandler(this);
        ProjectListData.addProjectListObserver(this);
        GroupListData.addGroupListObserver(this);
    }
    
    public void onActivityDestroy()
    {
        PeopleWrapper.unregisterEventHandler(this);
        ProjectListData.removeProjectListObserver(this);
        GroupListData.removeGroupListObserver(this);
    }
    
    private ChooseSessionItem findItemByView(View view)
    {
        ChooseSessionItem item = null;
        for (int i=0; i<mItems.size(); ++i)
        {
            if (mItems.get(i).getView() == view)
            {
                item = mItems.get(i);
                break;
            }
        }
        return item;
    }
    
    /**
     * Returns the first normal row matching both type and id, or -1. The cast assumes every
     * normal-type row is a ChooseSessionNormalItem.
     */
    private int indexOfNormalItem(String sessionType, String sessionID)
    {
        for (int i=0; i<mItems.size(); ++i)
        {
            ChooseSessionItem item = mItems.get(i);
            if (item.getType() == CHOOSESESSION_ITEM_NORMAL)
            {
                ChooseSessionNormalItem normalItem = (ChooseSessionNormalItem)item;
                if (normalItem.mSessionType.equals(sessionType) && normalItem.mSessionID.equals(sessionID))
                {
                    return i;
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Removes and redraws only when the row is found, but tells the listener in every case, so it
     * also hears of sessions not listed here.
     */
    protected void onSessionRemoved(String sessionType, String sessionID)
    {
        int index = indexOfNormalItem(sessionType, sessionID);
        if (index >= 0)
        {
            mItems.remove(index);
            refresh();
        }
        
        if (mListener != null)
        {
            mListener.onSessionRemoved(sessionType, sessionID);
        }
    }
    
    protected void onSessionSelected(String sessionType, String sessionID, String sessonTitle)
    {
        if (mListener != null)
        {
            mListener.onSelectSession(sessionType, sessionID, sessonTitle);
        }
    }
    

    @Override
    public void onTeamListChanged()
    {
        if (!mItems.isEmpty())
        {
            // Walks a copy because onSessionRemoved deletes from mItems inside the loop; indexing
            // the live list would skip the row after each removal, e.g. removing index 2 would
            // shift the old index 3 into 2.
            ChooseSessionItem[] items = mItems.toArray(new ChooseSessionItem[mItems.size()]);
            for (int i=0; i<items.length; ++i)
            {
                if (items[i].getType() == CHOOSESESSION_ITEM_NORMAL)
                {
                    ChooseSessionNormalItem item = (ChooseSessionNormalItem)items[i];
                    if (item.mSessionType.equals("session.personalchat"))
                    {
                        // For personal chats the session id holds a numeric peer id; parseInt
                        // throws NumberFormatException on anything else.
                        int peerID = Integer.parseInt(item.mSessionID);
                        int usreID = TUserWrapper.createFromPeerID(peerID);
                        if (!PeopleWrapper.isUserInTeam(usreID))
                        {
                            onSessionRemoved(item.mSessionType, item.mSessionID);
                        }
                    }
                }
            }
        }
        
        // The listener hears of every team change, whether or not a row was removed.
        if (mListener != null)
        {
            mListener.onUserSessionListChanged();
        }
    }
    

    @Override
    public void onProejctListChanged(int type, int result, int prjID, boolean firstquery)
    {
        // Only result 0 is acted on; other results leave the list alone.
        if (result == 0) 
        {
            // project deletion events
            switch (type) 
            {
                case ProjectListData.ProjectListChange_CloseProject: 
                case ProjectListData.ProjectListChange_RemoveProject:
                    // Project chats are matched by the project id in decimal, e.g. prjID 42
                    // removes type session.projectchat with id "42".
                    onSessionRemoved("session.projectchat", String.valueOf(prjID));
                    break;
            }
        }
    }
    
    @Override
    public void onGroupListChanged(int type, int result, int groupID, boolean firstquery)
    {
        if (result == 0) 
        {
            // group deletion / dissolution events
            switch (type) 
            {
                case GroupListData.GroupListChange_CloseGroup: 
                case GroupListData.GroupListChange_LeaveGroup:
                case GroupListData.GroupListChange_RemoveGroup:
                    // Close, leave and remove all drop the group chat row, matched the same way by
                    // decimal id.
                    onSessionRemoved("session.groupchat", String.valueOf(groupID));
                    break;
            }
        }
    }
}
