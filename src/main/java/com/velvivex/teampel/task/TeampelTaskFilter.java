/*
 * Holds one entry of the task list's filter set: either a saved filter (string ID, category,
 * filter type) or a colored tag (numeric tag ID and RGB). Which one it is depends on the
 * constructor that builds it and is recorded in istag. updateName overwrites the name with a
 * localized string for the four built-in tags and for recognised filter types; custom tags and
 * other types keep their given name. The static getTagName gives the display name for a tag ID
 * without needing an instance, and the cell view reads the RGB values to color its tag chips.
 */
package com.velvivex.teampel.task;

import android.content.Context;

import com.velvivex.teampel.R;

public class TeampelTaskFilter 
{
	/**
	 * Decides which of the field groups below is meaningful and which branch updateName takes.
	 */
	private boolean istag;
	/**
	 * Tag ID for tags and 0 for filters. getTagID and getFilterTID both read this same field, and
	 * setTagID and SetFilterTID both write it.
	 */
	private int tid;
	/**
	 * Null for tags.
	 */
	private String fid;	
	private String name;
	private int category;
	private int filterType;
	
	/**
	 * Neither constructor sets it, so it stays 0 until setCounter is called.
	 */
	private int counter;
	
	/**
	 * Color components passed to the cell view's tag chips; 0 for filters.
	 */
	private int tagR;
	private int tagG;
	private int tagB;
	
	/**
	 * Builds a filter entry: istag false, tag ID 0 and a black color.
	 */
	public TeampelTaskFilter(
		String fid,
		String name,
		int category, 
		int filterType) 
	{
		this.fid =fid; 
		this.name = name; 
		this.category = category;
		this.filterType = filterType;
		this.istag = false;
		this.tid = 0;
		setTagR(0);
		setTagG(0);
		setTagB(0);
	}
	
	/**
	 * Builds a tag entry with no filter ID, category 0 and filter type 0.
	 */
	public TeampelTaskFilter(
		int tagID,
		String name,
		int r, int g, int b) 
	{
		this.fid = null; 
		this.name = name; 
		this.category = 0;
		this.filterType = 0;
		this.istag = true;
		this.tid = tagID;
		setTagR(r);
		setTagG(g);
		setTagB(b);
	}	
	
	
	/**
	 * IDs 1 to 4 map to fixed localized names. Any other ID takes the name of the bridge's tag
	 * entry, or stays "" when the bridge has none.
	 */
	public static String getTagName(Context context, int tagID) {
	 	String tagname = "";

	 	if(tagID == 1) {
	 		tagname = context.getResources().getString(R.string.task_tag_tagname_fav);
	 	}
	 	else if(tagID == 2) {
	 		tagname = context.getResources().getString(R.string.task_tag_tagname_blue);
	 	}
	 	else if(tagID == 3) {
	 		tagname = context.getResources().getString(R.string.task_tag_tagname_orange);
	 	}
	 	else if(tagID == 4) {
	 		tagname = context.getResources().getString(R.string.task_tag_tagname_green);
	 	}
	 	else {
			TeampelTaskFilter t = TeampelTaskBridge.GetTagByID(tagID);
			if( t!=null )
				tagname = t.getName();
		}
	
		return tagname;
	 }



