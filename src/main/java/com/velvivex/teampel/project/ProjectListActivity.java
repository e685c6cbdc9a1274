/*
 * Shows one level of the project list, either the root (catalog id 0) or the contents of one
 * catalog, with rows read from a ProjectListData through a ListView adapter keyed by
 * mCurCatalogID. Tapping a catalog row pushes another ProjectListActivity for that catalog,
 * sharing the same data and listener. Tapping a project row first offers it to the optional
 * ProjectListListener and, if that declines, opens its chat session. Long presses, dialogs and
 * delete or move results go to a ProjectItemLongClickEvent. The screen observes list changes from
 * onCreate until destroy or pre-logout, re-sorting and redrawing on each change, and a catalog
 * screen closes itself once its catalog no longer exists.
 */
package com.velvivex.teampel.project;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.velvivex.teampel.GPopupAddMenu;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;

public class ProjectListActivity extends TeampelFakeActivity implements ProjectListData.ProjectListChangeObserver {

	/**
	 * Shared with every child catalog screen, the search screen and the folder-create screen, so
	 * all of them read and sort the same instance.
	 */
	private ProjectListData mProjectList;
	
	ListView mList;
	ProjectListAdapter mListAdapter;
	/**
	 * Zero marks the root screen (see isRoot); any other value is the catalog whose contents are
	 * listed.
	 */
	private int mCurCatalogID;
	
	private ProjectItemLongClickEvent mItemLongClickEvent;
	GPopupAddMenu			mAddMenu;
	private boolean			mInBackground;
	
	private ProjectListListener mListener;
	
	/**
	 * Return true to consume the selection; false lets the screen run its default action (open the
	 * chat, or show the long-press handling).
	 */
	public static interface ProjectListListener {
		public abstract boolean onProjectSelected(ProjectData prjData);
	}
	
	public void setListener(ProjectListListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * A null list builds and sorts a fresh ProjectListData. A passed-in list is reused as is,
	 * without re-sorting, since the child screen shares its parent's data.
	 */
	public ProjectListActivity(ProjectListData projectlist, int curcatalogid)  {
		mCurCatalogID = 0;
		mAddMenu = null;
		mInBackground = false;

		mCurCatalogID = curcatalogid;
		
		if (projectlist == null) {
			mProjectList = new ProjectListData();
			mProjectList.sortByName(mCurCatalogID);
		} else {
			mProjectList = projectlist;
		}
	}
	
	public class ItemLongClickEvent {
	}
	
	private class ProjectItemOnLongClick implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Rows are resolved the same way the adapter resolves them, with getElement(position,
			// mCurCatalogID), so the pressed row and the element always agree.
			ProjectListData.ProjectListElement element = mProjectList.getElement(position, mCurCatalogID);
			if (element == null) {
				// True is returned even when no element exists, so the long press is consumed and
				// no click follows it.
				return true;
			}
			switch (element.getType()) {
			case ProjectListData.PROJECT_LIST_ELEMENT_CATALOG:
			{
				ProjectCatalogData catalog = (ProjectCatalogData)element;
				mItemLongClickEvent.onLongClickCatalog(catalog.getCatalogID());
			}
			break;
			case ProjectListData.PROJECT_LIST_ELEMENT_PROJECT:
			{

				ProjectData project = (ProjectData)element;
				// Even on a long press the listener sees the project first; if it returns true,
				// the long-press handling is skipped.
				if (mListener == null || !mListener.onProjectSelected(project)) {
					mItemLongClickEvent.onLongClickProject(project.getProjectID());
				}
				
			}
			break;
			default:
			break;
			}
			return true;
		}
		
	}
	
	public class ProjectItemClickListener extends OnOneItemClickListenter {

