/*
 * Lets the user pick people from the team's organization tree, either by drilling down through
 * group nodes or by typing a search over all users under the root node, and hands the picked list
 * to a listener when the confirm button is pressed. mGroupDataPath is a stack of TeamListData
 * levels with the root at the bottom. The original list's adapter always draws whichever level is
 * mCurrentGroupData, while each search installs a fresh ContactAdapterWithLayout. Every row tap or
 * avatar tap toggles membership in mSelectedUser by peer id, then redraws the row marks and the
 * avatar strip. When the team list changes, navigation falls back to the root and selected users
 * who are no longer in the team are dropped.
 */
package com.velvivex.teampel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Toast;

import com.velvivex.teampel.imageview.ClickableTeampelImageView;
import com.velvivex.teampel.login.LoginFakeActivity;
import com.velvivex.teampel.people.ContactAdapter;
import com.velvivex.teampel.people.NodeCell;
import com.velvivex.teampel.people.PeopleBridge;
import com.velvivex.teampel.people.PeopleCell;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;

/**
 * 选择组织人员界面
 */

public class SelectOrgnizationUsersActivity extends TeampelFakeActivity implements PeopleWrapper.ITeamEventHandler{	
    /**
     * Receives the final selection; onSaveClicked passes mSelectedUser itself rather than a new
     * list.
     */
    public static interface OrganizationUserSelectListener{
        public void OnOrganizationUserSelected(ArrayList<TeampelUser> users);
    }
	/**
	 * True while the search box holds text; back presses, refreshes and team-change handling use
	 * it to decide which list they act on.
	 */
	private boolean mInSearch = false;
	private ListView mOriginalList = null;
	private ListView mSearchedList = null;	
	private EditText mSearchText = null;
	private ImageButton mBtnClear = null;
	private HorizontalScrollView mSelectedItems = null;
	private LinearLayout mSelectedLayout = null;
	private String mSearchTarget = null;
	/**
	 * Order here is the order of avatars in the strip and of ids returned by getSelectedUsers and
	 * getSelectedPeerids.
	 */
	private ArrayList<TeampelUser> mSelectedUser = null;	
	private OrganizationUserSelectListener mListener = null;
	private boolean mShowVisitor = false;
	private PeopleBridge.TeamListData mRootGroupData = null;
	private PeopleBridge.TeamListData mCurrentGroupData = null;
	/**
	 * Levels visited so far, root at index 0 and the current level last; EnterChildNode pushes and
	 * EnterUpperNode pops.
	 */
	private ArrayList<PeopleBridge.TeamListData> mGroupDataPath = null;
	/**
	 * Latest search output; SearchResultItemClickListener2 maps a row position straight into its
	 * mUserItems.
	 */
	private PeopleBridge.TeamUserListData mSearchResults = null;
	
	private ProgressDialog mProgress = null;
	private TeampelAlertDialog mErrAlert = null;
	
	/**
	 * Copies the preset users into a new list, so toggles never touch the caller's list; null
	 * input gives an empty selection. The root level becomes the only path entry and its items are
	 * built before any view exists.
	 */
	public SelectOrgnizationUsersActivity(final ArrayList<TeampelUser> input, boolean showVisitor, final OrganizationUserSelectListener listener) {	
	    mShowVisitor = showVisitor;
		mListener = listener;
		mSelectedUser = new ArrayList<TeampelUser>();
		if (input != null){
			mSelectedUser.addAll(input);
		}
		mGroupDataPath = new ArrayList<PeopleBridge.TeamListData>();
		mRootGroupData =  PeopleBridge.sObjBridge.new TeamListData(mShowVisitor, false);
		mCurrentGroupData = mRootGroupData;
		mGroupDataPath.add(mCurrentGroupData);
		PrepareCurNode();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		setContentView(R.layout.activity_select_users);
		mOriginalList = (ListView) findViewById(R.id.listview_origin);
		mSearchedList = (ListView) findViewById(R.id.listview_searchresult);
		mSearchText = (EditText) findViewById(R.id.searchtext);
		mBtnClear = (ImageButton) findViewById(R.id.searchtext_clear);
		mSelectedItems = (HorizontalScrollView) findViewById(R.id.selectedresult);
		mSelectedLayout = (LinearLayout) mSelectedItems.findViewById(R.id.resultlayout);	
							
		// The adapter reads mCurrentGroupData on every call, so moving between levels needs only
		// notifyDataSetChanged, not a new adapter.
		mOriginalList.setAdapter(new UserListAdpater());
		mOriginalList.setOnItemClickListener(new PeopleListItemClickListener());		
		
		// Paired with the unregister in onDestroy; while registered, onTeamListChanged may reset
		// navigation and prune the selection.
		PeopleWrapper.registerEventHandler(this);
				
		// init titlebar
		enableTitleBar();
		showBackButton();
		showSaveButton();
		((Button)mBtnSave).setText(getResources().getString(R.string.select_users_comfirm_btn));
		// The button text just changed, so the title bar is laid out again to fit it.
		getTitleBar().getTitleBarView().requestLayout();	
		
		//init searchbar
		mBtnClear.setVisibility(View.GONE);
		// Emptying the text fires SearchTextWatcher, which switches back to the tree list and
		// hides this button.
		mBtnClear.setOnClickListener(new OnOneClickListener() {		
			@Override
			public void onOneClick(View v) {			
				mSearchText.setText("");
			}
		});
		mSearchText.setHint(getResources().getString(R.string.people_search_placeholder));
		mSearchText.addTextChangedListener(new SearchTextWatcher());
				
		// Fills or hides the avatar strip for users preset through the constructor.
		UpdateUserList();
		UpdateSelectedUser();
	}
	