	/**
	 * Rewrites name from the context's resources. A tag whose ID is not one of the four built-in
	 * constants keeps its current name, which is how custom tags keep the name they were created
	 * with.
	 */
	public void updateName(Context context) {
		if( isTag() ) {
			if( tid == TeampelTask.FAV_TAG_TAGID ) {
				name = context.getResources().getString(R.string.task_tag_tagname_fav);
			}
			else if( tid == TeampelTask.BLUE_TAG_TAGID ) {
				name = context.getResources().getString(R.string.task_tag_tagname_blue);
			}
			else if( tid == TeampelTask.ORANGE_TAG_TAGID ) {
				name = context.getResources().getString(R.string.task_tag_tagname_orange);
			}
			else if( tid == TeampelTask.GREEN_TAG_TAGID ) {
				name = context.getResources().getString(R.string.task_tag_tagname_green);
			}
		}
		else {
			// A filter type that matches no case keeps its current name.
			switch(getFilterType()) {
			case TeampelTask.FILTER_TYPE_MINE:		//	担当者が自分
				name = context.getResources().getString(R.string.task_filter_mine);
				break;
			case TeampelTask.FILTER_TYPE_MINE_COMPLETED:		//	担当者が自分で、完了
				name = context.getResources().getString(R.string.task_filter_mine_completed);
				break;
			case TeampelTask.FILTER_TYPE_MINE_NOTCOMPLETE:		//	担当者が自分で、未完了
				name = context.getResources().getString(R.string.task_filter_mine_not_completed);
				break;
			case TeampelTask.FILTER_TYPE_ALL:	//	全タスク
				name = context.getResources().getString(R.string.task_filter_all);
				break;
			case TeampelTask.FILTER_TYPE_ALL_COMPLETED:	//	全タスク完了
				name = context.getResources().getString(R.string.task_filter_all_completed);
				break;
			case TeampelTask.FILTER_TYPE_ALL_NOT_COMPLETED:	//	全タスク未完了
				name = context.getResources().getString(R.string.task_filter_all_not_completed);
				break;
			case TeampelTask.FILTER_TYPE_END_UNTIL_TODAY:	//	本日検索
				name = context.getResources().getString(R.string.task_filter_end_until_today);
				break;
			case TeampelTask.FILTER_TYPE_END_UNTIL_THISWEEK:	//	今週検索
				name = context.getResources().getString(R.string.task_filter_end_until_thisweek);
				break;
			case TeampelTask.FILTER_TYPE_START_FROM_TODAY:	//	未来今日検索
				name = context.getResources().getString(R.string.task_filter_start_from_today);
				break;
			case TeampelTask.FILTER_TYPE_START_FROM_THISWEEK:	//	未来今週検索
				name = context.getResources().getString(R.string.task_filter_start_from_thisweek);
				break;
			case TeampelTask.FILTER_TYPE_TODAY_AND_WORKING:	//	今日・未完了
				name = context.getResources().getString(R.string.task_filter_today_and_working);
				break;
			case TeampelTask.FILTER_TYPE_EXPIRE_AND_NOT_COMPLETE:	//	期限切れ且つ未完了
				name = context.getResources().getString(R.string.task_filter_expire_and_notcompleted);
				break;
			case TeampelTask.FILTER_TYPE_EXECUTER_NOSET:	//	担当未定
				name = context.getResources().getString(R.string.task_filter_executer_notset);
				break;
			case TeampelTask.FILTER_ALL_FOLDER_MODE:	//	全タスク(フォルダモード)
				name = context.getResources().getString(R.string.task_filter_all_foldermode);
				break;
			}
		}
	}

	
	public boolean isTag() {
		return istag;
	}


	public int getTagID() {
		return tid;
	}


	public void setTagID(int i) {
		tid = i;
	}
	
	public String getFilterID() {
		return fid;
	}
	public void setFilterID(String id) {
		fid = id ;
	}

	public int getFilterTID() {
		return tid;
	}
	public void SetFilterTID(int id) {
		tid = id;
	}

	public String getName() {
		return name;
	}
	public void setName(String nm) {
		name = nm;
	}
	
	public int getCategory() {
		return category;
	}
	public void setCategory(int cate) {
		category = cate;
	}

	public int getFilterType() {
		return filterType;
	}
	public void setFilterType(int type) {
		filterType = type;
	}

	public int getCounter() {
		return counter;
	}
	public void setCounter(int counter) {
		this.counter = counter;
	}

	public int getTagR() {
		return tagR;
	}

	public void setTagR(int tagR) {
		this.tagR = tagR;
	}

	public int getTagG() {
		return tagG;
	}

	public void setTagG(int tagG) {
		this.tagG = tagG;
	}

	public int getTagB() {
		return tagB;
	}

	public void setTagB(int tagB) {
		this.tagB = tagB;
	}

}
