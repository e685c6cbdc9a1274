/*
 * Drives a task search screen over a task list handed in at construction, kept in m_allTasks,
 * showing matches in the inherited m_tasks list. Each edit to the search field stores the
 * lowercased text and calls doSearch, which refills m_tasks with the tasks that
 * filterByTaskNameOrExecuter accepts and refreshes the list adapter. When the superclass reports
 * loaded tasks through OnTaskLoaded, they replace m_allTasks and the current search runs again.
 */
package com.velvivex.teampel.task;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeSearchBar;
import com.velvivex.teampel.project.ProjectData;

import java.util.ArrayList;

public class TaskSearchActivity extends TaskListActivity implements
		TeampelTaskBridge.IOperationResultHandler, TaskReminderDialogView.onTaskReminderChangeListener {

	
	private String m_searchTarget = "";

	private ArrayList<TeampelTask> m_allTasks;

	public TaskSearchActivity(ProjectData prj, TeampelTaskFilter filter,
			ArrayList<TeampelTask> tasks) {
		super(prj, filter);
		m_allTasks = tasks;
		// A null task list becomes an empty one, so doSearch can always iterate m_allTasks.
		if (m_allTasks == null) {
			m_allTasks = new ArrayList<TeampelTask>();
		}
		m_needInitView = false;
		m_needInitLoadTask = false;
	}

	
	
	@Override
	protected void enableTitleBar() {
		if(mTitleBar == null) {
			setTitleBar(new TeampelFakeSearchBar(getRealActivity()));
			if(mBtnBack != null) {
				mTitleBar.addLeftBarItem(mBtnBack);
			}
		}
	}

	protected TeampelFakeSearchBar getSearchBar() {
		return (TeampelFakeSearchBar)mTitleBar;
	}

	
	
	
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Sets again the flag the constructor cleared, so the loading path in the superclass is
		// asked to run after a pause.
		m_needInitLoadTask = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		enableTitleBar();
		showBackButton();
		showSoftInput(getSearchBar().getSearchView());

		
		EditText searchView = getSearchBar().getSearchView();

		searchView.setHint(getRealActivity().getString(R.string.task_search_place_holder));
		searchView.addTextChangedListener(new SearchTextWatcher());
		m_list = (ListView) getView();
		m_list.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
        m_list.setOnItemClickListener(new TaskItemClickListener());
		m_list.setAdapter(new TaskListAdapter());
		// A fresh empty list, so nothing shows until text is typed; doSearch clears and refills
		// this same list rather than replacing it.
		m_tasks = new ArrayList<TeampelTask>();
		m_curExpandItem = -1;
	}

	private class SearchTextWatcher implements TextWatcher {

		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs on every keystroke, so each change reruns the whole search.
			m_searchTarget = s.toString().toLowerCase();
			doSearch();
		}

	}

	private void doSearch() {
		m_tasks.clear();
		// Empty search text leaves the result list empty rather than showing every task.
		if (m_searchTarget.length() != 0) {
			for (int i = 0; i < m_allTasks.size(); i++) {
				if (m_allTasks.get(i).filterByTaskNameOrExecuter(m_searchTarget)) {
					m_tasks.add(m_allTasks.get(i));
				}
			}
		}

		// The result positions change on each search, so any expanded row index would point at the
		// wrong task.
		m_curExpandItem = -1;
		((BaseAdapter) m_list.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public boolean IsInSearch() {
		return true;
	}

	@Override
	public void OnTaskLoaded() {
		// m_tasks holds the loaded tasks here; they must be copied into m_allTasks before doSearch
		// clears m_tasks, or they would be lost.
		m_allTasks.clear();
		m_allTasks.addAll(m_tasks);
		doSearch();
	}

}
