// Stand-in for the native client core: the file transfers of a personal chat, as far as the chat
// screen's file button needs them. This server holds no transfers, so the reminder counts none.
package com.velvivex.teampel.corestub;

import com.velvivex.teampel.filelist.PChatFileListWrapper;
import com.velvivex.teampel.jnihelper.JniParameter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PChatFileListWrapper.class)
public class ShadowPChatFileListWrapper
{
	@Implementation
	public static JniParameter getFileRemind(long peerID)
	{
		return new JniParameter();
	}
}
