/*
 * Lists users to browse or to pick from, in an order set by SortUsers. A limit of 0 means browse
 * mode, where a tap opens the user's card. A limit of 1 keeps at most one user selected, and a
 * higher limit toggles users in and out. The selection list passed in is edited in place; the save
 * button hands it with the tag string to the listener, after checking the count in multi mode.
 * Data-change callbacks are registered for every listed user on resume and unregistered on pause.
 * Each callback re-sorts the list and redraws it. Search opens TaskUserSearchActivity with the
 * same lists and limit.
 */
package com.velvivex.teampel.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.user.TeampelUserList;

import java.util.ArrayList;

public class TaskUserListActivity extends TeampelFakeActivity {

	public interface TaskUserSelectListener {
        public void onUserSelected(String tag, ArrayList<TeampelUser> selected);
    }
	
	private int m_titleID = 0;
	/**
	 * Users shown in the list; it is re-sorted in place on create and on every refresh.
	 */
	private ArrayList<TeampelUser> m_toSelect = null;
	/**
	 * Caller's selection list, stored and modified directly rather than copied.
	 */
	private ArrayList<TeampelUser> m_selected = null;
	private TaskUserSelectListener m_listener = null;
	private String m_tag = null;
	/**
	 * 0 means browse mode, 1 single choice, above 1 multiple. A negative value matches no click
	 * branch, but the save button and tick icons still appear.
	 */
	private int m_selectLimit = 0;
	private ListView m_list = null;
	private UserEvent m_userEvent = null;
	
	/**
	 * Receives change notices for any registered user and redraws the whole list.
	 */
	private class UserEvent extends JniCppCallback implements TeampelUserList.TeampelUserDataChangeNotify {
		@Override
		public void onUserDataNotify(long pThis, int userId) {
			RefreshUsers();
		}
	}

	public TaskUserListActivity(ArrayList<TeampelUser> toSelect,
								ArrayList<TeampelUser> selected, 
								TaskUserSelectListener lt, 
								String tag, 
								int limit,
								int titleID) {
		m_toSelect = toSelect;
		m_selected = selected;
		m_listener = lt;		
		m_selectLimit = limit;
		m_tag      = tag;
		m_titleID  = titleID;
		
		m_userEvent = new UserEvent();
	}
	
	@Override
	public void onDestroy() {
		// The callback object is destroyed before the base teardown, after onPause has
		// unregistered it.
		m_userEvent.destroy();
		super.onDestroy();
	}
	
	/** Called when the activity is first created. */
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                 // 调用基类的方法初始化窗口
        setContentView(R.layout.activity_task_user_list);
        
        // Sorted before the adapter is attached, so the first draw is already ordered.
        TeampelTaskUtility.SortUsers(m_toSelect);
        
        m_list = (ListView)findViewById(R.id.task_user_list);				
		m_list.setOnItemClickListener(new UserListItemClickListener());		
		m_list.setAdapter(new UserListAdapter());
		
