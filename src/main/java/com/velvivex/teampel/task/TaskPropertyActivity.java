/*
 * Shows one task of a project as a list of property rows that can be viewed, edited, created,
 * deleted or marked as favorite, and sends the result through TeampelTaskBridge. The current mode
 * picks one of four static field arrays; the list adapter maps each position to a TaskListField, a
 * view type and a layout, and updateViewByField binds each row from GetCurTask(). Row clicks go to
 * onClickField, which opens a dialog view, a sub-page or toggles a value; the dialog callbacks
 * write the chosen value into GetCurTask() and rebind that row. SaveTask and DeleteTask run as
 * multi-step flows that keep their progress in m_saveOption and m_deleteOption and are re-entered
 * from the alert and log callbacks. Bridge results arrive in onOperationResult, and change notices
 * for the same task arrive in onDataNotify, which sets the flags SaveTask checks.
 */
package com.velvivex.teampel.task;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectMemberData;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Screen controller for a single task's properties, hosted as a fake activity; it is the listener
 * for every dialog view and user picker it opens, so each callback below returns control here and
 * usually ends in a row rebind or a new pass through SaveTask or DeleteTask.
 */
public class TaskPropertyActivity extends TeampelFakeActivity implements TeampelTaskBridge.IDataNotifyHandler,
        TeampelTaskBridge.IOperationResultHandler,
        TaskReminderDialogView.onTaskReminderChangeListener,
        TaskPriorityDialogView.onTaskPriorityChangeListener,
        TaskDateSelectDialogView.onTaskDateChangeListener,
        TaskTimeSelectDialogView.onTaskTimeChangeListener,
        TaskUserListActivity.TaskUserSelectListener,
        TaskPercentDialogView.onTaskPercentChangeListener,
        TeampelAlertDialog.OnAlertBtnClickListener,
        TeampelAlertDialog.OnAlertCancelListener,
        TaskLogInputDialogView.TaskLogChangeListener,
        TaskOptionDialogView.onTaskOptionListener,
        TaskWorkloadDialogView.onTaskWorkloadChangeListener {
    /**
     * Row view types returned by GetFieldViewType and the adapter; the values 0 to 8 must stay
     * dense and below GetCurViewTypeCount(), because ListView uses them as indexes into its
     * recycling pools.
     */
    static final int VIEW_TYPE_SEPARATOR = 0;
    static final int VIEW_TYPE_DELETE = 1;
    static final int VIEW_TYPE_SIMPLE = 2;
    static final int VIEW_TYPE_SIMPLE_INDICATOR = 3;
    static final int VIEW_TYPE_TEXT_VIEW = 4;
    static final int VIEW_TYPE_DATE_TIME = 5;
    static final int VIEW_TYPE_SWITCH = 6;
    static final int VIEW_TYPE_NUMBER = 7;
    static final int VIEW_TYPE_FAVORITE = 8;

    /**
     * Screen modes; GetCurMode derives one from m_creating, m_inEditMode and m_canDelete, and
     * GetCurFieldDef picks the matching field array.
     */
    enum TaskOpMode {
        task_op_view,
        task_op_view_and_delete,
        task_op_edit,
        task_op_new
    };

    /**
     * One entry per kind of row. The entries ending in _pm are heading rows that only show a
     * label, placed before the row holding the value, for example task_field_subject_pm before
     * task_field_subject.
     */
    enum TaskListField {
        task_field_separator,
        task_field_number,
        task_field_project,
        task_field_subject_pm,
        task_field_subject,
        task_field_desc_pm,
        task_field_desc,
        task_field_executer,
        task_field_attendees,
        task_field_percent,
        task_field_starttime_pm,
        task_field_starttime,
        task_field_endtime_pm,
        task_field_endtime,
        task_field_reminder,
        task_field_priority,
        task_field_milestone,
        task_field_workload,
        task_field_delete,
        task_field_reference,
        task_field_dependents,
        task_field_favorite,
        task_field_tags,
        task_field_history,
        task_field_comment,
        task_field_reminderbymail
    };

    /**
     * Rows for read-only viewing without delete rights; the adapter index equals the array index,
     * so reordering these entries reorders the screen and the position handed to
     * TaskFieldClickListener.
     */
    static TaskListField viewModeDef[] = {
            TaskListField.task_field_separator,
            TaskListField.task_field_number,
            TaskListField.task_field_project,
            TaskListField.task_field_separator,
            TaskListField.task_field_subject_pm,
            TaskListField.task_field_subject,
            TaskListField.task_field_desc_pm,
            TaskListField.task_field_desc,
            TaskListField.task_field_executer,
            TaskListField.task_field_attendees,
            TaskListField.task_field_percent,
            TaskListField.task_field_separator,
            TaskListField.task_field_starttime_pm,
            TaskListField.task_field_starttime,
            TaskListField.task_field_endtime_pm,
            TaskListField.task_field_endtime,
            TaskListField.task_field_reminder,
            TaskListField.task_field_reminderbymail,
            TaskListField.task_field_priority,
            TaskListField.task_field_milestone,
            TaskListField.task_field_workload,
            TaskListField.task_field_dependents,
            TaskListField.task_field_reference,
            TaskListField.task_field_separator,
            TaskListField.task_field_history,
            TaskListField.task_field_comment,
            TaskListField.task_field_tags,
            TaskListField.task_field_favorite,
    };

    /**
     * Same rows as viewModeDef with a delete row appended at the end, used when the current user
     * may delete the task.
     */
    static TaskListField viewAndDeleteModeDef[] = {
            TaskListField.task_field_separator,
            TaskListField.task_field_number,
            TaskListField.task_field_project,
            TaskListField.task_field_separator,
            TaskListField.task_field_subject_pm,
            TaskListField.task_field_subject,
            TaskListField.task_field_desc_pm,
            TaskListField.task_field_desc,
            TaskListField.task_field_executer,
            TaskListField.task_field_attendees,
            TaskListField.task_field_percent,
            TaskListField.task_field_separator,
            TaskListField.task_field_starttime_pm,
            TaskListField.task_field_starttime,
            TaskListField.task_field_endtime_pm,
            TaskListField.task_field_endtime,
            TaskListField.task_field_reminder,
            TaskListField.task_field_reminderbymail,
            TaskListField.task_field_priority,
            TaskListField.task_field_milestone,
            TaskListField.task_field_workload,
            TaskListField.task_field_dependents,
            TaskListField.task_field_reference,
            TaskListField.task_field_separator,
            TaskListField.task_field_history,
            TaskListField.task_field_comment,
            TaskListField.task_field_tags,
            TaskListField.task_field_favorite,
            TaskListField.task_field_delete,
    };

    /**
     * Rows while editing an existing task; the entries match viewAndDeleteModeDef, delete row
     * included.
     */
    static TaskListField editModeDef[] = {
            TaskListField.task_field_separator,
            TaskListField.task_field_number,
            TaskListField.task_field_project,
            TaskListField.task_field_separator,
            TaskListField.task_field_subject_pm,
            TaskListField.task_field_subject,
            TaskListField.task_field_desc_pm,
            TaskListField.task_field_desc,
            TaskListField.task_field_executer,
            TaskListField.task_field_attendees,
            TaskListField.task_field_percent,
            TaskListField.task_field_separator,
            TaskListField.task_field_starttime_pm,
            TaskListField.task_field_starttime,
            TaskListField.task_field_endtime_pm,
            TaskListField.task_field_endtime,
            TaskListField.task_field_reminder,
            TaskListField.task_field_reminderbymail,
            TaskListField.task_field_priority,
            TaskListField.task_field_milestone,
            TaskListField.task_field_workload,
            TaskListField.task_field_dependents,
            TaskListField.task_field_reference,
            TaskListField.task_field_separator,
            TaskListField.task_field_history,
            TaskListField.task_field_comment,
            TaskListField.task_field_tags,
            TaskListField.task_field_favorite,
            TaskListField.task_field_delete,
    };

    /**
     * Rows while creating a task: no task number row, and nothing from history onward, so
     * comments, tags, favorite and delete are not offered before the task exists.
     */
    static TaskListField newModeDef[] = {
            TaskListField.task_field_separator,
            TaskListField.task_field_project,
            TaskListField.task_field_separator,
            TaskListField.task_field_subject_pm,
            TaskListField.task_field_subject,
            TaskListField.task_field_desc_pm,
            TaskListField.task_field_desc,
            TaskListField.task_field_executer,
            TaskListField.task_field_attendees,
            TaskListField.task_field_percent,
            TaskListField.task_field_separator,
            TaskListField.task_field_starttime_pm,
            TaskListField.task_field_starttime,
            TaskListField.task_field_endtime_pm,
            TaskListField.task_field_endtime,
            TaskListField.task_field_reminder,
            TaskListField.task_field_reminderbymail,
            TaskListField.task_field_priority,
            TaskListField.task_field_milestone,
            TaskListField.task_field_workload,
            TaskListField.task_field_dependents,
            TaskListField.task_field_reference,
    };

    /**
     * Must equal the number of distinct VIEW_TYPE_ constants (0 through 8, so 9); ListView
     * requires every getItemViewType result to be lower than this count.
     */
    private int GetCurViewTypeCount() {
        return 9;
    }

    /**
     * Maps a field to its row view type by a chain of equality checks; the final else catches
     * every field not listed, so number, project, the heading rows, percent, dependents and
     * reference all become VIEW_TYPE_SIMPLE, and the initial value is always overwritten.
     */
    private int GetFieldViewType(TaskListField field) {
        int viewType = VIEW_TYPE_SIMPLE_INDICATOR;
        if (field == TaskListField.task_field_separator) {
            viewType = VIEW_TYPE_SEPARATOR;
        } else if (field == TaskListField.task_field_delete) {
            viewType = VIEW_TYPE_DELETE;
        } else if (field == TaskListField.task_field_executer ||
                field == TaskListField.task_field_attendees ||
                field == TaskListField.task_field_priority ||
                field == TaskListField.task_field_reminder) {
            viewType = VIEW_TYPE_SIMPLE_INDICATOR;
        } else if (field == TaskListField.task_field_subject ||
                field == TaskListField.task_field_desc) {
            viewType = VIEW_TYPE_TEXT_VIEW;
        } else if (field == TaskListField.task_field_starttime ||
                field == TaskListField.task_field_endtime) {
            viewType = VIEW_TYPE_DATE_TIME;
        } else if (field == TaskListField.task_field_milestone ||
                field == TaskListField.task_field_reminderbymail) {
            viewType = VIEW_TYPE_SWITCH;
        } else if (field == TaskListField.task_field_workload) {
            viewType = VIEW_TYPE_NUMBER;
        } else if (field == TaskListField.task_field_tags ||
                field == TaskListField.task_field_comment ||
                field == TaskListField.task_field_history) {
            // these items open another page, so they show an indicator
            viewType = VIEW_TYPE_SIMPLE_INDICATOR;
        } else if (field == TaskListField.task_field_favorite) {
            viewType = VIEW_TYPE_FAVORITE;
        } else {
            viewType = VIEW_TYPE_SIMPLE;
        }
        return viewType;
    }

    /**
     * Maps a view type to its row layout; VIEW_TYPE_NUMBER reuses the simple layout, and an
     * unknown type leaves id at 0.
     */
    private int GetFieldTemplateID(int viewType) {
        int id = 0;

        if (viewType == VIEW_TYPE_SEPARATOR)
            id = R.layout.task_property_item_separator;
        else if (viewType == VIEW_TYPE_DELETE)
            id = R.layout.task_property_item_delete;
        else if (viewType == VIEW_TYPE_SIMPLE_INDICATOR)
            id = R.layout.task_property_item_simple_indicator;
        else if (viewType == VIEW_TYPE_SIMPLE)
            id = R.layout.task_property_item_simple;
        else if (viewType == VIEW_TYPE_TEXT_VIEW)
            id = R.layout.task_property_item_textview;
        else if (viewType == VIEW_TYPE_DATE_TIME)
            id = R.layout.task_property_item_datetime;
        else if (viewType == VIEW_TYPE_SWITCH)
            id = R.layout.task_property_item_switch;
        else if (viewType == VIEW_TYPE_FAVORITE)
            id = R.layout.task_property_item_favorite;
        else if (viewType == VIEW_TYPE_NUMBER)
            id = R.layout.task_property_item_simple;

        return id;
    }

    /**
     * Returns the task object this screen was opened with, which stays unmodified while editing an
     * existing task.
     */
    public TeampelTask GetOriginalTask() {
        return m_task;
    }
    /**
     * Edits go to m_taskNew only when editing an existing task, so m_task keeps the original
     * values for the modifyFields diff; while creating, the passed-in task is edited directly, and
     * in view modes the original is shown.
     */
    private TeampelTask GetCurTask() {
        return (m_inEditMode && !m_creating)? m_taskNew : m_task;
    }
    /**
     * Creation takes precedence over editing, and editing over the delete-enabled view; for
     * example m_creating false, m_inEditMode true and m_canDelete true gives task_op_edit.
     */
    private TaskOpMode GetCurMode() {
        return m_creating? TaskOpMode.task_op_new :
                m_inEditMode? TaskOpMode.task_op_edit :
                        m_canDelete? TaskOpMode.task_op_view_and_delete : TaskOpMode.task_op_view;
    }
    /**
     * The adapter, the click listener and getCount all call this on every use, so switching mode
     * changes the row set on the next notifyDataSetChanged without rebuilding the adapter.
     */
    private TaskListField[] GetCurFieldDef() {
        TaskOpMode mode = GetCurMode();
        return mode == TaskOpMode.task_op_view ? viewModeDef :
                mode == TaskOpMode.task_op_view_and_delete ? viewAndDeleteModeDef :
                        mode == TaskOpMode.task_op_edit ? editModeDef : newModeDef;
    }

    /**
     * Handle from registerProjectTaskDataNotify; nonzero means registered, and onDestroy zeroes it
     * after unregistering.
     */
    private long m_taskNotifyHandler;
    /**
     * Handle of the bridge operation last started; onOperationResult resets it to 0.
     */
    private long m_operationHandler;
    private TeampelTaskFolder m_parentfolder;
    private TeampelTask m_parenttask;
    /**
     * The task as loaded; the original values are compared with m_taskNew on save and passed to
     * the bridge as the previous state.
     */
    private TeampelTask m_task;
    /**
     * Editable copy made by SwitchTo when entering edit mode on an existing task; stays null while
     * creating or viewing.
     */
    private TeampelTask m_taskNew;
    private ProjectData m_prj;
    private boolean m_creating;
    private boolean m_inEditMode;
    private boolean m_canDelete;
    /**
     * Set by onDataNotify when another change to this task arrives; SaveTask then asks before
     * overwriting.
     */
    private boolean m_modifyByOthers;
    /**
     * Set by onDataNotify when this task is reported deleted; SaveTask then refuses to save.
     */
    private boolean m_deleteByOthers;
    /**
     * Set when the subject or description page is opened so onResume rebinds that row with the
     * text written there.
     */
    private boolean m_needRefreshSubject;
    private boolean m_needRefreshDesc;
    private TeampelProgressDialog m_process;
    /**
     * Clone of m_task with the favorite tag toggled, kept until the tag update result arrives so
     * its tags can be copied into m_task.
     */
    private TeampelTask m_taskTemp;
    private ListView m_list;
    private TeampelAlertDialog m_alert;
    /**
     * The dialog view currently shown; onCreateDialog asks it for the Dialog, and each callback
     * clears it once the dialog is done.
     */
    private TaskDialogView m_dlg;

    /**
     * Progress of a SaveTask run across its confirm and log dialogs; null means no save is in
     * progress.
     */
    private TaskSaveOption m_saveOption;
    /**
     * Progress of a DeleteTask run across its confirm dialog; null means no delete is pending.
     */
    private TaskDeleteOption m_deleteOption;

    /**
     * State carried between SaveTask passes: resultOverWrite records the user's consent to
     * overwrite another user's change, hasTaskLog records that the log prompt was answered, and
     * m_taskLog holds the message, left null when the answer was empty.
     */
    public class TaskSaveOption {
        public boolean resultOverWrite;
        public boolean hasTaskLog;
        public String m_taskLog;

        TaskSaveOption() {
            resultOverWrite = false;
            hasTaskLog = false;
            m_taskLog = null;
        }
    }

    /**
     * confirmDelete is set by onClickOKBtn before DeleteTask is called a second time, which then
     * performs the delete.
     */
    public class TaskDeleteOption {
        public boolean confirmDelete;

        TaskDeleteOption() {
            confirmDelete = false;
        }
    }

    /**
     * Opens an existing task for viewing or, with inEditMode, for editing; the delete right is
     * asked from the bridge once here and fixes whether the delete row appears in view mode.
     */
    public TaskPropertyActivity(ProjectData prj, TeampelTask task, boolean inEditMode) {
        m_prj = prj;
        m_task = task;
        m_parenttask = null;
        m_parentfolder = null;
        m_creating = false;
        m_inEditMode = inEditMode;
        m_canDelete = TeampelTaskBridge.curUserCanDeleteTask(prj.getProjectID(), task.ToParams());
    }
    /**
     * Opens the screen for a new task; edit mode is forced on and delete is off, so GetCurMode
     * returns task_op_new and newModeDef is shown.
     */
    public TaskPropertyActivity(ProjectData prj, TeampelTask task, TeampelTask parenttask, TeampelTaskFolder parentFolder) {
        m_prj = prj;
        m_task = task;
        m_parenttask = parenttask;
        m_parentfolder = parentFolder;
        m_creating = true;
        m_inEditMode = true;
        m_canDelete = false;
    }

    /**
     * Focus is blocked for row descendants so a tap on a row reaches the ListView item click
     * listener instead of a child widget; buttons that need their own clicks get explicit
     * listeners in updateViewByField. The notify registration uses m_task.GetID(), which is the
     * same task id that onDataNotify filters on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_property);
        m_list = (ListView)findViewById(R.id.task_propertys);

        m_list.setOnItemClickListener(new TaskFieldClickListener());
        m_list.setAdapter(new TaskPropertyAdapter());
        m_list.setFocusable(false);
        m_list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        enableTitleBar();
        if (m_creating) {
            setTitle(getResources().getString(R.string.task_new_task_title));
        } else {
            setTitle(m_task.GetName());
        }
        showBackButton();
        SwitchTo(GetCurMode());

        // The map data request here is paired with UnRequestTaskMapData in onDestroy for the same
        // project id.
        TeampelTaskBridge.RequestTaskMapData(m_prj.getProjectID());
        m_taskNotifyHandler = TeampelTaskBridge.registerProjectTaskDataNotify(m_prj.getProjectID(), m_task.GetID(), this);
    }

    /**
     * Undoes both onCreate registrations; the handle is zeroed so a second destroy does not
     * unregister twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TeampelTaskBridge.UnRequestTaskMapData(m_prj.getProjectID());
        if (m_taskNotifyHandler != 0) {
            TeampelTaskBridge.unRegisterDataNotify(m_taskNotifyHandler);
            m_taskNotifyHandler = 0;
        }
    }

    /**
     * Runs when returning from the text pages opened by onClickField; those pages wrote into
     * GetCurTask() directly, so the visible subject or description row is rebound here, and the
     * full notify rebinds rows changed by other sub-pages such as executer, attendees, dependents
     * and references.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (m_needRefreshSubject) {
            m_needRefreshSubject = false;
            updateViewByField(getItemViewByField(TaskListField.task_field_subject), TaskListField.task_field_subject);
        }
        if (m_needRefreshDesc) {
            m_needRefreshDesc = false;
            updateViewByField(getItemViewByField(TaskListField.task_field_desc), TaskListField.task_field_desc);
        }
        if (m_list != null)
            ((BaseAdapter) m_list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Every dialog is dismissed and its reference dropped, so onCreateDialog returns null for it
     * afterwards instead of rebuilding a dialog for a paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (m_dlg != null) {
            m_dlg.DismissDialog();
            m_dlg = null;
        }
        if (m_process != null) {
            m_process.dismiss();
            m_process = null;
        }
        if (m_alert != null) {
            m_alert.dismissDialog();
            m_alert = null;
        }
    }

    /**
     * Id given to the edit button so ShowTaskSaveButton can find the same title bar button and
     * turn it into the save button instead of adding a second one.
     */
    final int BTN_MODIFY_ID = 1000;
    private class TaskRightBtnModifyClickListener extends OnOneClickListener {
        @Override
        public void onOneClick(View v) {
            SwitchTo(TaskOpMode.task_op_edit);
        }
    }
    private class TaskRightBtnSaveClickListener extends OnOneClickListener {
        @Override
        public void onOneClick(View v) {
            SaveTask();
        }
    }

    /**
     * Adds the title bar button that switches to edit mode; it carries BTN_MODIFY_ID for later
     * reuse.
     */
    private void ShowEditButton() {
        Button btn = (Button)getLayoutInflater().inflate(R.layout.save_button, null);
        btn.setId(BTN_MODIFY_ID);
        btn.setText(m_list.getResources().getString(R.string.task_property_rightbtn_modify));
        btn.setOnClickListener(new TaskRightBtnModifyClickListener());
        getTitleBar().addRightBarItem(btn);
    }

    /**
     * Reuses the edit button when present, else inflates a new one without an id; in both cases
     * the label and click listener are reset so it now saves.
     */
    private void ShowTaskSaveButton() {
        Button btn = (Button) getTitleBar().findRightBarItemById(BTN_MODIFY_ID);
        if (btn == null) {
            btn = (Button) getLayoutInflater().inflate(R.layout.save_button, null);
            btn.setText(m_list.getResources().getString(R.string.task_property_rightbtn_save));
            getTitleBar().addRightBarItem(btn);
        }
        btn.setText(m_list.getResources().getString(R.string.task_property_rightbtn_save));
        btn.setOnClickListener(new TaskRightBtnSaveClickListener());
    }

    /**
     * For view modes it only adds the edit button when the current user may modify the task. For
     * edit and new it turns on m_inEditMode, copies m_task into m_taskNew when editing an existing
     * task, installs the save button, wires the date and time parts of the start and end rows
     * currently on screen, enables the switches, and then rebinds every row, which also picks up
     * the new field array from GetCurFieldDef.
     */
    public void SwitchTo(TaskOpMode mode) {
        if (mode == TaskOpMode.task_op_view ||
                mode == TaskOpMode.task_op_view_and_delete) {
            // ensure need edit button
            boolean bEditAvail = TeampelTaskBridge.curUserCanModifyTask(m_prj.getProjectID(), m_task.ToParams());
            if (bEditAvail) {
                ShowEditButton();
            }
        } else if (mode == TaskOpMode.task_op_edit ||
                mode == TaskOpMode.task_op_new) {
            // ensure save button
            m_inEditMode = true;
            // The clone is made here rather than in the constructor, so each entry into edit mode
            // starts from the current original values.
            if (mode == TaskOpMode.task_op_edit) {
                m_taskNew = m_task.Clone();
            }
            ShowTaskSaveButton();

            // getItemViewByField only finds rows attached to the list at this moment, so each
            // lookup may be null; rows not on screen get the same listeners when updateViewByField
            // binds them in edit mode.
            View v;
            v = getItemViewByField(TaskListField.task_field_starttime);
            if (v != null) {
                v = v.findViewById(R.id.task_prop_date);
                View v1 = getItemViewByField(TaskListField.task_field_starttime);
                if (v1 != null) {
                    v1 = v1.findViewById(R.id.task_prop_time);
                    if (v != null) {
                        v.setOnClickListener(new TaskDateClickListener());
                    }
                    if (v1 != null) {
                        v1.setOnClickListener(new TaskTimeClickListener());
                    }
                }
            }

            v = getItemViewByField(TaskListField.task_field_endtime);
            if (v != null) {
                v = v.findViewById(R.id.task_prop_date);
                View v1 = getItemViewByField(TaskListField.task_field_endtime);
                if (v1 != null) {
                    v1 = v1.findViewById(R.id.task_prop_time);
                    if (v != null) {
                        v.setOnClickListener(new TaskDateClickListener());
                    }
                    if (v1 != null) {
                        v1.setOnClickListener(new TaskTimeClickListener());
                    }
                }
            }
            // The switch lookup is done inside the null check of its row only; the milestone row's
            // switch is expected to exist in the switch layout.
            v = getItemViewByField(TaskListField.task_field_milestone);
            if (v != null) {
                View btn = v.findViewById(R.id.task_prop_switch);
                btn.setEnabled(m_inEditMode);
            }
            v = getItemViewByField(TaskListField.task_field_reminderbymail);
            if (v != null) {
                updateViewByField(v, TaskListField.task_field_reminderbymail);
            }
            ((BaseAdapter) m_list.getAdapter()).notifyDataSetChanged();
        }
    }
    /**
     * Opens the time picker for the start or end row; the field comes from the tag
     * updateViewByField set on the clicked date or time view.
     */
    private class TaskTimeClickListener extends OnOneClickListener {
        @Override
        public void onOneClick(View v) {
            if (GetCurMode() == TaskOpMode.task_op_view) {
                return;
            }
            final TaskListField field = (TaskListField) v.getTag();
            m_dlg = new TaskTimeSelectDialogView(TaskPropertyActivity.this, GetCurTask(), field, TaskPropertyActivity.this);
            m_dlg.ShowDialog();
        }
    }
    /**
     * Opens the date picker for the start or end row, reading the field from the same tag as the
     * time listener.
     */
    private class TaskDateClickListener extends OnOneClickListener {
        @Override
        public void onOneClick(View v) {
            if (GetCurMode() == TaskOpMode.task_op_view) {
                return;
            }
            final TaskListField field = (TaskListField) v.getTag();
            m_dlg = new TaskDateSelectDialogView(TaskPropertyActivity.this, GetCurTask(), field, TaskPropertyActivity.this);
            m_dlg.ShowDialog();
        }
    }
    /**
     * Any finished operation clears the progress dialog first. The first group of operation types
     * closes the page afterwards whether it succeeded or not, showing an error alert first when
     * the bridge marks the error as worth showing. The other handled type copies the tags of
     * m_taskTemp into m_task on success and rebinds the rows, so the original only changes after
     * the bridge accepted the tag update.
     */
    @Override
    public void onOperationResult(long op, int opType, int err, long extra) {
        m_operationHandler = 0;
        if (m_process != null) {
            m_process.dismiss();
            m_process = null;
        }

        if (opType == 5 ||
                opType == 3 ||
                opType == 4 ||
                opType == 23) {
            if (err != 0 &&
                    TeampelTaskUtility.needShowErrorString(err)) {
                m_alert = new TeampelAlertDialog(
                        getRealActivity(),
                        TeampelTaskUtility.getErrorString(getView().getResources(), err),
                        GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE,
                        this);
                m_alert.showDialog();
            }
            onBackClicked();
        } else if (opType == 17) {
            if (err != 0 &&
                    TeampelTaskUtility.needShowErrorString(err)) {
                m_alert = new TeampelAlertDialog(
                        getRealActivity(),
                        TeampelTaskUtility.getErrorString(getView().getResources(), err),
                        GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE,
                        this);
                m_alert.showDialog();
            } else {
                m_task.SetTagsStr(m_taskTemp.GetTagsStr());
                ((BaseAdapter) m_list.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Only notices for this project and task count; the local and userID arguments are not
     * examined.
     */
    @Override
    public void onDataNotify(long op, int prjID, int notifyType, int taskID, boolean local, int userID, long extra, int fields) {
        // Check if this is the task being modifying
        if (prjID != m_prj.getProjectID() || taskID != m_task.GetID()) {
            return;
        }
        // A modify notice counts as another user's change unless its fields value equals exactly
        // GTF_GROUPID or GTF_PARENTTASK; the test is equality, not a bit test, so a value
        // combining one of them with another field still sets the flag.
        if (notifyType == TeampelTask.GTN_TASK_MODIFYED &&
                fields != TeampelTask.GTF_GROUPID &&
                fields != TeampelTask.GTF_PARENTTASK) {
            m_modifyByOthers = true;
        }
        if (notifyType == TeampelTask.GTN_TASK_DELETED) {
            m_deleteByOthers = true;
        }
    }

    /**
     * Checks the name first and the times second; the && short-circuit means only the first
     * failure shows a toast. An end time equal to the start time passes, since only a strictly
     * earlier end fails.
     */
    public boolean VerifyTask() {
        class TaskVerifyFunc {
            public boolean VerifyTaskName() {
                if (GetCurTask().GetName().length() == 0 ||
                        TeampelTaskBridge.isStringAllWhiteSpace(GetCurTask().GetName())) {
                    Toast toast = Toast.makeText(getView().getContext(), getView().getResources().getString(R.string.task_pm_subject_cant_be_empty), Toast.LENGTH_SHORT);
                    toast.show();
                    return false;
                }
                return true;
            }
            public boolean VerifyStartEndTime() {
                if (GetCurTask().GetEndTime() < GetCurTask().GetStartTime()) {
                    Toast toast = Toast.makeText(getView().getContext(), getView().getResources().getString(R.string.task_pm_endtime_cant_be_earlythan_starttime), Toast.LENGTH_SHORT);
                    toast.show();
                    return false;
                }
                return true;
            }
        }
        TaskVerifyFunc func = new TaskVerifyFunc();

        return func.VerifyTaskName() && func.VerifyStartEndTime();
    }

    /**
     * Any nonzero mask of changed fields requires a log message; SaveTask has already returned for
     * a zero mask, so on the modify path this is always true.
     */
    public boolean NeedTaskLog(int modifyFields) {
        return modifyFields != 0;
    }

    /**
     * Leaving by the hardware back key sends the reminder update when the original task carries
     * the dismiss-reminder flag, and the key is still passed to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Utility.OutputDebug("taskproperty onKeyUp, keyCode=" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                (m_task.GetFlag() & TeampelTask.TASK_FLAG_DISMISS_REMINDER) != 0) {
            Utility.OutputDebug("taskproperty", "dismiss reminder when key back");
            TeampelTaskBridge.runTaskUpdateTaskReminder(m_task.ToParams(), -1, 0, null);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Same reminder handling as onKeyUp for the title bar back button; onOperationResult and the
     * error alert also leave through here, so the reminder update is sent on those exits too.
     */
    @Override
    public void onBackClicked() {
        if ((m_task.GetFlag() & TeampelTask.TASK_FLAG_DISMISS_REMINDER) != 0) {
            Utility.OutputDebug("taskproperty", "dismiss reminder when back button");
            TeampelTaskBridge.runTaskUpdateTaskReminder(m_task.ToParams(), -1, 0, null);
        }
        super.onBackClicked();
    }

    /**
     * Runs in two passes. The first call creates m_deleteOption and shows an OK/Cancel alert, then
     * returns; OK sets confirmDelete and calls this again, Cancel clears m_deleteOption through
     * onCancelListener. The second call starts the bridge delete with 0 as the third argument and
     * shows a progress dialog until onOperationResult.
     */
    public void DeleteTask() {
        if (m_deleteOption == null) {
            m_deleteOption = new TaskDeleteOption();
            m_alert = new TeampelAlertDialog(
                    getRealActivity(),
                    R.string.task_pm_confirm_delete_task,
                    GDialogIds.DIALOG_ID_TASK_CONFIRM_DELETE,
                    TeampelAlertDialog.TADIALOG_BTN_OKCancel,
                    this);
            m_alert.setOnCancelListener(this);
            m_alert.showDialog();
        } else {
            if (!m_deleteOption.confirmDelete) {
                m_deleteOption = null;
                return;
            }
            m_deleteOption = null;
            m_operationHandler = TeampelTaskBridge.runTaskDeleteTask(m_prj.getProjectID(), m_task.GetID(), 0, this);
            m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_delete_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
            m_process.show();
        }
    }
    /**
     * Re-entered after each dialog it opens: the log prompt returns through onTaskLogSet and the
     * overwrite confirm through onClickOKBtn, each calling this again with m_saveOption recording
     * what was answered. Trace for an edit while another user changed the task: pass one creates
     * m_saveOption and asks to overwrite; after OK, pass two asks for a log; after the log, pass
     * three sends the modify and clears m_saveOption.
     */
    public void SaveTask() {
        if (VerifyTask()) {
            // The offline check runs before any other step, so no dialog state is created when
            // offline.
            if (!TeampelTaskBridge.isOnline()) {
                m_alert = new TeampelAlertDialog(
                        getRealActivity(),
                        R.string.task_pm_cant_do_operation_when_offline,
                        GDialogIds.DIALOG_ID_TASK_ALERT);
                m_alert.showDialog();
            } else {
                // New task: attendees, dependents and references are combined into the task before
                // sending; a nonzero percent requires one log prompt, and the message, or an empty
                // string when none was stored, goes with the create call.
                if (m_creating) {
                    TeampelTask task = GetCurTask();
                    task.CombineAttendees();
                    task.CombineDependents();
                    task.CombineReference();
                    if (task.GetPercent() != 0) {
                        if (m_saveOption == null) {
                            m_saveOption = new TaskSaveOption();
                        }
                        if (!m_saveOption.hasTaskLog) {
                            m_dlg = new TaskLogInputDialogView(this, GetCurTask(), this);
                            m_dlg.ShowDialog();
                            return;
                        }
                    }

                    m_operationHandler = TeampelTaskBridge.runTaskCreateTask(
                            task.ToParams(),
                            m_saveOption != null && m_saveOption.m_taskLog != null ? m_saveOption.m_taskLog : "",
                            null,
                            null,
                            this);
                    m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_create_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
                    m_process.show();
                    m_saveOption = null;
                } else if (m_deleteByOthers) {
                    m_alert = new TeampelAlertDialog(
                            getRealActivity(),
                            R.string.task_pm_task_deleted_by_others,
                            GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE,
                            this);
                    m_alert.showDialog();
                } else {
                    // modifying
                    m_taskNew.CombineAttendees();
                    m_taskNew.CombineDependents();
                    m_taskNew.CombineReference();
                    int modifyFields = m_task.modifyFields(m_taskNew);
                    Log.e("task modify", "fields=" + modifyFields);
                    // Nothing changed, so the page is simply closed with no bridge call.
                    if (modifyFields == 0) {
                        onBackClicked();
                        return;
                    }
                    // Modify permission is checked against the original task, not the edited copy.
                    boolean canModify = TeampelTaskBridge.curUserCanModifyTask(
                            m_prj.getProjectID(),
                            m_task.ToParams()
                    );
                    if (!canModify) {
                        m_alert = new TeampelAlertDialog(
                                getRealActivity(),
                                R.string.task_pm_no_permission_do_operation,
                                GDialogIds.DIALOG_ID_TASK_ALERT
                        );
                        m_alert.showDialog();
                        return;
                    }
                    // First pass shows the overwrite confirm and stops; a later pass with
                    // resultOverWrite false, which only happens if the option was kept without
                    // consent, drops the save.
                    if (m_modifyByOthers) {
                        if (m_saveOption == null) {
                            m_saveOption = new TaskSaveOption();
                            m_alert = new TeampelAlertDialog(
                                    getRealActivity(),
                                    R.string.task_pm_confirm_task_modified_by_others,
                                    GDialogIds.DIALOG_ID_TASK_CONFIRM_OVERWRITE,
                                    TeampelAlertDialog.TADIALOG_BTN_OKCancel,
                                    this);
                            m_alert.setOnCancelListener(this);
                            m_alert.showDialog();
                            return;
                        } else {
                            if (!m_saveOption.resultOverWrite) {
                                m_saveOption = null;
                                return;
                            }
                        }
                    }

                    // When the log prompt is cancelled, onTaskLogCancel keeps m_saveOption, so the
                    // next Save skips an already given overwrite consent and goes straight back to
                    // this prompt.
                    if (NeedTaskLog(modifyFields)) {
                        if (m_saveOption == null) {
                            m_saveOption = new TaskSaveOption();
                        }
                        if (!m_saveOption.hasTaskLog) {
                            m_dlg = new TaskLogInputDialogView(this, GetCurTask(), this);
                            m_dlg.ShowDialog();
                            return;
                        }
                    }

                    // clear a pending reminder unless the reminder itself was changed
                    if ((m_task.GetFlag() & TeampelTask.TASK_FLAG_DISMISS_REMINDER) != 0 && (modifyFields & TeampelTask.GTF_REMINDER) == 0) {
                        Utility.OutputDebug("taskproperty", "dismiss reminder when save");
                        m_taskNew.SetReminder(-1);
                    }

                    // Sends the edited copy together with the original and the changed-field mask;
                    // m_saveOption is cleared right after so the next Save starts a fresh flow.
                    m_operationHandler = TeampelTaskBridge.runTaskModifyTask(
                            m_taskNew.ToParams(),
                            m_saveOption != null? m_saveOption.m_taskLog : "",
                            m_task.ToParams(),
                            modifyFields,
                            this);
                    m_saveOption = null;
                    m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_modify_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
                    m_process.show();
                }
            }
        }
    }

    /**
     * Dispatches by dialog id: an error alert closes the page, the overwrite confirm records
     * consent and resumes SaveTask, and the delete confirm records consent and resumes DeleteTask.
     */
    @Override
    public void onClickOKBtn(int dialogid) {
        if (dialogid == GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE) {
            onBackClicked();
        } else if (dialogid == GDialogIds.DIALOG_ID_TASK_CONFIRM_OVERWRITE) {
            m_saveOption.resultOverWrite = true;
            SaveTask();
        } else if (dialogid == GDialogIds.DIALOG_ID_TASK_CONFIRM_DELETE) {
            m_deleteOption.confirmDelete = true;
            DeleteTask();
        }
    }

    /**
     * Cancelling a confirm drops its pending option, so the next Save or Delete starts again from
     * its first pass.
     */
    @Override
    public void onCancelListener(int dialogid) {
        if (dialogid == GDialogIds.DIALOG_ID_TASK_CONFIRM_OVERWRITE) {
            m_saveOption = null;
        } else if (dialogid == GDialogIds.DIALOG_ID_TASK_CONFIRM_DELETE) {
            m_deleteOption = null;
        }
    }

    /**
     * m_saveOption is always created before the log dialog is shown, so it is non-null here; an
     * empty message marks the prompt answered but leaves m_taskLog null.
     */
    @Override
    public void onTaskLogSet(TeampelTask task, String msg) {
        m_dlg = null;
        m_saveOption.hasTaskLog = true;
        if (!msg.isEmpty()) {
            m_saveOption.m_taskLog = msg;
        }
        SaveTask();
    }

    /**
     * Only the dialog reference is dropped; the pending save state stays for the next Save.
     */
    @Override
    public void onTaskLogCancel(TeampelTask task) {
        m_dlg = null;
    }

    /**
     * The picker returns the full timestamp; any field other than the start time is treated as the
     * end time.
     */
    @Override
    public void onDateChanged(TeampelTask task, TaskListField field, long time) {
        m_dlg = null;
        if (field == TaskListField.task_field_starttime) {
            GetCurTask().SetStartTime(time);
            updateViewByField(getItemViewByField(field), TaskListField.task_field_starttime);
        } else {
            GetCurTask().SetEndTime(time);
            updateViewByField(getItemViewByField(field), TaskListField.task_field_endtime);
        }
    }
    /**
     * Same handling as onDateChanged, for the time picker.
     */
    @Override
    public void onTimeChanged(TeampelTask task, TaskListField field, long time) {
        m_dlg = null;
        if (field == TaskListField.task_field_starttime) {
            GetCurTask().SetStartTime(time);
            updateViewByField(getItemViewByField(field), TaskListField.task_field_starttime);
        } else {
            GetCurTask().SetEndTime(time);
            updateViewByField(getItemViewByField(field), TaskListField.task_field_endtime);
        }
    }
    /**
     * The new priority is later used as an index into R.array.task_priority_array when the row is
     * bound, so it must lie within that array.
     */
    @Override
    public void onPriorityChanged(TeampelTask task, int newPriority) {
        m_dlg = null;
        GetCurTask().SetPriority(newPriority);
        updateViewByField(getItemViewByField(TaskListField.task_field_priority), TaskListField.task_field_priority);
    }
    /**
     * The reminder index is also an index into R.array.task_reminders_array. Index 0 also turns
     * off reminder by mail, and the by-mail row is rebound in every case so its switch is enabled
     * only while a reminder is set.
     */
    @Override
    public void onReminderChanged(TeampelTask task, int newReminderIndex)
    {
        m_dlg = null;
        GetCurTask().SetReminderIndex(newReminderIndex);
        updateViewByField(getItemViewByField(TaskListField.task_field_reminder), TaskListField.task_field_reminder);
        if (newReminderIndex == 0) { // No reminder
            GetCurTask().setReminderByMail(0);
        }
        updateViewByField(getItemViewByField(TaskListField.task_field_reminderbymail),
                TaskListField.task_field_reminderbymail);
    }
    @Override
    public void onPercentChanged(TeampelTask task, int newPercent) {
        m_dlg = null;
        GetCurTask().SetPercent(newPercent);
        updateViewByField(getItemViewByField(TaskListField.task_field_percent), TaskListField.task_field_percent);
    }
    @Override
    public void onWorkloadChanged(TeampelTask task, int newWorkLoad) {
        m_dlg = null;
        GetCurTask().SetWorkLoad(newWorkLoad);
        updateViewByField(getItemViewByField(TaskListField.task_field_workload), TaskListField.task_field_workload);
    }

    /**
     * The executer picker takes the first selected user and removes the first attendee with the
     * same peer id, so the executer is not listed as an attendee too; an empty selection sets the
     * executer to 0. The attendee picker replaces the attendee list with the selection and sorts
     * it. Selections from the read-only attendee list use another tag and change nothing.
     */
    @Override
    public void onUserSelected(String tag, ArrayList<TeampelUser> selected) {
        if (tag == "executer") {
            if (selected.size() != 0) {
                TeampelUser user = selected.get(0);
                GetCurTask().SetExecuter(user.getPeerId());

                ArrayList<TeampelUser> attendees = GetCurTask().getTaskAttendeeArray();
                for (int i = 0; i < attendees.size(); i++) {
                    if (attendees.get(i).getPeerId() == user.getPeerId()) {
                        attendees.remove(i);
                        break;
                    }
                }
            } else {
                GetCurTask().SetExecuter(0);
            }
            ((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
        } else if (tag == "attendeeselect") {
            ArrayList<TeampelUser> attendees =
                    GetCurTask().getTaskAttendeeArray();
            attendees.clear();
            for (int i = 0; i < selected.size(); i++) {
                attendees.add(selected.get(i));
            }
            GetCurTask().SortAttendees();
            ((BaseAdapter)m_list.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Called by the delete option dialog shown for tasks with children; choosing the first option
     * passes 1 as the third argument to the bridge delete, any other choice passes 0.
     */
    @Override
    public void onTaskWithOption(TeampelTask task, int select) {
        m_operationHandler = TeampelTaskBridge.runTaskDeleteTask(m_prj.getProjectID(),
                m_task.GetID(),
                select == 0 ? 1 : 0,
                this);
        m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_delete_task, GDialogIds.DIALOG_ID_TASK_PROCESSING);
        m_process.show();
    }

    /**
     * Searches only the rows currently attached to the list, matching the enum tag
     * updateViewByField puts on each row; returns null for a row scrolled off screen or not yet
     * laid out.
     */
    public View getItemViewByField(TaskListField tag) {
        View v = null;
        for (int i = 0; i < m_list.getChildCount(); i++) {
            View c = m_list.getChildAt(i);
            if (c.getTag() == tag) {
                v = c;
                break;
            }
        }
        return v;
    }

    /**
     * Dispatches a row tap; most editing actions are ignored unless m_inEditMode, while sub-pages,
     * delete and favorite are reached in any mode where their rows are shown.
     */
    public void onClickField(TaskListField field) {
        if (field == TaskListField.task_field_priority) {
            if (m_inEditMode) {
                m_dlg = new TaskPriorityDialogView(this, GetCurTask(), this);
                m_dlg.ShowDialog();
            }
            return;
        }
        if (field == TaskListField.task_field_reminder) {
            if (m_inEditMode) {
                m_dlg = new TaskReminderDialogView(this, GetCurTask(), this);
                m_dlg.ShowDialog();
            }
            return;
        }
        if (field == TaskListField.task_field_percent) {
            if (m_inEditMode) {
                m_dlg = new TaskPercentDialogView(this, GetCurTask(), this);
                m_dlg.ShowDialog();
            }
            return;
        }
        // In view mode a set executer opens that user's card; in edit mode every project member is
        // offered, with the current executer preselected.
        if (field == TaskListField.task_field_executer) {
            if (!m_inEditMode) {
                if (GetCurTask().GetExecuter() != 0) {
                    TeampelTaskUtility.OpenUserCard(this, GetCurTask().GetExecuter());
                }
                return;
            }
            ArrayList<ProjectMemberData> arr = m_prj.getMembers();
            ArrayList<TeampelUser> users = new ArrayList<TeampelUser>();
            for (int i = 0; i < arr.size(); i++) {
                TeampelUser user = new TeampelUser(arr.get(i).getUserId());
                users.add(user);
            }
            ArrayList<TeampelUser> sel = new ArrayList<TeampelUser>();
            if (GetCurTask().GetExecuter() != 0) {
                sel.add(TUserWrapper.userFromPeerID(GetCurTask().GetExecuter()));
            }
            startFakeActivity(new TaskUserListActivity(
                    users,
                    sel,
                    this,
                    "executer",
                    1,
                    R.string.task_executer_activity_title));
            return;
        }
        // In view mode one attendee opens that user's card, several open a read-only list, and
        // none does nothing. In edit mode all project members except the current executer are
        // offered, with the current attendees preselected.
        if (field == TaskListField.task_field_attendees) {
            ArrayList<TeampelUser> users = new ArrayList<TeampelUser>();
            ArrayList<TeampelUser> sel = new ArrayList<TeampelUser>();
            if (!m_inEditMode) {
                users.addAll(GetCurTask().getTaskAttendeeArray());
                if (users.size() == 1) {
                    TeampelTaskUtility.OpenUserCard(this, users.get(0).getPeerId());
                } else if (users.size() > 1) {
                    startFakeActivity(new TaskUserListActivity(
                            users,
                            sel,
                            this,
                            "attendeeview",
                            0,
                            R.string.task_attendeeview_activity_title));
                }
                return;
            }

            ArrayList<ProjectMemberData> arr = m_prj.getMembers();
            for (int i = 0; i < arr.size(); i++) {
                if (new TeampelUser(arr.get(i).getUserId()).getPeerId() != GetCurTask().GetExecuter())
                    users.add(new TeampelUser(arr.get(i).getUserId()));
            }
            sel.addAll(GetCurTask().getTaskAttendeeArray());

            startFakeActivity(new TaskUserListActivity(
                    users,
                    sel,
                    this,
                    "attendeeselect",
                    20,
                    R.string.task_attendeeselect_activity_title));
            return;
        }
        // The subject uses a single-line page while editing and a read-only text page otherwise,
        // limited to 128 characters; the description always uses the text page, limited to 2500.
        // Both set a refresh flag read by onResume.
        if (field == TaskListField.task_field_subject || field == TaskListField.task_field_desc) {
            boolean editAble = m_inEditMode;
            int lengthLimit = (field == TaskListField.task_field_subject) ? 128 : 2500;
            if (field == TaskListField.task_field_subject) {
                if (editAble) {
                    startFakeActivity(new TaskPropertySingleLineTextActivity(GetCurTask(), field, editAble, lengthLimit));
                } else {
                    startFakeActivity(new TaskPropertyTextActivity(GetCurTask(), field, editAble, lengthLimit, false));
                }
                m_needRefreshSubject = true;
            } if (field == TaskListField.task_field_desc) {
                startFakeActivity(new TaskPropertyTextActivity(GetCurTask(), field, editAble, lengthLimit, true));
                m_needRefreshDesc = true;
            }
            return;
        }
        // Toggles a 0/1 value by 1 - x, so 0 becomes 1 and 1 becomes 0.
        if (field == TaskListField.task_field_milestone) {
            if (m_inEditMode) {
                GetCurTask().SetMileStone(1 - GetCurTask().GetMileStone());
                updateViewByField(getItemViewByField(field), field);
            }
            return;
        }
        // Reminder by mail can only be toggled while a reminder is set, matching the enabled state
        // given to its switch.
        if (field == TaskListField.task_field_reminderbymail) {
            if (m_inEditMode && GetCurTask().GetReminderIndex() != 0) {
                GetCurTask().setReminderByMail(1 - GetCurTask().getReminderByMail());
                updateViewByField(getItemViewByField(field), field);
            }
            return;
        }
        if (field == TaskListField.task_field_workload) {
            if (m_inEditMode) {
                m_dlg = new TaskWorkloadDialogView(this, GetCurTask(), this);
                m_dlg.ShowDialog();
            }
            return;
        }
        // A task with children, deleted by a user with super permission, gets the option dialog
        // that leads to onTaskWithOption; otherwise the two-pass confirm of DeleteTask runs.
        if (field == TaskListField.task_field_delete) {
            if (m_task.getNumChildren() != 0 &&
                    TeampelTaskBridge.curUserHasSuperPermission(m_prj.getProjectID())) {
                m_dlg = new TaskOptionDialogView(
                        this,
                        m_task,
                        this,
                        GDialogIds.DIALOG_ID_TASK_DEL_OPTION,
                        R.string.task_del_option_title,
                        R.array.task_del_options_array);
                m_dlg.ShowDialog();
            } else {
                DeleteTask();
            }
            return;
        }
        if (field == TaskListField.task_field_reference) {
            startFakeActivity(new TaskReferenceActivity(m_prj, GetCurTask(), m_inEditMode));
            return;
        }
        if (field == TaskListField.task_field_dependents) {
            startFakeActivity(new TaskDependentsListActivity(m_prj, GetCurTask(), m_inEditMode));
            return;
        }
        if (field == TaskListField.task_field_comment) {
            startFakeActivity(new TaskCommentsActivity(m_prj, GetCurTask()));
            return;
        }
        if (field == TaskListField.task_field_history) {
            startFakeActivity(new TaskLogsActivity(m_prj, GetCurTask()));
            return;
        }
        if (field == TaskListField.task_field_tags) {
            startFakeActivity(new TaskTagListActivity(GetCurTask()));
            return;
        }
        // The favorite change is made on a clone and sent at once, even outside edit mode; m_task
        // only takes the new tags in onOperationResult after success.
        if (field == TaskListField.task_field_favorite) {
            m_taskTemp = m_task.Clone();
            TeampelTaskUtility.ToggleTaskFavorite(m_taskTemp);
            m_operationHandler = TeampelTaskBridge.runTaskUpdateTaskTags(
                    m_taskTemp.ToParams(),
                    this);
            m_process = new TeampelProgressDialog(getRealActivity(), R.string.task_operation_modify_tasktags, GDialogIds.DIALOG_ID_TASK_PROCESSING);
            m_process.show();
        }
    }

    /**
     * Inflates the layout chosen from the field's view type, with no parent; the row is bound
     * later by updateViewByField.
     */
    public View createViewByField(Context ctx, TaskListField field, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        int viewType = GetFieldViewType(field);
        int id = GetFieldTemplateID(viewType);
        v = inflater.inflate(id, null);
        return v;
    }
    /**
     * Keeps only the digits of the text and stores them as workload, 0 when nothing is left. For
     * example "12a3" becomes "123" and workload 123. Calling replace makes afterTextChanged run
     * again, where the text is already all digits so no further replace happens. Integer.valueOf
     * throws NumberFormatException for digit strings beyond the int range.
     */
    private class TaskWorkLoadChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String retStr =  new String("");
            for(int i =0;i<s.length();i++) {
                if(Character.isDigit(s.charAt(i))) {
                    retStr += s.charAt(i);
                }
            }
            if(!retStr.equals(s.toString())) {
                s.replace(0, s.length(), retStr);
            }
            if (!retStr.isEmpty()) {
                GetCurTask().SetWorkLoad(Integer.valueOf(retStr));
            } else {
                GetCurTask().SetWorkLoad(0);
            }
        }
    }

    /**
     * The position indexes the same field array the adapter used, so clicks and rows agree as long
     * as both read GetCurFieldDef() in the same mode.
     */
    private class TaskFieldClickListener extends OnOneItemClickListenter {
        @Override
        public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
            TaskListField field = GetCurFieldDef()[position];
            onClickField(field);
        }
    }

    /**
     * Binds one row from GetCurTask(), except the favorite row, which reads m_task. The row is
     * tagged with its field first so getItemViewByField can find it. Each case looks up its child
     * views and skips binding when they are missing from the layout given to this row.
     */
    public void updateViewByField(View v, TaskListField field) {
        if (v == null) {
            return;
        }
        v.setTag(field);
        Resources resource = v.getContext().getResources();

        switch (field) {
            case task_field_separator: {
                break;
            }
            case task_field_number: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(resource.getString(R.string.task_prop_taskid_pm));
                value.setGravity(Gravity.END);
                value.setText(Integer.valueOf(GetCurTask().GetID()).toString());
                break;
            }
            case task_field_project: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(resource.getString(R.string.task_prop_project_pm));
                value.setGravity(Gravity.END);
                value.setText(m_prj.getName());
                break;
            }
            case task_field_subject_pm:  {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(resource.getString(R.string.task_prop_subject_pm));
                value.setText(null);
                break;
            }
            case task_field_desc_pm: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(resource.getString(R.string.task_prop_desc_pm));
                value.setText(null);
                break;
            }
            case task_field_subject: {
                TextView value = (TextView) v.findViewById(R.id.task_prop_text_view);
                if (value != null) {
                    value.setText(GetCurTask().GetName());
                }
                break;
            }
            case task_field_desc: {
                TextView value = (TextView) v.findViewById(R.id.task_prop_text_view);
                if (value != null) {
                    value.setText(GetCurTask().GetDesc());
                }
                break;
            }
            case task_field_executer: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(resource.getString(R.string.task_prop_executer_pm));
                value.setGravity(Gravity.END);
                value.setText(TeampelTaskUtility.getUserDisplayName(GetCurTask().GetExecuter()));
                break;
            }
            case task_field_attendees: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(resource.getString(R.string.task_prop_attendees_pm));
                value.setGravity(Gravity.END);
                value.setText(TeampelTaskUtility.getAttendeeDisplayStr(GetCurTask()));
                break;
            }
            case task_field_percent: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(resource.getString(R.string.task_prop_percent_pm));
                value.setGravity(Gravity.END);
                value.setText(Integer.valueOf(GetCurTask().GetPercent()).toString());
                break;
            }
            case task_field_starttime_pm: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(resource.getString(R.string.task_prop_starttime_pm));
                value.setText(null);
                break;
            }
            // The date and time views carry the field as tag so the shared date and time listeners
            // know which time to change; outside edit mode their listeners are removed so taps do
            // nothing.
            case task_field_starttime: {
                TextView date = (TextView) v.findViewById(R.id.task_prop_date);
                TextView time = (TextView) v.findViewById(R.id.task_prop_time);
                if (date == null || time == null) {
                    break;
                }
                date.setText(TeampelTaskUtility.formatDate(GetCurTask().GetStartTime()));
                time.setText(TeampelTaskUtility.formatTime(GetCurTask().GetStartTime()));
                date.setTag(TaskListField.task_field_starttime);
                time.setTag(TaskListField.task_field_starttime);
                if (!m_inEditMode) {
                    date.setOnClickListener(null);
                    date.setFocusable(false);
                    time.setOnClickListener(null);
                    time.setFocusable(false);
                } else {
                    date.setOnClickListener(new TaskDateClickListener());
                    time.setOnClickListener(new TaskTimeClickListener());
                }
                break;
            }
            case task_field_endtime_pm: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(resource.getString(R.string.task_prop_endtime_pm));
                value.setText(null);
                break;
            }
            case task_field_endtime: {
                TextView date = (TextView) v.findViewById(R.id.task_prop_date);
                TextView time = (TextView) v.findViewById(R.id.task_prop_time);
                if (date == null || time == null) {
                    break;
                }
                date.setText(TeampelTaskUtility.formatDate(GetCurTask().GetEndTime()));
                time.setText(TeampelTaskUtility.formatTime(GetCurTask().GetEndTime()));
                date.setTag(TaskListField.task_field_endtime);
                time.setTag(TaskListField.task_field_endtime);
                if (!m_inEditMode) {
                    date.setOnClickListener(null);
                    date.setFocusable(false);
                    time.setOnClickListener(null);
                    time.setFocusable(false);
                } else {
                    date.setOnClickListener(new TaskDateClickListener());
                    time.setOnClickListener(new TaskTimeClickListener());
                }
                break;
            }
            case task_field_reminder: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(resource.getString(R.string.task_prop_reminder_pm));
                value.setGravity(Gravity.END);
                // GetReminderIndex() is used directly as the array index, so it must be within
                // R.array.task_reminders_array.
                value.setText(resource.getStringArray(R.array.task_reminders_array)[GetCurTask().GetReminderIndex()]);
                break;
            }
            case task_field_reminderbymail: {
                TextView name = (TextView) v.findViewById(R.id.task_prop_name);
                if (name != null) {
                   name.setText(m_list.getResources().getString(R.string.task_prop_reminderbymail_pm));
                }
                // The check state is set before the listener is attached, and the switch is
                // enabled only in edit mode with a reminder set.
                Switch btn = (Switch) v.findViewById(R.id.task_prop_switch);
                if (btn != null) {
                    btn.setTextOn(m_list.getResources().getString(R.string.task_reminderbymail_yes));
                    btn.setTextOff(m_list.getResources().getString(R.string.task_reminderbymail_no));
                    btn.setChecked(GetCurTask().getReminderByMail() != 0);
                    btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            GetCurTask().setReminderByMail(isChecked? 1 : 0);
                        }
                    });
                    btn.setEnabled(m_inEditMode && GetCurTask().GetReminderIndex() != 0);
                }
                break;
            }
            case task_field_priority: {
                TextView name = (TextView) v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(resource.getString(R.string.task_prop_priority_pm));
                value.setGravity(Gravity.END);
                value.setText(resource.getStringArray(R.array.task_priority_array)[GetCurTask().GetPriority()]);
                break;
            }
            case task_field_milestone: {
                TextView name = (TextView) v.findViewById(R.id.task_prop_name);
                if (name != null) {
                    name.setText(m_list.getResources().getString(R.string.task_prop_milestone_pm));
                }
                Switch btn = (Switch)v.findViewById(R.id.task_prop_switch);
                if (btn != null) {
                    btn.setTextOn(m_list.getResources().getString(R.string.task_milestone_yes));
                    btn.setTextOff(m_list.getResources().getString(R.string.task_milestone_no));
                    btn.setChecked(GetCurTask().GetMileStone() != 0);
                    btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            GetCurTask().SetMileStone(isChecked? 1 : 0);
                        }
                    });
                    btn.setEnabled(m_inEditMode);
                }
                break;
            }
            // Shows the workload followed by a space and the unit string, for example 8 and a unit
            // of "h" give "8 h".
            case task_field_workload: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(resource.getString(R.string.task_prop_workload_pm));
                value.setGravity(Gravity.END);
                String str = Integer.valueOf(GetCurTask().GetWorkLoad()).toString();
                str += " ";
                str += resource.getString(R.string.task_prop_workload_unit);
                value.setText(str);
                break;
            }
            case task_field_dependents: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(m_list.getResources().getString(R.string.task_prop_dependents_name));
                value.setText(Integer.valueOf(GetCurTask().getTaskDependents().size()).toString());
                break;
            }
            // The button is made non-focusable so the row can still receive list clicks, and its
            // own click goes through onClickField like a row tap.
            case task_field_delete: {
                Button btn = (Button) v.findViewById(R.id.task_prop_delete);
                if (btn != null) {
                    btn.setFocusable(false);
                    btn.setFocusableInTouchMode(false);
                    btn.setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            onClickField(TaskListField.task_field_delete);
                        }
                    });
                }
                break;
            }
            case task_field_reference: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (name == null || value == null) {
                    break;
                }
                name.setText(m_list.getResources().getString(R.string.task_action_reference));
                value.setText(Integer.valueOf(GetCurTask().ParseReference().size()).toString());
                break;
            }
            case task_field_comment: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                if (name != null) {
                    name.setText(m_list.getResources().getString(R.string.task_action_comment));
                }
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (value != null) {
                    value.setText("");
                }

                break;
            }
            case task_field_history: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                if (name != null) {
                    name.setText(m_list.getResources().getString(R.string.task_action_history));
                }
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (value != null) {
                    value.setText("");
                }
                break;
            }
            case task_field_tags: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                if (name != null) {
                    name.setText(m_list.getResources().getString(R.string.task_action_tags));
                }
                TextView value = (TextView) v.findViewById(R.id.task_prop_value);
                if (value != null) {
                    value.setText("");
                }
                break;
            }
            // The icon follows the favorite tag of the original task, which is updated only after
            // a successful tag update.
            case task_field_favorite: {
                TextView name = (TextView)v.findViewById(R.id.task_prop_name);
                if (name != null) {
                    name.setText(m_list.getResources().getString(R.string.task_action_fav));
                }

                ImageButton btn = (ImageButton) v.findViewById(R.id.task_prop_favorite);
                if (btn != null) {
                    boolean bFav = TeampelTaskUtility.HasTagFav(m_task.getTaskTags());
                    if (!bFav) {
                        btn.setImageDrawable(btn.getResources().getDrawable(R.drawable.task_prop_unfav_button));
                    } else {
                        btn.setImageDrawable(btn.getResources().getDrawable(R.drawable.task_prop_fav_button));
                    }

                    btn.setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            onClickField(TaskListField.task_field_favorite);
                        }
                    });
                }
                break;
            }
        }
    }
    /**
     * Every answer is derived from GetCurFieldDef(), so a mode change followed by
     * notifyDataSetChanged switches both the row count and the row types.
     */
    private class TaskPropertyAdapter extends BaseAdapter {
        @Override
        public boolean hasStableIds() {
            return true;
        }
        @Override
        public int getCount() {
            // Array.getLength gives the length of the field array through reflection, the same
            // value as its length field.
            return Array.getLength(GetCurFieldDef());
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Separator rows cannot be clicked, so TaskFieldClickListener never receives their
         * positions.
         */
        @Override
        public boolean isEnabled(int position) {
            TaskListField field = GetCurFieldDef()[position];
            return field != TaskListField.task_field_separator; // separators are not clickable
        }
        @Override
            public int getViewTypeCount() {
            return GetCurViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            TaskListField field = GetCurFieldDef()[position];
            return GetFieldViewType(field);
        }

        /**
         * ListView hands back a convertView only from the pool of the same view type, so a
         * recycled row already has the right layout; new or recycled, the row is fully rebound by
         * updateViewByField.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View outView = null;
            TaskListField field = GetCurFieldDef()[position];
            if (convertView != null && getItemViewType(position) == GetFieldViewType(field)) {
                outView = convertView;
            } else {
                outView = createViewByField(m_list.getContext(), field, parent);
            }
            updateViewByField(outView, field);
            return outView;
        }
    }

    /**
     * Routes a dialog id to the object that owns it: alerts to m_alert, progress to m_process,
     * pickers and prompts to m_dlg. Returns null when that owner was cleared, for example by
     * onPause.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dlg = null;
        Context ctx = getView().getContext();
        switch(id) {
            case GDialogIds.DIALOG_ID_TASK_ERROR_MESSAGE:
            case GDialogIds.DIALOG_ID_TASK_ALERT:
            case GDialogIds.DIALOG_ID_TASK_CONFIRM_OVERWRITE:
            case GDialogIds.DIALOG_ID_TASK_CONFIRM_DELETE:
                if (m_alert != null) {
                    dlg = m_alert.onCreateDialog(id, args);
                }
                break;
            case GDialogIds.DIALOG_ID_TASK_PROCESSING:
                if (m_process != null) {
                    dlg = m_process.onCreateDialog(id, args);
                }
                break;
            case GDialogIds.DIALOG_ID_TASK_REMINDER:
            case GDialogIds.DIALOG_ID_TASK_PRIORITY:
            case GDialogIds.DIALOG_ID_TASK_DATE:
            case GDialogIds.DIALOG_ID_TASK_TIME:
            case GDialogIds.DIALOG_ID_TASK_PERCENT:
            case GDialogIds.DIALOG_ID_TASK_LOG_INPUT:
            case GDialogIds.DIALOG_ID_TASK_DEL_OPTION:
            case GDialogIds.DIALOG_ID_TASK_WORKLOAD:
                if (m_dlg != null) {
                    dlg = m_dlg.GetDialog(ctx);
                }
                break;
        }
        return dlg;
    }

    /**
     * Returns false and changes nothing, so dialogs are shown as built in onCreateDialog.
     */
    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {

        return false;
    }

}
