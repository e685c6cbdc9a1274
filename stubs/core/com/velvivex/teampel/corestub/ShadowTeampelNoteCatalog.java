// Stand-in for the native client core: a note catalog of core-data.json's "notecatalogs" (see
// ShadowTeampelNoteWrapper): its place in the tree ("parent", 0 for the root, which is the default
// catalog), its notes, and the catalogs that the app creates, renames, uploads and deletes. A
// deleted catalog keeps its entry with the state Deleted and leaves its parent's lists, with its
// notes. Its URL is "ownertype/ownerid/catalog id".
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.note.TeampelNoteWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import static com.velvivex.teampel.corestub.ShadowTeampelNoteWrapper.put;

@Implements(TeampelNoteWrapper.TeampelNoteCatalog.class)
public class ShadowTeampelNoteCatalog
{
	static JSONObject catalog(long catalog)
	{
		return ShadowTeampelNoteWrapper.get("notecatalogs", catalog);
	}

	static List<JSONObject> catalogs()
	{
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONArray catalogs = ShadowTeampelNoteWrapper.array("notecatalogs");
		for (int i = 0; i < catalogs.length(); i++)
			result.add(catalogs.optJSONObject(i));
		return result;
	}

	/**
	 * The catalog's child catalogs that are not deleted, in the order of the data file.
	 */
	private static List<JSONObject> children(long catalog)
	{
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject child : catalogs())
			if (child.optLong("parent") == catalog && !deleted(child))
				result.add(child);
		return result;
	}

	static boolean deleted(JSONObject item)
	{
		return item.optInt("state", TeampelNoteWrapper.GoNoteState_Normal) == TeampelNoteWrapper.GoNoteState_Deleted;
	}

	@Implementation
	public static int nGetOwnerType(long catalog)
	{
		return ShadowTeampelNoteManager.nGetOwnerType(nGetManager(catalog));
	}

	@Implementation
	public static int nGetOwnerID(long catalog)
	{
		return ShadowTeampelNoteManager.nGetOwnerID(nGetManager(catalog));
	}

	@Implementation
	public static int nGetCreator(long catalog)
	{
		return catalog(catalog).optInt("creator");
	}

	@Implementation
	public static long nGetCreateTime(long catalog)
	{
		return catalog(catalog).optLong("createtime");
	}

	@Implementation
	public static long nGetModifyTime(long catalog)
	{
		return catalog(catalog).optLong("modifytime");
	}

	@Implementation
	public static int nGetID(long catalog)
	{
		return catalog(catalog).optInt("id");
	}

	@Implementation
	public static int nGetLocalID(long catalog)
	{
		return catalog(catalog).optInt("localid");
	}

	@Implementation
	public static String nGetName(long catalog)
	{
		return catalog(catalog).optString("name");
	}

	@Implementation
	public static void nSetName(long catalog, String name)
	{
		JSONObject item = catalog(catalog);
		put(item, "name", name);
		put(item, "changed", item.optInt("changed") | TeampelNoteWrapper.GoNoteCatalogField_Name);
	}

	@Implementation
	public static int nGetChangedFields(long catalog)
	{
		return catalog(catalog).optInt("changed");
	}

	@Implementation
	public static long nGetManager(long catalog)
	{
		return catalog(catalog).optLong("manager");
	}

	@Implementation
	public static int nGetState(long catalog)
	{
		return catalog(catalog).optInt("state", TeampelNoteWrapper.GoNoteState_Normal);
	}

	@Implementation
	public static int nGetUploadingCmdNo(long catalog)
	{
		return catalog(catalog).optInt("uploading");
	}

	/**
	 * Sends the catalog's changes, or the new catalog, to the server, which gives a new catalog
	 * its id.
	 */
	@Implementation
	public static int nUpload(final long catalog)
	{
		final JSONObject item = catalog(catalog);
		final long manager = item.optLong("manager");
		final int cmdNo = ShadowTeampelNoteWrapper.nextCommandNo();
		final boolean create = item.optInt("id") == 0;
		final int fields = item.optInt("changed");
		put(item, "uploading", cmdNo);
		ShadowTeampelNoteManager.post(manager, handler -> handler.onUploadCatalog(catalog, cmdNo, create, fields));
		CoreData.post(() -> {
			if (create)
				put(item, "id", ShadowTeampelNoteWrapper.max("notecatalogs", "id") + 1);
			put(item, "changed", 0);
			put(item, "uploading", 0);
			put(item, "modifytime", ShadowTeampelNoteWrapper.now());
		});
		ShadowTeampelNoteManager.post(manager, handler -> handler.onUploadCatalogResult(catalog, cmdNo, create, 0, fields));
		return cmdNo;
	}

	/**
	 * Deletes the catalog and its notes at once, then tells the server.
	 */
	@Implementation
	public static int nDelete(final long catalog)
	{
		JSONObject item = catalog(catalog);
		final int cmdNo = ShadowTeampelNoteWrapper.nextCommandNo();
		put(item, "state", TeampelNoteWrapper.GoNoteState_Deleted);
		for (JSONObject note : ShadowTeampelNote.notes())
			if (note.optLong("catalog") == catalog)
				put(note, "state", TeampelNoteWrapper.GoNoteState_Deleted);
		long manager = item.optLong("manager");
		ShadowTeampelNoteManager.post(manager, handler -> handler.onDeleteCatalog(catalog, cmdNo));
		ShadowTeampelNoteManager.post(manager, handler -> handler.onDeleteCatalogResult(catalog, cmdNo, 0));
		return cmdNo;
	}

	/**
	 * A new note in the catalog, written by the signed-in user; it is in the catalog's lists once
	 * it is saved.
	 */
	@Implementation
	public static long nCreateNote(long catalog)
	{
		JSONObject note = ShadowTeampelNoteWrapper.add("notes");
		put(note, "catalog", catalog);
		put(note, "id", 0);
		put(note, "localid", ShadowTeampelNoteWrapper.max("notes", "localid") + 1);
		put(note, "creator", ShadowTeampelNoteWrapper.curUser());
		put(note, "createtime", ShadowTeampelNoteWrapper.now());
		put(note, "modifytime", ShadowTeampelNoteWrapper.now());
		put(note, "subject", "");
		put(note, "html", "");
		put(note, "saved", false);
		return note.optLong("handle");
	}

	/**
	 * The catalog's notes that are saved and not deleted, in the order of the data file.
	 */
	private static List<JSONObject> notes(long catalog)
	{
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject note : ShadowTeampelNote.notes())
			if (note.optLong("catalog") == catalog && note.optBoolean("saved", true) && !deleted(note))
				result.add(note);
		return result;
	}

	@Implementation
	public static int nGetNoteCount(long catalog)
	{
		return notes(catalog).size();
	}

	@Implementation
	public static long nGetNoteByIndex(long catalog, int index)
	{
		List<JSONObject> notes = notes(catalog);
		return index < notes.size() ? notes.get(index).optLong("handle") : 0;
	}

	@Implementation
	public static long nGetNoteByID(long catalog, int noteID, boolean recursive)
	{
		for (JSONObject note : notes(catalog))
			if (note.optInt("id") == noteID)
				return note.optLong("handle");
		if (recursive)
		{
			for (JSONObject child : children(catalog))
			{
				long note = nGetNoteByID(child.optLong("handle"), noteID, true);
				if (note != 0)
					return note;
			}
		}
		return 0;
	}

	@Implementation
	public static long nGetParent(long catalog)
	{
		return catalog(catalog).optLong("parent");
	}

	@Implementation
	public static void nSetParent(long catalog, long parent)
	{
		JSONObject item = catalog(catalog);
		put(item, "parent", parent);
		put(item, "changed", item.optInt("changed") | TeampelNoteWrapper.GoNoteCatalogField_Parent);
	}

	/**
	 * A new catalog in this one, made by the signed-in user; the server gives it an id when it is
	 * uploaded.
	 */
	@Implementation
	public static long nCreateCatalog(long parent)
	{
		JSONObject catalog = ShadowTeampelNoteWrapper.add("notecatalogs");
		put(catalog, "manager", nGetManager(parent));
		put(catalog, "parent", parent);
		put(catalog, "id", 0);
		put(catalog, "localid", ShadowTeampelNoteWrapper.max("notecatalogs", "localid") + 1);
		put(catalog, "creator", ShadowTeampelNoteWrapper.curUser());
		put(catalog, "createtime", ShadowTeampelNoteWrapper.now());
		put(catalog, "modifytime", ShadowTeampelNoteWrapper.now());
		put(catalog, "name", "");
		return catalog.optLong("handle");
	}

	@Implementation
	public static int nGetCatalogCount(long catalog)
	{
		return children(catalog).size();
	}

	@Implementation
	public static long nGetCatalogByIndex(long catalog, int index)
	{
		List<JSONObject> children = children(catalog);
		return index < children.size() ? children.get(index).optLong("handle") : 0;
	}

	@Implementation
	public static long nGetCatalogByID(long catalog, int id, boolean recursive)
	{
		return find(catalog, "id", id, recursive);
	}

	@Implementation
	public static long nGetCatalogByLocalID(long catalog, int localID, boolean recursive)
	{
		return find(catalog, "localid", localID, recursive);
	}

	/**
	 * The catalog itself or one below it whose field has the value; only its children when not
	 * recursive.
	 */
	private static long find(long catalog, String field, int value, boolean recursive)
	{
		if (catalog(catalog).optInt(field, -1) == value)
			return catalog;
		for (JSONObject child : children(catalog))
		{
			long handle = child.optLong("handle");
			long found = recursive ? find(handle, field, value, true) : (child.optInt(field) == value ? handle : 0);
			if (found != 0)
				return found;
		}
		return 0;
	}

	@Implementation
	public static String nGetURL(long catalog)
	{
		return nGetOwnerType(catalog) + "/" + nGetOwnerID(catalog) + "/" + nGetID(catalog);
	}

	@Implementation
	public static boolean nIsRoot(long catalog)
	{
		return catalog(catalog).has("handle") && nGetParent(catalog) == 0;
	}
}
