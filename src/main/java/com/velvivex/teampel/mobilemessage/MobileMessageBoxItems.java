/*
 * Mirrors the segment groups of a native message box as list items for a chat list view, builds
 * each row's view, and carries out per-message actions such as copying text, forwarding, sharing
 * and resending. The box's load callbacks (onMessagesAdded, onHistoryLoaded*,
 * onDidGoToHistoryMessage) read the native group count and add items. Newer groups are appended
 * and older ones are prepended, so mItems stays index-aligned with the native groups.
 * Image-bearing normal items are also kept in mImageItems, which feeds the full-screen images
 * viewer by index. Scroll position is kept or restored around every insert. The fake-activity
 * start, stop and destroy hooks control a posted scroll-to-bottom runnable.
 */
package com.velvivex.teampel.mobilemessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.ApplicationWrapper;
import com.velvivex.teampel.ChooseSessionFakeActivity;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.PlatformBridge;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelAlertDialog;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.TeampelFullImageViewer;
import com.velvivex.teampel.TeampelFullImagesViewer;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.TeampelProgressDialog;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.imageview.GUIImageWrapper;
import com.velvivex.teampel.imageview.ImageCache;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.map.TeampelMapService;
import com.velvivex.teampel.me.MeActivity;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.IMobileMessageSegmentImageDownloadEvent;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.MobileMessage;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.MobileMessageBox;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.MobileMessagePlatformImage;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.MobileMessageSegment;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.MobileMessageSegmentGroup;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.setting.SettingWrapper;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.user.TeampelUserList;
import com.velvivex.teampel.utility.TeampelUtility;
import com.velvivex.teampel.vcard.VCardMainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Owns the item list and its helpers through a weak reference to the box view; nearly every helper
 * dereferences that reference, so calls are expected only while the view is alive.
 */
public class MobileMessageBoxItems {
	
	/**
	 * Item type codes; createItemView and the state, background and click logic below branch on
	 * them.
	 */
	public static final int MessageBoxItemTypeNormalMe = 1;
	public static final int MessageBoxItemTypeNormalBuddy = 0;
	public static final int MessageBoxItemTypeEvent = 2;
	public static final int MessageBoxItemTypeTime = 3;
	public static final int MessageBoxItemTypeSystemMe = 5;
	public static final int MessageBoxItemTypeSystemBuddy = 4;
	/**
	 * Evaluates to 6, one more than the largest type code 5, so every code from 0 to 5 lies below
	 * it.
	 */
	public static final int MessageBoxItemNumTypes = MessageBoxItemTypeSystemBuddy+2;
	
	/**
	 * Passed to JavaNativeWrapper.NativeFormatTime: the short form is used for today and
	 * yesterday, the long form for any other day.
	 */
	private static final String MessageBoxShortTimeFormat= "%H:%M";
	private static final String MessageBoxLongTimeFormat = "%Y-%m-%d %H:%M";
	
	/**
	 * Lets forward and share wait for an original image; SegmentImageDownloader makes exactly one
	 * of these calls for a download and then drops the listener.
	 */
	private static interface SegmentImageDownloadListener {
		void onDownloadImageCompleted();
		void onDownloadImageError();
		void onDownloadImageCanceled();
	}
	
	/**
	 * Cached text max widths in pixels, shared by every instance; 0 means not yet computed, so the
	 * screen width read on first use is kept afterwards.
	 */
	private static int sMaxWidth = 0;
	private static int sEventMaxWidth = 0;
	
	/**
	 * Index i holds the item for native segment group i; the insert code relies on this to compute
	 * which native indexes are new.
	 */
	private ArrayList<MobileMessageBoxItem> mItems = new ArrayList<MobileMessageBoxItem>();
	/**
	 * Subset of mItems in the same order: normal items with a real (non-emotion, non-map) image;
	 * the images viewer addresses images by their index here.
	 */
	private ArrayList<MobileMessageBoxNormalItem> mImageItems = new ArrayList<MobileMessageBoxNormalItem>();
	
	private WeakReference<MobileMessageBoxView> mView;
	
	/**
	 * mImagesViewer is non-null only while the full-screen viewer is open; isImagesViewerShowing
	 * tests exactly that.
	 */
	private ImagesViewerAdapter mImagesViewerAdpater = new ImagesViewerAdapter();
	private ImagesViewerListener mImagesViewerListener = new ImagesViewerListener();
	private TeampelFullImagesViewer mImagesViewer;
	
	private boolean mDestroy = false;
	
	/**
	 * mScrollToBottom records a pending scroll request for onFakeActivityStart;
	 * mScrollToBottomRunnable is the one posted runnable allowed to act, since
	 * ScrollToBottomRunnable ignores itself once replaced.
	 */
	private boolean mScrollToBottom;
	private ScrollToBottomRunnable mScrollToBottomRunnable;
	
	/**
	 * Font size in sp, computed once by getContentFontSize; 0 means not computed.
	 */
	private float mContentFontSize = 0.0f;
	
