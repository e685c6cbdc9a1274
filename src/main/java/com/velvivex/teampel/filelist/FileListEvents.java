/*
 * Static helpers that dispatch file-list events over a list of IFileEventHandler owned by the
 * caller. Each on... method walks the list in order and forwards its arguments to every handler.
 * removeFileEvent drops every entry equal to the given handler. The list is neither copied nor
 * locked here, so the caller provides any synchronization. With fail-fast lists such as ArrayList,
 * callbacks must not change the list during dispatch.
 */
package com.velvivex.teampel.filelist;

import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.Iterator;
import java.util.List;

public class FileListEvents
{
	// @brief - 文件事件处理
	public interface IFileEventHandler {
		public void onFileListChanged(long ownerid, boolean issend, boolean fromLoaded,  boolean isSearch);
		public void onFileItemChanged(long ownerid, boolean issend, int index, JniParameter para, boolean isSearch);
		public String onShowFileMsg(boolean issend, JniParameter para);
		public void onLoadFileList(long ownerid, int status, int firstcount, boolean needRefresh,  boolean isSearch);
		
	}

	// @brief - 发起转发文件事件
	public interface IForwardFileEventHandler {
		
		// @brief - 发起转发文件事件, 返回值: 是否转发成功
		public boolean onForwardFile(String type, long ownerid, String unikey);						
	}

	// @brief - 移除事件处理
	public static void removeFileEvent(List<IFileEventHandler> mFileListChangedHandler, IFileEventHandler handler)
	{
		// @brief - 从列表内删除
		Iterator<IFileEventHandler> it_prjinfo = mFileListChangedHandler.iterator();
		while(it_prjinfo.hasNext()) {

			IFileEventHandler elem = it_prjinfo.next();
			// Removes every matching entry, not just the first.
			if( elem.equals(handler) )
			{
				it_prjinfo.remove();
			}
		}
		
	}
	
	// @brief - 文件列表变化
	public static void onFileListChanged(List<IFileEventHandler> mFileListChangedHandler, long ownerid, boolean issend, boolean fromLoaded, boolean isSearch)
	{
		Iterator<IFileEventHandler> it_prjinfo = mFileListChangedHandler.iterator();
		while(it_prjinfo.hasNext()) {

			IFileEventHandler elem = it_prjinfo.next();
			elem.onFileListChanged(ownerid, issend, fromLoaded, isSearch);
		}
	}

	// @brief - 文件项变化
	public static void onFileItemChanged(List<IFileEventHandler> mFileListChangedHandler, long ownerid, boolean issend, int index, JniParameter para, boolean isSearch)
	{
		Iterator<IFileEventHandler> it_prjinfo = mFileListChangedHandler.iterator();
		while(it_prjinfo.hasNext()) {

			IFileEventHandler elem = it_prjinfo.next();
			elem.onFileItemChanged(ownerid, issend, index, para, isSearch);
		}
	}

	// @brief - 返回最后一个非空的提示消息
	public static String onShowFileMsg(List<IFileEventHandler> mFileListChangedHandler, boolean issend, JniParameter para)
	{
		// Starts empty, so with no handlers, or only empty replies, the result is "".
		String ret_str = "";

		Iterator<IFileEventHandler> it_prjinfo = mFileListChangedHandler.iterator();
		while(it_prjinfo.hasNext()) {

			IFileEventHandler elem = it_prjinfo.next();
			String str = elem.onShowFileMsg(issend, para);
			// Later non-empty replies overwrite earlier ones; handlers returning "a", "", "b" give
			// "b". Handlers must return a non-null string.
			if(!str.isEmpty())
				ret_str = str;
		}

		return ret_str;
	}

	// @brief - 加载文件
	public static void onLoadFileList(List<IFileEventHandler> mFileListChangedHandler, long ownerid, int status, int firstcount, boolean needRefresh, boolean isSearch)
	{
		Iterator<IFileEventHandler> it_prjinfo = mFileListChangedHandler.iterator();
		while(it_prjinfo.hasNext()) {

			IFileEventHandler elem = it_prjinfo.next();
			elem.onLoadFileList(ownerid, status, firstcount, needRefresh, isSearch);
		}
	}
}
