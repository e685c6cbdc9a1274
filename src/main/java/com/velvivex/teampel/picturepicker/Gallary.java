package com.velvivex.teampel.picturepicker;

/**
 * Represents each image's data
 * 
 */
public class Gallary {

	/**
	 * Image's complete path
	 */
	public String sdcardPath;
	/**
	 * Selection flag, starts out unselected.
	 */
	public boolean isSeleted = false;
}
