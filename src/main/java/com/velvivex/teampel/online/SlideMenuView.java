/*
 * Builds the left drawer menu of the online screen: a ListView whose adapter shows four rows when
 * PeopleWrapper.isSelfViewer() is true and nine otherwise, and whose click listener maps the same
 * positions to fake activities started through the owning OnlineFakeActivity. The constructor
 * registers a login Handler and a team-event handler. After a login it also registers a
 * data-change callback for the current user, so the header row (position 0, showing name, company
 * and icon) is redrawn when that user changes. onActivityDestroy undoes all three registrations
 * and drops the activity reference.
 */
package com.velvivex.teampel.online;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.GBaseView;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.activity.ZeonActivity;
import com.velvivex.teampel.broadcast.TeampelBroadcastActivity;
import com.velvivex.teampel.filelist.TeampelFileListActivity;
import com.velvivex.teampel.group.GroupListActivity;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.login.LoginFakeActivity;
import com.velvivex.teampel.login.LoginWrapper;
import com.velvivex.teampel.me.MeActivity;
import com.velvivex.teampel.note.NoteCatalogListActivity;
import com.velvivex.teampel.people.PeopleActivity;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.project.ProjectListActivity;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.setting.SettingFakeActivity;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.user.TeampelUserList;
import com.velvivex.teampel.vote.TeampelVoteActivity;

public class SlideMenuView extends GBaseView implements PeopleWrapper.ITeamEventHandler
{
	private LeftListAdapter mLeftAdapter;
	private OnlineFakeActivity mOnlineActivity;
	private ListView mLeftListView;
	/**
	 * Every message delivered to this handler runs onDidLogin, whatever its what or payload; it is
	 * registered in the constructor and removed in onActivityDestroy.
	 */
	private LoginHandler mLoginHandler = new LoginHandler();
	
	public SlideMenuView(OnlineFakeActivity onlineActivity, View view)
	{
		super(null, view);
		
		mOnlineActivity = onlineActivity;
		
		mLeftListView = (ListView) mView.findViewById(R.id.left_drawer);
		ViewGroup.LayoutParams params = mLeftListView.getLayoutParams();
		// The drawer gets three quarters of the screen width, multiplying before dividing so
		// integer math keeps precision, e.g. 1080 px gives 3240 / 4 = 810 px.
		if(params != null)
			params.width = ZeonActivity.mScreenWdith * 3 / 4;
		
		mLeftAdapter = new LeftListAdapter();
		
		mLeftListView.setAdapter(mLeftAdapter);
		
		LeftOnItemClickListener leftonitemclick = new LeftOnItemClickListener();
		mLeftListView.setOnItemClickListener(leftonitemclick);
		
		// Both registrations stay active until onActivityDestroy removes them.
		LoginWrapper.registerLoginHandler(mLoginHandler);
		PeopleWrapper.registerEventHandler(this);
	}
	
	public void onActivityDestroy()
	{
		// Removes and destroys any live MeUserEvent before the other handlers are unregistered.
		onPreLogout();
		PeopleWrapper.unregisterEventHandler(this);
		LoginWrapper.unRegisterLoginHandler(mLoginHandler);
		
		// After this point the go* methods and getView have no activity to use, so they must not
		// be reached once the menu is torn down.
		mOnlineActivity = null;
	}
	
	private void gotoMe()
	{
		mOnlineActivity.startFakeActivity(new MeActivity());
	}
	
	private void gotoProject()
	{
		mOnlineActivity.startFakeActivity(new ProjectListActivity(null, 0));		
	}
	
	private void gotoContact()
	{
		mOnlineActivity.startFakeActivity(new PeopleActivity(true));		
	}
	
	private void gotoPersonalNote()
	{
		mOnlineActivity.startFakeActivity(new NoteCatalogListActivity());
	}

	private void gotoBroadcast()
	{
		mOnlineActivity.startFakeActivity(new TeampelBroadcastActivity());		
	}
	
	private void gotoGroup()
	{
		mOnlineActivity.startFakeActivity(new GroupListActivity());		
	}
	
	private void gotoFileList()
	{
		mOnlineActivity.startFakeActivity(new TeampelFileListActivity());		
	}
	
	private void gotoPoll()
	{
		mOnlineActivity.startFakeActivity(new TeampelVoteActivity(0));		
	}
	
	private void gotoSetting()
	{
		SettingFakeActivity activity = new SettingFakeActivity();
		mOnlineActivity.startFakeActivity(activity);		
	}
	
