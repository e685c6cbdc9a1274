/*
 * Handles links of the two project note schemes, one for a note and one for a note folder, through
 * a single shared instance. Parsed URL numbers are read by position: owner type, owner ID, folder
 * ID and note ID at indexes 0 to 3. The display text is built either from local manager data and
 * the project name or from slash-separated initial text. A click asks
 * TeampelTaskBridge.OpenReference to open the reference, and onOpenNoteReferenceResult turns the
 * outcome code into a note list screen, a note editor or an alert.
 */
package com.velvivex.teampel.note;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNote;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteCatalog;
import com.velvivex.teampel.note.TeampelNoteWrapper.TeampelNoteManager;
import com.velvivex.teampel.project.ProjectData;
import com.velvivex.teampel.project.ProjectListData;
import com.velvivex.teampel.task.TeampelTaskBridge;

import java.util.ArrayList;

public class TeampelNoteURLHandler implements ApplicationWrapper.ITeampelURLHandler {
	
	/**
	 * Created lazily by getInstance and dropped by unRegisterHandler; a later getInstance builds a
	 * fresh one.
	 */
	private static TeampelNoteURLHandler msURLHandler = null;

	private TeampelNoteURLHandler() {
	}
	
	public static TeampelNoteURLHandler getInstance() {
		if ( msURLHandler == null ) {
			msURLHandler = new TeampelNoteURLHandler();
		}	
		return msURLHandler;
	}
	
	public static void registerHandler() {
		ApplicationWrapper.registerURLScheme("teampel_prj_note", getInstance());
		ApplicationWrapper.registerURLScheme("teampel_prj_notefolder", getInstance());
	}
	
	/**
	 * Does nothing when no instance exists, since it unregisters only the stored one.
	 */
	public static void unRegisterHandler() {
		if ( msURLHandler != null ) {
			ApplicationWrapper.unRegisterURLScheme("teampel_prj_note", msURLHandler);
			ApplicationWrapper.unRegisterURLScheme("teampel_prj_notefolder", msURLHandler);
			msURLHandler = null;
		}
	}
	
	public void openNote(int prjID, int id, boolean isCatalog) { 
		// reference type 4: note catalog, 3: note
		if(isCatalog) {
			TeampelTaskBridge.OpenReference(prjID, 4, id, isCatalog, null);
		} else {
			TeampelTaskBridge.OpenReference(prjID, 3, id, isCatalog, null);
		}
	}
	
	/**
	 * Maps project events to the kind of item to open: note create and modify open a note, and
	 * folder create, modify and move open a folder; any other event type does nothing.
	 */
	public void onClickEvent(int prjID, int id, int etype)
	{
		switch(etype) {
		// note events
		case ProjectListData.ProjectEvent_CreateNote:
		case ProjectListData.ProjectEvent_ModifyNote:
			{
				openNote(prjID, id, false);
				break;
			}
		// note catalog events
		case ProjectListData.ProjectEvent_CreateNoteCatalog:
		case ProjectListData.ProjectEvent_ModifyNoteCatalog:
		case ProjectListData.ProjectEvent_MoveNoteCatalog:
			{
				openNote(prjID, id, true);
				break;
			}
		}
	}
	
    
	/**
	 * Any scheme besides the two registered ones yields null.
	 */
	@Override
	public String onGetURLDisplayText(String scheme, String url, String initText) {
		if(scheme.equals("teampel_prj_note")){
			return onGetNoteURLDisplayText(scheme, url, initText);
		} else if(scheme.equals("teampel_prj_notefolder")) {
			return onGetCatalogURLDisplayText(scheme, url, initText);
		}
		return null;
	}

	@Override
	public String onGetURLDisplayIcon(String scheme, String url) {
		if(scheme.equals("teampel_prj_note")) {
			return "resource://note/image/note_url_icon.png";
		} else if(scheme.equals("teampel_prj_notefolder")) {
			return "resource://note/image/note_folder_url_icon.png";
		}
		return null;
	}

	@Override
	public boolean onClickURL(String scheme, String url) {
		if(scheme.equals("teampel_prj_note")) {
			return onClickURL(false, url);
		} else if(scheme.equals("teampel_prj_notefolder")) {
			return onClickURL(true, url);
		}
		return false;
	}

