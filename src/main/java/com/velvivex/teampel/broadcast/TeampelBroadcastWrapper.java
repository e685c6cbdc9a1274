/*
 * A Java bridge to native broadcast functions and a registry of Java listeners for broadcast
 * events. Static native methods query, count, fetch, clone, create, save, send and release
 * broadcast records, addressed either by list kind (aux), search flag and sequence index or by a
 * native pointer held as a long. Listeners live in one static list guarded by a lock. Adding the
 * first listener calls the native registerBroadcastEventHandler(true), and emptying the list calls
 * it with false. Each static on... method forwards its event to a snapshot of the listeners taken
 * under the lock, so listeners run without the lock held.
 */
package com.velvivex.teampel.broadcast;

import com.velvivex.teampel.jnihelper.JniParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TeampelBroadcastWrapper {

	// @brief - 动态类型的aux值
	public static final int JTPBroadcastType_Recv = 0;
	public static final int JTPBroadcastType_Send = 1;
	public static final int JTPBroadcastType_Draft = 2;

	// @brief - 广播信息的key
	public static final String BDINFOKEY_SUBJECT = "subject";    // 标题
	public static final String BDINFOKEY_CONTENT = "cnt";        // 内容
	public static final String BDINFOKEY_SENDER = "sender";      // 发布者
	public static final String BDINFOKEY_THIRD = "third";        // 第三者
	public static final String BDINFOKEY_DATETIME = "datetime";  // 时间
	public static final String BDINFOKEY_HASCONTENT = "hascnt";  // 是否已经加载正文内容
	
	
	// 以下描述事件处理
	public static interface IBroadcastEventHandler {
		
		public void onBroadcastsChanged(boolean more);			
		public void onBroadcastImageDownloading(JniParameter para);
		public void onBroadcastImageDownloaded(JniParameter para);
		public void onLoadContent(JniParameter para);
		public void onBroadcastOpResponse(int op, int status, JniParameter para);
		
	}
	/**
	 * Native switch called only by the handler overloads below, when the Java list goes from empty
	 * to non-empty or becomes empty.
	 */
	public static native void registerBroadcastEventHandler(boolean enable);	
	public native static boolean queryBroadcasts(boolean isSearch, boolean needRefresh);
	
	public native static boolean hasMoreBroadcasts(boolean isSearch);
	
	public native static int getBroadcastCount(int aux, boolean includeRead, boolean isSearch);	
	public native static long getBroadcastInfoPtr(int aux, boolean isSearch, int seq);
	
	public native static long cloneBroadcastInfo(int aux, boolean isSearch, int seq);
	public native static long createBroadcastInfo();
	public native static void deleteBroadcast(int aux, boolean isSearch, int seq);
	public native static void releaseBroadcastInfo(long bdinfo_ptr);
	public native static void addrefBroadcastInfo(long bdinfo_ptr);
	public native static void setActiveBroadcast(long bdinfo_ptr); 
	
	public native static JniParameter getBroadcastInfo(int aux, boolean isSearch, int seq);
	public native static JniParameter getBroadcastInfo2(long bdinfoptr);
	public native static JniParameter getBroadcastInfoBySession(long bdinfoptr);
	public native static void saveBroadcastInfo(long bdinfoptr, boolean isnew, JniParameter paraInfo);
	public native static JniParameter loadBroadcastContent(long bdinfoptr, boolean isSearch);
	public native static int checkBroadcastInfo(long bdinfoptr);	
	
	public native static void execSearch(String keyword);	
	public native static void sendBroadcastInfo(long bdinfo_ptr);
	public native static boolean ackBroadcast(long bdinfo_ptr);	
	public native static int getBroadcastUsers(long bdinfo_ptr);
	public native static long getBroadcastUser(long bdinfo_ptr, int user_seq);	
	public native static JniParameter downloadImage(long bdinfo_ptr, String attkey);
	
	public native static void saveBroadcastUsers(long bdinfo_ptr, int userids[]);	
	

	
	// @brief - 注册事件处理
	private static final Object sBroadcastHandlersLock = new Object();	
	/**
	 * Duplicates are allowed because add does no check, so the same handler registered twice is
	 * called twice per event.
	 */
	private static List<IBroadcastEventHandler> sBroadcastHandlers = new ArrayList<IBroadcastEventHandler>();

	public static void registerBroadcastEventHandler(IBroadcastEventHandler handler) 
	{
		synchronized(sBroadcastHandlersLock)
		{
			// Checked before adding, so the native enable call runs only for the first handler and
			// not for later or repeated registrations.
			if( sBroadcastHandlers.isEmpty() )
			{
				registerBroadcastEventHandler(true);
			}
			
			sBroadcastHandlers.add(handler);
		}
	}
	
	public static void unregisterBroadcastEventHandler(IBroadcastEventHandler handler) 
	{
		synchronized(sBroadcastHandlersLock)
		{
			    // Every entry equal to the handler is removed, so one call undoes any number of
			    // registrations of that handler.
			    for (Iterator<IBroadcastEventHandler> it = sBroadcastHandlers.iterator(); it.hasNext();)
				{
				      IBroadcastEventHandler elem = it.next();
				      if( elem.equals(handler) )
				      {
				    	  // @brief - 从链表内删除该节点
				    	  it.remove();			    	  
				      }
				}

			    // Runs even when nothing was removed, so calling this with an already empty list
			    // repeats the native disable call.
			    if( sBroadcastHandlers.isEmpty() )
			    {
			    	registerBroadcastEventHandler(false);
			    }
		}		
	}

	// 在锁内复制一份事件处理列表，分发事件时不持有锁
	public static List<IBroadcastEventHandler> copyBroadcastHandlers()
	{
		List<IBroadcastEventHandler> handlers_copyed = new ArrayList<IBroadcastEventHandler>();
		
		synchronized(sBroadcastHandlersLock)
		{			
			for ( IBroadcastEventHandler local_invitation : sBroadcastHandlers)
			{
				handlers_copyed.add(local_invitation);
			}
		}
		
		return handlers_copyed;
	}
	
	@SuppressWarnings("unused")
	public static void onBroadcastsChanged(boolean more)
	{
		// Because this is a snapshot, a handler added during dispatch misses this event, and one
		// removed during dispatch still receives it.
		List<IBroadcastEventHandler> handlers_copyed = copyBroadcastHandlers();
		
		for ( IBroadcastEventHandler elem : handlers_copyed)
		{
			elem.onBroadcastsChanged(more);			
		}		
	}
	
	@SuppressWarnings("unused")
	public static void onBroadcastImageDownloading(JniParameter para)
	{
		List<IBroadcastEventHandler> handlers_copyed = copyBroadcastHandlers();
		
		for ( IBroadcastEventHandler elem : handlers_copyed)
		{
			elem.onBroadcastImageDownloading(para); 
		}		
	}
	
	@SuppressWarnings("unused")
	public static void onBroadcastImageDownloaded(JniParameter para)
	{
		List<IBroadcastEventHandler> handlers_copyed = copyBroadcastHandlers();
		
		for ( IBroadcastEventHandler elem : handlers_copyed)
		{
			elem.onBroadcastImageDownloaded(para); 
		}		
	}
	
	@SuppressWarnings("unused")
	public static void onLoadContent(JniParameter para)
	{
		List<IBroadcastEventHandler> handlers_copyed = copyBroadcastHandlers();
		
		for ( IBroadcastEventHandler elem : handlers_copyed)
		{
			elem.onLoadContent(para); 
		}		
	}
	
	@SuppressWarnings("unused")
	public static void onBroadcastOpResponse(int op, int status, JniParameter para)
	{
		List<IBroadcastEventHandler> handlers_copyed = copyBroadcastHandlers();
		
		for ( IBroadcastEventHandler elem : handlers_copyed)
		{
			// op, status and para reach every handler unchanged, in registration order.
			elem.onBroadcastOpResponse(op, status, para); 
		}		
	}
}
