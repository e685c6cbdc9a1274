/*
 * Quote handler for a single project file or folder. When a quote target is chosen, doQuoteTo
 * passes the file and the chosen session type and id to the shared TeampelFileURLHandler; if there
 * is no file, it does nothing.
 */
package com.velvivex.teampel.project;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.mobilemessage.TeampelQuoteHandler;

public class TeampelFileQuoteHandler extends TeampelQuoteHandler {
	
	private ProjectFileData mFile;

	public TeampelFileQuoteHandler(ZFakeActivity activity, ProjectFileData file) {
		super(activity);
		mFile = file;
	}

	@Override
	protected void doQuoteTo() {
		if(mFile!=null) {
			TeampelFileURLHandler.getInstance().QuotoFile(mFile,mQuoteToSessionType,mQuoteToSessionID);
		}
	}

}
