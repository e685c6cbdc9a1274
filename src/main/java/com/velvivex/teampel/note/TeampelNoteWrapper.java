/*
 * Wraps a native note store for Java: notes, a tree of note catalogs (folders), and one manager
 * per owner, each wrapper holding a native handle as a long and forwarding every call to a static
 * native method with that handle. Lookups such as getNoteManager, getRootCatalog, createNote or
 * getCatalogByIndex hand back raw long handles, which the caller wraps in the matching class or
 * passes straight to the static natives. Requests such as query, upload, delete and sync return an
 * int, while their outcomes reach handlers registered on the note, catalog or manager through
 * paired start and Result callbacks carrying a command number. Field constants are bit masks that
 * select which parts of a note or catalog a request covers and that getChangedFields reports.
 * Handle lifetime is managed by hand through addRef and release on the shared base class.
 */
package com.velvivex.teampel.note;

import com.velvivex.teampel.JavaNativeWrapper;

public class TeampelNoteWrapper {

	/*
	 * GoNoteState
	 */
	public static final int GoNoteState_Unknown = 0;
	/**
	 * Note state codes: Unknown 0, Normal 1, Deleted 2, kept as plain ints like every other code
	 * in this wrapper.
	 */
	public static final int GoNoteState_Normal = 1;
	public static final int GoNoteState_Deleted = 2;
	
	/*
	 * GoNoteOwner
	 */
	public static final int GoNoteOwner_User = 1;
	/**
	 * Project is User+1, that is 2; each wrapper's isProjectNote compares getOwnerType() with it,
	 * and getNoteManager takes an owner type as its first argument.
	 */
	public static final int GoNoteOwner_Project = GoNoteOwner_User+1;
	
	/*
	 * Teampel URL Scheme Note
	 */
	public static final String TEAMPEL_URL_SCHEME_PRJ_NOTE = "teampel_prj_note";
	/**
	 * Scheme names for project note links and project note folder links, kept as plain strings.
	 */
	public static final String TEAMPEL_URL_SCHEME_PRJ_NOTE_FOLDER = "teampel_prj_notefolder";
	

	/**
	 * Per-note callbacks, attached with TeampelNote.registerEvent; the query, upload and delete
	 * callbacks come as a start and a Result pair carrying an nCommandNo, which can be matched
	 * against the int the request returned or against getQueryingCmdNo and getUploadingCmdNo.
	 */
	public interface ITeampelNoteEventHandler {
		public void onContentLoadedFromDB();
		/**
		 * Reports whether the save succeeded only as a boolean, with no result code.
		 */
		public void onSaveToDB(boolean isSuccess);
		
		/*
		 * 1. query note
		 * 2. upload note
		 * 3. delete note
		 */
		public void onQueryNote(int nCommandNo);
		public void onQueryNoteResult(int nCommandNo, int nResult);
		public void onUploadNote(int nCommandNo, boolean bDupMD5, int nUploadType);
		public void onUploadNoteResult(int nCommandNo, boolean bNewNote, int nResult, int nUploadType);
		public void onDeleteNote(int nCommandNo);
		public void onDeleteNoteResult(int nCommandNo, int nResult);
		
		/**
		 * Image callbacks are keyed by the image md5 string rather than by a command number, so
		 * several images of one note are told apart by md5.
		 */
		public void onUploadImage(String md5);
		public void onUploadImageResult(String md5, int nResult);
		public void onDownloadImage(String md5);
		public void onDownloadImageResult(String md5, String fileName, int nResult);
		
	}

	/**
	 * Constructor is package-private, so code outside this package receives notes as long handles
	 * and reads them through the public static natives below.
	 */
	public static class TeampelNote extends TeampelObject {
		TeampelNote(long nativeID) {
			super(nativeID);
		}
		
		public int getOwnerType() {
			return nGetOwnerType(mNativeID);
		}
		
		public int getOwnerID() {
			return nGetOwnerID(mNativeID);			
		}
		
		public int getVersion() {
			return nGetVersion(mNativeID);
		}
		
		public int getCreator() {
			return nGetCreator(mNativeID);
		}
		
		public long getCreateTime() {
			return nGetCreateTime(mNativeID);
		}
		
