/*
 * Filters the projects in a shared ProjectListData as the user types. Each text change clears
 * mResult, lowercases the query, scans every project list in the project map, and keeps projects
 * whose lowercased name contains the query or that have a member whose user passes isFilter. The
 * adapter renders mResult directly, so clicks and long presses index into it by position.
 * Project-list change notifications rerun the same search with the current text. The screen
 * observes changes from its constructor until destroy or pre-logout, and a selection first goes to
 * an optional ProjectListListener, otherwise to opening the chat or to the long-press handler.
 */
package com.velvivex.teampel.project;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ProjectListSearchActivity extends TeampelFakeSearchActivity 
										implements  ProjectListData.ProjectListChangeObserver {

	private EditText mSearchView;
	
	private ProjectListData mProjectList;
	/**
	 * Matches in the order the project map yields them; the list is never sorted.
	 */
	private ArrayList<ProjectData> mResult;
	
	private ListView	mSearchList;
	
	private ProjectItemLongClickEvent mItemLongClickEvent;
	
	private ProjectListActivity.ProjectListListener mListener;
	
	public ProjectListSearchActivity(ProjectListData projectlist) {
		this(projectlist, null);
	}
	
	public ProjectListSearchActivity(ProjectListData projectlist, ProjectListActivity.ProjectListListener listener) {
		mProjectList = projectlist;
		mResult = new ArrayList<ProjectData>();
		mListener = listener;
		// Registration happens at construction, not in onCreate, and is undone in onDestroy and
		// onFakePreLogout.
		ProjectListData.addProjectListObserver(this);
	}
	
	public void setListener(ProjectListActivity.ProjectListListener listener)
	{
		mListener = listener;
	}
	
	private void refreshList() {
    	((BaseAdapter)mSearchList.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The search screen's own view is the ListView.
		mSearchList = (ListView)getView();
		mSearchList.setAdapter(new ContactAdapter(getRealActivity()));
		mSearchList.setOnItemClickListener(new SearchListItemClickListener());
		mSearchList.setOnItemLongClickListener(new SearchItemOnLongClick());
		

        mSearchView = getSearchBar().getSearchView();
        mSearchView.setHint(getRealActivity().getString(R.string.prj_search_placeholder));
        mSearchView.addTextChangedListener(new SearchTextWatcher());
        
        // Catalog id 0 is passed, since search results are not tied to any one catalog.
        mItemLongClickEvent = new ProjectItemLongClickEvent(this, mProjectList, 0);
	}
	
	@Override
	public void onDestroy() {
		ProjectListData.removeProjectListObserver(this);
		mItemLongClickEvent.onFackActivityDestroy();
		super.onDestroy();
	}
	
	/**
	 * Callers clear mResult and lowercase s first; because the name is lowercased too, the name
	 * match is case-insensitive. For example, "ap" finds "Apollo".
	 */
	private void search(CharSequence s) {
		HashMap<Integer, ArrayList<ProjectData>> projects = mProjectList.GetProjectMap();
		for (ArrayList<ProjectData> v : projects.values()) {
			Iterator<ProjectData> iter = v.iterator();
			while (iter.hasNext() ) {
				ProjectData project = iter.next();
				
				if ( project.getName().toLowerCase().contains(s) ) {
					mResult.add(project);
					// A name match adds the project once and skips the member check.
					continue;
				}
				
				ArrayList<ProjectMemberData> members = project.getMembers();
				for(int i=0; i < members.size(); i++) {
					ProjectMemberData member = members.get(i);
					if (member.user().isFilter(s.toString()) ) {
						mResult.add(project);
						// The first matching member is enough; break stops further members from
						// adding the same project again.
						break;
					}
				}
				
				
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		return mItemLongClickEvent.onFakeActivityCreateDialog(id, args);
	}

	
	@Override
	public void onFakePreLogout() {
		super.onFakePreLogout();
		
		
		mItemLongClickEvent.onFackActivityPreLogout();
		
		ProjectListData.removeProjectListObserver(this);
		mResult.clear();
		refreshList();
	}
	
	@Override
	public void onProejctListChanged(int type, int result, int prjID, boolean firstquery) {
		// Data-changing events rerun the search against the current text, so results stay in step
		// with the list.
		switch (type) {
        case ProjectListData.ProjectListChange_QueryProjectList:
        case ProjectListData.ProjectListChange_CreateProject:
        case ProjectListData.ProjectListChange_JoinProject:
        case ProjectListData.ProjectListChange_SetProjectName:
        case ProjectListData.ProjectListChange_UpdateProjectInfo: 
            mResult.clear();
            CharSequence s = mSearchView.getText().toString();
            if( s.length() != 0 ) {
         	  	String str = s.toString();
         	  	str = str.toLowerCase();
         	  	search(str);                		
            }
            refreshList();
        	break;
        case ProjectListData.ProjectListChange_MoveToCatalog:
        {
        	// A move changes no name or member, so the current results are only redrawn.
        	refreshList();
            mItemLongClickEvent.onSetCatalogResult(result);
        }
            break;
        default:
            break;
    }
		
	}
	

	private class SearchTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable editable) 
		{
			
		}
		
	    public void beforeTextChanged (CharSequence s, int start, 
		        int count, int after) {
	   

	    }

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Results are rebuilt from scratch on each keystroke; clearing the box leaves the list
			// empty.
			mResult.clear();
       	  	if( s.length() != 0 )
       	  	{
           	  	String str = s.toString();
           	  	str = str.toLowerCase();
           	  	search(str);         		
       	  	}
       	  	refreshList();
			
		}
	}
	
	private class SearchItemOnLongClick implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			// Positions map straight onto mResult, the same list that getCount sizes.
			ProjectData project = mResult.get(position);
			if (mListener == null ||  !mListener.onProjectSelected(project)) {
				mItemLongClickEvent.onLongClickProject(project.getProjectID());
			}
			return true;
		}
	}

	
	public class SearchListItemClickListener extends OnOneItemClickListenter {

		@Override
		public void onOneItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			ProjectData project = mResult.get(position);
			if (mListener == null ||  !mListener.onProjectSelected(project)) {
				ProjectListData.openChatSession(project.getProjectID());
			}
	

		}
		
	}	
	
	@SuppressLint("InflateParams")
	public class ContactAdapter extends BaseAdapter {
			
			private LayoutInflater mInflater;
			
			public ContactAdapter(Context context) {
				mInflater = LayoutInflater.from(context);
			}

			public int getCount() {
				return mResult.size();
			}

			public Object getItem(int position) {
				// getItem returns the position itself; handlers read mResult instead.
				return position;
			}

			public long getItemId(int position) {
				return position;
			}
			
			
			class ViewHolder {
				ImageView	icon;
				ImageView	third;
				TextView	title;
				LinearLayout indent;
				Space		indentSpace;
			}
			
			private View createProjectItemView() {
				View convertView = mInflater.inflate(R.layout.project_list_item_project, null);
				
				ViewHolder holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.third = (ImageView) convertView.findViewById(R.id.third);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.indent = (LinearLayout) convertView.findViewById(R.id.indent);
				holder.indentSpace = (Space) holder.indent.findViewById(R.id.indentSpace);
				convertView.setTag(holder);
				
				return convertView;
			}
			

			public View getView(int position, View convertView, ViewGroup parent) {
				ProjectData project = mResult.get(position);

				
				if ( convertView == null) {
					convertView = createProjectItemView();
				}

				
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.title.setText(project.getName());
				// Search rows are always drawn flat, without the spacer, and without the star
				// prefix the main list gives self-managed projects.
				holder.indent.removeView(holder.indentSpace);
				
				if (project.isThirdparty()) {
					holder.third.setVisibility(View.VISIBLE);
				} else {
					holder.third.setVisibility(View.GONE);
				}
				return convertView;
			}
			
			
		}	

}
