/*
 * Shows the user's groups in a list backed by a GroupListData that is loaded when the activity is
 * built. The view is kept current through two observer channels: list-wide changes (query, create,
 * leave, close, remove) arrive in onGroupListChanged, and per-group changes arrive in
 * onGroupChanged, both ending in notifyDataSetChanged. Observers are attached in the constructor
 * and detached once by unRegisterObserver, from either onDestroy or onFakePreLogout. When a
 * GroupListListener is set before onCreate, the screen acts as a picker: no add menu is built, and
 * a tap goes to the listener before falling back to opening the group's chat session. The search
 * button opens GroupListSearchActivity over the same GroupListData and listener.
 */
package com.velvivex.teampel.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.GPopupAddMenu;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.user.TeampelUserList;

import java.util.ArrayList;

public class GroupListActivity  extends TeampelFakeActivity implements GroupData.GroupChangeObserver, GroupListData.GroupListChangeObserver {
	
	GroupListAdapter mListAdapter;
	ListView mList;
	private GroupListListener mListener;
	GPopupAddMenu mAddMenu = null;
	/**
	 * True while this activity is subscribed to GroupListData and to each GroupData. It guards
	 * unRegisterObserver, so onFakePreLogout followed by onDestroy detaches only once.
	 */
	private boolean mRegister = false;
	/**
	 * Created only when the add menu exists. Its registration is keyed by the current user's id,
	 * so removal looks up the current user again to unregister it.
	 */
	private MeUserEvent mEvent = null;

	
	/**
	 * Field initializers run before the constructor body, so by then this list has already
	 * cleared, fetched and sorted its groups, and setAllGroupObserver reaches every loaded entry.
	 */
	private GroupListData mGroupList = new GroupListData();
	
	public GroupListActivity(){
		super();
		GroupListData.addGroupListObserver(this);
		mGroupList.setAllGroupObserver(this);
		mRegister = true;
	}
	
	/**
	 * Returns true when it has handled the selection; false lets the click fall through to opening
	 * the group chat.
	 */
	public interface GroupListListener{
		public boolean onGroupSelected(GroupData g);
	}	
	
	/**
	 * Must be called before onCreate to matter for the add menu, because onCreate checks mListener
	 * once to decide whether to build it.
	 */
	public void setListener(GroupListListener l){
		mListener =l;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_list);
		
		super.enableTitleBar();
		super.showBackButton();
		this.showSearchButton();
		
		String title = this.getResources().getString(R.string.group_item_title);
		setTitle(title);
 
		mListAdapter = new GroupListAdapter(getView().getContext());
		mList = (ListView) this.findViewById(R.id.group_list);
		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(new GroupItemClickListener());
		