		public long getModifyTime() {
			return nGetModifyTime(mNativeID);
		}
		
		public int getID() {
			return nGetID(mNativeID);
		}
		
		public int getLocalID() {
			return nGetLocalID(mNativeID);
		}
		
		/**
		 * Returns the native handle of the note's catalog, not a wrapper; wrap it in
		 * TeampelNoteCatalog to use instance methods.
		 */
		public long getCatalog() {
			return nGetCatalog(mNativeID);
		}
		
		/**
		 * Takes a catalog handle, for example from TeampelNoteCatalog.getNative(); the change is
		 * recorded under the GoNoteField_Catalog bit (0x0010).
		 */
		public void setCatalog(long catalogNativeID) {
			nSetCatalog(mNativeID, catalogNativeID);
		}
		
		public int getContentVersion() {
			return nGetContentVersion(mNativeID);
		}
		
		public String getSubject() {
			return nGetSubject(mNativeID);
		}
		
		public void setSubject(String subject) {
			nSetSubject(mNativeID, subject);
		}
		
		public String getSummary() {
			return nGetSummary(mNativeID);
		}
		
		public String getSummaryWithoutNewLine() {
			return nGetSummaryWithoutNewLine(mNativeID);
		}

		public boolean isEmptyNote() {
			return nIsEmptyNote(mNativeID);
		}
		
		public String getText() {
			return nGetText(mNativeID);
		}
		
		public byte[] getRTF() {
			return nGetRTF(mNativeID);
		}

		/**
		 * Text and RTF are set together in one native call, matching GoNoteField_Content, which is
		 * Text|RTF = 0x0004|0x0008 = 0x000C.
		 */
		public void setContent(String text, byte[] rtf) {
			nSetContent(mNativeID, text, rtf);
		}
		
		/**
		 * Bit mask of GoNoteField_* values; isFieldChanged tests bits of it.
		 */
		public int getChangedFields() {
			return nGetChangedFields(mNativeID);
		}
		
		public int getState() {
			return nGetState(mNativeID);
		}
		
		public String getHtml() {
			return nGetHtml(mNativeID);
		}
		
		public void setHtml(String str) {
			nSetHtml(mNativeID, str);
		}

		/**
		 * Outcome surfaces through onContentLoadedFromDB on registered handlers, and
		 * isContentLoadedFromDB can be checked before reading text or RTF.
		 */
		public void loadContentFromDB() {
			nLoadContentFromDB(mNativeID);
		}
		
		public boolean isContentLoadedFromDB() {
			return nIsContentLoadedFromDB(mNativeID); 
		}
		
		public void saveToLocal() {
			nSaveToLocal(mNativeID);
		}
		
		/**
		 * fields is a GoNoteField_* mask, e.g. GoNoteField_Subject|GoNoteField_Summary = 0x0003 to
		 * fetch only those two; the returned int is passed back unchanged.
		 */
		public int query(int fields) {
			return nQuery(mNativeID, fields);
		}
		
		/**
		 * Same mask convention as query; GoNoteField_All (0x001F) covers subject, summary, text,
		 * RTF and catalog.
		 */
		public int upload(int fields) {
			return nUpload(mNativeID, fields);
		}
		
		public int delete() {
			return nDelete(mNativeID);
		}
		
		public int getOriginFields() {
			return nGetOriginFields(mNativeID);
		}
		
		/**
		 * Returns the native boolean as is; getChangedFields can be read afterwards to see which
		 * bits remain set.
		 */
		public boolean discardChanged() {
			return nDiscardChanged(mNativeID);
		}
		
		/**
		 * These two readers return the command numbers that the onQueryNote/onUploadNote callback
		 * families report.
		 */
		public int getQueryingCmdNo() {
			return nGetQueryingCmdNo(mNativeID);
		}
		
		public int getUploadingCmdNo() {
			return nGetUploadingCmdNo(mNativeID);
		}
		
		/**
		 * The md5 identifies the image in the later onUploadImage and onUploadImageResult
		 * callbacks.
		 */
		public void uploadImage(String fileName, String md5) {
			nUploadImage(mNativeID, fileName, md5);
		}
		
