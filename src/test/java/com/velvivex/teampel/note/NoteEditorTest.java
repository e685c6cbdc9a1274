/*
 * Tests a catalog's note list and the HTML note editor, with the editor page's part played in Java
 * by EditorPage. ShadowScriptLog records, per WebView, every script the app evaluates, and
 * EditorPage.run works through that log in order. Bridge messages of the form
 * "WebViewJavascriptBridge._receive(...)" are parsed and answered for setHtml, getHtml and search.
 * Other scripts are kept and, for insertImage and changeImages, applied to the page's HTML. The
 * page sends to the app by calling post on the "JsBridgeNative" object the app added to the
 * WebView, and each post is followed by run. An answer can therefore make the app run more
 * scripts, which are handled in the same pass. logIn clears the static script log before each
 * test.
 */
package com.velvivex.teampel.note;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.host.TeampelHost;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A catalog's notes, and writing a note in the editor. Robolectric's WebView runs no script, so
 * EditorPage plays editor.html's part over the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoteEditorTest.ShadowScriptLog.class)
public class NoteEditorTest
{
	/**
	 * Robolectric's WebView, keeping every script that Java runs in a page, not only the last.
	 */
	@Implements(WebView.class)
	public static class ShadowScriptLog extends ShadowWebView
	{
		/**
		 * Static so EditorPage can read it without the shadow instance; keyed by WebView so each
		 * editor screen has its own ordered list.
		 */
		static final Map<WebView, List<String>> sScripts = new HashMap<WebView, List<String>>();

