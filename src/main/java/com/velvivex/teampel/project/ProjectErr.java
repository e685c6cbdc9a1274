/*
 * Holds the project error codes and maps an error to a string resource describing it.
 * getErrorDescription splits the raw code with ErrDefine; only codes whose subdomain is 4 are
 * looked up by their inner code. Other subdomains are logged and, like any unmatched inner code,
 * get the generic failure string. getErrorDescriptionStr turns the chosen id into text through an
 * activity's resources.
 */
package com.velvivex.teampel.project;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.err.ErrDefine;

public class ProjectErr {
	/**
	 * These values are matched against the decoded ErrDefine.code, not against the raw errCode
	 * passed in.
	 */
	public final static int ERR_Prj_NetError = 1;
	public final static int ERR_Prj_NetTimeout = 3;

	public final static int ERR_Prj_Res_Failed = 101;
	public final static int ERR_Prj_Res_BadRequest = 102;
	public final static int ERR_Prj_Res_BadProtocol = 103;			// protocol badformat
	public final static int ERR_Prj_Res_Maintenance = 104;
	public final static int ERR_Prj_Res_InvalidParameter = 105;
	public final static int ERR_Prj_Res_NoPermission = 106;
	public final static int ERR_Prj_Res_Timeout = 107;
	public final static int ERR_Prj_Res_RelayFailed = 108;

	/**
	 * None of the user, project and license codes in this group appear in the switch, so they get
	 * the generic failure string.
	 */
	public final static int ERR_Prj_Res_UserNotExist = 2101;
	public final static int ERR_Prj_Res_UserAlreadyExist = 2102;
	public final static int ERR_Prj_Res_UserInvalid = 2103;                     // 用户不可以添加
	public final static int ERR_Prj_Res_CatalogNotExist = 2203;
	public final static int ERR_Prj_Res_CatalogAlreadyExist = 2204;
	public final static int ERR_Prj_Res_CatalogPathInvalid = 2205;
	public final static int ERR_Prj_Res_ProjectNotExist= 2201;
	public final static int ERR_Prj_Res_ProjectClosed = 2202;
	public final static int ERR_Prj_Res_ProjectUserLimit = 2106;      // 项目中用户超过限制
	public final static int ERR_Prj_Res_LicenseExpired = 2401;
	public final static int ERR_Prj_Res_LicenseOverload = 2402;	

	public final static int ERR_Prj_Res_FileNotExist = 4200;
	public final static int ERR_Prj_Res_FileAlreadyExist = 4201;
	public final static int ERR_Prj_Res_FolderNotExist = 4202;
	public final static int ERR_Prj_Res_FolderAlreadyExist = 4203;
	public final static int ERR_Prj_Res_FolderNotEmpty = 4204;
	public final static int ERR_Prj_Res_MovePathInvalid = 4205;
	public final static int ERR_Prj_Res_FileUploading = 4206;
	public final static int ERR_Prj_Res_FileDownloading = 4207;
	public final static int ERR_Prj_Res_FileIsFinished = 4208;
	/**
	 * The two move-destination codes are not in the switch either and fall back to the generic
	 * string.
	 */
	public static final int ERR_Prj_Res_FileMoveDestinationEqualSource = 4209;		//iDest=iSource
	public static final int ERR_Prj_Res_FileMoveDestinationSubFolderOfSource = 4210;//iDest is subfolder of iSource
	
	/**
	 * @param errCode 原始error code
	 * @return 错误描述的string资源id
	 */
	public static int getErrorDescription(int errCode) {
		// Default for a wrong subdomain and for any inner code that has no case, for example
		// ERR_Prj_NetError (1) or ERR_Prj_Res_UserNotExist (2101).
		int sres = R.string.project_error_failed;
		
		ErrDefine whole = new ErrDefine(errCode);
		if (whole.subdomain != 4) {
			// 内部错误，不应该会出现。
			Utility.OutputError("ProjectErr.getErrorDescription decode errCode failed!!!");
		}
		else {
			// For example, a raw code that decodes to subdomain 4 and code 4204 yields
			// project_error_fileres_foldernotempty.
			switch (whole.code) {
			case ERR_Prj_NetTimeout:
				sres = R.string.project_error_nettimeout;
				break;
				
			// Maps to the same bad-request string as ERR_Prj_Res_BadRequest.
			case ERR_Prj_Res_Failed:
				sres = R.string.project_error_badrequest;
				break;
				
			case ERR_Prj_Res_BadRequest:
				sres = R.string.project_error_badrequest;
				break;
				
			case ERR_Prj_Res_BadProtocol:
				sres = R.string.project_error_badprotocol;
				break;
				
			case ERR_Prj_Res_Maintenance:
				sres = R.string.project_error_maintenance;
				break;
				
			case ERR_Prj_Res_InvalidParameter:
				sres = R.string.project_error_invalidparameter;
				break;
				
			case ERR_Prj_Res_NoPermission:
				sres = R.string.project_error_nopermission;
				break;
				
			case ERR_Prj_Res_Timeout:
				sres = R.string.project_error_timeout;
				break;
				
			case ERR_Prj_Res_RelayFailed:
				sres = R.string.project_error_relayfailed;
				break;
				
			case ERR_Prj_Res_CatalogNotExist:
				sres = R.string.project_error_catalognotexist;
				break;
				
			case ERR_Prj_Res_CatalogAlreadyExist:
				sres = R.string.project_error_catalogalreadyexist;
				break;
				
			case ERR_Prj_Res_CatalogPathInvalid:
				sres = R.string.project_error_catalogpathinvalid;
				break;
				
			case ERR_Prj_Res_FileNotExist:
				sres = R.string.filelist_error_filenotexist;
				break;
				
			case ERR_Prj_Res_FileAlreadyExist:
				sres = R.string.filelist_error_fileexist;
				break;
				
			case ERR_Prj_Res_FolderNotExist:
				sres = R.string.project_error_fileres_foldernotexist;
				break;
				
			case ERR_Prj_Res_FolderAlreadyExist:
				sres = R.string.project_error_fileres_folderalreadyexist;
				break;
				
			case ERR_Prj_Res_FolderNotEmpty:
				sres = R.string.project_error_fileres_foldernotempty;
				break;
				
			case ERR_Prj_Res_MovePathInvalid:
				sres = R.string.project_error_fileres_movepathinvalid;
				break;
				
			case ERR_Prj_Res_FileUploading:
				sres = R.string.project_error_fileres_fileuploading;
				break;
				
			case ERR_Prj_Res_FileDownloading:
				sres = R.string.project_error_fileres_filedownloading;
				break;
				
			case ERR_Prj_Res_FileIsFinished:
				sres = R.string.project_error_fileres_fileIsfinished;
				break;
			}
		}
		
		return sres;
	}
	
	/**
	 * Needs a non-null activity for its resources; the id from getErrorDescription is always a
	 * defined string, since unmatched codes fall back to the generic one.
	 */
	public static String getErrorDescriptionStr(int errCode, ZRealActivity activity) {
		int errRes = getErrorDescription(errCode);
		String error = activity.getResources().getString(errRes);
		return error;
	}
}
