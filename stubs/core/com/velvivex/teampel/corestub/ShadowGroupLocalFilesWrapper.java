// Stand-in for the native client core: the group file list of the Files screen, from the
// "group" list of "files" in core-data.json.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.filelist.GroupLocalFilesWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GroupLocalFilesWrapper.class)
public class ShadowGroupLocalFilesWrapper
{
	@Implementation
	public static int getFileCount(boolean issearch)
	{
		return CoreFiles.entries("group", issearch).size();
	}

	@Implementation
	public static JniParameter getFileInfo(boolean issearch, int index)
	{
		return CoreFiles.info(CoreFiles.entries("group", issearch).get(index));
	}

	@Implementation
	public static void execSearch(String text)
	{
		CoreFiles.search("group", text);
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				GroupLocalFilesWrapper.onFileListChanged(false, false, true);
			}
		});
	}

	@Implementation
	public static void deleteFile(final boolean issearch, int index)
	{
		CoreFiles.remove("group", CoreFiles.entries("group", issearch).get(index));
		CoreData.post(new Runnable() {
			@Override
			public void run()
			{
				GroupLocalFilesWrapper.onFileListChanged(false, false, false);
				GroupLocalFilesWrapper.onFileListChanged(false, false, true);
			}
		});
	}
}
