// Stand-in for the native client core: a note of core-data.json's "notes" (see
// ShadowTeampelNoteWrapper): its subject and its content as HTML, whose text the core takes for
// the note's summary; what the app changes is marked as changed until it is uploaded. Saving and
// uploading tell the manager's and the note's event handlers, posted on the main looper. The
// images of its content that the image manager holds go up with it, so none wait to be sent; the
// images that the server holds of it are its "images" (by MD5), downloaded into the core's folder
// when the app asks. Its URL is "ownertype/ownerid/catalog id/note id".
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.note.TeampelNoteWrapper;
import com.velvivex.teampel.note.TeampelNoteWrapper.ITeampelNoteEventHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.velvivex.teampel.corestub.ShadowTeampelNoteWrapper.put;

@Implements(TeampelNoteWrapper.TeampelNote.class)
public class ShadowTeampelNote
{
	private interface Event
	{
		void tell(ITeampelNoteEventHandler handler);
	}

	static JSONObject note(long note)
	{
		return ShadowTeampelNoteWrapper.get("notes", note);
	}

	static List<JSONObject> notes()
	{
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONArray notes = ShadowTeampelNoteWrapper.array("notes");
		for (int i = 0; i < notes.length(); i++)
			result.add(notes.optJSONObject(i));
		return result;
	}

	private static long manager(long note)
	{
		return ShadowTeampelNoteCatalog.nGetManager(nGetCatalog(note));
	}

	private static void post(final long note, final Event event)
	{
		CoreData.post(() -> {
			for (ITeampelNoteEventHandler handler : ShadowTeampelNoteWrapper.handlers(note, ITeampelNoteEventHandler.class))
				event.tell(handler);
		});
	}

	private static void change(long note, int fields)
	{
		JSONObject item = note(note);
		put(item, "changed", item.optInt("changed") | fields);
	}

	@Implementation
	public static int nGetOwnerType(long note)
	{
		return ShadowTeampelNoteManager.nGetOwnerType(manager(note));
	}

	@Implementation
	public static int nGetOwnerID(long note)
	{
		return ShadowTeampelNoteManager.nGetOwnerID(manager(note));
	}

	@Implementation
	public static int nGetCreator(long note)
	{
		return note(note).optInt("creator");
	}

	@Implementation
	public static long nGetCreateTime(long note)
	{
		return note(note).optLong("createtime");
	}

	@Implementation
	public static long nGetModifyTime(long note)
	{
		return note(note).optLong("modifytime");
	}

	@Implementation
	public static int nGetID(long note)
	{
		return note(note).optInt("id");
	}

	@Implementation
	public static int nGetLocalID(long note)
	{
		return note(note).optInt("localid");
	}

	@Implementation
	public static long nGetCatalog(long note)
	{
		return note(note).optLong("catalog");
	}

	@Implementation
	public static void nSetCatalog(long note, long catalog)
	{
		put(note(note), "catalog", catalog);
		change(note, TeampelNoteWrapper.GoNoteField_Catalog);
	}

	@Implementation
	public static String nGetSubject(long note)
	{
		return note(note).optString("subject");
	}

	@Implementation
	public static void nSetSubject(long note, String subject)
	{
		put(note(note), "subject", subject);
		change(note, TeampelNoteWrapper.GoNoteField_Subject);
	}

	@Implementation
	public static String nGetHtml(long note)
	{
		return note(note).optString("html");
	}

	@Implementation
	public static void nSetHtml(long note, String html)
	{
		put(note(note), "html", html);
		change(note, TeampelNoteWrapper.GoNoteField_Content);
	}