	public MobileMessageBoxItems(MobileMessageBoxView view) {
		mView = new WeakReference<MobileMessageBoxView>(view);
		// When the list moves a row view to its scrap heap, the owning item drops its view,
		// listeners and user notify, so nothing keeps updating a view another row will reuse.
		getListView().setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				onRecycleItemView(view);
			}
		});
	}
	
	public ZRealActivity getRealActivity() {
		// The box view's context is expected to be the single real activity hosting the fake
		// activities.
		return (ZRealActivity) mView.get().getContext();
	}
	
	/**
	 * Appends items for native groups from the current item count up to the native count. For
	 * example, 10 items and 13 native groups build items for native indexes 10, 11 and 12.
	 */
	public void onMessagesAdded(boolean scrollToBottom, boolean reset) {
		if (reset) {
			clearItems();
			
			// After a reset the list is empty, so it always ends up at the newest message.
			scrollToBottom = true;
		}
		
		MobileMessageBox messageBox = getMessageBox();
		int groupCount = messageBox.getMessageSegmentGroupCount();
		
		// With no groups, only a reset needs the adapter told, so the cleared list redraws empty.
		if (0 == groupCount) {
			if (reset) {
				getAdapter().notifyDataSetChanged();
			}
		} else {
			int prevCount = getCount();
			
			// Equal counts mean nothing new; no scroll or viewer reload happens.
			if (prevCount != groupCount) {
				// Viewer state is read before inserting so it can be reopened at the same image
				// afterwards.
				int prevImageCount = mImageItems.size();
				int currImageIndex = -1;
				if (mImagesViewer != null) {
					currImageIndex = mImagesViewer.getCurrentImageIndex();
				}
				
				// Without an explicit request, scroll only if the user was already at the bottom:
				// the list was empty, or the last row's bottom lies within the list height. A last
				// item with no live view counts as not visible.
				if (!scrollToBottom) {
					boolean lastVisible = false;
					if (0 == prevCount) {
						lastVisible = true;
					} else  if (prevCount > 0) {
						MobileMessageBoxItem lastItem = mItems.get(prevCount-1);
						View lastView = lastItem.getItemView();
						if (lastView != null) {
							ListView listView = getListView();
							int lastBottom = lastView.getBottom();
							int listBottom = listView.getHeight();
							if (lastBottom <= listBottom) {
								lastVisible = true;
							}
						}
					}
					
					if (lastVisible) {
						scrollToBottom = true;
					}
				}
				
				// Kept so onFakeActivityStart can repeat the scroll if the activity starts after
				// this call.
				mScrollToBottom = scrollToBottom;
				
				for (int i=prevCount; i<groupCount; ++i) {
					long nativeSG = messageBox.getMessageSegmentGroupByIndex(i);
					MobileMessageSegmentGroup sg = new MobileMessageSegmentGroup(nativeSG);
					
					MobileMessage message = new MobileMessage(sg.getMessage());
					
					// Only normal messages with a non-emotion image whose extra type is normal
					// join mImageItems; map-location images and system or event items never do.
					if (MobileMessageWrapper.MobileMessage_Normal == message.getType()) {
						MobileMessageBoxNormalItem item = new MobileMessageBoxNormalItem(sg);
						mItems.add(item);
						
						MobileMessageSegment seg = item.getSegmentImage();
						if (seg != null) {
							if (MobileMessageWrapper.MMImageType_DefaultEmotionIcon != seg.getImageType() && MobileMessageWrapper.MMImageExtra_Normal == seg.getImageExtraType()) {
								mImageItems.add(item);
							}
						}
					} else if (MobileMessageWrapper.MobileMessage_System == message.getType()) {
						MobileMessageBoxSystemItem item = new MobileMessageBoxSystemItem(sg);
						mItems.add(item);
					} else {
						MobileMessageBoxItem item = new MobileMessageBoxEventItem(sg);
						mItems.add(item);
					}
				}
				
				getAdapter().notifyDataSetChanged();
				
				// Posted rather than run at once so the selection happens after the list lays out
				// the new rows; the new runnable supersedes any earlier one.
				if (mScrollToBottom) {
					mScrollToBottomRunnable = new ScrollToBottomRunnable();
					getListView().post(mScrollToBottomRunnable);
				}
				
				// Appended images come after existing ones, so the current viewer index still
				// points at the same image.
				if (mImagesViewer != null) {
					if (prevImageCount != mImageItems.size()) {
						mImagesViewer.reloadWithImageIndex(currImageIndex, false);
					}
				}
			}
		}
	}
	
	/**
	 * Prepends older groups: the native box now holds them at indexes 0 to addCount-1. The loop
	 * walks those indexes backwards and inserts each at 0, so they end up in native order; with 5
	 * items and 8 groups, indexes 2, 1, 0 are inserted in turn.
	 */
	public void onHistoryLoaded(long beforeID, int count) {
		
		int groupCount = getMessageBox().getMessageSegmentGroupCount();
		
		// An empty box needs no change here.
		if (0 == groupCount) {
		} else {
			int prevCount = getCount();
			if (prevCount != groupCount) {
				int prevFirstPos = 0;
				int prevFirstTop = 0;
				
				// Anchor for keeping the view steady: first visible position and its pixel top, or
				// -1 when that item has no live view, which sends the code to the scroll-to-end
				// fallback.
				if (-1 != beforeID && prevCount != 0) {
					prevFirstPos = getListView().getFirstVisiblePosition();
					MobileMessageBoxItem prevFirstItem = mItems.get(prevFirstPos);
					if (prevFirstItem.getItemView() != null)
						prevFirstTop = prevFirstItem.getItemView().getTop();
					else
						prevFirstTop = -1;
				}
				
				int prevImageCount = mImageItems.size();
				int currImageIndex = -1;
				if (mImagesViewer != null) {
					currImageIndex = mImagesViewer.getCurrentImageIndex();
				}
				
				int addCount = groupCount - prevCount;
				for (int i=addCount-1; i>=0; --i) {
					
					long nativeSG = getMessageBox().getMessageSegmentGroupByIndex(i);
					MobileMessageSegmentGroup sg = new MobileMessageSegmentGroup(nativeSG);
					
					MobileMessage message = new MobileMessage(sg.getMessage());
					
					if (MobileMessageWrapper.MobileMessage_Normal == message.getType()) {
						MobileMessageBoxNormalItem item = new MobileMessageBoxNormalItem(sg);
						mItems.add(0, item);
						
						MobileMessageSegment seg = item.getSegmentImage();
						if (seg != null) {
							if (MobileMessageWrapper.MMImageType_DefaultEmotionIcon != seg.getImageType() && MobileMessageWrapper.MMImageExtra_Normal == seg.getImageExtraType()) {
								mImageItems.add(0, item);
							}
						}
					} else if (MobileMessageWrapper.MobileMessage_System == message.getType()) {
						MobileMessageBoxItem item = new MobileMessageBoxSystemItem(sg);
						mItems.add(0, item);
					} else {
						MobileMessageBoxItem item = new MobileMessageBoxEventItem(sg);
						mItems.add(0, item);
					}
				}
				
				getAdapter().notifyDataSetChanged();
				
				// Shifting the anchor by addCount keeps the same message at the same offset; first
				// visible 4 at top -12 with 3 new items becomes position 7 at -12.
				if (-1 != beforeID && prevCount != 0 && prevFirstTop >= 0) {
					getListView().setSelectionFromTop(prevFirstPos+addCount, prevFirstTop);
				} else {
					// Without a usable anchor, jump to the last item after layout.
					getListView().post(new Runnable() {
						
						@Override
						public void run() {
							getListView().setSelection(mItems.size() - 1);
						}
					});
				}
				
				if (mImagesViewer != null) {
					if (prevImageCount != mImageItems.size()) {
						// Prepended images shift every viewer index, so the current one moves by
						// the number added; current 2 with one new image reloads at 3.
						int addImageCount = mImageItems.size() - prevImageCount;
						mImagesViewer.reloadWithImageIndex(currImageIndex+addImageCount, false);
					}
				}
			}
		}
	}
	
	/**
	 * Passes 0 as the goto ID. The caller is expected to have set the view's loading-unread flag,
	 * so onHistoryLoadedBefore skips its own scrolling; the flag is cleared only afterwards.
	 */
	public void onHistoryLoadedUnread(long beforeID, int count) {
		onHistoryLoadedBefore(beforeID, count, 0);
		
		mView.get().setLoadingUnread(false);
		
		// If the first unread message is not loaded yet, show the top of what was loaded and,
		// while the app is in the foreground, ask the view to load more later.
		if (!scrollToFirstUnreadMessage()) {
			getListView().setSelectionFromTop(0, 0);
			
			if (!ApplicationWrapper.IsOnBackground()) {
				mView.get().delayLoadHistoryUnread();
			}
		} else {
			// The first unread message is on screen, so the jump button is no longer needed.
			mView.get().hideUnreadMessageBtn();
		}
	}
	
	/**
	 * Prepends older history like onHistoryLoaded, and also reports when nothing more exists and
	 * can scroll to the message whose ID equals gotoMessageID.
	 */
	public void onHistoryLoadedBefore(long beforeID, int count, long gotoMessageID) {
		mView.get().setLoadingBefore(false);
		
		int groupCount = getMessageBox().getMessageSegmentGroupCount();
		
		// No groups, or no new groups, both mean history before the current items is exhausted.
		if (0 == groupCount) {
			mView.get().setBeforeAllLoaded();
			
		} else {
			int prevCount = getCount();
			if (prevCount == groupCount) {
				mView.get().setBeforeAllLoaded();
			} else {
				int prevFirstPos = 0;
				int prevFirstTop = 0;
				
				if (-1 != beforeID && prevCount != 0) {
					prevFirstPos = getListView().getFirstVisiblePosition();
					MobileMessageBoxItem prevFirstItem = mItems.get(prevFirstPos);
					if (prevFirstItem.getItemView() != null)
						prevFirstTop = prevFirstItem.getItemView().getTop();
					else
						prevFirstTop = -1;
				}
				
				int prevImageCount = mImageItems.size();
				int currImageIndex = -1;
				if (mImagesViewer != null) {
					currImageIndex = mImagesViewer.getCurrentImageIndex();
				}
				
				MobileMessageBoxItem scrollItem = null;
				
				int addCount = groupCount - prevCount;
				for (int i=addCount-1; i>=0; --i) {
					
					long nativeSG = getMessageBox().getMessageSegmentGroupByIndex(i);
					MobileMessageSegmentGroup sg = new MobileMessageSegmentGroup(nativeSG);
					
					MobileMessage message = new MobileMessage(sg.getMessage());
					
					if (MobileMessageWrapper.MobileMessage_Normal == message.getType()) {
						MobileMessageBoxNormalItem item = new MobileMessageBoxNormalItem(sg);
						mItems.add(0, item);
						
						MobileMessageSegment seg = item.getSegmentImage();
						if (seg != null) {
							if (MobileMessageWrapper.MMImageType_DefaultEmotionIcon != seg.getImageType() && MobileMessageWrapper.MMImageExtra_Normal == seg.getImageExtraType()) {
								mImageItems.add(0, item);
							}
						}
						
						// The goto target is matched among normal and system messages only; event
						// items cannot be the target.
						if (gotoMessageID == message.getMessageID()) {
							scrollItem = item;
						}
					} else if (MobileMessageWrapper.MobileMessage_System == message.getType()) {
						MobileMessageBoxItem item = new MobileMessageBoxSystemItem(sg);
						mItems.add(0, item);
						if (gotoMessageID == message.getMessageID()) {
							scrollItem = item;
						}
					} else {
						MobileMessageBoxItem item = new MobileMessageBoxEventItem(sg);
						mItems.add(0, item);
					}
				}
				
				getAdapter().notifyDataSetChanged();
				
				boolean loadingUnread = mView.get().isLoadingUnread();
				// While unread history is loading, onHistoryLoadedUnread positions the list
				// itself.
				if (!loadingUnread) {
					if (-1 != beforeID && prevCount != 0 && prevFirstTop >= 0) {
						getListView().setSelectionFromTop(prevFirstPos+addCount, prevFirstTop);
					} else {
						// Reached when there is no anchor, for example beforeID -1 from
						// onDidGoToHistoryMessage; the target message is placed at the top of the
						// list.
						if (scrollItem != null) {
							int pos = mItems.indexOf(scrollItem);
							getListView().setSelectionFromTop(pos, 0);
						} else {
							getListView().post(new Runnable() {
								@Override
								public void run() {
									getListView().setSelection(mItems.size() - 1);
								}
							});
						}
					}
				}
				
				if (mImagesViewer != null) {
					if (prevImageCount != mImageItems.size()) {
						int addImageCount = mImageItems.size() - prevImageCount;
						mImagesViewer.reloadWithImageIndex(currImageIndex+addImageCount, false);
					}
				}
				// Asks the view to show the unread-jump button after a delay.
				mView.get().delayShowUnreadMessageBtn();
			}
		}
	}
	
	/**
	 * Appends newer history from the current count to the native count without moving the scroll
	 * position.
	 */
	public void onHistoryLoadedAfter(long afterID, int count) {
		mView.get().setLoadingAfter(false);
		
		int groupCount = getMessageBox().getMessageSegmentGroupCount();
		
		if (0 == groupCount) {
			// As with older history, an empty box or an unchanged count means there is nothing
			// newer to load.
			mView.get().setAfterAllLoaded();
		} else {
			int prevCount = getCount();
			if (prevCount == groupCount) {
				mView.get().setAfterAllLoaded();
			} else {
				int prevImageCount = mImageItems.size();
				int currImageIndex = -1;
				if (mImagesViewer != null) {
					currImageIndex = mImagesViewer.getCurrentImageIndex();
				}
				
				for (int i=prevCount; i<groupCount; ++i) {
					long nativeSG = getMessageBox().getMessageSegmentGroupByIndex(i);
					MobileMessageSegmentGroup sg = new MobileMessageSegmentGroup(nativeSG);
					MobileMessage message = new MobileMessage(sg.getMessage());
					
					if (MobileMessageWrapper.MobileMessage_Normal == message.getType()) {
						MobileMessageBoxNormalItem item = new MobileMessageBoxNormalItem(sg);
						mItems.add(item);
						
						MobileMessageSegment seg = item.getSegmentImage();
						if (seg != null) {
							if (MobileMessageWrapper.MMImageType_DefaultEmotionIcon != seg.getImageType() && MobileMessageWrapper.MMImageExtra_Normal == seg.getImageExtraType()) {
								mImageItems.add(item);
							}
						}
					} else if (MobileMessageWrapper.MobileMessage_System == message.getType()) {
						MobileMessageBoxItem item = new MobileMessageBoxSystemItem(sg);
						mItems.add(item);
					} else {
						MobileMessageBoxItem item = new MobileMessageBoxEventItem(sg);
						mItems.add(item);
					}
				}
				getAdapter().notifyDataSetChanged();
				
				if (mImagesViewer != null) {
					if (prevImageCount != mImageItems.size()) {
						// New images come after existing ones, so the viewer keeps its index.
						mImagesViewer.reloadWithImageIndex(currImageIndex, false);
					}
				}
			}
		}
	}
	
	/**
	 * Walks items in order looking for the item whose ID is one past the highest read ID, then
	 * selects it at the top. With max read 10 and IDs 8, 9, 11, 12 it stops at position 2. With
	 * IDs 13, 14 the very first ID already skips past 11, so it returns false without scrolling.
	 * With 8, 15 it stops at 15, the first ID past the gap.
	 */
	public boolean scrollToFirstUnreadMessage() {
		MobileMessageBox messageBox = getMessageBox();
		long maxReadMsgID = messageBox.getMaxReadMessageID();
		
		int pos = 0;
		boolean found = false;
		
		for (; pos<mItems.size(); ++pos) {
			
			long currMsgID = mItems.get(pos).getMobileMessage().getMessageID();
			if (maxReadMsgID + 1 < currMsgID) {
				if (!found) {
					return false;
				} else {
					break;
				}
			} else {
				found = true;
				if (maxReadMsgID + 1 == currMsgID) {
					break;
				}
			}
		}
		
		// No break means every ID was at or below the read mark; with IDs 8, 9, 10 and max read 10
		// the last item, position 2, is selected.
		if (pos == mItems.size()) {
			pos -= 1;
		}
		getListView().setSelectionFromTop(pos, 0);
		
		return true;
	}
	
	/**
	 * Returns false only when unread messages exist and the first visible ID is not positive or
	 * lies more than one past the read mark; with max read 10, a first visible ID of 11 returns
	 * true and 13 returns false.
	 */
	public boolean isAllUnreadMsgsAppeared() {
		boolean ret = true;
		
		long[] range = getVisibleMessageIDRange();
		if (range != null) {
			if (getMessageBox().getUnreadMessageCount() > 0) {
				if (range[0] <= 0) {
					ret = false;
				} else {
					MobileMessageBox messageBox = getMessageBox();
					long maxReadMsgID = messageBox.getMaxReadMessageID();
					// A negative read mark is treated as 0, so the comparison starts from ID 1.
					if (maxReadMsgID < 0) {
						maxReadMsgID = 0;
					}
					
					if (maxReadMsgID + 1 < range[0]) {
						ret = false;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Finds the item with ID max read + 1, then follows the run of items whose IDs repeat or step
	 * by one. The run counts as fully loaded when its end minus the read mark reaches the unread
	 * count.
	 */
	public boolean isAllUnreadMsgsLoaded() {
		boolean ret = false;
		
		MobileMessageBox messageBox = getMessageBox();
		long maxReadMsgID = messageBox.getMaxReadMessageID();
		
		int pos = 0;
		boolean findStart = false;
		for (; pos<mItems.size(); ++pos) {
			long currMsgID = mItems.get(pos).getMobileMessage().getMessageID();
			if (maxReadMsgID + 1 < currMsgID) {
				break;
			} else {
				if (maxReadMsgID + 1 == currMsgID) {
					findStart = true;
					break;
				}
			}
		}
		
		if (findStart) {
			long lastCurrMsgID = maxReadMsgID + 1;
			
			for (pos=pos+1; pos<mItems.size(); ++pos) {
				long currMsgID = mItems.get(pos).getMobileMessage().getMessageID();
				// Equal IDs are accepted so duplicates do not break the run; with max read 10, IDs
				// 11, 12, 12, 13 and 3 unread, the run ends at 13 and 13-10=3 returns true, while
				// 11, 12, 14 stops at 12 and returns false.
				if (currMsgID == lastCurrMsgID || currMsgID == lastCurrMsgID + 1) {
					lastCurrMsgID = currMsgID;
				} else {
					break;
				}
			}
			
			if (lastCurrMsgID - maxReadMsgID >= messageBox.getUnreadMessageCount()) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	public long[] getVisibleMessageIDRange() {
		ListView listView = getListView();
		
		int pos = listView.getFirstVisiblePosition();
		// A negative first position means the list has no visible rows; callers then get null.
		if (pos < 0) {
			return null;
		}
		// List positions are used directly as indexes into mItems.
		long msgIdLeft = mItems.get(pos).getMobileMessage().getMessageID();
		pos = listView.getLastVisiblePosition();
		long msgIdRight = mItems.get(pos).getMobileMessage().getMessageID();
		
		return new long[] {msgIdLeft, msgIdRight};
	}
	
	public void onDownloadImage(long messageBoxNativeID, long segmentNativeID) {
	}
	
	public void onDownloadImageResult(long messageBoxNativeID, long segmentNativeID) {
		// Finds the first normal item whose image segment has this native ID and lets it refresh
		// its thumbnail. System items report a system type, so isNormalMessage skips them here and
		// in the three similar lookups below.
		for (int i=0; i<mItems.size(); ++i) {
			if (mItems.get(i).isNormalMessage()) {
				MobileMessageBoxNormalItem item = (MobileMessageBoxNormalItem) mItems.get(i);
				
				if (item.getSegmentImage() != null) {
					if (item.getSegmentImage().getNativeID() == segmentNativeID) {
						item.onDowloadImageResult();
						break;
					}
				}
			}
		}
	}
	
	public void onSendImage(long messageBoxNativeID, long segmentNativeID) {
		for (int i=0; i<mItems.size(); ++i) {
			if (mItems.get(i).isNormalMessage()) {
				MobileMessageBoxNormalItem item = (MobileMessageBoxNormalItem) mItems.get(i);
				
				if (item.getSegmentImage() != null) {
					if (item.getSegmentImage().getNativeID() == segmentNativeID) {
						item.onSendImage();
						break;
					}
				}
			}
		}
	}
	
	public void onSendImageResult(long messageBoxNativeID, long segmentNativeID, int result) {
		for (int i=0; i<mItems.size(); ++i) {
			if (mItems.get(i).isNormalMessage()) {
				MobileMessageBoxNormalItem item = (MobileMessageBoxNormalItem) mItems.get(i);
				
				if (item.getSegmentImage() != null) {
					if (item.getSegmentImage().getNativeID() == segmentNativeID) {
						item.onSendImageResult(result);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Matches on the message's native ID rather than a segment, and stops at the first match even
	 * though one message can span several groups.
	 */
	public void onMessageStateChanged(long messageBoxNativeID, long messageNativeID) {
		for (int i=0; i<mItems.size(); ++i) {
			if (mItems.get(i).isNormalMessage()) {
				MobileMessageBoxNormalItem item = (MobileMessageBoxNormalItem) mItems.get(i);
				
				if (item.getMobileMessage().getNativeID() == messageNativeID) {
					item.onMessageStateChanged();
					break;
				}
			}
		}
	}
	
	public void onMessageStateExtraChanged(long messageBoxNativeID, long messageNativeID) {
		for (int i=0; i<mItems.size(); ++i) {
			if (mItems.get(i).isNormalMessage()) {
				MobileMessageBoxNormalItem item = (MobileMessageBoxNormalItem) mItems.get(i);
				
				if (item.getMobileMessage().getNativeID() == messageNativeID) {
					item.onMessageStateExtraChanged();
					break;
				}
			}
		}
	}
	
	public void onGoToHistoryMessage(long messageBoxNativeID, long messageNativeID) {
	}
	
	public void onDidGoToHistoryMessage(long messageBoxNativeID, long messageNativeID) {
		// beforeID -1 disables the scroll anchor, so onHistoryLoadedBefore places the target
		// message at the top.
		MobileMessage message = new MobileMessage(messageNativeID);
		onHistoryLoadedBefore(-1, 50, message.getMessageID());
	}
	
	public int getCount() {
		return mItems.size();
	}
	
	public MobileMessageBoxItem getItem(int index) {
		return mItems.get(index);
	}
	
	/**
	 * Releases the native references each item took in its constructor before dropping the items.
	 */
	public void clearItems() {
		for (int i=0; i<mItems.size(); ++i) {
			mItems.get(i).release();
		}
		mItems.clear();
		
		mImageItems.clear();
		
		// The images viewer indexes mImageItems, which is now empty, so it is closed at once
		// without animation.
		this.hideImagesViewer(false);
	}
	
	public ZFakeActivity getFakeActivity() {
		return mView.get().getFakeActivity();
	}
	
	/**
	 * Only normal items act on this: losing focus removes any pressed URL highlight.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		for (int i=0; i<mItems.size(); ++i) {
			mItems.get(i).onWindowFocusChanged(hasFocus);
		}
	}
	
	public boolean isImagesViewerShowing() {
		return mImagesViewer != null;
	}
	
	public void showImagesViewer(MobileMessageBoxNormalItem imageItem, float toScreenX, float toScreenY) {
		// A second call while the viewer is open does nothing; otherwise the viewer opens on the
		// tapped item's index in mImageItems.
		if (mImagesViewer == null) {
			mImagesViewer = new TeampelFullImagesViewer(mView.get().getContext());
			mImagesViewer.setAdpater(mImagesViewerAdpater);
			mImagesViewer.setListener(mImagesViewerListener);
			
			mImagesViewer.show();
			
			int pos = mImageItems.indexOf(imageItem);
			mImagesViewer.reloadWithImageIndex(pos, true);
		}
	}
	
	/**
	 * Returns whether a viewer was open. The listener is detached before hiding, so later viewer
	 * callbacks no longer reach ImagesViewerListener.
	 */
	public boolean hideImagesViewer(boolean animate) {
		if (null == mImagesViewer) {
			return false;
		} else {
			mImagesViewer.setListener(null);
			mImagesViewer.hide(animate);
			
			mImagesViewer = null;
			
			return true;
		}
	}
	
	public void onFakeActivityStart() {
		mDestroy = false;
		
		// A scroll requested while the activity was not started is replayed now, unless a runnable
		// is still pending; the request is consumed either way.
		if (mScrollToBottom) {
			if (mScrollToBottomRunnable == null) {
				mScrollToBottomRunnable = new ScrollToBottomRunnable();
				getListView().post(mScrollToBottomRunnable);
			}
			mScrollToBottom = false;
		}
	}
	
	public void onFakeActivityDestroy() {
		mDestroy = true;
		
		// Removing the pending runnable keeps it from running against a destroyed list.
		if (mScrollToBottomRunnable != null) {
			getListView().removeCallbacks(mScrollToBottomRunnable);
			mScrollToBottomRunnable = null;
		}
	}
	
	public void onFakeActivityStop() {
		mScrollToBottom = false;
	}
	
	/**
	 * Base of every row item. It holds counted references to its native segment group and message,
	 * taken in the constructor and dropped by release, and caches the row view it built until the
	 * list recycles it.
	 */
	public abstract class MobileMessageBoxItem {
		
		protected MobileMessageSegmentGroup mSegmentGroup;
		protected MobileMessage mMessage;
		protected TeampelUser mFromUser;
		protected int mItemType;
		protected View mItemView;
		
		public MobileMessageBoxItem(MobileMessageSegmentGroup sg) {
			mSegmentGroup = sg;
			// Each addRef here is paired with a release in release(), which clearItems calls for
			// every item.
			mSegmentGroup.addRef();
			
			mMessage = new MobileMessage(mSegmentGroup.getMessage());
			mMessage.addRef();
			mFromUser = new TeampelUser(mMessage.getFromUser());
			
			// Notify messages become event items; normal and system messages split by sender. Any
			// other type leaves mItemType at 0, which equals MessageBoxItemTypeNormalBuddy.
			switch (mMessage.getType()) {
			case MobileMessageWrapper.MobileMessage_Notify:
				mItemType = MessageBoxItemTypeEvent;
				break;
			case MobileMessageWrapper.MobileMessage_Normal:
				if (isBuddy())
					mItemType = MessageBoxItemTypeNormalBuddy;
				else
					mItemType = MessageBoxItemTypeNormalMe;
				break;
			case MobileMessageWrapper.MobileMessage_System:
				if (isBuddy())
					mItemType = MessageBoxItemTypeSystemBuddy;
				else
					mItemType = MessageBoxItemTypeSystemMe;
				break;
			}
		}
		
		public int getItemType() {
			return mItemType;
		}
		
		public boolean isMessage() {
			return MessageBoxItemTypeTime != mItemType;
		}
		
		public boolean isNormalMessage() {
			return MessageBoxItemTypeNormalBuddy == mItemType || MessageBoxItemTypeNormalMe == mItemType;
		}
		
		public boolean isSystemMessage() {
			return MessageBoxItemTypeSystemBuddy == mItemType || MessageBoxItemTypeSystemMe == mItemType;
		}
		
		public void release() {
			mSegmentGroup.release();
			mMessage.release();
		}
		
		public long getMessageTime() {
			return mMessage.getMessageTime();
		}
		
		public TeampelUser getFromUser() {
			return mFromUser;
		}
		
		public boolean isBuddy() {
			// Any sender other than the signed-in user counts as a buddy, including messages with
			// no sender id match.
			return TUserWrapper.curUser() != mFromUser.getUserId();
		}
		
		public MobileMessageSegmentGroup getSegmentGroup() {
			return mSegmentGroup;
		}
		
		public MobileMessage getMobileMessage() {
			return mMessage;
		}
		
		public View getItemView() {
			return mItemView;
		}
		
		public View getItemView(int position, View convertView, ViewGroup parent) {
			// The view is built once and reused, so after the first call the convertView argument
			// is ignored until onRecycle clears the cache.
			if (mItemView == null) {
				mItemView = createItemView(position, convertView, parent);
			}
			return mItemView;
		}
		
		protected abstract View createItemView(int position, View convertView, ViewGroup parent);
		
		public void onRecycle() {
			mItemView = null;
		}
		
		public void onWindowFocusChanged(boolean hasFocus) {
			
		}
	}
	
	/**
	 * Event row: its text is built once in the constructor and shown centred with a time label
	 * above it.
	 */
	public class MobileMessageBoxEventItem extends MobileMessageBoxItem {
		
		private SpannableStringBuilder mContent;
		
		public MobileMessageBoxEventItem(MobileMessageSegmentGroup sg) {
			super(sg);
			
			// Plain segments are appended as-is; at-member segments get the mention colour, plus a
			// background when they mention the current user.
			mContent = new SpannableStringBuilder();
			int segCount = mSegmentGroup.getSegmentCount();
			for (int i=0; i<segCount; ++i) {
				long nativeSeg = mSegmentGroup.getSegment(i);
				MobileMessageSegment seg = new MobileMessageSegment(nativeSeg);
				
				int type = seg.getType();
				// 2: @member segment
				if (MobileMessageWrapper.MobileMessageSegment_AtMember == type) {
					CharSequence content = seg.getContent();
					
					int start = mContent.length();
					mContent.append(content);
					int end = mContent.length();
					
					mContent.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.message_atmember_foreground)), start, end, Spanned.SPAN_MARK_MARK);
					
					if (seg.isAtMe()) {
						mContent.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.message_atmember_background)), start, end, Spanned.SPAN_MARK_MARK);
					}
				} else {
					CharSequence content = seg.getContent();
					mContent.append(content);
				}
			}
		}
		
		@Override
		protected View createItemView(int position, View convertView, ViewGroup parent) {
			
			// Only a freshly inflated view gets its max width; a reused event view already has the
			// same cached width.
			if (null == convertView) {
				convertView = getInflater().inflate(R.layout.message_event_item, parent, false);
				
				setEventContentTextViewMaxWidth(convertView);
			}
			
			TextView textContent = (TextView)convertView.findViewById(R.id.content);
			
			// Clickable messages get a distinct style. The text size is set afterwards because a
			// text appearance can carry its own size, which would otherwise replace the chosen
			// one.
			if (!mMessage.canPerformClick()) {
				textContent.setTextAppearance(mView.get().getContext(), R.style.teampel_message_event_TextAppearance);
			} else {
				textContent.setTextAppearance(mView.get().getContext(), R.style.teampel_message_event_clickable_TextAppearance);
			}
			
			textContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContentFontSize());
			
			View contentFrame = convertView.findViewById(R.id.content_frame);
			// Taps on the frame go to the native message's own click handler.
			contentFrame.setOnClickListener(new MobileMessageBoxEventOnClickListener());
			
			updateMessageTime(position, convertView);
			updateTextContent(convertView);
			
			return convertView;
		}
		
		@Override
		public void onRecycle() {
			// Runs before super.onRecycle because it still needs mItemView, which the base method
			// clears.
			mItemView.findViewById(R.id.content_frame).setOnClickListener(null);
			
			super.onRecycle();
		}
		
		/**
		 * Hides the time label when this item falls in the same bucket as the previous one: both
		 * times are cut down to a multiple of 60000000, so 120000001 and 179999999 both become
		 * 120000000 and share a label.
		 */
		private void updateMessageTime(int position, View itemView) {
			TextView messageTime = (TextView) itemView.findViewById(R.id.message_time);
			
			long longTime = mItems.get(position).getMessageTime();
			
			if (position > 0) {
				MobileMessageBoxItem prevItem = mItems.get(position-1);
				long prevLongTime = prevItem.getMessageTime();
				
				prevLongTime = (prevLongTime / 60000000)*60000000;
				longTime = (longTime / 60000000)*60000000;
				
				if (longTime == prevLongTime) {
					messageTime.setVisibility(View.GONE);
					return;
				}
			}
			
			// Today shows only the short form, yesterday prefixes the localized yesterday string
			// to it, any other day shows the long form.
			boolean bP = MobileMessageWrapper.isToday(longTime);
			boolean bY = MobileMessageWrapper.isYesterday(longTime);
			
			String strMessageTime;
			if (bP || bY) {
				strMessageTime = JavaNativeWrapper.NativeFormatTime(longTime, MessageBoxShortTimeFormat);
				if (bY) {
					strMessageTime = getRealActivity().getResources().getString(R.string.chat_messagebox_yesterday) + strMessageTime;
				}
			} else {
				strMessageTime = JavaNativeWrapper.NativeFormatTime(longTime, MessageBoxLongTimeFormat);
			}
			
			messageTime.setText(strMessageTime);
			messageTime.setVisibility(View.VISIBLE);
		}
		
		private void updateTextContent(View itemView) {
			TextView textContent = (TextView) itemView.findViewById(R.id.content);
			textContent.setText(mContent);
		}
		
		private class MobileMessageBoxEventOnClickListener extends OnOneClickListener {
			@Override
			public void onOneClick(View v) {
				mMessage.performClick();
			}
		}
		
	}
	
	/**
	 * Chat bubble row for one segment group of a normal message. Text before the group's image
	 * goes in mContent1, text after it in mContent2, and the image sits between them. The content
	 * view's touch, focus and long-click events drive URL highlighting and the context menu.
	 */
	public class MobileMessageBoxNormalItem extends MobileMessageBoxItem implements View.OnTouchListener, View.OnLongClickListener, View.OnFocusChangeListener {
		
		/**
		 * Stored as the row view's tag so a reused view skips the findViewById lookups.
		 */
		protected class ViewHolder {
			public View mContent;
			public TextView mTextContent1;
			public TextView mTextContent2;
			public View mQuoteUp;
			public View mQuoteDown;
			public View mQuoteIndent;
			public TextView mMessageTime;
			public TeampelImageView mHeadIcon;
			public TextView mName;
			public TeampelImageView mImageView;
			public View mImageFrame;
			public View mImageProgressBar;
			public ImageView mImageStateView;
			public View mImageProgressFrame;
			public View mMessageStateProgress;
			public ImageView mMessageStateImage;
			public TextView mMessageStateExtra;
		}
		
		/**
		 * Registered for the sender whenever a row view is built and unregistered on recycle or
		 * release. It refreshes the head icon or the name depending on which bits of the event
		 * flags are set.
		 */
		private class UserEventNotify extends JniCppCallback implements TeampelUserList.TeampelUserDataChangeNotify {
			@Override
			public void onUserDataNotify(long eventFlags, int userId) {
				if ((eventFlags & 0xc0L) != 0) {
					updateHeadIcon();
				}
				if ((eventFlags & 0x80003L) != 0) {
					updateName();
				}
			}
			
		}
		
		/**
		 * Forwarding flow: forward opens the session chooser, onSelectSession stores the target
		 * and asks for confirmation, OK downloads the original image if needed, and doForward
		 * sends a copy. Every step checks that this object is still the item's mForwarder.
		 */
		private class MobileMessageForwarder implements ChooseSessionFakeActivity.ChooseSessionListener, SegmentImageDownloadListener {
			
			private String mForwardSessionType;
			private String mForwardSessionID;
			private TeampelAlertDialog mForwardConfirmAlert;
			
			public void forward() {
				// Becoming the item's current forwarder makes callbacks from any older forwarder
				// be ignored.
				mForwarder = this;
				
				ChooseSessionFakeActivity activity = new ChooseSessionFakeActivity();
				activity.setListener(this);
				
				ZRealActivity realActivity = getRealActivity();
				realActivity.startFakeActivity(activity);
			}
			
			public void clear() {
				mForwardSessionType = null;
				mForwardSessionID = null;
				
				// Only the current forwarder dismisses its alert and frees the item's slot, so
				// clearing a superseded forwarder leaves the newer one alone.
				if (mForwarder == this) {
					if (mForwardConfirmAlert != null) {
						mForwardConfirmAlert.dismissDialog();
						mForwardConfirmAlert = null;
					}
					
					mForwarder = null;
				}
			}
			
			@Override
			public void onDownloadImageCompleted() {
				
				// The original image is now loaded, so the copy can include it.
				doForward();
				
				clear();
			}
			
			@Override
			public void onDownloadImageError() {
				// The target is forgotten but the forwarder stays current, so the user must pick a
				// session again.
				mForwardSessionType = null;
				mForwardSessionID = null;
			}
			
			@Override
			public void onDownloadImageCanceled() {
				
				clear();
			}
			
			@Override
			public void onSelectSession(String sessionType, String sessionID, String title) {
				// Personal chat session IDs are peer IDs; choosing oneself shows a toast and
				// stores no target.
				if (sessionType.equals("session.personalchat")) {
					int peerId = Integer.parseInt(sessionID);
					if (TUserWrapper.isCurUser(peerId)) {
						Toast.makeText(getRealActivity(), R.string.chat_messagebox_err_forward_to_myself, Toast.LENGTH_LONG).show();
						return;
					}
				}
				// Selections arriving after this forwarder was replaced are ignored.
				if (mForwarder == this) {
					mForwardSessionType = sessionType;
					mForwardSessionID = sessionID;
					
					showConfirmAlert(title);
				}
			}
			
			@Override
			public void onSessionRemoved(String sessionType, String sessionID) {
				// If the pending target disappears, the confirmation is dismissed and the target
				// dropped; only a personal chat shows a toast.
				if (mForwardSessionType != null && mForwardSessionType.equals(sessionType)) {
					if (mForwardSessionID != null && mForwardSessionID.equals(sessionID)) {
						if (mForwardSessionType.equals("session.personalchat")) {
							Toast.makeText(getRealActivity(), R.string.chat_messagebox_forward_people_removed, Toast.LENGTH_LONG).show();
						}
						
						if (mForwardConfirmAlert != null) {
							mForwardConfirmAlert.dismissDialog();
							mForwardConfirmAlert = null;
						}
						
						mForwardSessionType = null;
						mForwardSessionID = null;
					}
				}
			}
			
			@Override
			public void onUserSessionListChanged() {
				// A personal chat target whose peer has left the team is handled as if its session
				// were removed.
				if (mForwardSessionType != null && mForwardSessionType.equals("session.personalchat")) {
					int peerId = Integer.parseInt(mForwardSessionID);
					int userId = TUserWrapper.createFromPeerIDNoCreate(peerId);
					if (!PeopleWrapper.isUserInTeam(userId)) {
						onSessionRemoved(mForwardSessionType, mForwardSessionID);
					}
				}
			}
			
			
			private void showConfirmAlert(String title) {
				mForwardConfirmAlert = new TeampelAlertDialog(getRealActivity(), title, GDialogIds.DIALOG_ID_MESSAGEBOX_FORWARD_CONFIRM);
				
				TeampelAlertDialog dlg = mForwardConfirmAlert;
				dlg.setTitle(R.string.chat_messagebox_forward_confirm);
				dlg.setBtnStyle(TeampelAlertDialog.TADIALOG_BTN_OKCancel);
				
				dlg.setOnClickListener(new TeampelAlertDialog.OnAlertBtnClickListener() {
					@Override
					public void onClickOKBtn(int alertID) {
						mForwardConfirmAlert = null;
						
						// getImage() returning 0 means the original image is not available
						// locally; the download completes the forward through
						// onDownloadImageCompleted instead of sending now.
						if (mSegmentImage != null) {
							long image = mSegmentImage.getImage();
							if (0 == image) {
								SegmentImageDownloader downloader = new SegmentImageDownloader();
								downloader.download(MobileMessageForwarder.this);
								return;
							}
						}
						
						doForward();
						clear();
					}
				});
				dlg.setOnCancelListener(new TeampelAlertDialog.OnAlertCancelListener() {
					@Override
					public void onCancelListener(int id) {
						// Cancelling forgets the target but keeps this forwarder as the item's
						// current one.
						mForwardConfirmAlert = null;
						
						mForwardSessionType = null;
						mForwardSessionID = null;
					}
				});
				dlg.showDialog();
			}
			
			/**
			 * Builds a new message from the current user: at-member segments keep their member,
			 * emotion icons become their shortcut text, map locations keep location, address and
			 * image, other images pass the image handle, and text and hyperlink segments pass
			 * their text. Segment types outside these cases are left out.
			 */
			private void doForward() {
				MobileMessage message = new MobileMessage();
				message.create();
				message.setFromUser(TUserWrapper.curUser());
				
				int segCount = mSegmentGroup.getSegmentCount();
				for (int i=0; i<segCount; ++i) {
					long nativeSeg = mSegmentGroup.getSegment(i);
					MobileMessageSegment seg = new MobileMessageSegment(nativeSeg);
					
					switch (seg.getType()) {
					case MobileMessageWrapper.MobileMessageSegment_AtMember:
						int members = seg.getAtMember();
						message.addAtMember(members);
						break;
					case MobileMessageWrapper.MobileMessageSegment_Image:
						if (seg.getImageType() == MobileMessageWrapper.MMImageType_DefaultEmotionIcon) {
							message.addText(seg.getShortcut(), true);
							
						} else if (seg.getImageExtraType() == MobileMessageWrapper.MMImageExtra_MapLocation) {
							message.addMapLocation1(seg.getLocation(), seg.getAddress(), seg.getImage());
							
						} else {
							message.addImage(seg.getImage());
						}
						break;
					case MobileMessageWrapper.MobileMessageSegment_Text:
						message.addText(seg.getContent(), false);
						break;
					case MobileMessageWrapper.MobileMessageSegment_Hyperlink:
						message.addText(seg.getUrlDisplayText(), false);
						break;
					}
				}
				
				// Reuses the target session if it is already the active one, closing activities
				// above it; 0 means the session could not be opened and nothing is sent.
				long nativeSession = openSession(mForwardSessionType, mForwardSessionID, true);
				
				if (0 != nativeSession) {
					MobileMessageBox messageBox = new MobileMessageBox(SessionListWrapper.getMessageBox(nativeSession));
					messageBox.sendMessage(message.getNativeID());
				}
				// The local reference is released whether or not the message was sent.
				message.release();
			}
			
		}
		
		private class MobileMessageSharer implements SegmentImageDownloadListener {
			
			public void share() {
				// Becomes the item's current sharer; if the original image is missing, sharing
				// resumes in onDownloadImageCompleted.
				mSharer = this;
				
				if (mSegmentImage != null) {
					long image = mSegmentImage.getImage();
					if (0 == image) {
						SegmentImageDownloader downloader = new SegmentImageDownloader();
						downloader.download(this);
						return;
					}
				}
				
				doShare();
				
				clear();
			}
			
			public void clear() {
				// Only the current sharer frees the slot.
				if (mSharer == this) {
					mSharer = null;
				}
			}
			
			@Override
			public void onDownloadImageError() {
				clear();
			}
			
			@Override
			public void onDownloadImageCompleted() {
				doShare();
				
				clear();
			}
			
			@Override
			public void onDownloadImageCanceled() {
				clear();
			}
			
			private void doShare() {
				// Sharing needs the original image; without it nothing happens.
				long image = mSegmentImage.getImage();
				if (0 != image) {
					String dstName = "";
					// The image type picks the file extension: 7 gif, 2 jpg, 3 png, -1 and 0 bmp.
					// Any other type stops without sharing.
					switch (GUIImageWrapper.getImageType(image)) {
					case 7:
						dstName = "teampel_img.gif";
						break;
					case 2:
						dstName = "teampel_img.jpg";
						break;
					case 3:
						dstName = "teampel_img.png";
						break;
					case -1:
					case 0:
						dstName = "teampel_img.bmp";
						break;
					default:
						return;
					}
					
					ZRealActivity realActivity = getRealActivity();
					// The copy goes to the app's external cache under a fixed name, and an
					// existing file is deleted first, so each share replaces the previous copy.
					File cacheDir = realActivity.getExternalCacheDir();
					File dstFile = new File(cacheDir, dstName);
					
					if (dstFile.exists()) {
						dstFile.delete();
					}
					
					String srcFilePath = mSegmentImage.getPath();
					File srcFile = new File(srcFilePath);
					
					// A failed copy prints the trace and shares nothing.
					try {
						copyFile(srcFile, dstFile);
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("image/*");
					
					// The chooser receives a file Uri to the cached copy with a generic image
					// type.
					Uri uri = Uri.fromFile(dstFile);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					realActivity.startActivity( Intent.createChooser(intent, realActivity.getResources().getString(R.string.chat_messagebox_share)));
				}
			}
		}
		
		/**
		 * Copies the file in 2048-byte chunks. The finally blocks close both raw streams even if
		 * reading or writing throws; the buffered wrappers are flushed and closed only on success.
		 */
		void copyFile(File src, File dst) throws IOException {
			FileInputStream fis = new FileInputStream(src);
			try {
				BufferedInputStream bis = new BufferedInputStream(fis);
				
				FileOutputStream fos = new FileOutputStream(dst);
				try {
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					
					byte[] buffer = new byte[2048];
					int read = 0;
					
					while ((read=bis.read(buffer)) != -1) {
						bos.write(buffer, 0, read);
					}
					
					bos.flush();
					
					bis.close();
					bos.close();
				} finally {
					fos.close();
				}
			} finally {
				fis.close();
			}
		}
		
		/**
		 * Downloads the original image of mSegmentImage while a progress dialog is shown. It
		 * listens to application lifecycle events so it can stop while the activity is paused and
		 * resume afterwards. Each outcome acts only if this is still the item's mImageDownloader.
		 */
		private class SegmentImageDownloader implements IMobileMessageSegmentImageDownloadEvent, Application.ActivityLifecycleCallbacks {
			
			private SegmentImageDownloadListener mListener;
			private TeampelProgressDialog mProgressDlg;
			private boolean mPaused = false;
			
			/**
			 * The listener must be set before the download starts, since onComplete may call it.
			 */
			public void download(SegmentImageDownloadListener downListener) {
				mListener = downListener;
				mImageDownloader = this;
				getRealActivity().getApplication().registerActivityLifecycleCallbacks(this);
				mSegmentImage.downloadImage(this);
				showProcessing();
			}
			
			public void cancelDownload() {
				getRealActivity().getApplication().unregisterActivityLifecycleCallbacks(this);
				// Clearing the item's slot before cancelling means any onCanceled triggered by the
				// cancel fails the identity check, so the listener is not called.
				mImageDownloader = null;
				mListener = null;
				
				mSegmentImage.cancelDownloadImage(this);
				
				hideProcessing();
			}
			
			@Override
			public void onProgress(String md5, int total, int pos, int speed) {
				
			}
			
			@Override
			public void onCanceled(String md5) {
				// Each outcome unregisters the lifecycle callbacks, hides the dialog and calls the
				// listener once, then nulls it so no second outcome can reach it.
				if (mImageDownloader == this) {
					mImageDownloader = null;
					getRealActivity().getApplication().unregisterActivityLifecycleCallbacks(this);
					hideProcessing();
					if (mListener != null) {
						mListener.onDownloadImageCanceled();
						mListener = null;
					}
				}
			}
			
			@Override
			public void onError(String md5, int error) {
				if (mImageDownloader == this) {
					mImageDownloader = null;
					getRealActivity().getApplication().unregisterActivityLifecycleCallbacks(this);
					hideProcessing();
					if (mListener != null) {
						mListener.onDownloadImageError();
						mListener = null;
					}
					
					// Only errors show a toast; cancellations stay silent.
					Toast.makeText(getRealActivity(), R.string.chat_messagebox_download_orgimg_failed, Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onComplete(String md5, String path) {
				if (mImageDownloader == this) {
					mImageDownloader = null;
					getRealActivity().getApplication().unregisterActivityLifecycleCallbacks(this);
					hideProcessing();
					if (mListener != null) {
						mListener.onDownloadImageCompleted();
						mListener = null;
					}
				}
			}
			
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
				
			}
			
			@Override
			public void onActivityResumed(Activity activity) {
				// Resumes only a download this object paused for the same real activity. If the
				// image arrived meanwhile, completion is reported directly; otherwise the download
				// is started again.
				if (activity == getRealActivity()) {
					if (mPaused) {
						mPaused = false;
						
						if (0 != mSegmentImage.getImage()) {
							onComplete(mSegmentImage.getMD5(), mSegmentImage.getPath());
						} else {
							mSegmentImage.downloadImage(this);
						}
					}
				}
			}
			
			@Override
			public void onActivityPaused(Activity activity) {
				// Pausing cancels the native download; onActivityResumed restarts it.
				if (activity == getRealActivity()) {
					mPaused = true;
					mSegmentImage.cancelDownloadImage(this);
				}
			}
			
			@Override
			public void onActivityStopped(Activity activity) {
				
			}
			
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				
			}
			
			@Override
			public void onActivityDestroyed(Activity activity) {
				
			}
			
			/**
			 * Each download creates a new dialog; hideProcessing dismisses and forgets it.
			 */
			private void showProcessing() {
				mProgressDlg = new TeampelProgressDialog(getRealActivity(), R.string.chat_messagebox_downloading_orgimg, GDialogIds.DIALOG_PROGRESS_ID_MESSAGEBOX_DOWNLOAD_IMAGE);
				mProgressDlg.show();
			}
			
			private void hideProcessing() {
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
			}
		}
		
		/**
		 * Context menu for one bubble. Entries are kept as string resource IDs so a click can be
		 * dispatched by ID, and the chat activity may add its own entries and handle them.
		 */
		public static class MessageMenuDialogFragment extends DialogFragment {
			private MobileMessageBoxNormalItem mOwner;
			private MobileMessageBoxItems mBoxItems;
			
			private ArrayList<Integer> mItemsRes = new ArrayList<Integer>();
			
			/**
			 * Used when the system re-creates the fragment; mOwner then stays null, which onCreate
			 * handles.
			 */
			public MessageMenuDialogFragment() {
			}
			
			/**
			 * The only constructor that links the menu to its item and item list.
			 */
			MessageMenuDialogFragment(MobileMessageBoxNormalItem owner, MobileMessageBoxItems boxItems) {
				mOwner = owner;
				mBoxItems = boxItems;
			}
			
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				// A menu restored with a re-created activity has lost its message, so it closes.
				if (mOwner == null) {
					setShowsDialog(false);
					dismissAllowingStateLoss();
				}
			}
			
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mBoxItems.mView.get().getContext());
				
				builder.setTitle(mBoxItems.getFakeActivity().getTitle());
				
				mItemsRes.clear();
				
				// Copy is left out when the group holds just an image.
				if (!mOwner.isImageOnly()) {
					mItemsRes.add(R.string.chat_messagebox_copytext);
				}
				
				// Forward is always offered; share only when the group has an image; resend only
				// for a failed send.
				mItemsRes.add(R.string.chat_messagebox_forward);
				if (mOwner.mSegmentImage != null) {
					mItemsRes.add(R.string.chat_messagebox_share);
				}
				
				if (mOwner.isSendFailed()) {
					mItemsRes.add(R.string.chat_messagebox_resend);
				}
				
				// Lets a chat activity add entries to the resource ID list before it is turned
				// into strings.
				TeampelFakeActivity fakeActivity = mBoxItems.mView.get().getFakeActivity();
				if (fakeActivity instanceof TeampelChatActivity) {
					TeampelChatActivity activity = (TeampelChatActivity) fakeActivity;
					activity.onPrePopupMessageMenu(mOwner.mMessage, mItemsRes);
				}
				
				Resources res = mBoxItems.mView.get().getContext().getResources();
				
				CharSequence[] arrItems = new CharSequence[mItemsRes.size()];
				for (int i=0; i<mItemsRes.size(); ++i) {
					arrItems[i] = res.getString(mItemsRes.get(i));
				}
				
				builder.setItems(arrItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Entries the menu itself does not know go back to the chat activity with
						// their resource ID.
						int id = mItemsRes.get(which);
						if (id == R.string.chat_messagebox_copytext) {
							mOwner.copyText();
						} else if (id == R.string.chat_messagebox_forward) {
							mOwner.forward();
						} else if (id == R.string.chat_messagebox_share) {
							mOwner.share();
						} else if (id == R.string.chat_messagebox_resend) {
							mOwner.retrySend();
						} else {
							TeampelFakeActivity fakeActivity = mBoxItems.mView.get().getFakeActivity();
							if (fakeActivity instanceof TeampelChatActivity) {
								TeampelChatActivity activity = (TeampelChatActivity) fakeActivity;
								activity.onExecuteMessageMenuItem(mOwner.mMessage, id);
							}
						}
					}
				});
				return builder.create();
			}
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the owner's reference stops release() from dismissing a dialog that is
				// already gone.
				mOwner.mDialogFragment = null;
				super.onDismiss(dialog);
			}
		}
		
		private class MobileMessageBoxNormalOnClickListener extends OnOneClickListener {
			@Override
			public void onOneClick(View v) {
				// A recycled item has no holder, so late clicks are ignored.
				if (null == mViewHolder) {
					return;
				}
				if (mViewHolder.mHeadIcon == v) {
					onClickHeadIcon();
				} else if (mViewHolder.mImageView == v) {
					onClickImageView();
				} else if (mViewHolder.mImageStateView == v) {
					onClickImageStateView();
				}
			}
		}
		
		/**
		 * Only colours the text; taps reach onClick through this item's own touch handling, not
		 * through the text view's link handling.
		 */
		private class MyURLSpan extends ForegroundColorSpan {
			private MobileMessageSegment mSegment;
			
			MyURLSpan(long segmentNativeID) {
				super(mView.get().getContext().getResources().getColor(R.color.message_url_foreground));
				mSegment  = new MobileMessageSegment(segmentNativeID);
			}
			
			public void onClick(View widget) {
				
				// The native segment may handle the URL itself; only when it declines is the URL
				// opened with ACTION_VIEW.
				if (!mSegment.performUrlClick()) {
					String urlString = mSegment.getUrl();
					Uri uri = Uri.parse(urlString);
					if (uri != null) {
						Context context = widget.getContext();
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				        // Browser.EXTRA_APPLICATION_ID tags the view intent with this app's
				        // package name.
				        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
				        // Starting the activity can fail, for example when nothing handles the
				        // URL; the error is only printed.
				        try {
					        context.startActivity(intent);
				        } catch (Exception e) {
				        	e.printStackTrace();
				        }
					
					}
				}	
			}
		}
		
		/**
		 * Null while the item has no live row view.
		 */
		protected ViewHolder mViewHolder;
		
		/**
		 * Either builder is null when it would be empty, which hides its text view.
		 */
		protected SpannableStringBuilder mContent1;
		protected SpannableStringBuilder mContent2;
		
		/**
		 * The builder and span currently shown as pressed; both are null when no URL is
		 * highlighted.
		 */
		protected SpannableStringBuilder mURLContent;
		protected MyURLSpan mURLSpan;
		
		protected MobileMessageSegment mSegmentImage;
		/**
		 * Bitmap built from the platform image while an image is loading; recycled once the image
		 * is in a normal or sending state.
		 */
		protected Bitmap mOriginImage;
		
		protected boolean mIsFirstGroup;
		/**
		 * The quote bits 0 to 2 taken from the group's first and last segments.
		 */
		private int mFlag;
		
		protected UserEventNotify mUserEventNotify;
		
		/**
		 * The current download, sharer and forwarder of this item; each object clears its own slot
		 * when it finishes.
		 */
		protected SegmentImageDownloader mImageDownloader;
		
		protected MobileMessageSharer mSharer;
		protected MobileMessageForwarder mForwarder;
		
		protected MessageMenuDialogFragment mDialogFragment;
		
		/**
		 * Returns the native session for the target, or 0 if it cannot be opened. When the target
		 * is already active, its fake activity is found and, if clearAbove is set, every fake
		 * activity above it is finished.
		 */
		private long openSession(String sessionType, String sessionID, boolean clearAbove) {
			long activeSession = SessionListWrapper.getActiveSession();
			if (activeSession != 0) {
				long session = SessionListWrapper.getSessionByID(sessionType, sessionID);
				if (session == activeSession) {
					
					ZFakeActivity fakeActivity = getRealActivity().getFakeActivityByClass(session);
					if (clearAbove) {
						getRealActivity().finishFakeActivitiesAbove(fakeActivity, true);
					}
					
					return session;
				}
			}
			// Any other session is opened by ID.
			return SessionListWrapper.openSessionByID(sessionType, sessionID);
		}
		
		public MobileMessageBoxNormalItem(MobileMessageSegmentGroup sg) {
			super(sg);
			
			// Must run first: it sets mSegmentImage, which the image-item filtering in the insert
			// methods reads right after construction.
			initMessageContent();
			
			// Only the message's first group shows the head icon, name and state text.
			long sg1 = mMessage.getSegmentGroup(0);
			mIsFirstGroup = (sg1 == mSegmentGroup.getNativeID()); 
			
			// Reads both the first and last segments of the group, so the group needs at least one
			// segment.
			MobileMessageSegment segFirst = new MobileMessageSegment(mSegmentGroup.getSegment(0));
			MobileMessageSegment segLast = new MobileMessageSegment(mSegmentGroup.getSegment(mSegmentGroup.getSegmentCount()-1));
			// keep only the quote flags (bits 0-2)
			int flag1 = (segFirst.getFlag() | segLast.getFlag()) & 7;
			mFlag = flag1;
		}
		
		public void onDowloadImageResult() {
			// A normal thumbnail smaller than the loading placeholder means the row must shrink;
			// the whole adapter is notified and the in-place update is skipped.
			if (MobileMessageWrapper.MMImageState_Normal == mSegmentImage.getImageState()) {
				Drawable loadingImg = getResources().getDrawable(R.drawable.msg_img_loading);
				if (mSegmentImage.getThumbnailWidth() < loadingImg.getIntrinsicWidth()
						|| mSegmentImage.getThumbnailHeight() < loadingImg.getIntrinsicHeight()) {
					getAdapter().notifyDataSetChanged();
					return;
				}
			}
			
			// Without a live view there is nothing to update; the next createItemView reads the
			// new state.
			if (mItemView != null) {
				updateImageContent();
			}
		}
		public void onSendImage() {
			if (mItemView != null) {
				updateImageContent();
			}
		}
		public void onSendImageResult(int result) {
			if (mItemView != null) {
				updateImageContent();
			}
		}
		public void onMessageStateChanged() {
			if (mItemView != null) {
				updateMessageState();
			}
		}
		
		public void onMessageStateExtraChanged() {
			if (mItemView != null) {
				updateMessageStateExtra();
			}
		}
		
		public MobileMessageSegment getSegmentImage() {
			return mSegmentImage;
		}
		
		@Override
		public void release() {
			// Releases the base references, then the image segment reference taken in
			// initMessageContent, then tears down the menu, the user notify and any pending
			// forward, share or download.
			super.release();
			
			if (mSegmentImage != null) {
				mSegmentImage.release();
			}
			
			// The menu would otherwise outlive its released message.
			if (mDialogFragment != null) {
				// A menu that the activity's teardown already removed has no manager to leave.
				if (mDialogFragment.getFragmentManager() != null)
					mDialogFragment.dismiss();
			}
			
			if (mUserEventNotify != null) {
				TeampelUserList.unregisterUserDataChangeNotify(mFromUser.getUserId(), mUserEventNotify);
				mUserEventNotify.destroy();
				mUserEventNotify = null;
			}
			
			if (mForwarder != null) {
				mForwarder.clear();
			}
			
			if (mSharer != null) {
				mSharer.clear();
			}
			
			// Cancelling clears the item's download slot and unregisters the lifecycle callbacks.
			if (mImageDownloader != null) {
				mImageDownloader.cancelDownload();
			}
		}
		
		@Override
		protected View createItemView(int position, View convertView, ViewGroup parent) {
			
			// A fresh view is inflated from the layout matching the sender side; a convertView is
			// reused as given.
			if (null == convertView) {
				if (isBuddy()) {
					convertView = getInflater().inflate(R.layout.message_normal_item, parent, false);
				} else {
					convertView = getInflater().inflate(R.layout.message_normal_me_item, parent, false);
				}
			}
			
			// Must come before the listener and update calls, which all read mViewHolder.
			initViewHolder(convertView);
			
			mViewHolder.mContent.setOnTouchListener(this);
			mViewHolder.mContent.setOnFocusChangeListener(this);
			mViewHolder.mContent.setOnLongClickListener(this);
			// Head icon and image taps go through one-click listeners; the image state view gets
			// its listener only in the failed state.
			mViewHolder.mHeadIcon.setOnClickListener(new MobileMessageBoxNormalOnClickListener());
			mViewHolder.mImageView.setOnClickListener(new MobileMessageBoxNormalOnClickListener());
			mViewHolder.mImageView.setOnLongClickListener(this);
			
			// Any quote bit narrows the text by the quote indent.
			setContentTextViewMaxWidth(convertView, mFlag != 0);
			
			updateQuote();
			updateContentBackground();
			updateMessageTime(position);
			updateHeadIcon();
			updateName();
			updateTextContent();
			updateImageContent();
			updateMessageState();
			updateMessageStateExtra();
			
			// A new notify is registered for every built view; onRecycle and release unregister
			// it.
			mUserEventNotify = new UserEventNotify();
			
			TeampelUserList.registerUserDataChangeNotify( mFromUser.getUserId(), mUserEventNotify);
			
			return convertView;
		}
		
		@Override
		public void onRecycle() {
			// The base call clears mItemView first; the holder is still needed to detach
			// listeners.
			super.onRecycle();
			
			mViewHolder.mContent.setOnTouchListener(null);
			mViewHolder.mContent.setOnLongClickListener(null);
			mViewHolder.mContent.setOnFocusChangeListener(null);
			mViewHolder.mHeadIcon.setOnClickListener(null);
			mViewHolder.mImageView.setOnClickListener(null);
			mViewHolder.mImageView.setOnLongClickListener(null);
			mViewHolder.mImageStateView.setOnClickListener(null);
			
			mViewHolder = null;
			
			// Recycling releases each emotion bitmap back to ImageCache; the span reacquires it on
			// its next draw.
			if (mUserEventNotify != null) {
				TeampelUserList.unregisterUserDataChangeNotify(mFromUser.getUserId(), mUserEventNotify);
				mUserEventNotify.destroy();
				mUserEventNotify = null;
			}
			if (mContent1 != null) {
				EmotionSpan[] spans = mContent1.getSpans(0, mContent1.length(), EmotionSpan.class);
				if (spans != null) {
					for (int i=0; i<spans.length; ++i) {
						spans[i].recycle();
					}
				}
			}
			if (mContent2 != null) {
				EmotionSpan[] spans = mContent2.getSpans(0, mContent2.length(), EmotionSpan.class);
				if (spans != null) {
					for (int i=0; i<spans.length; ++i) {
						spans[i].recycle();
					}
				}
			}
		}
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// Losing window focus removes any pressed URL highlight.
			if (!hasFocus) {
				onTouchTextContentActionCancel();
			}
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Debug builds log every touch.
			if (Utility.IsDebugMode())
				Utility.OutputDebug("MobileMessageBoxNormalItem.onTouch" + event.toString());
			
			int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				onTouchTextContentActionDown(v, event);
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchTextContentActionMove(v, event);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				onTouchTextContentActionCancel();
				break;
			case MotionEvent.ACTION_UP:
				onTouchTextContentActionUp(v);
				break;
			}
			// Returning false leaves the event to the view, so long clicks still fire.
			return false;
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				onTouchTextContentActionCancel();
			}
		}
		
		@Override
		public boolean onLongClick(View v) {
			
			// The highlight is removed before the menu opens, and returning true stops further
			// handling of the long click.
			onTouchTextContentActionCancel();
			showMessageMenu();
			
			return true;
		}
		
		private void onClickHeadIcon() {
			ZRealActivity activity = (ZRealActivity) mView.get().getContext();
			
			// Tapping one's own head icon opens the own profile; any other sender opens their
			// contact card.
			if (mFromUser.isSelf()) {
				activity.startFakeActivity(new MeActivity());
			} else {
				activity.startFakeActivity(new VCardMainActivity(mFromUser));
			}
		}
		
		private void onClickImageView() {
			// extra type 1: map location
			if (mSegmentImage.getImageExtraType() == MobileMessageWrapper.MMImageExtra_MapLocation) {
				byte[] mapLoc = mSegmentImage.getLocation();
				String address = mSegmentImage.getAddress();
				TeampelMapService.ShowMapLocation(getFakeActivity(), mapLoc, address, -1);
			} else if ( 0 != mSegmentImage.getThumbnailImage()) {
				ZFakeActivity fakeActivity = getFakeActivity();
				TeampelImageView imageView = mViewHolder.mImageView;
				float[] location = new float[]{0, 0};
				// Converts the image's position into the fake activity's container coordinates for
				// the viewer.
				descendantLocationToLocal(imageView, fakeActivity.getContainerView(), location);
				
				showImagesViewer(this, location[0], location[1]);
			}
		}
		
		private void onClickImageStateView() {
			
			// Tapping the failure icon reloads the thumbnail and refreshes image and state views.
			mSegmentImage.reloadThumbnail();
			
			updateImageContent();
			updateMessageState();
		}
		
		private void showMessageMenu() {
			// Stored so release and onDismiss can reach it.
			mDialogFragment = new MessageMenuDialogFragment(MobileMessageBoxNormalItem.this, MobileMessageBoxItems.this);
			
			ZRealActivity activity = (ZRealActivity) mView.get().getContext();
			
			mDialogFragment.show(activity.getFragmentManager(), "chat.messagebox.menu");
		}
		
		private boolean isImageOnly() {
			// True only for a group whose single segment is the image.
			boolean ret = mSegmentImage != null && mSegmentGroup.getSegmentCount() == 1;
			return ret;
		}
		
		private boolean isSendFailed() {
			return mMessage.getMessageState() == MobileMessageWrapper.MobileMessageState_Error;
		}
		
		private void onTouchTextContentActionDown(View v, MotionEvent event) {
			// Any older highlight is removed first so only one URL is pressed at a time.
			onTouchTextContentActionCancel();
			
			if (hitURLSpan(v, event)) {
				
				int start = mURLContent.getSpanStart(mURLSpan);
				int end = mURLContent.getSpanEnd(mURLSpan);
				
				// The span midpoint finds an existing pressed background; a span over offsets 4 to
				// 10 is probed at 7. A background is added only if none is there, so repeated
				// downs do not stack spans.
				int pos = (start + end)/2;
				BackgroundColorSpan[] backColorSpans = mURLContent.getSpans(pos, pos, BackgroundColorSpan.class);
				if (backColorSpans.length == 0) {
					BackgroundColorSpan backgroundSpan = new BackgroundColorSpan(mView.get().getContext().getResources().getColor(R.color.message_url_background_pressed) );
					mURLContent.setSpan(backgroundSpan, start, end, mURLContent.getSpanFlags(mURLSpan));
				}
				
				// Setting the text again makes the view redraw with the changed spans.
				TextView contentView = getContentView(mURLContent);
				if (contentView != null) {
					contentView.setText(mURLContent);
				}
			}
		}
		
		private boolean hitURLSpan(View v, MotionEvent event) {
			boolean ret = false;
			
			// A recycled item has no text views to test.
			if (mViewHolder == null)
				return false;
			
			// The first text view is tested first; on a hit, the builder and span are recorded for
			// move, up and cancel.
			MyURLSpan span = hitURLSpan(v, event, mViewHolder.mTextContent1, mContent1);
			if (span != null) {
				mURLContent = mContent1;
				mURLSpan = span;
				ret = true;
			} else {
				span = hitURLSpan(v, event, mViewHolder.mTextContent2, mContent2);
				if (span != null) {
					mURLContent = mContent2;
					mURLSpan = span;
					ret = true;
				}
			}
			return ret;
		}
		
		private TextView getContentView(SpannableStringBuilder content) {
			if (null == mViewHolder) {
				return null;
			}
			
			TextView contentView = null;
			if (content == mContent1) {
				contentView = mViewHolder.mTextContent1;
			} else if (content == mContent2) {
				contentView = mViewHolder.mTextContent2;
			}
			return contentView;
		}
		
		private MyURLSpan hitURLSpan(View v, MotionEvent event, TextView contentView, SpannableStringBuilder content) {
			MyURLSpan ret = null;
			// Hidden text views never match.
			if (contentView.getVisibility() == View.VISIBLE) {
				
				float[] location = new float[]{event.getX(), event.getY()};
				
				// Converts the event position from the touched view into the text view's
				// coordinates; a failed conversion counts as no hit.
				boolean ok = ancestorLocationToLocal(v, contentView, location);
				if (!ok) {
					return null;
				}
				
				// Coordinates are rounded to the nearest pixel, then moved into the text layout by
				// removing the text view's padding and adding the touched view's scroll.
				int x = (int) (location[0]+0.5f);
				int y = (int) (location[1]+0.5f);

				x -= contentView.getTotalPaddingLeft();
				y -= contentView.getTotalPaddingTop();

				x += v.getScrollX();
				y += v.getScrollY();
				
				Layout layout = contentView.getLayout();
				int line = layout.getLineForVertical(y);
				
				// Points beside a line's text or outside its vertical extent do not count, so taps
				// in the margin of a short line miss the URL.
				if ((x < layout.getLineLeft(line)) || (x > layout.getLineRight(line))
						|| (y < layout.getLineTop(line)) || (y > layout.getLineBottom(line))) {
					return null;
				}
				
				int off = layout.getOffsetForHorizontal(line, x);
				
				// The first URL span covering the character offset under the touch is returned.
				MyURLSpan[] links = content.getSpans(off, off, MyURLSpan.class);
				if (links.length != 0) {
					ret =  links[0];
				}
			}
			return ret;
		}
		
		private void onTouchTextContentActionCancel() {
			// Removes the pressed background at the span midpoint, redraws, and forgets the
			// pressed span.
			if (mURLSpan != null) {
				int start = mURLContent.getSpanStart(mURLSpan);
				int end = mURLContent.getSpanEnd(mURLSpan);
				
				int pos = (start + end)/2;
				BackgroundColorSpan[] backColorSpans = mURLContent.getSpans(pos, pos, BackgroundColorSpan.class);
				if (backColorSpans.length != 0) {
					mURLContent.removeSpan(backColorSpans[0]);

					TextView contentView = getContentView(mURLContent);
					if (contentView != null) {
						contentView.setText(mURLContent);
					}
				}
				
				mURLContent = null;
				mURLSpan = null;
			}
			
		}
		
		private void onTouchTextContentActionMove(View v, MotionEvent event) {
			// Moving off the URL removes the highlight, so lifting the finger there does not open
			// it.
			if (mURLContent != null) {
				TextView contentView = getContentView(mURLContent);
				
				if (contentView == null)
					return;
				
				Layout layout = contentView.getLayout();
				if (layout == null)
					return;
				
				MyURLSpan span = hitURLSpan(v, event, contentView, mURLContent);
				
				if (span == null)
					onTouchTextContentActionCancel();
			}
		}
		
		private void onTouchTextContentActionUp(View v) {
			// A pressed URL is opened; otherwise the native message handles the tap only if it
			// allows clicks.
			if (mURLSpan != null) {
				mURLSpan.onClick(v);
				onTouchTextContentActionCancel();
			} else {
				if (mMessage.canPerformClick()) {
					mMessage.performClick();
				}
			}
		}
		
		private boolean ancestorLocationToLocal(View ancestor, View v, float[] location) {
			return TeampelUtility.ancestorLocationToLocal(ancestor, v, location);
		}
		
		private boolean descendantLocationToLocal(View descendant, View v, float[] location) {
			return TeampelUtility.descendantLocationToLocal(descendant, v, location);
		}
		
		/**
		 * Builds plain text from the group: text, mentions and hyperlink display text as-is,
		 * emotion icons as their shortcut, other images as a single space. Other segment types add
		 * nothing.
		 */
		private void copyText() {
			StringBuilder sb = new StringBuilder();
			
			int cnt = mSegmentGroup.getSegmentCount();
			for (int i=0; i<cnt; ++i) {
				long nativeSeg = mSegmentGroup.getSegment(i);
				MobileMessageSegment seg = new MobileMessageSegment(nativeSeg);
				
				int type = seg.getType();
				switch (type) {
				case MobileMessageWrapper.MobileMessageSegment_Text:
				case MobileMessageWrapper.MobileMessageSegment_AtMember:
					sb.append(seg.getContent());
					break;
				case MobileMessageWrapper.MobileMessageSegment_Image:
					if (seg.getImageType() != MobileMessageWrapper.MMImageType_DefaultEmotionIcon) {
						sb.append(' ');
					} else {
						sb.append(seg.getShortcut());
					}
					break;
				case MobileMessageWrapper.MobileMessageSegment_Hyperlink:
					sb.append(seg.getUrlDisplayText());
					break;
				}
				
			}
			
			ClipboardManager manager = (ClipboardManager) getRealActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			// Replaces the clipboard content with the text under the label given.
			manager.setPrimaryClip(ClipData.newPlainText("Teampel Message", sb.toString()));
		}
		
		private void retrySend() {
			Context ctx = mView.get().getContext();
			// Nothing is resent without a network connection.
			if (TeampelNetState.isNetConnectedEx(ctx)) {
				MobileMessage message = new MobileMessage();
				// The copy has its state, ID, time and GUID cleared before sending, so the box
				// sends it as a new message.
				message.cloneMessage(mMessage.getNativeID());
				
				message.setState(0);
				message.setMessageID(0);
				message.setMessageTime(0);
				message.setGUID(null);
				
				getMessageBox().sendMessage(message.getNativeID());
				// The local copy's reference is released after sending.
				message.release();
			}
		}
		
		private void forward() {
			Context ctx = mView.get().getContext();
			// Forwarding is offered only with a network connection; a new forwarder replaces any
			// previous one.
			if (TeampelNetState.isNetConnectedEx(ctx)) {
				mForwarder = new MobileMessageForwarder();
				mForwarder.forward();
			}
		}
		
		private void share() {
			mSharer = new MobileMessageSharer();
			mSharer.share();
		}
		
		private void initViewHolder(View itemView) {
			// A view holder on the tag means the view was set up before; text sizes are applied
			// only when the holder is first made.
			ViewHolder viewHolder = (ViewHolder) itemView.getTag();
			if (null == viewHolder) {
				viewHolder = new ViewHolder();
				
				viewHolder.mContent = itemView.findViewById(R.id.content);
				viewHolder.mTextContent1  = (TextView) itemView.findViewById(R.id.content1);
				viewHolder.mTextContent1.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContentFontSize());
				viewHolder.mTextContent2  = (TextView) itemView.findViewById(R.id.content2);
				viewHolder.mTextContent2.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContentFontSize());
				viewHolder.mQuoteUp = itemView.findViewById(R.id.quote_up);
				viewHolder.mQuoteDown = itemView.findViewById(R.id.quote_down);
				viewHolder.mQuoteIndent = itemView.findViewById(R.id.quote_indent_frame);
				viewHolder.mMessageTime  = (TextView) itemView.findViewById(R.id.message_time);
				viewHolder.mHeadIcon  = (TeampelImageView) itemView.findViewById(R.id.headicon);
				viewHolder.mName = (TextView) itemView.findViewById(R.id.name);
				viewHolder.mImageFrame = itemView.findViewById(R.id.content_image_frame);
				viewHolder.mImageView  = (TeampelImageView) viewHolder.mImageFrame.findViewById(R.id.content_image);
				viewHolder.mImageProgressBar = viewHolder.mImageFrame.findViewById(R.id.content_image_progressbar);
				viewHolder.mImageStateView = (ImageView) viewHolder.mImageFrame.findViewById(R.id.content_image_state);
				viewHolder.mImageProgressFrame = itemView.findViewById(R.id.content_image_progress_frame);
				viewHolder.mMessageStateImage = (ImageView) itemView.findViewById(R.id.message_state);
				viewHolder.mMessageStateProgress = itemView.findViewById(R.id.message_state_progressbar);
				viewHolder.mMessageStateExtra = (TextView) itemView.findViewById(R.id.state_extra);
				
				itemView.setTag(viewHolder);
			}
			mViewHolder = viewHolder;
		}
		
		/**
		 * Same bucketing as the event item: a time equal to the previous item's after cutting to a
		 * multiple of 60000000 hides the label.
		 */
		private void updateMessageTime(int position) {
			TextView messageTime = mViewHolder.mMessageTime;
			
			long longTime = mItems.get(position).getMessageTime();
			
			if (position > 0) {
				MobileMessageBoxItem prevItem = mItems.get(position-1);
				long prevLongTime = prevItem.getMessageTime();
				
				prevLongTime = (prevLongTime / 60000000)*60000000;
				longTime = (longTime / 60000000)*60000000;
				
				if (longTime == prevLongTime) {
					messageTime.setVisibility(View.GONE);
					return;
				}
			}
			
			boolean bP = MobileMessageWrapper.isToday(longTime);
			boolean bY = MobileMessageWrapper.isYesterday(longTime);
			
			String strMessageTime;
			if (bP || bY) {
				strMessageTime = JavaNativeWrapper.NativeFormatTime(longTime, MessageBoxShortTimeFormat);
				if (bY) {
					strMessageTime = getRealActivity().getResources().getString(R.string.chat_messagebox_yesterday) + strMessageTime;
				}
			} else {
				strMessageTime = JavaNativeWrapper.NativeFormatTime(longTime, MessageBoxLongTimeFormat);
			}
			
			messageTime.setText(strMessageTime);
			messageTime.setVisibility(View.VISIBLE);
		}
		
		private void updateHeadIcon() {
			TeampelImageView headIcon = mViewHolder.mHeadIcon;
			String headIconPath = getFromUser().getUserIconFile();
			// No icon file gives the default contact image; GIF icons are animated, other icons
			// decoded as bitmaps.
			if (null == headIconPath)
				headIcon.setImageResource(R.drawable.contact);
			else if (getFromUser().isUserIconGif())
				headIcon.setGifFile(headIconPath);
			else
				headIcon.setBitmapFile(headIconPath);
			// Offline senders are drawn in grey.
			headIcon.setGray(!getFromUser().isOnline());
			// INVISIBLE keeps the icon's space on later groups, so their bubbles stay aligned with
			// the first group's.
			if (mIsFirstGroup) {
				headIcon.setVisibility(View.VISIBLE);
			} else {
				headIcon.setVisibility(View.INVISIBLE);
			}
		}
		
		private void updateName() {
			TextView name = mViewHolder.mName;
			name.setText(getFromUser().getShowName());
			// The name, unlike the icon, gives up its space on later groups.
			if (mIsFirstGroup) {
				name.setVisibility(View.VISIBLE);
			} else {
				name.setVisibility(View.GONE);
			}
		}
		
		private void updateQuote() {
			View quoteUp = mViewHolder.mQuoteUp;
			View quoteDown = mViewHolder.mQuoteDown;
			View quoteIndent = mViewHolder.mQuoteIndent;
			
			// flag bit 1: quoted, bit 2: quote start, bit 4: quote end
			if ((mFlag & 1) == 0) {
				quoteUp.setVisibility(View.GONE);
				quoteDown.setVisibility(View.GONE);
				quoteIndent.setVisibility(View.GONE);
			} else {
				// The indent shows for every quoted group; the top and bottom pieces only where
				// the quote begins or ends.
				quoteIndent.setVisibility(View.VISIBLE);
				
				if ((mFlag & 2) != 0) {
					quoteUp.setVisibility(View.VISIBLE);
				} else {
					quoteUp.setVisibility(View.GONE);
				}
				
				if ((mFlag & 4) != 0) {
					quoteDown.setVisibility(View.VISIBLE);
				} else {
					quoteDown.setVisibility(View.GONE);
				}
			}
		}
		
		protected void updateContentBackground() {
			View content = mViewHolder.mContent;
			// Background depends on the sender side and on whether the quote bit is set.
			if (isBuddy()) {
				if ((mFlag & 1) == 0) {
					content.setBackgroundResource(R.drawable.msg_bg);
				} else {
					content.setBackgroundResource(R.drawable.msg_bg_quote);
				}
			} else {
				if ((mFlag & 1) == 0) {
					content.setBackgroundResource(R.drawable.msg_bg_me);
				} else {
					content.setBackgroundResource(R.drawable.msg_bg_me_quote);
				}
			}
		}
		
		private void updateTextContent() {
			TextView textContent1 = mViewHolder.mTextContent1;
			// Empty content hides its text view so no blank line takes space.
			if (mContent1 == null) {
				textContent1.setText(null);
				textContent1.setVisibility(View.GONE);
			} else {
				textContent1.setText(mContent1);
				textContent1.setVisibility(View.VISIBLE);
			}
			
			TextView textContent2 = mViewHolder.mTextContent2;
			if (mContent2 == null) {
				textContent2.setText(null);
				textContent2.setVisibility(View.GONE);
			} else {
				textContent2.setText(mContent2);
				textContent2.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Shows the image frame according to the segment's image state. Normal and sending show
		 * the thumbnail at its size. Loading shows either the platform image or a placeholder with
		 * a spinner. Any other state shows a tappable failure icon.
		 */
		private void updateImageContent() {
			View imageFrame = mViewHolder.mImageFrame;
			
			if (mSegmentImage == null) {
				imageFrame.setVisibility(View.GONE);
			} else {
				imageFrame.setVisibility(View.VISIBLE);
				
				TeampelImageView imageView = mViewHolder.mImageView;
				View imageProgressBar = mViewHolder.mImageProgressBar;
				ImageView imageStateView = mViewHolder.mImageStateView;
				
				// Reset on every update so only the failure state leaves the state icon clickable.
				imageStateView.setClickable(false);
				imageStateView.setOnClickListener(null);
				
				int imageState = mSegmentImage.getImageState();
				if (MobileMessageWrapper.MMImageState_Normal == imageState) {
					// A normal thumbnail replaces the temporary bitmap, so that bitmap is
					// recycled.
					if (mOriginImage != null) {
						mOriginImage.recycle();
						mOriginImage = null;
					}
					
					ViewGroup.LayoutParams layoutParams = imageFrame.getLayoutParams();
					layoutParams.width = mSegmentImage.getThumbnailWidth();
					layoutParams.height = mSegmentImage.getThumbnailHeight();
					imageFrame.setLayoutParams(layoutParams);
					
					imageView.setBitmapFile(mSegmentImage.getThumbnailPath());
					imageView.setVisibility(View.VISIBLE);
					imageStateView.setVisibility(View.GONE);
					imageProgressBar.setVisibility(View.GONE);
				} else if (MobileMessageWrapper.MMImageState_Loading == imageState) {
					// A loading image without a platform image uses the placeholder, and the frame
					// grows to at least its size.
					Drawable loadingImg = getResources().getDrawable(R.drawable.msg_img_loading);
					imageStateView.setImageDrawable(loadingImg);
					
					long platformImage = mSegmentImage.getPlatformImage();
					
					ViewGroup.LayoutParams layoutParams = imageFrame.getLayoutParams();
					layoutParams.width = mSegmentImage.getThumbnailWidth();
					layoutParams.height = mSegmentImage.getThumbnailHeight();
					if (0 == platformImage) {
						if (layoutParams.width < loadingImg.getIntrinsicWidth()) {
							layoutParams.width = loadingImg.getIntrinsicWidth();
						}
						if (layoutParams.height < loadingImg.getIntrinsicHeight()) {
							layoutParams.height = loadingImg.getIntrinsicHeight();
						}
					}
					
					imageFrame.setLayoutParams(layoutParams);
					
					if (0 != platformImage) {
						// The bitmap is built once and reused until the state changes.
						if (mOriginImage == null) {
							MobileMessagePlatformImage platformImageObj = MobileMessagePlatformImage.fromNative(platformImage);
							Bitmap platformImageBmp = platformImageObj.getBitmap();
							
							Rect rc = mSegmentImage.getThumbnailOriginRectPixel();
							// When the thumbnail rectangle differs from the bitmap size, the
							// rectangle is cropped and scaled to the thumbnail size; an 800x600
							// bitmap with rectangle 100,0,700,600 becomes a 600x600 crop scaled to
							// the thumbnail.
							if (rc.width() != platformImageBmp.getWidth() || rc.height() != platformImageBmp.getHeight()) {
								int w = mSegmentImage.getThumbnailWidth();
								int h = mSegmentImage.getThumbnailHeight();
								platformImageBmp =  Bitmap.createBitmap(platformImageBmp, rc.left, rc.top, rc.width(), rc.height());
								platformImageBmp = Bitmap.createScaledBitmap(platformImageBmp, w, h, true);
							}
							mOriginImage = platformImageBmp;
						}
						
						imageView.setImageBitmap(mOriginImage);
						imageView.setVisibility(View.VISIBLE);
						imageStateView.setVisibility(View.GONE);
						imageProgressBar.setVisibility(View.GONE);
					} else {
						imageView.setVisibility(View.GONE);
						imageStateView.setVisibility(View.VISIBLE);
						imageProgressBar.setVisibility(View.VISIBLE);
					}
				} else if (MobileMessageWrapper.MMImageState_Sending == imageState) {
					// As with the normal state, the temporary bitmap is no longer needed once
					// sending starts.
					if (mOriginImage != null) {
						mOriginImage.recycle();
						mOriginImage = null;
					}
					
					ViewGroup.LayoutParams layoutParams = imageFrame.getLayoutParams();
					layoutParams.width = mSegmentImage.getThumbnailWidth();
					layoutParams.height = mSegmentImage.getThumbnailHeight();
					imageFrame.setLayoutParams(layoutParams);
					
					imageView.setBitmapFile(mSegmentImage.getThumbnailPath());
					imageView.setVisibility(View.VISIBLE);
					imageStateView.setVisibility(View.GONE);
					imageProgressBar.setVisibility(View.GONE);
				} else {
					// The failure icon can be tapped to reload, and the frame is at least as large
					// as the icon.
					Drawable failed = null;
						
					failed = getResources().getDrawable(R.drawable.msg_img_fail);
					
					imageStateView.setImageDrawable(failed);
					imageStateView.setClickable(true);
					imageStateView.setOnClickListener(new MobileMessageBoxNormalOnClickListener());
					
					ViewGroup.LayoutParams layoutParams = imageFrame.getLayoutParams();
					layoutParams.width = mSegmentImage.getThumbnailWidth();
					layoutParams.height = mSegmentImage.getThumbnailHeight();
					
					if (layoutParams.width < failed.getIntrinsicWidth()) {
						layoutParams.width = failed.getIntrinsicWidth();
					}
					if (layoutParams.height < failed.getIntrinsicHeight()) {
						layoutParams.height = failed.getIntrinsicHeight();
					}
					
					imageFrame.setLayoutParams(layoutParams);
					
					imageView.setVisibility(View.GONE);
					imageStateView.setVisibility(View.VISIBLE);
					imageProgressBar.setVisibility(View.GONE);
				}
				
				// Runs after the image views are set so the message state spinner reflects a
				// sending image.
				updateImageProgress();
			}
		}
		
		private void updateImageProgress() {
			View imageProgressFrame = mViewHolder.mImageProgressFrame;
			// The image progress frame is always hidden; while an image is sending, the message
			// state spinner shows instead.
			imageProgressFrame.setVisibility(View.GONE);
			
			boolean sending = isSendingImage();
			if (sending) {
				ImageView messageStateImage = mViewHolder.mMessageStateImage;
				
				View messageStateProgress = mViewHolder.mMessageStateProgress;
				messageStateProgress.setVisibility(View.VISIBLE);
				messageStateImage.setVisibility(View.GONE);
			}
		}
		
		private boolean isSendingImage() {
			boolean sending = false;
			if (mSegmentImage != null) {
				long platformImage = mSegmentImage.getPlatformImage();
				
				// A platform image alone counts as sending, whatever the image state.
				if (0 != platformImage || mSegmentImage.getImageState() == MobileMessageWrapper.MMImageState_Sending) {
					sending = true;
				}
			}
			return sending;
		}
		
		protected void updateMessageState() {
			ImageView messageStateImage = mViewHolder.mMessageStateImage;
			
			View messageStateProgress = mViewHolder.mMessageStateProgress;
			
			int messageState = mMessage.getMessageState();
			switch (messageState) {
			case MobileMessageWrapper.MobileMessageState_None:
				// With no message state, the views are hidden only when no image is sending, so
				// the spinner set by updateImageProgress stays.
				if (!isSendingImage()) {
					messageStateProgress.setVisibility(View.GONE);
					messageStateImage.setVisibility(View.GONE);
				}
				break;
			case MobileMessageWrapper.MobileMessageState_Received:
				messageStateProgress.setVisibility(View.GONE);
				messageStateImage.setVisibility(View.VISIBLE);
				messageStateImage.setImageResource(R.drawable.msg_state_read);
				break;
			case MobileMessageWrapper.MobileMessageState_Error:
				messageStateProgress.setVisibility(View.GONE);
				messageStateImage.setVisibility(View.VISIBLE);
				messageStateImage.setImageResource(R.drawable.msg_state_fail);
				break;
			case MobileMessageWrapper.MobileMessageState_Sent:
				messageStateProgress.setVisibility(View.GONE);
				messageStateImage.setVisibility(View.VISIBLE);
				messageStateImage.setImageResource(R.drawable.msg_state_success);
				break;
			case MobileMessageWrapper.MobileMessageState_Sending:
				messageStateProgress.setVisibility(View.VISIBLE);
				messageStateImage.setVisibility(View.GONE);
				break;
			}
		}
		
		private void updateMessageStateExtra() {
			// State text shows only on the message's first group and only when the message has
			// some.
			if (!mIsFirstGroup) {
				mViewHolder.mMessageStateExtra.setText("");
				mViewHolder.mMessageStateExtra.setVisibility(View.GONE);
			} else {
				String stateExtra = mMessage.getMessageStateExtra();
				if (stateExtra == null) {
					mViewHolder.mMessageStateExtra.setText("");
					mViewHolder.mMessageStateExtra.setVisibility(View.GONE);
				} else {
					mViewHolder.mMessageStateExtra.setText(stateExtra);
					mViewHolder.mMessageStateExtra.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * Builds the text around the group's image. Segments go into mContent1 until a non-emotion
		 * image appears; the builder then switches to mContent2, so later segments land after the
		 * image.
		 */
		private void initMessageContent() {
			SpannableStringBuilder content1 = new SpannableStringBuilder();
			mContent1 = content1;
			
			MobileMessageSegmentGroup sg = mSegmentGroup;
			// URL-quote groups are replaced by a formatted group when formatting returns one; a 0
			// result keeps the original group.
			if (mMessage.isUrlQuote(sg.getNativeID())) {
				long nativeSG = mMessage.FormatUrlQuote(sg.getNativeID());
				if (0 != nativeSG) {
					sg = new MobileMessageSegmentGroup(nativeSG);
				}
			}
			
			int segCount = sg.getSegmentCount();
			for (int i=0; i<segCount; ++i) {
				long nativeSeg = sg.getSegment(i);
				MobileMessageSegment seg = new MobileMessageSegment(nativeSeg);
				
				// segment types: 1 image, 2 @member, 3 url, 4 icon
				int segType = seg.getType();
				if (MobileMessageWrapper.MobileMessageSegment_Image == segType) {
					int imageType = seg.getImageType();
					
					if (MobileMessageWrapper.MMImageType_DefaultEmotionIcon != imageType) {
						// A reference is taken so release() can drop it; the builder switch that
						// follows starts the text shown below the image.
						mSegmentImage = seg;
						mSegmentImage.addRef();
						
						content1 = new SpannableStringBuilder();
						mContent2 = content1;
					} else {
						// Decoding bounds only checks that the emotion file is readable as an
						// image without loading its pixels.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(seg.getPath(), options);
						if (options.outWidth > 0 && options.outHeight > 0) {
							int start = content1.length();
							// An object replacement character stands in for the emotion, drawn by
							// EmotionSpan.
							content1.append((char) 0xFFFC);
							int end = content1.length();
							EmotionSpan span = new EmotionSpan(mView.get().getContext(), seg.getPath(), 0);
							content1.setSpan(span, start, end, Spanned.SPAN_MARK_MARK);
						} else {
							String shortcut = seg.getShortcut();
							// An unreadable emotion falls back to its shortcut in brackets, or a
							// single space if it has none.
							if (shortcut == null || shortcut.isEmpty()) {
								content1.append(" ");
							} else {
								content1.append("[" + shortcut + "]");
							}
						}
					}
				} else if (MobileMessageWrapper.MobileMessageSegment_AtMember == segType) {
					// Mentions get the mention colour, plus a background when they mention the
					// current user.
					CharSequence content = seg.getContent();
					
					int start = content1.length();
					content1.append(content);
					int end = content1.length();
					
					content1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.message_atmember_foreground)), start, end, Spanned.SPAN_MARK_MARK);
					
					if (seg.isAtMe()) {
						content1.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.message_atmember_background)), start, end, Spanned.SPAN_MARK_MARK);
					}
				} else if (MobileMessageWrapper.MobileMessageSegment_Hyperlink == segType) {
					// The URL span covers exactly the display text, which is what the touch hit
					// test looks up.
					String displayText = seg.getUrlDisplayText();
					
					int start = content1.length();
					content1.append(displayText);
					int end = content1.length();
					
					content1.setSpan(new MyURLSpan(seg.getNativeID()), start, end, Spanned.SPAN_MARK_MARK);
					
				} else if (MobileMessageWrapper.MobileMessageSegment_Icon == segType) {
					// The icon path is the resource path plus /icons/ plus the last path part of
					// the segment content; for content ending in a/b.png that is
					// resourcePath/icons/b.png.
					String resPath = PlatformBridge.getResourcePath();
					StringBuilder pathStr = new StringBuilder();
					pathStr.append(resPath).append("/icons/");
					String urlStr = seg.getContent();
					pathStr.append(urlStr.substring(urlStr.lastIndexOf('/')+1));
					String path = pathStr.toString();
					// The resource is extracted to that path before it is checked.
					PlatformBridge.extractResource(path);
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(pathStr.toString(), options);
					// An icon that cannot be decoded adds nothing to the text.
					if (options.outWidth > 0 && options.outHeight > 0) {
						int start = content1.length();
						content1.append((char) 0xFFFC);
						int end = content1.length();
						EmotionSpan span = new EmotionSpan(mView.get().getContext(), pathStr.toString(), 0);
						content1.setSpan(span, start, end, Spanned.SPAN_POINT_MARK);
					}
				} else if ((seg.getFlag() & 8) > 0) {
					// url quote title
					int start = content1.length();
					
					// Title text gets its own colour and a fixed pixel size.
					CharSequence content = seg.getContent();
					content1.append(content);
					
					int end = content1.length();
					
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.message_url_quote_title_color));
					content1.setSpan(colorSpan, start, end, Spanned.SPAN_POINT_MARK);
					
					AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.message_url_quote_title_font_size));
					content1.setSpan(sizeSpan, start, end, Spanned.SPAN_POINT_MARK);
				} else {
					// Any other segment is appended as plain text.
					CharSequence content = seg.getContent();
					content1.append(content);
				}
			}
			
			// Empty builders become null, which hides their text views and leaves the menu and
			// touch code without them.
			if (mContent1 != null && mContent1.length() == 0) {
				mContent1 = null;
			}
			
			if (mContent2 != null && mContent2.length() == 0) {
				mContent2 = null;
			}
		}
	}
	
	/**
	 * System message bubble: same layout and content as a normal bubble, but it never shows a send
	 * state. Its system item type keeps it out of the image list and the per-message
	 * notifications.
	 */
	public class MobileMessageBoxSystemItem extends MobileMessageBoxNormalItem {
		
		public MobileMessageBoxSystemItem(MobileMessageSegmentGroup sg) {
			super(sg);
		}
		
		@Override
		protected void updateMessageState() {
			ImageView messageStateImage = mViewHolder.mMessageStateImage;
			
			View messageStateProgress = mViewHolder.mMessageStateProgress;
			
			// Both state views are always hidden, whatever the message state.
			messageStateProgress.setVisibility(View.GONE);
			messageStateImage.setVisibility(View.GONE);
		}
		
		@Override
		protected void updateContentBackground() {
			View content = mViewHolder.mContent;
			// Buddy system messages use the system background; one's own use the ordinary
			// own-bubble background, even when quoted.
			if (isBuddy()) {
				content.setBackgroundResource(R.drawable.msg_bg_sys);
			} else {
				content.setBackgroundResource(R.drawable.msg_bg_me);
			}
		}
		
	}
	
	private LayoutInflater getInflater() {
		return (LayoutInflater) mView.get().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private Resources getResources() {
		return mView.get().getContext().getResources();
	}
	
	private int dpToPx(int dp) {
		Context ctx = mView.get().getContext();
		DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
		int px = (int) (dp * displayMetrics.density + 0.5f);
		return px;
	}
	
	private ListView getListView() {
		return mView.get().getListView();
	}
	
	private BaseAdapter getAdapter() {
		return (BaseAdapter) mView.get().getListView().getAdapter();
	}
	
	/**
	 * Unlike the other helpers, returns null once the view is gone; callers dereference the result
	 * directly.
	 */
	private MobileMessageBox getMessageBox() {
		return mView.get() != null ? mView.get().getMessageBox() : null;
	}
	
	/**
	 * Linear search by view identity; only items whose cached view is this exact view match.
	 */
	private MobileMessageBoxItem findItemByView(View view) {
		MobileMessageBoxItem ret = null;
		
		for (int i=0; i<mItems.size(); ++i) {
			if (mItems.get(i).getItemView() == view) {
				ret = mItems.get(i);
				break;
			}
		}
		
		return ret;
	}
	
	private void onRecycleItemView(View view) {
		// Scrap views with no owning item are ignored.
		MobileMessageBoxItem item = findItemByView(view);
		if (item != null) {
			item.onRecycle();
		}
	}
	
	/**
	 * Width left for bubble text: screen width minus list padding, head icon, content padding,
	 * state gap and state icon, with the left list padding taken a second time. With screen 1080,
	 * paddings 16 and 16, icon 96, content 20 and 20, gap 8 and icon 40 the result is 848.
	 */
	private int getContentTextMaxWidth() {
		
		if (sMaxWidth == 0) {
			Resources res = getResources();
			
			// Dimensions are rounded up before subtracting, so fractional pixels make the text
			// narrower rather than wider.
			int listPadLeft = (int) Math.ceil(res.getDimension(R.dimen.message_list_padding_left));
			int listPadRight = (int) Math.ceil(res.getDimension(R.dimen.message_list_padding_right));
			
			int headIconDim = (int) Math.ceil(res.getDimension(R.dimen.message_headicon_dimen));
			
			int contentPadLeft  = (int) Math.ceil(res.getDimension(R.dimen.message_content_padding_left));
			int contentPadRight = (int) Math.ceil(res.getDimension(R.dimen.message_content_padding_right));
			
			int msgStateGap = (int) Math.ceil(res.getDimension(R.dimen.message_state_gap));
			
			// The failure icon's width is used for the state slot.
			int msgStateDim = res.getDrawable(R.drawable.msg_state_fail).getIntrinsicWidth();
			
			int screenWidth = res.getDisplayMetrics().widthPixels;
			
			sMaxWidth = screenWidth - listPadLeft - listPadRight - headIconDim;
			sMaxWidth -= (contentPadLeft + contentPadRight);
			sMaxWidth -= (msgStateGap + msgStateDim);
			sMaxWidth -= listPadLeft;
		}
		
		return sMaxWidth;
	}
	
	private int getEventContentTextMaxWidth() {
		
		// Event text width: screen minus list paddings minus twice the content padding; 1080 with
		// paddings 16 and 16 and content 24 gives 1000.
		if (sEventMaxWidth == 0) {
			Resources res = getResources();
			
			int listPadLeft = res.getDimensionPixelSize(R.dimen.message_list_padding_left);
			int listPadRight = res.getDimensionPixelSize(R.dimen.message_list_padding_right);
			
			int contentPad = res.getDimensionPixelSize(R.dimen.message_event_content_padding);
			
			int screenWidth = res.getDisplayMetrics().widthPixels;
			
			sEventMaxWidth = screenWidth - listPadLeft - listPadRight - 2*contentPad;
		}
		
		return sEventMaxWidth;
	}
	
	private void setContentTextViewMaxWidth(View itemView, boolean hasQuote) {
		int maxWidth = getContentTextMaxWidth();
		
		if (hasQuote) {
			// Applied on every call on top of the cached width rather than stored.
			int quoteIndentWidth = getResources().getDimensionPixelSize(R.dimen.message_quote_indent);
			maxWidth -= quoteIndentWidth;
		}
		
		TextView content1View = (TextView) itemView.findViewById(R.id.content1);
		content1View.setMaxWidth(maxWidth);
		TextView content2View = (TextView) itemView.findViewById(R.id.content2);
		content2View.setMaxWidth(maxWidth);
	}
	
	private void setEventContentTextViewMaxWidth(View itemView) {
		int maxWidth = getEventContentTextMaxWidth();
		TextView contentView = (TextView) itemView.findViewById(R.id.content);
		contentView.setMaxWidth(maxWidth);
	}
	
	private float getContentFontSize() {
		// Cached for the lifetime of this object, so a changed setting shows only after a new item
		// list is made.
		if (0 != mContentFontSize) {
			return mContentFontSize;
		}
		
		// 16 sp is used when the system size is chosen or the setting matches none of the cases.
		float fontSize = 16;
		
		if (!SettingWrapper.GetMessageFontSizeBySystem()) {
			switch (SettingWrapper.GetMessageFontSize()) {
			case SettingWrapper.ChatFontSize_Small:
				fontSize = 12;
				break;
			case SettingWrapper.ChatFontSize_Normal:
				fontSize = 16;
				break;
			case SettingWrapper.ChatFontSize_Big:
				fontSize = 18;
				break;
			case SettingWrapper.ChatFontSize_Super:
				fontSize = 24;
				break;
			}
		}
		mContentFontSize = fontSize;
		return mContentFontSize;
	}
	
	/**
	 * Supplies the images viewer with one viewer per entry of mImageItems.
	 */
	private class ImagesViewerAdapter implements TeampelFullImagesViewer.IFullImagesViewerAdapter {
		
		@Override
		public int getImageCount(TeampelFullImagesViewer viewer) {
			
			return mImageItems.size();
		}
		
		@Override
		public TeampelFullImageViewer getImageViewer(
				int index, TeampelFullImageViewer dequeue) {
			
			// A dequeued viewer is reused; otherwise a new one is made.
			MobileMessageImageViewer viewer = (MobileMessageImageViewer) dequeue;
			if (null == viewer) {
				viewer = new MobileMessageImageViewer(mView.get().getContext());
			}
			
			MobileMessageBoxNormalItem item = mImageItems.get(index);
			
			TeampelImageView imageView = null;
			// A bound row gives the thumbnail's real screen position as the start point.
			if (item.mViewHolder != null) {
				imageView = item.mViewHolder.mImageView;
			}
			
			float[] pos = new float[]{0, 0};
			ZFakeActivity activity = getFakeActivity();
			
			if (null == imageView) {
				// Without a bound row the start point centres the thumbnail in the container:
				// 1080x1920 with a 200x150 thumbnail gives 440, 885.
				pos[0] = activity.getContainerView().getWidth()*0.5f - item.getSegmentImage().getThumbnailWidth()*0.5f; 
				pos[1] = activity.getContainerView().getHeight()*0.5f - item.getSegmentImage().getThumbnailHeight()*0.5f;
			} else {
				TeampelUtility.descendantLocationToLocal(imageView, activity.getContainerView(), pos);
			}
			
			viewer.setImageSegment(item.getSegmentImage().getNativeID(), pos[0], pos[1]);
			
			return viewer;
		}
		
	}
	
	private class ImagesViewerListener implements TeampelFullImagesViewer.IFullImagesViewerListener {
		
		@Override
		public void onImageViewerQueued(TeampelFullImageViewer viewer) {
			
		}
		
		@Override
		public void onImageViewerAnimated(TeampelFullImageViewer viewer) {
			
		}
		
		@Override
		public void onImageViewerRestored(TeampelFullImageViewer viewer) {
			// The viewer closed itself, so the reference is dropped and showImagesViewer can open
			// a new one.
			mImagesViewer = null;
		}
	}
	/**
	 * Draws an emotion bitmap scaled into a square of message_emotion_dim pixels in place of one
	 * character. The bitmap is taken from ImageCache on first draw and given back by recycle.
	 */
	private static class EmotionSpan extends ReplacementSpan {
		
		private String mEmotionPath;
		private Bitmap mEmotionBitmap;
		private int mVerticalAlignment;
		private int mDim;
		
		public EmotionSpan(Context ctx, String emotionPath) {
			this(ctx, emotionPath, 0);
		}
		
		public EmotionSpan(Context ctx, String emotionPath, int verticalAlignment) {
			mVerticalAlignment = verticalAlignment;
			mEmotionPath = emotionPath;
			mDim = ctx.getResources().getDimensionPixelSize(R.dimen.message_emotion_dim);
		}
		
		public void recycle() {
			if (mEmotionBitmap != null) {
				ImageCache.releaseBitmap(mEmotionBitmap);
				mEmotionBitmap = null;
			}
		}
		
		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			
			// Alignment 0 lets the square extend down to the font's descent; any other value puts
			// its bottom on the baseline. With size 48 and descent 10, alignment 0 gives ascent
			// -38 and descent 10.
			if (fm != null) {
				Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
				fm.descent = fmPaint.descent;
				fm.ascent = -mDim;
				if (mVerticalAlignment == 0) {
					fm.ascent = -mDim + fm.descent;
				}
				fm.top = fm.ascent;
				fm.bottom = fm.descent;
			}
			
			// The width equals the square size regardless of the text.
			return mDim;
		}
		
		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			canvas.save();
			
			// Moves the canvas so the square's bottom is at the baseline, or at the descent for
			// alignment 0, matching getSize.
			int translateY = y - mDim;
			if (mVerticalAlignment == 0) {
				translateY += paint.getFontMetricsInt().descent;
			}
			canvas.translate(x, translateY);
			
			Rect src = new Rect();
			Bitmap emotionBitmap = getEmotionBitmap();
			src.right = emotionBitmap.getWidth();
			src.bottom = emotionBitmap.getHeight();
			Rect dst = new Rect();
			dst.right = mDim;
			dst.bottom = mDim;
			
			// The matrix fills the square with the whole bitmap, stretching it if its aspect
			// differs.
			Matrix matrix = new Matrix();
			matrix.setRectToRect(new RectF(src), new RectF(dst), Matrix.ScaleToFit.FILL);
			// Bitmap filtering is turned on for a smoother scale and the paint's own setting
			// restored after, since the paint is shared with the text.
			boolean filterBitmap = paint.isFilterBitmap();
			
			paint.setFilterBitmap(true);
			canvas.drawBitmap(emotionBitmap, matrix, paint);
			paint.setFilterBitmap(filterBitmap);
			
			canvas.restore();
		}
		
		private Bitmap getEmotionBitmap() {
			// Acquired lazily on first draw; recycle releases it and the next draw acquires it
			// again.
			if (mEmotionBitmap == null) {
				mEmotionBitmap = ImageCache.acquireBitmap(mEmotionPath);
			}
			return mEmotionBitmap;
		}
	}
	
	/**
	 * Scrolls the list to its last row once layout has settled.
	 */
	private class ScrollToBottomRunnable implements Runnable {
		@Override
		public void run() {
			// A runnable replaced by a newer one, or cleared on destroy, does nothing.
			if (mScrollToBottomRunnable != this) {
				return;
			}
			
			// A pending size-change scroll in the view is cancelled and this runnable reposted, so
			// the bottom scroll wins.
			if (mView.get().hasPendingSizeChangedScroll()) {
				mView.get().cancelSizeChangedScroll();
				getListView().post(this);
				return;
			}
			
			int groupCount = getMessageBox().getMessageSegmentGroupCount();
			// Targets the last native group, which is the last item because mItems mirrors the
			// groups.
			getListView().setSelection(groupCount-1);
			
			// Clearing it lets onFakeActivityStart post a fresh runnable later.
			mScrollToBottomRunnable = null;
		}
	}
}
