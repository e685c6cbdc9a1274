/*
 * Maps an encoded group error code to a string resource ID for display. getErrorDescription
 * decodes the value with ErrDefine, checks that it belongs to the group subdomain and then
 * switches on the inner code against the constants declared here.
 */
package com.velvivex.teampel.group;

import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.err.ErrDefine;

/** Group error code. */
public class GroupErr {
	public static final int ERR_Group_NetError = 1;
	public static final int ERR_Group_NetTimeout = 3;
	public static final int ERR_Group_Res_Failed = 101;
	public static final int ERR_Group_Res_BadRequest = 102;
	public static final int ERR_Group_Res_BadProtocol = 103;
	public static final int ERR_Group_Res_Maintenance = 104;
	public static final int ERR_Group_Res_InvalidParameter = 105;
	public static final int ERR_Group_Res_NoPermission = 106;
	public static final int ERR_Group_Res_Timeout = 107;
	public static final int ERR_Group_Res_RelayFailed = 108;

	/**
	 * These user, group and license codes have no case in getErrorDescription, so they fall back
	 * to the generic failure text.
	 */
	public static final int ERR_Group_Res_UserNotExist = 2101;
	public static final int ERR_Group_Res_UserAlreadyExist = 2102;
	public static final int ERR_Group_Res_UserInvalid = 2103;
	public static final int ERR_Group_Res_GroupNotExist = 2201;
	public static final int ERR_Group_Res_GroupClosed = 2202;
	public static final int ERR_Group_Res_GroupUserLimit = 2203;
	public static final int ERR_Group_Res_LicenseExpired = 2401;
	public static final int ERR_Group_Res_LicenseOverload = 2402;

	/**
	 * Starts from the generic failure text and replaces it only for a code matched below. A value
	 * from another subdomain is logged and keeps the generic text. So does any unmatched inner
	 * code, ERR_Group_NetError included.
	 */
	public static int getErrorDescription(int errCode) {
		ErrDefine err = new ErrDefine(errCode);
		int desResid = R.string.group_error_failed;

		// subdomain 7 holds the group errors
		if (err.subdomain != 7) {
			Utility.OutputError("GroupErr.getErrorDescription decode errCode failed!!!");

		} else {
			switch (err.code) {
			case ERR_Group_NetTimeout:
				desResid = R.string.group_error_nettimeout;
				break;
			// ERR_Group_Res_Failed and ERR_Group_Res_BadRequest both resolve to the bad-request
			// text.
			case ERR_Group_Res_Failed:
				desResid = R.string.group_error_badrequest;
				break;
			case ERR_Group_Res_BadRequest:
				desResid = R.string.group_error_badrequest;
				break;
			case ERR_Group_Res_BadProtocol:
				desResid = R.string.group_error_badprotocol;
				break;
			case ERR_Group_Res_Maintenance:
				desResid = R.string.group_error_maintenance;
				break;
			case ERR_Group_Res_InvalidParameter:
				desResid = R.string.group_error_invalidparameter;
				break;
			case ERR_Group_Res_NoPermission:
				desResid = R.string.group_error_nopermission;
				break;
			case ERR_Group_Res_Timeout:
				desResid = R.string.group_error_timeout;
				break;
			case ERR_Group_Res_RelayFailed:
				desResid = R.string.group_error_relayfailed;
				break;
			}
		}

		return desResid;
	}
}
