/*
 * A catalog entry in the project list, reporting type 0 and reading its name through a native call
 * on the mznCatalog handle.
 */
package com.velvivex.teampel.project;

public class ProjectCatalogData implements ProjectListData.ProjectListElement{
	
	private long mznCatalog = 0;
	private int mParentID = 0;
	private int mCatalogID = -1;
	
	public ProjectCatalogData(long znCatalog, int id, int parentid){
		mznCatalog = znCatalog;
		mCatalogID = id;
		mParentID = parentid;
	}
	
	@Override
	public int getType() {
		return 0;
	}
	
	public int getCatalogID(){
		return mCatalogID;
	}

	@Override
	public String getName() {
		// A zero handle returns null without making the native call.
		return 0 == mznCatalog ? null : getCatalogName(mznCatalog);
	}
	
	private static native String getCatalogName(long znCatalog);
}
