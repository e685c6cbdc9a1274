/*
 * Shows one vote, with its subject, description and result statistics, plus buttons to vote, stop
 * the vote and open the unknown-voter detail. It is built either from a session, whose
 * JniParameter supplies the fields and the vote handle, or from those values passed in directly.
 * onCreate lays out the screen, hands the view to TeampelVoteOpenView and builds the stop dialog
 * that onCreateDialog returns. onDestroy or onFakePreLogout releases the handle, whichever runs
 * first.
 */
package com.velvivex.teampel.vote;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.sessionlist.SessionListWrapper;

public class TeampelVoteOpenActivity extends TeampelFakeActivity {
	
	/**
	 * Copies the fields from the session's parameter keys, where isend equal to 1 marks the vote
	 * ended. The session is deactivated only after its fields have been copied.
	 */
	public TeampelVoteOpenActivity(long sessionptr, String voteid) {
		JniParameter para = TeampelVoteWrapper.getVoteInfoBySession(sessionptr);
		mResultType = para.getIntValue("result.type");
		mSubject    = para.getStringValue("subject");
		mDesc		= para.getStringValue("desc");
		mVoteInfo	= para.getLongValue("voteptr");
		mVoteEnded  = 1 == para.getIntValue("isend");
		
		SessionListWrapper.deactivateSessionByPtr(sessionptr);
	}
	
	/**
	 * In this constructor, vote_type 2 marks the vote ended; any other value leaves it open.
	 */
	public TeampelVoteOpenActivity(String subject, String desc, int resultType, long voteinfo, int vote_type){
		mVoteEnded  = (vote_type == 2);
		mResultType = resultType;
		mSubject    = subject;
		mDesc  		= desc;
		mVoteInfo   = voteinfo;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voteopen);
		
		String vote_subject = mSubject;
		if (mVoteEnded)
			vote_subject += getView().getContext().getResources().getString(R.string.vote_tag_ended);
		enableTitleBar();
		setTitle(vote_subject);
		showBackButton();
		
		View boxStat =  getView().findViewById(R.id.boxStat);
		// Result type 0 hides the statistics box; any other type shows the total actor count from
		// the wrapper.
		if (mResultType == 0) {
			boxStat.setVisibility(View.GONE);
		} else {
			TextView txtTotal = (TextView)boxStat.findViewById(R.id.votestat_total);
			txtTotal.setText(
					boxStat.getContext().getString(R.string.vote_total_actor,
					TeampelVoteWrapper.getTotalActors(mVoteInfo, true)));
		}
		
		View scrDesc = getView().findViewById(R.id.vote_desc_scrollview);
		ViewGroup.LayoutParams params = scrDesc.getLayoutParams();
		// mDesc must not be null here. An empty description collapses the scroll view to zero
		// height, but the text view is still set.
		if (mDesc.isEmpty()) {
			params.height = 0;
			scrDesc.setLayoutParams(params);
		}
		
		TextView txtDesc = (TextView) getView().findViewById(R.id.vote_desc);
		txtDesc.setText(mDesc);
	
		Activity activity = getRealActivity();
		mVoteOpenView = new TeampelVoteOpenView(activity, getView(), mResultType, mVoteInfo);
		
		Button unVote = (Button) getView().findViewById(R.id.votestat_unvote);
		unVote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap opens the detail screen, with -1 as its second argument, only for result
				// type 2 with a nonzero unknown-voter count. In every other case the tap does
				// nothing.
				if (mResultType == 2) {
					if (TeampelVoteWrapper.getUnknownVoters(mVoteInfo, true) != 0) {
						TeampelVoteDetailActivity actvtyInfo =
								new TeampelVoteDetailActivity(mVoteInfo, -1);
						getRealActivity().startFakeActivity(actvtyInfo);
					}
				}
			}
		});
	
		Button btnVote =  (Button)getView().findViewById(R.id.btnVote);
		btnVote.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				if (!TeampelNetState.isNetConnectedEx(v.getContext()))
					return;
				
				// When vote returns false, a long toast asks the user to select options.
				if (!TeampelVoteWrapper.vote(mVoteInfo))
					Toast.makeText(v.getContext(), 
						R.string.vote_options_select, Toast.LENGTH_LONG).show();
			}
		});
		
		// The dialog is built here, so onCreateDialog relies on onCreate having run. Its OK
		// handler stops the vote only when the network is connected.
		mStopVoteDlg = new TeampelAlertDialog(getRealActivity(),
				R.string.vote_stop_confirm,
				GDialogIds.DIALOG_ID_VOTE_DOSTOP,
				TeampelAlertDialog.TADIALOG_BTN_OKCancel,
				new TeampelAlertDialog.OnAlertBtnClickListener() {

					@Override
					public void onClickOKBtn(int dialogid) {
						if (!TeampelNetState.isNetConnectedEx(getRealActivity()))
							return;
						
						TeampelVoteWrapper.stopVote(mVoteInfo);
					}
				});
		
		Button btnStop =  (Button)getView().findViewById(R.id.btnStop);
		btnStop.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				mStopVoteDlg.showDialog();
			}
		});
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg;
		switch (id) {
		case GDialogIds.DIALOG_ID_VOTE_DOSTOP:
			dlg = mStopVoteDlg.onCreateDialog(id, args);
			break;
		default:
			dlg = null;
			break;
		}
		return dlg;
	}
		
	@Override
	public boolean onBackPressed() {
		// TeampelVoteOpenView handles the back press first; the default handling runs only when it
		// returns false.
		return mVoteOpenView.onBack() ?
				true : super.onBackPressed();
	}
	
	protected void releaseVoteInfo() {
		// Zeroing the handle after release makes a second call a no-op, for example onDestroy
		// running after onFakePreLogout.
		if (mVoteInfo != 0) {
			TeampelVoteWrapper.releaseVoteInfo(mVoteInfo);
			mVoteInfo = 0;
		}
	}
	
	@Override
	public void onDestroy() {
		// The view is torn down before the vote handle it was given is released.
		mVoteOpenView.onDestroy();
		releaseVoteInfo();
		super.onDestroy();
	}

	@Override
	public void onFakePreLogout() {
		mVoteOpenView.onFakePreLogout();
		releaseVoteInfo();
		
		if (mStopVoteDlg != null) {
			mStopVoteDlg.dismissDialog();
		}
	}

	private TeampelVoteOpenView mVoteOpenView = null;
	private String mSubject 		 = "";
	private String mDesc 			 = "";
	private boolean mVoteEnded  = false;
	private int mResultType 	 	   = 0;
	private long mVoteInfo  	   = 0;
	
	private TeampelAlertDialog mStopVoteDlg = null;
}
