/*
 * Quotes either a task or a task folder into another session through TeampelTaskURLHandler, using
 * the target session type and id held by the base class.
 */
package com.velvivex.teampel.task;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.mobilemessage.TeampelQuoteHandler;

public class TeampelTaskQuoteHandler extends TeampelQuoteHandler
{
	private TeampelTask mTask;
	private TeampelTaskFolder mFolder;
		
	public TeampelTaskQuoteHandler(ZFakeActivity activity, TeampelTask task) {
		super(activity);
		 
		mTask = task;
	}
	
	public TeampelTaskQuoteHandler(ZFakeActivity activity, TeampelTaskFolder folder){
		super(activity);
		
		mFolder = folder;
	}
	
	@Override
	protected void doQuoteTo()
	{
		// Each constructor sets only one of mTask and mFolder; the task is checked first.
		if(mTask != null) {
			
			TeampelTaskURLHandler.getInstance().QuotoTask(mTask, mQuoteToSessionType, mQuoteToSessionID);
		} else if (mFolder != null) {

			TeampelTaskURLHandler.getInstance().QuotoTaskFolder(mFolder, mQuoteToSessionType, mQuoteToSessionID);
		}
	}
}