	/**
	 * Non-null only between onDidLogin and onPreLogout; it holds the callback registered under the
	 * current user's id.
	 */
	private MeUserEvent mEvent = null;
	
	private void onDidLogin()
	{
		Utility.OutputDebug("LeftSlideMenu onDidLogin");
		
		// When not online, the call is only logged: no refresh happens and no callback is
		// registered.
		if(!LoginFakeActivity.isOnline())
			Utility.OutputDebug("LeftSlideMenu onDidLogin state error");
		else
		{
			mLeftAdapter.notifyDataSetChanged();
			
			// Clearing any earlier callback first means a repeated login notification leaves at
			// most one MeUserEvent registered.
			onPreLogout();
			TeampelUser user = TUserWrapper.getCurrentUser();
			mEvent = new MeUserEvent();
			TeampelUserList.registerUserDataChangeNotify(user.getUserId(), mEvent);
		}
	}
	
    public void onPreLogout()
    {
    	Utility.OutputDebug("LeftSlideMenu onPreLogout");
		
    	if(mEvent != null)
    	{
    		TeampelUser user = TUserWrapper.getCurrentUser();
    		// Unregisters under the current user's id at this moment, which must be the same id
    		// used at registration for the removal to match.
    		TeampelUserList.unregisterUserDataChangeNotify(user.getUserId(), mEvent);
    		mEvent.destroy();
    		mEvent = null;
    	}
    }
	  
	@Override
    public void onTeamListChanged()
    {
		Utility.OutputDebug("LeftSlideMenu onTeamListChanged");
		
		int nState = ApplicationWrapper.GetGaaihoGoState();
		// The menu is refreshed only for state values 1 and 2; any other value leaves it as it is.
		if(nState == 2 || nState == 1)
			mLeftAdapter.notifyDataSetChanged();
    }
	  
	/**
	 * Any data change for the registered user redraws all menu rows, which updates the header
	 * row's name and icon.
	 */
	public class MeUserEvent extends JniCppCallback implements TeampelUserList.TeampelUserDataChangeNotify
	{
		@Override
		public void onUserDataNotify(long event, int userid)
		{
			Utility.OutputDebug("LeftSlideMenu MeUserEvent.onUserDataNotify event: " + event + ", userid: " + userid);
			
			mLeftAdapter.notifyDataSetChanged();
		}
	}

	private class LeftOnItemClickListener extends OnOneItemClickListenter
	{
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			// These positions must match the row order in LeftListAdapter.getView: for a self
			// viewer the file list is row 2 and settings row 3, otherwise they are rows 7 and 8.
			if(PeopleWrapper.isSelfViewer())
			{
				switch(pos)
				{
					case 0:
						gotoMe();
						break;
					case 1:
						gotoProject();
						break;
					case 2:
						gotoFileList();
						break;
					case 3:
						gotoSetting();
						break;
				}
			}
			else
			{
				switch(pos)
				{
				case 0:
					gotoMe();
					break;
				case 1:
					gotoProject();
					break;
				case 2:
					gotoContact();
					break;
				case 3:
					gotoPersonalNote();
					break;
				case 4:
					gotoBroadcast();
					break;
				case 5:
					gotoGroup();
					break;
				case 6:
					gotoPoll();
					break;
				case 7:
					gotoFileList();
					break;
				case 8:
					gotoSetting();
					break;
				}
			}			
			
