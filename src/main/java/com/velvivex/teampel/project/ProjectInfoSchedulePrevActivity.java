/*
 * Lists the predecessor entries of one schedule, read on demand from ProjectScheduleData through
 * the inner adapter. When there are none, a single placeholder row is shown instead. For managers
 * it adds a button that opens the add-predecessor page, and a long press opens a dialog fragment
 * that removes the pressed entry. Every change re-renders the list, updates the caller's summary
 * label and enables the caller's OK button. The page registers as a project observer in onCreate
 * and unregisters in onDestroy, and any project change reloads the list.
 */
package com.velvivex.teampel.project;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.jnihelper.JniParameter;

public class ProjectInfoSchedulePrevActivity extends TeampelFakeActivity implements ProjectData.ProjectChangeObserver
{
	private ProjectPrevAdapter mListAdapter = null;
	protected ListView mListView = null;
	private final ProjectData mProjectData;
	private long mSchedule = 0;
	private TextView mDetailLabel;
	/**
	 * Cached by getCount and read by getView and the long-press handler, so those rely on getCount
	 * having run for the current data.
	 */
	private int mPrevCount = 0;
	private boolean mIsManager = false;
	private Button mTopBtnOk;
	
	public ProjectInfoSchedulePrevActivity(ProjectData data, long info, TextView label, boolean isManager, Button topBtnOk) {
		mProjectData = data;
		mDetailLabel = label;
		mSchedule = info;
		mIsManager = isManager;
		mTopBtnOk = topBtnOk;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_schedule_prev);

		enableTitleBar();
		showBackButton();
		setTitleId(R.string.project_scheprev_title);

		mListView = (ListView) getView().findViewById(R.id.prjschedule_prev);
		
		mListAdapter = new ProjectPrevAdapter(getRealActivity());
		mListView.setAdapter(mListAdapter);

