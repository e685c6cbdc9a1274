/*
 * Handles the task and task-folder link schemes. Links of the form ownertype/projectid/taskid
 * become display text, icons and project IDs, and a clicked link opens its item. Quoting a task or
 * folder into a session builds such a link. One shared instance is registered for both schemes,
 * and the static Parse needs that instance to exist. Opening is asynchronous: OpenTask starts a
 * request through TeampelTaskBridge and records it, and onOpenReferenceResult reports the outcome
 * and clears the record, so only one open is pending at a time.
 */
package com.velvivex.teampel.task;

import android.widget.Toast;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.mobilemessage.TeampelQuoteHandler;
import com.velvivex.teampel.note.TeampelNoteURLHandler;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListData;

import java.util.ArrayList;

public class TeampelTaskURLHandler implements ApplicationWrapper.ITeampelURLHandler, TeampelTaskBridge.IOpenReferenceResultHandler
{

	/**
	 * Created by getInstance and cleared by unRegisterHandler; Parse dereferences it to create
	 * TaskItem objects, so getInstance must have run first.
	 */
	private static TeampelTaskURLHandler msURLHandler = null;

	/**
	 * Set only while QuotoTask or QuotoTaskFolder is inside its quoteURLToSession call, so
	 * onGetURLDisplayText can use real names only during that window.
	 */
	private TeampelTask mQuoteTask;
	private TeampelTaskFolder mQuoteFolder;

	/**
	 * Nonzero while an open request is pending; OpenTask refuses new requests until
	 * onOpenReferenceResult resets it.
	 */
	private long mOpOpenTask = 0;
	private int mOpenTaskExtra = 0;

	public class TaskItem
	{
		int ownertype;
		int projectid;
		int taskid;
		boolean isFolder;
	}

	private TeampelTaskURLHandler()
	{

	}

