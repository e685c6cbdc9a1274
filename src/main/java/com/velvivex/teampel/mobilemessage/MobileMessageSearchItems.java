/*
 * Holds the result list for a message box search. filter sends the current key to the box, which
 * answers through onHistorySearchBegan and onHistorySearchEnd. The first callback empties the list
 * and the second fills it with one item per returned message id. Each item holds a native message
 * reference and, once its row is first built, a listener on the sender's user data that refreshes
 * the icon and name; release undoes both. The activity link and search delegate exist only between
 * onSearchActivityCreate and onSearchActivityDestroy, and onItemClick and updateTime depend on
 * that link.
 */
package com.velvivex.teampel.mobilemessage;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velvivex.teampel.JavaNativeWrapper;
import com.velvivex.teampel.R;
import com.velvivex.teampel.imageview.TeampelImageView;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.user.TeampelUser;
import com.velvivex.teampel.user.TeampelUserList;
import com.velvivex.teampel.utility.TeampelUtility;

public class MobileMessageSearchItems extends TeampelUtility.TeampelListItemsBase<MobileMessageSearchItems.MobileMessageSearchItem> implements
		MobileMessageWrapper.IMobileMessageBoxSearchDelegate
{
	private MobileMessageWrapper.MobileMessageBox mMessageBox;
	/**
	 * Set in onSearchActivityCreate and cleared in onSearchActivityDestroy.
	 */
	private MobileMessageSearchActivity mSearchActivity;

	public MobileMessageSearchItems(MobileMessageWrapper.MobileMessageBox messageBox)
	{
		mMessageBox = messageBox;
	}
	public MobileMessageWrapper.MobileMessageBox getmMessageBox()
	{
		return mMessageBox;
	}
	public void onSearchActivityCreate(MobileMessageSearchActivity activity)
	{
		super.onSearchActivityCreate(activity);
		mSearchActivity = activity;
		mMessageBox.setSearchDelegate(this);
	}
	public void onSearchActivityDestroy(MobileMessageSearchActivity activity)
	{
		// Clearing the delegate first stops search callbacks from the box from reaching this list
		// during and after the base teardown.
		mMessageBox.setSearchDelegate(null);
		super.onSearchActivityDestroy(activity);
		mSearchActivity = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		mSearchActivity.goToMessage(mFilteredItems.get(position).getMessage());
	}

	@Override
	public void onHistorySearchBegan(long nativeMessageBox)
	{
		clearFilteredItems();
		mFilteredAdapter.notifyDataSetChanged();
	}

	@Override
	public void onHistorySearchEnd(long nativeMessageBox)
	{
		// Results are appended to the list that onHistorySearchBegan emptied. A null or empty
		// result leaves it empty and skips the notify.
		long messages[] = mMessageBox.getSearchResult();
		if (messages != null && messages.length != 0)
		{
			for (int i = 0; i < messages.length; i++)
			{
				MobileMessageSearchItem item = new MobileMessageSearchItem(messages[i]);
				mFilteredItems.add(item);
			}
			mFilteredAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void filter()
	{
		// The search is sent for every key, including an empty one. An empty key also clears any
		// old results here directly, and only when there are some.
		mMessageBox.searchHistory(mFilterKey);
		if (TextUtils.isEmpty(mFilterKey) && !mFilteredItems.isEmpty())
		{
			clearFilteredItems();
			mFilteredAdapter.notifyDataSetChanged();
		}
	}

	public static class ViewHolder
	{
		public TextView mContent;
		public TextView mName;
		public TextView mTime;
		public TeampelImageView mHeadIcon;
	}

	public class MobileMessageSearchItem extends TeampelUtility.TeampelListItem
	{
		private MobileMessageWrapper.MobileMessage mMessage;
		private ViewHolder mViewHolder;
		private UserEventNotify mUserEventNotify;

		private class UserEventNotify extends JniCppCallback implements TeampelUserList.TeampelUserDataChangeNotify
		{
			/**
			 * notify is a bit mask, and the two checks are independent, so one notification can
			 * refresh both the icon and the name.
			 */
			@Override
			public void onUserDataNotify(long notify, int uid)
			{
				// icon-related change bits
				if ((0xc0L & notify) != 0L)
				{
					updateHeadIcon();
				}
				// name-related change bits
				if ((0x80003L & notify) != 0L)
				{
					updateName();
				}
			}
		}

		public MobileMessageSearchItem(long message)
		{
			mMessage = new MobileMessageWrapper.MobileMessage(message);
			// Given back in release().
			mMessage.addRef();
		}
		public MobileMessageWrapper.MobileMessage getMessage()
		{
			return mMessage;
		}
		@Override
		public long getItemId()
		{
			return mMessage.getMessageID();
		}

		@Override
		public void release()
		{
			// The listener exists only after createItemView has run. It is unregistered from the
			// sender before being destroyed.
			if (mUserEventNotify != null)
			{
				TeampelUserList.unregisterUserDataChangeNotify(mMessage.getFromUser(), mUserEventNotify);
				mUserEventNotify.destroy();
				mUserEventNotify = null;
			}
			// Nulling the fields makes a second release call do nothing.
			if (mMessage != null)
			{
				mMessage.release();
				mMessage = null;
			}
		}

		@Override
		public void onRecycle()
		{
			super.onRecycle();
			// Without a holder the update methods do nothing, so late user notifications no longer
			// write into a row view that may now show another item.
			mViewHolder = null;
		}

		@Override
		protected View createItemView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = getLayoutInflater(parent).inflate(R.layout.message_search_item, null);
				mViewHolder = new ViewHolder();
				mViewHolder.mHeadIcon = (TeampelImageView) convertView.findViewById(R.id.message_headicon);
				mViewHolder.mName = (TextView) convertView.findViewById(R.id.message_name);
				mViewHolder.mContent = (TextView) convertView.findViewById(R.id.message_content);
				mViewHolder.mTime = (TextView) convertView.findViewById(R.id.message_time);
				convertView.setTag(mViewHolder);
			}
			else
			{
				// Reused row: take the holder stored as the tag when the row was inflated; this
				// item now writes into it.
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			updateHeadIcon();
			updateName();
			updateContent();
			updateTime();

			// Registered once per item, not on every bind; later rebinds reuse the same listener.
			if (mUserEventNotify == null)
			{
				mUserEventNotify = new UserEventNotify();
				TeampelUserList.registerUserDataChangeNotify(mMessage.getFromUser(), mUserEventNotify);
			}
			return convertView;
		}

		public void updateName()
		{
			if (mViewHolder != null)
			{
				TeampelUser sender = new TeampelUser(mMessage.getFromUser());
				mViewHolder.mName.setText(sender.getShowName());
			}
		}

		public void updateContent()
		{
			if (mViewHolder != null)
			{
				mViewHolder.mContent.setText(mMessage.getTranslatedText());
			}
		}

		public void updateTime()
		{
			if (mViewHolder != null)
			{
				long messageTime = mMessage.getMessageTime();
				String format;
				// The format is picked by age: today, yesterday, this year, or older. The chosen
				// string resource is the format passed to NativeFormatTime.
				if (MobileMessageWrapper.isToday(messageTime))
				{
					format = mSearchActivity.getResources().getString(R.string.sessionlist_timeformat);
				}
				else if (MobileMessageWrapper.isYesterday(messageTime))
				{
					format = mSearchActivity.getResources().getString(R.string.sessionlist_yesterday);
				}
				else if (MobileMessageWrapper.isThisYear(messageTime))
				{
					format = mSearchActivity.getResources().getString(R.string.sessionlist_dateformat);
				}
				else
				{
					format = mSearchActivity.getResources().getString(R.string.sessionlist_longdate);
				}
				mViewHolder.mTime.setText(JavaNativeWrapper.NativeFormatTime(messageTime, format));
			}
		}

		public void updateHeadIcon()
		{
			if (mViewHolder != null)
			{
				TeampelUser sender = new TeampelUser(mMessage.getFromUser());
				String iconPath = sender.getUserIconFile();
				// With no icon file the contact drawable is shown; otherwise GIF icons go through
				// setGifFile and all others are loaded as bitmaps.
				if (iconPath == null)
				{
					mViewHolder.mHeadIcon.setImageResource(R.drawable.contact);
				}
				else
				{
					if (sender.isUserIconGif())
					{
						mViewHolder.mHeadIcon.setGifFile(iconPath);
					}
					else
					{
						mViewHolder.mHeadIcon.setBitmapFile(iconPath);
					}
				}
				// Offline senders are drawn gray.
				mViewHolder.mHeadIcon.setGray(!sender.isOnline());
			}
		}
	}

}
