/*
 * Turns team-tree data into list items for the people screens. A TeamListData starts from one
 * node, or from the root node with id 0. buildItems fetches each child node, drops viewer nodes
 * unless viewers are included, wraps each child user id, sorts the users and lists nodes ahead of
 * users. TeamUserListData keeps a filtered, sorted list of users over a fixed id array. Every
 * inner class needs an enclosing instance, so callers create them through sObjBridge, which also
 * holds the selection listener that SearchActivity checks.
 */
package com.velvivex.teampel.people;

import android.text.TextUtils;

import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PeopleBridge
{
	/**
	 * Linear scan that stops at the first match; a null array throws NullPointerException and an
	 * empty one returns false.
	 */
	public static boolean isExist(final int id, final int[] arr)
	{
		for (int i = 0; i < arr.length; ++i) 
    	{
    		final int temp = arr[i];
    		if (temp == id)
    		{
    			return true;
    		}
    	}
    	
		return false;
    }
	
	/**
	 * Shared enclosing instance for the non-static inner classes, as in sObjBridge.new
	 * TeamUserListData(ids); it also owns mListener.
	 */
	public static final PeopleBridge sObjBridge = new PeopleBridge();
	
	//////////////////////// Interface PeopleListListener//////////////////////// 
	public static interface PeopleListListener
	{
		public boolean onUserSelected(TeamListUserItem item);
	}
	
	/**
	 * On a search click this is asked first: returning true consumes the selection, while null or
	 * false falls back to PeopleCell.onClickItem.
	 */
	public PeopleListListener mListener;
	
	////////////////////////Class TeamListBaseItem////////////////////////
	public class TeamListBaseItem
	{
		/**
		 * Each subclass constructor sets mType, users to TLBIType_User and nodes to TLBIType_Node.
		 */
		public static final int TLBIType_User = 0;
		public static final int TLBIType_Node = 1;
		public static final int TLBIType_All = 2;
		
		protected int mType;
		
		public int getType(){ return mType; }
	}
	
	////////////////////////Class TeamListUserItem////////////////////////
	public class TeamListUserItem extends TeamListBaseItem
	{
		private TeampelUser mUser; 
		/**
		 * Position of the user in the source id array before sorting; it differs from the user's
		 * own order id that the comparator reads.
		 */
		private int 		mOrderId;
		
		public TeamListUserItem(TeampelUser user, int orderId)
		{
			mType = TLBIType_User;
			mUser = user;
			mOrderId = orderId;
		}
		
		public TeampelUser getUser()
		{
			return mUser;
		}
		
		public int getOrderId(){ return mOrderId; }
	}
	
	/**
	 * Orders user items either by the users' configured order or by the user's own comparison,
	 * depending on the native sort setting.
	 */
	private class TeamUserListComparator implements Comparator<TeamListUserItem>
	{
		private boolean mIsSortByUserOrder;
		
		public TeamUserListComparator()
		{
			// The setting is read once, when the comparator is built, so every sort makes a new
			// comparator to pick up a changed setting.
			mIsSortByUserOrder = PeopleWrapper.isSortByUserOrder();
		}
		
		public int compare(TeamListUserItem lhs, TeamListUserItem rhs)
		{
			if (mIsSortByUserOrder)
			{
				final int nIndex1 = lhs.getUser().getOrderId();
				final int nIndex2 = rhs.getUser().getOrderId();
				
				// Users whose order id is 0 count as unordered. With ids 3 and 0, lhs gets -1 and
				// sorts first; with 3 and 5, the order comparison decides and compareOther breaks
				// ties; with 0 and 0, control falls through to compareOther.
				if (nIndex1 != 0 && nIndex2 != 0)
				{
					final int nCompResult = lhs.getUser().compareOtherWithSortOrder(rhs.getUser());
					return nCompResult != 0 ? nCompResult : lhs.getUser().compareOther(rhs.getUser());
				}
				if (nIndex1 != 0)
				{
					return -1;
				}
				if (nIndex2 != 0)
				{
					return 1;
				}
			}
			
			return lhs.getUser().compareOther(rhs.getUser());
		}
		
	}
	
	////////////////////////Class TeamListNodeItem////////////////////////
	public class TeamListNodeItem extends TeamListBaseItem
	{
		private PeopleWrapper.TeamNode mNode;
		
		public boolean mIncludeViewer;
		public boolean mIncludeAdmin;
		
		/**
		 * The viewer and admin flags are kept so that child nodes and reCreate ask the native side
		 * with the same options.
		 */
		public TeamListNodeItem(PeopleWrapper.TeamNode node, boolean includeViewer, boolean includeAdmin)
		{
			mType = TLBIType_Node;
			mNode = node;
			mIncludeViewer = includeViewer;
			mIncludeAdmin = includeAdmin;
		}
		
		public int getNodeID(){ return mNode.nodeid; }
		public int[] getChildNodes(){ return mNode.nodes; }
		public int[] getChildUsers(){ return mNode.users; }
		public int[] getAllUsers(){ return mNode.allusers; }
		public String getName(){ return mNode.name;}
		
		public int getUserNumber()
		{
			// A node without an allusers array counts as having 0 users.
			return mNode.allusers != null ? mNode.allusers.length : 0;
		}
		
		public int getOnlineUserNumber()
		{
			int nOnline = 0;
			// Builds a TeampelUser for each id on every call, so the cost grows with the node's
			// total user count.
			for (int i = 0; i < this.getUserNumber(); ++i) 
			{
				final TeampelUser user = new TeampelUser(mNode.allusers[i]);
				if (user.isOnline())
				{
					++nOnline;
				}
			}
			
			return nOnline;
		}
		
		public void reCreate()
		{
			// Replaces the node snapshot with a fresh fetch for the same id and flags; the owning
			// TeamListData's item lists stay stale until buildItems runs again.
			mNode = PeopleWrapper.createNodeById(mNode.nodeid, mIncludeViewer, mIncludeAdmin);
		}
	}
	
	////////////////////////Class TeamListData////////////////////////
	public class TeamListData
	{
		private final TeamListNodeItem mCurrentNode;
		private final boolean mIsRoot;
		/**
		 * mItems is what the list shows, node items first and then user items; the two typed lists
		 * are kept apart so that reSortUserItems can reorder only the users.
		 */
		private final ArrayList<TeamListBaseItem>	mItems = new ArrayList<TeamListBaseItem>();		
		private final ArrayList<TeamListNodeItem>	mNodeItems = new ArrayList<TeamListNodeItem>();
		private final ArrayList<TeamListUserItem>	mUserItems = new ArrayList<TeamListUserItem>();
		
		public TeamListData(TeamListNodeItem node)
		{
			mCurrentNode = node;
			mIsRoot = false;
		}
		
		public TeamListData(boolean includeViewer, boolean includeAdmin)
		{
			// The root view always starts from node id 0.
			mCurrentNode = new TeamListNodeItem(PeopleWrapper.createNodeById(0, includeViewer, includeAdmin), includeViewer, includeAdmin);
			mIsRoot = true;
		}
		
		public TeamListNodeItem getNode()
		{
			return mCurrentNode;
		}
		
		public boolean isRoot()
		{
			return mIsRoot;
		}
		
		public int getCount()
		{
			return mItems.size();
		}
		
		/**
		 * An index outside 0..getCount()-1 throws IndexOutOfBoundsException.
		 */
		public TeamListBaseItem getItem(int index)
		{
			return mItems.get(index);
		}
		
		public int[] getAllUsers()
		{
			return this.mCurrentNode.getAllUsers();
		}
		
		public void reCreateNode()
		{
			this.mCurrentNode.reCreate();
		}
		
		public void buildItems()
		{
			// All three lists are cleared first, so calling this again rebuilds them instead of
			// appending duplicates.
			this.mItems.clear();
			this.mNodeItems.clear();
			this.mUserItems.clear();
			
			// node items
			final int[] nodes = this.mCurrentNode.getChildNodes();
			if (null != nodes)
			{
				for (int i = 0; i < nodes.length; ++i) 
				{
					// node
					final PeopleWrapper.TeamNode node = PeopleWrapper.createNodeById(nodes[i], this.mCurrentNode.mIncludeViewer, this.mCurrentNode.mIncludeAdmin);
					
					// When viewers are excluded, child nodes of type ZTNT_Viewer are skipped
					// entirely.
					if (!this.mCurrentNode.mIncludeViewer)
					{
						if (node.type == PeopleWrapper.ZTNT_Viewer)
						{
							continue;
						}
					}
					
					// item
					final TeamListNodeItem item = new TeamListNodeItem(node, this.mCurrentNode.mIncludeViewer, this.mCurrentNode.mIncludeAdmin);
					
					this.mNodeItems.add(item);
				}
			}
			
			// user items
			final int[] users = this.mCurrentNode.getChildUsers();
			if (null != users)
			{
				for (int i = 0; i < users.length; ++i) 
				{
					// user
					final TeampelUser user = new TeampelUser(users[i]);
					
					// item
					final TeamListUserItem item = new TeamListUserItem(user, i);
					
					this.mUserItems.add(item);
				}
				
				Collections.sort(mUserItems, new TeamUserListComparator());
			}
			
			// Nodes always come before users in the shown order.
			mItems.addAll(mNodeItems);
			mItems.addAll(mUserItems);
			
		}
		
		public void reSortUserItems()
		{	
			// Removing the user items and adding them back keeps the node items in place at the
			// front, with the re-sorted users after them.
			mItems.removeAll(mUserItems);
			
			Collections.sort(mUserItems, new TeamUserListComparator());
			
			mItems.addAll(mUserItems);
		}
	}
	
	public class TeamUserListData
	{
		public final ArrayList<TeamListUserItem>	mUserItems = new ArrayList<TeamListUserItem>();
		
		public final int[] mAllUsers;
		
		public TeamUserListData(final int[] allusers)
		{
			this.mAllUsers = allusers;
			
			// The constructor runs the same filtering path with a null filter.
			this.filterText(null);
		}
		
		public void filterText(final String strFilterText)
		{
			// Clears the list first; a null or empty id array leaves it empty.
			mUserItems.clear();
			if (null == this.mAllUsers)
			{
				return;
			}
			if (0 == this.mAllUsers.length)
			{
				return;
			}
			
			// bAll is true for a null or empty filter string.
			final boolean bAll = null == strFilterText || TextUtils.isEmpty(strFilterText);
			
			if (!bAll)
			{
				// Matches are collected and sorted in a temporary list, then added at once, so
				// mUserItems stays the same list object that adapters hold.
				final ArrayList<TeamListUserItem> tmpArr = new ArrayList<TeamListUserItem>();
				
				for (int i = 0; i < this.mAllUsers.length; ++i) 
				{
					// user
					final TeampelUser user = new TeampelUser(this.mAllUsers[i]);
					
					if (bAll || user.isFilter(strFilterText))
					{
						// item
						final TeamListUserItem item = new TeamListUserItem(user, i);
						tmpArr.add(item);
					}
				}
				
				Collections.sort(tmpArr, new TeamUserListComparator());

				mUserItems.addAll(tmpArr);
			}
			
			
		}
		
	}
}