		public void uploadImages() {
			
			nUploadImages(mNativeID);
		}
		
		public boolean isImagesUploaded() {
			return nIsImagesUploaded(mNativeID);
		}
		
		public boolean isUploadingImage() {
			return nIsUploadingImage(mNativeID);
		}
		
		/**
		 * fromWhere is passed through to native code unchanged; no constants for it are defined in
		 * this wrapper.
		 */
		public void downloadImage(String md5, int fromWhere) {
			nDownloadImage(mNativeID, md5, fromWhere);
		}
		
		public void downloadImages() {
			nDownloadImages(mNativeID);
		}

		public boolean isImagesDownloaded() {
			return nIsImagesDownloaded(mNativeID);
		}
		
		public boolean isDownloadingImage() {
			return nIsDownloadingImage(mNativeID);
		}
		
		public boolean isImagesLoaded() {
			return nIsImagesLoaded(mNativeID);
		}
		
		public boolean isLoadingImage() {
			return nIsLoadingImage(mNativeID);
		}
		
		public boolean isImageLoaded(String md5) {
			return nIsImageLoaded(mNativeID, md5);
		}

		public String getURL() {
			return nGetURL(mNativeID);
		}
		
		/**
		 * The handler object itself goes to native code; unRegisterEvent takes an instance in the
		 * same way, so keep a reference to it to pass later.
		 */
		public void registerEvent(ITeampelNoteEventHandler eventHandler) {
			nRegisterEvent(mNativeID, eventHandler);
		}

		public void unRegisterEvent(ITeampelNoteEventHandler eventHandler) {
			nUnRegisterEvent(mNativeID, eventHandler);
		}
		
		// utility method 
		public boolean isProjectNote() {
			// True only for owner type 2 (GoNoteOwner_Project); a user note (1) or any other value
			// gives false.
			return getOwnerType() == GoNoteOwner_Project;
		}
		
		/**
		 * Works on a raw handle with no wrapper needed. Example: changed bits 0x0005
		 * (Subject|Text) & GoNoteField_Content 0x000C = 0x0004 > 0 gives true; &
		 * GoNoteField_Catalog 0x0010 = 0 gives false.
		 */
		public static boolean isFieldChanged(long nativeId, int fields) {
			return (nGetChangedFields(nativeId) & fields) > 0;
		}
		
		/**
		 * Uses != 0 where the static form uses > 0; for the GoNoteField masks, which all sit in
		 * the low bits, a nonzero AND is also positive, so both give the same answer.
		 */
		public boolean isFieldChanged(int fields) {
			return (getChangedFields() & fields) != 0;
		}

		/**
		 * Every native takes the note handle first and is public static, so callers holding only a
		 * long handle can use them directly.
		 */
		public static native boolean nIsEmptyNote(long noteNative);
		public static native int nGetOwnerType(long noteNative);
		public static native int nGetOwnerID(long noteNative);
		public static native int nGetVersion(long noteNative);
		public static native int nGetCreator(long noteNative);
		public static native long nGetCreateTime(long noteNative);
		public static native long nGetModifyTime(long noteNative);
		public static native int nGetID(long noteNative);
		public static native int nGetLocalID(long noteNative);
		public static native long nGetCatalog(long noteNative);
		public static native void nSetCatalog(long noteNative, long catalogNative);
		public static native int nGetContentVersion(long noteNative);
		public static native String nGetSubject(long noteNative);
		public static native void nSetSubject(long noteNative, String subject);
		public static native String nGetText(long noteNative);
		public static native String nGetSummary(long noteNative);
		public static native String nGetSummaryWithoutNewLine(long noteNative);
		public static native byte[] nGetRTF(long noteNative);
		public static native void nSetContent(long noteNative, String text, byte[] rtf);
		public static native int nGetChangedFields(long noteNative);
		public static native int nGetState(long noteNative);
		public static native String nGetHtml(long noteNative);
		public static native void nSetHtml(long noteNative, String str);
		
