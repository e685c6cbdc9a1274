/*
 * Shows a task's references as a list and lets the user open, add and remove them. The constructor
 * parses the references and sorts them by name once. onCreate builds the list and, when editable,
 * a title-bar drop menu that starts a file picker or a note picker, whose select callbacks feed
 * AddReferenceObject. UpdateReferenceNames asks TeampelTaskBridge to refresh each name
 * asynchronously and records each returned operation in m_updatingRef; results arrive through
 * onUpdateReferenceResult, and onStop cancels whatever is still outstanding. m_alert and m_dlg
 * hold the dialogs that onCreateDialog hands back by dialog ID, and onPause dismisses and clears
 * both.
 */
package com.velvivex.teampel.task;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.GPopupDropMenu;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.note.NoteListActivity;
import com.velvivex.teampel.note.TeampelNoteURLHandler;
import com.velvivex.teampel.note.TeampelNoteWrapper;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectDocListActivity;
import com.velvivex.teampel.project.ProjectFileData;
import com.velvivex.teampel.project.TeampelFileURLHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TaskReferenceActivity extends TeampelFakeActivity 
	implements TeampelTaskBridge.IUpdateReferenceResultHandler,
	ProjectFileData.ProjectDocSelectHandler,
	TeampelNoteWrapper.ITeampelNoteSelectorListener, TaskMoreOptionDialogView.onTaskMoreOptionListener {
	
	protected TeampelAlertDialog m_alert;
	private TaskDialogView m_dlg;
	private GPopupDropMenu mDropMenu = null;
	
	private ProjectData m_prj;
	private TeampelTask m_task;
	private ArrayList<TeampelTaskReference> m_reference;
	private boolean m_editable;

	private ListView m_list;
	
	/**
	 * Pairs an operation ID with the reference type it was started for, since
	 * CancelUpdateReferenceNames must pass both to the bridge and results are matched on both.
	 */
	private class UpdateRef
	{
		public long opID;
		public int refType;
	}
	/**
	 * Name refreshes started by UpdateReferenceNames that have not yet been answered or cancelled.
	 */
	private ArrayList<UpdateRef> m_updatingRef; 
	public TaskReferenceActivity(ProjectData prj, TeampelTask task, boolean editable)
	{
		m_prj = prj;
		m_task = task;
		m_reference = task.ParseReference();
		m_editable = editable;
		
		// Sorting happens only here; names refreshed later and references appended by
		// AddReferenceObject do not reorder the list.
		Collections.sort(m_reference, new Comparator<TeampelTaskReference>() {
			@Override
			public int compare(TeampelTaskReference lhs,
					TeampelTaskReference rhs) {
				return PlatformBridge.gaaihoStringCompare(lhs.getRefName(), rhs.getRefName());
			}
			});
		
		m_updatingRef = new ArrayList<UpdateRef>();
	}
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        setContentView(R.layout.activity_task_reference);
        
        enableTitleBar();
    	this.setTitleId(R.string.task_reference_activity_title);
    	this.showBackButton();
    	
    	// Only editable screens get the add menu; read-only screens also skip the long-press
    	// delete listener set below.
    	if(m_editable)
    	{
    		mDropMenu = new GPopupDropMenu();
    		ArrayList<GPopupDropMenu.DropMenuItemInfo> infos = new ArrayList<GPopupDropMenu.DropMenuItemInfo>();
    		infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.document, R.string.task_drop_menu_add_file_ref));
    		infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.note, R.string.task_drop_menu_add_note_ref));

    		mDropMenu.createMenuByTitlebar(this, infos, new GPopupDropMenu.OnDropMenuListener() {
				@Override
				public void onClickItem(View view, int index) {
					
					// Both menu entries share the limit of 20 references; at 20 or more, the "%d"
					// in the message is replaced with 20 and no picker is opened.
					if((m_reference.size()>=20))
					{
						String msg = getView().getResources().getString(R.string.task_err_ref_too_many);
						msg = msg.replace("%d", Integer.valueOf(20).toString());
						
						m_alert = new TeampelAlertDialog(getRealActivity(), msg, GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE);
						m_alert.showDialog();
					}
					else
					{
				        // Index follows the order the items were added to infos: 0 is the file
				        // entry, 1 the note entry.
				        switch(index) {
				        case 0:
				        {
				        	ProjectDocListActivity activity = new ProjectDocListActivity(m_prj);
				        	activity.SetProjectDocSelectHandler(TaskReferenceActivity.this);
				        	getRealActivity().startFakeActivity(activity);
				        }
				        	break;
				        case 1:
				        {
				        	NoteListActivity activity = new NoteListActivity(m_prj.getProjectID());
				        	activity.setSelectorListener(TaskReferenceActivity.this);
				        	getRealActivity().startFakeActivity(activity);
				        }
				        	break;
				            }
					}
				}
				@Override
				public void onPrePopMenu() {
					hideSoftInput();
				}
			});
    	}
    	
        m_list = (ListView)findViewById(R.id.task_reference_list);
        // The adapter reads m_reference directly, so every change to that list must be followed by
        // notifyDataSetChanged on this adapter.
        m_list.setAdapter(new ReferenceListAdapter());
        m_list.setOnItemClickListener(new ReferenceItemClickListener());
        if(m_editable)
        	m_list.setOnItemLongClickListener(new ReferenceItemLongClickListener());
        // Runs after m_list is assigned because the root-folder case reads its string resources
        // through m_list.
        UpdateReferenceNames();
    }

    public void onPause() {
    	super.onPause();
		if(m_alert != null)
		{
			m_alert.dismissDialog();
			m_alert = null;
		}
		if(m_dlg != null)
		{
			m_dlg.DismissDialog();
			m_dlg = null;
		}
    }

    public void onStop()
    {
    	Utility.OutputDebug("TaskReferenceActivity onStop");
    	super.onStop();
    	CancelUpdateReferenceNames();
    }

    public void OpenReference(TeampelTaskReference ref)
    {
    	// types 1/2: project file/folder, 3/4: note/note folder
    	if(ref.getRefType()==1 || ref.getRefType()==2)
    	{
    		TeampelFileURLHandler.getInstance().OpenFile(ref.getPrjID(), 
    				ref.getRefID(), 
    				ref.getRefType()==2);
    	}
    	else if(ref.getRefType()==3 || ref.getRefType()==4)
    	{
    		TeampelNoteURLHandler.getInstance().openNote(ref.getPrjID(), ref.getRefID(), ref.getRefType()==4);
    	}
    }
    public void UpdateReferenceNames()
    {
    	for(int i=0;i<m_reference.size();i++)
    	{
    		TeampelTaskReference ref= m_reference.get(i);
    		// Type 2 with ID 0 gets its name from a local string resource and starts no bridge
    		// operation.
    		if(ref.getRefType()==2 &&
    				ref.getRefID()==0)
    		{
    			//the project root folder
    			ref.setRefName(m_list.getResources().getString(R.string.prj_doc_root_folder));
    		}
    		else
    		{
    			long opID =TeampelTaskBridge.UpdateReference(m_prj.getProjectID(), ref.getRefType(), 
    				ref.getRefID(),ref.isFolder(), 
    				this);
    			// An opID of 0 is not recorded, so it is neither cancelled in onStop nor matched
    			// when a result arrives.
    			if(opID != 0)
    			{
    				UpdateRef up = new UpdateRef();
    				up.opID = opID;
    				up.refType = ref.getRefType();
    				m_updatingRef.add(up);
    			}
    			Utility.OutputDebug("update reference, type=" + ref.getRefType()+",id="+ref.getRefID()
    					+",Op="+opID);
    		}
    	}
    }

    /**
     * Called from onStop; clearing m_updatingRef at the end keeps a later call from cancelling the
     * same operations again.
     */
    public void CancelUpdateReferenceNames()
    {
    	for(int i=0;i<m_updatingRef.size();i++)
    	{
    		UpdateRef up = m_updatingRef.get(i);
    		Utility.OutputDebug("cancel update reference, op=" + up.opID);
    		TeampelTaskBridge.CancelUpdateReference(up.refType, up.opID);
    	}
    	
    	m_updatingRef.clear();   	
    }

    public void OnUpdateReferenceName(long opID, int error, TeampelTaskReference ref)
    {
    	Utility.OutputDebug("on update reference, op=" + opID+",type=" + ref.getRefType()+",id="+ref.getRefID()
				+",Op="+opID+",error="+error);
    	
    	// Removes only the first entry whose type and opID both match; a result with no matching
    	// entry still goes on to update the name.
    	for(int i=0;i<m_updatingRef.size();i++)
    	{
    		UpdateRef up = m_updatingRef.get(i);
    		if(up.refType == ref.getRefType() && up.opID == opID)
    		{
    			Utility.OutputDebug("on update reference, find at" + i + ",remove from updating list");
    			m_updatingRef.remove(i);
    			break;
    		}
    	}
    	
    	// On a nonzero error the pending entry has already been removed, but the displayed name
    	// stays as it was.
    	if(error != 0)
    	{
    		// not success.
    		return;
    	}
    	
    	for(int i=0;i<m_reference.size();i++)
    	{
    		TeampelTaskReference tmp = m_reference.get(i);
    		// References are identified by type plus ID, the same key AddReferenceObject uses to
    		// reject duplicates.
    		if(tmp.getRefType() == ref.getRefType() && 
    			tmp.getRefID() == ref.getRefID())
    		{
    			Utility.OutputDebug("on update reference, find at" + i + ",update name");
    			// find the reference, change name.
    			if(tmp.getRefName().compareTo(ref.getRefName())==0)
    			{
    				//no changes.
    			}
    			else
    			{
    				tmp.setRefName(ref.getRefName());
    				BaseAdapter adapter = ((BaseAdapter)m_list.getAdapter());
    				adapter.notifyDataSetChanged();
    				break;
    			}
    		}
    	}
    	
    }
    
	/**
	 * Bridge callback; all the work happens in OnUpdateReferenceName.
	 */
	@Override
	public void onUpdateReferenceResult(long opID, int error,
			TeampelTaskReference ref) {
		OnUpdateReferenceName(opID, error, ref);
	}
	
    private class ReferenceListAdapter extends BaseAdapter
    {
    	@Override
    	public int getCount() {
    		return m_reference.size();
    	}

    	/**
    	 * Returns the position itself, not the reference; code that needs the reference indexes
    	 * m_reference instead.
    	 */
    	@Override
    	public Object getItem(int position) {
    		return position;
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		LayoutInflater inflate = (LayoutInflater)m_list.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		TeampelTaskReference ref = m_reference.get(position);
    		
    		// A recycled convertView keeps its old text, so both text fields are set on every
    		// call.
    		View filterView = convertView;
    		if(filterView == null)
    		{
    			filterView = inflate.inflate(R.layout.task_reference_item, null);
    		}
    		
    		TextView name =(TextView)filterView.findViewById(R.id.task_reference_name);
    		name.setText(ref.getRefName());
    		
    		TextView type =(TextView)filterView.findViewById(R.id.task_reference_type);
    		type.setText(m_list.getResources().getString(ref.GetTypeStrID()));
    		
    		return filterView;
    	}
    }

    private class ReferenceItemClickListener extends OnOneItemClickListenter
    {
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			TeampelTaskReference ref = m_reference.get(position);
			OpenReference(ref);
		}
    }

    private class ReferenceItemLongClickListener implements AdapterView.OnItemLongClickListener
    {
		/**
		 * Builds a one-entry option list holding the delete option and keeps the dialog in m_dlg
		 * so onCreateDialog can return it for DIALOG_ID_TASK_MORE_OPTION. Returning true consumes
		 * the long press.
		 */
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			ArrayList<Integer> resArray = new ArrayList<Integer>();
			resArray.add(R.string.task_option_delete_reference);
			
			TeampelTaskReference ref = m_reference.get(position);
			m_dlg = new TaskMoreOptionDialogView(TaskReferenceActivity.this, ref, TaskReferenceActivity.this, 0, resArray, GDialogIds.DIALOG_ID_TASK_MORE_OPTION);
			m_dlg.ShowDialog();
			return true;
		}
    	
    }
    
	@Override
	public void onSelectFile(ProjectFileData file) {
		// The picker screens above this one are closed before the result is used; a null file
		// closes them and adds nothing.
		this.getRealActivity().finishFakeActivitiesAbove(this, true);
		if(file != null)
		{
			// File type 0 becomes reference type 1, and any other file type becomes 2.
			int refType = 1;
			if(file.getType() != 0)
				refType = 2;
			TeampelTaskReference ref = new TeampelTaskReference(m_prj.getProjectID(),
					refType,
					file.getFileID(),
					file.getName());
			AddReferenceObject(ref);
		}
	}

	@Override
	public void onSelectNoteFolder(TeampelNoteWrapper.TeampelNoteCatalog folder) {
		this.getRealActivity().finishFakeActivitiesAbove(this, true);
		
		TeampelTaskReference ref = new TeampelTaskReference(m_prj.getProjectID(),
				4,
				folder.getID(),
				folder.getName());
		AddReferenceObject(ref);
	}

	@Override
	public void onSelectNote(TeampelNoteWrapper.TeampelNote note) {
		this.getRealActivity().finishFakeActivitiesAbove(this, true);
		
		String subject =note.getSubject();
		// An empty subject is replaced by the no-subject string so the stored reference name is
		// not blank.
		if(subject.isEmpty())
		{
			subject = this.getResources().getString(R.string.note_nosubject);
		}
		TeampelTaskReference ref = new TeampelTaskReference(m_prj.getProjectID(),
				3,
				note.getID(),
				subject);
		AddReferenceObject(ref);
	}

	/**
	 * Rejects a reference whose type and ID already appear and shows an error; otherwise appends
	 * it at the end, unsorted, and refreshes the list.
	 */
	public void AddReferenceObject(TeampelTaskReference ref)
	{
		boolean exist = false;
		for(int i=0;i<m_reference.size();i++)
    	{
    		TeampelTaskReference tmp = m_reference.get(i);
    		if(tmp.getRefType() == ref.getRefType() && 
        			tmp.getRefID() == ref.getRefID())
        	{
    			exist = true;
    			break;
        	}
		}
		
		if(exist)
		{
			m_alert = new TeampelAlertDialog(getRealActivity(), getView().getResources().getString(R.string.task_err_ref_already_exist), GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE);
			m_alert.showDialog();
			return;
		}
		
		m_reference.add(ref);
		BaseAdapter adapter = ((BaseAdapter)m_list.getAdapter());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTaskWithMoreOption(Object obj, int optResID) {
		// Removes obj from m_reference by equals; if it is not in the list, nothing is removed,
		// but the list is still refreshed.
		if(optResID == R.string.task_option_delete_reference)
		{
			m_reference.remove(obj);
			BaseAdapter adapter = ((BaseAdapter)m_list.getAdapter());
			adapter.notifyDataSetChanged();
		}
	}
	
    public Dialog onCreateDialog(int id, Bundle args)
    {
    	Dialog dlg = null;
    	
    	// Alert-type IDs go to m_alert and the option ID goes to m_dlg; an unknown ID, or a holder
    	// cleared by onPause, yields null.
    	switch(id)
    	{
        case GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE:
        case GDialogIds.DIALOG_ID_TASK_ALERT:
        case GDialogIds.DIALOG_ID_TASK_CONFIRM_OVERWRITE:
        case GDialogIds.DIALOG_ID_TASK_CONFIRM_DELETE:
        	if(m_alert != null)
        		dlg = m_alert.onCreateDialog(id, args);
        	break;
        case GDialogIds.DIALOG_ID_TASK_MORE_OPTION:
	    	if(m_dlg != null)
	    		dlg = m_dlg.GetDialog(getView().getContext());
	    	break;
    	}
    	
    	return dlg;
    }

    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args){

    	return false;
    }


}