	// url format: ownertype/projectid/taskid
	static TaskItem Parse(String scheme, String url)
	{
		// For example, "2/15/301" gives ownertype 2, projectid 15 and taskid 301. A missing slash,
		// an empty first field or any part that is not an integer returns null.
		TaskItem item = msURLHandler.new TaskItem();
		item.isFolder = scheme.equals("teampel_prj_taskfolder");

		int startPos = 0;
		int endPos = url.indexOf("/", startPos);

		if (endPos <= 0)
			return null;

		String val = url.substring(startPos, endPos);
		try
		{
			item.ownertype = Integer.parseInt(val);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		startPos = endPos + 1;

		endPos = url.indexOf("/", startPos);

		if (endPos <= 0)
			return null;

		val = url.substring(startPos, endPos);
		try
		{
			item.projectid = Integer.parseInt(val);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		startPos = endPos + 1;

		// Everything after the second slash is parsed as the task ID, so "2/15/301/x" fails and
		// returns null.
		val = url.substring(startPos);
		try
		{
			item.taskid = Integer.parseInt(val);
		}
		catch (NumberFormatException e)
		{
			return null;
		}

		return item;
	}

	public static TeampelTaskURLHandler getInstance()
	{
		if (msURLHandler == null)
		{
			msURLHandler = new TeampelTaskURLHandler();
		}
		return msURLHandler;
	}

	public static void registerHandler()
	{
		ApplicationWrapper.registerURLScheme("teampel_prj_task", getInstance());
		ApplicationWrapper.registerURLScheme("teampel_prj_taskfolder", getInstance());
	}

	public static void unRegisterHandler()
	{
		if (msURLHandler != null)
		{
			ApplicationWrapper.unRegisterURLScheme("teampel_prj_task", msURLHandler);
			ApplicationWrapper.unRegisterURLScheme("teampel_prj_taskfolder", msURLHandler);
			// Clearing the field lets a later getInstance build a fresh instance.
			msURLHandler = null;
		}
	}

	@Override
	public String onGetURLDisplayText(String scheme, String url, String initText)
	{
		String result = null;

		Utility.OutputDebug("onGetURLDisplayText");
		if (scheme.equals("teampel_prj_task") || scheme.equals("teampel_prj_taskfolder"))
		{
			TaskItem item = Parse(scheme, url);
			if (item != null)
			{
				boolean isFolder = scheme.equals("teampel_prj_taskfolder");
				// A quoted task takes precedence over a folder. With neither, or when the project
				// is not found, the names passed on are null and the text can come only from
				// initText.
				if (mQuoteTask != null)
				{
					ProjectData prj = ProjectListData.getProjectFromID(mQuoteTask.getPrjID());
					if (prj != null)
					{
						return getURLDisplayText(isFolder, mQuoteTask.GetName(), prj.getName(), initText);
					}
				}
				if (mQuoteFolder != null)
				{
					ProjectData prj = ProjectListData.getProjectFromID(mQuoteFolder.getPrjID());
					if (prj != null)
					{
						return getURLDisplayText(isFolder, mQuoteFolder.getName(), prj.getName(), initText);
					}
				}
				result = getURLDisplayText(isFolder, null, null, initText);
			}
		}

		return result;
	}

	@Override
	public String onGetURLDisplayIcon(String scheme, String url)
	{
		if (!scheme.equals("teampel_prj_task") && !scheme.equals("teampel_prj_taskfolder"))
		{
			return null;
		}

		return scheme.equals("teampel_prj_task") ? "resource://task/image/q_task.png" : "resource://task/image/q_folder.png";
	}

	public String getURLDisplayText(boolean isfolder, String itemName, String prjName, String initText)
	{
		String result = null;

		// Non-empty initText switches to rebuilding the text from a saved display string instead
		// of from the given names.
		boolean isforload = (initText != null) && !initText.isEmpty();

		if (!isforload && ((prjName == null) || (itemName == null)))
			return result;

		ArrayList<String> srcparam = new ArrayList<String>();
		ArrayList<String> resultParam = new ArrayList<String>();

		// The saved text is split on '/' with '\\' as escape and must have three or four parts;
		// otherwise the result stays null.
		if (!isforload || (TeampelNoteURLHandler.splitString(initText, '/', '\\', srcparam) && (srcparam.size() >= 3) && (srcparam.size() <= 4)))
		{
			// Parts are the project label, project name, kind label and item name, joined back
			// with the same separator and escape.
			resultParam.add(MainActivity.mInstance.getString(R.string.leftmenu_item_project));

			if (!isforload || ((prjName != null) && (prjName.length() > 0)))
				resultParam.add(prjName);
			else
				resultParam.add(srcparam.get(1));

			if (isfolder == false)
				resultParam.add(MainActivity.mInstance.getString(R.string.task_quote_task));
			else
				resultParam.add(MainActivity.mInstance.getString(R.string.task_quote_taskfolder));

			// Saved text with three parts such as a label, "Alpha" and a kind label, with null
			// names, yields the project label, "Alpha", the kind label and the name-error string,
			// since part four is missing.
			if (isforload)
			{
				if (srcparam.size() == 3)
					resultParam.add(MainActivity.mInstance.getString(R.string.project_shownameerr));
				else
					resultParam.add(srcparam.get(3));
			}
			else if (itemName != null)
				resultParam.add(itemName);

			result = TeampelNoteURLHandler.combineStrings(resultParam, '/', '\\');
		}

		return result;
	}

	@Override
	public boolean onClickURL(String scheme, String url)
	{
		boolean result = false;

		if (scheme.equals("teampel_prj_task") || scheme.equals("teampel_prj_taskfolder"))
		{
			TaskItem item = Parse(scheme, url);

			if (item != null)
			{
				// The extra value picks the event passed to TeampelTaskBridge.OnOpenTaskEvent when
				// the open succeeds.
				int extra = item.isFolder ? TeampelTask.TASK_EVENT_NEW_TASKFOLDER : TeampelTask.TASK_EVENT_CREATE_TASK;

				OpenTask(item.projectid, item.taskid, item.isFolder, extra);

				result = true;
			}
		}
		return result;
	}

	@Override
	public int onGetProjectOfURL(String scheme, String url)
	{
		int prjID = 0;

		// The scheme is not checked here; any URL that fails Parse yields project ID 0.
		TaskItem item = Parse(scheme, url);
		if (item != null)
		{
			prjID = item.projectid;
		}
		return prjID;
	}

	@Override
	public void onOpenReferenceResult(long op, int result, TeampelTaskReference refOut)
	{
		Utility.OutputDebug("TeampelTaskURLHandler::onOpenReferenceResult, op=" + op + ",localop=" + mOpOpenTask);
		// Result 0 opens the item with the extra stored by OpenTask. Result 3 shows a not-found
		// toast chosen by reference type, 6 for folders and 5 for tasks as OpenTask requested
		// them. The other listed codes show an alert dialog that is also kept in mDisplayAlert.
		if (result == 0)
		{
			TeampelTaskBridge.OnOpenTaskEvent(MainActivity.mInstance.getTopFakeActivity(), refOut.getPrjID(), refOut.getRefID(), mOpenTaskExtra, 0);
		}
		else if (result == 3)
		{
			if (refOut.getRefType() == 6)
			{
				Toast toast = Toast.makeText(MainActivity.mInstance.getTopFakeActivity().getView().getContext(), MainActivity.mInstance.getTopFakeActivity()
						.getView().getResources().getString(R.string.task_folder_not_find), Toast.LENGTH_SHORT);
				toast.show();
			}
			else if (refOut.getRefType() == 5)
			{
				Toast toast = Toast.makeText(MainActivity.mInstance.getTopFakeActivity().getView().getContext(), MainActivity.mInstance.getTopFakeActivity()
						.getView().getResources().getString(R.string.task_toload_not_find), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		else if (result == 2)
		{
			TeampelAlertDialog alert = new TeampelAlertDialog(
					MainActivity.mInstance,
					R.string.note_url_error_project_notexist,
					1163);
			MainActivity.mInstance.mDisplayAlert = alert;
			alert.showDialog();
		}
		else if (result == 4)
		{
			TeampelAlertDialog alert = new TeampelAlertDialog(MainActivity.mInstance, R.string.network_not_available, 1163);
			MainActivity.mInstance.mDisplayAlert = alert;
			alert.showDialog();
		}
		else if (result == 5 || result == 1)
		{
			TeampelAlertDialog alert = new TeampelAlertDialog(MainActivity.mInstance, R.string.task_error_query_tasklist, 1163);
			MainActivity.mInstance.mDisplayAlert = alert;
			alert.showDialog();
		}

		// Reset on every result so that the next OpenTask is accepted.
		mOpOpenTask = 0;
		mOpenTaskExtra = 0;
	}

	public void OpenTask(int prjID, int taskID, boolean isFolder, int extra)
	{
		// A second request while one is pending is only logged and dropped, and its extra is not
		// stored.
		if (mOpOpenTask != 0)
		{
			Utility.OutputError("TeampelTaskURLHandler::OpenFile, prev open file not completed");
		}
		else
		{
			mOpenTaskExtra = extra;
			long op = TeampelTaskBridge.OpenReference(prjID, isFolder ? 6 : 5,
					taskID, isFolder, this);
			mOpOpenTask = op;
		}
	}

	public void QuotoTask(TeampelTask task, String sessionType, String sessionID)
	{
		// Builds "2/<project ID>/<task ID>", for example "2/15/301", the layout Parse reads back.
		String url = (Integer.valueOf(2)).toString();
		url += "/";
		url += (Integer.valueOf(task.getPrjID())).toString();
		url += "/";
		url += (Integer.valueOf(task.GetID())).toString();

		// Set before and cleared after the quote call, so display text generated during it can use
		// the task's name and its project's name.
		mQuoteTask = task;
		TeampelQuoteHandler.quoteURLToSession("teampel_prj_task", url, sessionType, sessionID);
		mQuoteTask = null;
	}

	public void QuotoTaskFolder(TeampelTaskFolder folder, String sessionType, String sessionID)
	{
		String url = (Integer.valueOf(2)).toString();
		url += "/";
		url += (Integer.valueOf(folder.getPrjID())).toString();
		url += "/";
		url += (Integer.valueOf(folder.getId())).toString();

		// Same pattern as QuotoTask, for folders under the folder scheme.
		mQuoteFolder = folder;
		TeampelQuoteHandler.quoteURLToSession("teampel_prj_taskfolder", url, sessionType, sessionID);
		mQuoteFolder = null;
	}
}
