/*
 * Shows one box of broadcasts (type 0 received, 1 sent, 2 draft, either normal or search results)
 * in a ListView with pull-to-refresh and load-more. BroadcastCardsAdapter reads its rows from
 * TeampelBroadcastWrapper by index and shows one placeholder row when the box is empty. The
 * mNoBroadcast flag that getCount sets also guards the tap and long-press handlers. A tap opens a
 * broadcast, or for drafts the editor, and a long press opens BroadcastMenuDialogFragment to edit
 * a clone or delete. As a registered event handler, the view redraws its rows, closes the menu and
 * stops the loading indicator on every change.
 */
package com.velvivex.teampel.broadcast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.filelist.FileListRefreshLayout;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;

public class TeampelBroadcastListView implements 
        TeampelBroadcastWrapper.IBroadcastEventHandler,
        FileListRefreshLayout.OnLoadListener, 
        SwipeRefreshLayout.OnRefreshListener {

    private int mBroadcastType = 0;
    /**
     * Overwritten by each getCount call; it holds the row count the list was last given,
     * placeholder included.
     */
    private int mBroadcastCount = 0;
    private boolean mIsSearch = false;
    /**
     * Set by each getCount call. True means the single row is the placeholder, and getView and
     * both click handlers read it.
     */
    private boolean mNoBroadcast = true;
    
    /**
     * Only checked for emptiness, by the placeholder row; it is set from outside through
     * setSearchText.
     */
    protected String mSearchText = "";
    
    private BroadcastCardsAdapter mListAdapter = null;
    protected ListView mListView = null;
    protected ZRealActivity mRealActivity = null;
    /**
     * The open long-press menu, if any. dismissPopupMenu clears it, and so does the fragment's
     * onDismiss.
     */
    protected BroadcastMenuDialogFragment mPopupMenu = null;
    private FileListRefreshLayout mRefreshLayout = null;
    
    
    /**
     * Keeps a card's raw wrapper values on the row view, so the tap and long-press handlers read
     * them without another lookup.
     */
    static class BroadcastcardViewHolder {
        String mSubject;
        String mSender;
        String mDateTime;
                   
        BroadcastcardViewHolder(String aSubject, String aSender, String aDateTime) {
            mSubject = aSubject;
            mSender = aSender;
            mDateTime = aDateTime;
        }
    }
    
    public void setSearchText(String searchtext) {
    	mSearchText = searchtext;
    }
    
    @SuppressLint("InflateParams") 
    public View createConvertView(Context context, View convertView, int layoutID) {
        if (context != null) {
            if (convertView == null || convertView.getId() != layoutID)
                convertView = LayoutInflater.from(context).inflate(layoutID, null);
            return convertView;
        }
        return null;
    }
    
    /**
     * Wires the adapter and both click handlers to listview. With a non-null view, it also finds
     * the refresh layout by idrefresh and turns the loading indicator on for every type but
     * drafts; onBroadcastsChanged later turns it off. A null view leaves mRefreshLayout null and
     * sends no query.
     */
    public TeampelBroadcastListView(Activity activity, 
                                    View view, 
                                    ListView   listview, 
                                    int        idrefresh, 
                                    boolean    isSerach, 
                                    int        broadcasttype) {
        mIsSearch = isSerach;
        mListView = listview;
        mRealActivity = (ZRealActivity)activity;
        mBroadcastType = broadcasttype;
        
        mListAdapter = new BroadcastCardsAdapter(activity);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new OnClickBroadcastCardProc());
        mListView.setOnItemLongClickListener(new OnLongClickBroadcastCardProc());
        mListView.setDividerHeight(0);
        
        if (view != null) {  
            mRefreshLayout = (FileListRefreshLayout) view.findViewById(idrefresh);
            mRefreshLayout.setListView(mListView, mListAdapter);
            mRefreshLayout.setColorSchemeResources(
                    R.color.message_loading_progress_color_1,
                    R.color.message_loading_progress_color_2,
                    R.color.message_loading_progress_color_3,
                    R.color.message_loading_progress_color_4);
            mRefreshLayout.setOnLoadListener(this);
            mRefreshLayout.setOnRefreshListener(this);
            mRefreshLayout.setLoading(mBroadcastType != 2);
        }
        
        // Registered before the query is sent, so the change event from its reply reaches this
        // list.
        TeampelBroadcastWrapper.registerBroadcastEventHandler(this);
        
        // Drafts are never queried. Received and sent boxes ask for their first batch, with true
        // selecting received and false as the second argument. onLoad passes true when
        // hasMoreBroadcasts reports more.
        if (view != null && mBroadcastType != 2) {
            TeampelBroadcastWrapper.
                queryBroadcasts(mBroadcastType == 0, false);
        }
    }
    
    public class BroadcastCardsAdapter extends ArrayAdapter<Object> {
        private static final String BDINFOKEY_DESC    = "desc";
        private static final String BDINFOKEY_REDDOT  = "reddot";

        public BroadcastCardsAdapter(Context context) {
            super(context, 0);
        }

        /**
         * Asks the wrapper on every call, so no local copy of the rows is kept. A count of 0
         * becomes 1 with mNoBroadcast set, so the list draws one placeholder row on white. For
         * example, 0 broadcasts gives a count of 1 and getView(0) shows the placeholder, while 5
         * broadcasts give 5 card rows on the card background.
         */
        @Override
        public int getCount() {
            mBroadcastCount = TeampelBroadcastWrapper.
                    getBroadcastCount(mBroadcastType, mIsSearch, false);
             
            if (mBroadcastCount == 0) {
                mBroadcastCount++;
                mNoBroadcast = true;
                mListView.setBackgroundResource(R.color.white);
            } else {
                mNoBroadcast = false;
                mListView.setBackgroundResource(R.color.votecard_background);
            }
             
            return mBroadcastCount;
        }
        
        public View getNoBroadcastView(View convertView, ViewGroup parent) {
            Context context = mListView.getContext();
            View rowView = createConvertView(context, convertView, R.layout.broadcastcard_nobroadcast);

            TextView txtTitle = (TextView) rowView.findViewById(R.id.nobroadcast_text);
            // In search mode with no text entered yet, the placeholder stays blank instead of
            // saying there are no broadcasts.
            if (mIsSearch && mSearchText.isEmpty()) {
            	txtTitle.setText("");
            } else {
            	txtTitle.setText(R.string.broadcast_nobroadcast);
            }
            return rowView;
        }
        
        private View getCardView(int position, View convertView, ViewGroup parent) {
            // The row's info is fetched from the wrapper by position each time the row is drawn,
            // so it reflects the wrapper's current order.
            JniParameter info = TeampelBroadcastWrapper.
                getBroadcastInfo(mBroadcastType, mIsSearch, position);

            Context context = mListView.getContext();
            View rowView = createConvertView(context, convertView, R.layout.broadcastcard_item);
            
            // BroadcastcardItem viewholder
            String strSubject = info.getStringValue("subject");
            String strSender  = info.getStringValue("sender");
            String strDateTime = info.getStringValue("datetime");
            // The tag is set before the empty-subject fallback below, so holder.mSubject can be
            // empty. BroadcastMenuDialogFragment applies the same fallback to its title.
            rowView.setTag(new BroadcastcardViewHolder(strSubject, strSender, strDateTime));
            
            if (strSubject.isEmpty()) {
                strSubject = mListView.getContext().getResources().getString(R.string.project_shownameerr);
            }
            
            /* Third-party icon */
            View vThird = rowView.findViewById(R.id.broadcast_third);
            // The third-party icon and the red dot each show only when their integer is exactly 1;
            // any other value hides them.
            if ((1) == info.getIntValue("third")) {
                vThird.setVisibility(View.VISIBLE);
            } else {
                vThird.setVisibility(View.GONE);
            }
            
            /* Title */
            TextView txtTitle = (TextView)rowView.findViewById(R.id.broadcast_subject);
            txtTitle.setText(strSubject);
            
            /* Read state red dot icon */
            View vReddot = rowView.findViewById(R.id.broadcast_reddot);
            if (1 == info.getIntValue(BDINFOKEY_REDDOT)) {
                vReddot.setVisibility(View.VISIBLE);
            } else {
                vReddot.setVisibility(View.GONE);
            }
            
            /* Sender */
            TextView txtSender = (TextView)rowView.findViewById(R.id.broadcast_sender);
            txtSender.setText(strSender);

            /* DateTime */
            TextView txtDateTime = (TextView)rowView.findViewById(R.id.broadcast_datetime);
            txtDateTime.setText(strDateTime);          

            /* Description */
            TextView txtDesc = (TextView)rowView.findViewById(R.id.broadcast_desc);
            txtDesc.setText(info.getStringValue(BDINFOKEY_DESC));
            
            return rowView;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;

            // Relies on the mNoBroadcast value from the getCount call that the list makes before
            // drawing rows.
            if (mNoBroadcast) {
                rowView = getNoBroadcastView(convertView, parent);
            } else {
                rowView = getCardView(position, convertView, parent);
            }

            return rowView;
        }
    }
    
    public void UpdateFileList() {
        // Makes the list call getCount and getView again, which picks up the wrapper's current
        // rows.
        mListAdapter.notifyDataSetChanged();
    }
    
    protected class OnLongClickBroadcastCardProc implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The placeholder row has no menu. Returning true for a card consumes the press, so no
            // tap follows it, and each press builds a new menu bound to the row position.
            if (mNoBroadcast)
                return false;
            
            BroadcastcardViewHolder holder = (BroadcastcardViewHolder)view.getTag();
            
            mPopupMenu = new BroadcastMenuDialogFragment(TeampelBroadcastListView.this, holder.mSubject, position);
            // The list's context is cast to ZRealActivity to reach its fragment manager.
            ZRealActivity activity = (ZRealActivity)mListView.getContext();
            mPopupMenu.show(activity.getFragmentManager(), "broadcastlist.menu");
            return true;
        }
    }
    
    protected class OnClickBroadcastCardProc extends OnOneItemClickListenter {
        @Override
        public void onOneItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            if (mNoBroadcast)
                return;

             // The info pointer is fetched before branching. Non-draft boxes open the viewer with
             // the holder's values and then acknowledge the broadcast. Drafts, where type 2 makes
             // the difference zero, open the editor with false.
             long infoptr = TeampelBroadcastWrapper.
                 getBroadcastInfoPtr(mBroadcastType, mIsSearch, position);
            
            BroadcastcardViewHolder holder = (BroadcastcardViewHolder)view.getTag();

            if (0 != (mBroadcastType - 2)) {
                mRealActivity.
                     startFakeActivity(new TeampelBroadcastViewActivity(
                        holder.mSubject, 
                        holder.mSender,
                        holder.mDateTime,
                        infoptr));
                TeampelBroadcastWrapper.ackBroadcast(infoptr);
            } else {
                 mRealActivity.
                     startFakeActivity(new TeampelBroadcastNewActivity(infoptr, false));
            }
        }
    }
    
    public boolean dismissPopupMenu() {
        if (mPopupMenu != null) {
            // A menu that the activity's teardown already removed has no manager to leave.
            if (mPopupMenu.getFragmentManager() != null)
                mPopupMenu.dismissAllowingStateLoss();
            mPopupMenu = null;
        }
        // Can be called with no menu open, and always returns false.
        return false;
    }
    
    /**
     * Long-press menu for one card. It holds its owner list and the row index, not the broadcast
     * itself, so edit and delete act on whatever row sits at that index when the item is chosen.
     */
    public static class BroadcastMenuDialogFragment extends DialogFragment {
        private TeampelBroadcastListView mOwner;
        
        private int mIndex = 0;
        private String mName;
        
        /**
         * Used when the system re-creates the fragment; mOwner then stays null, which onCreate
         * detects.
         */
        public BroadcastMenuDialogFragment() {
        }
        
        @SuppressLint("ValidFragment")
        BroadcastMenuDialogFragment(TeampelBroadcastListView owner, String name, int index) {
            mOwner = owner;
        	// The empty-name fallback matches the one getCardView uses for the row title.
        	if (name.isEmpty()) {
        		mName = mOwner.mListView.getContext().getResources().getString(R.string.project_shownameerr);
        	} else {
        		mName = name;
        	}
            mIndex = index;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A menu restored with a re-created activity has lost its list, so it closes.
            if (mOwner == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }
        
        @Override 
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.mListView.getContext());
            
            builder.setTitle(mName);
            
            // Item 0 edits and any other item deletes. Editing needs authority code 4 and opens
            // the editor on a clone of the row's info with true. Deleting runs only when
            // TeampelNetState reports a connection; otherwise the choice does nothing.
            builder.setItems(R.array.broadcastmenu_deleteitem,
                             new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                    	if (!TUserWrapper.checkUserAuthority(4)) {
                                            // doesn't have authority to send a broadcast
                                            Toast.makeText(mOwner.mListView.getContext(), 
                                                    R.string.broadcast_cannot_sendbroadcast, 
                                                    Toast.LENGTH_LONG).show();
                                    	}else{
                                            // edit
                                            long tag = TeampelBroadcastWrapper.
                                                cloneBroadcastInfo(mOwner.mBroadcastType, mOwner.mIsSearch, mIndex);
                                            mOwner.mRealActivity.startFakeActivity(new TeampelBroadcastNewActivity(tag, true));
                                    	}
                                    } else {
                                        if (TeampelNetState.isNetConnectedEx(mOwner.mListView.getContext())) {
                                            // delete
                                            TeampelBroadcastWrapper.
                                                deleteBroadcast(mOwner.mBroadcastType, mOwner.mIsSearch, mIndex);
                                        }
                                    }
                                }});
               return builder.create();
        }
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clears the owner's reference so a later dismissPopupMenu does not dismiss this
            // closed menu again.
            mOwner.mPopupMenu = null;
            super.onDismiss(dialog);
        }
    }
  
    @Override
    public void onBroadcastsChanged(boolean isReceived) {
        dismissPopupMenu();
        UpdateFileList();
        if (mRefreshLayout != null) {
            mRefreshLayout.setLoading(false);
        }
    }
    
    @Override
    public void onBroadcastImageDownloading(JniParameter jniparam) {
        // do nothing
    }
    
    @Override
    public void onBroadcastImageDownloaded(JniParameter jniparam) {
        // do nothing
    }
    
    @Override
    public void onLoadContent(JniParameter para) {
    }

    @Override
    public void onBroadcastOpResponse(int op, int result, JniParameter jniparam) {
    	// no authority to send a broadcast
    	if(op == 0 && result == 34209998 ){
    		Toast.makeText(mListView.getContext(), 
    		                R.string.broadcast_cannot_sendbroadcast, 
    		                Toast.LENGTH_LONG).show();
    	}
    }
    
    @Override
    public void onLoad() {
        if (mBroadcastType == 2) {
            mRefreshLayout.setLoading(false);
        } else {
            if (TeampelBroadcastWrapper.
                    hasMoreBroadcasts(mBroadcastType == 0)) {
                TeampelBroadcastWrapper.
                    queryBroadcasts(mBroadcastType == 0, true);
            } else {
                mRefreshLayout.setLoading(false);
            }
        }
    }
   

    @Override
    public void onRefresh() {
        if (mBroadcastType == 2) {
            mRefreshLayout.setRefreshing(false);
        } else if (!isCloseStop) {
            mRefreshLayout.setRefreshing(false);
        }
    }
    
	/**
	 * Set once back is pressed and never reset; from then on onRefresh leaves the spinner of a
	 * non-draft box running.
	 */
	private boolean isCloseStop = false;
    public void onBackPressed() {
    	isCloseStop = true;
    	
        mRefreshLayout.onBackPressed();
    }
    
    /**
     * Stops events and closes the menu in the same way as onDestroy.
     */
    void onFakePreLogout() {
        TeampelBroadcastWrapper.unregisterBroadcastEventHandler(this);
        dismissPopupMenu();
    }
    
    public void onDestroy() {
        TeampelBroadcastWrapper.unregisterBroadcastEventHandler(this);
        dismissPopupMenu();
    }
    
    
}