	/**
	 * The listener is optional; the activity closes either way.
	 */
	@Override
	protected void onSaveClicked(){	 
		if (mListener !=null){
			mListener.OnOrganizationUserSelected(mSelectedUser);
		}
		finish();
	}
	
	@Override
	public boolean onBackPressed() {
		// In search mode back only clears the text. Otherwise it climbs one level, and only at the
		// root does it close. The event is always consumed.
		if (mInSearch){
			mSearchText.setText("");
			UpdateUserList();
		}else{
			if (mCurrentGroupData.isRoot()){
				finish();
			}else{
				EnterUpperNode();
				UpdateUserList();
			}
		}
		return true;
	}
	@Override
	public void onDestroy() {
		PeopleWrapper.unregisterEventHandler(this);		
		hideProgress();
        dismissErrDialog();
		super.onDestroy();
	}
	
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each text change reruns the search over the whole root; empty text restores the tree
			// list.
			mSearchTarget = s.toString();			
			if (mSearchTarget.isEmpty()){
				mOriginalList.setVisibility(View.VISIBLE);
				mSearchedList.setVisibility(View.GONE);
				mBtnClear.setVisibility(View.GONE);
			        
				mInSearch = false;
				UpdateUserList();					
			}else{
				mOriginalList.setVisibility(View.GONE);
				mSearchedList.setVisibility(View.VISIBLE);
				mBtnClear.setVisibility(View.VISIBLE);

				mInSearch = true;
				DoSearch();
				UpdateSearchResult(true);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}		
	}
	
	/**
	 * Builds a new TeamListData for the tapped node every time, so coming back to a node rebuilds
	 * its items instead of reusing an earlier level.
	 */
	public void EnterChildNode(final PeopleBridge.TeamListNodeItem item) {
		mCurrentGroupData = PeopleBridge.sObjBridge.new TeamListData(item);
        mGroupDataPath.add(mCurrentGroupData);
		PrepareCurNode();
	}
	
	/**
	 * Precondition: the current level is not the root, which onBackPressed checks. With only the
	 * root on the path, the pop would empty it and get(-1) would throw. The parent's items are
	 * rebuilt after the pop.
	 */
	public void EnterUpperNode() {		
	    mGroupDataPath.remove(mGroupDataPath.size() - 1);
        mCurrentGroupData = mGroupDataPath.get(mGroupDataPath.size() - 1);
		PrepareCurNode();
	}
	
	public void PrepareCurNode() {
	    mCurrentGroupData.buildItems();
	}
	
	private class PeopleListItemClickListener
	extends
	OnOneItemClickListenter {

	    @Override
	    public void onOneItemClick(AdapterView<?> parent, View view,
	    		int position, long id) {
	       	// One row per item, so the position indexes the current level directly. A user row
	       	// toggles selection and redraws; a node row descends one level.
	       	PeopleBridge.TeamListBaseItem item = mCurrentGroupData.getItem(position);
	       	switch(item.getType()){       	
	    	case 0:{ // user item
	    		TeampelUser user = ((PeopleBridge.TeamListUserItem)item).getUser();
				ToggleSelected(user);			                	
            	UpdateUserList();								
				UpdateSelectedUser();
	    	}
	    		break;
	    	case 1: // node item
	    		EnterChildNode((PeopleBridge.TeamListNodeItem) item);
				UpdateUserList();
				break;
	    	default:
	    		break;
	       	}	    	
	    }
	}
	
	
	private class SearchResultItemClickListener2
	extends
	OnOneItemClickListenter {
		@Override
	    public void onOneItemClick(AdapterView<?> parent, View view,
	    		int position, long id) {
			// Only marks and the strip are redrawn here; the search itself is not rerun.
			PeopleBridge.TeamListUserItem item = mSearchResults.mUserItems.get(position);
	    	ToggleSelected(item.getUser());
	    	UpdateSearchResult(false);	    	
			UpdateSelectedUser();
	    }
	}
	
	private class SelectItemOnClickListener
	extends
	OnOneClickListener{

		@Override
		public void onOneClick(View v) {
			Log.e("select user", "on cliek");			
			// The tag is the user set in UpdateSelectedUser. Since that user is in the selection,
			// the toggle removes them and the strip is rebuilt without them.
			TeampelUser user = (TeampelUser)v.getTag();
			if (user != null){
				ToggleSelected(user);	            		                	
            	UpdateUserList();								
				UpdateSelectedUser();
			}				
			
		}		
	}
	
	/**
	 * Only flips the pressed look; returning false leaves the event to the view's own click
	 * handling.
	 */
	protected class SelectItemTouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				v.setPressed(true);	
				Log.e("touch event", "pressed");
			}else if(event.getAction() == MotionEvent.ACTION_CANCEL 
					|| event.getAction() == MotionEvent.ACTION_UP){
				v.setPressed(false);
				Log.e("touch event", "not pressed");				
			}			
			return false;
			
		}
	
	}
	private class UserListAdpater extends BaseAdapter{

		@Override
		public int getCount() {			
			// Zero rows while no level is set.
			return (mCurrentGroupData != null) ? mCurrentGroupData.getCount() : 0;
		}

		@Override
		public Object getItem(int position) {			
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}	
		
		@Override
		public int getItemViewType(int position) {	
			return mCurrentGroupData.getItem(position).getType();
		}
		
		@Override
		public int getViewTypeCount() {
			// Must match the getType values that getView draws, 0 and 1, so node and user rows are
			// recycled separately.
			return 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PeopleBridge.TeamListBaseItem item = mCurrentGroupData.getItem(position);
			switch(item.getType()){
			default:
				return null;
			case 1: // node item
				convertView = NodeCell .createConvertViewWithLayout(getRealActivity(), convertView, parent, R.layout.select_users_nodeitem);
				NodeCell.setListItemInfo((PeopleBridge.TeamListNodeItem)item, NodeCell.getViewHolder(convertView));
				break;
			case 0: // user item
				convertView = PeopleCell.createConvertViewWithLayout(getRealActivity(),convertView, parent,R.layout.select_users_useritem);
				PeopleCell.setListItemInfo((PeopleBridge.TeamListUserItem)item, PeopleCell.getViewHolder(convertView ));
				// The check mark reflects membership by peer id, so a user shows as selected even
				// if picked through a different object.
				ImageView selected = (ImageView) convertView.findViewById(R.id.selecteduser);
				if (IsSelected(((PeopleBridge.TeamListUserItem)item).getUser())){
					selected.setImageResource(R.drawable.task_multi_selected);
				}else{
					selected.setImageResource(R.drawable.task_multi_unselected);
				}
				break;
			}
			return convertView;
		}
		
	}
	
	
	private class ContactAdapterWithLayout extends ContactAdapter{
		public ContactAdapterWithLayout(Context context, PeopleBridge.TeamUserListData source) {
			super(context, source);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// mData is the source given to the ContactAdapter constructor, which is mSearchResults
			// at the time DoSearch ran.
			PeopleBridge.TeamListUserItem item = mData.mUserItems.get(position);
			convertView = PeopleCell.createConvertViewWithLayout(mContext, convertView, parent, R.layout.select_users_useritem);
			PeopleCell.setListItemInfo(item, PeopleCell.getViewHolder(convertView));
			ImageView selected = (ImageView) convertView.findViewById(R.id.selecteduser);
			if (IsSelected(item.getUser())){
				selected.setImageResource(R.drawable.task_multi_selected);
			}else{
				selected.setImageResource(R.drawable.task_multi_unselected);
			}
			return convertView;
		}				
	}
	
	/**
	 * An empty selection only hides the strip without clearing it, and resets the button text.
	 * Otherwise the strip is rebuilt from scratch. With three users it becomes avatar, space,
	 * avatar, space, avatar, and the button reads its text followed by (3).
	 */
	public void UpdateSelectedUser(){
		String saveText= getResources().getString(R.string.select_users_comfirm_btn);
		if (mSelectedUser.size() == 0){
			mSelectedItems.setVisibility(View.GONE);	
			((Button)mBtnSave).setText(saveText);
			getTitleBar().getTitleBarView().requestLayout();	
		}else{		
			mSelectedLayout.removeAllViews();
			// Avatars are 48dp squares with 12dp gaps; at density 2.0 that is 96 and 24 pixels.
			int headIconSize = dip2px(getView().getContext(), 48);	
			int padSize = dip2px(getView().getContext(), 12);
			for (int i = 0; i < mSelectedUser.size(); i++) {
				TeampelUser user = mSelectedUser.get(i);
				ClickableTeampelImageView view = new ClickableTeampelImageView(
						getView().getContext());                          
				// Offline users are drawn gray.
				view.setGray(!user.isOnline());
				view.setTag(user);
				view.setOnClickListener(new SelectItemOnClickListener());				

				String strIconFile = user.getUserIconFile();
				Utility.OutputDebug("UserIconFile: " + strIconFile);
				// No icon file gives the default contact image; otherwise the file is loaded as a
				// GIF or a bitmap according to the user's flag.
				if(strIconFile == null) 
				{
					view.setImageResource(R.drawable.contact);
				} 
				else if (user.isUserIconGif()) 
				{
					view.setGifFile(strIconFile);
				} 
				else 
				{
					view.setBitmapFile(strIconFile);				
				}
				mSelectedLayout.addView(view, headIconSize, headIconSize);										
				// A spacer goes only between avatars, never after the last one.
				if (i !=  mSelectedUser.size() -1){
					Space space = new Space(getView().getContext());	
					mSelectedLayout.addView(space, padSize, headIconSize);	
				}

			}
			
			mSelectedItems.setVisibility(View.VISIBLE);	
			mSelectedItems.requestLayout();	
			String saveTextReal= String.format("%s(%d)", 
					saveText,
					mSelectedUser.size());
			((Button)mBtnSave).setText(saveTextReal);
			getTitleBar().getTitleBarView().requestLayout();	
		}
	}
	
	public void UpdateUserList()
	{
		// The root level shows the fixed title; deeper levels show the node's name.
		if(mCurrentGroupData.isRoot())
		{
			setTitle(getResources().getString(R.string.select_users_title));
		}
		else
		{
			setTitle(mCurrentGroupData.getNode().getName());
		}
		// Only the list that is visible now is refreshed.
		if (!mInSearch){
			((BaseAdapter)mOriginalList.getAdapter()).notifyDataSetChanged();
		}else{
			((BaseAdapter)mSearchedList.getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * True rebuilds results and the adapter from the current text; false only redraws the existing
	 * rows, for example after a toggle.
	 */
	public void UpdateSearchResult(boolean reSearch){
		if (reSearch){
			DoSearch();
		}else{
			((BaseAdapter)mSearchedList.getAdapter()).notifyDataSetChanged();
		}	
		
	}
	
	/**
	 * Always searches all users of the root node, whatever level is shown. It replaces the adapter
	 * and the click listener on each call.
	 */
	public void DoSearch() {
		int[] allUsers = mRootGroupData.getNode().getAllUsers();
		mSearchResults = PeopleBridge.sObjBridge.new TeamUserListData(allUsers);
		mSearchResults.filterText(mSearchTarget);
		mSearchedList.setAdapter(new ContactAdapterWithLayout(getRealActivity(), mSearchResults));
		mSearchedList.setOnItemClickListener(new SearchResultItemClickListener2());
	}
			
	/**
	 * Matches by peer id, not object identity, with a linear scan of the selection.
	 */
	public boolean IsSelected(final TeampelUser user){
		boolean ret = false;
		for(int i = 0; i < mSelectedUser.size(); i++){
			TeampelUser item = mSelectedUser.get(i);
			if (user.getPeerId() == item.getPeerId()){
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	public void ToggleSelected(final TeampelUser user){
		if (IsSelected(user)){
			RemoveFromSelected(user);
		}else{
			AddToSelected(user);
		}
	}
	
	/**
	 * Appends without a duplicate check; ToggleSelected only calls it after IsSelected returns
	 * false.
	 */
	public void AddToSelected(final TeampelUser user){
		mSelectedUser.add(user);
	}
	
	/**
	 * Removes only the first entry whose peer id matches.
	 */
	public void RemoveFromSelected(final TeampelUser user){
		for(int i = 0; i < mSelectedUser.size(); i++){
			TeampelUser item = mSelectedUser.get(i);
			if (user.getPeerId() == item.getPeerId()){				
				mSelectedUser.remove(i);
				break;
			}
		}
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel for positive values; 12dp at
	 * density 1.33 is 15.96, plus 0.5 is 16.46, giving 16.
	 */
	public static int dip2px(Context context, float dipValue){
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	
	protected int getSelectedUserCount() {
		return (mSelectedUser == null) ? 0 : mSelectedUser.size();
	}

	/**
	 * User ids in selection order; an empty selection gives an empty array.
	 */
	protected int[] getSelectedUsers() {
		int[] users = null;
		int count;
		if (mSelectedUser == null) {
			users = null;
		}
		else {
			count = mSelectedUser.size();
			users = new int[count];
			for (int i = 0; i < count; ++i) {
				users[i] = mSelectedUser.get(i).getUserId();
			}
		}
		return users;
	}
	
	/**
	 * Same as getSelectedUsers but with peer ids, the key that IsSelected and RemoveFromSelected
	 * match on.
	 */
	protected int[] getSelectedPeerids() {
		int[] users = null;
		int count;
		if (mSelectedUser == null) {
			users = null;
		}
		else {
			count = mSelectedUser.size();
			users = new int[count];
			for (int i = 0; i < count; ++i) {
				users[i] = mSelectedUser.get(i).getPeerId();
			}
		}
		return users;
	}
	
	/**
	 * Non-cancelable and not indeterminate; only hideProgress closes it, and onDestroy calls that.
	 */
	protected void showProgress(int resId) {
		mProgress = ProgressDialog.show(getView().getContext(),
				null,
				getView().getContext().getString(resId),
				false,
				false,
				null);
	}
	
	protected void hideProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
	
	/**
	 * The error id is delegated to mErrAlert, so showErrDialog must have run first; any other id
	 * gives null.
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		switch (id) {
		case GDialogIds.DIALOG_ID_ADDMEMBER_ERROR: // error dialog id
		    dlg = mErrAlert.onCreateDialog(id, args);
			break;					
		}		
		return dlg;
	}
    /**
     * The new alert replaces the field; dismissErrDialog and onDestroy close whichever alert the
     * field holds.
     */
    protected void showErrDialog(String title) {
        mErrAlert = new TeampelAlertDialog(getRealActivity(), title, GDialogIds.DIALOG_ID_ADDMEMBER_ERROR);
        mErrAlert.showDialog();
    }

    protected void dismissErrDialog() {
        if (mErrAlert != null){
            mErrAlert.dismissDialog();
            mErrAlert = null;
        }
    }
    @Override
    public void onTeamListChanged() {
        if (!mCurrentGroupData.isRoot()){
            mGroupDataPath.clear();
            mGroupDataPath.add(mRootGroupData);
            mCurrentGroupData = mRootGroupData;
        }
        
        mCurrentGroupData.reCreateNode();
        mCurrentGroupData.buildItems();
        if(!mInSearch)
        {
        	UpdateUserList();
        }
        else
        {
            UpdateSearchResult(true);
        }
        // Pruning is by user id against team membership. The strip is redrawn only when someone
        // was dropped, since it otherwise already shows the same users.
        ArrayList<TeampelUser> tmp = new ArrayList<TeampelUser>(mSelectedUser);
        mSelectedUser.clear();
        for(int i = 0; i < tmp.size(); i++)
        {
            TeampelUser user = tmp.get(i);
            if(PeopleWrapper.isUserInTeam(user.getUserId()))
            {
                mSelectedUser.add(user);
            }
        }
        if(tmp.size() != mSelectedUser.size())
        {
            UpdateSelectedUser();
        }
        
        // The toast appears only when the login state is online.
        if(LoginFakeActivity.isOnline())
        {
            Toast.makeText(getRealActivity(), R.string.people_toast_list_changed, Toast.LENGTH_SHORT).show();
        }	
    }
}
