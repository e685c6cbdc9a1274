/*
 * Singleton that handles the teampel_prj_file and teampel_prj_folder URL schemes, whose URL body
 * is "projectId/fileId". It supplies display text and icons for such links and resolves the
 * project id of a link. On a click it opens the target through an asynchronous
 * ProjectFileData.OpenFile request, and it builds these URLs when a file is quoted into a session.
 * mOpOpenFile tracks the single pending open request, and mQuoteFile holds the file being quoted
 * while its link text is generated.
 */
package com.velvivex.teampel.project;

import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.MainActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.mobilemessage.TeampelQuoteHandler;
import com.velvivex.teampel.note.TeampelNoteURLHandler;
import com.velvivex.teampel.task.TeampelTaskReference;

import java.util.ArrayList;

public class TeampelFileURLHandler implements ApplicationWrapper.ITeampelURLHandler, ProjectFileData.IOpenFileResultHandler {
	private static TeampelFileURLHandler msURLHandler = null;
	/**
	 * Handle of the pending open request; 0 means none, and it is reset when the result arrives.
	 */
	private long mOpOpenFile = 0;
	private TeampelFileURLHandler() {
	}
	
	/**
	 * Created lazily on first use. unRegisterHandler drops the instance, so a later call creates a
	 * new one.
	 */
	public static TeampelFileURLHandler getInstance() {
		if(msURLHandler==null) {
			msURLHandler = new TeampelFileURLHandler();
		}
		return msURLHandler;
	}
	
	public static void registerHandler() {
		ApplicationWrapper.registerURLScheme("teampel_prj_file", getInstance());
		ApplicationWrapper.registerURLScheme("teampel_prj_folder", getInstance());
	}
	
	public static void unRegisterHandler() {
		if(msURLHandler!=null) {
			ApplicationWrapper.unRegisterURLScheme("teampel_prj_file", msURLHandler);
			ApplicationWrapper.unRegisterURLScheme("teampel_prj_folder", msURLHandler);
			msURLHandler = null;
		}
	}
	
	@Override
	public String onGetURLDisplayText(String scheme,String url, String initText) {
		String result = null;
		if(scheme.equals("teampel_prj_file")||scheme.equals("teampel_prj_folder")) {
			int startPos = 0;
			int cur = url.indexOf("/", startPos);
			if(cur>0) {
				String projectStr = url.substring(startPos,cur);
				try {
					Integer.parseInt(projectStr);
				} catch(NumberFormatException e) {
					return result;
				}
				startPos = cur+1;
				String fileIDStr = url.substring(startPos);
				try {
					Integer.parseInt(fileIDStr);
				} catch(NumberFormatException e) {
					return result;
				}
				boolean isFolder = scheme.equals("teampel_prj_folder");
				if(mQuoteFile!=null) {
					ProjectData prj = ProjectListData.getProjectFromID(mQuoteFile.getProjectID());
					if(prj!=null) {
						return getURLDisplayText(isFolder,mQuoteFile.getName(),prj.getName(),initText);
					}
				}
				result = getURLDisplayText(isFolder,null,null,initText);
			}
		}
		return result;
	}
	
	@Override
	public String onGetURLDisplayIcon(String scheme,String url) {
		String result = null;
		if(scheme.equals("teampel_prj_file")||scheme.equals("teampel_prj_folder")) {
			if(scheme.equals("teampel_prj_file")) {
				result = "resource://project/image/q_file.png";
			} else {
				result = "resource://project/image/q_folder.png";
			}
		}
		return result;
	}
	
	/**
	 * Non-empty initText is split at '/' and must give 3 or 4 parts. It is rebuilt as project
	 * label, project name, file or folder label, and name. prjName replaces part 1 when non-empty,
	 * and part 3 supplies the name; a 3-part text gets the name-error string instead. Example:
	 * "a/Alpha/b/report.doc" with prjName null becomes label, "Alpha", label, "report.doc".
	 * Without initText, both names must be non-null, and an empty fileName is left out. Any other
	 * input returns null.
	 */
	public String getURLDisplayText(boolean isFolder,String fileName,String prjName,String initText) {
		String result = null;
		boolean needLocalize = (initText!=null&&!initText.isEmpty()); 
		if(needLocalize||(prjName!=null&&fileName!=null)) {
			ArrayList<String> srcParts = new ArrayList<String>();
			ArrayList<String> destParts = new ArrayList<String>();
			if(!needLocalize||(TeampelNoteURLHandler.splitString(initText, '/', '\\', srcParts)&&srcParts.size()>=3&&srcParts.size()<=4)) {
				destParts.add(MainActivity.mInstance.getString(R.string.leftmenu_item_project));
				if(!needLocalize||(prjName!=null&&prjName.length()>0))
					destParts.add(prjName);
				else
					destParts.add(srcParts.get(1));
				if(!isFolder)
					destParts.add(MainActivity.mInstance.getString(R.string.project_quote_file));
				else
					destParts.add(MainActivity.mInstance.getString(R.string.project_quote_folder));
				if(needLocalize) {
					if(srcParts.size()==3)
						destParts.add(MainActivity.mInstance.getString(R.string.project_shownameerr));
					else
						destParts.add(srcParts.get(3));
				} else {
					String filepart = fileName;
					if(!filepart.isEmpty())
						destParts.add(filepart);
				}
				result = TeampelNoteURLHandler.combineStrings(destParts, '/', '\\');
			}
		}
		return result;
	}