	/**
	 * Returns 0 for an unknown scheme or an unparsable URL, otherwise the owner ID at index 1.
	 */
	@Override
	public int onGetProjectOfURL(String scheme, String url) {
		int projID = 0;
		if(scheme.equals("teampel_prj_note")) {
			int result[] = TeampelNoteWrapper.parseNoteURL(url);
			if(result!=null)projID = result[1];
		}else if(scheme.equals("teampel_prj_notefolder")) {
			int result[] = TeampelNoteWrapper.parseCatalogURL(url);
			if(result!=null)projID = result[1];
		}
		return projID;
	}
	
	
	
	/**
	 * Splits on chSeperator, with chEscape making the next character literal. With '/' and '\\',
	 * the text a\/b/c gives [a/b, c] and a//b gives [a, , b]. It returns false for an escape that
	 * is last or followed by '\0', and parts found before that point stay in outStr.
	 */
	public static boolean splitString(String strData, char chSeperator, char chEscape, ArrayList<String> outStr)
	{
		String	strTmp = "";
		char chCheck;
		for(int i = 0; i < strData.length(); i++) {
			chCheck = strData.charAt(i);
			if ( chCheck == chEscape ) {
				if ( i + 1 < strData.length() && strData.charAt(i+1) != '\0' ) {
					strTmp += strData.charAt(++i);
				} else {
					// escape character without a following character
					return false;
				}
			} else if ( chCheck == chSeperator ) {
				outStr.add(strTmp);
				strTmp = "";
			} else {
				strTmp += chCheck;
			}
		}
		// A trailing empty part is dropped, so a/b/ gives two parts and empty input adds none.
		if ( strTmp.length() > 0 ) {
			outStr.add(strTmp);
		}
		return true;
	}
	
	/**
	 * Inverse of splitString: separator and escape characters inside each part get the escape
	 * prefix, so [a/b, c] becomes a\/b/c. With chEscape '\0' the parts are joined unescaped. An
	 * empty final part is written, but splitString drops it when reading the text back.
	 */
	public static String combineStrings(ArrayList<String> inStr, char chSeperator, char chEscape )
	{
		String strData = "";
		for(int i = 0; i < inStr.size(); i++) {
			if ( i != 0 ) {
				strData += chSeperator;
			}
			String strTmp = inStr.get(i);
			char chCheck;
			if ( chEscape == '\0' ) {
				strData += strTmp;
			} else {
				for(int ii = 0; ii < strTmp.length(); ii++) {
					chCheck = strTmp.charAt(ii);
					if ( chCheck == chSeperator || chCheck == chEscape )
					{
						strData += chEscape;
					}
					strData += chCheck;
				}
			}
		}
		
		return strData;
	}
	
	/**
	 * The note stays null when the root catalog lookup returns 0, and the project name stays null
	 * when the project is unknown; getURLDisplayText then returns null unless initText is given.
	 */
	private String onGetNoteURLDisplayText(String scheme, String url, String initText) {
		int result[] = TeampelNoteWrapper.parseNoteURL(url);
		
		if ( result == null) {
			return null;
		}
		
		int ownerType = result[0];
		int ownerID = result[1];
		int noteID = result[3];
		
		TeampelNoteManager noteMgr = new TeampelNoteManager(TeampelNoteWrapper.getNoteManager(ownerType, ownerID));
		TeampelNoteCatalog catalog = new TeampelNoteCatalog(noteMgr.getRootCatalog());
		
		TeampelNote note = null;
		long noteNative = catalog.getNoteByID(noteID, true);
		if ( 0 != noteNative ) {
			note = new TeampelNote(noteNative);
		}

		ProjectData prj = ProjectListData.getProjectFromID(ownerID);
		String prjName = null;
		if ( prj != null ) {
			prjName = prj.getName();
		}
		 
		String strDisplayText = getURLDisplayText(note, prjName, initText);
		return strDisplayText;
	}

