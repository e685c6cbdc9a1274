/*
 * Edits the type of one existing dependent with four radio buttons and writes it to the dependent
 * only when the custom OK button is pressed. The choice starts from the dependent's current type
 * and lives in m_depType until then, so leaving any other way writes nothing from here.
 */
package com.velvivex.teampel.task;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.project.ProjectData;

public class TaskDependentsModifyActivity extends TeampelFakeActivity {
    
    private ProjectData m_prj;
    private TeampelTask m_task;
    private TeampelTaskDependent    m_dependent;
    /**
     * Pending type: 0 for FS, 1 for SS, 2 for FF, 3 for SF; copied to the dependent in
     * onCustomClicked.
     */
    private int m_depType;
    
    private RadioButton m_btnFS;
    private RadioButton m_btnFF;
    private RadioButton m_btnSS;
    private RadioButton m_btnSF;
    
    public TaskDependentsModifyActivity(ProjectData prj, TeampelTask task, TeampelTaskDependent dep) {
        m_prj = prj;
        m_task = task;
        m_dependent = dep;
        m_depType = dep.GetDepType();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_dependent_modify);

        enableTitleBar();
        setTitleId(R.string.task_dependents_modify_activity_title);
        showBackButton();
        showCustomButton(R.string.task_dependents_add_ok);
        
        m_btnFS = (RadioButton)findViewById(R.id.dependent_type_btn_fs);
        m_btnFS.setOnClickListener(new OnOneClickListener(){
            public void onClick(View view){
                UpdateDependentType(0);
            }
        });
        
        m_btnFF = (RadioButton)findViewById(R.id.dependent_type_btn_ff);
        m_btnFF.setOnClickListener(new OnOneClickListener(){
            public void onClick(View view){
                UpdateDependentType(2);
            }
        });
        
        m_btnSS = (RadioButton)findViewById(R.id.dependent_type_btn_ss);
        m_btnSS.setOnClickListener(new OnOneClickListener(){
            public void onClick(View view){
                UpdateDependentType(1);
            }
        });
        
        m_btnSF = (RadioButton)findViewById(R.id.dependent_type_btn_sf);
        m_btnSF.setOnClickListener(new OnOneClickListener(){
            public void onClick(View view){
                UpdateDependentType(3);
            }
        });
        
        // Checks the button matching the dependent's stored type when the screen opens; a type
        // outside 0 to 3 leaves all four unchecked.
        UpdateDependentType(m_depType);
    }
    
    @Override
    protected void onCustomClicked() {
        // Writes straight to the dependent object passed in, so the list screen showing it picks
        // up the new type on its next refresh.
        m_dependent.SetDepType(m_depType);
        super.onBackPressed();
    }
    
    public void UpdateDependentType(int type){
        
        m_depType = type;
        m_btnFS.setChecked(m_depType == 0);
        m_btnFF.setChecked(m_depType == 2);
        m_btnSS.setChecked(m_depType == 1);
        m_btnSF.setChecked(m_depType == 3);
    }

}