	@Override
	public boolean onClickURL(String scheme,String url) {
		boolean result = false;
		if(scheme.equals("teampel_prj_file")||scheme.equals("teampel_prj_folder")) {
			result = true;
			int startPos = 0;
			int cur = url.indexOf("/", startPos);
			if(cur>0) {
				String projectStr = url.substring(startPos,cur);
				int projectid = 0;
				try {
					projectid = Integer.parseInt(projectStr);
				} catch(NumberFormatException e) {
					return result;
				}
				startPos = cur+1;
				String fileIDStr = url.substring(startPos);
				int fileid = 0;
				try {
					fileid = Integer.parseInt(fileIDStr);
				} catch(NumberFormatException e) {
					return result;
				}
				boolean isFolder = scheme.equals("teampel_prj_folder");
				OpenFile(projectid, fileid,isFolder);
			}
		}
		return result;
	}
	
	@Override
	public int onGetProjectOfURL(String scheme, String url) {
		int result = 0;
		if(scheme.equals("teampel_prj_file")||scheme.equals("teampel_prj_folder")) {
			int startPos = 0;
			int cur = url.indexOf("/", startPos);
			if(cur>0) {
				String projectStr = url.substring(startPos,cur);
				int projectid = 0;
				try {
					projectid = Integer.parseInt(projectStr);
				} catch(NumberFormatException e) {
					return result;
				}
				result = projectid;
			}
		}
		return result;
	}
	
	/**
	 * Only one open runs at a time: a call made while mOpOpenFile is non-zero is logged and
	 * dropped.
	 */
	public void OpenFile(int prjID,int fileID,boolean isFolder) {
		if(mOpOpenFile!=0) {
			Utility.OutputError("TeampelFileURLHandler::OpenFile, prev open file not completed");
		} else {
			mOpOpenFile = ProjectFileData.OpenFile(prjID,fileID,isFolder,this);
			Utility.OutputError("TeampelFileURLHandler::OpenFile, cur op=" + mOpOpenFile);
		}
	}

	@Override
	public void onOpenFileResult(long op, int result, TeampelTaskReference ref) {
		Utility.OutputDebug("TeampelFileURLHandler::onOpenFileResult, op=" + op + ",localop=" + mOpOpenFile);
		mOpOpenFile = 0;
		if(result==0) {
			ProjectData prjData = ProjectListData.getProjectFromID(ref.getPrjID());
			if(prjData!=null) {
				ProjectFileData root = prjData.getRootFolder();
				ProjectFileData file = root.findFile(ref.getRefID());
				if(file!=null) {
					ProjectFileData parentFile = root.findFile(file.getParentID());
					if(parentFile!=null) {
						file.setParentFolder(parentFile);
						if(file.getType() == 0) {
							ProjectDocInfoActivity infoactivity = new ProjectDocInfoActivity(prjData, parentFile, file);
							MainActivity.mInstance.startFakeActivity(infoactivity);
						} else {
							ProjectFileThumbnailCache thumbnails = new ProjectFileThumbnailCache();
							ProjectDocListActivity listactivity = new ProjectDocListActivity(prjData, file, thumbnails);
							MainActivity.mInstance.startFakeActivity(listactivity);
						}
					}
				}
			}
		} else if(result==2) {
			TeampelAlertDialog alert = new TeampelAlertDialog(MainActivity.mInstance,R.string.note_url_error_project_notexist,1163);
			MainActivity.mInstance.mDisplayAlert = alert;
			alert.showDialog();
		} else if(result==3) {
			if(ref.getRefType()==1) {
				TeampelAlertDialog alert = new TeampelAlertDialog(MainActivity.mInstance,R.string.filelist_error_filenotexist,1163);
				MainActivity.mInstance.mDisplayAlert = alert;
				alert.showDialog();
			} else if(ref.getRefType()==2) {
				TeampelAlertDialog alert = new TeampelAlertDialog(MainActivity.mInstance,R.string.filelist_error_foldernotexist,1163);
				MainActivity.mInstance.mDisplayAlert = alert;
				alert.showDialog();
			}
		} else if(result==4) {
			TeampelAlertDialog alert = new TeampelAlertDialog(MainActivity.mInstance,R.string.network_not_available,1163);
			MainActivity.mInstance.mDisplayAlert = alert;
			alert.showDialog();
		} else if(result==5||result==1) {
			TeampelAlertDialog alert = new TeampelAlertDialog(MainActivity.mInstance,R.string.project_error_query_filelist,1163);
			MainActivity.mInstance.mDisplayAlert = alert;
			alert.showDialog();
		}
	}
	
	/**
	 * Set only during QuotoFile, so onGetURLDisplayText can read the real file and project names.
	 */
	private ProjectFileData mQuoteFile;
	
	/**
	 * Builds "projectId/fileId" and picks the file scheme for type 0 and the folder scheme
	 * otherwise. The file is held in mQuoteFile only while quoteURLToSession runs.
	 */
	public void QuotoFile(ProjectFileData file,String sessionType,String sessionID) {
		String url = Integer.valueOf(file.getProjectID()).toString();
		url = url + "/";
		url = url + Integer.valueOf(file.getFileID()).toString();
		String scheme;
		if(file.getType()==0)
			scheme = "teampel_prj_file";
		else
			scheme = "teampel_prj_folder";
		mQuoteFile = file;
		TeampelQuoteHandler.quoteURLToSession(scheme, url, sessionType, sessionID);
		mQuoteFile = null;
	}

}
