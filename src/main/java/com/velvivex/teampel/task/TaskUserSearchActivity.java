/*
 * Shows a searchable list of candidate users and either opens a user's card or toggles users in a
 * selection list, depending on the select limit. Each edit to the search bar rebuilds m_filtered
 * from m_toSelect, sorts it and refreshes the list. The adapter draws rows only from m_filtered,
 * and item clicks change the caller's m_selected list in place. While resumed, the activity
 * listens for data changes on every candidate, and it re-sorts and redraws when a shown user
 * changes.
 */
package com.velvivex.teampel.task;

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
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelFakeSearchActivity;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.user.TeampelUserList;

import java.util.ArrayList;

public class TaskUserSearchActivity extends TeampelFakeSearchActivity 
{ 
	/**
	 * The lists are kept by reference, so a selection made here lands directly in the caller's
	 * selected list. m_filtered starts empty, so no rows appear until search text is typed.
	 */
	public TaskUserSearchActivity(ArrayList<TeampelUser> toSelect, ArrayList<TeampelUser> selected, int selectLimit)
	{
		super();
		
		m_toSelect = toSelect;
		m_selected = selected;
		m_selectLimit = selectLimit;
		m_filtered = new ArrayList<TeampelUser>();
		m_userEvent = new UserEvent();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	
		m_list = (ListView)getView();
		m_list.setOnItemClickListener(new UserListItemClickListener());
		m_list.setAdapter(new UserListAdapter());

		EditText search = getSearchBar().getSearchView();
		search.setHint(getRealActivity().getString(R.string.people_search_placeholder));
		search.addTextChangedListener(new SearchTextWatcher());
	}
    
    @Override
    public void onDestroy()
    { 
		m_userEvent.destroy();
		
    	super.onDestroy();
    }
    
    @Override
    public void onResume()
    {
		// Every candidate id is registered with the same m_userEvent instance. onPause unregisters
		// the same ids with that instance, which keeps the two calls paired.
		if (m_toSelect.size() > 0)
    	{
    		for (int i = 0; i < m_toSelect.size(); i++)
    			TeampelUserList.registerUserDataChangeNotify(m_toSelect.get(i).getUserId(), m_userEvent);
    	}
    	super.onResume();
    }
    
    @Override
    public void onPause()
    { 
		if (m_toSelect.size() > 0)
    	{
    		for (int i = 0; i < m_toSelect.size(); i++)
    			TeampelUserList.unregisterUserDataChangeNotify(m_toSelect.get(i).getUserId(), m_userEvent);
    	}
    	super.onPause();
    }
    
	public TeampelFakeActivity GetActivity()
	{
		return this;
	}
	
	/**
	 * Matches on user id, which is the id that notifications carry. Selection checks use the peer
	 * id instead.
	 */
	public boolean isFiltered(int userID)
    {
    	for (int i=0; i<m_filtered.size(); i++)
    	{
    		if (m_filtered.get(i).getUserId() == userID)
    			return true;
    	}
	    return false;
    }
	
	/**
	 * Linear scan on peer id, so a different TeampelUser object with the same peer id counts as
	 * already selected.
	 */
	public boolean isSelected(TeampelUser user)
    {
    	for (int i=0; i<m_selected.size(); i++)
    	{
    		if (m_selected.get(i).getPeerId() == user.getPeerId())
    			return true;
    	}
		return false;
    }
   
    /**
     * Drops only the first entry with a matching peer id and then stops.
     */
    public void remove(TeampelUser user)
    {
    	for (int i=0; i<m_selected.size(); i++)
    	{
    		if (m_selected.get(i).getPeerId() == user.getPeerId())
    		{
    			m_selected.remove(i);
    			break;
    		}
    	}
    }
    
    /**
     * Ignores changes for users not currently shown. For a shown user it re-sorts m_filtered and
     * redraws, so the new data and any new order appear together.
     */
    private class UserEvent extends JniCppCallback implements TeampelUserList.TeampelUserDataChangeNotify 
    {
    	public void onUserDataNotify(long event, int userid) 
    	{
    		if (isFiltered(userid))
			{
				TeampelTaskUtility.SortUsers(m_filtered);
				((BaseAdapter) m_list.getAdapter()).notifyDataSetChanged();
			}
		}
    }
    
