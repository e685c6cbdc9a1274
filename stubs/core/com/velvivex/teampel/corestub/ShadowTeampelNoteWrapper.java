// Stand-in for the native client core: its notes. Each owner (a user's personal notes, a project's
// notes) has one note manager ("notemanagers" of core-data.json) with a tree of catalogs
// ("notecatalogs", the root one the default catalog) holding notes ("notes"). A manager, catalog or
// note's native handle is its "handle" there. This class finds or makes an owner's manager and
// keeps the event handlers that the app registers and the command numbers of what it sends. It
// parses the notes' and catalogs' URLs and opens a project's note or catalog that a link names.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.note.TeampelNoteURLHandler;
import com.velvivex.teampel.note.TeampelNoteWrapper;
import com.velvivex.teampel.user.TUserWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(TeampelNoteWrapper.class)
public class ShadowTeampelNoteWrapper
{
	/** event handlers by the handle of the manager or note they were registered on */
	private static final Map<Long, List<Object>> sHandlers = new HashMap<Long, List<Object>>();
	private static int sCommandNo = 0;

	public static void reset()
	{
		sHandlers.clear();
		sCommandNo = 0;
	}

	/**
	 * The owner's note manager; an owner that has none yet gets one with an empty root catalog.
	 */
	@Implementation
	public static long getNoteManager(int ownerType, int ownerID)
	{
		JSONArray managers = array("notemanagers");
		for (int i = 0; i < managers.length(); i++)
		{
			JSONObject manager = managers.optJSONObject(i);
			if (manager.optInt("ownertype") == ownerType && manager.optInt("ownerid") == ownerID)
				return manager.optLong("handle");
		}
		JSONObject manager = add("notemanagers");
		put(manager, "ownertype", ownerType);
		put(manager, "ownerid", ownerID);
		JSONObject root = add("notecatalogs");
		put(root, "manager", manager.optLong("handle"));
		put(root, "parent", 0);
		put(root, "id", 0);
		put(root, "localid", 0);
		put(root, "name", "");
		return manager.optLong("handle");
	}

	static JSONArray array(String name)
	{
		JSONArray array = CoreData.data().optJSONArray(name);
		if (array == null)
		{
			array = new JSONArray();
			put(CoreData.data(), name, array);
		}
		return array;
	}

	static JSONObject get(String array, long handle)
	{
		JSONObject item = CoreData.find(array, "handle", handle);
		return item == null ? new JSONObject() : item;
	}

	/**
	 * A new entry at the end of the array, with a handle that no manager, catalog or note has.
	 */
	static JSONObject add(String name)
	{
		long handle = 0;
		for (String array : new String[] {"notemanagers", "notecatalogs", "notes"})
			handle = Math.max(handle, max(array, "handle"));
		JSONObject item = new JSONObject();
		put(item, "handle", handle + 1);
		array(name).put(item);
		return item;
	}

	static long max(String array, String field)
	{
		long max = 0;
		JSONArray items = array(array);
		for (int i = 0; i < items.length(); i++)
			max = Math.max(max, items.optJSONObject(i).optLong(field));
		return max;
	}

	static void put(JSONObject item, String name, Object value)
	{
		try
		{
			item.put(name, value);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static long now()
	{
		return System.currentTimeMillis() / 1000;
	}

	static int curUser()
	{
		return TUserWrapper.curUser();
	}

	static int nextCommandNo()
	{
		return ++sCommandNo;
	}

	static void register(long handle, Object handler)
	{
		List<Object> handlers = sHandlers.get(handle);
		if (handlers == null)
		{
			handlers = new ArrayList<Object>();
			sHandlers.put(handle, handlers);
		}
		if (!handlers.contains(handler))
			handlers.add(handler);
	}

	static void unRegister(long handle, Object handler)
	{
		List<Object> handlers = sHandlers.get(handle);
		if (handlers != null)
			handlers.remove(handler);
	}

	/**
	 * The handlers registered on the handle when the event is delivered, of the given type.
	 */
	@SuppressWarnings("unchecked")
	static <T> List<T> handlers(long handle, Class<T> type)
	{
		List<T> result = new ArrayList<T>();
		List<Object> handlers = sHandlers.get(handle);
		if (handlers != null)
		{
			for (Object handler : handlers)
				if (type.isInstance(handler))
					result.add((T)handler);
		}
		return result;
	}

	/**
	 * The numbers of a URL: {ownertype, ownerid, catalog id, note id} of a note,
	 * {ownertype, ownerid, catalog id} of a catalog; null when it has another form.
	 */
	private static int[] parseURL(String url, int count)
	{
		String[] parts = url == null ? new String[0] : url.split("/");
		if (parts.length != count)
			return null;
		int[] numbers = new int[count];
		try
		{
			for (int i = 0; i < count; i++)
				numbers[i] = Integer.parseInt(parts[i]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return numbers;
	}

	@Implementation
	public static int[] parseNoteURL(String url)
	{
		return parseURL(url, 4);
	}

	@Implementation
	public static int[] parseCatalogURL(String url)
	{
		return parseURL(url, 3);
	}

	/**
	 * Opens a project's note (reference type 3) or catalog (4) for the app: the result, 0 when
	 * the project's notes hold it, 2 when there is no such project, 3 when it is not there, comes
	 * to the note link handler on the main looper.
	 */
	public static void openReference(final int prjID, final int refType, final int refID)
	{
		int result;
		String name = "";
		if (CoreData.find("projects", "id", prjID) == null)
			result = 2;
		else
		{
			long root = ShadowTeampelNoteManager.nGetRootCatalog(getNoteManager(TeampelNoteWrapper.GoNoteOwner_Project, prjID));
			long found = refType == 4 ? ShadowTeampelNoteCatalog.nGetCatalogByID(root, refID, true)
					: ShadowTeampelNoteCatalog.nGetNoteByID(root, refID, true);
			result = found == 0 ? 3 : 0;
			if (found != 0)
				name = refType == 4 ? ShadowTeampelNoteCatalog.nGetName(found) : ShadowTeampelNote.nGetSubject(found);
		}
		final int code = result;
		final String refName = name;
		CoreData.post(() -> TeampelNoteURLHandler.onOpenNoteReferenceResult(code, prjID, refType, refID, refName));
	}
}
