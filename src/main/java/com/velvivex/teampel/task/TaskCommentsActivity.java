/*
 * Shows a task's comments in a list and lets the user post new ones. Each resume loads the stored
 * comments. onTaskCommentData replaces the list, sorts it by comment ID and scrolls to the end. On
 * the first load only, it queries for newer comments when maxCommentID exceeds curCommentID, and
 * it loads again if that query succeeds. A send goes through runTaskNewComment. onOperationResult
 * tells the query from the send by comparing operation handles, then appends the returned comment
 * and clears the input. Pending handles are cancelled in onDestroy.
 */
package com.velvivex.teampel.task;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.ContainsEmojiTextWatcher;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.project.ProjectData;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskCommentsActivity extends TeampelFakeActivity implements TeampelTaskBridge.ILoadTaskCommentHandler, TeampelTaskBridge.IOperationResultHandler
{
	private ProjectData m_prj;
	private TeampelTask m_task;
	/**
	 * Operation handles stay nonzero while pending; onOperationResult compares op with them to
	 * route the result.
	 */
	private long m_loadCommentsHandler;
	private long m_queryCommentsHandler;
	private long m_sendCommentHandler;
	private ArrayList<TeampelTaskComment> m_comments;
	private ListView m_list;
	private EditText m_input;
	private TeampelAlertDialog m_alert;
	private TeampelProgressDialog m_process;
	/**
	 * Set after the first load, so the query for newer comments runs at most once per screen even
	 * though onResume loads each time.
	 */
	private boolean m_hasLoadComments = false;

	public TaskCommentsActivity(ProjectData prj, TeampelTask task)
	{
		m_prj = prj;
		m_task = task;
		m_comments = new ArrayList<TeampelTaskComment>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_task_comments);
		this.enableTitleBar();
		this.setTitleId(R.string.task_comment_activity_title);
		this.showBackButton();

		m_list = (ListView) this.findViewById(R.id.task_comment_list);
		m_list.setAdapter(new TaskCommentAdapter());

		m_input = (EditText) this.getView().findViewById(R.id.task_comment_input);
		m_input.addTextChangedListener(new ContainsEmojiTextWatcher( m_input ));
		ImageButton send = (ImageButton) this.getView().findViewById(R.id.task_comment_send);
		send.setOnClickListener(new OnOneClickListener()
		{
			@Override
			public void onOneClick(View v)
			{
				SendComment();
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Each pending handle is cancelled and set to zero; comment loads use
		// CancelLoadResultNotify, while the query and send use CancelTaskResultNotify.
		if (m_loadCommentsHandler != 0)
		{
			TeampelTaskBridge.CancelLoadResultNotify(m_loadCommentsHandler);
			m_loadCommentsHandler = 0;
		}
		if (m_queryCommentsHandler != 0)
		{
			TeampelTaskBridge.CancelTaskResultNotify(m_queryCommentsHandler);
			m_queryCommentsHandler = 0;
		}
		if (m_sendCommentHandler != 0)
		{
			TeampelTaskBridge.CancelTaskResultNotify(m_sendCommentHandler);
			m_sendCommentHandler = 0;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Loading on every resume refreshes the list after returning to this screen.
		this.loadComments();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (m_process != null)
		{
			m_process.dismiss();
			m_process = null;
		}
		if (m_alert != null)
		{
			m_alert.dismissDialog();
			m_alert = null;
		}
	}

	void SendComment()
	{
		String input = m_input.getText().toString();
		// Empty or whitespace-only input is ignored without any message.
		if (input == null || input.length() == 0 || TeampelTaskUtility.IsStringAllWhiteSpace(input))
		{
			return;
		}
		if (!TeampelTaskBridge.isOnline())
		{
			m_alert = new TeampelAlertDialog(this.getRealActivity(), R.string.task_pm_cant_do_operation_when_offline,
					GDialogIds.DIALOG_ID_TASK_ALERT);
			m_alert.showDialog();
			return;
		}
		m_sendCommentHandler = TeampelTaskBridge.runTaskNewComment(m_task.ToParams(), input, this);
		m_process = new TeampelProgressDialog(this.getRealActivity(), R.string.task_operation_new_comment, GDialogIds.DIALOG_ID_TASK_PROCESSING);
		m_process.show();
	}

	public void loadComments()
	{
		Utility.OutputDebug("TaskComments", "begin loadComments");
		m_loadCommentsHandler = TeampelTaskBridge.runTaskLoadTaskComment(m_prj.getProjectID(), m_task.GetID(), this);
	}

	public void queryComments()
	{
		Utility.OutputDebug("TaskComments", "begin queryComments");
		// Sends the task's current comment ID along with the project and task IDs.
		m_queryCommentsHandler = TeampelTaskBridge.runTaskQueryTaskComment(m_prj.getProjectID(), m_task.GetID(), m_task.GetCurCommentID(), this);
	}

	@Override
	public void onOperationResult(long op, int type, int result, long task)
	{
		if (m_queryCommentsHandler == op)
		{
			Utility.OutputDebug("TaskComments", "onOperationResult query comments " + result);
			m_queryCommentsHandler = 0;
			// Reloads only on success; that reload does not query again because m_hasLoadComments
			// is already set.
			if (result == 0)
			{
				this.loadComments();
			}
		}
		else if (m_sendCommentHandler == op)
		{
			Utility.OutputDebug("TaskComments", "onOperationResult send comments " + result);
			if (m_process != null)
			{
				m_process.dismiss();
				m_process = null;
			}
			// An alert appears only for a nonzero result that needShowErrorString accepts; other
			// results take the else branch.
			if (result != 0 && TeampelTaskUtility.needShowErrorString(result))
			{
				m_alert = new TeampelAlertDialog(this.getRealActivity(), TeampelTaskUtility.getErrorString(this.getView().getResources(), result),
						GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE);
				m_alert.showDialog();
			}
			else
			{
				// The comment is fetched by its handle before the handle is set to zero below, so
				// this order matters.
				TeampelTaskComment newComment = TeampelTaskBridge.GetCommentResult(m_sendCommentHandler);
				if (newComment != null)
				{
					m_comments.add(newComment);
					sortComments();
					((BaseAdapter) m_list.getAdapter()).notifyDataSetChanged();
					// After the ascending sort, the last position holds the highest comment ID, so
					// the list scrolls to it.
					m_list.setSelection(m_comments.size() - 1);
				}
				// Cleared on success and also after errors that are not shown, so the input is
				// kept only when an alert appears.
				m_input.setText("");
			}
			m_sendCommentHandler = 0;
		}
	}

	@Override
	public void onTaskCommentData(long op, int prjID, int taskID, int result, int curCommentID, int maxCommentID, Object[] comments)
	{
		Utility.OutputDebug("TaskComments", "onTaskCommentData,result=" + result + ",curID=" + curCommentID + ",maxID=" + maxCommentID + ",count="
				+ (comments != null ? Array.getLength(comments) : 0));
		m_loadCommentsHandler = 0;
		// Each load replaces the whole list instead of merging with it.
		m_comments.clear();
		if (comments != null)
		{
			for (int i = 0; i < Array.getLength(comments); i++)
			{
				m_comments.add((TeampelTaskComment) Array.get(comments, i));
			}
			sortComments();
		}
		((BaseAdapter) m_list.getAdapter()).notifyDataSetChanged();
		m_list.setSelection(m_comments.size() - 1);

		if (!m_hasLoadComments)
		{
			m_hasLoadComments = true;
			// For example, curCommentID 10 and maxCommentID 12 trigger queryComments; equal values
			// do not.
			if (maxCommentID > curCommentID)
			{
				queryComments();
			}
		}
	}

	/**
	 * Sorts m_comments in place in ascending comment ID order.
	 */
	private void sortComments()
	{
		List<TeampelTaskComment> list = m_comments;
		Collections.sort(list, new Comparator<TeampelTaskComment>()
		{
			@Override
			public int compare(TeampelTaskComment lhs, TeampelTaskComment rhs)
			{
				return lhs.getCommentID() < rhs.getCommentID() ? -1 : 1;
			}
		});
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dlg = null;
		switch (id)
		{
		case GDialogIds.DIALOG_ID_TASK_PROCESSING:
			if (m_process != null)
				dlg = m_process.onCreateDialog(id, args);
			break;
		case GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE:
		case GDialogIds.DIALOG_ID_TASK_ALERT:
			if (m_alert != null)
				dlg = m_alert.onCreateDialog(id, args);
			break;
		default:
			break;
		}
		return dlg;
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		return false;
	}

	private class TaskCommentAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return m_comments.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each row is inflated anew; the first line shows the creator's display name and the
			// formatted stamp, separated by two spaces.
			TeampelTaskComment tc = m_comments.get(position);

			LayoutInflater inflate = (LayoutInflater) m_list.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View commentView = inflate.inflate(R.layout.task_comment_item, null);
			TextView brief = (TextView) commentView.findViewById(R.id.task_comment_brief);
			TextView detail = (TextView) commentView.findViewById(R.id.task_comment_detail);
			brief.setText(TeampelTaskUtility.getUserDisplayName(tc.getCreator()) + "  " + TeampelTaskUtility.formatDateTime(tc.getStamp()));
			detail.setText(tc.getComment());
			return commentView;
		}
	}
}