		if (mIsManager) {
			showCustomButton(R.string.project_scheprev_add);
			
			mListView.setOnItemLongClickListener(new OnLongClickPrevProc());			
		}
		mProjectData.addProjectObserver(this);
	}

	@SuppressLint("InflateParams")
	public View createConvertView(Context context, View convertView, int layoutID)
    {
        // Reuses the recycled view only when its id equals the requested layout id and a context
        // exists; otherwise it inflates a fresh view, or returns null when the context is null.
        View view = convertView;
        if (context != null) {
	        if ((view == null) || (view.getId() != layoutID)) {
	            LayoutInflater inflater = LayoutInflater.from(context);
	            view = inflater.inflate(layoutID, null);
	        }
        } else {
        	view = null;
        }
        return view;
    }
	
	public class ProjectPrevAdapter extends ArrayAdapter<Object> {
		public ProjectPrevAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public int getCount() {
			// Queried anew on every call, so each notifyDataSetChanged picks up additions and
			// removals.
			mPrevCount = ProjectScheduleData.getPrevCount(mSchedule);
			if (mPrevCount > 0) {
				return mPrevCount;
			} else {
				// One row is reported even with no entries, and getView turns it into the
				// placeholder.
				return 1;
			}
		}

		public View getNullView(View convertView, ViewGroup parent) {
			
			Context context = mListView.getContext();
			View view = createConvertView(context, convertView, R.layout.votecard_nopoll);
	
			TextView txtBody = (TextView) view.findViewById(R.id.nopoll_text);
			txtBody.setText(R.string.project_scheprev_null);
			return view;
		}

		private View getItemView(int position, View convertView, ViewGroup parent) {

			// Rows map one-to-one to predecessor indices, so position is passed straight through
			// as the index.
			JniParameter info = ProjectScheduleData.getPrevInfo(mSchedule, position);

			Context context = mListView.getContext();
			View view = createConvertView(context, convertView, R.layout.project_schedule_previtem);
			// The tag carries the name for the long-press menu title.
			view.setTag(info.getStringValue("name"));
			
			TextView txtTitle = (TextView) view.findViewById(R.id.prjprev_title);
			txtTitle.setText(info.getStringValue("name"));
			
			TextView txtProgress = (TextView) view.findViewById(R.id.prjprev_percent);
			txtProgress.setText(info.getStringValue("percent"));
			TextView txtType = (TextView) view.findViewById(R.id.prjprev_type);
			// Codes 1 to 3 pick their own labels; any other value, 0 included, gets the fs label.
			switch (info.getIntValue("type"))
			{
			case 1:
				txtType.setText(R.string.project_scheprev_ss);
				break;
			case 2:
				txtType.setText(R.string.project_scheprev_ff);
				break;
			case 3:
				txtType.setText(R.string.project_scheprev_sf);
				break;
			default:
				txtType.setText(R.string.project_scheprev_fs);
				break;
			}

			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			// A count of zero means the single row is the placeholder.
			if (mPrevCount == 0) {
				return getNullView(convertView, parent);
			} else {
				return getItemView(position, convertView, parent);
			}
		}
	}
	
	/**
	 * Delete menu for one predecessor, bound to the list page and to the entry's index and name.
	 */
	public static class PrjprevMenuDialogFragment extends DialogFragment {
		private ProjectInfoSchedulePrevActivity mOwner;
		private int   mIndex = 0;
		private String mName;

		/**
		 * Used when the fragment is re-created; it leaves mOwner null, which onCreate checks.
		 */
		public PrjprevMenuDialogFragment() {
		}

		PrjprevMenuDialogFragment(ProjectInfoSchedulePrevActivity owner, String name, int index) {
			mOwner = owner;
			mName = name;
			mIndex = index;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A menu restored with a re-created activity has lost its list, so it closes.
			if (mOwner == null) {
				setShowsDialog(false);
				dismissAllowingStateLoss();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.mListView.getContext());
			builder.setTitle(mName);
			// The click handler ignores which item was chosen, so every item in the array removes
			// the entry.
			builder.setItems(R.array.prjprevmenu_deleteitem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The index was captured at long-press time, so it names the row that was
					// pressed when the menu opened.
					ProjectScheduleData.removePrevProject(mOwner.mSchedule, mIndex);
					mOwner.mListAdapter.notifyDataSetChanged();
					mOwner.mDetailLabel.setText(getPrevString(mOwner.mSchedule));
					mOwner.mTopBtnOk.setEnabled(true);
				}
			});
			return builder.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Clears the page's handle on the open menu.
			mOwner.mPopupMenu = null;
			super.onDismiss(dialog);
		}
	}
	protected class OnLongClickPrevProc implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The placeholder row has no entry to delete, so the press goes unhandled.
			if (mPrevCount == 0) {
				return false;
			}
			String prevName = (String)view.getTag();

			mPopupMenu = new PrjprevMenuDialogFragment(ProjectInfoSchedulePrevActivity.this, prevName, position);
			ZRealActivity activity = (ZRealActivity)mListView.getContext();
			mPopupMenu.show(activity.getFragmentManager(), "prjprevlist.menu");
			return true;
		}
	}

	/**
	 * The menu currently shown, or null once it is dismissed.
	 */
	protected PrjprevMenuDialogFragment mPopupMenu = null;
	/**
	 * Refreshes the list, the summary label and the OK button after an entry has been added.
	 */
	public void onAddPrevProject() {
		mListAdapter.notifyDataSetChanged();
		mDetailLabel.setText(getPrevString(mSchedule));
		mTopBtnOk.setEnabled(true);
	}

	@Override
	protected void onCustomClicked() {
		// The new page receives this page along with the project data and the schedule handle.
		startFakeActivity(new ProjectInfoScheduleAddPrevActivity(mProjectData, mSchedule, this));
	}
	
	@Override
	public boolean onBackPressed()
	{
		return super.onBackPressed();
   	}

	@Override
	public void onDestroy()
	{
		// Unregisters before the base teardown so that no later project change reaches this page's
		// adapter.
		mProjectData.removeProjectObserver(this);
		super.onDestroy();
	}
	
	static public String getPrevString(long info) {
		return ProjectScheduleData.getPrevCountStr(info);
	}
	
	@Override
	public void onProjectChanged(int type, int result, int id, int actiontype, int peerid) {
		// The change details are ignored; any event causes a reload.
		mListAdapter.notifyDataSetChanged();
    }

}
