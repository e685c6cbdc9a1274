/*
 * Shows one project's tasks, chosen either by a filter or by a tag, as a list that can open a row
 * of actions under one task and offers long-press options. loadTask starts an asynchronous load
 * through TeampelTaskBridge, and the onTaskData callbacks build a TeampelTaskTree from the result.
 * They then copy its top-level tasks into m_tasks, sort them, update the title and refresh the
 * adapter. Bridge notifications reload the list at once while the screen is visible; otherwise
 * they set m_hasPendingRefresh, which onResume consumes. Operations such as delete, move, folder
 * creation and edits run through the bridge behind a progress dialog, which onOperationResult
 * dismisses. The dialog helpers live in fields that onCreateDialog looks up by dialog ID.
 */
package com.velvivex.teampel.task;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.GPopupDropMenu;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelFolderSelector;
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListActivity;

import java.util.ArrayList;

public class TaskListViewActivity extends TeampelFakeActivity implements
        TeampelTaskBridge.ILoadTasksByFilterHandler, TeampelTaskBridge.IDataNotifyHandler,
        TeampelTaskBridge.IOperationResultHandler, TeampelTaskBridge.ITagNotifyHandler,
        TaskReminderDialogView.onTaskReminderChangeListener,
        TaskFolderNameDialogView.TaskFolderNameChangeListener, TaskMoreOptionDialogView.onTaskMoreOptionListener,
        ProjectListActivity.ProjectListListener, TeampelFolderSelector.ITeampelFolderSelEventHandler {

    /**
     * Handle of the load still waiting for its result, or 0 when none is pending. The onTaskData
     * callbacks clear it, and loadTask and onDestroy cancel it.
     */
    protected long m_loadTaskDataHandler;
    /**
     * Registration handles from onCreate. They stay registered while the screen is paused, so
     * notifications still arrive, and are released only in onDestroy.
     */
    protected long m_taskChangeNotifyHandler;
    protected long m_tagsChangeNotifyHandler;
    /**
     * Set when most operations start and reset to 0 in onOperationResult.
     */
    protected long m_operationHandler;
    /**
     * True between onResume and onPause. It decides whether a notification reloads the list at
     * once or only marks a refresh as pending.
     */
    protected boolean m_isVisible;
    /**
     * Starts true in the constructor, so the first onResume always loads the tasks.
     */
    protected boolean m_hasPendingRefresh;

    protected ListView m_list;
    /**
     * Top-level tasks only, in display order. Row positions and m_curExpandItem index into this
     * list, not into the tree.
     */
    protected ArrayList<TeampelTask> m_tasks;
    protected TeampelTaskTree m_treeData;
    /**
     * Index in m_tasks of the task whose action row is shown, or -1 when no task is expanded.
     */
    protected int m_curExpandItem;

    /**
     * Set by a long press and read back by the option handlers. Only type 0 with a positive ID
     * resolves to a task in GetCurrentLongClickItem.
     */
    protected int m_curLongClickItemType;
    protected int m_curLongClickItemID;

    /**
     * Both are given to the constructor and must be non-null before onCreate, which reads the
     * project ID and the filter name.
     */
    protected TeampelTaskFilter m_filter;
    protected ProjectData m_prj;
    private GPopupDropMenu mDropMenu;

    /**
     * m_dlg holds the first-level dialog (folder name, reminder or long-press options), and m_dlg2
     * holds the delete follow-up. Keeping them separate lets the delete choice open while the
     * options dialog object still exists.
     */
    protected TaskDialogView m_dlg;
    protected TaskDialogView m_dlg2;
    protected TeampelProgressDialog m_process;
    protected TeampelAlertDialog m_alert;
    private TeampelTaskQuoteHandler mQuoteHandler;
    private TeampelFolderSelector mFolderSelector;

    /**
     * Builds the title bar, the drop menu and the list. It then registers for project and tag
     * notifications; the first load itself waits for onResume.
     */
    @Override
    public void onCreate(Bundle iBundle) {
        super.onCreate(iBundle);

        setContentView(R.layout.activity_task_list);

        enableTitleBar();
        showBackButton();
        showSearchButton();

        // m_tasks is still null at this point, so the title shows a count of 0.
        UpdateTitle();

        // Menu entries are matched by index: 0 is the first entry added (new task) and 1 is the
        // second (new folder).
        mDropMenu = new GPopupDropMenu();
        ArrayList<GPopupDropMenu.DropMenuItemInfo> infos = new ArrayList<GPopupDropMenu.DropMenuItemInfo>();
        infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.task_new_task, R.string.task_drop_menu_new_task));
        infos.add(new GPopupDropMenu.DropMenuItemInfo(R.drawable.task_new_folder,
                R.string.task_drop_menu_new_folder));
        mDropMenu.createMenuByTitlebar(this, infos, new GPopupDropMenu.OnDropMenuListener() {
            @Override
            public void onClickItem(View view, int index) {
                switch (index) {
                    case 0:
                        // Opens the property screen on a default task built from the project ID
                        // with 0 for both of the other arguments.
                        TeampelTask task = TeampelTaskBridge.DefaultTask(m_prj.getProjectID(), 0, 0);
                        getRealActivity().startFakeActivity(
                                new TaskPropertyActivity(m_prj, task, null, null));
                        break;
                    case 1:
                        TeampelTaskFolder folder = new TeampelTaskFolder();
                        // Opens the name dialog on a fresh folder; the entered name comes back
                        // through onTaskFolderNameSet.
                        m_dlg = new TaskFolderNameDialogView(TaskListViewActivity.this, folder, TaskListViewActivity.this);
                        m_dlg.ShowDialog();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPrePopMenu() {
                // Hides the soft keyboard before the menu appears so it does not cover the popup.
                hideSoftInput();
            }
        });

        m_list = (ListView) findViewById(R.id.task_list);
        // Blocking descendant focus keeps the buttons inside each row from taking focus, so taps
        // on a row still reach the list's item click and long-click listeners.
        m_list.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
        m_list.setOnItemClickListener(new TaskItemClickListener());
        m_list.setAdapter(new TaskListAdapter());

        m_list.setLongClickable(true);
        m_list.setOnItemLongClickListener(new TaskItemLongClickListener());

        // These are set after the adapter is attached; getCount returns 0 while m_tasks is null.
        m_tasks = new ArrayList<TeampelTask>();
        m_curExpandItem = -1;
        m_treeData = new TeampelTaskTree(null);

        // Notifications are scoped to this project's ID. onDataNotify also checks the ID again
        // itself.
        m_taskChangeNotifyHandler = TeampelTaskBridge.registerProjectDataNotify(m_prj.getProjectID(), this);
        m_tagsChangeNotifyHandler = TeampelTaskBridge.registerTagNotify(this);
    }

    /**
     * Releases every bridge handle this screen holds and zeroes each one, so a second call does
     * nothing. The debug texts say onPause although this runs on destroy.
     */
    public void onDestroy() {
        if (m_loadTaskDataHandler != 0) {
            Utility.OutputDebug("tasklist", "onPause, cancel load data");
            TeampelTaskBridge.CancelLoadResultNotify(m_loadTaskDataHandler);
            m_loadTaskDataHandler = 0;
        }

        if (m_taskChangeNotifyHandler != 0) {
            Utility.OutputDebug("tasklist", "onPause, unregister task notify");
            TeampelTaskBridge.unRegisterDataNotify(m_taskChangeNotifyHandler);
            m_taskChangeNotifyHandler = 0;
        }

        if (m_tagsChangeNotifyHandler != 0) {
            Utility.OutputDebug("tasklist", "onPause, unregister tags notify");
            TeampelTaskBridge.unRegisterTagNotify(m_tagsChangeNotifyHandler);
            m_tagsChangeNotifyHandler = 0;
        }

        super.onDestroy();
    }

    /**
     * Only stores the project and filter and resets the handles; the views are created later in
     * onCreate.
     */
    public TaskListViewActivity(ProjectData prj, TeampelTaskFilter filter) {
        super();
        this.m_filter = filter;
        this.m_prj = prj;
        m_loadTaskDataHandler = 0;
        m_taskChangeNotifyHandler = 0;
        m_tagsChangeNotifyHandler = 0;
        m_operationHandler = 0;
        m_isVisible = false;
        m_hasPendingRefresh = true;
    }

    /**
     * Loads the tasks only when a refresh is pending, which is the case for the first resume and
     * for any notification that arrived while the screen was hidden.
     */
    @Override
    public void onResume() {
        Utility.OutputDebug("TaskListViewActivity", "onResume");
        super.onResume();

        if (m_hasPendingRefresh) {
            Utility.OutputDebug("tasklist", "onResume, load data and register notify");
            loadTask();
            m_hasPendingRefresh = false;
        }

        // Set after the load has started, so notifications that arrive from here on reload
        // directly.
        m_isVisible = true;
    }

    /**
     * Dismisses and nulls every dialog helper, so a later onCreateDialog for those IDs returns
     * null instead of rebuilding a stale dialog. It also marks the screen hidden so notifications
     * are deferred.
     */
    @Override
    public void onPause() {
        Utility.OutputDebug("TaskListViewActivity", "onPause");
        super.onPause();

        if (m_process != null) {
            m_process.dismiss();
            m_process = null;
        }
        if (m_dlg != null) {
            m_dlg.DismissDialog();
            m_dlg = null;
        }
        if (m_dlg2 != null) {
            m_dlg2.DismissDialog();
            m_dlg2 = null;
        }
        if (m_alert != null) {
            m_alert.dismissDialog();
            m_alert = null;
        }

        m_isVisible = false;
    }

    /**
     * Looks up the long-pressed task again by ID in the current m_tasks. It returns null when the
     * type is not 0, the ID is not positive, or a reload has removed that task in the meantime.
     */
    public TeampelTask GetCurrentLongClickItem(int type, int id) {
        if (type == 0 && id > 0) {
            for (int i = 0; i < m_tasks.size(); i++) {
                if (m_tasks.get(i).GetID() == id) {
                    return m_tasks.get(i);
                }
            }
        }

        return null;
    }

    /**
     * For example, a filter named "Today" with 3 loaded tasks gives the title "Today ( 3 )".
     */
    public void UpdateTitle() {
        String title = m_filter.getName();
        title = title + " ( " + ((m_tasks != null) ? m_tasks.size() : 0) + " )";
        setTitle(title);
    }

    /**
     * Collapses any expanded row because m_curExpandItem is an index into the old m_tasks, and
     * after a reload it could point to a different task or past the end.
     */
    public void OnTaskLoaded() {
        m_curExpandItem = -1;
        ((BaseAdapter) m_list.getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onSearchClicked() {
        startFakeActivity(new SearchChildrenTaskViewActivity(m_prj, m_treeData, m_treeData, 1));
    }

    /**
     * Cancels any load still outstanding so that only the result of the latest request is applied.
     * Tag filters load by tag ID and all others by filter ID.
     */
    public void loadTask() {
        if (m_loadTaskDataHandler != 0) {
            TeampelTaskBridge.CancelLoadResultNotify(m_loadTaskDataHandler);
            m_loadTaskDataHandler = 0;
        }
        if (!m_filter.isTag()) {
            m_loadTaskDataHandler = TeampelTaskBridge.runTaskLoadTasksByFilter(m_prj.getProjectID(),
                    m_filter.getFilterID(), this);
        } else {
            m_loadTaskDataHandler = TeampelTaskBridge.runTaskLoadTasksByTag(m_prj.getProjectID(),
                    m_filter.getTagID(), this);
        }
    }

    /**
     * Rebuilds the tree from the raw results and keeps only the root's direct children in m_tasks.
     * Deeper subtasks stay reachable only through m_treeData.
     */
    private void UpdateTaskData(Object[] tasks) {
        Utility.OutputDebug("TaskListViewActivity", "UpdateTaskData,count=" + (tasks != null ? tasks.length : 0));
        m_treeData.BuildTree(tasks);
        m_tasks.clear();
        for (int i = 0; i < m_treeData.NumChildren(); i++) {
            TeampelTaskTree child = m_treeData.GetChildByIndex(i);
            m_tasks.add(child.GetTask());
        }
    }

    /**
     * The order matters: m_tasks must be rebuilt before it is sorted, and the title and the
     * adapter refresh read the sorted list. Sorting reorders m_tasks only, not the tree.
     */
    void OnLoadTaskData(Object[] tasks) {
        UpdateTaskData(tasks);
        TeampelTaskUtility.SortTasks(m_tasks);
        UpdateTitle();
        OnTaskLoaded();
    }

    /**
     * Result of a filter load. The error code is not checked; whatever array arrives replaces the
     * list.
     */
    @Override
    public void onTaskData(long operation, int prjID, String filterID, int errorCode,
            Object[] tasks) {
        m_loadTaskDataHandler = 0;
        OnLoadTaskData(tasks);
    }

    /**
     * Result of a tag load, handled the same way as a filter load.
     */
    @Override
    public void onTaskData(long operation, int prjID, int tagID, int errorCode, Object[] tasks) {
        m_loadTaskDataHandler = 0;
        OnLoadTaskData(tasks);
    }

    /**
     * Only tag notification types 1, 2, 5 and 6 affect this list. The screen reloads when visible
     * and otherwise defers the reload to onResume.
     */
    @Override
    public void onTagNotify(long operation, int type) {
        if (type == 1
                || type == 2
                || type == 5
                || type == 6) {
            Utility.OutputDebug("tasklist", "onTagNotify");
            if (m_isVisible) {
                loadTask();
            } else {
                m_hasPendingRefresh = true;
            }
        }
    }

    /**
     * Notifications for other projects are ignored. Types 15, 40 and 53 always count, while 10, 11
     * and 12 count only when the change was local.
     */
    @Override
    public void onDataNotify(long op, int prjID, int notifyType, int itemID,
            boolean local, int user, long stamp, int fields) {
        if (prjID != m_prj.getProjectID())
            return;
        if (notifyType == 15
                || notifyType == 40
                || notifyType == 53
                || (local
                        && (notifyType == 10
                                || notifyType == 11
                                || notifyType == 12))) {
            Utility.OutputDebug("TaskListViewActivity", "onDataNotifytype=" + notifyType + "visible=" + m_isVisible);
            // The list also reloads while hidden when the tree reports HasNotify; otherwise the
            // reload waits for the next onResume.
            if (m_isVisible || m_treeData.HasNotify()) {
                loadTask();
            } else {
                m_hasPendingRefresh = true;
            }
        }
    }

    /**
     * Runs when any bridge operation started here finishes. It closes the progress dialog and
     * shows an alert only for non-zero codes that TeampelTaskUtility says should be shown. The
     * list itself is not reloaded here.
     */
    @Override
    public void onOperationResult(long operation, int opType, int errorCode, long userObj) {
        Utility.OutputDebug("tasklist", "onOperationResult=" + errorCode);
        m_operationHandler = 0;

        if (m_process != null) {
            m_process.dismiss();
            m_process = null;
        }

        if (errorCode != 0 && TeampelTaskUtility.needShowErrorString(errorCode)) {
            m_alert = new TeampelAlertDialog(getRealActivity(), TeampelTaskUtility.getErrorString(getView()
                    .getResources(), errorCode), GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE);
            m_alert.showDialog();
        }

    }

    /**
     * Receives the choice made in an options dialog: obj is the tree node the dialog was opened
     * for, and optResID is the string resource ID of the chosen entry. Delete follow-up dialogs
     * route back into this same method with their own IDs.
     */
    @Override
    public void onTaskWithMoreOption(Object obj, int optResID) {
        TeampelTaskTree child = (TeampelTaskTree) obj;
        if (child == null)
            return;
        TeampelTask task = child.GetTask();
        if (task == null)
            return;
        // Stops when the long-pressed task is no longer in the list, for example after a reload
        // between the long press and the choice.
        if (GetCurrentLongClickItem(m_curLongClickItemType, m_curLongClickItemID) == null) {
            return;
        }
        switch (optResID) {
            case R.string.task_option_view_child_task:
                startFakeActivity(new TaskChildrenViewActivity(m_prj, m_treeData, child));
                break;
            case R.string.task_option_copyto_newtask:
                if (!TeampelTaskBridge.isOnline()) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_cant_do_operation_when_offline,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                } else if (!TeampelTaskBridge.curUserCanCreateTask(m_prj.getProjectID())) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_no_permission_do_operation,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                } else {
                    // Copies the task's parameters, using the localized prefix string for the new
                    // name, and opens the unsaved copy in the property screen.
                    TeampelTask newtask = TeampelTaskBridge.CopyTaskForNewTask(task.ToParams(),
                            m_list.getResources().getString(R.string.task_copy_prefix_name));
                    TaskPropertyActivity ctrl = new TaskPropertyActivity(m_prj, newtask, null, null);
                    this.startFakeActivity(ctrl);
                }
                break;
            case R.string.task_option_copyto_newprj:
                if (!TeampelTaskBridge.isOnline()) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_cant_do_operation_when_offline,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                } else {
                    // Opens the project list with this screen as its listener; the copy itself
                    // happens in onProjectSelected once a project is chosen.
                    ProjectListActivity activity = new ProjectListActivity(null, 0);
                    activity.setListener(this);
                    startFakeActivity(activity);
                }
                break;
            case R.string.task_option_create_childtask:

                if (!TeampelTaskBridge.isOnline()) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_cant_do_operation_when_offline,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                } else if (!TeampelTaskBridge.curUserCanCreateTask(m_prj.getProjectID())) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_no_permission_do_operation,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                } else {
                    // The new child task inherits the parent's folder and takes the parent's ID as
                    // its parent; the parent task is also passed on to the property screen.
                    TeampelTask newtask = TeampelTaskBridge.DefaultTask(m_prj.getProjectID(),
                            task.getFolderID(), task.GetID());
                    TaskPropertyActivity ctrl = new TaskPropertyActivity(m_prj, newtask, task, null);
                    this.startFakeActivity(ctrl);
                }
                break;
            case R.string.task_option_select_childtask: {
                if (!TeampelTaskBridge.isOnline()) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_cant_do_operation_when_offline,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                    break;
                }
                SelectChildTaskActivity ctrl = new SelectChildTaskActivity(task);
                this.startFakeActivity(ctrl);
                break;
            }
            case R.string.task_option_move_task:
                if (!TeampelTaskBridge.isOnline()) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_cant_do_operation_when_offline,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                } else {
                    // The selector is created once and reused. Browsing starts at the project's
                    // root folder with the task's current folder passed in, and the selection ends
                    // in onSelectFolderEnd.
                    if (mFolderSelector == null) {
                        mFolderSelector = new TeampelFolderSelector(this);
                    }
                    mFolderSelector.setBtnResource(R.string.task_select_cur_folder_btn);
                    TeampelTaskFolder rootFolder = TeampelTaskBridge.GetRootFolder(m_prj
                            .getProjectID());
                    mFolderSelector.selectFolder(new TaskFolderSelectItem(m_list.getResources(),
                            m_prj, rootFolder, task.getFolderID(), -1));
                }
                break;
            case R.string.task_option_delete_task_entry:
                if (!TeampelTaskBridge.isOnline()) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_cant_do_operation_when_offline,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                    break;
                }
            
                // Users with super permission who are deleting a task that has subtasks choose
                // between deleting the children too or the task alone. Everyone else gets a plain
                // confirm dialog. Both dialogs use the second dialog slot and ID so they can open
                // over the first.
                if (TeampelTaskBridge.curUserHasSuperPermission(m_prj.getProjectID())
                        && task.getNumChildren() > 0) {
                    ArrayList<Integer> options = new ArrayList<Integer>();
                    options.add(Integer.valueOf(R.string.task_options_delete_task_with_children));
                    options.add(Integer.valueOf(R.string.task_options_delete_task_only));
                    m_dlg2 = new TaskMoreOptionDialogView(TaskListViewActivity.this, child, this, R.string.task_options_delete_title, options, GDialogIds.DIALOG_ID_TASK_MORE_OPTION2);
                    m_dlg2.ShowDialog();
                } else {
                    m_dlg2 = new TaskMoreOptionDialogView(TaskListViewActivity.this, child, this, R.string.task_pm_confirm_delete_task, R.string.task_options_delete_task_confirm, R.string.cancel, GDialogIds.DIALOG_ID_TASK_MORE_OPTION2);
                    m_dlg2.ShowDialog();
                }
                break;
                
            case R.string.task_options_delete_task_confirm:
            case R.string.task_options_delete_task_only:
            case R.string.task_options_delete_task_with_children:
                if (!TeampelTaskBridge.isOnline()) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_cant_do_operation_when_offline,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                    break;
                }
                // Only the "with children" choice sends 1; the confirm and "task only" choices
                // both send 0.
                boolean delChild = optResID == R.string.task_options_delete_task_with_children ? true
                                : false;
                m_operationHandler = TeampelTaskBridge.runTaskDeleteTask(m_prj.getProjectID(),
                        task.GetID(), (delChild ? 1 : 0), this);

                // The progress dialog stays up until onOperationResult dismisses it.
                m_process = new TeampelProgressDialog(getRealActivity(),
                        R.string.task_operation_delete_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
                m_process.show();
                break;
            case R.string.chat_quote_to_current_project:
                if (!TeampelTaskBridge.isOnline()) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_cant_do_operation_when_offline,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                    break;
                }
                // The project ID is passed as its decimal string, so project 42 becomes "42".
                TeampelTaskURLHandler.getInstance().QuotoTask(task, "session.projectchat",
                        Integer.valueOf(task.getPrjID()).toString());
                break;
            case R.string.chat_quote_to:
                if (!TeampelTaskBridge.isOnline()) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_cant_do_operation_when_offline,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                    break;
                }
                // The handler is kept in a field so it stays referenced after perform returns.
                mQuoteHandler = new TeampelTaskQuoteHandler(this, task);
                mQuoteHandler.perform();
                break;
            default:
                break;
        }
    }

    /**
     * Callback from the project list. It first closes every fake activity stacked above this one,
     * including the project list, and then copies the long-pressed task into the chosen project.
     * Returning true reports the selection as handled; a null project only closes the list.
     */
    @Override
    public boolean onProjectSelected(ProjectData project) {

        MainActivity.mInstance.finishFakeActivitiesAbove(this, true);
        if (project != null) {
            // Resolves the long-pressed task again, because the list may have reloaded while the
            // project list was open.
            TeampelTask task = GetCurrentLongClickItem(m_curLongClickItemType, m_curLongClickItemID);
            if (task != null) {
                TeampelTaskTree child = m_treeData.GetChildByTask(task);
                if (child != null) {
                    // The create permission checked here is for the selected target project.
                    if (!TeampelTaskBridge.curUserCanCreateTask(project.getProjectID())) {
                        m_alert = new TeampelAlertDialog(getRealActivity(),
                                R.string.task_pm_no_permission_do_operation,
                                GDialogIds.DIALOG_ID_TASK_ALERT);
                        m_alert.showDialog();
                    } else {
                        // The copy is created for the target project, and the property screen is
                        // opened with that project rather than this screen's project.
                        TeampelTask newtask = TeampelTaskBridge.CopyTaskForNewPrj(task.ToParams(),
                                project.getProjectID(), m_list.getResources().getString(
                                        R.string.task_copy_prefix_name));
                        TaskPropertyActivity ctrl = new TaskPropertyActivity(project, newtask,
                                null, null);

                        startFakeActivity(ctrl);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Callback from the folder selector; a null item means nothing was chosen. Online state and
     * move permission are checked again here because they may have changed while the selector was
     * open.
     */
    @Override
    public void onSelectFolderEnd(TeampelFolderSelector selector, TeampelFolderSelector.ITeampelFolderSelItem item) {
        if (item != null) {
            TeampelTask task = GetCurrentLongClickItem(m_curLongClickItemType, m_curLongClickItemID);
            if (task != null) {
                if (!TeampelTaskBridge.isOnline()) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_cant_do_operation_when_offline,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                } else if (!TeampelTaskBridge.curUserCanMoveTask(m_prj.getProjectID(),
                        task.ToParams())) {
                    m_alert = new TeampelAlertDialog(getRealActivity(),
                            R.string.task_pm_no_permission_do_operation,
                            GDialogIds.DIALOG_ID_TASK_ALERT);
                    m_alert.showDialog();
                } else {
                    // This cast relies on the selector having been started only with
                    // TaskFolderSelectItem items, as the move option does.
                    TaskFolderSelectItem folderItem = (TaskFolderSelectItem) item;
                    // Looks the folder up again by ID so that a folder deleted while the selector
                    // was open produces an alert instead of a move.
                    TeampelTaskFolder check = TeampelTaskBridge.GetFolderByID(m_prj.getProjectID(),
                            folderItem.GetFolder().getId());
                    if (check == null) {
                        m_alert = new TeampelAlertDialog(getRealActivity(),
                                R.string.task_error_group_notexist,
                                GDialogIds.DIALOG_ID_TASK_ALERT);
                        m_alert.showDialog();
                    } else {
                        TeampelTaskBridge.runTaskMoveTask(m_prj.getProjectID(),
                                task.ToParams(), folderItem.GetFolder().getId(), this);
                        m_process = new TeampelProgressDialog(getRealActivity(),
                                R.string.task_operation_move_task,
                                GDialogIds.DIALOG_ID_TASK_PROCESSING);
                        m_process.show();
                    }
                }
            }
        }
    }

    /**
     * Callback from the folder name dialog for the folder created from the drop menu. It checks
     * online state first and then rejects null, empty or all-whitespace names before the folder is
     * created.
     */
    @Override
    public void onTaskFolderNameSet(TeampelTaskFolder folder, String name) {
        if (!TeampelTaskBridge.isOnline()) {
            m_alert = new TeampelAlertDialog(getRealActivity(),
                    R.string.task_pm_cant_do_operation_when_offline,
                    GDialogIds.DIALOG_ID_TASK_ALERT);
            m_alert.showDialog();
        } else if (name == null || name.isEmpty() || TeampelTaskBridge.isStringAllWhiteSpace(name)) {
            m_alert = new TeampelAlertDialog(getRealActivity(),
                    R.string.task_pm_folder_name_cant_be_empty,
                    GDialogIds.DIALOG_ID_TASK_ALERT);
            m_alert.showDialog();
        } else {
            // The name is stored on the folder object itself before its parameters are taken, so
            // the create request carries the new name.
            folder.setName(name);
            m_operationHandler = TeampelTaskBridge.runTaskCreateFolder(m_prj.getProjectID(),
                    folder.ToParams(), null, this);
            m_process = new TeampelProgressDialog(getRealActivity(),
                    R.string.task_operation_create_folder,
                    GDialogIds.DIALOG_ID_TASK_PROCESSING);
            m_process.show();
        }
    }

    /**
     * Works on a clone set to 100 percent, so the request can send both the new state and the
     * unchanged original. 128 is passed as the last numeric argument.
     */
    public void onCompleteTask(TeampelTask task) {
        TeampelTask newTask = task.Clone();
        newTask.SetPercent(100);

        m_operationHandler = TeampelTaskBridge.runTaskModifyTask(newTask.ToParams(), null,
                task.ToParams(), 128, this);
        m_process = new TeampelProgressDialog(getRealActivity(),
                R.string.task_operation_modify_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
        m_process.show();
    }

    /**
     * The reminder dialog reports a changed choice through onReminderChanged.
     */
    public void onAlarmTask(TeampelTask task) {
        m_dlg = new TaskReminderDialogView(this, task, this);
        m_dlg.ShowDialog();
    }

    public void onReferenceTask(TeampelTask task) {
        startFakeActivity(new TaskReferenceActivity(m_prj, task, true));
    }

    public void onCommentTask(TeampelTask task) {
        startFakeActivity(new TaskCommentsActivity(m_prj, task));
    }

    public void onHistoryTask(TeampelTask task) {
        startFakeActivity(new TaskLogsActivity(m_prj, task));
    }

    /**
     * Toggles the favorite tag on a clone, so the task shown stays unchanged until the list
     * reloads, and then sends the new tag set.
     */
    public void OnFavTask(TeampelTask task) {
        if (!TeampelTaskBridge.isOnline()) {
            m_alert = new TeampelAlertDialog(getRealActivity(),
                    R.string.task_pm_cant_do_operation_when_offline,
                    GDialogIds.DIALOG_ID_TASK_ALERT);
            m_alert.showDialog();
        } else {
            TeampelTask newTask = task.Clone();
            TeampelTaskUtility.ToggleTaskFavorite(newTask);
            m_operationHandler = TeampelTaskBridge.runTaskUpdateTaskTags(newTask.ToParams(), this);
            m_process = new TeampelProgressDialog(getRealActivity(),
                    R.string.task_operation_modify_tasktags, GDialogIds.DIALOG_ID_TASK_PROCESSING);
            m_process.show();
        }
    }

    public void OnTagsTask(TeampelTask task) {
        startFakeActivity(new TaskTagListActivity(task));
    }

    /**
     * Does nothing when the chosen reminder index equals the current one. Otherwise the index is
     * turned into a reminder value and a base/end setting through TeampelTask's static helpers
     * before the update is sent.
     */
    @Override
    public void onReminderChanged(TeampelTask task, int newReminderIndex) {
        if (task.GetReminderIndex() != newReminderIndex) {
            if (!TeampelTaskBridge.isOnline()) {
                m_alert = new TeampelAlertDialog(getRealActivity(),
                        R.string.task_pm_cant_do_operation_when_offline,
                        GDialogIds.DIALOG_ID_TASK_ALERT);
                m_alert.showDialog();
            } else {
                m_operationHandler = TeampelTaskBridge.runTaskUpdateTaskReminder(task.ToParams(),
                        TeampelTask.indexToReminderValue(newReminderIndex),
                        TeampelTask.indexToReminderBaseEnd(newReminderIndex), this);
                m_process = new TeampelProgressDialog(getRealActivity(),
                        R.string.task_operation_modify_task,
                        GDialogIds.DIALOG_ID_TASK_PROCESSING);
                m_process.show();
            }
        }
    }

    /**
     * Rows are the tasks of m_tasks plus, when a task is expanded, one action row right below it.
     * For example, with 3 tasks and task 1 expanded, getCount is 4: positions 0 and 1 are tasks 0
     * and 1, position 2 is the action row, and position 3 is task 2.
     */
    protected class TaskListAdapter extends BaseAdapter {

        public TaskListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            if (m_tasks == null || m_tasks.size() == 0)
                return 0;

            if (m_curExpandItem == -1)
                return m_tasks.size();
            else
                return m_tasks.size() + 1;
        }

        /**
         * Rows are not backed by separate objects, so the position itself is returned as both item
         * and ID.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types keep the list from handing an action row to getView as convertView for a
         * task row. That separation is what makes the TeampelTaskCellView cast of convertView
         * below valid.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (m_curExpandItem != -1 && position == m_curExpandItem + 1) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Builds either the action row or a task row. The action row is inflated anew on every
         * call and ignores convertView, while task rows reuse convertView when one is given.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) m_list.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View vw = null;

            // the action row sits directly below the expanded task
            if (m_curExpandItem != -1
                    && (m_curExpandItem == -1 || position == m_curExpandItem + 1)) {
                TeampelTask task = m_tasks.get(m_curExpandItem);
                ArrayList<Integer> tags = task.getTaskTags();
                boolean fav = TeampelTaskUtility.HasTagFav(tags);
                vw = inflater.inflate(R.layout.task_list_item_action, null);

                ImageButton btn = (ImageButton) vw.findViewById(R.id.task_action_btn_fav);
                // Each action is a pair of tags, the icon first and its label next: 0/1 favorite,
                // 4/5 comment, 6/7 history and 8/9 tags. TaskActionClickListener maps each pair to
                // one action, and TaskActionTouchListener finds the partner view by its tag.
                btn.setTag(Integer.valueOf(0));
                // The favorite icon shows the opposite action: unfavorite when the task already
                // carries the favorite tag.
                if (fav)
                    btn.setImageResource(R.drawable.task_action_tounfav_button);
                else
                    btn.setImageResource(R.drawable.task_action_tofav_button);
                btn.setOnClickListener(new TaskActionClickListener());
                btn.setOnTouchListener(new TaskActionTouchListener());

                TextView text = (Button) vw.findViewById(R.id.task_action_text_fav);
                text.setText(m_list.getResources().getString(R.string.task_action_fav));
                text.setTag(Integer.valueOf(1));
                text.setOnClickListener(new TaskActionClickListener());
                text.setOnTouchListener(new TaskActionTouchListener());

                btn = (ImageButton) vw.findViewById(R.id.task_action_btn_comment);
                btn.setTag(Integer.valueOf(4));
                btn.setOnClickListener(new TaskActionClickListener());
                btn.setOnTouchListener(new TaskActionTouchListener());
                text = (TextView) vw.findViewById(R.id.task_action_text_comment);
                text.setText(m_list.getResources().getString(R.string.task_action_comment));
                text.setTag(Integer.valueOf(5));
                text.setOnClickListener(new TaskActionClickListener());
                text.setOnTouchListener(new TaskActionTouchListener());

                btn = (ImageButton) vw.findViewById(R.id.task_action_btn_history);
                btn.setTag(Integer.valueOf(6));
                btn.setOnClickListener(new TaskActionClickListener());
                btn.setOnTouchListener(new TaskActionTouchListener());
                text = (TextView) vw.findViewById(R.id.task_action_text_history);
                text.setText(m_list.getResources().getString(R.string.task_action_history));
                text.setTag(Integer.valueOf(7));
                text.setOnClickListener(new TaskActionClickListener());
                text.setOnTouchListener(new TaskActionTouchListener());

                btn = (ImageButton) vw.findViewById(R.id.task_action_btn_tags);
                btn.setTag(Integer.valueOf(8));
                btn.setOnClickListener(new TaskActionClickListener());
                btn.setOnTouchListener(new TaskActionTouchListener());
                text = (TextView) vw.findViewById(R.id.task_action_text_tags);
                text.setText(m_list.getResources().getString(R.string.task_action_tags));
                text.setTag(Integer.valueOf(9));
                text.setOnClickListener(new TaskActionClickListener());
                text.setOnTouchListener(new TaskActionTouchListener());

                // The action row is tagged with its list position so GetChildByPosition can find
                // it. Task rows are tagged with their task index, so a task row below the action
                // row carries its position minus one; its tag can therefore equal the action row's
                // tag.
                vw.setTag(m_curExpandItem + 1);
            } else {
                // Task rows below the action row are shifted up by one. With task 1 expanded,
                // position 3 maps to m_tasks index 2.
                int realPos = position;
                if (m_curExpandItem != -1 && position > m_curExpandItem + 1) {
                    realPos = position - 1;
                }

                TeampelTask task = m_tasks.get(realPos);
                assert (task != null);
                // Looks up the task's tree node to learn whether it has subtasks. This relies on
                // every task in m_tasks having a node in m_treeData, which UpdateTaskData ensures.
                TeampelTaskTree child = m_treeData.GetChildByID(task.GetID());
                boolean hasChild = child.NumChildren() != 0;

                TeampelTaskCellView cellView = (TeampelTaskCellView) convertView;
                if (null == cellView) {
                    cellView = (TeampelTaskCellView) inflater.inflate(R.layout.task_list_item,
                            null);
                    cellView.requestLayout();
                }
                // The second argument is true only for the row of the expanded task itself.
                cellView.SetTask(task, (m_curExpandItem != -1 && position == m_curExpandItem),
                        hasChild);
                ImageButton detail;
                detail = (ImageButton) cellView.findViewById(R.id.task_detail);
                // The detail button carries the task index, which TaskDetailToggleClickListener
                // uses as the new m_curExpandItem.
                detail.setOnClickListener(new TaskDetailToggleClickListener());
                detail.setTag(Integer.valueOf(realPos));

                cellView.setTag(Integer.valueOf(realPos));

                vw = cellView;
            }
            return vw;
        }
    }

    /**
     * Posted to run after the list has laid out. If the action row ends below the list's bottom,
     * it scrolls so the row sits flush with the bottom edge. For example, with a list height of
     * 800 and a row height of 120, the row's top is placed at 680.
     */
    protected class TaskActionBarEnsureVisible implements Runnable {
        @Override
        public void run() {
            if (m_curExpandItem == -1)
                return;

            View actionBar = GetChildByPosition(m_curExpandItem + 1);
            if (actionBar != null && m_list.getBottom() < actionBar.getBottom()) {
                m_list.setSelectionFromTop(m_curExpandItem + 1, m_list.getHeight()
                        - actionBar.getHeight());
            }
        }
    }

    /**
     * Runs the action for the tag of the tapped icon or label, always against the currently
     * expanded task; it does nothing when no task is expanded.
     */
    protected class TaskActionClickListener extends OnOneClickListener {
        @Override
        public void onOneClick(View v) {
            if (m_curExpandItem == -1)
                return;

            int id = (Integer) v.getTag();

            TeampelTask task = m_tasks.get(m_curExpandItem);
            if (id == 0 || id == 1) {
                OnFavTask(task);
            } else if (id == 2 || id == 3) {
                onReferenceTask(task);
            } else if (id == 4 || id == 5) {
                onCommentTask(task);
            } else if (id == 6 || id == 7) {
                onHistoryTask(task);
            } else if (id == 8 || id == 9) {
                OnTagsTask(task);
            }
        }
    }

    /**
     * Opens the property screen for a tapped task row. A tap on the action row maps to -1 and is
     * ignored.
     */
    protected class TaskItemClickListener extends OnOneItemClickListenter {
        @Override
        public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
            int index = ItemPositionToTaskIndex(position);
            if (index == -1)
                return;

            TeampelTask task = m_tasks.get(index);
            if (task != null) {
                TeampelTaskTree child = m_treeData.GetChildByTask(task);
                if (child != null) {
                    startFakeActivity(new TaskPropertyActivity(m_prj, task, false));
                }
            }
        }
    }

    /**
     * Records the pressed task as type 0 and its ID, then offers the options that fit it. "View
     * children" is shown only when the task has subtasks, "move" only for top-level tasks (parent
     * ID 0), and "delete" only with delete permission. Returning true consumes the press so the
     * item click does not fire as well.
     */
    private class TaskItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            int index = ItemPositionToTaskIndex(position);
            if (index == -1)
                return false;

            TeampelTask task = m_tasks.get(index);
            if (task != null) {
                TeampelTaskTree child = m_treeData.GetChildByTask(task);
                if (child != null) {
                    m_curLongClickItemType = 0;
                    m_curLongClickItemID = task.GetID();

                    ArrayList<Integer> options = new ArrayList<Integer>();
                    if (child.NumChildren() > 0)
                        options.add(Integer.valueOf(R.string.task_option_view_child_task));
                    options.add(Integer.valueOf(R.string.task_option_copyto_newtask));
                    options.add(Integer.valueOf(R.string.task_option_copyto_newprj));
                    if (task.getParentTaskID() == 0)
                        options.add(Integer.valueOf(R.string.task_option_move_task));
                    options.add(Integer.valueOf(R.string.task_option_create_childtask));
                    options.add(Integer.valueOf(R.string.task_option_select_childtask));
                    if (TeampelTaskBridge.curUserCanDeleteTask(m_prj.getProjectID(), task.ToParams())) {
                        options.add(Integer.valueOf(R.string.task_option_delete_task_entry));
                    }
                    options.add(Integer.valueOf(R.string.chat_quote_to_current_project));
                    options.add(Integer.valueOf(R.string.chat_quote_to));
                    m_dlg = new TaskMoreOptionDialogView(TaskListViewActivity.this, child, TaskListViewActivity.this, R.string.task_options_title, options, GDialogIds.DIALOG_ID_TASK_MORE_OPTION);
                    m_dlg.ShowDialog();

                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Mirrors the pressed state of an icon onto its label, or of a label onto its icon, so the
     * pair highlights together. It returns false so the view's own touch handling and its click
     * listener still run.
     */
    protected class TaskActionTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            View slibling;
            int thisTag = (Integer) v.getTag();
            Utility.OutputError("item tag " + thisTag + " got motion event " + event.getAction());
            // icons carry even tags, their labels the following odd tag
            if (thisTag % 2 == 0) {
                slibling = getSlibingByTag(v, thisTag + 1);
            } else {
                slibling = getSlibingByTag(v, thisTag - 1);
            }

            if (!slibling.isPressed() && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                slibling.setPressed(true);
            }
            if (slibling.isPressed() && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
                slibling.setPressed(false);
            }

            return false;
        }

        /**
         * Searches only the direct children of the view's parent and returns the first one whose
         * tag equals tgt, or null when none does.
         */
        private View getSlibingByTag(View v, int tgt) {
            ViewGroup parent = (ViewGroup) v.getParent();
            for (int i = 0; i < parent.getChildCount(); ++i) {
                View t = parent.getChildAt(i);
                if ((Integer) t.getTag() == tgt) {
                    return t;
                }
            }

            return null;
        }
    }

    /**
     * Toggles the expanded task: with nothing expanded it expands this one, tapping the expanded
     * task collapses it, and tapping another task moves the expansion there. After the refresh, it
     * tries to keep the new action row in view.
     */
    protected class TaskDetailToggleClickListener extends OnOneClickListener {
        @Override
        public void onOneClick(View v) {
            int index = (Integer) v.getTag();
            if (m_curExpandItem == -1)
                m_curExpandItem = index;
            else if (index == m_curExpandItem) {
                m_curExpandItem = -1;
            } else {
                m_curExpandItem = index;
            }

            ((TaskListAdapter) m_list.getAdapter()).notifyDataSetChanged();

            if (m_curExpandItem == -1)
                return;
            ViewGroup parent = (ViewGroup) v.getParent();
            // The lookup can hit a task row whose tag equals the action row's position, or nothing
            // at all if the row is not laid out yet; both cases count as not found.
            View actionBar = GetChildByPosition(m_curExpandItem + 1);
            if (actionBar instanceof TeampelTaskCellView)
                actionBar = null;
            if (actionBar == null) {
                // When the action row is not laid out yet and the detail button's parent ends less
                // than 20 pixels above the list's bottom, the list first scrolls to leave a 20
                // pixel strip for the action row. The posted runnable then finishes the adjustment
                // after layout.
                int minVisibleHeight = 20;
                if (m_list.getBottom() - parent.getBottom() < minVisibleHeight) {
                    m_list.setSelectionFromTop(m_curExpandItem + 1, m_list.getHeight()
                            - minVisibleHeight);
                }

                m_list.post(new TaskActionBarEnsureVisible());
            } else if (m_list.getBottom() < actionBar.getBottom()) {
                m_list.post(new TaskActionBarEnsureVisible());
            }
        }
    }

    // maps a list row to a task index; the action row below the expanded task yields -1
    public int ItemPositionToTaskIndex(int position) {
        if (m_curExpandItem == -1 || position < m_curExpandItem + 1) {
            return position;
        }
        if (position > m_curExpandItem + 1) {
            return position - 1;
        }
        return -1;
    }

    /**
     * Only looks at row views currently attached to the list, which are the visible ones, and
     * matches on their Integer tag. It returns null for rows scrolled out of view.
     */
    public View GetChildByPosition(int position) {
        for (int i = 0; i < m_list.getChildCount(); ++i) {
            View thisView = m_list.getChildAt(i);
            if ((Integer) thisView.getTag() == position) {
                return thisView;
            }
        }

        return null;
    }

    /**
     * Returns false, so dialogs are not updated before they are shown again.
     */
    @Override
    public boolean onPrepareDialog(int id, Dialog dlg, Bundle args) {
        return false;
    }

    /**
     * Rebuilds a dialog from whichever helper field owns its ID. The reminder, open-option,
     * more-option and folder-name dialogs all share m_dlg. It returns null when that field has
     * been cleared, for example by onPause.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dlg = null;

        switch (id) {
            case GDialogIds.DIALOG_ID_TASK_REMINDER:
            case GDialogIds.DIALOG_ID_TASK_OPEN_OPTION:
            case GDialogIds.DIALOG_ID_TASK_MORE_OPTION:
            case GDialogIds.DIALOG_ID_TASK_FOLDER_NAME:
                if (m_dlg != null)
                    dlg = m_dlg.GetDialog(this.getView().getContext());
                break;
            case GDialogIds.DIALOG_ID_TASK_MORE_OPTION2:
                if (m_dlg2 != null)
                    dlg = m_dlg2.GetDialog(this.getView().getContext());
                break;
            case GDialogIds.DIALOG_ID_TASK_PROCESSING:
                if (m_process != null)
                    dlg = m_process.onCreateDialog(id, args);
                break;
            case GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE:
            case GDialogIds.DIALOG_ID_TASK_ALERT:
            case GDialogIds.DIALOG_ID_TASK_CONFIRM_OVERWRITE:
            case GDialogIds.DIALOG_ID_TASK_CONFIRM_DELETE:
                if (m_alert != null)
                    dlg = m_alert.onCreateDialog(id, args);
                break;
        }

        return dlg;
    }

}