		enableTitleBar();
		setTitleId(m_titleID);
		showBackButton();
		showSearchButton();
		// In browse mode there is nothing to save, so the save button is shown only when selection
		// is allowed.
		if (m_selectLimit != 0) {
			ShowUsersSaveButton(); 
		}
    }
 
    @Override
    public void onResume() {
		// Refreshes first so changes made while paused, for example in the search screen, show at
		// once.
		RefreshUsers();
		if (m_toSelect.size() > 0) {
			for (int i = 0; i < m_toSelect.size(); i ++) {		   				
				TeampelUserList.registerUserDataChangeNotify(m_toSelect.get(i).getUserId(), m_userEvent);
			}	   			
		}
		super.onResume();
	}
	
	@Override
	 public void onPause() {
		if (m_toSelect.size() > 0) {
			for (int i = 0; i < m_toSelect.size(); i ++) {		   				
				// Unregisters the same user IDs that onResume registered, using the list as it
				// stands now.
				TeampelUserList.unregisterUserDataChangeNotify(m_toSelect.get(i).getUserId(), m_userEvent);
			}	   			
		}
		super.onPause();
	}
	 
	public void ShowUsersSaveButton() {   	            	            
		// Inflated without a root, so layout params are set by hand below; the 0, 0 passed to the
		// constructor is overwritten at once.
		Button rightBtn = (Button)getLayoutInflater().inflate(R.layout.save_button, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER_VERTICAL;
        rightBtn.setLayoutParams(params);        
        rightBtn.setOnClickListener(new UserListRightBtnModifyClickListener());
        getTitleBar().addRightBarItem(rightBtn);
    } 
	
	
	public TeampelFakeActivity GetActivity() {
		return this;
	}
	
	public void RefreshUsers() {
		TeampelTaskUtility.SortUsers(m_toSelect);
		((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();   			
	}

	@Override
	protected void onSearchClicked() {
		// Passes the same list objects and limit on to the search screen.
		startFakeActivity(new TaskUserSearchActivity(m_toSelect, m_selected, m_selectLimit));
	}		
	
	/**
	 * Users match by peer ID, not by object identity, so a different TeampelUser object for the
	 * same peer counts as selected.
	 */
	public boolean isSelected(TeampelUser user)
	{
		boolean result = false;
		
		int pid = user.getPeerId();
		
		for (int i = 0; i < m_selected.size(); i++) {
			if (m_selected.get(i).getPeerId() == pid) {
				result = true;  
				break;
			}			  			
		}
		
		return result;
	}
	
	/**
	 * Removes only the first entry with the user's peer ID.
	 */
	public void remove(TeampelUser user)
	{				
		int pid = user.getPeerId();
		
		for (int i = 0; i < m_selected.size(); i++) {
			if (m_selected.get(i).getPeerId() == pid) {
				m_selected.remove(i);
				break;
			}			  			
		}
	}
	
	private class UserListAdapter extends BaseAdapter
	{
		//getCount是ListView的方法，目的是为了获取数量
		public int getCount() {
			// Guards against a null list; getItem and getView do not.
			return m_toSelect == null ? 0 : m_toSelect.size();
		}
 
		//getItem是ListView的方法，目的是为了获取Item对应的内容，您也可以直接返回null 这个是记录在这个List中的变量
		public Object getItem(int position) {
			return m_toSelect.get(position);
		}
 
		//getItemId是ListView的方法，目的是为了获取ItemId，您也可以直接返回position
		public long getItemId(int position) {
			return position;
		}
 
		//getView是ListView的方法，目的是为了获取每一个Item的View
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflate = (LayoutInflater)(m_list.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
 
			TeampelUser user = m_toSelect.get(position);
			
			View userView = convertView;
			
			//如果convertView（可以理解为缓冲View）为空，我们可以直接用布局配置，这时用inflate.inflate(R.layout.menu_list,null);
			//如果convertView不为空，直接对传入的convertView进行操作
			if (userView == null)
			{
				userView = inflate.inflate(R.layout.task_user_item,null);
			}
			
			TeampelImageView head        = (TeampelImageView)userView.findViewById(R.id.headicon);
			ImageView state			     = (ImageView)userView.findViewById(R.id.stateicon);
		    TextView title          	 = (TextView)userView.findViewById(R.id.title);		    		    
		    TextView detail              = (TextView)userView.findViewById(R.id.detail);
		    ImageView selected           = (ImageView)userView.findViewById(R.id.task_user_selected);
 
		    String strIconFile = user.getUserIconFile();
		    // A null icon path shows the default contact image; otherwise a GIF or a bitmap loader
		    // is chosen by isUserIconGif.
		    if (strIconFile == null) { 
		    	head.setImageResource(R.drawable.contact);
			} else {
				if (user.isUserIconGif()) {
					head.setGifFile(strIconFile);
				} else {					
				    head.setBitmapFile(strIconFile);
				}
			}
		    // Offline users are greyed out and have no state icon. For an online user, busy takes
		    // precedence over away.
		    head.setGray(!user.isOnline());
        	if (user.isOnline()) {
        		if (user.isBusy()) {
        			state.setImageResource(R.drawable.busy);
        			state.setVisibility(View.VISIBLE);
        		} else if (user.isAway()) {
        			state.setImageResource(R.drawable.away);
        			state.setVisibility(View.VISIBLE);
        		} else {
        			state.setVisibility(View.INVISIBLE);
        		}        		
        	} else {
        		state.setVisibility(View.INVISIBLE);
        	}
        	head.invalidate();
        	title.setText(user.getShowName());
        	detail.setText(user.getSignature());
        	
        	if (m_selectLimit == 0) {
        		// Resource 0 clears the tick icon, since browse mode has no selection.
        		selected.setImageResource(0);
        	} else {
        		if (isSelected(user)) {
            		selected.setImageResource(R.drawable.task_multi_selected);
    			}
    			else {
    				selected.setImageResource(R.drawable.task_multi_unselected);
    			}
        	}
        	       		
			return  userView;
		}
	}
	
	private class UserListItemClickListener extends OnOneItemClickListenter    
	{
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) 
		{			
			TeampelUser cur = m_toSelect.get(position);
			
			if (m_selectLimit == 0) {
				TeampelTaskUtility.OpenUserCard(GetActivity(), cur.getPeerId());
			} else if (m_selectLimit == 1) {
				// Single choice: tapping the selected user clears the selection, and tapping
				// anyone else replaces it.
				if (isSelected(cur)) {					
					m_selected.clear();
				}
				else {
					m_selected.clear();
					m_selected.add(cur);
				}
				((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
			} else if (m_selectLimit > 1) {
				if (isSelected(cur)) {					
					remove(cur);
				}
				else {
					// No cap is checked here; in multi mode the count is checked only when saving.
					m_selected.add(cur);
				}
				((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
			} 
		}				
	}
	
	private class UserListRightBtnModifyClickListener extends OnOneClickListener
	{
		public void onOneClick(View v)
		{
			// Example: with a limit of 3 and 4 users selected, a toast is shown and the screen
			// stays open. In single mode the list never exceeds one user.
			if (m_selectLimit > 1 && m_selected.size() > m_selectLimit) {
				Toast.makeText(v.getContext(), v.getResources().getString(R.string.task_pm_toomany_attendees), Toast.LENGTH_SHORT).show();
			}
			else {
				if (m_listener != null) {
					// The listener receives the same list that was edited during selection.
					m_listener.onUserSelected(m_tag, m_selected);
				}
				onBackClicked();				
			}
			
		}
	}
	
  }