			// The drawer closes after every click, including a position that matched no case.
			mOnlineActivity.closeDrawer();
		}
	}
	
	class LeftListAdapter extends BaseAdapter
	{
		public LeftListAdapter()
		{
		}
		
		@Override
		public int getCount()
		{
			// isSelfViewer is read on every call, and getView, isEnabled and the click listener
			// branch on the same flag; if it changes, notifyDataSetChanged is needed to keep them
			// in step.
			if(PeopleWrapper.isSelfViewer())
				return 4;
			
			return 9;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public boolean isEnabled(int position)
		{			
			// Positions past the current row count are disabled; in-range ones defer to
			// BaseAdapter, which enables them.
			boolean benabled = false;
			if(PeopleWrapper.isSelfViewer())
				benabled = (position < 4);
			else 
				benabled = (position < 9);
			
			if(benabled)
				return super.isEnabled(position);
			
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView is ignored, so every row is freshly inflated on each call.
			LayoutInflater li = mOnlineActivity.getLayoutInflater();
			
			if(PeopleWrapper.isSelfViewer())
			{
				// An out-of-range position yields null instead of a row.
				if(position >= 4)
					return null;
			}
			else
			{
				if(position >= 9)
					return null;
			}
			
			LinearLayout item = null;
			if(position == 0)
			{
				item = (LinearLayout) li.inflate(R.layout.slidemenu_listitem_me, null);
				
				TeampelImageView icon = (TeampelImageView) item.findViewById(R.id.icon);
				TextView title = (TextView) item.findViewById(R.id.title);
				TextView detail = (TextView) item.findViewById(R.id.detail);
				
				// The detail line shows the company name, or the generic menu label when the name
				// is null or empty.
				String companyname = PeopleWrapper.getCompanyName();
				if(companyname != null && companyname.length() > 0)
					detail.setText(companyname);
				else 
					detail.setText(R.string.leftmenu_item_me);
				
				TeampelUser user = TUserWrapper.getCurrentUser();
				if(user != null)
				{
					String name = user.getShowName();
					if(name != null && name.length() > 0)
						title.setText(name);
					else
						title.setText(R.string.leftmenu_item_me);
				}else{
					title.setText(R.string.leftmenu_item_me);
				}
				
				if(user != null)
				{
					String strIconFile = user.getUserIconFile();
					Utility.OutputDebug("UserIconFile: " + strIconFile);
					// With no icon file the default contact drawable is used; otherwise GIF icons
					// go to setGifFile and all others to setBitmapFile.
					if(strIconFile == null)
						icon.setImageResource(R.drawable.contact);
					else if(user.isUserIconGif())
						icon.setGifFile(strIconFile);
					else
						icon.setBitmapFile(strIconFile);
				}
				else
				{
					icon.setImageResource(R.drawable.contact);
				}
				
				// The avatar is grayed when the network connection has failed, and always when
				// there is no current user.
				if(user != null)
					icon.setGray(SessionListWrapper.isNetConnectFailed());
				else 
					icon.setGray(true);
			}
			else
			{
				item = (LinearLayout) li.inflate(R.layout.slidemenu_listitem_normal, null);
				
				ImageView icon = (ImageView) item.findViewById(R.id.icon);
				TextView title = (TextView) item.findViewById(R.id.title);
				
				if(PeopleWrapper.isSelfViewer())
				{
					switch(position)
					{
						case 1:
							icon.setImageResource(R.drawable.leftmenu_project);
							title.setText(R.string.leftmenu_item_project);
							break;
						case 2:
							icon.setImageResource(R.drawable.leftmenu_document);
							title.setText(R.string.leftmenu_item_filelist);
							break;
						case 3:
							icon.setImageResource(R.drawable.leftmenu_setting);
							title.setText(R.string.leftmenu_item_set);
							break;
					}
				}
				else
				{
					switch(position)
					{
						case 1:
							icon.setImageResource(R.drawable.leftmenu_project);
							title.setText(R.string.leftmenu_item_project);
							break;
						case 2:
							icon.setImageResource(R.drawable.leftmenu_contacts);
							title.setText(R.string.leftmenu_item_people);
							break;
						case 3:
							icon.setImageResource(R.drawable.leftmenu_note);
							title.setText(R.string.leftmenu_item_personnote);
							break;
						case 4:
							icon.setImageResource(R.drawable.leftmenu_broadcast);
							title.setText(R.string.leftmenu_item_broadcast);
							break;
						case 5:
							icon.setImageResource(R.drawable.leftmenu_group);
							title.setText(R.string.leftmenu_item_group);
							break;
						case 6:
							icon.setImageResource(R.drawable.leftmenu_poll);
							title.setText(R.string.leftmenu_item_poll);
							break;
						case 7:
							icon.setImageResource(R.drawable.leftmenu_document);
							title.setText(R.string.leftmenu_item_filelist);
							break;
						case 8:
							icon.setImageResource(R.drawable.leftmenu_setting);
							title.setText(R.string.leftmenu_item_set);
							break;
					}
				}
			}
			
			return item;
		}
	}
	
	/**
	 * Public hook that lets other code redraw every menu row.
	 */
	public void notifyStateChange()
	{
		mLeftAdapter.notifyDataSetChanged();
	}
	
	private class LoginHandler extends Handler
	{
		public LoginHandler()
		{
			super();
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			// The base call runs first; the login reaction then follows for the message.
			super.handleMessage(msg);
			
			onDidLogin();
		}
	}

}
