package com.velvivex.teampel.mobilemessage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.mobilemessage.MobileMessageWrapper.MobileMessageBox;

/**
 * The message list of one native message box. It is the box's delegate and keeps the rows in
 * MobileMessageBoxItems. Reaching the top of the list loads older history, and while unread
 * messages lie above the screen the chat screen's unread button (where the screen has one) offers
 * to go to the first of them. The screen set by setFakeActivity reports its start, stop, back and
 * destroy here.
 */
public class MobileMessageBoxView extends FrameLayout {
	private static final int HISTORY_PAGE_COUNT = 20;
	/**
	 * MobileMessageBoxItems.onDidGoToHistoryMessage takes the same count.
	 */
	private static final int GOTO_HISTORY_COUNT = 50;
	/**
	 * Gives the list time to lay out its rows, which the unread checks read.
	 */
	private static final long UNREAD_DELAY = 300;

	private ListView mListView;
	private MessageBoxAdapter mAdapter;
	private MobileMessageBoxItems mItems;
	private MobileMessageBox mMessageBox;
	private MessageBoxDelegate mDelegate = new MessageBoxDelegate();
	private TeampelFakeActivity mFakeActivity;
	private FakeActivityEventHandler mEventHandler = new FakeActivityEventHandler();

	private boolean mLoadingBefore = false;
	private boolean mBeforeAllLoaded = false;
	private boolean mLoadingUnread = false;
	/**
	 * The box has no call that loads later history, so nothing sets these to start a load yet.
	 */
	private boolean mLoadingAfter = false;
	private boolean mAfterAllLoaded = false;
	private long mHistoryBeforeID = -1;
	private int mHistoryCount = 0;

	private View mUnreadMessageBtn;

	private Runnable mShowUnreadBtnRunnable = new Runnable() {
		@Override
		public void run() {
			showUnreadMessageBtn();
		}
	};

	private Runnable mLoadUnreadRunnable = new Runnable() {
		@Override
		public void run() {
			loadHistoryUnread();
		}
	};

	private Runnable mSizeChangedScrollRunnable;

