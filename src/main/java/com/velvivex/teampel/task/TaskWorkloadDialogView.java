/*
 * Builds a non-cancelable dialog with a number field for editing a task's workload, and reports a
 * changed value through the listener. The constructor records the current workload. GetDialog
 * inflates the field, fills it with the workload and strips '.' characters as they are typed. On
 * OK it parses the field and notifies only when the value differs from the recorded one. GetDialog
 * must run before OK can be pressed, since it sets m_view.
 */
package com.velvivex.teampel.task;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class TaskWorkloadDialogView extends TaskDialogView 
{
	public interface onTaskWorkloadChangeListener
	{
		void onWorkloadChanged(TeampelTask task, int workload);
	}
	
	public TaskWorkloadDialogView(TeampelFakeActivity activity, TeampelTask task, onTaskWorkloadChangeListener listener)
	{
		super(activity, GDialogIds.DIALOG_ID_TASK_WORKLOAD);
		
		m_activity = activity;
		m_task = task;
		m_listener = listener;
		
		// This value is what the OK handler compares against to decide whether to notify.
		m_curWorkLoad = m_task.GetWorkLoad();
	}
	
	@Override
	public Dialog GetDialog(final Context context)
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setCancelable(false);
		builder.setTitle(makeTitle(context));
		
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
    		{
        		public void onClick(DialogInterface dialog, int id) 
        		{
        			// The field is read after cancel through m_view, which stays referenced here.
        			dialog.cancel();
        			
        			EditText num = (EditText)m_view.findViewById(R.id.task_prop_number);
        			if (m_listener != null && num != null)
        			{
        				int newWorkload = m_curWorkLoad;
        				// Text that cannot be parsed, such as an empty field or a value too large
        				// for int, leaves newWorkload equal to the recorded value. In that case no
        				// callback fires.
        				try {
        					newWorkload = Integer.parseInt(num.getText().toString());
        				}
        				catch(NumberFormatException nfe) { }
        				
        				if (newWorkload != m_curWorkLoad)
        					m_listener.onWorkloadChanged(m_task, newWorkload);
        			}
        		}
    		});
    	
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
		m_view = inflater.inflate(R.layout.task_property_item_numberfield_dlg, null);
		builder.setView(m_view);

		EditText num = (EditText)m_view.findViewById(R.id.task_prop_number);
		if (num != null)
		{
			num.setEnabled(true);
			num.setText(Integer.valueOf(m_task.GetWorkLoad()).toString());
			// Places the caret after the existing digits.
			num.setSelection(num.getText().length());
			
			num.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }

					@Override
					public void afterTextChanged(Editable s)
					{
						// Removes every '.', so "2.5" becomes "25". The replace is made only when
						// something changed; replace fires this watcher again, and that second
						// pass finds nothing to remove, which ends the recursion.
						String str = new String("");
						for (int i=0; i<s.length(); i++)
						{
							if (s.charAt(i) != '.')
								str += s.charAt(i);
						}
						if (!str.equals(s.toString()))
							s.replace(0, s.length(), str);
					}
				});
		}
		
		TextView unit = (TextView)m_view.findViewById(R.id.task_prop_unit);
		if (unit != null)
		{
			unit.setText(m_activity.getResources().getString(R.string.task_prop_workload_unit));
		}
		
		m_dlg = builder.create();
    	m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
    		{
				@Override
				public void onDismiss(DialogInterface dialog) 
				{ 
					// Every dismissal is routed to DismissDialog.
					DismissDialog();
				}
			});
		
    	return m_dlg;
	}
	
	@SuppressLint("DefaultLocale")
	public String makeTitle(Context context)
	{
		return context.getResources().getString(R.string.task_prop_workload_pm);
	}
	
	private TeampelTask m_task;
	private TeampelFakeActivity m_activity;
	private onTaskWorkloadChangeListener m_listener;
	private Dialog m_dlg;
	private View m_view;
	private int m_curWorkLoad;
}
