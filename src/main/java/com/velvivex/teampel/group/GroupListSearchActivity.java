/*
 * Filters the group list shown by GroupListActivity as the user types, using the GroupListData
 * instance that activity passes in rather than a copy. Typing, list-wide changes and per-group
 * changes each clear mResult, rerun search with the lower-cased query when it is non-empty, and
 * refresh the adapter, which reads rows straight from mResult. Like the list screen, it subscribes
 * to both observer channels in its constructor and detaches once in unRegisterObserver. A tapped
 * result goes to the optional listener first and otherwise opens the group's chat session.
 */
package com.velvivex.teampel.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupListSearchActivity extends TeampelFakeSearchActivity
		implements GroupData.GroupChangeObserver, GroupListData.GroupListChangeObserver {
	private boolean mRegister = false;

	private EditText mSearchView;
	private ListView mSearchList;
	/**
	 * Holds the filtered matches in list order. The adapter and the click listener index into it
	 * by position, so every change to it is followed by refreshList.
	 */
	private ArrayList<GroupData> mResult;
	private GroupListData mGroupList;
	private GroupListActivity.GroupListListener mListener;
	
	public GroupListSearchActivity(GroupListData grouplist, GroupListActivity.GroupListListener listener){
		super();
		mGroupList = grouplist;
		mResult = new ArrayList<GroupData>();
				
		GroupListData.addGroupListObserver(this);
		mGroupList.setAllGroupObserver(this);
		mRegister = true;
		mListener = listener;
	}
	
	public GroupListSearchActivity(GroupListData grouplist){
		this(grouplist,null);
	}
	
	public void setListener(GroupListActivity.GroupListListener l){
		mListener = l;
	}
	
	
	/**
	 * Casts the list's adapter back to BaseAdapter; the adapter set in onCreate is a
	 * ContactAdapter.
	 */
	private void refreshList(){
		((BaseAdapter)mSearchList.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base search activity's content view is used directly as the result list.
		mSearchList = (ListView)this.getView();
		mSearchList.setAdapter(new ContactAdapter(getRealActivity()));
		mSearchList.setOnItemClickListener(new SearchListItemClickListener());
		
		mSearchView = this.getSearchBar().getSearchView();
		mSearchView.setHint(getRealActivity().getString(R.string.group_search_text));
		mSearchView.addTextChangedListener(new SearchTextWatcher());
	}
	

	@Override
	public void onDestroy() {
		// Only the observers are removed. The shared GroupListData is left intact because
		// GroupListActivity still shows it.
		unRegisterObserver();
		super.onDestroy();
	}

	
	
	@SuppressLint("InflateParams")
	public class ContactAdapter extends BaseAdapter {

		public ContactAdapter(Context context) {

		}

		@Override
		public int getCount() {
			return mResult.size();
		}

		@Override
		public Object getItem(int position) {
			// Both item and id are simply the position; rows are resolved through mResult instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			ImageView icon;
			ImageView third;
			TextView title;
		}

		private View createGroupItemView(Context context){
			View convertView = LayoutInflater.from(context).inflate(R.layout.group_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.third = (ImageView) convertView.findViewById(R.id.third);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			
			convertView.setTag(holder);
			
			return convertView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			GroupData group = mResult.get(position);

			
			if (convertView == null) {
				convertView = createGroupItemView(mSearchList.getContext());
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();

			// Visibility is set in both branches because recycled rows keep the state from the
			// group they showed before.
			if (group.isThirdparty()) {
				holder.third.setVisibility(View.VISIBLE);
			} else {
				holder.third.setVisibility(View.GONE);
			}

			holder.title.setText(group.getName());
			return convertView;
		}
	}

	@Override
	public void onGroupListChanged(int type, int result, int groupID,
			boolean firstquery) {
		// Results are cleared before the list changes, so no row refers to a group that the reload
		// or removal drops.
		mResult.clear();
		
		switch(type){
		case GroupListData.GroupListChange_None:
			break;
		case GroupListData.GroupListChange_QueryGroupList:
		case GroupListData.GroupListChange_CreateGroup:
			// The observer is moved from the old entries to the reloaded ones, as in
			// GroupListActivity. Both screens react to the same notification on the shared list.
			mGroupList.clearAllGroupObserver(this);
			
			mGroupList.reloadGroupList();
			mGroupList.setAllGroupObserver(this);
			break;
		case GroupListData.GroupListChange_LeaveGroup:
		case GroupListData.GroupListChange_CloseGroup:
			mGroupList.removeSubGroupByID(groupID);
			
			break;
		case GroupListData.GroupListChange_RemoveGroup:
			mGroupList.removeSubGroupByID(groupID);
			
			break;
		}
		
		// An empty query leaves mResult empty, so the screen shows nothing until the user types.
		CharSequence s = mSearchView.getText().toString().toLowerCase(); 
		if(s.length()==0){
		
		}else{
			search(mGroupList,s);
		}		
		refreshList();		
	}
	
	@Override
	public void onGroupChanged(int type, int result, int id, int actiontype, int peerid) {
		// Change types 2 and 3 leave the results untouched; all others redo the search
		if(type != GroupData.GroupChange_AddMember && type != GroupData.GroupChange_RemoveMember){
			mResult.clear();
			// Sorting the shared list also reorders GroupListActivity's rows, and the new search
			// returns matches in the new order.
			mGroupList.sortGroup();
			
			CharSequence s = mSearchView.getText().toString().toLowerCase(); 
			if(s.length()==0){
			
			}else{
				search(mGroupList,s);
			}
			
			refreshList();
		}
	}
	
	// Matches the lower-cased group name or the creator against the query
	private void search(GroupListData grouplist, CharSequence s){
		ArrayList<GroupData> subGroups = grouplist.getSubGroups();
		Iterator<GroupData> iter = subGroups.iterator();
		while(iter.hasNext()){
			GroupData group =  iter.next();
			
			String name = group.getName();
			
			// Case-insensitive substring match: for example, the query "dev" hits "Dev Team". The
			// query must already be lower-cased. When the name misses, the creator's isFilter test
			// can still add the group, and a group with no creator is skipped.
			if(name.length()>0 && name.toLowerCase().contains(s)){
				mResult.add(group);
			}else{

				TeampelUser user = group.getCreator();
				if(user != null && user.isFilter(s.toString())){
					mResult.add(group);
				}
			}			
		}
	}
	
	
	private class SearchTextWatcher implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each keystroke rebuilds the results from scratch over the whole shared list.
			mResult.clear();
			if(s.length()==0){
				
			}else{
				 String str = s.toString(); 
				 str = str.toLowerCase();
				 search(mGroupList,str);
			}		
			refreshList();
		}
		
	}
	
	public class SearchListItemClickListener extends OnOneItemClickListenter{

		@Override
		public void onOneItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			GroupData group = mResult.get(position);
			
			// Falls through to the chat session when there is no listener or the listener returns
			// false.
			if(mListener == null || mListener.onGroupSelected(group)== false)
				GroupListData.openChatSession(group.getGroupID());
			
		}

	}

	private void unRegisterObserver(){		
		
		if(mRegister){
			mRegister = false;
			GroupListData.removeGroupListObserver(this);
			mGroupList.clearAllGroupObserver(this);
		}
	}

	@Override
	public void onFakePreLogout() {
		// Clears and redraws the results so nothing stays on screen after logout. A later
		// onDestroy finds mRegister false and skips the second detach.
		unRegisterObserver();
		mResult.clear();
		refreshList();
	}
}
