/*
 * A screen for choosing a target session. At the top it lists category entries that open people,
 * project or group lists, then a recent-section header, then recent sessions read from
 * SessionListWrapper, with some types left out. Every path reaches the single
 * ChooseSessionListener's onSelectSession with a session type string, the peer ID as a string and
 * a title. The paths are a tap in the recent list through ChooseSessionItems, a pick in a sub-list
 * through the three selection callbacks, and a pick on the search screen. The hide flags are read
 * only inside onCreate, so they must be set before it runs. setListener may be called before or
 * after onCreate.
 */
package com.velvivex.teampel;

import android.os.Bundle;
import android.widget.ListView;

import com.velvivex.teampel.group.GroupData;
import com.velvivex.teampel.group.GroupListActivity;
import com.velvivex.teampel.people.PeopleActivity;
import com.velvivex.teampel.people.PeopleBridge;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListActivity;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class ChooseSessionFakeActivity extends TeampelFakeActivity implements ProjectListActivity.ProjectListListener, GroupListActivity.GroupListListener, PeopleBridge.PeopleListListener {
	
	private ChooseSessionItems mSessionItems;
	/**
	 * May be null. ChooseSessionItems keeps its own copy of this reference, which setListener and
	 * onCreate keep in step.
	 */
	private ChooseSessionListener mListener;
	
	public interface ChooseSessionListener {
		public void onSelectSession(String sessionType, String peerIDSting, String sessionTitle);
		public void onUserSessionListChanged();
		public void onSessionRemoved(String sessionType, String peerIDString);
	}
	
	private boolean mHideProjectSession = false;
	private boolean mHidePersonalSession = false;
	private boolean mHideGroupSession = false;
	
	public ChooseSessionFakeActivity()
	{
		super();
		mHidePersonalSession = false;
		mHideProjectSession = false;
		mHideGroupSession = false;
	}
	
	
    /**
     * Before onCreate, mSessionItems is still null, and onCreate copies the listener over later.
     */
    public void setListener(ChooseSessionListener listener)
    {
    	mListener = listener;
    	if (mSessionItems != null)
    		mSessionItems.mListener = mListener;
    }
    
    /**
     * These setters do not rebuild the list. A flag changed after onCreate has no effect until the
     * items are built again.
     */
    public void SetHidePersonalSession(boolean mHidePersonalSession) {
		this.mHidePersonalSession = mHidePersonalSession;
	}
    
    public void SetHideGroupSession(boolean mHideGroupSession){
		this.mHideGroupSession = mHideGroupSession;
	}
	public void SetHideProjectSession(boolean mHideProjectSession) {
		this.mHideProjectSession = mHideProjectSession;
	}
	
	/**
	 * A selection is dropped silently when no listener is set.
	 */
	void onSelectSession(String sessionType, String peerIDSting, String sessionTitle)
    {
        if (mListener != null)
        	mListener.onSelectSession(sessionType, peerIDSting, sessionTitle);
    }
    
    /**
     * onActivityCreate runs before any item is added. After that, the additions fix the visible
     * order: categories first, then the recent header, then sessions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        enableTitleBar();
        showSearchButton();
        showBackButton();
        setTitleId(R.string.chat_messagebox_forward);
        
        setContentView(R.layout.choose_session);
        
        ListView listView = (ListView)findViewById(R.id.choose_sesion_list);
        mSessionItems = new ChooseSessionItems(listView);
        mSessionItems.mListener = mListener;
        
        mSessionItems.onActivityCreate();
        
        initCategoryItems();
        mSessionItems.addSectionItem(R.string.session_sel_recent);
        
        reloadNormalItems();
    }
    
    /**
     * This relies on onCreate having created mSessionItems.
     */
    @Override
    public void onDestroy() {
    	mSessionItems.onActivityDestroy();
    	super.onDestroy();
    }
    
    /**
     * The search screen forwards only selections. List-change and removal events from it are
     * ignored. mListener is read when the selection happens, so a later setListener still applies.
     */
    @Override
    protected void onSearchClicked() {
    	ChooseSessionSearchFakeActivity a = new ChooseSessionSearchFakeActivity();
    	a.setListener(new ChooseSessionListener(){

			@Override
			public void onSelectSession(String sessionType, String peerIDSting, String sessionTitle) 
			{
				if (mListener != null)
					mListener.onSelectSession(sessionType, peerIDSting, sessionTitle);
			}

			@Override
			public void onUserSessionListChanged() {}
			
			@Override
			public void onSessionRemoved(String sessionType, String peerIDString) {}
    		
    	});
    	startFakeActivity(a);
    	
    	super.onSearchClicked();
    }
    
	/**
	 * Uses the user's peer ID, not the user ID, as the personal chat's peer string, and the show
	 * name as the title.
	 */
	@Override
	public boolean onUserSelected(PeopleBridge.TeamListUserItem item) {
		TeampelUser myUser = item.getUser();
		this.onSelectSession("session.personalchat", String.valueOf(myUser.getPeerId()), myUser.getShowName());
		return true;
	}
	
	@Override
	public boolean onGroupSelected(GroupData group) {
		onSelectSession("session.groupchat",
				String.valueOf(group.getGroupID()), group.getName());
		return true;
	}
	
	@Override
	public boolean onProjectSelected(ProjectData project) {
		onSelectSession("session.projectchat",
				String.valueOf(project.getProjectID()), project.getName());
		return true;
	}
    
    /**
     * Items of type 0 are cleared before adding again, so calling this more than once does not
     * duplicate entries. For example, with sessions [vote, personalchat with an admin user,
     * projectchat, groupchat] and mHideGroupSession set, only the projectchat session is added.
     */
    private void reloadNormalItems()
    {
        mSessionItems.clearItemsWithType(0);
        int count = SessionListWrapper.getSessionCount(false);
        for (int i = 0; i < count; i++) {
        	long sessionJni = SessionListWrapper.getSessionByIndex(false, i);
        	String sessionType = SessionListWrapper.getSessionType(sessionJni);
        	if (sessionType.equals("session.vote") || sessionType.equals("session.broadcast"))
        		continue;
        	if (sessionType.equals("session.personalchat")) {
        		// The NoCreate lookup is used only to test whether the chat partner is in admin.
        		TeampelUser user = TUserWrapper.userFromPeerIDNoCreate(SessionListWrapper.getSessionPeerID(sessionJni));
        		if (PeopleWrapper.isUserInAdmin(user.getUserId()))
        			continue;
        	}
        	if(mHidePersonalSession && sessionType.equals("session.personalchat"))
        	{
        		continue;
        	}
    		if(mHideProjectSession && sessionType.equals("session.projectchat"))
        		continue;
    		if(mHideGroupSession && sessionType.equals("session.groupchat"))
        		continue;
        	mSessionItems.addNormalItem(sessionJni);
        }
    }
    
    /**
     * Picking this category opens the people list. This screen is that list's listener, so a pick
     * there arrives in onUserSelected.
     */
    private class ChooseSessionCategoryContactItem extends ChooseSessionItems.ChooseSessionCategoryItem
    {
        public ChooseSessionCategoryContactItem() {
        	mTextResource = R.string.leftmenu_item_people;
        }

        @Override
        protected void onSelected() {
        	PeopleActivity activity = new PeopleActivity(false);
        	activity.setListener(ChooseSessionFakeActivity.this);
        	startFakeActivity(activity);
        }
    }
    
    private class ChooseSessionCategoryGroupItem extends ChooseSessionItems.ChooseSessionCategoryItem
    {
        public ChooseSessionCategoryGroupItem() {
        	mTextResource = R.string.leftmenu_item_group;
        }

        @Override
        protected void onSelected() {
        	GroupListActivity activity = new GroupListActivity();
        	activity.setListener(ChooseSessionFakeActivity.this);
        	startFakeActivity(activity);
        }
    	
    }
    
    private class ChooseSessionCategoryProjectItem extends ChooseSessionItems.ChooseSessionCategoryItem
    {
        public ChooseSessionCategoryProjectItem() {
        	mTextResource = R.string.leftmenu_item_project;
        }

        @Override
        protected void onSelected() {
        	ProjectListActivity activity = new ProjectListActivity(null, 0);
        	activity.setListener(ChooseSessionFakeActivity.this);
        	startFakeActivity(activity);
        }
    	
    }
    
    /**
     * For a viewer, the contact and group entries are left out, and only the project entry can
     * appear. The order is contacts, projects, groups.
     */
    private void initCategoryItems() {
        boolean isViewer = PeopleWrapper.isSelfViewer();
        if (!isViewer && !mHidePersonalSession)
        	mSessionItems.addItem(new ChooseSessionCategoryContactItem());
        if (!mHideProjectSession)
        	mSessionItems.addItem(new ChooseSessionCategoryProjectItem());
        if (!isViewer && !mHideGroupSession)
        	mSessionItems.addItem(new ChooseSessionCategoryGroupItem());
        
    }
}
