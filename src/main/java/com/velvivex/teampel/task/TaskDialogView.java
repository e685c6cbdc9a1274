/*
 * Base for a dialog hosted by a TeampelFakeActivity and identified by a fixed dialog ID.
 * ShowDialog asks the activity to show that ID, and the subclass's GetDialog builds the Dialog and
 * stores it in m_dialog. DismissDialog clears m_dialog again, so the soft-input helpers work only
 * while a built dialog is held.
 */
package com.velvivex.teampel.task;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velvivex.teampel.TeampelFakeActivity;

public abstract class TaskDialogView {
	protected TeampelFakeActivity				m_activity;
	protected Dialog							m_dialog;
	public abstract Dialog		GetDialog(Context context);
	public void					OnInitialShow() {
	}
	
	private int				m_dialogID;
	public TaskDialogView(TeampelFakeActivity act, int dialogID) {
		m_activity = act;
		m_dialogID = dialogID;
	}
	
	public int  GetDialogID() {
		return m_dialogID;
	}
	/**
	 * Clears m_dialog before removing the ID so the next ShowDialog makes the host build a fresh
	 * dialog through GetDialog.
	 */
	public void DismissDialog() {
		m_dialog = null;
		m_activity.removeDialog(m_dialogID);
	}
	
	public void ShowDialog() {
		m_activity.showDialog(m_dialogID);
		OnInitialShow();
	}
	/**
	 * Shows the keyboard only if the input method is already attached to view.
	 */
	public void ShowSoftInput(View view) {
		InputMethodManager lManager;

		lManager = (InputMethodManager)m_dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (lManager != null) {
		    if (lManager.isActive(view)) {
		    	lManager.showSoftInput(view, 0);
		    }
		}
	}
	public void HideSoftInput() {
		InputMethodManager lManager;

		lManager = (InputMethodManager)m_dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (lManager != null) {
		    if (lManager.isActive()) {
		    	lManager.hideSoftInputFromWindow(m_dialog.getWindow().getDecorView().getWindowToken(), 0);
		    }
		}
	}
}
