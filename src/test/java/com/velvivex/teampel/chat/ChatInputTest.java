/*
 * Tests the chat input box and the richer message kinds on a launched app logged in as alice.
 * Emoticons and @-mentions sit in the text as single object characters with spans and go out as
 * plain text. Pictures come from a camera folder seeded with a photo, and quoted tasks, head icons
 * and the full-screen viewers are covered too. Each test drives the real views, then checks both
 * the rows shown and the newest record in CoreData's "messages" array. Every helper that clicks
 * first nulls the static OnOneClickListener.mFirstClickDateTime, so each click starts from the
 * same listener state.
 */
package com.velvivex.teampel.chat;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.corestub.CoreData;
import com.velvivex.teampel.host.DeviceMediaStore;
import com.velvivex.teampel.host.TeampelHost;
import com.velvivex.teampel.TeampelFullImageViewer;
import com.velvivex.teampel.TeampelFullImagesViewer;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.picturepicker.GallaryFakeActivity;
import com.velvivex.teampel.picturepicker.PicturePickerFakeActivity;
import com.velvivex.teampel.project.ProjectListData;
import com.velvivex.teampel.task.TaskFiltersActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat's input box and the messages beyond plain text: emoticons, pictures and their
 * full-screen viewer, @-mentions, quotes, head icons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatInputTest
{

	/**
	 * mController is used for teardown; mActivity supplies the top fake activity after each
	 * navigation.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void launch()
	{
		mController = TeampelHost.launch();
		mActivity = mController.get();
		TeampelHost.logIn(mActivity, "alice", "alice-pw");
	}

	@After
	public void stop()
	{
		mController.pause().stop().destroy();
	}

	private ListView sessionList()
	{
		ListView sessions = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.sessionlistview);
		// populateItems lays the rows out as children; without it getChildAt returns null.
		shadowOf(sessions).populateItems();
		return sessions;
	}

	private ZFakeActivity openSession(int position)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		// Opens the session at the given row and returns whatever screen is then on top.
		shadowOf(sessionList()).performItemClick(position);
		TeampelHost.idle();
		return mActivity.getTopFakeActivity();
	}

	private static ListView messageList(ZFakeActivity chat)
	{
		ListView messages = (ListView)chat.findViewById(R.id.message_list);
		shadowOf(messages).populateItems();
		return messages;
	}

	private static View lastRow(ZFakeActivity chat)
	{
		ListView messages = messageList(chat);
		// The last laid-out child is the newest message row, as long as every row is laid out.
		return messages.getChildAt(messages.getChildCount() - 1);
	}

	private static void click(View view)
	{
		OnOneClickListener.mFirstClickDateTime = null;
		view.performClick();
		TeampelHost.idle();
	}

	private static JSONObject lastMessage()
	{
		// If "messages" is absent, optJSONArray gives null and this throws NullPointerException.
		// An empty array gives optJSONObject(-1), which returns null.
		JSONArray messages = CoreData.data().optJSONArray("messages");
		return messages.optJSONObject(messages.length() - 1);
	}

	public static Drawable drawable(TeampelImageView view) throws Exception
	{
		// Reads the private mDrawable field by reflection; a renamed field makes this throw
		// NoSuchFieldException.
		Field field = TeampelImageView.class.getDeclaredField("mDrawable");
		field.setAccessible(true);
		return (Drawable)field.get(view);
	}

	private static View withTag(View view, Object tag)
	{
		// tag must not be null, and views with no tag never match. The search is depth first and
		// returns the first match.
		if (tag.equals(view.getTag()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			View found = withTag(((ViewGroup)view).getChildAt(i), tag);
			if (found != null)
				return found;
		}
		return null;
	}

	private static int spans(CharSequence text)
	{
		// Counts every ReplacementSpan over the whole text; each emoticon or mention adds one. A
		// text that is not Spanned makes the cast throw.
		return ((Spanned)text).getSpans(0, text.length(), ReplacementSpan.class).length;
	}

	@Test
	public void aChosenEmoticonGoesIntoTheTextAndShowsInTheSentMessage()
	{
		ZFakeActivity chat = openSession(0);
		EditText edit = (EditText)chat.findViewById(R.id.edit);
		edit.setText("Nice ");
		edit.setSelection(edit.length());
		click(chat.findViewById(R.id.inputEmotion));
		// the panel's second icon, "wink"
		click(withTag(chat.getView(), 10002));
		// The emoticon enters as one U+FFFC object character carrying a span. It is sent as
		// "/wink", the sent row shows it as a span again, and the box is cleared.
		assertEquals("Nice \ufffc", edit.getText().toString());
		assertEquals(1, spans(edit.getText()));

		click(chat.findViewById(R.id.inputSendMsg));
		assertEquals("Nice /wink", lastMessage().optString("text"));
		TextView content = (TextView)lastRow(chat).findViewById(R.id.content1);
		assertEquals("Nice \ufffc", content.getText().toString());
		assertEquals(1, spans(content.getText()));
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void emoticonsChosenOutOfOrderAreSentWhereTheyStand()
	{
		ZFakeActivity chat = openSession(0);
		EditText edit = (EditText)chat.findViewById(R.id.edit);
		edit.setText("Nice ");
		edit.setSelection(edit.length());
		click(chat.findViewById(R.id.inputEmotion));
		click(withTag(chat.getView(), 10002));
		edit.setSelection(0);
		click(withTag(chat.getView(), 10001));
		assertEquals("\ufffcNice \ufffc", edit.getText().toString());

		click(chat.findViewById(R.id.inputSendMsg));
		assertEquals("/smileNice /wink", lastMessage().optString("text"));
	}

	@Test
	public void aTapOnAnEmptyCellOfTheEmoticonPanelInsertsNothing()
	{
		ZFakeActivity chat = openSession(0);
		EditText edit = (EditText)chat.findViewById(R.id.edit);
		click(chat.findViewById(R.id.inputEmotion));
		View panel = chat.findViewById(R.id.emotionLayout);
		long now = android.os.SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
		{
			// A tap at the panel's centre, DOWN then UP at the same time. The test expects that
			// spot to hold no emoticon. recycle returns each event to the pool.
			MotionEvent touch = MotionEvent.obtain(now, now, action, panel.getWidth() / 2, panel.getHeight() / 2, 0);
			panel.dispatchTouchEvent(touch);
			touch.recycle();
		}
		TeampelHost.idle();
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void aUserWithoutAnIconFileShowsTheContactPicture() throws Exception
	{
		// The first session's user has no icon file, so the icon's drawable must match the width
		// of the contact drawable resource, and that width must be above 0.
		TeampelImageView icon = (TeampelImageView)sessionList().getChildAt(0).findViewById(R.id.session_bigicon);
		Drawable contact = mActivity.getResources().getDrawable(R.drawable.contact);
		assertNotNull(drawable(icon));
		assertEquals(contact.getIntrinsicWidth(), drawable(icon).getIntrinsicWidth());
		assertTrue(drawable(icon).getIntrinsicWidth() > 0);
	}

	/** a photo of 480 x 300 pixels in the device's camera folder, known to its media store */
	private static String cameraPhoto() throws Exception
	{
		// The photo is placed in the public DCIM/Camera folder. mkdirs does nothing if the folder
		// exists, and REPLACE_EXISTING lets several tests call this. A missing photo.png resource
		// makes getResourceAsStream return null, and the copy then fails.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		folder.mkdirs();
		File photo = new File(folder, "photo.png");
		try (InputStream in = ChatInputTest.class.getResourceAsStream("photo.png"))
		{
			Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		DeviceMediaStore.serve(photo.getAbsolutePath());
		return photo.getAbsolutePath();
	}

	/** the picker reads the media store on a thread of its own */
	private static void waitForItems(android.widget.AbsListView grid) throws Exception
	{
		// Polls at most 500 times at 10 ms each, about 5 seconds, idling the main looper each
		// round so the picker's result is applied. On timeout it falls through silently, and a
		// later assertion fails instead.
		for (int i = 0; i < 500 && grid.getAdapter().getCount() == 0; i++)
		{
			Thread.sleep(10);
			TeampelHost.idle();
		}
		shadowOf(grid).populateItems();
	}

	private static View withClass(View view, Class<?> type)
	{
		// Returns the first view of the class in depth-first order, or null.
		if (type.isInstance(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			View found = withClass(((ViewGroup)view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** the chat's picture button, then the camera album of the device's pictures */
	private GallaryFakeActivity openCameraAlbum(ZFakeActivity chat) throws Exception
	{
		click(chat.findViewById(R.id.inputAdditional));
		click(chat.findViewById(R.id.picture));
		PicturePickerFakeActivity picker = (PicturePickerFakeActivity)mActivity.getTopFakeActivity();
		android.widget.GridView albums = (android.widget.GridView)picker.findViewById(R.id.albums);
		waitForItems(albums);
		// "Camera(1)" is the folder seeded with the one photo.
		assertEquals("Camera(1)", ((TextView)albums.getChildAt(0).findViewById(R.id.title)).getText().toString());
		OnOneClickListener.mFirstClickDateTime = null;
		shadowOf(albums).performItemClick(0);
		TeampelHost.idle();
		return (GallaryFakeActivity)mActivity.getTopFakeActivity();
	}

	@Test
	public void aPictureFromTheGalleryIsSentAndOpensFullScreen() throws Exception
	{
		cameraPhoto();
		ZFakeActivity chat = openSession(1);
		GallaryFakeActivity gallery = openCameraAlbum(chat);
		android.widget.GridView photos = (android.widget.GridView)gallery.findViewById(R.id.gridView);
		// a tap on a photo shows it full-screen
		OnOneClickListener.mFirstClickDateTime = null;
		// A tap on the photo itself opens the single-image viewer at the photo's full 480-pixel
		// width. Tapping the multi-select mark then selects it, and done sends it.
		shadowOf(photos).performItemClick(0);
		TeampelHost.idle();
		assertTrue(TeampelFullImageViewer.isShowing());
		assertEquals(480, GUIImageWrapper.getPlatformWidth(TeampelFullImageViewer.getImageViewer(mActivity).getImagePtr()));
		click(photos.getChildAt(0).findViewById(R.id.imgQueueMultiSelected));
		click(gallery.findViewById(R.id.done));

		assertEquals(chat, mActivity.getTopFakeActivity());
		JSONObject image = lastMessage().optJSONArray("segments").optJSONObject(0);
		// Session 102 is the group chat at row 1 of the session list.
		assertEquals(102, lastMessage().optLong("session"));
		View row = lastRow(chat);
		assertEquals(View.VISIBLE, row.findViewById(R.id.content_image_frame).getVisibility());
		assertEquals(480, drawable((TeampelImageView)row.findViewById(R.id.content_image)).getIntrinsicWidth());
		// The image segment's path points at a real file.
		assertTrue(new File(image.optString("path")).isFile());

		click(row.findViewById(R.id.content_image));
		// The multi-image viewer is looked up by class under the decor view, because it sits in
		// the window rather than in the chat's layout.
		TeampelFullImagesViewer viewer = (TeampelFullImagesViewer)withClass(mActivity.getWindow().getDecorView(), TeampelFullImagesViewer.class);
		assertNotNull(viewer);
		long shown = viewer.getCurrentImageViewer().getImagePtr();
		assertEquals(480, GUIImageWrapper.getPlatformWidth(shown));
		assertEquals(300, GUIImageWrapper.getPlatformHeight(shown));
	}

	@Test
	public void anAtTypedInAGroupChatPicksAMemberWhoIsMentionedInTheMessage()
	{
		ZFakeActivity chat = openSession(1);
		EditText edit = (EditText)chat.findViewById(R.id.edit);
		// typed: the cursor stays after it
		edit.getText().append("@");
		TeampelHost.idle();
		// Appending "@" brings the member list to the top. The search loop has no bound of its
		// own.
		ListView members = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.people_list);
		int bob = 0;
		while (!TeampelHost.rowText(members, bob).contains("Bob Li"))
			bob++;
		TeampelHost.clickRow(members, bob);

		assertEquals(chat, mActivity.getTopFakeActivity());
		// The mention becomes one object character followed by a space. It is sent as "@Bob Li
		// ready?" with member 2 in the first segment, and the row shows the text spelled out.
		assertEquals("\ufffc ", edit.getText().toString());
		edit.append("ready?");
		click(chat.findViewById(R.id.inputSendMsg));

		assertEquals("@Bob Li ready?", lastMessage().optString("text"));
		assertEquals(2, lastMessage().optJSONArray("segments").optJSONObject(0).optInt("member"));
		assertEquals("@Bob Li ready?", ((TextView)lastRow(chat).findViewById(R.id.content1)).getText().toString());
	}

	@Test
	public void mentionsAndEmoticonsOfAnUnsentTextComeBackFromTheDraftAndDeleteWhole()
	{
		ZFakeActivity chat = openSession(1);
		EditText edit = (EditText)chat.findViewById(R.id.edit);
		edit.getText().append("@");
		TeampelHost.idle();
		ListView members = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.people_list);
		TeampelHost.clickRow(members, rowWith(members, "Bob Li"));
		edit.append("see");
		click(chat.findViewById(R.id.inputEmotion));
		click(withTag(chat.getView(), 10001));
		mActivity.onBackPressed();
		TeampelHost.idle();

		chat = openSession(1);
		edit = (EditText)chat.findViewById(R.id.edit);
		assertEquals("\ufffc see\ufffc", edit.getText().toString());
		assertEquals(2, spans(edit.getText()));

		// the panel's delete key takes the emoticon before the cursor as one
		edit.setSelection(edit.length());
		click(chat.findViewById(R.id.inputEmotion));
		// The delete key is the ImageButton inside emotionLayout.
		View delete = withClass(chat.getView(), android.widget.ImageButton.class, R.id.emotionLayout);
		click(delete);
		// The delete key removes the whole emoticon as one character, and the mention stays.
		assertEquals("\ufffc see", edit.getText().toString());
		click(chat.findViewById(R.id.inputSendMsg));
		assertEquals("@Bob Li see", lastMessage().optString("text"));
		assertEquals(2, lastMessage().optJSONArray("segments").optJSONObject(0).optInt("member"));
	}

	/** the view of the class inside the view of the id */
	private static View withClass(View root, Class<?> type, int id)
	{
		// Searches only under the view with the given id. If that id is absent, findViewById gives
		// null, isInstance(null) is false, and the result is null.
		return withClass(root.findViewById(id), type);
	}

	/** the position of the row of the list that shows the text */
	private static int rowWith(ListView list, String text)
	{
		int row = 0;
		// No bound: this relies on the text being present in some row.
		while (!TeampelHost.rowText(list, row).contains(text))
			row++;
		return row;
	}

	/** chooses the option of the menu of the task "Check the links" in the project's task list */
	private void quoteTheTask(int option)
	{
		// Starts the task filter screen for project 1 directly instead of navigating to it.
		mActivity.startFakeActivity(new TaskFiltersActivity(ProjectListData.getProjectFromID(1)));
		TeampelHost.idle();
		ListView filters = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.task_filter_list);
		TeampelHost.clickRow(filters, rowWith(filters, "All tasks"));
		ListView tasks = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.task_list);
		int row = rowWith(tasks, "Check the links");
		// Calls the long-click listener by hand, passing the row index as both position and id.
		tasks.getOnItemLongClickListener().onItemLongClick(tasks, tasks.getChildAt(row), row, row);
		TeampelHost.idle();
		android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the menu option by matching its text, so the option's order in the menu does not
		// matter.
		shadowOf(menu).clickOnItem(rowWith(menu.getListView(), mActivity.getString(option)));
		TeampelHost.idle();
	}

	@Test
	public void aTaskQuotedToItsProjectsChatShowsThroughTheTaskLinksHandler()
	{
		quoteTheTask(R.string.chat_quote_to_current_project);

		// the project's chat comes to the top with the link: the handler named the task as it was
		// quoted, and rebuilds the row's text from the text kept with the link
		ZFakeActivity chat = mActivity.getTopFakeActivity();
		assertEquals("Website relaunch", chat.getTitle());
		String link = "Projects/Website relaunch/Task/Check the links";
		assertEquals(link, ((TextView)lastRow(chat).findViewById(R.id.content1)).getText().toString());
		assertEquals(link, lastMessage().optString("text"));
		assertEquals("2/1/2", lastMessage().optJSONArray("segments").optJSONObject(0).optString("url"));
	}

	@Test
	public void aTaskQuotedToAChosenChatGoesThereOnceConfirmed()
	{
		quoteTheTask(R.string.chat_quote_to);
		ListView sessions = (ListView)mActivity.getTopFakeActivity().findViewById(R.id.choose_sesion_list);
		TeampelHost.clickRow(sessions, rowWith(sessions, "Bob Li"));
		// The confirmation dialog must name the chosen chat; its ok button sends the quote.
		android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(TeampelHost.texts(confirm.getWindow().getDecorView()).contains("Bob Li"));
		click(confirm.findViewById(R.id.alertbtnok));

		ZFakeActivity chat = mActivity.getTopFakeActivity();
		assertEquals("Bob Li", chat.getTitle());
		assertEquals("Projects/Website relaunch/Task/Check the links", ((TextView)lastRow(chat).findViewById(R.id.content1)).getText().toString());
		// The quote lands in session 101, Bob Li's chat.
		assertEquals(101, lastMessage().optLong("session"));
	}

	@Test
	public void noPictureIsSentWhenThePickingIsCancelledOrTheNetworkIsDown() throws Exception
	{
		cameraPhoto();
		ZFakeActivity chat = openSession(1);
		int messages = CoreData.data().optJSONArray("messages").length();
		GallaryFakeActivity gallery = openCameraAlbum(chat);
		// Cancelling the gallery returns to the chat with nothing sent.
		TeampelHost.clickText(gallery, mActivity.getString(R.string.cancel));
		assertEquals(chat, mActivity.getTopFakeActivity());

		android.net.ConnectivityManager net = (android.net.ConnectivityManager)mActivity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// With no active network, picking and done still return to the chat, but no message is
		// stored and the chat still shows a single row.
		shadowOf(net).setActiveNetworkInfo(null);
		gallery = openCameraAlbum(chat);
		android.widget.GridView photos = (android.widget.GridView)gallery.findViewById(R.id.gridView);
		click(photos.getChildAt(0).findViewById(R.id.imgQueueMultiSelected));
		click(gallery.findViewById(R.id.done));
		assertEquals(chat, mActivity.getTopFakeActivity());
		assertEquals(messages, CoreData.data().optJSONArray("messages").length());
		assertEquals(1, messageList(chat).getCount());
	}
}
