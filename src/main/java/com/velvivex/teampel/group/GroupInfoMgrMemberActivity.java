/*
 * Shows a two-row menu for managing a group's members, run as a fake activity hosted by a real one
 * reached through getRealActivity. The GroupData given to the constructor is shared with the
 * screens it opens. The activity registers as a group observer in onCreate and unregisters in
 * onDestroy. Member changes for this group refresh the list and close the screen once the current
 * user is no longer the creator. Row 0 opens the add-member screen; row 1 opens the member action
 * screen for action 3 when allowed, otherwise it shows a toast.
 */
package com.velvivex.teampel.group;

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

public class GroupInfoMgrMemberActivity extends TeampelFakeActivity implements GroupData.GroupChangeObserver {

    /**
     * Row labels in list order; getView indexes this array by position, so the row count and click
     * positions must match it.
     */
    private final int[] mItemString = { R.string.group_member_add, R.string.group_member_del };

    private final GroupData mGroupData;
    private GrpMgrMemberAdapter mAdapter;

    public GroupInfoMgrMemberActivity(GroupData groupData) {
        super();
        mGroupData = groupData;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.project_mgr_member);
        super.enableTitleBar();
        super.setTitleId(R.string.prj_info_manageruser);
        super.showBackButton();

        mAdapter = new GrpMgrMemberAdapter();
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new GrpMgrMemberOnItemClick());

        // Paired with the removal in onDestroy, so the group data stops calling back into this
        // screen after it is destroyed.
        mGroupData.addGroupObserver(this);
    }

    public void onDestroy() {
        mGroupData.removeGroupObserver(this);

        super.onDestroy();
    }

    public void onFakePreLogout() {
        super.onFakePreLogout();
    }

    public void onGroupChanged(int type, int result, int id, int actiontype,
            int peerid) {
        // Events for other groups are ignored; only the group this screen was built with matters.
        if (id != mGroupData.getGroupID())
            return;

        switch (type) {
        case GroupData.GroupChange_AddMember:
        case GroupData.GroupChange_RemoveMember:
            mAdapter.notifyDataSetChanged();
            // close once the current user is no longer the creator
            if (!mGroupData.isCurUserCreator())
                finish();
            break;
        default:
            break;
        }
    }

    private class GrpMgrMemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed at two to match mItemString; a larger count would read past the array in
            // getView.
            return 2;
        }

        @Override
        public Object getItem(int index) {
            // Rows have no backing objects; clicks are dispatched by position alone.
            return null;
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = DetailInfoCell.createConvertView(getRealActivity(), convertView, parent);
            DetailInfoCell.setListItemInfo(getResources().getString(mItemString[index]), "", false, false,
                    DetailInfoCell.getViewHolder(view));
            return view;
        }

    }

    private class GrpMgrMemberOnItemClick extends OnOneItemClickListenter {

        @Override
        public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions follow the mItemString order; any other position does nothing.
            switch (position) {
            case 0:
                // add member
                getRealActivity().startFakeActivity(new GroupAddMemberFakeActivity(mGroupData));
                break;
            case 1: {
                // The same action code 3 is checked and then passed on, so the permission test and
                // the opened action agree.
                if (mGroupData.isCanRunUserAction(3)) {
                    // del some members
                    getRealActivity().startFakeActivity(
                            new GroupMemberActionActivity(mGroupData, 3));
                } else {
                    Toast.makeText(getRealActivity(), R.string.group_member_nodel, Toast.LENGTH_LONG).show();
                }
            }
                break;
            }
        }
    }
}