	/**
	 * Works like the note case, but reads the folder ID at index 2 instead of the note ID at index
	 * 3.
	 */
	private String onGetCatalogURLDisplayText(String scheme, String url, String initText) {
		int result[] = TeampelNoteWrapper.parseCatalogURL(url);
		
		if ( result == null ) {
			return null;
		}
		
		int ownerType = result[0];
		int ownerID = result[1];
		int catalogID = result[2];
		
		TeampelNoteManager noteMgr = new TeampelNoteManager(TeampelNoteWrapper.getNoteManager(ownerType, ownerID));
		TeampelNoteCatalog rootCatalog = new TeampelNoteCatalog(noteMgr.getRootCatalog());
		
		TeampelNoteCatalog catalog = null;
		long catalogNative = rootCatalog.getCatalogByID(catalogID, true);
		if ( 0 != catalogNative ) {
			catalog = new TeampelNoteCatalog(catalogNative);
		}

		ProjectData prj = ProjectListData.getProjectFromID(ownerID);
		String prjName = null;
		if ( prj != null ) {
			prjName = prj.getName();
		}
		 
		String strDisplayText = getURLDisplayText(catalog, prjName, initText);
		return strDisplayText;
	}
	
	/**
	 * Builds Project/ProjectName/Note/Subject with localized labels and combineStrings. With
	 * non-empty initText, that text is split and must have 3 or 4 parts: the project name falls
	 * back to part 1, and the subject comes from part 3, or the no-subject label when there are
	 * only 3 parts. Without initText, both note and prjName are required, else null is returned.
	 * For initText P/Alpha/N/Plan and a null prjName, the parts are the project label, Alpha, the
	 * note label and Plan.
	 */
	public String getURLDisplayText(TeampelNote note, String prjName, String initText) {
		String strDisplayText = null;

		boolean isFromOnClick = initText != null && !initText.isEmpty();
		
		// This uses the non-short-circuit |, but both operands are plain null checks, so the
		// result is the same as with ||.
		boolean needDataCall = !isFromOnClick && (note == null | prjName == null);
		if ( !needDataCall ) {
			ArrayList<String> strParam = new ArrayList<String>();
			ArrayList<String> outParam = new ArrayList<String>();
			if (isFromOnClick)
			{
				if (!splitString(initText, '/', '\\', strParam)) {
					return null;
				}
				
				// expect 3 or 4 parts
				if (strParam.size() < 3 || strParam.size() > 4 ) {
					return null;
				}
			}
			
			//Project/PrjName/Note/NoteName
			outParam.add(MainActivity.mInstance.getString(R.string.leftmenu_item_project));
			// When initText is empty, prjName is non-null here, but an empty name is still added.
			if ( !isFromOnClick || (prjName != null && prjName.length() > 0) ) {
				outParam.add(prjName);
			} else {
				outParam.add(strParam.get(1));
			}
			
			outParam.add(MainActivity.mInstance.getString(R.string.note_note));
			if ( isFromOnClick )
			{
				// no subject part present
				if ( strParam.size() == 3 ) {
					outParam.add(MainActivity.mInstance.getString(R.string.note_nosubject));
				} else {
					outParam.add(strParam.get(3));
				}
			} else {
				// An empty subject is left out, so the text then has only three parts.
				String subject = note.getSubject();
				if ( !subject.isEmpty() ) {
					outParam.add(subject);
				}
			}
			
			strDisplayText = combineStrings(outParam, '/', '\\');
		}
		
		return strDisplayText;
	}
	
