// Stand-in for the native client core: a note manager of core-data.json's "notemanagers" (see
// ShadowTeampelNoteWrapper). It "loads its database" (the data file) when asked, answers a query of
// the server with the state it holds, and tells the app's manager event handlers of each change to
// its catalogs and notes, posted on the main looper as the core posts them.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.note.TeampelNoteWrapper;
import com.velvivex.teampel.note.TeampelNoteWrapper.ITeampelNoteManagerEventHandler;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static com.velvivex.teampel.corestub.ShadowTeampelNoteWrapper.put;

@Implements(TeampelNoteWrapper.TeampelNoteManager.class)
public class ShadowTeampelNoteManager
{
	interface Event
	{
		void tell(ITeampelNoteManagerEventHandler handler);
	}

	static JSONObject manager(long manager)
	{
		return ShadowTeampelNoteWrapper.get("notemanagers", manager);
	}

	/**
	 * Posts the event to the handlers that the manager has when it is delivered.
	 */
	static void post(final long manager, final Event event)
	{
		CoreData.post(() -> {
			for (ITeampelNoteManagerEventHandler handler : ShadowTeampelNoteWrapper.handlers(manager, ITeampelNoteManagerEventHandler.class))
				event.tell(handler);
		});
	}

	@Implementation
	public static int nGetOwnerType(long manager)
	{
		return manager(manager).optInt("ownertype");
	}

	@Implementation
	public static int nGetOwnerID(long manager)
	{
		return manager(manager).optInt("ownerid");
	}

	@Implementation
	public static long nGetRootCatalog(long manager)
	{
		JSONObject root = null;
		for (JSONObject catalog : ShadowTeampelNoteCatalog.catalogs())
			if (catalog.optLong("manager") == manager && catalog.optLong("parent") == 0)
				root = catalog;
		return root == null ? 0 : root.optLong("handle");
	}

	@Implementation
	public static int nGetSyncState(long manager)
	{
		return manager(manager).optInt("syncstate", TeampelNoteWrapper.GoNoteMgrSync_Init);
	}

	@Implementation
	public static boolean nIsLoadedFromDB(long manager)
	{
		int state = nGetSyncState(manager);
		return state != TeampelNoteWrapper.GoNoteMgrSync_Init && state != TeampelNoteWrapper.GoNoteMgrSync_LoadingFromDB;
	}

	@Implementation
	public static boolean nIsSyncing(long manager)
	{
		int state = nGetSyncState(manager);
		return state == TeampelNoteWrapper.GoNoteMgrSync_LoadingFromDB
				|| state == TeampelNoteWrapper.GoNoteMgrSync_QueringCatalogList
				|| state == TeampelNoteWrapper.GoNoteMgrSync_QueringNoteList;
	}

	/**
	 * Loads the catalogs and notes; they are there once onLoadedFromDB comes.
	 */
	@Implementation
	public static void nLoadFromDB(final long manager)
	{
		if (nGetSyncState(manager) != TeampelNoteWrapper.GoNoteMgrSync_Init)
			return;
		setSyncState(manager, TeampelNoteWrapper.GoNoteMgrSync_LoadingFromDB);
		post(manager, handler -> handler.onBeginLoadFromDB());
		CoreData.post(() -> setSyncState(manager, TeampelNoteWrapper.GoNoteMgrSync_Normal));
		post(manager, handler -> handler.onLoadedFromDB());
	}

	/**
	 * Asks the server for the catalog list; the manager holds the server's state already, so the
	 * answer changes nothing.
	 */
	@Implementation
	public static int nQueryCatalogList(final long manager)
	{
		final int cmdNo = ShadowTeampelNoteWrapper.nextCommandNo();
		setSyncState(manager, TeampelNoteWrapper.GoNoteMgrSync_QueringCatalogList);
		post(manager, handler -> handler.onQueryCatalogList(cmdNo));
		CoreData.post(() -> setSyncState(manager, TeampelNoteWrapper.GoNoteMgrSync_Normal));
		post(manager, handler -> handler.onQueryCatalogListResult(cmdNo, 0));
		return cmdNo;
	}

	@Implementation
	public static int nQueryNoteList(final long manager)
	{
		final int cmdNo = ShadowTeampelNoteWrapper.nextCommandNo();
		setSyncState(manager, TeampelNoteWrapper.GoNoteMgrSync_QueringNoteList);
		post(manager, handler -> handler.onQueryNoteList(cmdNo));
		CoreData.post(() -> setSyncState(manager, TeampelNoteWrapper.GoNoteMgrSync_Normal));
		post(manager, handler -> handler.onQueryNoteListResult(cmdNo, 0, false));
		return cmdNo;
	}

	private static void setSyncState(long manager, int state)
	{
		put(manager(manager), "syncstate", state);
	}

	@Implementation
	public static void nRegisterEventHandler(long manager, ITeampelNoteManagerEventHandler handler)
	{
		ShadowTeampelNoteWrapper.register(manager, handler);
	}

	@Implementation
	public static void nUnRegisterEventHandler(long manager, ITeampelNoteManagerEventHandler handler)
	{
		ShadowTeampelNoteWrapper.unRegister(manager, handler);
	}
}
