// Stand-in for the native client core: the personal file list of the Files screen, from the
// "personal" list of "files" in core-data.json.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.filelist.PChatLocalFilesWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PChatLocalFilesWrapper.class)
public class ShadowPChatLocalFilesWrapper
{
	@Implementation
	public static int getFileCount(boolean issearch)
	{
		return CoreFiles.entries("personal", issearch).size();
	}

	@Implementation
	public static JniParameter getFileInfo(boolean issearch, int index)
	{
		return CoreFiles.info(CoreFiles.entries("personal", issearch).get(index));
	}

	@Implementation
	public static void execSearch(String text)
	{
		CoreFiles.search("personal", text);
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				PChatLocalFilesWrapper.onFileListChanged(false, false, true);
			}
		});
	}

	@Implementation
	public static void deleteFile(final boolean issearch, int index)
	{
		CoreFiles.remove("personal", CoreFiles.entries("personal", issearch).get(index));
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				PChatLocalFilesWrapper.onFileListChanged(false, false, false);
				PChatLocalFilesWrapper.onFileListChanged(false, false, true);
			}
		});
	}
}