    private class SearchTextWatcher implements TextWatcher
    {
    	public void beforeTextChanged(CharSequence s,int start, int count, int after)
    	{	
    	}
    	/**
    	 * The filter is rebuilt from scratch on every edit. Empty text leaves the list empty
    	 * rather than showing every user, so typing "a" and then deleting it clears the list.
    	 */
    	public void onTextChanged(CharSequence s,int start, int before, int count)
    	{
    		String name  = s.toString();
    		m_filtered.clear();
    		
    		if (name.length() != 0)
    		{
    			for (int i=0; i<m_toSelect.size(); i++)
    			{
    				if (m_toSelect.get(i).isFilter(name))
    					m_filtered.add(m_toSelect.get(i));
    			}
    		}
    		
    		TeampelTaskUtility.SortUsers(m_filtered);
    		((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
    	}
    	public void afterTextChanged(Editable s)
    	{		
    	}
    }

    private class UserListItemClickListener extends OnOneItemClickListenter 
    {
        @Override
        public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
        	// The position indexes m_filtered because the adapter is backed by that list.
        	TeampelUser cur = m_filtered.get(position);
        	
        	// A limit of 0 means browse-only: a click opens the user card and changes no
        	// selection.
        	if (m_selectLimit == 0)
        		TeampelTaskUtility.OpenUserCard(GetActivity(), cur.getPeerId());
        	else if (m_selectLimit == 1)
    		{
    			// Single choice: clicking the selected user clears the selection, and clicking
    			// anyone else replaces it.
    			if (isSelected(cur))
    				m_selected.clear();
    			else 
    			{
    				m_selected.clear();
    				m_selected.add(cur);
    			}
    			((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
    		}
    		else if (m_selectLimit > 1)
    		{
    			// For limits above 1, a click toggles the user's membership in m_selected.
    			if (isSelected(cur))
    				remove(cur);
    			else
    				m_selected.add(cur);
    			((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
    		}
        }
    }   
    
    private class UserListAdapter extends BaseAdapter 
    {
        @Override
        public int getCount() 
        {
            return m_filtered == null ? 0 : m_filtered.size();
        }

        @Override
        public Object getItem(int position) 
        {
            return m_filtered.get(position);
        }

        @Override
        public long getItemId(int position) 
        {
            // The row id is just the position, because m_filtered is rebuilt on each search.
            return position;
        }

        @SuppressLint("InflateParams")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            LayoutInflater inflate = (LayoutInflater)m_list.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TeampelUser buddy = m_filtered.get(position);
            View view = convertView;
            int layout = R.layout.task_user_item;
            // A recycled row is reused as it is. A new row is inflated without a parent.
            if (view == null) 
            {
                view = inflate.inflate(layout, null);
            }

            TeampelImageView image = (TeampelImageView)view.findViewById(R.id.headicon);
            ImageView state = (ImageView)view.findViewById(R.id.stateicon);
            
            TextView title = (TextView)view.findViewById(R.id.title);
            TextView detail = (TextView)view.findViewById(R.id.detail);
            ImageView checked = (ImageView)view.findViewById(R.id.task_user_selected);
            
            String strIconFile = buddy.getUserIconFile();
            // A null icon file falls back to the default contact drawable. Otherwise the GIF flag
            // picks the loader.
            if (strIconFile == null)
            	image.setImageResource(R.drawable.contact);
            else
        	{
            	if (buddy.isUserIconGif())
            		image.setGifFile(strIconFile);
            	else
            		image.setBitmapFile(strIconFile);
        	}
        	
            // Offline users are grayed and show no state icon. For online users, busy takes
            // precedence over away.
            image.setGray(!buddy.isOnline());
            if (buddy.isOnline())
        	{
            	if (buddy.isBusy())
            	{
            		state.setImageResource(R.drawable.busy);
					state.setVisibility(ImageView.VISIBLE);	
            	}
            	else if (buddy.isAway())
            	{
            		state.setImageResource(R.drawable.away);
					state.setVisibility(ImageView.VISIBLE);	
            	}
            	else
            		state.setVisibility(ImageView.INVISIBLE);
        	}
            else
            	state.setVisibility(ImageView.INVISIBLE);
            image.invalidate();
            
            title.setText(buddy.getShowName());

            detail.setText(buddy.getSignature());
            
            // Resource 0 clears the check image in browse-only mode.
            if (m_selectLimit == 0)
            	checked.setImageResource(0);
    		else if (isSelected(buddy))
    			checked.setImageResource(R.drawable.task_multi_selected);
    		else
    			checked.setImageResource(R.drawable.task_multi_unselected);
            
            return view;
        }
    }
     
    private int m_selectLimit;
    private UserEvent m_userEvent;
    private ArrayList<TeampelUser> m_toSelect; 
    private ArrayList<TeampelUser> m_selected;
    private ArrayList<TeampelUser> m_filtered;
    private ListView m_list;
}
