package com.velvivex.teampel.picturepicker;

import java.util.ArrayList;

/**
 * This will be used by gallery to store data.
 * 
 */
public class Album {

	public String sdcardPath;
	/**
	 * This is the name of album.
	 */
	public String name;
	/**
	 * Images belonging to this album.
	 */
	public ArrayList<Gallary> folderItems;

}
