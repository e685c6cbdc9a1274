/*
 * Shows one task field, the subject or else the description, on a screen that is either a
 * read-only selectable label or a length-limited single-line editor. In edit mode a text watcher
 * strips every carriage return and line feed, and a Save button writes the text back to the task
 * and then leaves the screen. m_tv points at whichever widget is shown, so loading and saving
 * share one path.
 */
package com.velvivex.teampel.task;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.velvivex.teampel.ContainsEmojiTextWatcher;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;

public class TaskPropertySingleLineTextActivity extends TeampelFakeActivity
{
    private TeampelTask m_task;
    private TaskPropertyActivity.TaskListField m_field;
    private boolean m_editable;
    /**
     * Passed to an InputFilter.LengthFilter, which also caps text set from code, so a longer
     * existing value is cut to this length when loaded.
     */
    private int m_maxLength;    //max length for text, only valid for editable true
    private TextView m_tv;
    private EditText m_et;
    
    public TaskPropertySingleLineTextActivity(TeampelTask task, TaskPropertyActivity.TaskListField field, boolean editable, int maxLength)
    {
        m_task = task;
        m_field = field;
        m_editable = editable;
        m_maxLength = maxLength;
        m_tv = null;
        m_et = null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        enableTitleBar();
        showBackButton();

        // Read-only mode uses a plain TextView made selectable so the text can still be copied,
        // and shows no Save button.
        if (!m_editable)
        {
            setContentView(R.layout.activity_task_singleline_text_view);
            m_tv = (TextView)getView().findViewById(R.id.task_activity_singleline_text_view);
            m_tv.setTextIsSelectable(true);
        }
        else
        {
            setContentView(R.layout.activity_task_singleline_text_edit);
            m_et = (EditText)getView().findViewById(R.id.task_activity_singleline_text_edit);
            m_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(m_maxLength) });
            // m_tv aliases the EditText, so the text loading below and SaveData work the same in
            // both modes.
            m_tv = m_et;
            m_et.addTextChangedListener(new TextNotAllowEnter(m_et));
            showSaveButton();
        }

        // Any field other than the subject is treated as the description.
        if (m_field == TaskPropertyActivity.TaskListField.task_field_subject)
        {
            setTitleId(R.string.task_subject_activity_title);
            m_tv.setText(m_task.GetName());
        }
        else
        {
            setTitleId(R.string.task_description_activity_title);
            m_tv.setText(m_task.GetDesc());
        }
        
        if (m_et != null)
        {
            // Puts the cursor after the loaded text and opens the keyboard; m_et is non-null only
            // in edit mode.
            m_et.setSelection(m_tv.getText().length());
            m_et.requestFocus();
            showSoftInput(m_et);
        }
    }

    @Override
    protected void onSaveClicked()
    {
        SaveData();
        // onBackClicked hides the soft keyboard before leaving, after SaveData has written the
        // text into the task.
        onBackClicked();
    }

    @Override
    public void onBackClicked()
    {
        hideSoftInput();
        super.onBackClicked();
    }
    
    public void SaveData()
    {   
        if (m_field == TaskPropertyActivity.TaskListField.task_field_subject)
            m_task.SetName(m_tv.getText().toString());
        else
            m_task.SetDesc(m_tv.getText().toString());
    }

    private class TextNotAllowEnter extends ContainsEmojiTextWatcher
    {
        public TextNotAllowEnter(EditText edit)
        {
            super(edit);
        }

        @Override
        public void afterContainsEmojiTextChanged(Editable s)
        {
            // Rebuilds the text without any '\r' or '\n'; for example "ab\ncd" becomes "abcd".
            String str = new String("");
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                if (c == '\r' || c == '\n')
                    continue;
                str += s.charAt(i);
            }
            // Replaces only when something was removed; the replace triggers the watcher again,
            // and on that pass the text already matches, so it stops.
            if (!str.equals(s.toString()))
            {
                s.replace(0, s.length(), str);
            }
        }
    };    
}
