/*
 * Drives an HTML editor page inside a web view through a JavaScript bridge, and manages the tool
 * bar and search bar that sit around it inside a fake activity. The constructor registers focus,
 * event and keyboard listeners and inflates the bottom bar. onReady, when called, registers the
 * bridge handlers, extracts the editor assets when needed and loads editor.html. Until the page
 * sends "editor ready", getHtml calls are dropped and setHtml input is buffered; after that, state
 * is pushed through bridge handlers or javascript: URLs. The search and tool inner handlers share
 * the keyword, match count and highlight index fields and take turns showing the two halves of the
 * bottom bar, and the tool handler turns picked or captured photos into image-manager entries that
 * are inserted into the document.
 */
package com.velvivex.teampel.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.github.lzyzsd.jsbridge.WebViewJavascriptBridge;
import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.gaaiho.singleactivity.ZFakeTitleBar;
import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelBottomBar;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelFakeSearchBar;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.imagemanager.ImageManagerWrapper;
import com.velvivex.teampel.picturepicker.PicturePickerFakeActivity;
import com.velvivex.teampel.setting.SettingWrapper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply loadUrl and reload for their concrete web view. Global focus changes and
 * keyboard events keep the tool bar and the picture button in step with the editor.
 */
public abstract class TeampelHtmlEditorBase
	extends ZFakeActivity.FakeActivityEventHandlerBase
	implements ViewTreeObserver.OnGlobalFocusChangeListener,
		ZRealActivity.IZKeyboardStateListener
{
	/**
	 * Page events are forwarded here from the bridge handlers. onHtmlEditorClickHyperlink returns
	 * true when the listener has handled the link; otherwise a view intent is started for it.
	 */
	public interface ITeampelHtmlEditorListener {
		public void onHtmlEditorPrepared();
		public void onHtmlEditorClickImage(String md5, String path, String filetype);
		public boolean onHtmlEditorClickHyperlink(String url);
		public void onHtmlClickContent();
		public void onHtmlContentChanged(String caller);
	}

	/**
	 * Receives the HTML asynchronously from the bridge reply; it is never called while the editor
	 * is unprepared.
	 */
	public interface ITeampelHtmlEditorGetHtmlCallback {
		public void onGetHtml(String html);
	}

	/**
	 * Begin fires when the search bar activates, a result fires after each search or searchEnd
	 * reply, and end fires when the bar deactivates.
	 */
	public interface ITeampelHtmlEditorSearchListener {
		public void onHtmlSearchBegin();
		public void onHtmlSearchResult(int count);
		public void onHtmlSearchEnd();
	}

	/**
	 * Manifest meta-data key holding the asset version that extractEditorFiles compares against
	 * the stored extraction version.
	 */
	protected static final String VERSION_KEY = "com.velvivex.teampel.TeampelHtmlEditor.VERSION";
	/**
	 * Request code for the camera intent; fini also uses it to finish a pending camera activity.
	 */
	protected static final int PHOTO_CAPTURE = 10;

	protected TeampelFakeActivity mActivity;
	protected WebViewJavascriptBridge mBridge;
	protected ITeampelHtmlEditorListener mListener;
	protected ITeampelHtmlEditorSearchListener mSearchListener;
	/**
	 * Becomes true only in the default bridge handler on "editor ready" and is not reset in this
	 * class.
	 */
	protected boolean mPrepared;
	/**
	 * Latest HTML passed to setHtml before preparation; it is sent and cleared once the editor
	 * reports ready.
	 */
	protected String mInitHtml;
	/**
	 * Stored even before preparation so the ready handler can reapply it.
	 */
	protected boolean mReadOnly;

	/**
	 * Both handlers are inner instances created by field initializers, which run before the
	 * constructor body calls init.
	 */
	protected NoteEditorSearchHandler mSearchHandler = new NoteEditorSearchHandler();
	protected NoteEditorToolHandler mToolHandler = new NoteEditorToolHandler();
	/**
	 * Null when no search is running, because empty keywords are normalized to null.
	 */
	protected String mSearchKeyword;
	protected int mSearchResultCount;
	/**
	 * Zero-based index of the highlighted match; the match label shows it plus one.
	 */
	protected int mSearchHighlightIndex;
	protected View mFocusView;
	protected TeampelBottomBar mBottomBar;
	/**
	 * The tool and search halves are children of mBottomBar and are shown one at a time.
	 */
	protected View mToolBottomBar;
	protected View mSearchBottomBar;
	protected View mBottomBarFrame;
	protected View mWebView;

	/**
	 * init runs here, so the activity must already have its view and real activity available.
	 */
	public TeampelHtmlEditorBase(View webview, WebViewJavascriptBridge bridge, TeampelFakeActivity activity) {
		mWebView = webview;
		mBridge = bridge;
		mActivity = activity;
		init();
	}

	public void setListener(ITeampelHtmlEditorListener listener) {
		mListener = listener;
	}

	public void setSearchListener(ITeampelHtmlEditorSearchListener searchListener) {
		mSearchListener = searchListener;
	}

	public void getHtml(final ITeampelHtmlEditorGetHtmlCallback cb) {
		if (!mPrepared) {
			return;
		}

		// The HTML comes back asynchronously, and a null callback simply discards it.
		mBridge.callHandler("getHtml", null, new CallBackFunction() {
			@Override
			public void onCallBack(String data) {
				if (cb != null) {
					cb.onGetHtml(data);
				}
			}
		});
	}

	/**
	 * Before preparation only the most recent HTML is kept. After it, the HTML is sent as {"html":
	 * ...}, and a JSON error is only logged, so an empty object would be sent.
	 */
	public void setHtml(String html) {
		if (!mPrepared) {
			mInitHtml = html;
		}
		else {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("html", html);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mBridge.callHandler("setHtml", jsonObject.toString(), new CallBackFunction() {

				@Override
				public void onCallBack(String data) {

				}

			});
			// The buffered copy is cleared so the ready handler does not replay stale content.
			mInitHtml = null;
		}
	}

	public boolean isReadOnly() {
		return mReadOnly;
	}

	/**
	 * The flag is always stored, but the script runs only when the editor is prepared. The tool
	 * bar is then re-evaluated, which hides it in read-only mode.
	 */
	public void setReadOnly(boolean readOnly) {
		mReadOnly = readOnly;
		if (mPrepared) {
			StringBuilder builder = new StringBuilder();
			builder.append("javascript:tpHtmlEditSetReadonly(")
				.append(readOnly ? "true" : "false")
				.append(")");
			mBridge.evaluateUrl(builder.toString(), null);
			mToolHandler.updateToolBarState();
		}
	}

	public boolean isPrepared() {
		return mPrepared;
	}

	public NoteEditorSearchHandler getSearchHandler() {
		return mSearchHandler;
	}

	/**
	 * execCommand on the editor's document toggles the style of the current selection.
	 */
	public void toggleBold() {
		mBridge.evaluateUrl("javascript:editor.edit.doc.execCommand('bold')", null);
	}

	public void toggleItalic() {
		mBridge.evaluateUrl("javascript:editor.edit.doc.execCommand('italic')", null);
	}

	public void toggleUnderline() {
		mBridge.evaluateUrl("javascript:editor.edit.doc.execCommand('underline')", null);
	}

	/**
	 * The arguments are concatenated as single-quoted script literals exactly as given, and the
	 * third argument is left out entirely when alt is null.
	 */
	public void changeImages(String md5, String path, String alt) {
		StringBuilder builder = new StringBuilder();
		builder.append("javascript:changeImages('")
			.append(md5)
			.append("','")
			.append(path);
		if (alt != null) {
			builder.append("','")
				.append(alt);
		}
		builder.append("')");
		mBridge.evaluateUrl(builder.toString(), null);
	}

	public void insertImage(String md5, String path, String alt) {
		StringBuilder builder = new StringBuilder();
		builder.append("javascript:insertImage('")
			.append(md5)
			.append("','")
			.append(path)
			.append("','")
			.append(alt)
			.append("')");
		mBridge.evaluateUrl(builder.toString(), null);
	}

	/**
	 * A null or empty keyword resets the counters and asks the page to end the search. Any other
	 * keyword restarts at index 0; for example, typing "ab" sends keyword "ab" with index 0.
	 */
	public void search(String keyword) {
		if (TextUtils.isEmpty(keyword)) {
			keyword = null;
		}
		mSearchResultCount = 0;
		mSearchHighlightIndex = 0;
		mSearchKeyword = keyword;
		if (mSearchKeyword == null) {
			searchEnd();
		}
		else {
			search();
		}
	}

	/**
	 * The page is queried again only when the index actually changes and a keyword is active; the
	 * reply refreshes the match count.
	 */
	public void highlightSearchResult(int index) {
		if (mSearchHighlightIndex != index) {
			mSearchHighlightIndex = index;
			if (mSearchKeyword != null) {
				search();
			}
		}
	}

	public int getSearchResultHighlithtIndex() {
		return mSearchHighlightIndex;
	}

	public String getSearchKeyword() {
		return mSearchKeyword;
	}

	public int getSearchResultCount() {
		return mSearchResultCount;
	}

	public View getWebView() {
		return mWebView;
	}

	/**
	 * Any focus change in the activity view re-evaluates tool bar visibility and may close an
	 * active search.
	 */
	@Override
	public void onGlobalFocusChanged(View oldFocus, View newFocus) {
		mToolHandler.onFocusChanged();
		mSearchHandler.onFocusChanged();
	}

	@Override
	public void onKeyboardShown(int keyboardHeight) {
		// The picture button icon depends on whether the picture panel is expanded, so it is
		// refreshed whenever the keyboard appears or disappears.
		mToolHandler.updatePictureBtnResource();
	}

	@Override
	public void onKeyboardChange(int keyboardHeight, int oldKeyboardHeight) {
	}

	@Override
	public void onKeyboardHidden() {
		mToolHandler.updatePictureBtnResource();
	}

	@Override
	public void onFakeActivityPause(ZFakeActivity fakeActivity) {
		// The focus listener is detached while paused, so later focus events cannot show the tool
		// bar again.
		getWebView().setVisibility(View.INVISIBLE);
		mActivity.getView().getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
		mToolHandler.hideToolBar();
		mToolHandler.hideToolBarPictureExpand();
	}

	@Override
	public void onFakeActivityResume(ZFakeActivity fakeActivity) {
		getWebView().setVisibility(View.VISIBLE);
		// Removing before adding avoids a duplicate registration, because init has already added
		// it and resume may run without a prior pause.
		mActivity.getView().getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
		mActivity.getView().getViewTreeObserver().addOnGlobalFocusChangeListener(this);
		// The tool bar comes back only for an editable editor that still holds focus.
		if (!mReadOnly && getWebView().hasFocus()) {
			mToolHandler.showToolBar();
		}
	}

	@Override
	public void onFakeActivityDestroy(ZFakeActivity fakeActivity) {
		if (mActivity.getView().getViewTreeObserver() != null) {
			mActivity.getView().getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
		}
		mActivity.unRegisterEventHandler(this);
		mActivity.getRealActivity().unRegisterKeyboardStateListener(this);
		// Cancels a delayed keyboard hide posted by the search handler after it lost focus.
		mActivity.getView().removeCallbacks(mDelayHideSoftInput);
		mBottomBar.fini();
		mToolHandler.fini();
	}

	@Override
	public boolean onFakeActivityBackPressed(ZFakeActivity fakeActivity) {
		// Back closes an active search first, then a picture panel; with neither open, false lets
		// other handlers treat the press.
		if (mSearchHandler.isActive()) {
			mSearchHandler.setActive(false, true);
		}
		else if (mToolHandler.isBottomBarExpaned()) {
			mToolHandler.hideToolBarPictureExpand();
		}
		else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onRealActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the camera request code is consumed by the tool handler; everything else falls
		// through to the base handler.
		boolean result = mToolHandler.onActivityResult(requestCode, resultCode, data);
		return result ? result : super.onRealActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called from the constructor. The bottom bar is inflated here but attached to the web view
	 * only in onReady.
	 */
	private void init() {
		mActivity.getView().getViewTreeObserver().addOnGlobalFocusChangeListener(this);
		mActivity.registerEventHandler(this);
		mActivity.getRealActivity().registerKeyboardStateListener(this);

		initBottomBar();
	}

	protected void registerBridgeHandlers() {
		// Messages without a handler name arrive here. On "editor ready" the editor is marked
		// prepared, the listener is told, and the read-only state and buffered HTML are replayed.
		mBridge.setDefaultHandler(new DefaultHandler(){
			@Override
			public void handler(String data, CallBackFunction function) {
				if (data.equals("editor ready")) {
					// This must be set before the two calls below, since both branch on mPrepared.
					mPrepared = true;
					if (mListener != null) {
						mListener.onHtmlEditorPrepared();
					}
					setReadOnly(mReadOnly);
					if (mInitHtml != null) {
						setHtml(mInitHtml);
					}
				}
				super.handler(data, function);
			}
		});

		mBridge.registerHandler("clickImage", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				JSONObject obj = null;
				try
				{
					obj = new JSONObject(data);
				}catch(JSONException e)
				{
					e.printStackTrace();
					// Malformed JSON from the page returns without notifying the listener or
					// replying.
					return;
				}
				// Absent fields become empty strings. The page's "alt" value is passed as the
				// listener's third argument.
				String md5 = obj.optString("md5"), path = obj.optString("url"), alt = obj.optString("alt");
				if (mListener != null) {
					mListener.onHtmlEditorClickImage(md5, path, alt);
				}
				if (function != null) {
					function.onCallBack("clickImage native response");
				}
			}
		});

		mBridge.registerHandler("clickHyperlink", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				JSONObject object;
				try {
					object = new JSONObject(data);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				String href = object.optString("href");
				// An empty href gets neither a listener call nor a reply.
				if (!href.isEmpty()) {
					// With no listener, or one that returns false, the link opens through a view
					// intent tagged with this package's name.
					if (mListener == null || !mListener.onHtmlEditorClickHyperlink(href)) {

						Uri uri = Uri.parse(href);
						if (uri != null)
						{
							final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.putExtra(Browser.EXTRA_APPLICATION_ID, getWebView().getContext().getPackageName());
							try {
								getWebView().getContext().startActivity(intent);
							} catch (ActivityNotFoundException e) {
								// When no app can open the link the failure is only logged, and
								// the page still receives its reply.
								e.printStackTrace();
							}
						}

					}
					
					if (function != null) {
						function.onCallBack("clickHyperlink native response");
					}
					
				}
			}
		});

		mBridge.registerHandler("contentChange", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				JSONObject object;
				try {
					object = new JSONObject(data);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				// The page's "type" field is forwarded as the caller, or "" if it is absent.
				String caller = object.optString("type");
				if (mListener != null) {
					mListener.onHtmlContentChanged(caller);
				}
				if (function != null) {
					function.onCallBack("contentChange native response");
				}
			}
		});

		mBridge.registerHandler("contentClick", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				if (mSearchHandler.isActive()) {
					// Tapping the content closes the search. The keyboard is hidden only in
					// read-only mode, so in editable mode it stays available for typing.
					mSearchHandler.setActive(false, mReadOnly);
				}
				if (mListener != null) {
					mListener.onHtmlClickContent();
				}
				if (function != null) {
					function.onCallBack("contenClick native response");
				}
			}
		});
	}

	/**
	 * Re-extracts the editor assets when the manifest version differs from the stored
	 * "extractVersion" or the editor folder is missing. For example, manifest 5 and stored 4
	 * stores 5 and extracts. A lookup failure leaves the current version at 0.
	 */
	protected void extractEditorFiles() {
		String packageName = getWebView().getContext().getPackageName();
		int currVersion = 0;
		try {
			currVersion = getWebView().getContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.getInt(VERSION_KEY, 0);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		boolean extract = false;
		SharedPreferences pref = getWebView().getContext().getSharedPreferences("htmledit", 0);
		int version = pref.getInt("extractVersion", 0);
		if (version != currVersion) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("extractVersion", currVersion);
			// The new version is committed synchronously before extraction starts.
			edit.commit();
			extract = true;
		}
		File dir = getWebView().getContext().getFilesDir();
		if (!extract) {
			File editorFolder = new File(dir, "editor");
			if (!editorFolder.exists() || !editorFolder.isDirectory()) {
				extract = true;
			}
		}
		if (extract) {
			TeampelUtility.extractFromAssets(getWebView().getContext(), "editor", dir);
		}
	}

	public abstract void loadUrl(String url);

	public abstract void reload();

	/**
	 * Points at the same files/editor folder that extractEditorFiles fills.
	 */
	protected void loadEditorHtml() {
		File dir = getWebView().getContext().getFilesDir();
		loadUrl("file://" + dir.getAbsolutePath() + "/editor/editor.html");
	}

	/**
	 * Handlers are registered before loading so the page's "editor ready" message is caught, and
	 * the files are extracted first so editor.html exists.
	 */
	protected void onReady() {
		mBottomBar.init(getWebView());
		getWebView().setBackgroundColor(mActivity.getResources().getColor(R.color.white));

		registerBridgeHandlers();
		extractEditorFiles();
		loadEditorHtml();
	}

	private void initBottomBar() {
		// Inflated with no parent. Both halves start hidden until focus or search shows one of
		// them.
		mBottomBar = (TeampelBottomBar)mActivity.getLayoutInflater().inflate(R.layout.html_editor_bottombar, null);
		mToolBottomBar = mBottomBar.findViewById(R.id.note_tool_bottombar);
		mSearchBottomBar = mBottomBar.findViewById(R.id.note_search_bottombar);
		mToolBottomBar.setVisibility(View.GONE);
		mSearchBottomBar.setVisibility(View.GONE);
	}

	/**
	 * Hides the keyboard via a second post, so it runs one message-loop pass after this runnable
	 * rather than right away.
	 */
	private final Runnable mDelayHideSoftInput = new Runnable() {
		@Override
		public void run() {
			mActivity.getView().post(new Runnable() {
				@Override
				public void run() {
					mActivity.hideSoftInput();
				}
			});
		}
	};

	private void onSearchBegin() {
		if (mSearchListener != null) {
			mSearchListener.onHtmlSearchBegin();
		}
	}

	private void onSearchEnd() {
		if (mSearchListener != null) {
			mSearchListener.onHtmlSearchEnd();
		}
	}

	/**
	 * Asks the page to clear its highlights. The count has already been reset to 0 by
	 * search(String), so the listener receives 0.
	 */
	private void searchEnd() {
		mBridge.callHandler("searchEnd", null, new CallBackFunction() {
			@Override
			public void onCallBack(String data) {
				mSearchHandler.onSearchResult();
				if (mSearchListener != null) {
					mSearchListener.onHtmlSearchResult(mSearchResultCount);
				}
			}

		});
	}

	/**
	 * Sends the keyword and highlight index; the reply's "match" field becomes the count, or 0 if
	 * it is absent. A malformed reply leaves the count unchanged and notifies no one.
	 */
	private void search() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("keyword", mSearchKeyword);
			jsonObject.put("index", mSearchHighlightIndex);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		mBridge.callHandler("search", jsonObject.toString(), new CallBackFunction() {
			@Override
			public void onCallBack(String data) {
				JSONObject obj = null;
				try
				{
					obj = new JSONObject(data);
				}catch(JSONException e)
				{
					e.printStackTrace();
					return;
				}
				mSearchResultCount = obj.optInt("match");
				mSearchHandler.onSearchResult();
				if (mSearchListener != null) {
					mSearchListener.onHtmlSearchResult(mSearchResultCount);
				}
			}

		});
	}

	/**
	 * Swaps the activity's title bar for a search bar, re-runs the search on each text edit and
	 * steps through matches with the prev and next buttons.
	 */
	public class NoteEditorSearchHandler extends OnOneClickListener
		implements TextWatcher
	{
		private TeampelFakeSearchBar mSearchBar;

		private ZFakeTitleBar mOrgTitleBar;

		private View mOrgBtnBack;

		private View mSearchBarBtnBack;

		private boolean mActive;

		private ImageButton mPrevBtn;
		private ImageButton mNextBtn;
		private TextView mMatchLabel;

		public NoteEditorSearchHandler() {
		}

		@Override
		public void onOneClick(View view) {
			int matchCount = getSearchResultCount();
			if (matchCount == 0) {
				return;
			}
			int index = getSearchResultHighlithtIndex();
			if (view == mPrevBtn) {
				// Wraps around the matches. With 3 matches, prev from 0 gives (0+3-1)%3 = 2, and
				// next from 2 gives (2+3+1)%3 = 0.
				index = (index + matchCount - 1) % matchCount;
				highlightSearchResult(index);
				updateBottomBar();
			}
			else if (view == mNextBtn) {
				index = (index + matchCount + 1) % matchCount;
				highlightSearchResult(index);
				updateBottomBar();
			}
		}

		public boolean isActive() {
			return mActive;
		}

		/**
		 * Does nothing if the state is unchanged. updateKeyboard decides whether the soft keyboard
		 * is shown or hidden along with the bar.
		 */
		public void setActive(boolean active, boolean updateKeyboard) {
			if (active != mActive) {
				mActive = active;
				if (active) {
					showSearchBar();
					if (updateKeyboard) {
						mActivity.showSoftInput(mSearchBar.getSearchView());
					}
					// The search view keeps its text across activations, so reopening the bar
					// re-runs the last keyword.
					String searchKeyword = mSearchBar.getSearchView().getText().toString();
					onSearchBegin();
					if (!TextUtils.isEmpty(searchKeyword)) {
						search(searchKeyword);
					}
				}
				else {
					String searchKeyword = mSearchBar.getSearchView().getText().toString();
					if (!TextUtils.isEmpty(searchKeyword)) {
						// Only a non-empty search needs clearing on the page.
						search(null);
					}
					onSearchEnd();
					hideSearchBar();
					if (updateKeyboard) {
						mActivity.hideSoftInput();
					}
				}
			}
		}

		public void onFocusChanged() {
			// When focus leaves the search view, the search closes without touching the keyboard,
			// and a delayed hide follows.
			if (isActive() && !mSearchBar.getSearchView().isFocused()) {
				setActive(false, false);
				mActivity.getView().post(mDelayHideSoftInput);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Every edit restarts the search at index 0; clearing the text ends it.
			String searchKeyword = editable.toString();
			search(searchKeyword);
		}

		private void showSearchBar() {
			// Created once. The activity's original title bar and back button are remembered so
			// hideSearchBar can restore them, and the text watcher is attached only here.
			if (mSearchBar == null) {
				mSearchBar = new TeampelFakeSearchBar(mActivity.getRealActivity());
				mSearchBar.getSearchView().addTextChangedListener(this);
				mOrgTitleBar = mActivity.getTitleBar();
				mOrgBtnBack = mActivity.getBackButton();
			}

			// On the first activation the back button is cleared and then shown, and the result is
			// cached for later activations.
			if (mSearchBar != mActivity.getTitleBar()) {
				mActivity.setTitleBar(mSearchBar);
				if (mSearchBarBtnBack == null) {
					mActivity.setBackButton(null);
					mActivity.showBackButton();
					mSearchBarBtnBack = mActivity.getBackButton();
				}
				else {
					mActivity.setBackButton(mSearchBarBtnBack);
				}
				showBottomBar();
				updateBottomBar();
				// The tool bar is hidden because the search half now occupies the shared bottom
				// bar.
				mToolHandler.hideToolBar();
				mSearchBar.getSearchView().requestFocus();
				mActivity.showSoftInput(mSearchBar.getSearchView());
			}
		}

		public void onSearchResult() {
			updateBottomBar();
		}

		public void showBottomBar() {
			// The buttons are looked up once, and this handler is their click listener.
			if (mPrevBtn == null) {
				mPrevBtn = (ImageButton)mSearchBottomBar.findViewById(R.id.note_search_prev);
				mNextBtn = (ImageButton)mSearchBottomBar.findViewById(R.id.note_search_next);
				mMatchLabel = (TextView)mSearchBottomBar.findViewById(R.id.note_search_match);
				mPrevBtn.setOnClickListener(this);
				mNextBtn.setOnClickListener(this);
			}
			mSearchBottomBar.setVisibility(View.VISIBLE);
		}

		public void hideBottomBar() {
			mSearchBottomBar.setVisibility(View.GONE);
		}

		private void hideSearchBar() {
			// The original bar is restored only if a search bar was created and is still in place.
			if (mSearchBar != null && mActivity.getTitleBar() != mOrgTitleBar) {
				mActivity.setTitleBar(mOrgTitleBar);
				mActivity.setBackButton(mOrgBtnBack);
				hideBottomBar();
			}

		}

		private void updateBottomBar() {
			// Prev and next are enabled only with more than one match. Highlight index 1 with 4
			// matches shows the format filled with 2 and 4.
			int matchCount = getSearchResultCount();
			mPrevBtn.setEnabled(matchCount > 1);
			mNextBtn.setEnabled(matchCount > 1);
			if (matchCount == 0) {
				mMatchLabel.setText(R.string.note_search_no_matchs);
			}
			else {
				String fmt = mActivity.getResources().getString(R.string.note_search_match_format);
				String text = String.format(fmt, getSearchResultHighlithtIndex() + 1, matchCount);
				mMatchLabel.setText(text);
			}
		}
	}

	/**
	 * Runs the formatting and picture buttons and the picture panel with its gallery and camera
	 * actions, and imports the chosen images into the document.
	 */
	private class NoteEditorToolHandler extends OnOneClickListener implements PicturePickerFakeActivity.PictureSelectResultListener
	{
		private ImageButton mBoldBtn;
		private ImageButton mItalicBtn;
		private ImageButton mUnderlineBtn;
		private ImageButton mPictureBtn;
		private View mBottomBarExpand;
		private View mBottomBarExpand_pictureBtn;
		private View getmBottomBarExpand_cameraBtn;
		private String mCaptureImagePath;

		public void showToolBar() {
			// Buttons are bound lazily on the first show, so updatePictureBtnResource does nothing
			// before then.
			if (mBoldBtn == null) {
				mBoldBtn = (ImageButton)mToolBottomBar.findViewById(R.id.note_tool_bold);
				mBoldBtn.setOnClickListener(this);

				mItalicBtn = (ImageButton)mToolBottomBar.findViewById(R.id.note_tool_italic);
				mItalicBtn.setOnClickListener(this);

				mUnderlineBtn = (ImageButton)mToolBottomBar.findViewById(R.id.note_tool_underline);
				mUnderlineBtn.setOnClickListener(this);

				mPictureBtn = (ImageButton)mToolBottomBar.findViewById(R.id.note_tool_picture);
				mPictureBtn.setOnClickListener(this);
			}
			mToolBottomBar.setVisibility(View.VISIBLE);
			updatePictureBtnResource();
		}

		public void hideToolBar() {
			mToolBottomBar.setVisibility(View.GONE);
		}

		public void onFocusChanged() {
			updateToolBarState();
		}

		public void updateToolBarState() {
			// The tool bar is shown only when the editor is prepared, editable and focused, and
			// then the search half is hidden. Otherwise both the bar and the picture panel are
			// closed.
			if (mPrepared && !mReadOnly && getWebView().hasFocus()) {
				mToolHandler.showToolBar();
				mSearchHandler.hideBottomBar();
			}
			else {
				mToolHandler.hideToolBar();
				mToolHandler.hideToolBarPictureExpand();
			}
		}

		public boolean isBottomBarVisible() {
			return mToolBottomBar.getVisibility() == View.VISIBLE;
		}

		public void showToolBarPictureExpand() {
			// The panel is inflated once. Passing it to expandBottomBar opens it, and passing null
			// closes it.
			if (mBottomBarExpand == null) {
				mBottomBarExpand = mActivity.getLayoutInflater().inflate(R.layout.html_editor_bottombar_picture_expand, null);
				mBottomBarExpand_pictureBtn = mBottomBarExpand.findViewById(R.id.picture);
				mBottomBarExpand_pictureBtn.setOnClickListener(this);

				getmBottomBarExpand_cameraBtn =  mBottomBarExpand.findViewById(R.id.takephoto);
				getmBottomBarExpand_cameraBtn.setOnClickListener(this);
			}
			mBottomBar.expandBottomBar(mBottomBarExpand);
			updatePictureBtnResource();
		}

		public void hideToolBarPictureExpand() {
			if (isBottomBarExpaned()) {
				mBottomBar.expandBottomBar(null);
				updatePictureBtnResource();
			}
		}

		public boolean isBottomBarExpaned() {
			// Counts as expanded only when this handler's panel is the one currently installed in
			// the bottom bar.
			return mBottomBarExpand != null && mBottomBar.getBottomBarExpand() == mBottomBarExpand;
		}

		@Override
		public void onOneClick(View view) {
			if (mBoldBtn == view) {
				toggleBold();
			}
			else if (mItalicBtn == view) {
				toggleItalic();
			}
			else if (mUnderlineBtn == view) {
				toggleUnderline();
			}
			else if (mPictureBtn == view) {
				toggleToolBarPictureExpand();
			}

			// picture expand
			else if (mBottomBarExpand_pictureBtn == view) {
				// The picker reports back through OnPictureSelected.
				PicturePickerFakeActivity picker = new PicturePickerFakeActivity(true, this);
				mActivity.startFakeActivity(picker);
			}
			else if (getmBottomBarExpand_cameraBtn == view) {
				// The camera writes its photo to the fixed capture path, and onActivityResult
				// imports it under PHOTO_CAPTURE.
				final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCaptureImagePath())));
				mActivity.startActivityForResult(intent, PHOTO_CAPTURE);
			}
		}

		public void updatePictureBtnResource() {
			if (mPictureBtn != null) {
				if (isBottomBarExpaned()) {
					mPictureBtn.setImageResource(R.drawable.note_editor_keyboard_btn);
				}
				else {
					mPictureBtn.setImageResource(R.drawable.note_editor_picture_btn);
				}
			}
		}

		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			boolean result = false;
			// Any result other than a cancel is treated as a photo at the capture path. The
			// request is reported as handled even when the import fails.
			if (requestCode == PHOTO_CAPTURE && resultCode != Activity.RESULT_CANCELED) {
				String md5 = addScaledImageToManager(getCaptureImagePath());
				if (md5 != null) {
					onInsertImage(md5);
				}
				result = true;
			}
			return result;
		}

		public void fini() {
			mActivity.getRealActivity().finishActivity(PHOTO_CAPTURE);
		}

		@Override
		public void OnPictureSelected(ArrayList<Uri> arr)
        {
            if(arr != null && arr.size() > 0)
            {
                for(int i=0; i<arr.size(); ++i)
                {
                    Uri selectedImage = arr.get(i);
                    String imgPath = selectedImage.getPath();
                    if(imgPath == null)
                    {
                        continue;
                    }

                    String md5 = addScaledImageToManager(imgPath);
                    if(md5 == null)
                    {
                        continue;
                    }

                    onInsertImage(md5);
                }

            }
        }

		/**
		 * Returns the image manager's md5 id, or null. GIFs and images with both sides under 1280
		 * are added unchanged. Larger images are decoded with sampling, then scaled to fit within
		 * 1024. For example, 4000x3000 gets sample size 4, decodes to about 1000x750 and is added
		 * without further scaling.
		 */
		private String addScaledImageToManager(String imgPath) {
			String result = null;
			if (imgPath.toLowerCase().endsWith(".gif")) {
				result = ImageManagerWrapper.addImage(imgPath, 2);
			}
			else {
				BitmapFactory.Options opt= new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imgPath,opt);
				// Zero bounds mean the file could not be decoded as an image.
				if(opt.outWidth==0||opt.outHeight==0)
				{
					return null;
				}
				// 如果图片的两边都小于1280，原图显示
				if(opt.outWidth < 1280 && opt.outHeight < 1280)
				{
					result = ImageManagerWrapper.addImage(imgPath, 2);
				}
				// 图片的最大边不小于1280，按1024长边缩放显示
				else {
					//计算解码时的采样倍率
					opt.inSampleSize= computeSampleSize(opt, 1024, 1600*1024);
					opt.inJustDecodeBounds = false;
					Utility.OutputDebug("Picture changeStatus boundsize=" + opt.inSampleSize);
					// 按采样倍率解码图片
					Bitmap srcPhoto = null;
					try
					{
						srcPhoto = BitmapFactory.decodeFile(imgPath, opt);
						if(srcPhoto==null)return null;
					}
					catch(java.lang.OutOfMemoryError e)
					{
						// Running out of memory while decoding returns null, since result is still
						// unset here.
						return result;
					}
					Bitmap destPhoto = null;
					int width = srcPhoto.getWidth();
					int height = srcPhoto.getHeight();
					if (width < 1024 && height < 1024) {
						destPhoto = srcPhoto;
					}
					else {
						// Uses the smaller ratio so the longer side becomes 1024. For example,
						// 2000x1200 gives scales 0.512 and 0.853 and ends up as 1024x614.
						float sx = 1024.0f / width;
						float sy = 1024.0f / height;
						float scale = sx < sy ? sx : sy;
						width = Math.max(1, (int)(width * scale));
						height = Math.max(1, (int)(height * scale));
						try {
							destPhoto = Bitmap.createScaledBitmap(srcPhoto, width, height, true);
						}
						catch (Exception e) {}
						// The source is recycled only when a separate bitmap was produced. If
						// scaling threw, destPhoto is null and null is returned.
						if (destPhoto != srcPhoto) {
							srcPhoto.recycle();
						}
					}

					if (destPhoto != null) {
						// 将Bitmap导入ImageManager
						result = ImageManagerWrapper.addBitmap(destPhoto);
					}
				}
			}
			return result;
		}

		private void toggleToolBarPictureExpand() {
			if (isBottomBarExpaned()) {
				hideToolBarPictureExpand();
			}
			else {
				showToolBarPictureExpand();
			}
		}

		private void onInsertImage(String md5) {
			String path = null;
			// Resolves the stored file for the id and inserts it with alt "tp/image"; an unknown
			// id inserts nothing.
			path = ImageManagerWrapper.getImageInAll(md5);
			if (path != null) {
				insertImage(md5, path, "tp/image");
			}

		}

		/**
		 * The lower bound keeps the pixel count under maxNumOfPixels, and the upper bound keeps
		 * the shorter side at least minSideLengh; -1 disables either one. For 4000x3000, the lower
		 * bound is ceil(sqrt(12000000/1638400)) = 3 and the upper is min(3, 2) = 2, so 3 is
		 * returned.
		 */
		private int computeInitSampelSize(BitmapFactory.Options options, int minSideLengh, int maxNumOfPixels) {
			double w = options.outWidth;
			double h = options.outHeight;
			int lowerBround = (maxNumOfPixels == -1) ? 1 :
					(int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
			int upperBround = (minSideLengh == -1) ? 128 :
					(int) Math.min(Math.floor(w / minSideLengh),
					Math.floor(h / minSideLengh));

			if (upperBround < lowerBround) {
				// return the larger one when there is no overlapping zone.
				return lowerBround;
			}

			if ((maxNumOfPixels == -1) && (minSideLengh == -1)) {
				return 1;
			} else if (minSideLengh == -1) {
				return lowerBround;
			} else {
				return upperBround;
			}
		}

		/**
		 * Sizes up to 8 round up to a power of two (3 to 4, 5 to 8), and larger sizes round up to
		 * a multiple of 8 (9 to 16).
		 */
		private int computeSampleSize(BitmapFactory.Options options, int minSideLengh, int maxNumOfPixels) {
			int initialSize = computeInitSampelSize(options, minSideLengh, maxNumOfPixels);
			int roundedSize;
			if (initialSize <= 8) {
				roundedSize = 1;
				while (roundedSize < initialSize) {
					roundedSize <<= 1;
				}
			} else {
				roundedSize = (initialSize + 7) / 8 * 8;
			}
			return roundedSize;
		}

		/**
		 * The path is computed once, so each capture overwrites the same temp.jpg.
		 */
		private String getCaptureImagePath() {
			if (mCaptureImagePath == null) {
				mCaptureImagePath = SettingWrapper.GetLocalDocumentsEntry() + "/temp.jpg";
			}
			return mCaptureImagePath;
		}
	}
}
