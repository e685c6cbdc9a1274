/*
 * Shows a task's change history as a list, newest first, with a final row for the task's creation.
 * On each resume, loadLogs asks TeampelTaskBridge for the stored logs. onTaskLogData keeps only
 * logs with a visible change, sorts them into m_logs and refreshes the adapter. When the bridge
 * reports maxLogID above curLogID, it calls queryLogs, whose successful result triggers another
 * load. onPause cancels pending handles, and onDestroy releases the project data request and
 * data-change registration made in onCreate.
 */
package com.velvivex.teampel.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.project.ProjectData;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TaskLogsActivity extends TeampelFakeActivity implements
		TeampelTaskBridge.ILoadTaskLogHandler,
		TeampelTaskBridge.IOperationResultHandler,
		TeampelTaskBridge.IDataNotifyHandler {

	/**
	 * getCount is m_logs.size() + 1, so the last row has no log. getView passes null for that row,
	 * and the Set* helpers render it as the task's creation by its creator at its create time. For
	 * example, 3 logs give rows 0 to 2 for the logs and row 3 for the creation.
	 */
	private class TaskLogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_logs.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The item is just the position; rows read m_logs directly in getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TeampelTaskLog log = null;
			if (position < m_logs.size())
				log = m_logs.get(position);

			// A new row is inflated on every call, and convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) m_list.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View logItem = inflater.inflate(R.layout.task_log_item, null);

			TextView tvUser = (TextView) logItem
					.findViewById(R.id.task_log_user);
			TextView tvTime = (TextView) logItem
					.findViewById(R.id.task_log_time);
			TextView tvContent = (TextView) logItem
					.findViewById(R.id.task_log_content);

			SetLogUser(log, tvUser);
			SetLogTime(log, tvTime);
			SetLogContent(log, tvContent);

			return logItem;
		}
	}

	/**
	 * Separator between the parts of one log's text and between the old and new values.
	 */
	private static final String LINE_END = "\n";

	private ProjectData m_prj;
	private TeampelTask m_task;

	private ListView m_list;
	/**
	 * Filtered logs sorted by descending log ID; each load clears and refills the list.
	 */
	private ArrayList<TeampelTaskLog> m_logs;
	/**
	 * Gates the single query: it is set on the first load result and cleared only when a pending
	 * query is cancelled in onPause.
	 */
	private boolean m_hasLoadLogs = false;

	/**
	 * Each of the two request handles is non-zero only while its request is pending and is reset
	 * to 0 when the result arrives or it is cancelled.
	 */
	private long m_loadLogHandler;
	private long m_queryLogHandler;
	/**
	 * Stays 0 when the task data was already ready in onCreate, since nothing was registered then.
	 */
	private long m_dataNotifyHandler;

	public TaskLogsActivity(ProjectData prj, TeampelTask task) {
		m_prj = prj;
		m_task = task;
		m_logs = new ArrayList<TeampelTaskLog>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task_logs);

		enableTitleBar();

		setTitleId(R.string.task_log_activity_title);

		showBackButton();

		m_list = (ListView) findViewById(R.id.task_log_list);
		m_list.setAdapter(new TaskLogAdapter());

		// The request is paired with UnRequestTaskMapData in onDestroy, as is the registration.
		// Change notifications are only awaited while the data is not yet ready.
		TeampelTaskBridge.RequestTaskMapData(m_prj.getProjectID());
		if (TeampelTaskBridge.IsTaskMapDataReady(m_prj.getProjectID()) == false) {
			m_dataNotifyHandler = TeampelTaskBridge.registerDataNotify(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume reloads, so changes made while the screen was paused show up.
		loadLogs();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancels a pending load so its result is not delivered to a paused screen.
		if (m_loadLogHandler != 0) {
			TeampelTaskBridge.CancelLoadResultNotify(m_loadLogHandler);
			m_loadLogHandler = 0;
		}

		// A query cut short here clears m_hasLoadLogs, so the first load after the next resume
		// queries again.
		if (m_queryLogHandler != 0) {
			TeampelTaskBridge.CancelTaskResultNotify(m_queryLogHandler);
			m_queryLogHandler = 0;
			m_hasLoadLogs = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		TeampelTaskBridge.UnRequestTaskMapData(m_prj.getProjectID());
		if (m_dataNotifyHandler != 0) {
			TeampelTaskBridge.unRegisterDataNotify(m_dataNotifyHandler);
			m_dataNotifyHandler = 0;
		}
	}

	public void loadLogs() {
		Log.w("TaskLogs", "begin loadLogs");
		// The handle is kept so onPause can cancel the load and so onTaskLogData can clear it.
		m_loadLogHandler = TeampelTaskBridge.runTaskLoadTaskLog(
				m_prj.getProjectID(), m_task.GetID(), this);
	}

	public void queryLogs() {
		Log.w("TaskLogs", "begin queryLogs");
		m_queryLogHandler = TeampelTaskBridge.runTaskQueryTaskLog(
				m_prj.getProjectID(), m_task.GetID(), m_task.GetCurLogID(),
				this);
	}

	@Override
	public void onOperationResult(long op, int type, int result, long stamp) {
		Utility.OutputDebug("TaskLogs", "onOperationResult " + result);

		// This result handler is registered only by queryLogs, so its arrival ends the query. A
		// result other than 0 leaves the list as it is.
		m_queryLogHandler = 0;

		if (result == 0) {
			loadLogs();
		}
	}

	@Override
	public void onTaskLogData(long op, int prjID, int taskID, int result,
			int curLogID, int maxLogID, Object[] logs) {

		Utility.OutputDebug(
				"TaskLogs",
				"onTaskLogData," + "result=" + result + ",curID=" + curLogID
						+ ",maxID=" + maxLogID + ",count="
						+ (logs != null ? Array.getLength(logs) : 0));

		m_loadLogHandler = 0;

		// The whole list is replaced. A null logs array leaves it empty, so only the creation row
		// remains.
		m_logs.clear();

		if (logs != null) {
			for (int i = 0; i < Array.getLength(logs); i++) {
				TeampelTaskLog log = (TeampelTaskLog) Array.get(logs, i);
				// Logs whose tracked fields all match and which have no comment are not listed.
				if (NeedShowLogContent(log))
					m_logs.add(log);
			}

			// The comparator returns 1 when lhs has the smaller ID, which puts larger IDs first;
			// for example, IDs 3, 7 and 5 end up as 7, 5, 3.
			Collections.sort(m_logs, new Comparator<TeampelTaskLog>() {

				@Override
				public int compare(TeampelTaskLog lhs, TeampelTaskLog rhs) {
					return (lhs.getLogID() < rhs.getLogID()) ? 1 : -1;
				}
			});
		}

		((BaseAdapter) m_list.getAdapter()).notifyDataSetChanged();

		// A server query happens on the first load, or the first load after a cancelled query, and
		// only if more logs exist (maxLogID > curLogID). The reload that follows a successful query will not
		// query again, so load and query cannot loop.
		if (m_hasLoadLogs == false) {
			m_hasLoadLogs = true;

			if (maxLogID > curLogID)
				queryLogs();
		}
	}

	@Override
	public void onDataNotify(long op, int prjID, int notifyType, int itemID,
			boolean local, int user, long stamp, int fields) {
		// Only notify type 60 for this project redraws the list. Rows are rebuilt from the current
		// m_logs without a reload, so user names and times are looked up again.
		if (prjID == m_prj.getProjectID()
				&& notifyType == 60) {
			((BaseAdapter) m_list.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * A null log means the creation row, which shows the task's creator.
	 */
	void SetLogUser(TeampelTaskLog log, TextView tv) {
		tv.setText(TeampelTaskUtility.getUserDisplayName(log != null ? log
				.getCreator() : m_task.GetCreator()));
	}

	/**
	 * A null log means the creation row, which shows the task's creation time.
	 */
	void SetLogTime(TeampelTaskLog log, TextView tv) {
		tv.setText(TeampelTaskUtility.formatDateTime(log != null ? log
				.getStamp() : m_task.GetCreateTime()));
	}

	/**
	 * True when any tracked old and new pair differs or the comment is not empty. A non-zero
	 * getDiff alone also keeps the log, even when every listed pair matches.
	 */
	boolean NeedShowLogContent(TeampelTaskLog log) {
		return (log.getDiff() != 0
				|| log.getOldName().compareTo(log.getNewName()) != 0
				|| log.getOldExecuter() != log.getNewExecuter()
				|| !TeampelTask.equalAttendees(log.getOldAttendees(),
						log.getNewAttendees())
				|| log.getOldPercent() != log.getNewPercent()
				|| log.getOldPrio() != log.getNewPrio()
				|| log.getOldMileStone() != log.getNewMileStone()
				|| log.getOldWorkLoad() != log.getNewWorkLoad()
				|| log.getOldReminder() != log.getNewReminder()
				|| log.getOldReminderEx() != log.getNewReminderEx()
				|| log.getOldStartTime() != log.getNewStartTime()
				|| log.getOldEndTime() != log.getNewEndTime()
				|| log.getOldDesc().compareTo(log.getNewDesc()) != 0
				|| !TeampelTask.equalReference(log.getOldRefStr(),
						log.getNewRefStr())
				|| !TeampelTask.equalDependents(log.getOldDepStr(),
						log.getNewDepStr()) || log.getComment().length() > 0
				|| log.getOldReminderByMail() != log.getNewReminderByMail());
	}

	void SetLogContent(TeampelTaskLog log, TextView tv) {
		Resources res = tv.getResources();
		if (log == null) {
			tv.setText(res.getString(R.string.task_log_task_created));
		} else {
			// A section is added only when its field changed, and every section after the first is
			// preceded by LINE_END, so sections appear one per line with no leading blank line.
			String content = new String();

			if (log.getOldName().compareTo(log.getNewName()) != 0) {
				String tmp = res.getString(R.string.task_log_name_old);
				tmp += log.getOldName();
				content += tmp + LINE_END;

				tmp = res.getString(R.string.task_log_name_new);
				tmp += log.getNewName();
				content += tmp;
			}

			if (log.getOldExecuter() != log.getNewExecuter()) {
				if (content.length() != 0)
					content += LINE_END;
				String tmp = res.getString(R.string.task_log_executer_modify);
				String oldStr = TeampelTaskUtility.getUserDisplayName(log
						.getOldExecuter());
				// An empty display name is shown as a pair of quote marks, so the old and new
				// slots in the message are never blank.
				if (oldStr.isEmpty())
					oldStr = "\"\"";
				String newStr = TeampelTaskUtility.getUserDisplayName(log
						.getNewExecuter());
				if (newStr.isEmpty())
					newStr = "\"\"";

				// The resource text carries $old and $new placeholders, and each is replaced with
				// its formatted value.
				tmp = tmp.replace("$old", oldStr);
				tmp = tmp.replace("$new", newStr);
				content += tmp;
			}

			if (!TeampelTask.equalAttendees(log.getOldAttendees(),
					log.getNewAttendees())) {
				if (content.length() != 0)
					content += LINE_END;
				String tmp = res.getString(R.string.task_log_attendees_modify);
				String oldStr = TeampelTaskUtility.getAttendeeDisplayStr(log
						.getOldAttendees());
				if (oldStr.isEmpty())
					oldStr = "\"\"";
				String newStr = TeampelTaskUtility.getAttendeeDisplayStr(log
						.getNewAttendees());
				if (newStr.isEmpty())
					newStr = "\"\"";

				tmp = tmp.replace("$old", oldStr);
				tmp = tmp.replace("$new", newStr);
				content += tmp;
			}

			if (log.getOldPercent() != log.getNewPercent()) {
				if (content.length() != 0)
					content += LINE_END;
				String tmp = res.getString(R.string.task_log_percent_modify);
				// The "%d%%" format appends a literal percent sign, so 40 becomes "40%".
				String oldStr = String.format("%d%%", log.getOldPercent());
				String newStr = String.format("%d%%", log.getNewPercent());

				tmp = tmp.replace("$old", oldStr);
				tmp = tmp.replace("$new", newStr);
				content += tmp;
			}

			if (log.getOldPrio() != log.getNewPrio()) {
				if (content.length() != 0)
					content += LINE_END;
				String tmp = res.getString(R.string.task_log_priority_modify);
				// The priority value is used directly as an index into task_priority_array.
				String oldStr = res.getStringArray(R.array.task_priority_array)[log
						.getOldPrio()];
				String newStr = res.getStringArray(R.array.task_priority_array)[log
						.getNewPrio()];

				tmp = tmp.replace("$old", oldStr);
				tmp = tmp.replace("$new", newStr);
				content += tmp;
			}

			if (log.getOldMileStone() != log.getNewMileStone()) {
				if (content.length() != 0)
					content += LINE_END;
				String tmp = res.getString(R.string.task_log_milestone_modify);
				String oldStr;
				// Zero reads as no, and any other value reads as yes.
				if (log.getOldMileStone() == 0)
					oldStr = res.getString(R.string.task_milestone_no);
				else
					oldStr = res.getString(R.string.task_milestone_yes);

				String newStr;
				if (log.getNewMileStone() == 0)
					newStr = res.getString(R.string.task_milestone_no);
				else
					newStr = res.getString(R.string.task_milestone_yes);

				tmp = tmp.replace("$old", oldStr);
				tmp = tmp.replace("$new", newStr);
				content += tmp;
			}

			if (log.getOldWorkLoad() != log.getNewWorkLoad()) {
				if (content.length() != 0)
					content += LINE_END;
				String tmp = res.getString(R.string.task_log_workload_modify);
				String oldStr = String.format("%d", log.getOldWorkLoad());
				String newStr = String.format("%d", log.getNewWorkLoad());

				tmp = tmp.replace("$old", oldStr);
				tmp = tmp.replace("$new", newStr);
				content += tmp;
			}

			// The reminder and its extra value are compared as a pair and mapped together to one
			// index into task_reminders_array.
			if (log.getOldReminder() != log.getNewReminder()
					|| log.getOldReminderEx() != log.getNewReminderEx()) {
				if (content.length() != 0)
					content += LINE_END;
				String tmp = res.getString(R.string.task_log_reminder_modify);
				int oldIndex = TeampelTask.reminderValueToIndex(
						log.getOldReminder(), log.getOldReminderEx());
				String oldStr = res.getStringArray(R.array.task_reminders_array)[oldIndex];
				int newIndex = TeampelTask.reminderValueToIndex(
						log.getNewReminder(), log.getNewReminderEx());
				String newStr = res.getStringArray(R.array.task_reminders_array)[newIndex];

				tmp = tmp.replace("$old", oldStr);
				tmp = tmp.replace("$new", newStr);
				content += tmp;
			}

			if (log.getOldReminderByMail() != log.getNewReminderByMail()) {
				if (content.length() != 0)
					content += LINE_END;
				String tmp = res
						.getString(R.string.task_log_reminderbymail_modify);
				String oldStr;
				if (log.getOldReminderByMail() == 0)
					oldStr = res.getString(R.string.task_log_reminderbymail_no);
				else
					oldStr = res
							.getString(R.string.task_log_reminderbymail_yes);

				String newStr;
				if (log.getNewReminderByMail() == 0)
					newStr = res.getString(R.string.task_log_reminderbymail_no);
				else
					newStr = res
							.getString(R.string.task_log_reminderbymail_yes);

				tmp = tmp.replace("$old", oldStr);
				tmp = tmp.replace("$new", newStr);
				content += tmp;
			}

			if (log.getOldStartTime() != log.getNewStartTime()) {
				if (content.length() != 0)
					content += LINE_END;
				String tmp = res.getString(R.string.task_log_starttime_modify);
				String oldStr = TeampelTaskUtility.formatDateTime(log
						.getOldStartTime());
				String newStr = TeampelTaskUtility.formatDateTime(log
						.getNewStartTime());

				tmp = tmp.replace("$old", oldStr);
				tmp = tmp.replace("$new", newStr);
				content += tmp;
			}

			if (log.getOldEndTime() != log.getNewEndTime()) {
				if (content.length() != 0)
					content += LINE_END;
				String tmp = res.getString(R.string.task_log_endtime_modify);
				String oldStr = TeampelTaskUtility.formatDateTime(log
						.getOldEndTime());
				String newStr = TeampelTaskUtility.formatDateTime(log
						.getNewEndTime());

				tmp = tmp.replace("$old", oldStr);
				tmp = tmp.replace("$new", newStr);
				content += tmp;
			}

			// Dependents are parsed first, and the parsed lists are compared rather than the raw
			// strings.
			ArrayList<TeampelTaskDependent> oldDeps = TeampelTask
					.ParseDependents(log.getOldDepStr());
			ArrayList<TeampelTaskDependent> newDeps = TeampelTask
					.ParseDependents(log.getNewDepStr());
			if (!TeampelTask.equalDependents(oldDeps, newDeps)) {
				if (content.length() != 0)
					content += LINE_END;

				content += res.getString(R.string.task_log_dependent_old);
				// Dependents are joined with ';' after the old label; for example, two dependents
				// give "A(x);B(y)".
				for (int i = 0; i < oldDeps.size(); i++) {
					String dependent = FormatDependent(tv, oldDeps.get(i));
					content += dependent;
					if (i != oldDeps.size() - 1)
						content += ";";
				}
				content += LINE_END;
				content += res.getString(R.string.task_log_dependent_new);
				for (int i = 0; i < newDeps.size(); i++) {
					String dependent = FormatDependent(tv, newDeps.get(i));
					content += dependent;
					if (i != newDeps.size() - 1)
						content += ";";
				}
			}

			// References are parsed with a first argument of 0 and then compared as lists.
			ArrayList<TeampelTaskReference> oldRefs = TeampelTask
					.ParseReference(0, log.getOldRefStr());
			ArrayList<TeampelTaskReference> newRefs = TeampelTask
					.ParseReference(0, log.getNewRefStr());
			if (!TeampelTask.equalReference(oldRefs, newRefs)) {
				if (content.length() != 0)
					content += LINE_END;
				// Each label sits on its own line, with one reference per line beneath it.
				content += res.getString(R.string.task_log_reference_old);
				content += LINE_END;

				for (int i = 0; i < oldRefs.size(); i++) {
					String reference = FormatReference(tv, oldRefs.get(i));
					content += reference;
					if (i != oldRefs.size() - 1)
						content += LINE_END;
				}
				// The extra LINE_END is added only after a non-empty old list, which keeps the new
				// label on its own line. An empty old list needs none, since its label already
				// ended with one.
				if (oldRefs.size() > 0)
					content += LINE_END;
				content += res.getString(R.string.task_log_reference_new);
				content += LINE_END;
				for (int i = 0; i < newRefs.size(); i++) {
					String reference = FormatReference(tv, newRefs.get(i));
					content += reference;
					if (i != newRefs.size() - 1)
						content += LINE_END;
				}
			}

			if (log.getOldDesc().compareTo(log.getNewDesc()) != 0) {
				if (content.length() != 0)
					content += LINE_END;
				String tmp = res.getString(R.string.task_log_description_old);
				tmp += log.getOldDesc();
				content += tmp + LINE_END;

				tmp = res.getString(R.string.task_log_description_new);
				tmp += log.getNewDesc();
				content += tmp;
			}

			if (log.getComment().length() > 0) {
				if (content.length() != 0)
					content += LINE_END;
				String tmp = res.getString(R.string.task_log_comment);

				// The $content placeholder in the resource text receives the comment.
				tmp = tmp.replace("$content", log.getComment());
				content += tmp;
			}

			// Every log text ends with a line break, including one whose sections were all
			// skipped.
			content += LINE_END;

			tv.setText(content);
		}
	}

	/**
	 * Builds the reference's type label from its resource ID, followed by a space and the
	 * reference name.
	 */
	public String FormatReference(TextView tv, TeampelTaskReference reference) {
		String content = tv.getResources().getString(reference.GetTypeStrID());
		content += " ";
		content += reference.getRefName();
		return content;
	}

	/**
	 * Builds the dependent's name, resolved with the project ID, followed by its type text in
	 * parentheses.
	 */
	public String FormatDependent(TextView tv, TeampelTaskDependent dependent) {
		String content = dependent.GetName(tv.getResources(),
				m_prj.getProjectID());
		content += "(";
		content += TeampelTaskDependent.TypeToTypeStr(dependent.GetDepType());
		content += ")";
		return content;
	}
}