		/**
		 * Persistence and server requests; the int results of query, upload and delete are
		 * returned by the wrapper methods above.
		 */
		public static native void nLoadContentFromDB(long noteNative);
		public static native boolean nIsContentLoadedFromDB(long noteNative); 
		public static native void nSaveToLocal(long noteNative);
		public static native int nQuery(long noteNative, int queryFields);
		public static native int nUpload(long noteNative, int uploadFields);
		public static native int nDelete(long noteNative);
		
		public static native int nGetOriginFields(long noteNative);
		public static native boolean nDiscardChanged(long noteNative);
		
		public static native int nGetQueryingCmdNo(long noteNative);
		public static native int nGetUploadingCmdNo(long noteNative);

		public static native void nUploadImage(long noteNative, String fileName, String md5);
		public static native void nUploadImages(long noteNative);
		public static native boolean nIsImagesUploaded(long noteNative);
		public static native boolean nIsUploadingImage(long noteNative);

		public static native void nDownloadImage(long noteNative, String md5, int fromWhere);
		public static native void nDownloadImages(long noteNative);
		public static native boolean nIsImagesDownloaded(long noteNative);
		public static native boolean nIsDownloadingImage(long noteNative);
		
		public static native boolean nIsImagesLoaded(long noteNative);
		public static native boolean nIsLoadingImage(long noteNative);
		public static native boolean nIsImageLoaded(long noteNative, String md5);

		public static native String nGetURL(long noteNative);
		
		/**
		 * Handlers are passed by reference to native code on both register and unregister.
		 */
		public static native void nRegisterEvent(long noteNative, ITeampelNoteEventHandler eventHandler);
		public static native void nUnRegisterEvent(long noteNative, ITeampelNoteEventHandler eventHandler);
	}
	
	/*
	 * GoNoteField Query and Upload
	 */
	
	public static final int GoNoteField_None 			= 0x0000;
	/**
	 * Each field is one bit, so masks combine with |; Content is 0x000C and All is
	 * 0x0001|0x0002|0x000C|0x0010 = 0x001F.
	 */
	public static final int GoNoteField_Subject			= 0x0001;
	public static final int GoNoteField_Summary			= 0x0002;
	public static final int GoNoteField_Text 			= 0x0004;
	public static final int GoNoteField_RTF 			= 0x0008;
	public static final int GoNoteField_Content 		= (GoNoteField_Text | GoNoteField_RTF);
	public static final int GoNoteField_Catalog 		= 0x0010;
	public static final int GoNoteField_All 			= (GoNoteField_Subject | GoNoteField_Summary | GoNoteField_Content | GoNoteField_Catalog);
	
	/*
	 * GoNoteMgrSync
	 */
	public static final int GoNoteMgrSync_Init 					= 0;
	/**
	 * Numbered consecutively from Init 0 to Normal 6; each Failed state follows its Quering state,
	 * e.g. QueringNoteList 4 then QueryNoteListFailed 5, with Normal at 6.
	 */
	public static final int GoNoteMgrSync_LoadingFromDB 		= (GoNoteMgrSync_Init + 1);
	public static final int GoNoteMgrSync_QueringCatalogList 	= (GoNoteMgrSync_Init + 2);
	public static final int GoNoteMgrSync_QueryCatalogListFailed = (GoNoteMgrSync_Init + 3);
	public static final int GoNoteMgrSync_QueringNoteList 		= (GoNoteMgrSync_Init + 4);
	public static final int GoNoteMgrSync_QueryNoteListFailed 	= (GoNoteMgrSync_Init + 5);
	public static final int GoNoteMgrSync_Normal 				= (GoNoteMgrSync_Init + 6);
	
	
	/**
	 * Manager callbacks pass the affected note or catalog as a long handle rather than a wrapper
	 * object, so a handler wraps it or calls the static natives directly.
	 */
	public interface ITeampelNoteManagerEventHandler {
		
		void onBeginLoadFromDB();
		void onLoadedFromDB();

		// QueryCatalogList
		void onQueryCatalogList(int commandNo);
		void onQueryCatalogListResult(int commandNo, int result);
		// QueryNoteList
		void onQueryNoteList(int commandNo);
		/**
		 * hasMore is passed alongside the result of a note list query.
		 */
		void onQueryNoteListResult(int commandNo, int result, boolean hasMore);
		
