/*
 * Group information screen: a list of detail rows (name, add member, remove member, creator,
 * creation time, chat history) plus one button that closes the group for its creator or leaves it
 * for anyone else. Row clicks open the rename or name-display, add-member, member-action or
 * message-search screens. GroupData name and query events redraw the list. GroupListData close and
 * leave results end the progress dialog and then either finish the screen or show an error. Both
 * observers are added in onCreate and removed once, on destroy or before logout.
 */
package com.velvivex.teampel.group;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.vcard.DetailInfoCell;

public class GroupInformationActivity extends TeampelFakeActivity implements
		GroupData.GroupChangeObserver, GroupListData.GroupListChangeObserver {

	/**
	 * Logical row indexes; the remove-member row is shown only to the creator, and getView and the
	 * click handler map list positions to these indexes in the same way.
	 */
	private static final int group_info_cell_name = 0;
	private static final int group_info_cell_adduser = 1;
	private static final int group_info_cell_removeuser = 2;
	private static final int group_info_cell_leader = 3;
	private static final int group_info_cell_createtime = 4;
	private static final int group_info_cell_chathistory = 5;

	private ProgressDialog mProgress;
	private GroupInfoAdapter mAdapter;
	private Button mBtnClose;
	private TeampelAlertDialog mDoCloseGroupDlg = null;
	/**
	 * Set when the button is clicked and read by the confirmation dialog's OK handler to choose
	 * between closing and leaving.
	 */
	private boolean mTryClose;

	private boolean mRegister = false;
	private final GroupData mGroupData;
	private TeampelAlertDialog mErrAlert;

	public GroupInformationActivity(GroupData data) {
		mGroupData = data;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.group_information);
		super.enableTitleBar();
		super.setTitleId(R.string.group_info);
		super.showBackButton();

		mAdapter = new GroupInfoAdapter();
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new GroupInfoOnItemClick());

		mBtnClose = (Button) findViewById(R.id.close);
		mBtnClose.setOnClickListener(new GroupInfoButtonClick());

		if (mGroupData.isCurUserCreator()) {
			mBtnClose.setText(R.string.group_info_closegroup);
		} else {
			mBtnClose.setText(R.string.group_info_leavegroup);
		}

		mGroupData.addGroupObserver(this);
		GroupListData.addGroupListObserver(this);
		mRegister = true;

		// One confirmation dialog serves both actions; its message is replaced on every button
		// click before it is shown.
		mDoCloseGroupDlg = new TeampelAlertDialog(getRealActivity(),
				R.string.group_close_question,
				GDialogIds.DIALOG_ID_GROUP_DOCLOSE, TeampelAlertDialog.TADIALOG_BTN_OKCancel,
				new TeampelAlertDialog.OnAlertBtnClickListener() {
					@Override
					public void onClickOKBtn(int dialogid) {
						if (mTryClose) {
							closeGroup();
						} else {
							leaveGroup();
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		if (null != mDoCloseGroupDlg) {
			mDoCloseGroupDlg.dismissDialog();
		}

		hideProgress();

		unRegisterObserver();
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;

		switch (id) {
		case GDialogIds.DIALOG_ID_GROUP_DOCLOSE:
			dlg = mDoCloseGroupDlg.onCreateDialog(id, args);
			break;
		// mErrAlert is assigned just before showDialog whenever a close or leave fails, so this
		// case is reached only after such a failure.
		case GDialogIds.DIALOG_ID_GROUP_ERROR:
			dlg = mErrAlert.onCreateDialog(id, args);
			break;
		default:
			break;
		}

		return dlg;
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		return false;
	}

	private class GroupInfoAdapter extends BaseAdapter {

		public int getCount() {
			// The creator sees six rows and everyone else five, because the remove-member row is
			// hidden from non-creators.
			return mGroupData.isCurUserCreator() ? 6 : 5;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = DetailInfoCell.createConvertView(getRealActivity(),
					convertView, parent);

			// For non-creators, every position from 2 up is shifted by one to skip the
			// remove-member index. For example, position 2 shows the creator row (3) and position
			// 4 the chat-history row (5). The click handler must apply the same shift.
			if (position >= 2 && !mGroupData.isCurUserCreator()) {
				position++;
			}

			switch (position) {
			case group_info_cell_name:
				DetailInfoCell.setListItemInfo(
						getResources().getString(R.string.group_info_groupname),
						mGroupData.getName(), false, false,
						DetailInfoCell.getViewHolder(view));
				break;
			case group_info_cell_adduser:
				DetailInfoCell.setListItemInfo(
						getResources().getString(R.string.group_member_add), "",
						false, false, DetailInfoCell.getViewHolder(view));
				break;
			case group_info_cell_removeuser:
				DetailInfoCell.setListItemInfo(
						getResources().getString(R.string.group_member_del), "",
						false, false, DetailInfoCell.getViewHolder(view));
				break;
			case group_info_cell_leader: {
				TeampelUser manager = mGroupData.getCreator();
				// When getCreator returns null, the creator row shows an empty value.
				String strShowName = "";
				if (null != manager) {
					strShowName = manager.getShowName();
				}

				DetailInfoCell.setListItemInfo(
						getResources().getString(R.string.group_info_leader),
						strShowName, false, false,
						DetailInfoCell.getViewHolder(view));
			}
				break;
			case group_info_cell_createtime:
				DetailInfoCell
						.setListItemInfo(
								getResources()
										.getString(
												R.string.group_info_createtime),
								mGroupData
										.getCreateTimeString(getResources()
												.getString(
														R.string.group_createtime_format)),
								false, false, DetailInfoCell
										.getViewHolder(view));
				break;
			case group_info_cell_chathistory:
				DetailInfoCell.setListItemInfo(
						getResources().getString(
								R.string.group_info_chathistory), "", false,
						false, DetailInfoCell.getViewHolder(view));
				break;
			default:
				break;
			}

			return view;
		}

	}

	private class GroupInfoOnItemClick extends OnOneItemClickListenter {
		public void onOneItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Same shift as in getView, so a click lands on the row that was drawn.
			if (position >= 2 && !mGroupData.isCurUserCreator()) {
				position++;
			}

			switch (position) {
			case group_info_cell_name:
				// Only the creator gets the editable rename screen; other users get
				// GroupNameDisplayFakeActivity.
				if (mGroupData.isCurUserCreator()) {
					getRealActivity()
							.startFakeActivity(
									new GroupInfoChangeNameActivity(mGroupData,
											true));
				} else {
					getRealActivity()
							.startFakeActivity(
									new GroupNameDisplayFakeActivity(mGroupData));
				}
				break;
			case group_info_cell_adduser:
				getRealActivity().startFakeActivity(
						new GroupAddMemberFakeActivity(mGroupData));
				break;
			case group_info_cell_removeuser:
				// The member action screen opens only when isCanRunUserAction allows it; otherwise
				// a long toast with group_member_nodel is shown.
				if (mGroupData.isCanRunUserAction(3)) {
					getRealActivity().startFakeActivity(
							new GroupMemberActionActivity(mGroupData,
									3));
				} else {
					Toast.makeText(getRealActivity(),
							R.string.group_member_nodel, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case group_info_cell_chathistory:
				GroupData
						.searchHistory(mGroupData.getznGroup(), getRealActivity());
				break;
			// The creator and creation-time rows have no click action.
			default:
				break;
			}
		}
	}

	private class GroupInfoButtonClick extends OnOneClickListener {
		public void onOneClick(View v) {
			// Creator status is read at click time and decides both the dialog message and which
			// action the OK button runs.
			if (mGroupData.isCurUserCreator()) {
				mTryClose = true;
				mDoCloseGroupDlg.setMsg(R.string.group_close_question);
			} else {
				mTryClose = false;
				mDoCloseGroupDlg.setMsg(R.string.group_leave_question);
			}

			mDoCloseGroupDlg.showDialog();
		}
	}

	private void closeGroup() {
		// Without a network connection no request is sent and no progress appears. Otherwise the
		// progress dialog stays up until onGroupListChanged reports the result for this group.
		if (TeampelNetState.isNetConnectedEx(getRealActivity())) {
			mGroupData.closeGroup();
			showProgress(R.string.group_close_progressing);
		}
	}

	private void leaveGroup() {
		if (TeampelNetState.isNetConnectedEx(getRealActivity())) {
			mGroupData.leaveGroup();
			showProgress(R.string.group_leave_progressing);
		}
	}

	protected void showProgress(int resId) {
		// The dialog is created as not cancelable, so it goes away only through hideProgress.
		mProgress = ProgressDialog.show(getView().getContext(), null,
				getView().getContext().getString(resId), false, false, null);
	}

	protected void hideProgress() {
		if (null != mProgress) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	@Override
	public void onGroupChanged(int type, int result, int id, int actiontype,
			int peerid) {
		// Redrawing is enough because getView reads the name, creator and creation time from
		// GroupData each time it builds a row.
		switch (type) {
		case GroupData.GroupChange_QueryGroup:
		case GroupData.GroupChange_SetName:
		case GroupData.GroupChange_NameChange:
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public void onGroupListChanged(int type, int result, int groupID,
			boolean firstquery) {
		// Results for other groups are ignored.
		if (groupID == mGroupData.getGroupID()) {
			switch (type) {
			case GroupListData.GroupListChange_CloseGroup:
				// Success finishes the screen; failure dismisses the progress dialog and shows a
				// new error dialog built from the result code.
				if (0 == result) {
					hideProgress();
					finish();
				} else {
					hideProgress();
					mErrAlert = new TeampelAlertDialog(getRealActivity(),
							GroupErr.getErrorDescription(result),
							GDialogIds.DIALOG_ID_GROUP_ERROR);
					mErrAlert.showDialog();
				}
				break;
			case GroupListData.GroupListChange_LeaveGroup:
				if (0 == result) {
					hideProgress();
					finish();
				} else {
					hideProgress();
					mErrAlert = new TeampelAlertDialog(getRealActivity(),
							GroupErr.getErrorDescription(result),
							GDialogIds.DIALOG_ID_GROUP_ERROR);
					mErrAlert.showDialog();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * mRegister makes the removal run only once, although onDestroy and onFakePreLogout both call
	 * this method.
	 */
	private void unRegisterObserver() {
		if (mRegister) {
			mRegister = false;
			mGroupData.removeGroupObserver(this);
			GroupListData.removeGroupListObserver(this);
		}
	}

	@Override
	public void onFakePreLogout() {
		if (null != mDoCloseGroupDlg) {
			mDoCloseGroupDlg.dismissDialog();
		}

		hideProgress();

		unRegisterObserver();
		super.onFakePreLogout();
	}
}