	/**
	 * The text of the HTML: a line for each paragraph, div or line break, without tags.
	 */
	@Implementation
	public static String nGetText(long note)
	{
		String text = nGetHtml(note).replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "");
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
		return text.trim();
	}

	@Implementation
	public static String nGetSummary(long note)
	{
		return nGetText(note);
	}

	@Implementation
	public static String nGetSummaryWithoutNewLine(long note)
	{
		return nGetText(note).replaceAll("\\s*\n\\s*", " ");
	}

	@Implementation
	public static int nGetChangedFields(long note)
	{
		return note(note).optInt("changed");
	}

	@Implementation
	public static int nGetState(long note)
	{
		return note(note).optInt("state", TeampelNoteWrapper.GoNoteState_Normal);
	}

	/**
	 * The core holds every note's content.
	 */
	@Implementation
	public static boolean nIsContentLoadedFromDB(long note)
	{
		return true;
	}

	/**
	 * Saves the note on the device; a new note is then in its catalog's lists.
	 */
	@Implementation
	public static void nSaveToLocal(final long note)
	{
		JSONObject item = note(note);
		final boolean create = !item.optBoolean("saved", true);
		put(item, "saved", true);
		put(item, "modifytime", ShadowTeampelNoteWrapper.now());
		ShadowTeampelNoteManager.post(manager(note), handler -> handler.onSaveNoteToDB(note, create));
		post(note, handler -> handler.onSaveToDB(true));
	}

	/**
	 * Sends the note to the server, which gives a new note its id; nothing is left changed.
	 */
	@Implementation
	public static int nUpload(final long note, final int fields)
	{
		final JSONObject item = note(note);
		final long manager = manager(note);
		final int cmdNo = ShadowTeampelNoteWrapper.nextCommandNo();
		final boolean create = item.optInt("id") == 0;
		put(item, "uploading", cmdNo);
		// the images of its content that the image manager holds go up with it
		Matcher image = Pattern.compile("data-md5=\"([^\"]*)\"").matcher(item.optString("html"));
		while (image.find())
		{
			String path = ShadowImageManagerWrapper.getImageInAll(image.group(1));
			if (path == null || held(item, image.group(1)))
				continue;
			CoreData.uploadPicture(image.group(1), path);
			put(item, "images", (item.has("images") ? item.optJSONArray("images") : new JSONArray()).put(image.group(1)));
		}
		ShadowTeampelNoteManager.post(manager, handler -> handler.onUploadNote(note, cmdNo, create, fields));
		post(note, handler -> handler.onUploadNote(cmdNo, create, fields));
		CoreData.post(() -> {
			if (create)
				put(item, "id", ShadowTeampelNoteWrapper.max("notes", "id") + 1);
			put(item, "changed", 0);
			put(item, "uploading", 0);
		});
		ShadowTeampelNoteManager.post(manager, handler -> handler.onUploadNoteResult(note, cmdNo, create, 0, fields));
		post(note, handler -> handler.onUploadNoteResult(cmdNo, create, 0, fields));
		return cmdNo;
	}

	/**
	 * Deletes the note at once, then tells the server.
	 */
	@Implementation
	public static int nDelete(final long note)
	{
		final int cmdNo = ShadowTeampelNoteWrapper.nextCommandNo();
		long manager = manager(note);
		put(note(note), "state", TeampelNoteWrapper.GoNoteState_Deleted);
		ShadowTeampelNoteManager.post(manager, handler -> handler.onDeleteNote(note, cmdNo));
		post(note, handler -> handler.onDeleteNote(cmdNo));
		ShadowTeampelNoteManager.post(manager, handler -> handler.onDeleteNoteResult(note, cmdNo, 0));
		post(note, handler -> handler.onDeleteNoteResult(cmdNo, 0));
		return cmdNo;
	}

	@Implementation
	public static int nGetUploadingCmdNo(long note)
	{
		return note(note).optInt("uploading");
	}

	@Implementation
	public static boolean nIsImagesUploaded(long note)
	{
		return true;
	}

	@Implementation
	public static String nGetURL(long note)
	{
		return nGetOwnerType(note) + "/" + nGetOwnerID(note) + "/" + ShadowTeampelNoteCatalog.nGetID(nGetCatalog(note)) + "/" + nGetID(note);
	}

	/**
	 * The file of a downloaded image of the note: the core keeps it by its MD5.
	 */
	static File imageFile(String md5)
	{
		return new File(CoreData.folder("noteimages"), md5 + ".png");
	}

	@Implementation
	public static boolean nIsImageLoaded(long note, String md5)
	{
		return imageFile(md5).isFile();
	}

	/**
	 * Downloads an image of the note that the server holds into the core's folder; one that it
	 * does not hold fails.
	 */
	@Implementation
	public static void nDownloadImage(final long note, final String md5, int fromWhere)
	{
		final File file = imageFile(md5);
		final int result = held(note(note), md5) ? 0 : 1;
		post(note, handler -> handler.onDownloadImage(md5));
		CoreData.post(() -> {
			if (result == 0)
				CoreData.downloadPicture(md5, file);
		});
		post(note, handler -> handler.onDownloadImageResult(md5, result == 0 ? file.getAbsolutePath() : "", result));
	}

	/** whether the server holds the image of the note (or of another item with "images") */
	static boolean held(JSONObject item, String md5)
	{
		JSONArray images = item.optJSONArray("images");
		boolean held = false;
		for (int i = 0; images != null && i < images.length(); i++)
			held |= md5.equals(images.optString(i));
		return held;
	}

	@Implementation
	public static void nRegisterEvent(long note, ITeampelNoteEventHandler handler)
	{
		ShadowTeampelNoteWrapper.register(note, handler);
	}

	@Implementation
	public static void nUnRegisterEvent(long note, ITeampelNoteEventHandler handler)
	{
		ShadowTeampelNoteWrapper.unRegister(note, handler);
	}
}
