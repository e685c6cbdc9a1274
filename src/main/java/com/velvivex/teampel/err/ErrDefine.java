/*
 * Splits a 32-bit error code into a domain (top 8 bits), a subdomain (next 8 bits) and a code (low
 * 16 bits), and packs them back together; a zero code packs to 0 whatever the domain. Example:
 * 0x03050012 gives domain 3, subdomain 5, code 0x12, and toErrCode returns 0x03050012 again.
 */
package com.velvivex.teampel.err;

public class ErrDefine {

	// 错误所处的域
	public int domain;
	// 错误所处子域
	public int subdomain;
	// 具体错误码，为0表示成功
	public int code;

	// 第一级错误域
	public static final int ERR_DOMAIN_P2PCORE  = 1;
	public static final int ERR_DOMAIN_CLIENT   = 2;
	public static final int ERR_DOMAIN_SERVER   = 3;

	// 第二级错误域
	public static final int ERR_CLIENT_SUBDOMAIN_FTP     = 3;
	public static final int ERR_CLIENT_SUBDOMAIN_PROJECT = 4;
	public static final int ERR_CLIENT_SUBDOMAIN_VOTE    = 5;
	public static final int ERR_CLIENT_SUBDOMAIN_TASK	  = 6;
	public static final int ERR_CLIENT_SUBDOMAIN_GROUP   = 7;
	public static final int ERR_CLIENT_SUBDOMAIN_NOTE   = 8;
	
	public ErrDefine(int ErrCode) {
		
		domain = ErrCode >> 24;
		subdomain = 0xff & (ErrCode >> 16);
		code = 0xffff & ErrCode;
	}
	
	public int toErrCode() {
		
		if( 0 == code )
			return 0;
		
		return (domain << 24) | ((subdomain & 0xff) << 16) | (code & 0xffff);
	}
}
