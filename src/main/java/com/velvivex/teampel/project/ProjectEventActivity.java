/*
 * Shows a project's event history as a list in which each day's events are grouped under a date
 * separator row. The constructor starts loading events and subscribes to newly added ones. Both
 * paths write into the shared mEvents list, which the inner adapter reads directly by position.
 * Loaded events are appended to the end, while added events are inserted at the front, and each
 * path adds a separator when the day changes. onDestroy drops the subscription.
 */
package com.velvivex.teampel.project;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

import java.util.ArrayList;

public class ProjectEventActivity extends TeampelFakeActivity implements
		ProjectData.ProjectLoadEventsDelegate, ProjectData.ProjectEventAddObserver {
	private ProjectData mProjectData = null;
	private int mLoadEventsCmdID = 0;
	/**
	 * Flat list that mixes separator and item entries; both insertion paths place a separator
	 * directly before each day's group of items.
	 */
	private ArrayList<ProjectEventData> mEvents = new ArrayList<ProjectEventData>();
	private ProjectEventAdapter mAdapter;

	public ProjectEventActivity(ProjectData project) {
		mProjectData = project;
		// loadEvents runs before onCreate builds mAdapter; results with a non-negative count only
		// touch mEvents, so rows gathered early are read once the adapter is attached.
		mLoadEventsCmdID = mProjectData.loadEvents(this);
		mProjectData.addProjectEventObserver(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.project_event_list);
		super.enableTitleBar();
		super.setTitleId(R.string.prj_event);
		super.showBackButton();

		// The adapter reads mEvents live rather than a copy, so every change to the list must be
		// followed by notifyDataSetChanged.
		mAdapter = new ProjectEventAdapter(this.getView().getContext());
		ListView list = (ListView) this.findViewById(R.id.event_list);
		list.setAdapter(mAdapter);
	}

	@Override
	public void onDestroy() {
		// Drops the subscription made in the constructor before the base class tears down.
		mProjectData.removeProjectEventObserver(this);
		super.onDestroy();
	}

	private class ProjectEventAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public ProjectEventAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return mEvents.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView info;
			TextView time;
		}

		@SuppressLint("InflateParams")
		private View createFolderItemView() {
			View convertView = null;
			convertView = mInflater.inflate(
					R.layout.project_event_list_item_separator, null);
			ViewHolder holder = new ViewHolder();
			// Separator rows have no info text, so getView must never write holder.info for them.
			holder.info = null;
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
			return convertView;
		}

		@SuppressLint("InflateParams")
		private View createFileItemView() {
			View convertView = null;
			convertView = mInflater.inflate(R.layout.project_event_list_item,
					null);
			ViewHolder holder = new ViewHolder();
			holder.info = (TextView) convertView.findViewById(R.id.info);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
			return convertView;
		}

		public View getView(int position, View reusedView, ViewGroup parent) {
			ProjectEventData data = mEvents.get(position);
			View convertView = reusedView;
			// ListView only hands back views of the type getItemViewType reported for this
			// position, so only a freshly created view needs the type switch.
			if (convertView == null) {
				switch (data.getType()) {
				case ProjectEventData.PROJECT_EVENT_ITEM:
					convertView = createFileItemView();
					break;
				case ProjectEventData.PROJECT_EVENT_SEPARATOR:
					convertView = createFolderItemView();
					break;
				}
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.time.setText(data.getTimeString());
			// Only item rows set info; separators show just the date text that getTimeString picks
			// for their type.
			switch (data.getType()) {
			case ProjectEventData.PROJECT_EVENT_ITEM:
				holder.info.setText(data.getInfo());
				break;
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			ProjectEventData data = mEvents.get(position);
			// Yields 0 for items and 1 for separators; both must stay below getViewTypeCount for
			// ListView recycling to work.
			return data == null ? ProjectEventData.PROJECT_EVENT_ITEM : data
					.getType();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}

	public class EventItemClickListener extends OnOneItemClickListenter {
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ProjectEventData data = mEvents.get(position);
		}
	}

	/**
	 * Called once per loaded event; a negative count marks the end of loading and is the only case
	 * that refreshes the adapter, so rows appended before it are not announced until then.
	 */
	public boolean onProjectLoadEventRes(int count, long time, String userevent) {
		if (count < 0) {
			mAdapter.notifyDataSetChanged();
		} else {
			ProjectEventData newevent = new ProjectEventData(
					ProjectEventData.PROJECT_EVENT_ITEM, time, userevent);
			if (mEvents.isEmpty()) {
				mEvents.add(new ProjectEventData(
						ProjectEventData.PROJECT_EVENT_SEPARATOR, time, ""));
				mEvents.add(newevent);
			} else {
				// Example: if the last entry is an item from one day and the new event falls on
				// the next day, a separator carrying the new time is appended, followed by the
				// item.
				ProjectEventData lastdata = mEvents.get(mEvents.size() - 1);
				if (!lastdata.isOnTheSameDay(newevent)) {
					mEvents.add(new ProjectEventData(
							ProjectEventData.PROJECT_EVENT_SEPARATOR, time, ""));
					mEvents.add(newevent);
				} else {
					mEvents.add(newevent);
				}
			}
		}
		return false;
	}

	@Override
	public boolean onProjectEventAdded(int projectid, long time, String userevent) {
		ProjectEventData newevent = new ProjectEventData(
				ProjectEventData.PROJECT_EVENT_ITEM, time, userevent);
		if (mEvents.isEmpty()) {
			mEvents.add(new ProjectEventData(
					ProjectEventData.PROJECT_EVENT_SEPARATOR, time, ""));
			mEvents.add(newevent);
		} else {
			// Index 0 always holds the separator of the newest group, carrying the time of the
			// event that created it. A same-day event goes to index 1, just below it; an event
			// from another day is put at 0 and then pushed down by a new separator at 0.
			ProjectEventData firstdata = mEvents.get(0);
			if (!firstdata.isOnTheSameDay(newevent)) {
				mEvents.add(0, newevent);
				mEvents.add(0, new ProjectEventData(
						ProjectEventData.PROJECT_EVENT_SEPARATOR, time, ""));
			} else {
				mEvents.add(1, newevent);
			}
		}
		mAdapter.notifyDataSetChanged();
		return false;
	}
}
