/*
 * Runs one folder selection. selectFolder starts a root picker level on the main activity.
 * onSelectFolderEnd is reached from select, cancel or back; it finishes that root with clear-above
 * and reports the chosen item, or null when cancelled, to the event handler.
 */
package com.velvivex.teampel;

public class TeampelFolderSelector
{
	private ITeampelFolderSelEventHandler mEventHandler;
	
	private int mBtnResource;
	
	/**
	 * Set by selectFolder; each level compares itself against it to detect back on the root.
	 */
	private TeampelFolderSelFakeActivity mRootActivity;
	
	public TeampelFolderSelector(ITeampelFolderSelEventHandler handler)
	{
		mEventHandler = handler;
	}
	
	public void setBtnResource(int res) {
		mBtnResource = res;
	}

	public void selectFolder(ITeampelFolderSelItem rootItem)
	{
		mRootActivity = new TeampelFolderSelFakeActivity(this, rootItem);
		MainActivity.mInstance.startFakeActivity(mRootActivity);
	}

	public void cancel()
	{
		onSelectFolderEnd(null);
	}

	void onSelectFolderEnd(ITeampelFolderSelItem item)
	{
		MainActivity.mInstance.finishFakeActivityWithClearAbove(mRootActivity, true);

		if(mEventHandler != null)
			mEventHandler.onSelectFolderEnd(this, item);
	}
	
	TeampelFolderSelFakeActivity getRootActivity()
	{
		return mRootActivity;
	}
	
	int getBtnResource() {
		return mBtnResource;
	}

	public interface ITeampelFolderSelItem
	{
		public String getName();
		public int getNameResource();
		public int getIconResource();

		public int getSubItemCount();
		public ITeampelFolderSelItem getSubItem(int pos);
		
		public boolean isItemSelectable();
	}
	
	public interface ITeampelFolderSelEventHandler
	{
		public void onSelectFolderEnd(TeampelFolderSelector selector, ITeampelFolderSelItem item);
	}
}