		// QueryNote
		void onQueryNote(long catalogNative, int commandNo, int fields);
		void onQueryNoteResult(long catalogNative, int commandNo, int result, int fields);

		// Upload Catalog
		void onUploadCatalog(long catalogNative, int commandNo, boolean bDupMD5, int nUploadType);
		/**
		 * Unlike the per-note callbacks, these Result forms also carry the fields mask the
		 * operation covered.
		 */
		void onUploadCatalogResult(long catalogNative, int commandNo, boolean bNewNote, int result, int fields);
		// Upload Note
		void onUploadNote(long noteNative, int commandNo, boolean bDupMD5, int nUploadType);
		void onUploadNoteResult(long noteNative, int commandNo, boolean bNewNote, int result, int fields);
		void onUploadImage(long noteNative, String md5);
		void onUploadImageResult(long noteNative, String md5, int result);
		
		// Delete Catalog
		void onDeleteCatalog(long catalogNative, int commandNo);
		void onDeleteCatalogResult(long catalogNative, int commandNo, int result);
		// Delete Note
		void onDeleteNote(long noteNative, int commandNo);
		void onDeleteNoteResult(long noteNative, int commandNo, int result);
		

		// Save Note To DB
		void onSaveNoteToDB(long note, boolean saveSuccess);
		
		// Project note and catalog messages
		void onProjectNoteCatalogMsg(long catalog, int msgID, int param);
		/**
		 * msgID and param are raw ints; no constants for them are defined in this wrapper.
		 */
		void onProjectNoteMsg(long note, int msgID, int param);
		
	}
	
	/**
	 * Public constructor, unlike TeampelNote; a handle from getNoteManager is typically wrapped
	 * here.
	 */
	public static class TeampelNoteManager extends TeampelObject {
		
		public TeampelNoteManager(long nativeID) {
			super(nativeID);
		}
		
		public int getOwnerType() {
			return nGetOwnerType(mNativeID);
		}

		public int getOwnerID() {
			return nGetOwnerID(mNativeID);
		}

		/**
		 * Both list queries return the native int; the outcome comes back through
		 * onQueryCatalogListResult and onQueryNoteListResult with a command number.
		 */
		public int queryCatalogList() {
			return nQueryCatalogList(mNativeID);
		}
		
		public int queryNoteList() {
			return nQueryNoteList(mNativeID);
		}
		
		public void loadFromDB() {
			nLoadFromDB(mNativeID);
		}
		
		public boolean isLoadedFromDB() {
			return nIsLoadedFromDB(mNativeID);
		}
		
		/**
		 * Returns one of the GoNoteMgrSync_* values, 0 to 6.
		 */
		public int getSyncState() {
			return nGetSyncState(mNativeID);
		}
		
		public void sync() {
			nSync(mNativeID);
		}
		
		public boolean isSyncing() {
			return nIsSyncing(mNativeID);
		}
		
		public boolean uploadImages() {
			return nUploadImages(mNativeID);
		}
		
		public boolean isUploadingImage() {
			return nIsUploadingImage(mNativeID);
		}
		
		/**
		 * Handle of the top catalog; the whole catalog and note tree is reached from it through
		 * TeampelNoteCatalog.
		 */
		public long getRootCatalog() {
			return nGetRootCatalog(mNativeID);
		}
		
		public void registerEventHandler(ITeampelNoteManagerEventHandler eventHandler) {
			nRegisterEventHandler(mNativeID, eventHandler);
		}

		public void unRegisterEventHandler(ITeampelNoteManagerEventHandler eventHandler) {
			nUnRegisterEventHandler(mNativeID, eventHandler);
		}
		
		// utility method 
		public boolean isProjectNote() {
			return getOwnerType() == GoNoteOwner_Project;
		}

		/**
		 * Reads the root handle directly and walks the tree with the static counter, so no wrapper
		 * objects are created during the count.
		 */
		public int calcTotalNoteCount() {
			return TeampelNoteCatalog.calcTotalNoteCount(nGetRootCatalog(mNativeID));
		}
		
