/*
 * Presents a menu of member-management actions for one project and routes each tapped row to the
 * screen that carries it out. The activity observes the shared ProjectData from onCreate until
 * onDestroy or pre-logout, and it ignores change callbacks for other projects. The adapter shows
 * four rows to a project manager and two otherwise. The click listener checks isCanRunUserAction
 * before opening ProjectMemberActionActivity with an action code, and shows a toast when the
 * action is refused. If a membership or admin change leaves the current user without the manager
 * role, the screen closes itself.
 */
package com.velvivex.teampel.project;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.vcard.DetailInfoCell;

public class ProjectInfoMgrMemberActivity extends TeampelFakeActivity implements ProjectData.ProjectChangeObserver
{
	private final ProjectData mProjectData;
	
    private PrjMgrMemberAdapter mAdapter;
	/**
	 * Row labels are indexed directly by list position, and the click listener's switch uses the
	 * same positions 0 to 3, so reordering this array means reordering those cases too.
	 */
	private final int[] mItemString = {R.string.project_member_add, R.string.project_member_del,R.string.project_member_addadmin,R.string.project_member_deladmin};
	
	public ProjectInfoMgrMemberActivity(ProjectData project) {
		mProjectData=project;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.project_mgr_member);
		
		super.enableTitleBar();
		super.setTitleId(R.string.prj_info_manageruser);
		super.showBackButton();

        mAdapter = new PrjMgrMemberAdapter();
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new PrjMgrMemberOnItemClick());

        // Registration is paired with removal in both onDestroy and onFakePreLogout, so the
        // observer is dropped on either exit path.
        mProjectData.addProjectObserver(this);
	}
	
	@Override
	public void onDestroy() {
		mProjectData.removeProjectObserver(this);		
		super.onDestroy();
	}

	@Override
	public void onFakePreLogout() {
		mProjectData.removeProjectObserver(this);
		super.onFakePreLogout();
	}
	
    @Override
    public void onProjectChanged(int msgType, int result, int prjID, int bActionByMe, int msglength) {
    	// Change callbacks arrive for every project, so anything not about this screen's project
    	// is dropped before the switch.
    	if (prjID != mProjectData.getProjectID())
    		return;
    	
        switch (msgType) {
        case ProjectData.ProjectChange_AddMember:
        case ProjectData.ProjectChange_AssignAdmin:
        case ProjectData.ProjectChange_CancelAdmin:
        case ProjectData.ProjectChange_ManagerChange:
            // getCount depends on the current role, so the list must be refreshed: a demoted
            // manager goes from 4 rows to 2.
            mAdapter.notifyDataSetChanged();
        	if (!mProjectData.isCurUserRoleManager())
        		getRealActivity().finishFakeActivityWithClearAbove(this, true);
            break;
        }
	}

    /**
     * Any permission change closes the screen unconditionally, without rechecking the role.
     */
    public void onUserPermissionChange() {
    	getRealActivity().finishFakeActivityWithClearAbove(this, true);
	}
    
    private class PrjMgrMemberAdapter extends BaseAdapter
	{
    	/**
    	 * Non-managers get only positions 0 and 1, so the two admin rows are never drawn or
    	 * clickable for them; the count must not exceed mItemString's length of 4, since getView
    	 * indexes it by position.
    	 */
    	public int getCount() {
			if(mProjectData.isCurUserRoleManager())
				return 4;
			return 2;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			convertView = DetailInfoCell.createConvertView(getRealActivity(), convertView, parent);
			DetailInfoCell.setListItemInfo(getResources().getString(mItemString[position]),
							               "", false, false, DetailInfoCell.getViewHolder(convertView));
			return convertView;
		}
	}
    
	private class PrjMgrMemberOnItemClick extends OnOneItemClickListenter
	{
		@Override
	    public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Cases 1 to 3 pass the same action code to the permission check and to
			// ProjectMemberActionActivity, so both always agree on which action is meant.
			switch (position) {
			case 0:
				// Adding a member opens directly, with no isCanRunUserAction check.
				getRealActivity().startFakeActivity(new ProjectAddMemberFakeActivity(mProjectData, ProjectInfoMgrMemberActivity.this));
				break;
			case 1:
				if(mProjectData.isCanRunUserAction(3)){
					getRealActivity().startFakeActivity(new ProjectMemberActionActivity(mProjectData
															, 3
															, ProjectInfoMgrMemberActivity.this));
				} else {
	                Toast.makeText(getRealActivity(), R.string.project_member_nodel, Toast.LENGTH_LONG).show();
				}
				break;
			case 2:
				if(mProjectData.isCanRunUserAction(4)){
					getRealActivity().startFakeActivity(new ProjectMemberActionActivity(mProjectData
							           								, 4
							           								, ProjectInfoMgrMemberActivity.this));
				} else {
					Toast.makeText(getRealActivity(), R.string.project_member_noaddadmin, Toast.LENGTH_LONG).show();
				}
				break;
			case 3:
				if(mProjectData.isCanRunUserAction(5)){
					getRealActivity().startFakeActivity(new ProjectMemberActionActivity(mProjectData
															, 5
															, ProjectInfoMgrMemberActivity.this));
				} else {
					Toast.makeText(getRealActivity(), R.string.project_member_nodeladmin, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
	    }
	}
}
