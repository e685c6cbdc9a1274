/*
 * Builds and runs a chat input bar: a multi-line editor, an emoticon button, an additional button,
 * a send button, and a panel area below them that holds an emoticon panel or an additional panel
 * in place of the soft keyboard. Emoticons and member mentions sit in the editor as single U+FFFC
 * characters carrying spans. getContent turns those characters back into delimited text, and
 * setContent parses such text into spans again, which is how drafts pass to and from the activity.
 * A set of flags (active, text focused, emotion down, additional down, pending show) ties button
 * clicks and editor touches to the onKeyBoardShown and onKeyBoardHidden callbacks, so a panel
 * opens only once the keyboard has gone. Typing '@' at the start or after whitespace opens the
 * activity's member selector, and its callback replaces that '@' with a mention span.
 */
package com.velvivex.teampel.mobilemessage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ReplacementSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.imageview.EmotionManagerWrapper;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.util.Arrays;
import java.util.Comparator;

public class InputBoxView {

    /**
     * Written before and after each mention in serialized content; setContent finds a mention by
     * searching for the closing copy.
     */
    private static final char AT_MEMBER_PREFIX = 0x15;
    
	/**
	 * Minimum height given to the panel area and to the open panel; it goes to setMinimumHeight,
	 * so it is in pixels.
	 */
	private static final int KEYBOARD_DEFAULT_HEIGHT = 336;

	private TeampelChatActivity mActivity = null;

	private View mView;
	private LinearLayout mAnimateView;
	private EditText mEditor;
	private ImageButton mInputEmotion;
	private ImageButton mInputAdditional;
	private Button mInputSendMsg;
	
	private InputEmotionView mInputEmotionView = null;
	private InputAdditionalView mInputAdditionalView = null;

	private AtMemberSelectorListener mAtMemberSelListener;
	
	/**
	 * True while any input mode (keyboard, emoticon panel or additional panel) is in use; every
	 * click handler branches on it first.
	 */
	private boolean mIsInputActived = false;
	private boolean mIsInputTextFocused = false; 
	private boolean mIsInputEmotionDown = false;        
	private boolean mIsInputAdditionalDown = false;
	
	/**
	 * Written only by onKeyBoardShown and onKeyBoardHidden.
	 */
	private boolean mIsKeyboardShown = false;

	/**
	 * Pending requests, set when a button click hides the keyboard and consumed in
	 * onKeyBoardHidden, which opens the panel once the keyboard is gone.
	 */
	private boolean mNeedShowEmotion = false;
	private boolean mNeedShowAdditional = false;

	/**
	 * Together these decide in setDraft whether the draft is written back; mTextChanged is set by
	 * every text change once the watcher is attached.
	 */
	private boolean mHasOldDraft = false;
	private boolean mTextChanged = false;
	
	@SuppressLint("InflateParams")
	public InputBoxView(TeampelChatActivity activity)
	{
		mActivity = activity;
		// With ADJUST_RESIZE the window shrinks while the keyboard is open, so the input bar stays
		// above it.
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.chat_inputbox, null);

        mEditor = (EditText) mView.findViewById(R.id.edit);
        mInputEmotion = (ImageButton) mView.findViewById(R.id.inputEmotion);
        mInputAdditional = (ImageButton) mView.findViewById(R.id.inputAdditional);
        mInputSendMsg = (Button) mView.findViewById(R.id.inputSendMsg);
        mAnimateView = (LinearLayout) mView.findViewById(R.id.animateView);
        
        mEditor.setSingleLine(false);
        mEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mEditor.setOnFocusChangeListener(new EditOnFocusChangeListener());
        mEditor.setOnTouchListener(new EditOnTouchListener());
        // Limits the editor to five lines of text plus its padding; longer text scrolls inside it.
        mEditor.setMaxHeight(mEditor.getCompoundPaddingTop() + mEditor.getLineHeight() * 5 + mEditor.getCompoundPaddingBottom());
        
        // The draft is loaded before the text watcher is attached below, so filling it sets no
        // mTextChanged and an '@' in the draft opens no member selector.
        initDraft();
        // Shows send or additional to match whatever text the draft left.
        setInputSendMsgVisible();
        