		public static native int nGetOwnerType(long noteManagerNative);
		public static native int nGetOwnerID(long noteManagerNative);
		public static native int nQueryCatalogList(long noteManagerNative);
		public static native int nQueryNoteList(long noteManagerNative);
		public static native void nLoadFromDB(long noteManagerNative);
		public static native boolean nIsLoadedFromDB(long noteManagerNative);
		public static native int nGetSyncState(long noteManagerNative);
		public static native void nSync(long noteManagerNative);
		public static native boolean nIsSyncing(long noteManagerNative);
		public static native boolean nUploadImages(long noteManagerNative);
		public static native boolean nIsUploadingImage(long noteManagerNative);
		public static native long nGetRootCatalog(long noteManagerNative);
		
		
		
		public static native void nRegisterEventHandler(long noteManagerNative, ITeampelNoteManagerEventHandler eventHandler);
		public static native void nUnRegisterEventHandler(long noteManagerNative, ITeampelNoteManagerEventHandler eventHandler);
		

	}

	
	/**
	 * Returns a manager handle for one owner type and ID; wrap it in TeampelNoteManager.
	 */
	public static native long getNoteManager(int ownerType, int ownerID);
	
	/*
	 * Find Note or Catalog by Teampel URL
	 */
	public static native long getNoteByURL(String teampelUrl);
	/**
	 * Returns an int array straight from native code; its layout is defined there.
	 */
	public static native int[] parseNoteURL(String teampelUrl);
	
	
	/*
	 * Note Catalog
	 */
	public static final int GoNoteCatalogField_None = 0x0000;
	/**
	 * Catalog field bits: Name 1, Parent 2, All 3, combined with | like the note fields.
	 */
	public static final int GoNoteCatalogField_Name = 0x0001;
	public static final int GoNoteCatalogField_Parent = 0x0002;
	public static final int GoNoteCatalogField_All = (GoNoteCatalogField_Name | GoNoteCatalogField_Parent);
	
	public static native long getCatalogByURL(String teampelUrl);
	public static native int[] parseCatalogURL(String teampelUrl);

	
	/**
	 * Per-catalog callbacks; upload callbacks report whether the catalog is new and which fields
	 * were covered.
	 */
	public interface ITeampelNoteCatalogEventHandler {
		void onUploadCatalog(int commandNo, boolean isNewCatalog, int fields);
		void onUploadCatalogResult(int commandNo, boolean isNewCatalog, int result, int fields);
		void onDeleteCatalog(int commandNo);
		void onDeleteCatalogResult(int commandNo, int result);
	}
	
	/**
	 * isDefault compares only the local ID with 0; DEFAULT_CATALOG_ID is not consulted there.
	 */
	public static final int DEFAULT_CATALOG_ID = 0;
	public static final int DEFAULT_CATALOG_LOCALID = 0;
	
	/**
	 * Catalog wrapper over a native handle; a catalog holds notes and child catalogs, forming the
	 * tree rooted at the manager's root catalog.
	 */
	public static class TeampelNoteCatalog extends TeampelObject {
		/**
		 * Depth-first sum: the catalog's own notes plus each child's total. Example: a root with 3
		 * notes and children holding 2 and 0 notes, where the first child has a subcatalog with 4,
		 * gives 3 + (2 + 4) + 0 = 9. Recursion depth equals tree depth.
		 */
		public static int calcTotalNoteCount(long catalogNative) {
			int totalCount = nGetNoteCount(catalogNative);
			int catalogCount = nGetCatalogCount(catalogNative);
			for(int i = 0; i < catalogCount; i++) {
				totalCount += calcTotalNoteCount(nGetCatalogByIndex(catalogNative, i));
			}
			return totalCount;
		}

		/**
		 * Checks only direct children of catalogNative, not deeper levels; the catalog equal to
		 * exceptCatalogNative is skipped, so a catalog being renamed does not collide with its own
		 * name. Children with a null name never match, and the comparison is exact and
		 * case-sensitive.
		 */
		public static boolean isCatalogNameExists(long catalogNative, String name, long exceptCatalogNative) {
			int catalogCount = nGetCatalogCount(catalogNative);
			for(int i = 0; i < catalogCount; i++) {
				long catalogNativeID = nGetCatalogByIndex(catalogNative, i);
				if (catalogNativeID != exceptCatalogNative) {
					String name2 = nGetName(catalogNativeID);
					if( name2 != null && name2.equals(name) ) {
						return true;
					} 
				}
			}
			return false;
		}
		
