/*
 * Shows one note's subject and HTML body in a web-view editor, either as a read-only viewer or as
 * an editable page, and writes edits back to the note object. The constructor reaches the note's
 * manager through its catalog. onCreate takes references, registers for note events and either
 * starts a database load or resets the content at once; onHtmlEditorPrepared later fills the
 * editor. Edits are tracked by dirty flags plus a comparison with mSrcHtml, a snapshot of the
 * editor HTML taken after each reset. Back presses, the custom button and login state changes lead
 * into save or upload, which read the HTML asynchronously, and onDestroy undoes what onCreate
 * registered.
 */
package com.velvivex.teampel.note;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.velvivex.teampel.ContainsEmojiTextWatcher;
import com.velvivex.teampel.GPopupDropMenu;
import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.login.LoginWrapper;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.utility.TeampelHtmlEditorBase;
import com.velvivex.teampel.utility.TeampelXWalkHtmlEditor;

import java.util.ArrayList;

public class NoteEditorActivity extends TeampelFakeActivity
	implements TeampelHtmlEditorBase.ITeampelHtmlEditorListener, TeampelHtmlEditorBase.ITeampelHtmlEditorSearchListener,
		TeampelNoteWrapper.ITeampelNoteEventHandler, Handler.Callback
{
	/**
	 * Handed to LoginWrapper in onCreate; its messages reach handleMessage because this activity
	 * is the handler's callback.
	 */
	private Handler mGoStateHandler;
	
	/**
	 * Fixed at construction; chooses viewer mode (subject label, drop menu, status icons) or edit
	 * mode (subject EditText, save or upload on back).
	 */
	private boolean mReadOnly;
	
	private TeampelNoteWrapper.TeampelNote mNote;
	private TeampelNoteWrapper.TeampelNoteManager mNoteMgr;
	
	private TeampelNoteGlobal mGlobal;
	
	private EditText mSubjectEdit;
	private View mSubjectLabelFrame;
	private TextView mSubjectLabel;

	private TeampelXWalkHtmlEditor mContentEdit;
	
	/**
	 * HTML read back from the editor after the last reset or image swap; save, upload and
	 * checkContentChanged count any difference from it as a content edit. While it is still null,
	 * no difference is detected.
	 */
	private String mSrcHtml;
	
	/**
	 * Dirty flags, cleared only once the value has been written into mNote by save or upload.
	 */
	private boolean mSubjectChanged;
	private boolean mContentChanged;
	
	private GPopupDropMenu mDropMenu;
	private ArrayList<GPopupDropMenu.DropMenuItemInfo> mDropMenuItemInfos;
	
	private ImageView mLocalIcon;
	private ProgressBar mProgress;
	
	/**
	 * Set when save or upload starts and cleared only when the page is not finishing, so a second
	 * back press while a save is pending does nothing.
	 */
	private boolean mSavingOrUploading;
	
	/**
	 * Marks the subject dirty after each change the emoji-aware base watcher reports.
	 */
	private class SubjectTextWatcher extends ContainsEmojiTextWatcher
	{
		public SubjectTextWatcher(EditText edit) {
			super(edit);
		}

		@Override
		public void afterContainsEmojiTextChanged(Editable s) {
			mSubjectChanged = true;
		}
	}
	
	/**
	 * Becomes true on the first onHtmlEditorPrepared, so title-bar buttons and the drop menu are
	 * set up once even if the editor reports prepared again.
	 */
	private boolean mPreparedFirst;

	/**
	 * Keeps registerEvent and unRegisterEvent from adding or removing the note registration twice.
	 */
	private boolean mRegisterEvent;
	
	/**
	 * Command number returned by the query that sync starts; onQueryNoteResult matches results
	 * against it and resets it to 0.
	 */
	private int mSyncCmdNo;
	/**
	 * Content version recorded when sync starts; compared with the note's version when the sync
	 * result arrives.
	 */
	private int mSyncVersion;
	
	public NoteEditorActivity(TeampelNoteWrapper.TeampelNote note, boolean readOnly)
	{
		mDropMenuItemInfos = new ArrayList<GPopupDropMenu.DropMenuItemInfo>();
		mGoStateHandler = new Handler(this);
		
		mNote = note;
		mReadOnly = readOnly;
		
		// Native handles are followed from note to catalog to manager, each wrapped in its Java
		// class.
		long nativeObj = mNote.getCatalog();
		TeampelNoteWrapper.TeampelNoteCatalog catalog = new TeampelNoteWrapper.TeampelNoteCatalog(nativeObj);
		nativeObj = catalog.getManager();
		mNoteMgr = new TeampelNoteWrapper.TeampelNoteManager(nativeObj);
	}

	public TeampelNoteWrapper.TeampelNote getNote() 
	{
		return mNote;
	}

	public TeampelNoteGlobal getGlobal() 
	{
		return mGlobal;
	}

	public void setGlobal(TeampelNoteGlobal global) 
	{
		mGlobal = global;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		LoginWrapper.registerStateChangeHandler(mGoStateHandler);

		setContentView(R.layout.note_editor_activity);
		
		enableTitleBar();
		showBackButton();

		mSubjectEdit = (EditText)findViewById(R.id.note_subject);
		
		mSubjectLabelFrame = (View)findViewById(R.id.note_subject_label_frame);
		mSubjectLabel = (TextView)findViewById(R.id.note_subject_label);
		
		BridgeWebView webView = (BridgeWebView)findViewById(R.id.note_webview);
		mContentEdit = new TeampelXWalkHtmlEditor(webView, this);
		mContentEdit.setListener(this);
		mContentEdit.setSearchListener(this);
		mContentEdit.setReadOnly(mReadOnly);
		
		mLocalIcon = (ImageView)findViewById(R.id.note_local_icon);
		mProgress = (ProgressBar)findViewById(R.id.note_progress);
		
		mLocalIcon.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		
		// These references are released in onDestroy, keeping the native note and manager alive
		// while this page exists.
		mNote.addRef();
		mNoteMgr.addRef();
		registerEvent();
		
		mSubjectEdit.setHint(R.string.note_inputsubject);
		// The edit box is filled before the watcher is attached, so this initial text does not
		// mark the subject as changed.
		updateSubject(false);
		mSubjectEdit.addTextChangedListener(new SubjectTextWatcher(mSubjectEdit));
		// Stays disabled until onHtmlEditorPrepared enables it, and hidden unless the page is
		// editable.
		mSubjectEdit.setEnabled(false);
		mSubjectEdit.setVisibility(View.GONE);
		
		// A global injected by setGlobal, as edit() does, is shared; otherwise a new one is built
		// on the note manager.
		if (mGlobal == null) {
			mGlobal = new TeampelNoteGlobal(mNoteMgr, this);
		}
		
		// When the body is not loaded yet, the work continues in onContentLoadedFromDB once the
		// load reports back.
		if (mNote.isContentLoadedFromDB() == false)
		{
			mNote.loadContentFromDB();
		}
		else 
		{
			// A content version older than the note version means the local body is stale, so the
			// server is queried when online.
			if (mNote.getContentVersion() < mNote.getVersion() && TeampelNetState.isNetConnected())
			{
				mNote.query(12);
			}
			
			// mNote在editor outcreate时，可能已经加载过内容,因而执行perpared事件时可能早就执行了
			// 所以这里调用一下resetContent，用于加载页面
			resetContent();
		}
		
		if (mReadOnly == false) 
		{
			mSubjectLabelFrame.setVisibility(View.GONE);
			mSubjectEdit.setVisibility(View.VISIBLE);
		}
		
		updateStatus();
	}
	
	/**
	 * Dismisses the drop menu so it is not left on screen when the page stops.
	 */
	public void onStop() 
	{
		if (mDropMenu != null) {
			mDropMenu.dismissMenu();
		}
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() 
	{
		if (mDropMenu != null)
		{
			mDropMenu.dismissMenu();
			mDropMenu = null;
		}
		
		// Events are unregistered before the note is released because unRegisterEvent still calls
		// mNote.
		unRegisterEvent();
		
		mNote.release();
		mNote = null;

		mNoteMgr.release();
		mNoteMgr = null;
		
		mContentEdit.setListener(null);

		LoginWrapper.unRegisterStateChangeHandler(mGoStateHandler);
		super.onDestroy();
	}
	
	/**
	 * Returns true, consuming the press, unless the editor is prepared and read-only. In edit
	 * mode, save or upload finishes the page itself once the HTML has been read; project notes are
	 * only saved locally, others are also uploaded.
	 */
	@Override
	public boolean onBackPressed()
	{
		boolean ret = true;
		if (mContentEdit.isPrepared()) 
		{
			if (mReadOnly == false) {
				if (mNote.isProjectNote()) {
					save(true);
				} else {
					upload(true);
				}
			}
			else {
				ret = super.onBackPressed();
			}
		}
		return ret;
	}
	
	@Override 
	protected void onCustomClicked() {
		upload(true);
	}
	
	@Override 
	protected void onSearchClicked() {
		mContentEdit.getSearchHandler().setActive(true, true);
	}
	
	/**
	 * Can run more than once; each time the subject is enabled and the body reloaded from the
	 * note.
	 */
	@Override
	public void onHtmlEditorPrepared() 
	{
		mSubjectEdit.setEnabled(true);
		resetContent();
		
		if (mPreparedFirst == false)
		{
			showSearchButton();
			
			if (mReadOnly) {
				initDropMenu();
			} else if (mNote.isProjectNote()) {
				showCustomButton(R.string.note_upload);
			}
		}
		
		mPreparedFirst = true;
	}
	
	/**
	 * Only "tp/image" images start a download, and only when not yet loaded; the result arrives in
	 * onDownloadImage and onDownloadImageResult.
	 */
	@Override
	public void onHtmlEditorClickImage(String filename, String path, String alt) 
	{
		if (alt.equals("tp/emotion"))
		{
		}
		else if (alt.equals("tp/image"))
		{
			if (mNote.isImageLoaded(filename) == false)
				mNote.downloadImage(filename, 0);
		}
	}

	@Override
	public boolean onHtmlEditorClickHyperlink(String path) 
	{
		return false;
	}

	/**
	 * The reasons mouseup, focus, blur and contextmenu are ignored; any other reason, null
	 * included, marks the body dirty in edit mode.
	 */
	@Override
	public void onHtmlContentChanged(String reason)
	{
		if (mReadOnly == false && 
			(reason == null || (
			reason.equals("mouseup") == false && reason.equals("focus") == false && 
			reason.equals("blur") == false && reason.equals("contextmenu") == false)))
		{
			mContentChanged = true;
		}
	}
	
	@Override
	public void onHtmlClickContent() 
	{
	}
	
	@Override
	public void onHtmlSearchResult(int count) 
	{
	}

	/**
	 * Records any pending edit by comparing against the snapshot before the search begins.
	 */
	@Override
	public void onHtmlSearchBegin() 
	{
		checkContentChanged();
	}

	/**
	 * Re-snapshots afterwards when no edit is recorded, so HTML differences left by the search are
	 * not later counted as an edit.
	 */
	@Override
	public void onHtmlSearchEnd() 
	{
		if (mReadOnly == false) {
			if (mContentChanged == false) {
				backupSrcHtml();
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// TeampelNote EventHandler Method
	
	@Override
	public void onContentLoadedFromDB() 
	{
		if (mNote.getContentVersion() < mNote.getVersion() && TeampelNetState.isNetConnected())
		{
			mNote.query(12);
		}
		resetContent();
	}
	
	/**
	 * Passing true refreshes only the label, so text being typed in the edit box is not
	 * overwritten. In viewer mode the body is reloaded when any bit masked by 0xc is set in the
	 * changed fields.
	 */
	@Override
	public void onSaveToDB(boolean history) 
	{
		updateSubject(true);
		
		if (mReadOnly) {
			if ((mNote.getChangedFields() & 0xc) != 0){
				resetContent();
			}
			updateStatus();
		}
	}

	@Override
	public void onQueryNote(int cmdno) 
	{
	}

	@Override
	public void onUploadNote(int cmdno, boolean destroyed, int field) 
	{
		if (mReadOnly) {
			updateStatus();
		}
	}
	
	@Override
	public void onDeleteNote(int cmdno) 
	{
	}
	
	/**
	 * For the sync command, the body reloads only in viewer mode, with no local changes in the 0xc
	 * bits, and when the note's version differs from mSyncVersion: with 5 recorded and version 6
	 * reported, it reloads. For other queries it reloads when there are no such local changes and
	 * either the page is a viewer or no unsaved editor edit exists.
	 */
	@Override
	public void onQueryNoteResult(int cmdno, int result) 
	{
		if (result == 0)
		{
			if (cmdno == mSyncCmdNo)
			{
				mSyncCmdNo = 0;
				
				if (mSyncVersion !=  mNote.getVersion())
				{
					if ((mNote.getChangedFields() & 0xc) == 0 && mReadOnly)
					{
						updateSubject(false);
						resetContent();
					}
				}
			}
			else 
			{
				if ((mNote.getChangedFields() & 0xc) == 0 && (mReadOnly || mContentChanged == false)){
					resetContent();
				}
			}
		}
		else if (result == TeampelNoteWrapper.ERR_Note_Res_NoteNotExist)
		{
			// A viewer stops receiving events once the note no longer exists.
			if (mReadOnly){
				unRegisterEvent();
			}
		}
	}

	@Override
	public void onUploadNoteResult(int cmdno, boolean destroyed, int result, int field) 
	{
		if (result == TeampelNoteWrapper.ERR_Note_Res_NoteNotExist)
		{
			unRegisterEvent();
		}
		else
		{
			if (mReadOnly){
				updateStatus();
			}
		}
	}
	
	@Override
	public void onDeleteNoteResult(int cmdno, int result) 
	{
	}
	
	@Override
	public void onUploadImage(String filename) 
	{
		updateStatus();
	}
	
	@Override
	public void onUploadImageResult(String filename, int result) 
	{
		updateStatus();
	}
	
	/**
	 * Shows the loading placeholder, then re-snapshots, because swapping the image source changes
	 * the HTML without any user edit.
	 */
	@Override
	public void onDownloadImage(String filename) 
	{
		if (mContentEdit.isPrepared()) 
		{
			String path;
			path = PlatformBridge.getHtmlEditorLoadingImagePath();
			mContentEdit.changeImages(filename, path, null);
			
			if (mReadOnly == false){
				if (mContentChanged == false) {
					backupSrcHtml();
				}
			}
		}
	}
	
	/**
	 * Success swaps in the downloaded path; any other result shows the failure placeholder. Either
	 * way the snapshot is refreshed when no edit is pending.
	 */
	@Override
	public void onDownloadImageResult(String filename, String path, int result) 
	{
		if (mContentEdit.isPrepared()) 
		{
			if (result == 0)
			{
		    	mContentEdit.changeImages(filename, path, null);
			}
			else 
			{
				path = PlatformBridge.getHtmlEditorLoadFailedImagePath();
		    	mContentEdit.changeImages(filename, path, null);
			}
			
			if (mReadOnly == false){
				if (mContentChanged == false) {
					backupSrcHtml();
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// LoginWrapper Listener Method
	
	@Override
	public boolean handleMessage(Message msg) 
	{
		// 登录状态变为 2 时先保存到本地
		if (msg.getData().getInt("newstate") == 2)
		{
			save(false);
		}
		return true;
	}
	
	/**
	 * Does nothing until the editor is prepared; onHtmlEditorPrepared calls it again later.
	 */
	private void resetContent() 
	{
		if (mContentEdit.isPrepared()) {
			String html = mNote.getHtml();
			resetContent(html);
		}
	}
	
	/**
	 * In edit mode the snapshot is taken after setHtml, so the freshly loaded body counts as
	 * unchanged.
	 */
	private void resetContent(String html) 
	{
    	mContentEdit.setHtml(html);

		if (mReadOnly == false)
		{
			backupSrcHtml();
		}
	}
	
	/**
	 * The label is always updated; the edit box only when readonly is false and the current user
	 * is the creator. A null or empty subject shows the no-subject string and clears the box, so
	 * its hint shows.
	 */
	private void updateSubject(boolean readonly) 
	{
		TeampelUser user = new TeampelUser(mNote.getCreator());
		
		String subject = mNote.getSubject();
		if (subject == null || subject.isEmpty()) {
			mSubjectLabel.setText(R.string.note_nosubject);
			if (readonly == false && user.isSelf()) {
				mSubjectEdit.setText(null);
			}
		} else {
			mSubjectLabel.setText(subject);
			if (readonly == false && user.isSelf()) {
				mSubjectEdit.setText(subject);
			}
		}
	}
	
	/**
	 * Edit mode hides both indicators. In a viewer, progress shows while an upload command or
	 * image upload is pending; otherwise the local icon shows when getChangedFields is non-zero.
	 */
	private void updateStatus() 
	{
		if (mReadOnly == false) {
			mLocalIcon.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
		}else {
			if (mNote.getUploadingCmdNo() != 0 || mNote.isUploadingImage()) {
				mLocalIcon.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
			}else {
				if (mNote.getChangedFields() != 0) {
					mLocalIcon.setVisibility(View.VISIBLE);
					mProgress.setVisibility(View.GONE);
				} else {
					mLocalIcon.setVisibility(View.GONE);
					mProgress.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * The HTML arrives through a callback, so mSrcHtml can lag briefly behind this call.
	 */
	private void backupSrcHtml() 
	{
		mContentEdit.getHtml(new TeampelHtmlEditorBase.ITeampelHtmlEditorGetHtmlCallback() {
			@Override
			public void onGetHtml(String html) {
				mSrcHtml = html;
			}
	    });
	}
	
	/**
	 * Built once. Items are rebuilt before each pop so the upload or sync entry matches the
	 * current changed fields, and clicks are dispatched by string id because the item positions
	 * vary.
	 */
	private void initDropMenu()
	{
		if (mDropMenu == null)
		{
			mDropMenu = new GPopupDropMenu();
			createDropMenuItems();
			mDropMenu.createMenuByTitlebar(this, mDropMenuItemInfos, new GPopupDropMenu.OnDropMenuListener() 
			{
					@Override
					public void onPrePopMenu() {
						hideSoftInput();
						createDropMenuItems();
						mDropMenu.setDropMenuItemInfos(mDropMenuItemInfos);
					}
					
					@Override
					public void onClickItem(View itemView, int position) {
						GPopupDropMenu.DropMenuItemInfo info = mDropMenuItemInfos.get(position);
						
						if (info.stringid == R.string.edit){
							edit();
						}else if (info.stringid == R.string.note_upload){
							mNote.upload(31);
						}else if (info.stringid == R.string.note_sync){
							sync();
						}
					}
			});
		}
	}
	
	/**
	 * Edit appears only for the creator, followed by sync when no fields are changed locally, or
	 * upload otherwise; a creator with local changes gets [edit, upload]. In edit mode the list
	 * stays empty.
	 */
	private void createDropMenuItems() {
		mDropMenuItemInfos.clear();
		
		TeampelUser user = new TeampelUser(mNote.getCreator());
		if (mReadOnly)
		{
			if (user.isSelf())
			{
				GPopupDropMenu.DropMenuItemInfo info;
				info = new GPopupDropMenu.DropMenuItemInfo(R.drawable.note_edit, R.string.edit);
				mDropMenuItemInfos.add(info);
			}
			if (mNote.getChangedFields() == 0) {
				GPopupDropMenu.DropMenuItemInfo info;
				info = new GPopupDropMenu.DropMenuItemInfo(R.drawable.note_sync, R.string.note_sync);
				mDropMenuItemInfos.add(info);
			} else {
				GPopupDropMenu.DropMenuItemInfo info;
				info = new GPopupDropMenu.DropMenuItemInfo(R.drawable.note_upload, R.string.note_upload);
				mDropMenuItemInfos.add(info);
			}
		}
	}
	
	/**
	 * Opens a second, editable instance on the same note and shares the global; that instance
	 * takes its own references.
	 */
	private void edit() 
	{
		NoteEditorActivity editor = new NoteEditorActivity(mNote, false);
		editor.setGlobal(mGlobal);
		startFakeActivity(editor);
	}
	
	/**
	 * Compares the current HTML with the snapshot, writes only dirty fields, and saves locally
	 * only when something changed. With only the subject typed, setSubject gets the trimmed text
	 * and saveToLocal runs. It then finishes or clears the reentry guard.
	 */
	private void save(final boolean finish) 
	{
		if (mSavingOrUploading == false)
		{
			mSavingOrUploading = true;
			
			mContentEdit.getHtml(new TeampelHtmlEditorBase.ITeampelHtmlEditorGetHtmlCallback() {
				@Override
				public void onGetHtml(String html) 
				{
					boolean changed = false;
					if (mContentChanged == false && mSrcHtml != null && html.equals(mSrcHtml) == false) {
						mContentChanged = true;
					}

					if (mContentChanged || mSubjectChanged) {
						changed = true;
					}
					
					if (mContentChanged)
					{
						mNote.setHtml(html);
						mContentChanged = false;
					}
					
					if (mSubjectChanged)
					{
						mNote.setSubject(mSubjectEdit.getText().toString().trim());
						mSubjectChanged = false;
					}
					
					if (changed) 
					{
						mNote.saveToLocal();
					}
					
					if (finish) 
					{
						finish();
					}
					else 
					{
						mSavingOrUploading = false;
					}
				}
		    });
		}
	}
	
	/**
	 * The flag is checked again inside the callback because an edit may have set it while the HTML
	 * was being read.
	 */
	private void checkContentChanged() 
	{
		if (mContentChanged == false) 
		{
			mContentEdit.getHtml(new TeampelHtmlEditorBase.ITeampelHtmlEditorGetHtmlCallback() {
				@Override
				public void onGetHtml(String html) 
				{
					if (mContentChanged == false) {
						if (mSrcHtml != null && html.equals(mSrcHtml) == false) {
							mContentChanged = true;
						}
					}
				}
		    });
		}
	}
	
	/**
	 * Writes edits like save, then stops after the local save when offline; owner type 2 uses the
	 * activity-aware network check. Upload runs only while getChangedFields is non-zero, which
	 * also covers changes saved earlier but not yet uploaded. When finish is true, the page is
	 * finished on every path.
	 */
	void upload(final boolean finish) 
	{
		if (mSavingOrUploading == false)
		{
			mSavingOrUploading = true;
			
			mContentEdit.getHtml(new TeampelHtmlEditorBase.ITeampelHtmlEditorGetHtmlCallback() {
				@Override
				public void onGetHtml(String html) 
				{
					boolean changed = false;
					if (mContentChanged == false && mSrcHtml != null && html.equals(mSrcHtml) == false) {
						mContentChanged = true;
					}
					if (mContentChanged) {
						changed = true;
					}
					
					if (mContentChanged || mSubjectChanged) {
						changed = true;
					}
					
					if (mContentChanged)
					{
						mNote.setHtml(html);
						mContentChanged = false;
					}
					
					if (mSubjectChanged)
					{
						mNote.setSubject(mSubjectEdit.getText().toString().trim());
						mSubjectChanged = false;
					}
					
					if (changed)
					{
						mNote.saveToLocal();
					}
					
					if (finish == false) {
						mSavingOrUploading = false;
					}
					
					// 网络不可用时只保存到本地，不上传
					if (mNote.getOwnerType() == 2) {
						if (TeampelNetState.isNetConnectedEx(getRealActivity()) == false) {
							if (finish){
								finish();
							}
							return;
						}
					}
					else {
						if (TeampelNetState.isNetConnected() == false) {
							if (finish){
								finish();
							}
							return;
						}
					}
					
					int fields = mNote.getChangedFields();
					if (fields != 0)
					{
						mNote.upload(31);
					}
					
					if (finish){
						finish();
					}
				}
		    });
		}
	}
	
	/**
	 * Does nothing offline; otherwise records the version and command number that
	 * onQueryNoteResult uses.
	 */
	void sync() 
	{
		if (TeampelNetState.isNetConnectedEx(getRealActivity())) 
		{
			mSyncVersion = mNote.getContentVersion();
			mSyncCmdNo = mNote.query(31);
		}
	}
	
	private void registerEvent() 
	{
		if (mRegisterEvent == false)
		{
			mRegisterEvent = true;
			mNote.registerEvent(this);
		}
	}
	
	private void unRegisterEvent() 
	{
		if (mRegisterEvent == true)
		{
			mRegisterEvent = false;
			mNote.unRegisterEvent(this);
		}
	}
}
