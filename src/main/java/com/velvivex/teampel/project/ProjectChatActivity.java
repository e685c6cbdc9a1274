/*
 * Project chat screen built on the shared chat activity. It adds a title-bar drop menu that opens
 * the project's info, members, tasks, documents, events and notes screens. It also sends the chat
 * hooks for member picking, file sending, polls and message menus to the project's data. The
 * constructor registers the screen as an observer of that project's data and onDestroy removes it;
 * each change in between resets the title. A static entry point opens the name, bulletin or
 * schedule screens on whichever chat screen is on top.
 */
package com.velvivex.teampel.project;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.GPopupDropMenu;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper;
import com.velvivex.teampel.mobilemessage.TeampelChatActivity;
import com.velvivex.teampel.note.NoteListActivity;
import com.velvivex.teampel.task.TaskFiltersActivity;
import com.velvivex.teampel.vote.TeampelVoteNewActivity;
import com.velvivex.teampel.vote.TeampelVoteWrapper;

import java.util.ArrayList;

public class ProjectChatActivity extends TeampelChatActivity
    implements ProjectData.ProjectChangeObserver
{	
	GPopupDropMenu				mDropMenu;
	
	ProjectData		mProjectData;	
	
	/**
	 * Acts only when the topmost fake activity is a ProjectChatActivity and uses that screen's
	 * project data. Type 5 opens the name editor for managers and a read-only name view for
	 * others. Type 6 opens the bulletin editor for managers; others get a bulletin view if the
	 * bulletin has text, and a toast if not. Type 8 opens the schedule for every role, and any
	 * other type does nothing.
	 */
	public static void ShowProjectInfoView(int projectid, int type)
	{
		if(MainActivity.mInstance != null)
		{
			ZFakeActivity activity = MainActivity.mInstance.getTopFakeActivity();
			if(activity != null && activity instanceof ProjectChatActivity)
			{
				ProjectChatActivity chatactivity = (ProjectChatActivity)activity;
				ProjectData data = chatactivity.mProjectData;
				switch(type)
				{
				case 5:
					if(data.isCurUserRoleManager())
				{
					ProjectInfoChangeNameActivity changename = 
						new ProjectInfoChangeNameActivity(data, true);
					chatactivity.startFakeActivity(changename);
					}
					else
					{
						ProjectNameDisplayFakeActivity display = new ProjectNameDisplayFakeActivity(data);
						chatactivity.startFakeActivity(display);

					}
					break;
				case 6:
					{
						if(data.isCurUserRoleManager())
						{
							ProjectInfoBulletinActivity changebulletin = 
								new ProjectInfoBulletinActivity(data, data.isCurUserRoleManager());

							chatactivity.startFakeActivity(changebulletin);
		}
		else
		{
							String bulletin = data.getBulletin();
							if(bulletin != null && bulletin.length() > 0)
							{
								ProjectBulletinDisplayFakeActivity display=new ProjectBulletinDisplayFakeActivity(data);

								chatactivity.startFakeActivity(display);
							}
							else
							{
								Toast.makeText(chatactivity.getRealActivity(), R.string.project_bulletinevent_notext, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 8:
					{
						ProjectInfoScheduleActivity changeschedule = 
							new ProjectInfoScheduleActivity(data);
						chatactivity.startFakeActivity(changeschedule);						
}
					break;
				}
			}
		}
	}
	
	
	public ProjectChatActivity(long sessionNativeInterface, int prjID)
	{
		super(sessionNativeInterface);
		
		// The lookup result is used at once, so prjID must name a project that ProjectListData
		// already holds.
		mProjectData = ProjectListData.getProjectFromID(prjID);
		mProjectData.addProjectObserver(this);
		
		// Resets the shared document-list view mode, so a document list opened from this chat
		// starts in mode 0.
		ProjectDocListActivity.gprjectFileViewMode=0;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		mDropMenu = new GPopupDropMenu();

		ArrayList<GPopupDropMenu.DropMenuItemInfo> infos = new ArrayList<GPopupDropMenu.DropMenuItemInfo>();
		infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.info, R.string.prj_info));
		infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.member, R.string.prj_member));
		infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.task, R.string.prj_task));
		infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.document, R.string.prj_doc));
		infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.status, R.string.prj_event));
		infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.note, R.string.prj_note));

		// The switch positions follow the order in which infos were added (0 info through 5
		// notes), so reordering the list means renumbering the cases.
		mDropMenu.createMenuByTitlebar(this, infos, new GPopupDropMenu.OnDropMenuListener() {
			@Override
			public void onPrePopMenu() {
				// Closes the soft keyboard before the menu appears.
				ProjectChatActivity.this.hideSoftInput();
			}            
			@Override
        public void onClickItem(View v, int pos) {
            switch (pos)
            {
				case 0: {
					ProjectInformationActivity prjInfoActivity=new ProjectInformationActivity(
						ProjectChatActivity.this.mProjectData);
					getRealActivity().startFakeActivity(prjInfoActivity);
				}
                break;
            case 1: {  
				ProjectMemberActivity memberactivity = new ProjectMemberActivity(ProjectChatActivity.this.mProjectData, null);
                getRealActivity().startFakeActivity(memberactivity);
				}
                break;
            case 2: {				
				TaskFiltersActivity taskactivity=new TaskFiltersActivity(
				ProjectChatActivity.this.mProjectData);
            getRealActivity().startFakeActivity(taskactivity);
				}
                break;
            case 3: {
				ProjectDocListActivity doclistactivity = new ProjectDocListActivity(
					ProjectChatActivity.this.mProjectData);
                getRealActivity().startFakeActivity(doclistactivity);
				}
                break;
            case 4: {
					ProjectEventActivity eventActivity = new ProjectEventActivity(
						ProjectChatActivity.this.mProjectData);
					getRealActivity().startFakeActivity(eventActivity);
				}
                break;
            case 5: {
				// The notes list is built from the project id alone, not from the ProjectData
				// object.
				NoteListActivity noteactivity=new NoteListActivity(ProjectChatActivity.this.
					mProjectData.getProjectID());
				getRealActivity().startFakeActivity(noteactivity);
				}
                break;
            }
        }
			});
	}
	
	@Override
	public void onDestroy() {
		// The menu is dismissed before its reference is dropped, so no popup is left showing
		// without an owner.
		mDropMenu.dismissMenu();
		mDropMenu = null;
    	
		// Unregistering stops project changes from calling back into this destroyed screen;
		// onProjectChanged also checks for the nulled field.
		mProjectData.removeProjectObserver(this);
    	mProjectData = null;
    	
        super.onDestroy();
	}

	@Override
	public void onStop() {
		// Stopping the screen also closes an open drop menu.
		mDropMenu.dismissMenu();
		super.onStop();
	}

	/**
	 * Every change type, whatever its result, resets the title to the project's current name.
	 */
	public void onProjectChanged(int type, int result, int id, int actiontype, int peerid) {
		if (mProjectData != null) {
			setTitle(mProjectData.getName());
		}
	}

	@Override
	public boolean popupMemberSelectorWithListener(ITeampelChatMemberSelectorListener listener) {
		// The chat's listener goes to the member screen, which uses it to report the picked
		// members; true tells the caller the request was handled.
		getRealActivity().startFakeActivity(new ProjectMemberActivity(mProjectData, listener));
		return true;
	}
	
	@Override
	public void onPrePopupMessageMenu(MobileMessageWrapper.MobileMessage message, ArrayList<Integer> items) {
    	// The unread-members item is offered only for messages in state 0 or 2 that have a
    	// non-empty state extra and at least one unread member.
    	if (message.getMessageState() == 0 || 
                message.getMessageState() == 2) {
            String str = message.getMessageStateExtra();
            if (str != null && str.length() > 0) {
                ArrayList<ProjectMemberData> unreads = mProjectData.getUnreadMembers((int)message.getMessageID(), message.getFromUser());
                if (unreads != null && unreads.size() > 0) {
                	items.add(R.string.project_chat_unreaditem);
                }
            }
        }
	}
	
	@Override
	public void onExecuteMessageMenuItem(MobileMessageWrapper.MobileMessage message, int itemResId) {
		// Looks up the unread members again and opens their list only if there is at least one.
		ArrayList<ProjectMemberData> unreads = mProjectData.getUnreadMembers((int)message.getMessageID(), message.getFromUser());
        if (unreads.size() > 0) {
        	ProjectUnreadMemberActivity unread = new
        		ProjectUnreadMemberActivity(mProjectData, (int)message.getMessageID(), message.getFromUser());
        	getRealActivity().startFakeActivity(unread);        
        }
	}

	@Override
	public boolean preSendFile() {		
		// Sending a file opens the project's document list instead, and the method returns false.
		ProjectDocListActivity doclist = new ProjectDocListActivity(mProjectData);
		getRealActivity().startFakeActivity(doclist);
		return false;
	}
	
	@Override
	public void sendPoll() {
		// The users array has one slot per member. A member with role 3 leaves its slot at 0: with
		// four members where the third has role 3, the array is [a, b, 0, d].
		ArrayList<ProjectMemberData> members = mProjectData.getMembers();
		int[] users = new int[members.size()];
		for (int i = 0; i < members.size(); i++) {
			ProjectMemberData member = members.get(i);
			if (member.getRole() != 3)
				users[i] = member.user().getPeerId();
		}
		
		Resources res = getRealActivity().getResources();
		String subject = res.getString(R.string.vote_newpoll_subject);
		
		// The vote gets the default new-poll subject and the member peer ids, and the new-vote
		// screen is opened from it.
		long info = TeampelVoteWrapper.createVoteInfo(subject, users);
		TeampelVoteNewActivity newvote = new TeampelVoteNewActivity(info, true);
		startFakeActivity(newvote);
	}
}