		@Override
		public void onOneItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			ProjectListData.ProjectListElement element = mProjectList.getElement(position, mCurCatalogID);
			if (element == null) {
				return;
			}
			switch (element.getType()) {
			case ProjectListData.PROJECT_LIST_ELEMENT_CATALOG:
			{
				ProjectCatalogData catalog = (ProjectCatalogData)element;
				
				// The child screen gets the same mProjectList and listener, so it needs no reload
				// and keeps the same selection behaviour in sub-catalogs.
				ProjectListActivity activity = new ProjectListActivity(mProjectList, catalog.getCatalogID());
				activity.setListener(mListener);
				getRealActivity().startFakeActivity(activity);
			}
			break;
			case ProjectListData.PROJECT_LIST_ELEMENT_PROJECT:
			{

				ProjectData project = (ProjectData)element;
				Log.d("ProjectListActivity","open project, projectid=" + project.getProjectID());
				if (mListener == null || !mListener.onProjectSelected(project)) {
					ProjectListData.openChatSession(project.getProjectID());
				}
				
			}
			break;
			default:
			break;
			}

		}
		
	}	
	
	/**
	 * getItem and getItemId return nothing useful; the click handlers look elements up by position
	 * themselves.
	 */
	private class ProjectListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public ProjectListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mProjectList.getElementCount(mCurCatalogID);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		
		/**
		 * Cached child views, stored as the row's tag so that recycled rows skip findViewById.
		 */
		class ViewHolder {
			ImageView	icon;
			ImageView	third;
			TextView	title;
			TextView	count;
			LinearLayout indent;
			Space		indentSpace;
		}
		
		@SuppressLint("InflateParams")
		private View createProjectItemView() {
			View convertView = mInflater.inflate(R.layout.project_list_item_project, null);
			
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.third = (ImageView) convertView.findViewById(R.id.third);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			// Project rows have no count view; only the catalog branch of getView touches count.
			holder.count = null;
			holder.indent = (LinearLayout) convertView.findViewById(R.id.indent);
			// The spacer is kept in the holder so it can be detached from the indent layout and
			// attached again later.
			holder.indentSpace = (Space) holder.indent.findViewById(R.id.indentSpace);
			convertView.setTag(holder);
			
			return convertView;
		}
		
		@SuppressLint("InflateParams")
		private View createCatalogItemView() {
			View convertView = mInflater.inflate(R.layout.project_list_item_catalog, null);
			
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			// Catalog rows leave third, indent and indentSpace null; the project branch is the
			// only one that uses them.
			holder.count = (TextView) convertView.findViewById(R.id.sub_project_count);
			convertView.setTag(holder);
			
			return convertView;
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProjectListData.ProjectListElement element = mProjectList.getElement(position, mCurCatalogID);
			// A missing element still gets a project-row view, but nothing is bound to it.
			if (element == null) {
				if (convertView == null) {
					convertView = createProjectItemView();	
				}
			} else {
				// A recycled convertView already has the right layout, because getItemViewType
				// reports the same type per position and ListView only recycles within a type.
				if ( convertView == null) {
					switch (element.getType()) {
					case ProjectListData.PROJECT_LIST_ELEMENT_CATALOG:
						convertView = createCatalogItemView();
						break;
					case ProjectListData.PROJECT_LIST_ELEMENT_PROJECT:
						convertView = createProjectItemView();
						break;
					default:
						break;
					}
				} else {
					Utility.OutputDebug("ProjectList GetView Use Old");
					
				}
				
				ViewHolder holder = (ViewHolder) convertView.getTag();
				switch (element.getType()) {
				case ProjectListData.PROJECT_LIST_ELEMENT_CATALOG:
				{
					ProjectCatalogData catalog = (ProjectCatalogData)element;
					holder.title.setText(catalog.getName());
					// Shows how many elements sit inside the catalog. For example, 3 children give
					// "3", and an empty catalog shows a blank count.
					int num = mProjectList.getElementCount(catalog.getCatalogID());
					if (num > 0) {
						String count = String.format("%d", num);
						holder.count.setText(count);
					} else {
						holder.count.setText("");
					}
					holder.icon.setImageResource(R.drawable.folder);
				}
					break;
				case ProjectListData.PROJECT_LIST_ELEMENT_PROJECT:
				{
					ProjectData project = (ProjectData)element;	
					TeampelUser manager = project.getManager();
					// Projects managed by the current user get a star prefix; for example, "Alpha"
					// is shown as "*Alpha".
					if (manager != null && manager.isSelf()) {
						holder.title.setText("*" + project.getName());
					} else {
						holder.title.setText(project.getName());
					}

					
					if (project.isThirdparty()) {
						holder.third.setVisibility(View.VISIBLE);
					} else {
						holder.third.setVisibility(View.GONE);
					}
					// Top-level projects drop the indent spacer. Deeper projects put it back only
					// when it is absent, because a recycled row may have lost it and adding a view
					// that already has a parent throws.
					if (project.getLevel() == 0) {
						holder.indent.removeView(holder.indentSpace);
					} else {
						if (holder.indent.findViewById(R.id.indentSpace)==null) {
							holder.indent.addView(holder.indentSpace);
						}				
					}
				}
					break;
				default:
					break;
				}

			}
			
			return convertView;
		}
		
		@Override
	    public int getItemViewType(int position) {
			ProjectListData.ProjectListElement element = mProjectList.getElement(position, mCurCatalogID);
			// ListView requires each type to be below getViewTypeCount(), so only 0 and 1 are
			// valid. A null element maps to 1, matching the project row getView inflates for it.
			return element == null ? ProjectListData.PROJECT_LIST_ELEMENT_PROJECT : element.getType();
	    }

	    @Override
	    public int getViewTypeCount() {
	        // One layout for catalogs and one for projects.
	        return 2;
	    }
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must run before findViewById can locate project_list.
		setContentView(R.layout.project_list);
        
		super.enableTitleBar();

		super.showBackButton();
    	
    	showSearchButton();
    	// For a catalog whose name cannot be found, this already finishes the screen.
    	setProjectTitle();
    	
		mListAdapter = new ProjectListAdapter(getView().getContext());

    	mList = (ListView) findViewById(R.id.project_list);
    	mList.setAdapter(mListAdapter);
    	
    	
    	mList.setOnItemClickListener(new ProjectItemClickListener());
    	mList.setOnItemLongClickListener(new ProjectItemOnLongClick());
    	ProjectListData.addProjectListObserver(this);
    	
    	// Built with the same list and catalog id as the adapter, so long-press actions work on
    	// the rows shown here.
    	mItemLongClickEvent = new ProjectItemLongClickEvent(this, mProjectList, mCurCatalogID);
    	
    	// The add menu exists only when no ProjectListListener is set.
    	if (mListener == null) {
    		mAddMenu = new GPopupAddMenu();
        	ArrayList<GPopupAddMenu.AddMenuItemInfo> infos = new ArrayList<GPopupAddMenu.AddMenuItemInfo>();
        	infos.add(new GPopupAddMenu.AddMenuItemInfo(R.drawable.addmenu, R.string.project_create_title));
        	infos.add(new GPopupAddMenu.AddMenuItemInfo(R.drawable.note_dropmenu_folder, R.string.project_createfolder_item));
        	
        	mAddMenu.createMenuByTitlebar(this, infos,
        			new GPopupAddMenu.OnAddMenuListener() {

            	@Override
            	public void onClickItem(View v, int index) {
    				// Indexes follow the order of infos: 0 creates a project, 1 creates a folder
    				// in the current catalog.
    				switch (index) {
    	    		case 0:
    	    		{
    	    			// Permission is checked again on click, beyond hiding the entry in
    	    			// isItemHide.
    	    			if (isCanCreateProject()) {
    	    				getRealActivity().startFakeActivity(new ProjectCreateFakeActivity(mCurCatalogID, null));
    	    			}    				
    	    		}
    	    		break;
    	    		case 1:
    	    		{
    	    			getRealActivity().startFakeActivity(new ProjectFolderCreateFakeActivity(mCurCatalogID, mProjectList));
    	    		}
    	    		break;
    	    		default: break;
    	    		}
            	}

			@Override
			public void onPrePopMenu() {
				hideSoftInput();	
			}

			@Override
			public boolean isItemHide(int index) {
				// Only the create-project entry can be hidden, and only when the user may not
				// create projects.
				if (0 == index ) {
					if (!isCanCreateProject()) {
						return true;
					}
				}
				return false;
			}
        		
    	});
    	}
	}
	
	/**
	 * Creation requires both that the user is not a viewer and that checkUserAuthority(1) passes.
	 */
	static public boolean isCanCreateProject() {
		boolean isViewer = PeopleWrapper.isSelfViewer();
    	boolean auth = TUserWrapper.checkUserAuthority(1);
    	return !isViewer && auth;
	}
	
	@Override
	public void onDestroy() {
		// The popup is dismissed and dropped so it does not outlive the screen.
		if (mAddMenu != null) {
    		mAddMenu.dismissMenu();
    		mAddMenu = null;    		
    	}
		mItemLongClickEvent.onFackActivityDestroy();
		// Only the root clears the map, because catalog screens share this data with the root
		// beneath them.
		if (isRoot()) {
			mProjectList.clearMap();
		}
		ProjectListData.removeProjectListObserver(this);
		
		super.onDestroy();
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		return mItemLongClickEvent.onFakeActivityCreateDialog(id, args);
	}
	
	
	@Override
	public void onFakePreLogout() {
		super.onFakePreLogout();
		
		if (mAddMenu != null) {
    		mAddMenu.dismissMenu();
    		mAddMenu = null;    		
    	}		
		mItemLongClickEvent.onFackActivityPreLogout();
		
		ProjectListData.removeProjectListObserver(this);
		if (isRoot()) {
			mProjectList.clearMap();			
		}
		// Redraws so the list reflects the data after pre-logout cleanup.
		mListAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onSearchClicked () {
		
		// The search screen shares the list and the listener, so a selection there behaves the
		// same as one here.
		startFakeActivity(new ProjectListSearchActivity(this.mProjectList, mListener));
			
	}
	
	
	@Override
	public void onProejctListChanged(int type, int result, int prjID, boolean firstquery) {
		
		// The root reloads the data before refreshing for most change types; EditCatalog only
		// re-sorts and redraws.
		if (isRoot()) {
			switch (type) {
			case ProjectListData.ProjectListChange_QueryProjectList:
				mProjectList.reloadProjectList();
				refresh();
				break;
			case ProjectListData.ProjectListChange_CreateProject:
				mProjectList.reloadProjectList();
				refresh();
				break;
			case ProjectListData.ProjectListChange_AddCatalog:
				mProjectList.reloadProjectList();
				refresh();
				break;
			case ProjectListData.ProjectListChange_EditCatalog:
				refresh();
				break;
			case ProjectListData.ProjectListChange_RemoveCatalog:
				mProjectList.reloadProjectList();
				refresh();
				// The operation result is passed to the long-press handler after the list has been
				// redrawn.
				mItemLongClickEvent.onDelCatalogResult(result);
				break;
			case ProjectListData.ProjectListChange_QueryCatalogList:
				mProjectList.reloadProjectList();
				refresh();
				break;
			case ProjectListData.ProjectListChange_MoveToCatalog:
				mProjectList.reloadProjectList();
				refresh();
				mItemLongClickEvent.onMoveCatalogResult(result);
				// A move result is reported through both the move and the set-catalog callbacks.
				mItemLongClickEvent.onSetCatalogResult(result);
				break;
			case ProjectListData.ProjectListChange_JoinProject:
				mProjectList.reloadProjectList();
				refresh();
				// falls through to a second refresh
			case ProjectListData.ProjectListChange_SetProjectName:
            case ProjectListData.ProjectListChange_UpdateProjectInfo:
            	refresh();
            	break;
			default:
				break;
			}
		
		} else {
			// Catalog screens never call reloadProjectList; they only re-sort and redraw the
			// shared data.
			switch (type) {
			case ProjectListData.ProjectListChange_EditCatalog:
				refresh();
				break;
			case ProjectListData.ProjectListChange_QueryProjectList:
			{
				// If the catalog has vanished, this screen and every screen above it are closed
				// instead of showing stale rows.
				if (ProjectListData.catalogExist(mCurCatalogID)) {
					refresh();
				} else {
					getRealActivity().finishFakeActivityWithClearAbove(this, false);
				}
			}
				break;
			case ProjectListData.ProjectListChange_CreateProject:
			{
				refresh();
			}
			break;
			case ProjectListData.ProjectListChange_AddCatalog:
			{
				refresh();
			}
			break;
			case ProjectListData.ProjectListChange_RemoveCatalog:
			{
				if (ProjectListData.catalogExist(mCurCatalogID)) {
					refresh();
				} else {
					getRealActivity().finishFakeActivityWithClearAbove(this, false);
				}
				mItemLongClickEvent.onDelCatalogResult(result);
			}
			break;
			case ProjectListData.ProjectListChange_QueryCatalogList:
			{
				if (ProjectListData.catalogExist(mCurCatalogID)) {
					refresh();
				} else {
					getRealActivity().finishFakeActivityWithClearAbove(this, false);
				}
				
			}
				break;
			case ProjectListData.ProjectListChange_MoveToCatalog:
				refresh();
				mItemLongClickEvent.onMoveCatalogResult(result);
				mItemLongClickEvent.onSetCatalogResult(result);
				break;
			case ProjectListData.ProjectListChange_JoinProject:
				refresh();
				// falls through to a second refresh
			case ProjectListData.ProjectListChange_SetProjectName:
            case ProjectListData.ProjectListChange_UpdateProjectInfo:
            	refresh();
            	break;
		    default :
		        break;
			}

		}
		
	}
	

	
	private boolean isRoot() {
		return 0 == mCurCatalogID;
	}
	
	/**
	 * At the root, the title shows the project count; for example, 12 projects give the prj_title
	 * text followed by "(12)".
	 */
	private void setProjectTitle() {
		if (isRoot()) {
					
					String st = getResources().getString(R.string.prj_title);
					
		    	    int num = ProjectListData.getProjectNum();
		    	    st += "(";
		    	    st += String.valueOf(num);
		    	    st += ")";
		    	    setTitle(st);
		} else {
			String name = ProjectListData.getCatalogNameByID(mCurCatalogID);
			if (name != null) {
				setTitle(name);
			} else {
				// A catalog without a name is treated as gone, and the screen closes.
				getRealActivity().finishFakeActivityWithClearAbove(this, false);
			}
		}
	}
	
	/**
	 * Sorting must come before notifyDataSetChanged so that getView reads rows in their new order.
	 */
	private void refresh() {
		setProjectTitle();
		mProjectList.sortByName(mCurCatalogID);
		mListAdapter.notifyDataSetChanged();
	}
	

	
	@Override
	public void onStart() {
		mInBackground = false;
	}
	
	@Override
	public void onStop() {
		mInBackground = true;
	}	

	
}