	/**
	 * Folder version of the note overload: initText must split into exactly 4 parts, and part 3 or
	 * catalog.getName() is always added as the last part, even when empty.
	 */
	private String getURLDisplayText(TeampelNoteCatalog catalog, String prjName, String initText) {
		String strDisplayText = null;

		boolean isFromOnClick = initText != null && !initText.isEmpty();
		
		boolean needDataCall = !isFromOnClick && (catalog == null | prjName == null);
		if ( !needDataCall ) {
			ArrayList<String> strParam = new ArrayList<String>();
			ArrayList<String> outParam = new ArrayList<String>();
			if (isFromOnClick)
			{
				if (!splitString(initText, '/', '\\', strParam)) {
					return null;
				}
				// expect exactly 4 parts
				if ( strParam.size() != 4) {
					return null;
				}
			}
			
			//Project/PrjName/Catalog/CatalogName
			outParam.add(MainActivity.mInstance.getString(R.string.leftmenu_item_project));
			if ( !isFromOnClick || (prjName != null && prjName.length() > 0) ) {
				outParam.add(prjName);
			} else {
				outParam.add(strParam.get(1));
			}
			outParam.add(MainActivity.mInstance.getString(R.string.note_folder));
			if ( isFromOnClick ) {
				outParam.add(strParam.get(3));
			} else {
				outParam.add(catalog.getName());
			}
			
			strDisplayText = combineStrings(outParam, '/', '\\');
		}
		
		return strDisplayText;
	}
	
	/**
	 * Returns false only when the URL cannot be parsed; a parsed URL whose owner type is not 2
	 * returns true even though nothing is opened.
	 */
	private boolean onClickURL(boolean bCatalog, String url) {
		int result[] = bCatalog ? TeampelNoteWrapper.parseCatalogURL(url) : TeampelNoteWrapper.parseNoteURL(url);
		
		if ( result == null ) {
			return false;
		}
		
		int ownerType = result[0];
		int ownerID = result[1];
		int refID = bCatalog ? result[2] : result[3];
		
		// owner type 2: project
		if(ownerType == 2) {
			openNote(ownerID, refID, bCatalog);
		}
		
		return true;
	}

	/**
	 * Handles these outcome codes: 0 opens the item, 2, 3 and 5 show alerts, and 4 runs the
	 * network-state check; any other code does nothing. A refType of 4 means a folder, and every
	 * other value is treated as a note.
	 */
	public static void onOpenNoteReferenceResult(int result, int ownerID, int refType, int refID, String refName) {
		switch(result) {
		case 0:
			{
				if(refType == 4) {
					NoteListActivity listActivity = new NoteListActivity(ownerID, refID);
					MainActivity.mInstance.startFakeActivity(listActivity);
				}else{
					// Owner type 2 is used for the manager, the same project owner type that
					// onClickURL accepts.
					TeampelNoteManager noteMgr = new TeampelNoteManager(TeampelNoteWrapper.getNoteManager(2, ownerID));
					TeampelNoteCatalog catalog = new TeampelNoteCatalog(noteMgr.getRootCatalog());
					TeampelNote note = new TeampelNote(catalog.getNoteByID(refID, true));
					
					NoteEditorActivity noteEditor = new NoteEditorActivity(note, true);
					MainActivity.mInstance.startFakeActivity(noteEditor);
				}
			}
			break;
		case 2:
			{
				TeampelAlertDialog alert = new TeampelAlertDialog(MainActivity.mInstance, R.string.note_url_error_project_notexist, GDialogIds.DIALOG_ID_NOTE_URL_ERROR_PROJECT_NOTEXIST);
				alert.showDialog();
			}
			break;
		case 3:
			{
				if (refType == 4) {
					TeampelAlertDialog alert = new TeampelAlertDialog(MainActivity.mInstance, R.string.note_projectmessage_viewfolder_deleted, GDialogIds.DIALOG_ID_NOTE_VIEW_FOLDER_DELETED);
					alert.showDialog();
				} else {
					TeampelAlertDialog alert = new TeampelAlertDialog(MainActivity.mInstance, R.string.note_projectmessage_view_deleted, GDialogIds.DIALOG_ID_NOTE_VIEW_DELETED);
					alert.showDialog();
				}
			}
			break;
		case 4:
			{
				// Only the network-state check runs for code 4, with the main activity; no alert
				// is built here.
				TeampelNetState.isNetConnectedEx(MainActivity.mInstance);
			}
			break;
		case 5:
			{
				TeampelAlertDialog alert = new TeampelAlertDialog(MainActivity.mInstance, R.string.note_project_note_query_failed, GDialogIds.DIALOG_ID_NOTE_PROJECT_NOTE_QUERY_FAIELD);
				alert.showDialog();
			}
			break;
		default:
			break;
		}
	}
	
}
