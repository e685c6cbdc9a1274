package com.velvivex.teampel.picturepicker;

/**
 * String keys shared by the picture picker and its callers.
 */
public class Action {

	/**
	 * Allow or restrict the user to select multiple pictures.
	 */
	public static final String EXTRA_ALLOW_MULTIPLE = "allowMultiple";
}
