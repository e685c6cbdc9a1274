/*
 * Base page that shows one EditText filled with the given content and configured by fields set
 * before onCreate: editability, one line or eight lines, and an optional input type. Every text
 * change reported by the emoji-aware watcher calls editingChanged. That method is empty here and
 * is overridden by subclasses. updateContent replaces both the stored content and the shown text.
 */
package com.velvivex.teampel.editor;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.velvivex.teampel.ContainsEmojiTextWatcher;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;

// 文本编辑视图的基类
public class EditorBaseActivity extends TeampelFakeActivity {

	protected String mContent;
	protected EditText mEditor;
	protected boolean mEditable;
	protected int mLines;
	protected int mInputType;
	
	public EditorBaseActivity(String content) {
		
		mContent = content;
		mEditor = null;
		mEditable = false;
		mLines = 1;
		mInputType = 0;
	}
	
	public EditText getEditor() {
		return mEditor;
	}

	public void setSingleLine() {
		mLines = 1;
	}
	public void setMultiLine() {
		// Used as the visible row count in onCreate; any value other than 1 selects the multi-line
		// branch.
		mLines = 8; 
	}
	
	public void setInputType(int type) {
		mInputType = type;
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 显示基础editor控件
		super.setContentView(R.layout.editor);			
		
		// 显示标题栏和返回按钮
		super.enableTitleBar();
		super.showBackButton();
		
		// 初始化EditText内容
		mEditor = (EditText)(EditText)this.findViewById(R.id.edit);
		mEditor.setText(mContent);
		mEditor.setEnabled(mEditable);
		
		// 单行还是多行
		if( 1 == mLines ) {
			mEditor.setSingleLine();
		} else {
			mEditor.setLines(mLines);
			mEditor.setSingleLine(false);
			mEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
		
		// Applied after the single-line or multi-line choice, so the row count is set in both
		// branches.
		mEditor.setLines(mLines);
		
		// A nonzero type replaces the multi-line input type set above, so a caller-set type must
		// include the multi-line flag itself to keep multi-line input.
		if( 0 != mInputType) {
			mEditor.setInputType(mInputType);
		}
		
		// 处理所有文字修改的情况
		mEditor.addTextChangedListener(new ContainsEmojiTextWatcher(mEditor) {			
			@Override
			public void onContainsEmojiTextChanged(CharSequence s, int start,
					int before, int count) {
				
				Utility.OutputDebug("EditorBaseActivity.onTextChanged");
				editingChanged();
			}
		});

		if( mEditable ) {
			// 获取焦点
			mEditor.setFocusable(true);
			mEditor.requestFocus();

			// 显示软键盘
			super.showSoftInput(mEditor);
		}
	}
	
	// 文字修改时调用，由子类重写
	public void editingChanged() {
	}
	
	// 更新编辑内容
	public void updateContent(String content) {
		
		Utility.OutputDebug("EditorBaseActivity.updateContent");
		// Stored before setText, so any editingChanged triggered by the new text compares against
		// the new content.
		mContent = content;
		mEditor.setText(mContent);
	}
}