		/**
		 * The WebView this shadow belongs to, injected by Robolectric; it is the key in sScripts.
		 */
		@RealObject
		private WebView mView;

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback)
		{
			// The base shadow still records the script as usual; this only adds it to the full
			// list.
			super.evaluateJavascript(script, callback);
			sScripts.computeIfAbsent(mView, view -> new ArrayList<String>()).add(script);
		}
	}

	/**
	 * editor.html as the test plays it: it holds the note's HTML, answers Java's calls over the
	 * bridge and sends what the page sends.
	 */
	static class EditorPage
	{
		private final WebView mView;
		/**
		 * Index of the next logged script that run has not handled yet; it only grows, so each
		 * script is handled once.
		 */
		private int mDone;
		/**
		 * The page's HTML: setHtml, type and runFunction change it, and getHtml and search read
		 * it.
		 */
		String mHtml = "";
		/**
		 * Null until the app runs tpHtmlEditSetReadonly; then true if that script contains "true".
		 */
		Boolean mReadonly;
		/** the scripts other than bridge messages that Java ran in the page, in order */
		final List<String> mScripts = new ArrayList<String>();
		/** the bridge calls that Java made, as "handler data" */
		final List<String> mCalls = new ArrayList<String>();

		EditorPage(ZFakeActivity editor)
		{
			// The first WebView in the editor's view tree.
			mView = TeampelHost.find(editor.getView(), WebView.class, null);
		}

		/**
		 * The page that Java loads is there; it loads and tells Java it is ready.
		 */
		void load() throws Exception
		{
			String url = shadowOf(mView).getLastLoadedUrl();
			// The app must have loaded editor.html from a file that exists on disk.
			assertTrue(url, url.endsWith("/editor/editor.html") && new File(Uri.parse(url).getPath()).isFile());
			// Robolectric doesn't drive the page load, so the start and finish callbacks are
			// called by hand before the page reports it is ready.
			shadowOf(mView).getWebViewClient().onPageStarted(mView, url, null);
			shadowOf(mView).getWebViewClient().onPageFinished(mView, url);
			// With a null name, JSONObject.put leaves handlerName out of the message, so it
			// carries only its data.
			send(null, "editor ready");
		}

		/**
		 * The user types in the page, which then holds the HTML.
		 */
		void type(String html) throws Exception
		{
			// The HTML changes first, so when the app asks for it after the input change it gets
			// the new text.
			mHtml = html;
			send("contentChange", "{\"type\":\"input\"}");
		}

		void send(String handlerName, String data) throws Exception
		{
			JSONObject message = new JSONObject();
			message.put("handlerName", handlerName);
			message.put("data", data);
			post(message);
		}

		private void post(JSONObject message) throws Exception
		{
			Object nativeEnd = shadowOf(mView).getJavascriptInterface("JsBridgeNative");
			// post is found by reflection on the object's runtime class; setAccessible allows the
			// call when that class is not public.
			Method post = nativeEnd.getClass().getMethod("post", String.class);
			post.setAccessible(true);
			post.invoke(nativeEnd, message.toString());
			// Running after each post answers what the app sent in reply before post returns; run
			// in turn calls post for each response, so the two recurse until the log is drained.
			run();
		}

		/**
		 * Runs what Java has sent the page, answering its calls, until nothing is left.
		 */
		void run() throws Exception
		{
			// Idles first so work the app posted to the looper has run and logged its scripts.
			TeampelHost.idle();
			// Yields an empty list when the app has run no script in this view yet.
			List<String> scripts = ShadowScriptLog.sScripts.getOrDefault(mView, new ArrayList<String>());
			// When the view has a log, scripts is that list itself, so its size is read again on
			// each pass and scripts added by nested posts are handled too.
			while (mDone < scripts.size())
			{
				// mDone moves past the script before it is handled, so nested run calls made
				// through post don't handle it again.
				String script = scripts.get(mDone++);
				String receive = "WebViewJavascriptBridge._receive(";
				// Any script that starts with tpHtmlEditSetReadonly( sets the flag: true if the
				// script text contains "true" anywhere.
				if (script.startsWith("tpHtmlEditSetReadonly("))
					mReadonly = script.contains("true");
				// Anything that is not a bridge message is kept in mScripts and tried as a page
				// function.
				if (!script.startsWith(receive))
				{
					mScripts.add(script);
					runFunction(script);
					continue;
				}
				// The message arrives as a JSON string literal: the prefix and the last two
				// characters are cut off, JSONTokener decodes the string, and the result is parsed
				// as the message object.
				JSONObject message = new JSONObject((String)new JSONTokener(script.substring(receive.length(), script.length() - 2)).nextValue());
				// The null fallback leaves handler null for the app's responses, which carry no
				// handlerName.
				String handler = message.optString("handlerName", null);
				String answer = null;
				if (handler != null)
					mCalls.add(handler + " " + message.optString("data", ""));
				// setHtml replaces the page's HTML; getHtml answers with it; search answers
				// {"match":n}; a message without a handler is skipped; any other handler gets a
				// null answer.
				if ("setHtml".equals(handler))
					mHtml = new JSONObject(message.getString("data")).optString("html");
				else if ("getHtml".equals(handler))
					answer = mHtml;
				else if ("search".equals(handler))
					answer = new JSONObject().put("match", matches(new JSONObject(message.getString("data")).getString("keyword"))).toString();
				else if (handler == null)
					continue;
				// Only messages with a callbackId get a response, posted back with that id as
				// responseId.
				if (message.has("callbackId"))
				{
					JSONObject response = new JSONObject();
					response.put("responseId", message.getString("callbackId"));
					response.put("responseData", answer);
					post(response);
				}
			}
			// Idles once more so work started by the last answers has run before the test checks
			// anything.
			TeampelHost.idle();
		}

		/**
		 * The matches of the keyword in the text of the page, ignoring case.
		 */
		private int matches(String keyword)
		{
			// Strips tags by deleting everything from < to >, then lowercases:
			// "<p>Colours</p><p>Type sizes</p>" becomes "colourstype sizes", where "s" occurs 3
			// times and "type" once.
			String text = mHtml.replaceAll("<[^>]*>", "").toLowerCase();
			int count = 0;
			// Each search resumes after the previous match, so matches don't overlap: "aa" in
			// "aaaa" counts 2.
			for (int at = text.indexOf(keyword.toLowerCase()); at >= 0; at = text.indexOf(keyword.toLowerCase(), at + keyword.length()))
				count++;
			return count;
		}

		/**
		 * The page's insertImage and changeImages: an image at the end, or the images of an MD5
		 * shown from another path.
		 */
		private void runFunction(String script) throws Exception
		{
			// Accepts only a whole script of the form insertImage('md5','path','alt') or
			// changeImages('md5','path'); the third quoted argument is optional.
			java.util.regex.Matcher call = java.util.regex.Pattern.compile("(insertImage|changeImages)\\('([^']*)','([^']*)'(?:,'([^']*)')?\\)").matcher(script);
			if (!call.matches())
				return;
			String md5 = call.group(2), path = call.group(3);
			if (call.group(1).equals("insertImage"))
			{
				// insertImage appends the image at the end of the HTML, then the page reports the
				// change as an input would.
				mHtml += "<img data-md5=\"" + md5 + "\" src=\"" + path + "\" alt=\"" + call.group(4) + "\">";
				send("contentChange", "{\"type\":\"insertImage\"}");
			}
			else
				mHtml = mHtml.replaceAll("(<img data-md5=\"" + md5 + "\" src=\")[^\"]*", "$1" + java.util.regex.Matcher.quoteReplacement(path));
		}
	}

	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void logIn()
	{
		// The log is static and shared across tests, so it is emptied before each launch.
		ShadowScriptLog.sScripts.clear();
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
	}

	@After
	public void stop()
	{
		mController.pause().stop().destroy();
	}

	/**
	 * Opens the personal notes screen and the catalog of the row that starts with the name.
	 */
	private ZFakeActivity openCatalog(String name)
	{
		// Reopens the notes screen from the drawer and reuses NoteCatalogListTest's row reading.
		ZFakeActivity catalogs = TeampelHost.openDrawerItem(mActivity, NoteCatalogListTest.DRAWER_NOTES);
		List<String> rows = NoteCatalogListTest.rows(catalogs);
		// A name missing from the list runs past the end of rows and throws
		// IndexOutOfBoundsException.
		int position = 0;
		while (!rows.get(position).startsWith(name + " ("))
			position++;
		ListView list = (ListView)catalogs.findViewById(R.id.activity_list);
		TeampelHost.clickRow(list, position);
		ZFakeActivity notes = mActivity.getTopFakeActivity();
		assertTrue(notes instanceof NoteListActivity);
		return notes;
	}

	/**
	 * The note rows of the list as "subject: summary".
	 */
	private static List<String> noteRows(ZFakeActivity notes)
	{
		ListView list = (ListView)notes.findViewById(R.id.activity_list);
		// populateItems creates the row views so getChildAt returns them.
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			// Subject and summary joined by ": "; the summary shows the note's paragraphs as plain
			// text, as "Colours Type sizes" shows.
			rows.add(((TextView)row.findViewById(R.id.note_subject)).getText() + ": "
					+ ((TextView)row.findViewById(R.id.note_summary)).getText());
		}
		return rows;
	}

	private static View noteRow(ZFakeActivity notes, String subject)
	{
		List<String> rows = noteRows(notes);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(subject + ": "))
				return ((ListView)notes.findViewById(R.id.activity_list)).getChildAt(i);
		throw new AssertionError(subject + " not in " + rows);
	}

	private static String title(ZFakeActivity screen)
	{
		return ((TextView)screen.getTitleBar().getTitleBarView().findViewById(R.id.title)).getText().toString();
	}

	private void back(ZFakeActivity screen)
	{
		// Goes back through the title bar's Back button rather than the system back key.
		TeampelHost.tap(TeampelHost.titleBarItem(screen, Button.class, "Back"));
	}

	private static JSONObject note(String subject)
	{
		return CoreData.find("notes", "subject", subject);
	}

	@Test
	public void openingACatalogListsItsNotes()
	{
		ZFakeActivity notes = openCatalog("Meetings");

		assertEquals("Meetings", title(notes));
		// Both notes of the catalog, in the order the list shows them.
		assertEquals(List.of("Design review: Colours Type sizes", "Kick-off: Goals for the quarter"), noteRows(notes));
	}

	@Test
	public void aNoteDeletedFromItsMenuLeavesTheList()
	{
		ZFakeActivity notes = openCatalog("Meetings");
		// A long click on the row opens the note menu as an AlertDialog, whose item 1 is Delete.
		noteRow(notes, "Kick-off").performLongClick();
		TeampelHost.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		TeampelHost.idle();

		assertEquals(List.of("Design review: Colours Type sizes"), noteRows(notes));
		// The deleted note stays in the data, marked with state GoNoteState_Deleted.
		assertEquals(TeampelNoteWrapper.GoNoteState_Deleted, note("Kick-off").optInt("state"));
	}

	@Test
	public void aNewNoteWrittenInTheEditorShowsInTheList() throws Exception
	{
		ZFakeActivity notes = openCatalog("Default catalog");
		assertEquals("Default catalog", title(notes));
		// The title bar's ImageButton opens the popup that holds "New note".
		TeampelHost.tap(TeampelHost.titleBarItem(notes, ImageButton.class, null));
		TeampelHost.clickPopupItem("New note");
		ZFakeActivity editor = mActivity.getTopFakeActivity();
		assertTrue(editor instanceof NoteEditorActivity);
		EditorPage page = new EditorPage(editor);
		page.load();
		// A new note's editor makes the page writable once it has loaded.
		assertEquals(Boolean.FALSE, page.mReadonly);

		((EditText)editor.findViewById(R.id.note_subject)).setText("Packing");
		// Typing reports an input change; after Back, run answers the bridge calls the app makes
		// so the save can finish.
		page.type("<p>Passport</p>");
		back(editor);
		page.run();

		assertEquals(notes, mActivity.getTopFakeActivity());
		assertTrue(noteRows(notes).contains("Packing: Passport"));
		JSONObject note = note("Packing");
		assertEquals("<p>Passport</p>", note.optString("html"));
		// A nonzero id and changed of 0 are taken as the note having reached the server, as for a
		// new catalog.
		assertNotEquals(0, note.optInt("id"));
		assertEquals(0, note.optInt("changed"));
	}

	@Test
	public void anOpenedNoteIsShownReadOnlyAndItsEditorSavesTheChange() throws Exception
	{
		ZFakeActivity notes = openCatalog("Meetings");
		TeampelHost.tap(noteRow(notes, "Design review"));
		ZFakeActivity viewer = mActivity.getTopFakeActivity();
		assertTrue(viewer instanceof NoteEditorActivity);
		EditorPage page = new EditorPage(viewer);
		page.load();
		// Loading a saved note fills the page through setHtml and makes it read-only.
		assertEquals("<p>Colours</p><p>Type sizes</p>", page.mHtml);
		assertEquals(Boolean.TRUE, page.mReadonly);
		assertEquals("Design review", ((TextView)viewer.findViewById(R.id.note_subject_label)).getText().toString());

		// Edit opens a second NoteEditorActivity above the viewer, with its own WebView and page.
		TeampelHost.tap(TeampelHost.titleBarItem(viewer, ImageButton.class, null));
		TeampelHost.clickPopupItem("Edit");
		ZFakeActivity editor = mActivity.getTopFakeActivity();
		assertTrue(editor instanceof NoteEditorActivity);
		assertNotEquals(viewer, editor);
		EditorPage editorPage = new EditorPage(editor);
		editorPage.load();
		EditText subject = (EditText)editor.findViewById(R.id.note_subject);
		assertEquals("Design review", subject.getText().toString());
		subject.setText("Design review, second round");
		// Only the subject changes; the page's HTML is left as loaded.
		back(editor);
		editorPage.run();

		// Closing the editor returns to the viewer, which shows the new subject; the HTML is saved
		// as it was loaded.
		assertEquals(viewer, mActivity.getTopFakeActivity());
		assertEquals("Design review, second round", ((TextView)viewer.findViewById(R.id.note_subject_label)).getText().toString());
		back(viewer);
		assertTrue(noteRows(notes).contains("Design review, second round: Colours Type sizes"));
		assertEquals("<p>Colours</p><p>Type sizes</p>", note("Design review, second round").optString("html"));
	}

	@Test
	public void theEditorClosesOnlyOnceItsPageIsReadyAndSavesNothingUnchanged() throws Exception
	{
		ZFakeActivity notes = openCatalog("Meetings");
		TeampelHost.tap(noteRow(notes, "Kick-off"));
		ZFakeActivity viewer = mActivity.getTopFakeActivity();
		// Back before the page has loaded leaves the viewer open.
		back(viewer);
		assertEquals(viewer, mActivity.getTopFakeActivity());

		EditorPage page = new EditorPage(viewer);
		page.load();
		TeampelHost.tap(TeampelHost.titleBarItem(viewer, ImageButton.class, null));
		TeampelHost.clickPopupItem("Edit");
		ZFakeActivity editor = mActivity.getTopFakeActivity();
		EditorPage editorPage = new EditorPage(editor);
		editorPage.load();
		back(editor);
		editorPage.run();

		assertEquals(viewer, mActivity.getTopFakeActivity());
		JSONObject note = note("Kick-off");
		// The modify time still holds the data file's value and no uploading key was added, so the
		// unchanged note was not saved.
		assertEquals(1765872000, note.optLong("modifytime"));
		assertFalse(note.has("uploading"));
	}

	@Test
	public void aLinkThatNoAppCanOpenLeavesTheNoteOpen() throws Exception
	{
		// Makes startActivity throw when no activity resolves the intent, as on a device with no
		// app for the link.
		shadowOf(mActivity.getApplication()).checkActivities(true);
		ZFakeActivity notes = openCatalog("Meetings");
		TeampelHost.tap(noteRow(notes, "Design review"));
		ZFakeActivity viewer = mActivity.getTopFakeActivity();
		EditorPage page = new EditorPage(viewer);
		page.load();

		// The page reports a tap on a link whose scheme nothing handles.
		page.send("clickHyperlink", "{\"href\":\"foo://x\"}");
		assertEquals(viewer, mActivity.getTopFakeActivity());
	}

	@Test
	public void steppingThroughMatchesBeforeANewSearchIsCountedDoesNothing() throws Exception
	{
		ZFakeActivity notes = openCatalog("Meetings");
		TeampelHost.tap(noteRow(notes, "Design review"));
		ZFakeActivity viewer = mActivity.getTopFakeActivity();
		EditorPage page = new EditorPage(viewer);
		page.load();
		TeampelHost.tap(TeampelHost.titleBarItem(viewer, Button.class, "Search"));
		// The keyword field appears in the title bar once Search is tapped.
		EditText keyword = TeampelHost.find(viewer.getTitleBar().getTitleBarView(), EditText.class, null);
		TextView match = (TextView)viewer.findViewById(R.id.note_search_match);
		// "s" occurs 3 times in "colourstype sizes" (see matches), and the display starts at the
		// first.
		keyword.setText("S");
		page.run();
		assertEquals("1 of 3", match.getText().toString());

		// Next is tapped right after the new keyword is typed, before run answers its search;
		// "type" occurs once, so the display shows the new count, 1 of 1, not a step through the
		// old matches.
		keyword.setText("Type");
		TeampelHost.tap(viewer.findViewById(R.id.note_search_next));
		page.run();
		assertEquals("1 of 1", match.getText().toString());
	}
}
