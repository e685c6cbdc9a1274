/*
 * A list adapter for picking users from a candidate list, optionally narrowed by a search filter,
 * while tracking a separate selection. The full list, the filtered list and the selection are kept
 * in three lists, and getCount and getUser choose between the first two from the search flag.
 * Selection is matched by peer id and toggled by the click listener. onResume re-sorts the list
 * and registers one data-change callback per candidate, and onPause unregisters that same
 * callback. Each change notification re-sorts the lists without rebuilding the filter.
 */
package com.velvivex.teampel.people;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.user.TeampelUserList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectPartUserListAdapter extends BaseAdapter {
	/**
	 * When true, positions index into m_filter instead of m_toSelect.
	 */
	private boolean m_issearch = false;
	private ArrayList<TeampelUser> m_toSelect = new ArrayList<TeampelUser>();
	private ArrayList<TeampelUser> m_filter = new ArrayList<TeampelUser>();
	private ArrayList<TeampelUser> m_selected = new ArrayList<TeampelUser>();
	/**
	 * Kept so that updateUsers(true) can rebuild m_filter with the last search string.
	 */
	private String m_searchtext;
	/**
	 * One callback object is shared by every registered user, so a change to any candidate
	 * re-sorts the whole list.
	 */
	private UserDataChangedEvent m_userEvent = new UserDataChangedEvent();
	
	private class UserDataChangedEvent extends JniCppCallback implements TeampelUserList.TeampelUserDataChangeNotify {
		
		@Override
		public void onUserDataNotify(long event, int userid) {
			updateUsers(false);
		}
		
	}
	
	
	public void addUserToSelect(TeampelUser user) {
		m_toSelect.add(user);
	}
	
	/**
	 * Sorts in place using the user's own compareOther ordering.
	 */
	public void sortUsers(ArrayList<TeampelUser> arr) {
		Collections.sort(arr, new Comparator<TeampelUser>() {
			@Override
			public int compare(TeampelUser lhs, TeampelUser rhs) {
			    return lhs.compareOther(rhs);
			}
		});
	}
	
	/**
	 * Empty hook, called with the new selection size after each click toggles a user.
	 */
	public void onSelectChanged(int count) {
	}
	
	public void onSearch(boolean issearch, String filter) {
		// Leaving search does not clear m_filter, but it is ignored because getCount and getUser
		// then read m_toSelect.
		if(issearch) {
			m_filter.clear();
			fillSearch(filter);
		}
		m_issearch = issearch;
		m_searchtext = filter;
		this.notifyDataSetChanged();
	}
	
	protected void fillSearch(String filter) {
		for(int i = 0;i<m_toSelect.size();i++) {
			TeampelUser user = m_toSelect.get(i);
			if(user.isFilter(filter)) {
				m_filter.add(user);
			}
		}
	}
	
	protected TeampelUser getUser(int position) {
		return m_issearch?m_filter.get(position):m_toSelect.get(position);		
	}
	
	/**
	 * Compares peer ids rather than object identity, so a different TeampelUser instance for the
	 * same peer counts as selected.
	 */
	public boolean isSelected(TeampelUser user) {
		int pid = user.getPeerId();
		
		for(int i = 0;i<m_selected.size();i++) {
			if(m_selected.get(i).getPeerId() == pid) {
				return true;
			}
		}
		
		return false;
	}
	
	public void removeFromSelected(TeampelUser user) {
		for(int i = 0;i<m_selected.size();i++) {
			if(m_selected.get(i).getPeerId() == user.getPeerId()) {
				m_selected.remove(i);
				// Only the first entry with a matching peer id is removed.
				break;
			}
		}		
	}
	
	/**
	 * Returns user ids even though selection is matched by peer id.
	 */
	public int[] getSelectedUsers() {
		int count = m_selected.size();
		int[] users = new int[count];
		for(int i = 0;i<count;i++) {
			users[i] = m_selected.get(i).getUserId();
		}
		
		return users;
	}
	
	/**
	 * Pass true to rebuild the filtered list from m_searchtext, for example after users are added
	 * during a search.
	 */
	public void updateUsers(boolean refreshSearch) {
		sortUsers(m_toSelect);
		if(m_issearch) {
			if(refreshSearch) {
				m_filter.clear();
				fillSearch(m_searchtext);
			}
			sortUsers(m_filter);
		}
		this.notifyDataSetChanged();
	}
	
	public void clearUsers() {
		m_toSelect.clear();
		m_filter.clear();
		m_selected.clear();
	}
	
	/**
	 * Checks the full list rather than the shown one, so a search with no matches gives getCount 0
	 * while this still returns false.
	 */
	public boolean isEmpty() {
		return (m_toSelect.size() == 0);
	}
	
    public void onResume() {
    	updateUsers(false);
		for(int i = 0;i<m_toSelect.size();i++) {
    		TeampelUserList.registerUserDataChangeNotify(m_toSelect.get(i).getUserId(), m_userEvent);
    	}
    }
	
    /**
     * Walks the same candidate list that onResume used, so the candidates should not change
     * between the two calls.
     */
    public void onPause() {
		for(int i = 0;i<m_toSelect.size();i++) {
    		TeampelUserList.unregisterUserDataChangeNotify(m_toSelect.get(i).getUserId(), m_userEvent);
    	}
    }
    
    public void onDestroy() {
    	m_userEvent.destroy();
    }
    
	@Override
	public int getCount() {
		return m_issearch?m_filter.size():m_toSelect.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TeampelUser user = getUser(position);
		convertView = SelectPartUserCell.createConvertView(convertView, parent);
		SelectPartUserCell.setListItemInfo(user, isSelected(user), SelectPartUserCell.getViewHolder(convertView));
		return convertView;
	}
	
	public class UserItemClickListener extends OnOneItemClickListenter {

		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
			TeampelUser user = getUser(position);
			// Example: with selected peer ids [5, 9], clicking the user with peer 9 leaves [5] and
			// reports a count of 1.
			if(isSelected(user)) {
				removeFromSelected(user);
                // The row view is updated directly instead of through notifyDataSetChanged, so the
                // list is not rebuilt on each click.
                SelectPartUserCell.setSelected(view, false);
			} else {
                m_selected.add(user);
                SelectPartUserCell.setSelected(view, true);
			}
			onSelectChanged(m_selected.size());
		}
	}
	
	public OnOneItemClickListenter createItemClickListener() {
		return new UserItemClickListener();
	}

}