		// The add menu is only offered when the list is not used as a picker
		if(mListener == null){
			mAddMenu = new GPopupAddMenu();
			ArrayList<GPopupAddMenu.AddMenuItemInfo> infos = new ArrayList<GPopupAddMenu.AddMenuItemInfo>();
			infos.add(new GPopupAddMenu.AddMenuItemInfo(R.drawable.addmenu,R.string.group_create_title));
			mAddMenu.createMenuByTitlebar(this, infos, new GPopupAddMenu.OnAddMenuListener(){

				@Override
				public void onClickItem(View v, int pos) {
					switch(pos){
					case 0:
						getRealActivity().startFakeActivity(new GroupCreateFakeActivity());
						break;
					default:
						break;
					}					
				}

				@Override
				public void onPrePopMenu() {
					GroupListActivity.this.hideSoftInput();
				}

				@Override
				public boolean isItemHide(int pos) {
					return false;
				}
				
			});
			
			// The menu is hidden when the current user is a viewer or fails the authority check
			// with argument 2. MeUserEvent repeats this test when that user's data changes and can
			// show the menu again.
			boolean isViewer = PeopleWrapper.isSelfViewer();
			boolean auth = TUserWrapper.checkUserAuthority(2);
			if(isViewer || (auth == false))
				mAddMenu.hideView();
			
			TeampelUser user = TUserWrapper.getCurrentUser();
			mEvent = new MeUserEvent();
			TeampelUserList.registerUserDataChangeNotify(user.getUserId(), mEvent);
		}
	}
	
	/**
	 * Re-evaluates add-menu visibility on any change to the current user's data, using the same
	 * viewer and authority test as onCreate. A null menu, left after teardown, is ignored.
	 */
	public class MeUserEvent extends JniCppCallback implements TeampelUserList.TeampelUserDataChangeNotify{
		@Override
		public void onUserDataNotify(long event, int userid){
			Utility.OutputDebug("ProjectListActivity MeUserEvent.onUserDataNotify event: "+ event +", userid: "+userid);
			if(mAddMenu != null){
				boolean isViewer = PeopleWrapper.isSelfViewer();
				boolean auth = TUserWrapper.checkUserAuthority(2);
				if(isViewer || (auth == false))
					mAddMenu.hideView();
				else
					mAddMenu.showView();
			}
		}
	}
	
	@Override
	protected void onSearchClicked(){
		// Hands over the shared GroupListData rather than a copy, so removals and re-sorts done by
		// either screen show up in both. It also passes the picker listener, so selection in
		// search results behaves the same way.
		GroupListSearchActivity search = new GroupListSearchActivity(mGroupList,mListener);
		this.startFakeActivity(search);
	}	
	
	
	@Override
	public void onDestroy() {
		
		if(mAddMenu!=null){
			mAddMenu.dismissMenu();
			mAddMenu = null;			
		}
		
		unRegisterObserver();
		
		// The shared list is emptied only after the observers are gone, so no callback can refill
		// or re-sort it during teardown.
		mGroupList.clear();
		
		// The event is unregistered under the current user's id before destroy() releases it,
		// mirroring the registration in onCreate.
		if(mEvent != null){
			TeampelUser user = TUserWrapper.getCurrentUser();
			TeampelUserList.unregisterUserDataChangeNotify(user.getUserId(), mEvent);
			mEvent.destroy();
			mEvent = null;
		}
		super.onDestroy();
	}

	public class GroupItemClickListener extends OnOneItemClickListenter{

		@Override
		public void onOneItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// getElement returns null for a position past the end, so a stale click after the list
			// has shrunk does nothing.
			GroupData group = mGroupList.getElement(position);
			if(group!= null){
				if(mListener != null){
					if(mListener.onGroupSelected(group)){
						return;
						
					}
				}
				
				GroupListData.openChatSession(group.getGroupID());
			}
			
		}

	}

	@Override
	public void onGroupListChanged(int type, int result, int groupID,
			boolean firstquery) {
		switch(type){
		case GroupListData.GroupListChange_None:
			break;
		case GroupListData.GroupListChange_QueryGroupList:
		case GroupListData.GroupListChange_CreateGroup:
			// Reloading replaces every GroupData, so this observer is removed from the old entries
			// first and added to the new ones afterwards. Otherwise it would stay attached to
			// dropped objects and miss changes on the new ones.
			mGroupList.clearAllGroupObserver(this);
			
			mGroupList.reloadGroupList();
			mGroupList.setAllGroupObserver(this);
			mListAdapter.notifyDataSetChanged();
			break;
		case GroupListData.GroupListChange_LeaveGroup:
		case GroupListData.GroupListChange_CloseGroup:
			// Only the first entry with this id is removed. An unknown id leaves the list
			// unchanged, but the adapter is still refreshed.
			mGroupList.removeSubGroupByID(groupID);
			mListAdapter.notifyDataSetChanged();
			
			break;
		case GroupListData.GroupListChange_RemoveGroup:
			// Drops the entry and notifies the adapter, as Leave and Close do.
			mGroupList.removeSubGroupByID(groupID);
			mListAdapter.notifyDataSetChanged();
			
			break;
		}
		
	}
	
	private class GroupListAdapter extends BaseAdapter {

		public GroupListAdapter(Context context){
			
		}
		@Override
		public int getCount() {
			return mGroupList.getElementCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			ImageView icon;
			ImageView third;
			TextView title;
		}

		@SuppressLint("InflateParams")
		private View createGroupItemView(Context context){
			// The row is inflated without a parent, and the holder is stored as the view's tag so
			// getView can rebind a recycled row without further findViewById calls.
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
			GroupData element = mGroupList.getElement(position);
			
			// A position beyond the current list size yields a blank row instead of a crash. A
			// recycled view is returned unchanged and may still show its old title.
			if(element== null){
				
				if(convertView == null){
					convertView = createGroupItemView(mList.getContext());
					return convertView;
				}		
				return convertView;
			}
			
			GroupData group = element;
			if(convertView== null)
			{
				convertView = createGroupItemView(mList.getContext());
			}else{
				Utility.OutputDebug("GroupList GetView Use Old");
			}
			{
				ViewHolder holder = (ViewHolder)convertView.getTag();

				GroupData te = group;
								
				// The third-party marker is set in both branches because recycled rows keep the
				// visibility of whatever group they showed before.
				if(group.isThirdparty()){
					holder.third.setVisibility(View.VISIBLE);
				}
				else{
					holder.third.setVisibility(View.GONE);
				}
				// Groups created by the current user are marked with a leading '*'
				if(group.isCurUserCreator()){
					holder.title.setText("*"+te.getName());
				}else{
					holder.title.setText(te.getName());
				}
				
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// There is only one row layout, so every recycled convertView carries a ViewHolder tag
			// created by createGroupItemView.
			return 1 ;
		}
		
	}

	@Override
	public void onGroupChanged(int type, int result, int id, int actiontype, int peerid) {
		// Change types 2 and 3 leave the list untouched; all others re-sort it
		if(type != GroupData.GroupChange_AddMember && type != GroupData.GroupChange_RemoveMember){
			// Any other change type may affect a name, so the list is re-sorted before the adapter
			// redraws.
			mGroupList.sortGroup();
			mListAdapter.notifyDataSetChanged();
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
		// Performs the same teardown as onDestroy but keeps the adapter and refreshes it, so the
		// screen shows an empty list after logout. A later onDestroy finds mAddMenu and mEvent
		// null and mRegister false, and skips those steps.
		unRegisterObserver();
		if(mAddMenu!=null){
			mAddMenu.dismissMenu();
			mAddMenu = null;			
		}
		if(mEvent != null){
			TeampelUser user = TUserWrapper.getCurrentUser();
			TeampelUserList.unregisterUserDataChangeNotify(user.getUserId(), mEvent);
			mEvent.destroy();
			mEvent = null;
		}
		mGroupList.clear();
		mListAdapter.notifyDataSetChanged();
	}
}