        mEditor.addTextChangedListener(new EditorTextChangeListener());
        mInputEmotion.setOnClickListener(new ImageButtonClickEmotion());
        mInputAdditional.setOnClickListener(new ImageButtonClickAdditional());
        mInputSendMsg.setOnClickListener(new ButtonClickSendMsg());

        mAtMemberSelListener = new AtMemberSelectorListener();
	}

	public TeampelChatActivity getActivity()
	{
		return mActivity;
	}
	
	public View getView()
	{
		return mView;
	}
	
	public LinearLayout getAnimateView()
	{
		return mAnimateView;
	}
	
	public EditText getEditor()
	{
		return mEditor;
	}
	
	public String getContent()
	{
        final Editable editable = mEditor.getText();
        String text;
        InputBoxBaseSpan[] spans = editable.getSpans(0, (mEditor.getText().length()), InputBoxBaseSpan.class);
        if (spans != null && spans.length != 0) 
        {
            // getSpans does not promise any order, so the spans are sorted by start offset before
            // the replacements.
            Arrays.sort(spans, new Comparator<InputBoxBaseSpan>() {
                @Override
                public int compare(InputBoxBaseSpan a, InputBoxBaseSpan b) {
                    return editable.getSpanStart(a) - editable.getSpanStart(b);
                }
            });
            StringBuilder stringBuilder = new StringBuilder(editable.toString());
            // Replacing from the last span back keeps the earlier offsets valid. If a span at 2
            // were first swapped for six characters, a span at 5 would move to 10.
            for (int i = spans.length - 1; i >= 0; i--) 
            {
            	int start = editable.getSpanStart(spans[i]);
            	int end = editable.getSpanEnd(spans[i]);
            	stringBuilder.replace(start, end, spans[i].getReplacementText());
            }
            text = stringBuilder.toString();
        } 
        else
        {
            text = editable.toString();
        }
        return text;
	}
	
	/**
	 * Plain characters gather in text and are flushed before each emoticon or mention, so the
	 * order is kept. An emoticon prefix with no matching icon is dropped. An opening mention
	 * delimiter with no closing one is dropped and the scan goes on.
	 */
	public void setContent(String content)
	{
		Editable editable = mEditor.getText();

	    StringBuilder text = new StringBuilder();
        char EMOTION_PREFIX = EmotionManagerWrapper.getPrifix();
	    
		for(int i = 0;i < content.length();i++)
		{
			char c = content.charAt(i);

			if(EMOTION_PREFIX == c)
			{
				if(text.length() > 0)
				{
					editable.append(text);
					text.delete(0, text.length());
				}
				
				// The whole rest of the string from the prefix on is given to matchIcon, and i is
				// then moved past the icon's prefixed shortcut. A 4-character shortcut at i=10
				// sets i to 13, and the loop goes on at 14.
				String shortcut = content.substring(i);
				String icon = EmotionManagerWrapper.matchIcon(shortcut);
				if(icon != null)
				{
					insertEmotion(icon);
					// minus 1, because we will add i after continue
					shortcut = EmotionManagerWrapper.getShortcutWithPrefix(icon);
					i = i + shortcut.length() - 1;
				}
				
				continue;
			}

			if(AT_MEMBER_PREFIX == c)
			{
				if(text.length() > 0)
				{
					editable.append(text);
					text.delete(0, text.length());
				}
				
				// Looks for the closing delimiter only after the opening one.
				int e = content.indexOf(AT_MEMBER_PREFIX,i + 1);
				if(e >= 0)
				{
					String member = content.substring(i + 1, e);

					// Drops the first character, which getReplacementText writes as '@' right
					// after the opening delimiter.
					String showName = member.substring(1);
					int memberID = findUserByShowName(showName);
					// findUserByShowName returns 0 when no member matches; in that case the raw
					// "@name" text is kept as plain text.
					if(memberID != 0)
					{
						insertAtMember(memberID);
					}
					else
					{
						editable.append(member);
					}
					// The loop increment then resumes just after the closing delimiter.
					i = e;
				}
				continue;
			}

			text.append(c);
		}
		
		if(text.length() > 0)
		{
			editable.append(text);
		}
	}
	
	public ImageButton getEmotionButton()
	{
		return mInputEmotion;
	}
	
	/**
	 * mTextChanged is reset after setContent, so a restored draft that the user has not edited
	 * does not count as a change.
	 */
	private void initDraft()
	{
		mHasOldDraft = false;
		mTextChanged = false;
		String draft = mActivity.getLastDraft();
		if(draft.isEmpty() == false)
		{
			setContent(draft);
			mHasOldDraft = true;
			mTextChanged = false;
		}
	}
	
	/**
	 * The draft is written when none existed at load, even if the content is empty, or when the
	 * text was edited. A restored draft left untouched is not written again.
	 */
	public void setDraft()
	{
		if(mHasOldDraft == false || mTextChanged == true)
		{
			mActivity.setLastDraft(getContent(), true);
		}
	}
	
	public boolean isKeyboardShown()
	{
		return mIsKeyboardShown;
	}
	
	public void setInputSendMsgVisible()
	{
        boolean bHasText = false;
        // A lone emoticon or mention placeholder counts as text here.
        if(mEditor.getText().length() > 0)
        {
        	bHasText = true;
        }
        
        mInputAdditional.setVisibility(bHasText ? View.GONE : View.VISIBLE);
        mInputSendMsg.setVisibility(bHasText ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * A height of 0 collapses the layout. Any other value uses wrap_content with that value as the
	 * minimum, so the layout can still grow with its children.
	 */
	private void setLinearLayoutHeight(LinearLayout linearLayout, int height)
	{
		if(0 == height)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
			params.height = 0;
			linearLayout.setLayoutParams(params);
			linearLayout.setMinimumHeight(0);
		}
		else
		{
			// set height to -2, then it will adapt to child height automatically
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
			params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			linearLayout.setLayoutParams(params);
			linearLayout.setMinimumHeight(height);
		}
	}
	
	/**
	 * Empty content sends nothing. Only when the activity reports success are the editor and the
	 * stored draft cleared.
	 */
	public void sendText()
	{
		String str = getContent();
		if(str.length() == 0)
		{
			return;
		}
		
		if(mActivity.sendText(str) == true)
		{
			// The line count is read before setText("") resets it. More than one line asks
			// moveToMessageBottom to move.
			int lineCount = mEditor.getLineCount();
			boolean needMoveToBottom = lineCount <= 1 ? false : true;
			mEditor.setText("");
			mActivity.setLastDraft("", false);
			
			mActivity.moveToMessageBottom(needMoveToBottom);
		}
	}
	
	public void insertText(String text) 
	{
		mEditor.append(text);
	}
	
	/**
	 * The selection is replaced with one placeholder character, so an emoticon takes exactly one
	 * editor character. EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span.
	 */
	public void insertEmotion(String emotionIcon) 
	{
		SpannableString spannableString = new SpannableString("\ufffc");
		EmotionSpan emotionSpan = new EmotionSpan(emotionIcon);
		spannableString.setSpan(emotionSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		int selectionStart = mEditor.getSelectionStart();
		int selectionEnd = mEditor.getSelectionEnd();
		mEditor.getText().replace(selectionStart, selectionEnd, spannableString);
	} 	
	
	public void insertAtMember(int userID) 
	{
		insertAtMember(userID, false);
	}
	
	public void insertAtMember(int userID, boolean needSpace) 
	{
		SpannableString spannableString = new SpannableString("\ufffc");
		AtMemberSpan atMemberSpan = new AtMemberSpan(userID);
		spannableString.setSpan(atMemberSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		int selectionStart = mEditor.getSelectionStart();
		int selectionEnd = mEditor.getSelectionEnd();
		mEditor.getText().replace(selectionStart, selectionEnd, spannableString);
		
		// The space goes in at the cursor, which the replacement has left after the mention, so it
		// separates the mention from the text that follows.
		if(needSpace)
		{
			mEditor.getText().insert(mEditor.getSelectionStart(), " ");
		}
	} 	

	/**
	 * A selection is deleted whichever end comes first. A bare cursor deletes the one character
	 * before it, or nothing at position 0. A placeholder is one character, so one call removes a
	 * whole emoticon or mention.
	 */
	public void deleteText()
	{
		int count = mEditor.getText().length();
		if(count != 0){

			int current = mEditor.getSelectionStart();
			int select = mEditor.getSelectionEnd();
			if (current < select){
				mEditor.getText().delete(current, select);
			} else if (current > select){
				mEditor.getText().delete(select, current);
			} else {
				if (current > 0){
				mEditor.getText().delete(current - 1, current);
				}
			}

		}
	} 
	
	private void enterTextMode()
	{   
		// The flag is set before the keyboard is asked for, so onKeyBoardShown takes the
		// text-focused branch.
		mIsInputTextFocused = true;
		mEditor.requestFocus();
		mActivity.showSoftInput(mEditor);
	}
	
	private void leaveTextMode()
	{
		// The flag is cleared before hiding, so onKeyBoardHidden skips the deactivate branch and
		// can open a pending panel.
		mIsInputTextFocused = false;
		mActivity.hideSoftInput();
		mEditor.clearFocus();
	}

	private void enterEmotionMode()
	{   
		mIsInputEmotionDown = true;
		mInputEmotion.setImageResource(R.drawable.inputbox_keyboard_button);
		
		// The panel is built and added on first use, then kept and switched with visibility. Both
		// the container and the panel get the minimum height.
		if(mInputEmotionView == null)
		{
			mInputEmotionView = new InputEmotionView(this);
			getAnimateView().addView(mInputEmotionView.getView());
		}
		
		mInputEmotionView.getView().setVisibility(View.VISIBLE);

		setLinearLayoutHeight(getAnimateView(), KEYBOARD_DEFAULT_HEIGHT);
		setLinearLayoutHeight(mInputEmotionView.getView(), KEYBOARD_DEFAULT_HEIGHT);
	}
	
	private void leaveEmotionMode()
	{
		mIsInputEmotionDown = false;
		mInputEmotion.setImageResource(R.drawable.inputbox_emotion_button);
		
		// The container is collapsed only if the panel was ever built.
		if(mInputEmotionView != null)
		{
			mInputEmotionView.getView().setVisibility(View.GONE);
			setLinearLayoutHeight(getAnimateView(), 0);
		}
	}

	private void enterAdditionalMode()
	{
		mIsInputAdditionalDown = true;
		mInputAdditional.setImageResource(R.drawable.inputbox_keyboard_button);
		
		// Same lazy build-and-keep pattern as the emoticon panel.
		if(mInputAdditionalView == null)
		{
			mInputAdditionalView = new InputAdditionalView(mActivity, this);
			getAnimateView().addView(mInputAdditionalView.getView());
		}

		mInputAdditionalView.getView().setVisibility(View.VISIBLE);
		
		setLinearLayoutHeight(getAnimateView(), KEYBOARD_DEFAULT_HEIGHT);
		setLinearLayoutHeight(mInputAdditionalView.getView(), KEYBOARD_DEFAULT_HEIGHT);
	}

	private void leaveAdditionalMode()
	{
		mIsInputAdditionalDown = false;
		mInputAdditional.setImageResource(R.drawable.inputbox_add_button);
		
		if(mInputAdditionalView != null)
		{
			mInputAdditionalView.getView().setVisibility(View.GONE);
			setLinearLayoutHeight(getAnimateView(), 0);
		}
	}
	
	/**
	 * If the keyboard appears while nothing is active, the user tapped the editor, so text mode
	 * starts. If a panel was down, it closes because the keyboard takes its place.
	 */
	protected void onKeyBoardShown() {
		mIsKeyboardShown = true;
		if(mIsInputActived == false)
		{
			mIsInputTextFocused = true;
			mIsInputActived = true;
		}
		else if(mIsInputTextFocused == true)
		{
			Utility.OutputDebug("onKeyBoardShown, text is focused!");
		}
		else if(mIsInputEmotionDown == true)
		{
			leaveEmotionMode();
			mIsInputTextFocused = true;
		}
		else if(mIsInputAdditionalDown == true)
		{
			leaveAdditionalMode();
			mIsInputTextFocused = true;
		}
		else
		{
			Utility.OutputDebug("onKeyBoardShown, Un-expected!");
		}
	}

	/**
	 * If text mode caused the hide, the whole input deactivates. Otherwise a pending panel request
	 * opens now that the keyboard is gone, and the input stays active.
	 */
	protected void onKeyBoardHidden() {
		mIsKeyboardShown = false;
		if(mIsInputActived == true)
		{
			if(mIsInputTextFocused == true)
			{
				Utility.OutputDebug("onKeyBoardHidden, text is focused");
				mIsInputTextFocused = false;
				mIsInputActived = false;
			}
			else if(mNeedShowEmotion == true)
			{
				Utility.OutputDebug("onKeyBoardHidden, emotion is down!");
				mNeedShowEmotion = false;
				enterEmotionMode();
			}
			else if(mNeedShowAdditional == true)
			{
				Utility.OutputDebug("onKeyBoardHidden, additional is down!");
				mNeedShowAdditional = false;
				enterAdditionalMode();
			}
			else
			{
				Utility.OutputDebug("onKeyBoardHidden without anymode actived!");
			}
		}
	}
	
	public boolean isActived()
	{
		return mIsInputActived;
	}
	
	public boolean isTextFocused()
	{
		return mIsInputTextFocused;
	}
	
	/**
	 * Leaves whichever mode is on, checked in the same order as the handlers, then marks the input
	 * inactive.
	 */
	public void deActive()
	{
		if(mIsInputTextFocused == true)
			leaveTextMode();
		else if(mIsInputEmotionDown == true)
			leaveEmotionMode();
		else if(mIsInputAdditionalDown == true)
			leaveAdditionalMode();
		
		mIsInputActived = false;
	}

	public void onDestroy() {
		if(mInputAdditionalView != null)
		{
			mInputAdditionalView.onDestroy();
		}
		
		// The activity reference is dropped, so this is meant to be the last call.
		mActivity = null;
	}
	
	/**
	 * When inactive, opens the panel. When the keyboard is up, hides it and leaves the panel to
	 * onKeyBoardHidden. When the panel is down, closes it and returns to the keyboard. From the
	 * additional panel, swaps straight across because there is no keyboard to wait for.
	 */
	private class ImageButtonClickEmotion extends OnOneClickListener {

		public void onOneClick(View v) 
		{
			if(mIsInputActived == false)
			{
				mIsInputActived = true;
				enterEmotionMode();
			}
			else if(mIsInputTextFocused == true)
			{
				leaveTextMode();
				mNeedShowEmotion = true;
			}
			else if(mIsInputEmotionDown == true)
			{
				leaveEmotionMode();
				// enterTextMode is posted to the view's queue, so it runs after this click handler
				// returns.
				getView().post(new Runnable() {
					@Override
					public void run() {
						enterTextMode();
					}
				});
			}
			else if(mIsInputAdditionalDown == true)
			{
				leaveAdditionalMode();
				enterEmotionMode();
			}
		}			
	}

	/**
	 * Mirrors the emoticon handler with the two panels' roles swapped.
	 */
	private class ImageButtonClickAdditional extends OnOneClickListener {

		public void onOneClick(View v) 
		{
			if(mIsInputActived == false)
			{
				mIsInputActived = true;
				enterAdditionalMode();
			}
			else if(mIsInputTextFocused == true)
			{
				leaveTextMode();
				mNeedShowAdditional = true;
			}
			else if(mIsInputEmotionDown == true)
			{
				leaveEmotionMode();
				enterAdditionalMode();
			}
			else if(mIsInputAdditionalDown == true)
			{
				leaveAdditionalMode();
				getView().post(new Runnable() {
					@Override
					public void run() {
						enterTextMode();
					}
				});
			}
		}			
	}

	private class ButtonClickSendMsg extends OnOneClickListener {

		public void onOneClick(View v) 
		{
			sendText();
		}			
	}

	private class EditOnFocusChangeListener implements View.OnFocusChangeListener {

		public void onFocusChange(View v, boolean hasFocus) {
			Utility.OutputDebug("EditOnFocusChangeListener.onFocusChange, hasFocus=" + hasFocus);
		}
	}	  

	/**
	 * On finger-up on the editor while no keyboard is shown, an open panel closes and text focus
	 * is recorded before onKeyBoardShown arrives. Returning false lets the EditText still handle
	 * the touch and bring up the keyboard.
	 */
	private class EditOnTouchListener implements View.OnTouchListener {

		@SuppressLint("ClickableViewAccessibility") @Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			Utility.OutputDebug("EditOnTouchListener.onTouch=" + event.getAction());
			if(v == mEditor && event.getAction() == MotionEvent.ACTION_UP && mIsKeyboardShown == false)
			{
				Utility.OutputDebug("will enter text mode, this make text focused");
				if(mIsInputActived == true)
				{
					if(mIsInputEmotionDown == true)
					{
						leaveEmotionMode();
					}
					else if(mIsInputAdditionalDown == true)
					{
						leaveAdditionalMode();
					}
					mIsInputTextFocused = true;
				}
			}
			
			return false;
		}
		
	}	  

	private class EditorTextChangeListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Utility.OutputDebug("beforeTextChanged, s = " + s.toString() + ", start = " + start + ", count = " + count + ", after = " + after);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Utility.OutputDebug("onTextChanged, s = " + s.toString() + ", start = " + start + ", before = " + before + ", count = " + count);
			mTextChanged = true;
			setInputSendMsgVisible();
			
			if(1 == count && s.charAt(start) == '@')
			{
				if(0 == start)
				{
					mActivity.popupMemberSelectorWithListener(mAtMemberSelListener);
				}
				else if(Character.isWhitespace(s.charAt(start - 1)))
				{
					mActivity.popupMemberSelectorWithListener(mAtMemberSelListener);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			Utility.OutputDebug("afterTextChanged, s = " + s.toString());
		}
		
	}
	
	/**
	 * Removes the '@' just before the cursor, if there is one, then inserts the mention and a
	 * trailing space. If the cursor has moved away from the '@', nothing is deleted.
	 */
	private class AtMemberSelectorListener implements TeampelChatActivity.ITeampelChatMemberSelectorListener
	{
		@Override
		public void onSelectMember(int memberID) {
			int sel = mEditor.getSelectionStart();
			if(sel > 0)
			{
				if(mEditor.getText().charAt(sel -1) == '@')
				{
					mEditor.getText().delete(sel -1, sel);
				}
			}
			
			insertAtMember(memberID, true);
		}
	}

	/**
	 * Scans the members in order and returns the first exact show-name match, so a repeated name
	 * resolves to its earliest ID. Returns 0 when there are no members or no match.
	 */
	private int findUserByShowName(String name)
	{
		MobileMessageWrapper.MobileMessageBox msgBox = getActivity().getMessaggeBox();
		int[] IDs = msgBox.getMembers();
		if(IDs == null)
		{
			return 0;
		}
		
		for(int i = 0;i < IDs.length;i++)
		{
			TeampelUser user = new TeampelUser(IDs[i]);
			if(user.getShowName().equals(name))
			{
				return IDs[i];
			}
		}
		
		return 0;
	}

	/**
	 * The shared base lets getContent find both span kinds with one getSpans call and ask each for
	 * its serialized text.
	 */
	private abstract class InputBoxBaseSpan extends ReplacementSpan
	{
		public abstract String getReplacementText();
	}
	
	/**
	 * mContent is fixed from the show name at construction; getReplacementText reads the name
	 * again.
	 */
	private class AtMemberSpan extends InputBoxBaseSpan
	{
		private TeampelUser mAtMember;
		private String mEllipsedContent;
		private String mContent;
		
		public AtMemberSpan(int userID)
		{
			mAtMember = new TeampelUser(userID);
			mContent = "@" + mAtMember.getShowName();
		}
		
        /**
         * The width available is the editor width minus its total padding and 5dp. The text is cut
         * to fit with an ellipsis at the end and cached for draw, so draw needs getSize to have
         * run first. The paint's own metrics go into fm, so the line height stays the same.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
        {

            TextPaint tp = (TextPaint) paint;
            int limitWith = mEditor.getWidth() 
            		- mEditor.getTotalPaddingLeft() 
            		- mEditor.getTotalPaddingRight();
            limitWith -= GUIImageWrapper.dpToPx(5);
            mEllipsedContent = TextUtils.ellipsize(mContent, tp, limitWith, TextUtils.TruncateAt.END).toString();

            Rect rect = new Rect();
            paint.getTextBounds(mEllipsedContent, 0, mEllipsedContent.length(), rect);

            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            
            return rect.width();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) 
        {
            // The background runs from x and top down to the line bottom, as wide as the text
            // bounds, and the text is then drawn over it on baseline y.
            Rect rect = new Rect();
            paint.getTextBounds(mEllipsedContent, 0, mEllipsedContent.length(), rect);
            rect.offsetTo((int) x, top);
            rect.bottom = bottom;
            Paint fillPaint = new Paint();
            fillPaint.setColor(mView.getContext().getResources().getColor(R.color.message_url_background_pressed));
            fillPaint.setStyle(Paint.Style.FILL);
            
            canvas.drawRect(rect, fillPaint);
            canvas.drawText(mEllipsedContent, x, y, paint);
        }

        @Override
        public String getReplacementText()
        {
        	return AT_MEMBER_PREFIX + "@" + mAtMember.getShowName() + AT_MEMBER_PREFIX;
        }
	}

	/**
	 * The bitmap is decoded once from the default emotion path and drawn scaled into an mDim
	 * square.
	 */
	private class EmotionSpan extends InputBoxBaseSpan
	{
		private int mVerticalAlignment;
		private String mEmotionIcon;
		private Bitmap mEmotionBitmap;
		private int mDim;
		
		public EmotionSpan(String icon)
		{
			this(icon, DynamicDrawableSpan.ALIGN_BOTTOM);
		}
		
		public EmotionSpan(String icon, int verticalAlignment)
		{
			mEmotionIcon = icon;
			mVerticalAlignment = verticalAlignment;
			
			String filename = EmotionManagerWrapper.getDefaultEmotionPath(icon);
			mEmotionBitmap = BitmapFactory.decodeFile(filename);
		}
		
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) 
        {
        	// mDim is fixed on the first call from the font: ascent -30 and descent 8 give 38. The
        	// line is then reshaped to ascent -38. For anything other than baseline alignment,
        	// descent becomes 0, so the image rests on the line bottom. Width and height are both
        	// mDim.
        	if (fm == null) 
        	{
        		fm = new Paint.FontMetricsInt();
        	}
        	else 
        	{
        		// 如果 fm 不为NULL，将保存文本的行距  
        		paint.getFontMetricsInt(fm);
        	}
            
        	if (mDim == 0) 
        	{
        		// 获取emoji的尺寸（高度）
        		mDim = -fm.ascent + fm.descent;
        	}
            
        	if (fm != null) 
        	{
        		// 修改Emoji的行距以使它适应mDim
        		fm.ascent = -mDim;
        		if(mVerticalAlignment != DynamicDrawableSpan.ALIGN_BASELINE)
        		{
        			fm.descent = 0;
        		}
        		
        		fm.top = fm.ascent;
        		fm.bottom = fm.descent;
        	}
        	
        	return mDim;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) 
        {
        	// The origin moves to x and bottom - mDim. With baseline alignment it rises by the
        	// font descent, so the image's lower edge sits on the baseline.
        	canvas.save();  
            
            int transY = bottom - mDim;
        	if(mVerticalAlignment == DynamicDrawableSpan.ALIGN_BASELINE)
        	{
        		transY -= paint.getFontMetricsInt().descent;
        	}
        	
        	canvas.translate(x, transY);  
        	
            Rect src = new Rect();
            src.right = mEmotionBitmap.getWidth();
            src.bottom = mEmotionBitmap.getHeight();

            Rect dst = new Rect();
            dst.right = mDim;
            dst.bottom = mDim;

            Matrix matrix = new Matrix();
            // FILL maps the whole bitmap onto the mDim square, stretching it if it is not square.
            matrix.setRectToRect(new RectF(src), new RectF(dst), Matrix.ScaleToFit.FILL);
            
            // Filtering is switched on only for this draw and then restored, so the shared paint
            // is unchanged for the text that follows.
            boolean filterBitmap = paint.isFilterBitmap();
            paint.setFilterBitmap(true);

            canvas.drawBitmap(mEmotionBitmap, matrix, paint);  
            paint.setFilterBitmap(filterBitmap);
        	
        	canvas.restore();  
        }
        
        @Override
        public String getReplacementText()
        {
        	// The prefixed shortcut is the form that setContent's emoticon branch parses back into
        	// a span.
        	return EmotionManagerWrapper.getShortcutWithPrefix(mEmotionIcon);
        }
	}
	
}