		public TeampelNoteCatalog(long nativeID) {
			super(nativeID);
		}
		
		public int getOwnerType() {
			return nGetOwnerType(mNativeID);
		}

		public int getOwnerID() {
			return nGetOwnerID(mNativeID);			
		}

		public int getVersion() {
			return nGetVersion(mNativeID);
		}

		public int getCreator() {
			return nGetCreator(mNativeID);
		}
		
		public long getCreateTime() {
			return nGetCreateTime(mNativeID);
		}
		
		public long getModifyTime() {
			return nGetModifyTime(mNativeID);
		}
		
		public int getID() {
			return nGetID(mNativeID);
		}
		
		public int getLocalID() {
			return nGetLocalID(mNativeID);
		}
		
		public String getName() {
			return nGetName(mNativeID);
		}
		
		public void setName(String name) {
			nSetName(mNativeID, name);
		}
		
		public int getChangedFields() {
			return nGetChangedFields(mNativeID);
		}
		
		/**
		 * Returns the owning manager as a handle, not a TeampelNoteManager.
		 */
		public long getManager() {
			return nGetManager(mNativeID);
		}
		
		public int getState() {
			return nGetState(mNativeID);			
		}
		
		public int upload() {
			return nUpload(mNativeID);
		}
		
		public int delete() {
			return nDelete(mNativeID);
		}
		
		public int getUploadingCmdNo() {
			return nGetUploadingCmdNo(mNativeID);
		}
		
		// Note Related
		public long createNote() {
			return nCreateNote(mNativeID);
		}
		
		public int getNoteCount() {
			return nGetNoteCount(mNativeID);
		}

		public long getNoteByIndex(int index) {
			return nGetNoteByIndex(mNativeID, index);
		}
		
		/**
		 * recursive is passed to native code to choose whether subcatalogs are searched as well.
		 */
		public long getNoteByID(int noteID, boolean recursive) {
			return nGetNoteByID(mNativeID, noteID, recursive);
		}

		// Catalog Related methods
		public long getParent() {
			return nGetParent(mNativeID);
		}
		
		/**
		 * Takes the new parent's handle; the change falls under GoNoteCatalogField_Parent
		 * (0x0002).
		 */
		public void setParent(long parentCatalog) {
			nSetParent(mNativeID, parentCatalog);
		}
		
		public long createCatalog() {
			return nCreateCatalog(mNativeID);
		}
		
		public int getCatalogCount() {
			return nGetCatalogCount(mNativeID);
		}
		
		public long getCatalogByIndex(int index) {
			return nGetCatalogByIndex(mNativeID, index);
		}
		
		/**
		 * ID and local ID lookups are separate, since a catalog carries both values.
		 */
		public long getCatalogByID(int id, boolean recursive) {
			return nGetCatalogByID(mNativeID, id, recursive);			
		}
		
		public long getCatalogByLocalID(int localID, boolean recursive) {
			return nGetCatalogByLocalID(mNativeID, localID, recursive);
		}

		public String getURL() {
			return nGetURL(mNativeID);
		}

		public boolean isRoot() {
			return nIsRoot(mNativeID);
		}
		
		
		public void registerEventHandler(ITeampelNoteCatalogEventHandler eventHandler) {
			nRegisterEventHandler(mNativeID, eventHandler);
		}

		public void unRegisterEventHandler(ITeampelNoteCatalogEventHandler eventHandler) {
			nUnRegisterEventHandler(mNativeID, eventHandler);
		}

		// utility
		public boolean isDefault() {
			// Default catalog is the one whose local ID is 0 (DEFAULT_CATALOG_LOCALID).
			return getLocalID() == DEFAULT_CATALOG_LOCALID;
		}
		
		public boolean isProjectNote() {
			return getOwnerType() == GoNoteOwner_Project;
		}
		
		/**
		 * Counts this catalog and everything below it, using the static recursion above on this
		 * handle.
		 */
		public int calcTotalNoteCount() {
			return calcTotalNoteCount(mNativeID);
		}
		
