/*
 * Shows one open vote as a pull-to-refresh list of its options, with boxes for vote statistics,
 * casting and stopping. The constructor binds the views, makes the vote active in
 * TeampelVoteWrapper and registers itself as its event handler, then fills the stats and buttons
 * and asks for a result refresh. Wrapper callbacks then redraw everything through UpdateOptions.
 * The handle mVoteInfo is shared by this view and its adapter, and zero means detached. onDestroy
 * and onFakePreLogout set it to zero and unregister the handler, so the guarded methods do nothing
 * and the list shows no rows.
 */
package com.velvivex.teampel.vote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.jnihelper.JniParameter;

public class TeampelVoteOpenView implements TeampelVoteWrapper.IVoteEventHandler, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Error codes from the vote server, checked in onVoteOpResponse. A stop on an already closed
	 * vote counts as success, "not exist" clears the local checks, and "already voted" forces a
	 * reload of the result.
	 */
	private static final int ERR_VOTESRV_CLOSED = 10;
	private static final int ERR_VOTESRV_NOTEXIST = 11;
	private static final int ERR_VOTESRV_VOTED = 12;

	/**
	 * Zero hides the unknown-voter count. The value 2 also lets a tapped row open the detail
	 * screen, and lets the count keep its layout color while voters are still unknown.
	 */
	private int mResultType = 0;
	private long mVoteInfo = 0;
	/**
	 * Set by the first successful vote response and never reset, so later vote errors show no
	 * toast and re-enable nothing.
	 */
	private boolean mVoteSucceeded = false;

	private VoteOptionsAdapter mListAdapter = null;
	protected ListView mListView = null;

	protected View mBoxStat = null; 
	protected View mBoxVote = null;
	protected View mBoxStop = null;

	protected View mParentView = null;

	private SwipeRefreshLayout mRefreshLayout;
	
	protected ZRealActivity mRealActivity = null;

	public TeampelVoteOpenView(Activity realActivity, View listvw, int vote_result_type, long voteinfo)
	{
		mVoteInfo = voteinfo;
		mResultType = vote_result_type;

		mListView = (ListView)listvw.findViewById(R.id.voteoptions_view);
		
		mRealActivity = (ZRealActivity)realActivity;
		// The parent's height is passed to the image viewer when an option icon is tapped.
		mParentView = (View)listvw.getParent();
		
		mListAdapter = new VoteOptionsAdapter(realActivity);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new OnClickVoteCardProc());

		mRefreshLayout = (SwipeRefreshLayout)listvw.findViewById(R.id.voteoptions_box);
		mRefreshLayout.setColorSchemeResources(
				R.color.message_loading_progress_color_1,
				R.color.message_loading_progress_color_2,
				R.color.message_loading_progress_color_3,
				R.color.message_loading_progress_color_4);

		mRefreshLayout.setOnRefreshListener(this);

		mBoxStat = listvw.findViewById(R.id.boxStat);
		
		mBoxVote = listvw.findViewById(R.id.boxVote);
		
		mBoxStop = listvw.findViewById(R.id.boxStop);

		// Registration comes after every view is bound, because the callbacks touch mRefreshLayout
		// and the boxes.
		TeampelVoteWrapper.setActiveVote(voteinfo);
		TeampelVoteWrapper.registerVoteEventHandler(this);

		// init views
		updateStat();
		UpdateBtnsShow();

		// Passing false asks for the result without showing the spinner, since the user did not
		// pull.
		RefreshResult(false);
	}

	@SuppressLint("InflateParams")
	public View createConvertView(Context context, View convertView, int layoutId)
	{
		View resultView = null;

		if (context != null) {
			// The convertView is reused only when its id equals layoutId; otherwise a fresh view
			// is inflated. A null context returns null.
			if (convertView == null || convertView.getId() != layoutId) {
				resultView = LayoutInflater.from(context).inflate(layoutId, null);
			} else {
				resultView = convertView;
			}
		}
		return resultView;
	}

	public void UpdateBtnsShow()
	{
		// While detached, the boxes keep whatever visibility they had.
		if (mVoteInfo != 0) {
			if (TeampelVoteWrapper.canVote(mVoteInfo)) {
				mBoxVote.setVisibility(View.VISIBLE);
			} else {
				mBoxVote.setVisibility(View.GONE);
			} 
			
			if (TeampelVoteWrapper.canStop(mVoteInfo)) {
				mBoxStop.setVisibility(View.VISIBLE);
			} else { 
				mBoxStop.setVisibility(View.GONE);
			}
		}
	}

	public void updateStat()
	{
		if (mResultType != 0) {
			int unvoteCount = TeampelVoteWrapper.getUnknownVoters(mVoteInfo, true); 
			Button voteStat = (Button)mBoxStat.findViewById(R.id.votestat_unvote);
			voteStat.setText(mBoxStat.getContext().getString(R.string.vote_unknown_voter, unvoteCount));

			// an ended vote with unknown voters keeps the layout's text color
			if ((mResultType != 2) || (unvoteCount == 0)) {
				voteStat.setTextColor(mBoxStat.getContext().getResources().getColor(R.color.black));
			}
		}
	}

	public void UpdateOptions()
	{
		if (mVoteInfo != 0) 
		{
			updateStat();
			UpdateBtnsShow();
			// Rows are rebuilt from the wrapper through getCount and getView, because the adapter
			// stores no items of its own.
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	public void RefreshResult(boolean by_intuitive)
	{
		if (mVoteInfo != 0) 
		{
			// The spinner shows only for a user pull (by_intuitive true). When a refresh is not
			// allowed, the spinner is cleared so a pull does not leave it spinning.
			if (TeampelVoteWrapper.canRefreshResult(mVoteInfo)) {
				mRefreshLayout.setRefreshing(by_intuitive);
				TeampelVoteWrapper.refreshResult(mVoteInfo, by_intuitive, false);
			} else { 
				mRefreshLayout.setRefreshing(false);
			}
		}
	}

	@Override
	public void onVoteListChanged(int op)
	{
		UpdateOptions();
	}

	@Override
	public void onVoteOptionsChanged(boolean if_result) 
	{
		UpdateOptions();
		
		// The spinner stops only when the change carries a result, which ends a refresh started in
		// RefreshResult.
		if (if_result) {
			mRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onVoteFileDownload(JniParameter paraInput, int errorCode) {}

	@Override
	public void onVoteOpResponse(int op, JniParameter paraInput, int errorCode) 
	{
		UpdateOptions();

		switch(op)
    	{
    		//tsStopResult
    		case 3:
    		{
    			if (ERR_VOTESRV_CLOSED == errorCode) {
    				errorCode = 0;
    			}
   				
    			// Any other stop error re-enables the stop box and reports the failure.
    			if (0 != errorCode) {
					mBoxStop.setEnabled(true);
					Toast.makeText(mListView.getContext(), R.string.vote_op_stop_failed, Toast.LENGTH_LONG).show();
    			}
    		}
    		break;

    		//tsVoteResult
    		case 2:
    		{
   				// For example, if a success is followed by a late error 12, mVoteSucceeded is
   				// already true, so the error is ignored.
   				if (0 == errorCode) {
   					mVoteSucceeded = true;
   				} else if (!mVoteSucceeded){

   					// "Not exist" clears the checks and leaves the vote box as it is; any other
   					// error re-enables it so the user can try again.
   					if (ERR_VOTESRV_NOTEXIST == errorCode) {
   						// clear data
   						TeampelVoteWrapper.clearVoteChecked(mVoteInfo);
   					} else {
   	   					mBoxVote.setEnabled(true);
   					}

   					if (errorCode == ERR_VOTESRV_VOTED) {
   						// already voted: reload the vote result
   						Toast.makeText(mListView.getContext(), R.string.vote_op_vote_voted, Toast.LENGTH_LONG).show();
   						TeampelVoteWrapper.refreshResult(mVoteInfo, false, true);
   					} else {
   						Toast.makeText(mListView.getContext(), R.string.vote_op_vote_failed, Toast.LENGTH_LONG).show();
   					}
				}
    		}
    		break;
    	}
	}

	public boolean onBack()
	{
		// Back is consumed only when the image viewer was open.
		boolean stop_back = false;

		if (TeampelVoteImageViewer.isShowing())
		{
			TeampelVoteImageViewer.hideImageViewer(true);
			stop_back = true;
		}

		return (stop_back);
	} 
	
	void onFakePreLogout()
	{
		// Zeroing the handle first makes getCount return 0 and turns UpdateOptions and
		// RefreshResult into no-ops, even if a callback still arrives.
		mVoteInfo = 0;
		TeampelVoteWrapper.setActiveVote(0);
		TeampelVoteWrapper.unregisterVoteEventHandler(this);
		
		TeampelVoteImageViewer.hideImageViewer(false);
	}
	
	public void onDestroy()
	{
		mVoteInfo = 0;
		TeampelVoteWrapper.setActiveVote(0);
		TeampelVoteWrapper.unregisterVoteEventHandler(this);

		TeampelVoteImageViewer.hideImageViewer(false);
	}

	/**
	 * Holds no data in ArrayAdapter's own storage. The count and each row are read live from the
	 * wrapper for mVoteInfo, so notifyDataSetChanged is enough to show new state.
	 */
	public class VoteOptionsAdapter extends ArrayAdapter<Object>
    {
		private final static String VOPTKEY_ISRADIO = "isradio";
		private final static String VOPTKEY_CHECKED = "check";
		private static final String VOPTKEY_PERCENT = "percent";

		public VoteOptionsAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public int getCount() 
		{
			int result = 0;
			
			if (mVoteInfo != 0) {
				result = TeampelVoteWrapper.getOptionCount(mVoteInfo);
			}
			return result;
		}

		private View getOptionView(final int position, View convertView, ViewGroup parent)
		{   
			JniParameter optInfo = TeampelVoteWrapper.getOptionInfo(mVoteInfo, position, false);
			Context currentContext =  mListView.getContext();

			View optView = createConvertView(currentContext, convertView, R.layout.voteoption_item);

			boolean isRadio = optInfo.getIntValue(VOPTKEY_ISRADIO) == 1 ? true : false;
			boolean isChecked = optInfo.getIntValue(VOPTKEY_CHECKED) == 1 ? true : false;

			// check box
			ImageView checkBox = (ImageView)optView.findViewById(R.id.option_select);

			// Only the unchecked images are set here. The checked images depend on canVote and are
			// set below, so every row gets an image whatever state the recycled view had.
			if (!isChecked) {
				if (isRadio) {
					checkBox.setImageResource(R.drawable.task_multi_unselected);
				} else {
					checkBox.setImageResource(R.drawable.unchecked);
				}
			}

			// option name
			TextView option_name_vw = (TextView)optView.findViewById(R.id.option_name);
			option_name_vw.setText(optInfo.getStringValue("name"));

			TextView option_votepercent_vw = (TextView)optView.findViewById(R.id.option_percent);
			option_votepercent_vw.setText(optInfo.getStringValue(VOPTKEY_PERCENT));

			// icon
			TeampelImageView option_icon_vw = (TeampelImageView)optView.findViewById(R.id.option_icon);
			option_icon_vw.setScaleToFit(Matrix.ScaleToFit.CENTER);

			long guiimg = optInfo.getLongValue("img");

			if (guiimg != 0) {
				option_icon_vw.setClickable(true);
				option_icon_vw.setGUIImage(guiimg);
				// The image handle is released right after it is given to the view.
				GUIImageWrapper.releaseGUIImage(guiimg);

				option_icon_vw.setOnClickListener(new OnOneClickListener()
				{
					@Override
					public void onOneClick(View v) {
						if (!TeampelVoteImageViewer.isShowing()) {
							// The final position picks which option's image the viewer opens.
							TeampelVoteImageViewer.showImageViewer(getContext(), mVoteInfo, position, mParentView.getHeight());
						}
					}
				});

			} else {
				option_icon_vw.setClickable(false);
				option_icon_vw.setImageResource(R.drawable.nopic);
			}

			// When voting is allowed, the checkbox is active and a tap sends this position to
			// checkVote. Otherwise it is disabled, and a checked option shows the "al" images.
			if (TeampelVoteWrapper.canVote(mVoteInfo)) {
				checkBox.setClickable(true);
				checkBox.setEnabled(true);

				if (isChecked) {
					if (isRadio) {
						checkBox.setImageResource(R.drawable.task_multi_selected);
					} else {
						checkBox.setImageResource(R.drawable.checked);
					}
				}
				
				checkBox.setOnClickListener(new OnOneClickListener() 
            	{
					@Override
					public void onOneClick(View v) {
						TeampelVoteWrapper.checkVote(mVoteInfo, position);
					}
				});

			} else {
				checkBox.setClickable(false);
				checkBox.setEnabled(false);

				if (isChecked) {
					if (isRadio) {
						checkBox.setImageResource(R.drawable.alselected);
					} else {
						checkBox.setImageResource(R.drawable.alchecked);
					}
				}
			}
			return optView;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			return getOptionView(position, convertView, parent);
		}
	}

	protected class OnClickVoteCardProc extends OnOneItemClickListenter
	{
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// display vote detail information
			if (mResultType == 2) {
				// Detail is opened only for result type 2; other types ignore row taps.
				mRealActivity.startFakeActivity(new TeampelVoteDetailActivity(mVoteInfo, position));
			}
		}
	}

	@Override
	public void onRefresh() {
		// Without a network, the pull is ended at once instead of starting a refresh.
		if (!TeampelNetState.isNetConnectedEx(mRealActivity)) {
			mRefreshLayout.setRefreshing(false);
		} else { 
			RefreshResult(true);
		}
	}
}