	public MobileMessageBoxView(Context context) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LayoutInflater.from(context).inflate(R.layout.messagebox_list, this, true);
		mListView = (ListView) findViewById(R.id.message_list);
		// The items look up the list in their constructor, and the adapter counts the items, so
		// the list comes first and the adapter last.
		mItems = new MobileMessageBoxItems(this);
		mAdapter = new MessageBoxAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new MessageListScrollListener());
	}

	/**
	 * Shows the box's messages, or with a goto message, the history around that message. The goto
	 * message is handed to the box here and not kept. The view holds a reference to the box until
	 * its screen is destroyed.
	 */
	public void setMessageBox(long messageBoxNativeID, long gotoMessageNativeID) {
		mMessageBox = new MobileMessageBox(messageBoxNativeID);
		mMessageBox.addRef();
		mMessageBox.setDelegate(mDelegate);

		if (0 != gotoMessageNativeID) {
			// Older history is not loaded until the list has landed on the message.
			mLoadingBefore = true;
			if (mMessageBox.goToHistoryMessage(gotoMessageNativeID, GOTO_HISTORY_COUNT)) {
				return;
			}
			mLoadingBefore = false;
		}

		mItems.onMessagesAdded(true, true);
		delayShowUnreadMessageBtn();
	}

	public MobileMessageBox getMessageBox() {
		return mMessageBox;
	}

	public ListView getListView() {
		return mListView;
	}

	public void setFakeActivity(TeampelFakeActivity fakeActivity) {
		if (mFakeActivity != null) {
			mFakeActivity.unRegisterEventHandler(mEventHandler);
		}
		mFakeActivity = fakeActivity;
		mUnreadMessageBtn = null;
		if (mFakeActivity != null) {
			mFakeActivity.registerEventHandler(mEventHandler);
		}
	}

	public TeampelFakeActivity getFakeActivity() {
		return mFakeActivity;
	}

	/**
	 * Unless forced, the list moves only when its last row is already in sight.
	 */
	public void scrollMessageToBottom(boolean bForced) {
		if (bForced || isLastItemVisible()) {
			mListView.post(new Runnable() {
				@Override
				public void run() {
					int count = mItems.getCount();
					if (count > 0) {
						mListView.setSelection(count - 1);
					}
				}
			});
		}
	}

	public void setLoadingBefore(boolean loading) {
		mLoadingBefore = loading;
	}

	public void setBeforeAllLoaded() {
		mBeforeAllLoaded = true;
	}

	public void setLoadingAfter(boolean loading) {
		mLoadingAfter = loading;
	}

	public void setAfterAllLoaded() {
		mAfterAllLoaded = true;
	}

	public void setLoadingUnread(boolean loading) {
		mLoadingUnread = loading;
	}

	public boolean isLoadingUnread() {
		return mLoadingUnread;
	}

	public void delayLoadHistoryUnread() {
		removeCallbacks(mLoadUnreadRunnable);
		postDelayed(mLoadUnreadRunnable, UNREAD_DELAY);
	}

	public void delayShowUnreadMessageBtn() {
		removeCallbacks(mShowUnreadBtnRunnable);
		postDelayed(mShowUnreadBtnRunnable, UNREAD_DELAY);
	}

	public void hideUnreadMessageBtn() {
		removeCallbacks(mShowUnreadBtnRunnable);
		final View btn = getUnreadMessageBtn();
		if (btn != null && btn.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.unread_msg_btn_hide);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					btn.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			btn.startAnimation(anim);
		}
	}

	public boolean hasPendingSizeChangedScroll() {
		return mSizeChangedScrollRunnable != null;
	}

	public void cancelSizeChangedScroll() {
		if (mSizeChangedScrollRunnable != null) {
			removeCallbacks(mSizeChangedScrollRunnable);
			mSizeChangedScrollRunnable = null;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// When the list gets shorter (the keyboard opens), a last row that was in sight is kept in
		// sight.
		if (h < oldh && mItems.getCount() > 0 && isLastItemVisible()) {
			cancelSizeChangedScroll();
			mSizeChangedScrollRunnable = new Runnable() {
				@Override
				public void run() {
					mSizeChangedScrollRunnable = null;
					int count = mItems.getCount();
					if (count > 0) {
						mListView.setSelection(count - 1);
					}
				}
			};
			post(mSizeChangedScrollRunnable);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		mItems.onWindowFocusChanged(hasWindowFocus);
	}

	private boolean isLastItemVisible() {
		int count = mItems.getCount();
		return 0 == count || mListView.getLastVisiblePosition() >= count - 1;
	}

	/**
	 * The unread checks of the items read the rows on screen, which are known only once the list
	 * shows rows for the current items.
	 */
	private boolean hasVisibleRows() {
		int count = mItems.getCount();
		return count > 0 && mListView.getChildCount() > 0
				&& mListView.getFirstVisiblePosition() >= 0
				&& mListView.getLastVisiblePosition() < count;
	}

	/**
	 * The request is remembered, so that onHistoryLoaded can tell the items what was loaded.
	 */
	private boolean loadHistory() {
		if (null == mMessageBox || 0 == mItems.getCount()) {
			return false;
		}
		mHistoryBeforeID = mItems.getItem(0).getMobileMessage().getMessageID();
		mHistoryCount = HISTORY_PAGE_COUNT;
		return mMessageBox.loadHistory(mHistoryBeforeID, mHistoryCount);
	}

	/**
	 * A load the box refuses to start is taken to mean that there is nothing older.
	 */
	private void loadHistoryBefore() {
		if (mLoadingBefore || mLoadingUnread || mBeforeAllLoaded) {
			return;
		}
		mLoadingBefore = true;
		if (!loadHistory()) {
			mLoadingBefore = false;
			mBeforeAllLoaded = true;
		}
	}

	/**
	 * One page of older history on the way to the first unread message. The items ask for the
	 * next page until that message is loaded, or the beginning is reached.
	 */
	private void loadHistoryUnread() {
		if (mLoadingUnread) {
			return;
		}
		if (mLoadingBefore) {
			delayLoadHistoryUnread();
			return;
		}
		if (mBeforeAllLoaded) {
			hideUnreadMessageBtn();
			return;
		}
		mLoadingUnread = true;
		if (!loadHistory()) {
			mLoadingUnread = false;
			Toast.makeText(getContext(), R.string.chat_messagebox_unread_msg_load_failed, Toast.LENGTH_LONG).show();
		}
	}

	private View getUnreadMessageBtn() {
		if (null == mUnreadMessageBtn && null != mFakeActivity) {
			mUnreadMessageBtn = mFakeActivity.findViewById(R.id.chatMessageUnreadBtn);
			if (null != mUnreadMessageBtn) {
				mUnreadMessageBtn.setOnClickListener(new OnOneClickListener() {
					@Override
					public void onOneClick(View v) {
						onClickUnreadMessageBtn();
					}
				});
			}
		}
		return mUnreadMessageBtn;
	}

	private void showUnreadMessageBtn() {
		View btn = getUnreadMessageBtn();
		if (null == btn || null == mMessageBox) {
			return;
		}
		int unreadCount = mMessageBox.getUnreadMessageCount();
		if (unreadCount <= 0 || !hasVisibleRows() || mItems.isAllUnreadMsgsAppeared()) {
			hideUnreadMessageBtn();
			return;
		}
		TextView text = (TextView) btn.findViewById(R.id.chat_msg_unread_btn_text);
		text.setText(getResources().getString(R.string.chat_messagebox_unread_msg_count_format, unreadCount));
		if (btn.getVisibility() != View.VISIBLE) {
			btn.setVisibility(View.VISIBLE);
			btn.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.unread_msg_btn_show));
		}
	}

	private void onClickUnreadMessageBtn() {
		if (mItems.isAllUnreadMsgsLoaded()) {
			mItems.scrollToFirstUnreadMessage();
			hideUnreadMessageBtn();
		} else {
			loadHistoryUnread();
		}
	}

	/**
	 * Drops the rows and their native references and leaves the box.
	 */
	private void destroy() {
		removeCallbacks(mShowUnreadBtnRunnable);
		removeCallbacks(mLoadUnreadRunnable);
		cancelSizeChangedScroll();

		mItems.onFakeActivityDestroy();
		mItems.clearItems();
		mAdapter.notifyDataSetChanged();

		if (mMessageBox != null) {
			mMessageBox.setDelegate(null);
			mMessageBox.release();
		}
		if (mFakeActivity != null) {
			mFakeActivity.unRegisterEventHandler(mEventHandler);
		}
	}

	private class MessageBoxAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItems.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mItems.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return MobileMessageBoxItems.MessageBoxItemNumTypes;
		}

		@Override
		public int getItemViewType(int position) {
			return mItems.getItem(position).getItemType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mItems.getItem(position).getItemView(position, convertView, parent);
		}
	}

	private class MessageListScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (0 == visibleItemCount || 0 == totalItemCount || null == mMessageBox) {
				return;
			}
			if (0 == firstVisibleItem) {
				loadHistoryBefore();
			}
			if (mUnreadMessageBtn != null && mUnreadMessageBtn.getVisibility() == View.VISIBLE
					&& hasVisibleRows() && mItems.isAllUnreadMsgsAppeared()) {
				hideUnreadMessageBtn();
			}
		}
	}

	private class MessageBoxDelegate implements MobileMessageWrapper.IMobileMessageBoxDelegate {
		@Override
		public void onMessagesAdded(long messageBoxNativeID, boolean scrollToBottom, boolean reset) {
			if (reset) {
				mBeforeAllLoaded = false;
			}
			mItems.onMessagesAdded(scrollToBottom, reset);
		}

		@Override
		public void onLoadHistory(long messageBoxNativeID) {
			Utility.OutputDebug("MobileMessageBoxView", "loading history before " + mHistoryBeforeID);
		}

		/**
		 * A load this view did not ask for is shown without keeping the list's place.
		 */
		@Override
		public void onHistoryLoaded(long messageBoxNativeID) {
			if (mLoadingUnread) {
				mItems.onHistoryLoadedUnread(mHistoryBeforeID, mHistoryCount);
			} else if (mLoadingBefore) {
				mItems.onHistoryLoadedBefore(mHistoryBeforeID, mHistoryCount, 0);
			} else {
				mItems.onHistoryLoaded(-1, mHistoryCount);
			}
		}

		@Override
		public void onDownloadImage(long messageBoxNativeID, long segmentNativeID) {
			mItems.onDownloadImage(messageBoxNativeID, segmentNativeID);
		}

		@Override
		public void onDownloadImageResult(long messageBoxNativeID, long segmentNativeID) {
			mItems.onDownloadImageResult(messageBoxNativeID, segmentNativeID);
		}

		@Override
		public void onSendImage(long messageBoxNativeID, long segmentNativeID) {
			mItems.onSendImage(messageBoxNativeID, segmentNativeID);
		}

		@Override
		public void onSendImageResult(long messageBoxNativeID, long segmentNativeID, int result) {
			mItems.onSendImageResult(messageBoxNativeID, segmentNativeID, result);
		}

		@Override
		public void onMessageStateChanged(long messageBoxNativeID, long messageNativeID) {
			mItems.onMessageStateChanged(messageBoxNativeID, messageNativeID);
		}

		@Override
		public void onMessageStateExtraChanged(long messageBoxNativeID, long messageNativeID) {
			mItems.onMessageStateExtraChanged(messageBoxNativeID, messageNativeID);
		}

		@Override
		public void onGoToHistoryMessage(long messageBoxNativeID, long messageNativeID) {
			mItems.onGoToHistoryMessage(messageBoxNativeID, messageNativeID);
		}

		@Override
		public void onDidGoToHistoryMessage(long messageBoxNativeID, long messageNativeID) {
			mItems.onDidGoToHistoryMessage(messageBoxNativeID, messageNativeID);
		}
	}

	private class FakeActivityEventHandler extends ZFakeActivity.FakeActivityEventHandlerBase {
		@Override
		public void onFakeActivityStart(ZFakeActivity fakeActivity) {
			mItems.onFakeActivityStart();
		}

		@Override
		public void onFakeActivityStop(ZFakeActivity fakeActivity) {
			mItems.onFakeActivityStop();
		}

		@Override
		public void onFakeActivityDestroy(ZFakeActivity fakeActivity) {
			destroy();
		}

		/**
		 * Back first closes an open image viewer.
		 */
		@Override
		public boolean onFakeActivityBackPressed(ZFakeActivity fakeActivity) {
			return mItems.hideImagesViewer(true);
		}
	}
}