		/**
		 * Catalog natives mirror the note natives: public static, handle first, so the static
		 * helpers above can call them on raw handles.
		 */
		public static native int nGetOwnerType(long noteCatalogNative);
		public static native int nGetOwnerID(long noteCatalogNative);			
		public static native int nGetVersion(long noteCatalogNative);
		public static native int nGetCreator(long noteCatalogNative);
		public static native long nGetCreateTime(long noteCatalogNative);
		public static native long nGetModifyTime(long noteCatalogNative);
		public static native int nGetID(long noteCatalogNative);
		public static native int nGetLocalID(long noteCatalogNative);
		public static native String nGetName(long noteCatalogNative);
		public static native void nSetName(long noteCatalogNative, String name);
		public static native int nGetChangedFields(long noteCatalogNative);
		public static native long nGetManager(long noteCatalogNative);
		public static native int nGetState(long noteCatalogNative);			
		public static native int nUpload(long noteCatalogNative);
		public static native int nDelete(long noteCatalogNative);
		public static native int nGetUploadingCmdNo(long noteCatalogNative);
		
		// Note Related
		public static native long nCreateNote(long noteCatalogNative);
		public static native int nGetNoteCount(long noteCatalogNative);
		public static native long nGetNoteByIndex(long noteCatalogNative, int index);
		public static native long nGetNoteByID(long noteCatalogNative, int noteID, boolean recursive);

		// Catalog Related methods
		public static native long nGetParent(long noteCatalogNative);
		public static native void nSetParent(long noteCatalogNative, long parentCatalog);
		public static native long nCreateCatalog(long noteCatalogNative);
		public static native int nGetCatalogCount(long noteCatalogNative);
		public static native long nGetCatalogByIndex(long noteCatalogNative, int index);
		public static native long nGetCatalogByID(long noteCatalogNative, int id, boolean recursive);
		public static native long nGetCatalogByLocalID(long noteCatalogNative, int localID, boolean recursive);

		public static native String nGetURL(long noteCatalogNative);
		public static native boolean nIsRoot(long noteCatalogNative);
		
		public static native void nRegisterEventHandler(long noteCatalogNative, ITeampelNoteCatalogEventHandler eventHandler);
		public static native void nUnRegisterEventHandler(long noteCatalogNative, ITeampelNoteCatalogEventHandler eventHandler);
	}

	
	/*
	 *  error code
	 */
	public static final int Note_Res_CatalogAlreadyExist = 34087022; //货单夹名称重复 
	public static final int Note_Res_CatalogNotEmpty = 34087024; //货单夹不为空
	
	

	/**
	 * Plain int result codes, for comparison with int results such as those in the Result
	 * callbacks.
	 */
	public static final int ERR_Note_Res_CatalogNotExist = 34087021;
	public static final int ERR_Note_Res_NoteNotExist = 34086921;
	
	/*
	 * Note Selector
	 */
	public interface ITeampelNoteSelectorListener {
		/**
		 * Unlike the event handlers, this listener receives wrapper objects rather than raw
		 * handles.
		 */
		public void onSelectNoteFolder(TeampelNoteCatalog catalog);
		public void onSelectNote(TeampelNote note);
	}

	
	
	
	
	
	/**
	 * Base of all wrappers: holds the native handle and forwards reference counting to
	 * JavaNativeWrapper; nothing here calls release automatically, so each addRef needs a matching
	 * release by the caller.
	 */
	public static class TeampelObject {
		protected long mNativeID;
		/**
		 * Stores the handle unchanged with no check, so a 0 handle is accepted and only fails once
		 * a native call uses it.
		 */
		TeampelObject(long nativeID) {
			mNativeID = nativeID;
		}
		public void addRef() {
			JavaNativeWrapper.NativeInterfaceAddRef(mNativeID);
		}
		public void release() {
			JavaNativeWrapper.NativeInterfaceRelease(mNativeID);
		}
		/**
		 * Raw handle for the static natives or for methods such as setCatalog and setParent that
		 * take handles.
		 */
		public long getNative() {
			return mNativeID;
		}
	}
}
