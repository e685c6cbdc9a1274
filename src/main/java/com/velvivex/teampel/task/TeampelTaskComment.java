package com.velvivex.teampel.task;

/**
 * One comment on a task, as the core gives it: its ID, the peer ID of its writer, its time in
 * seconds and its text.
 */
public class TeampelTaskComment
{
	private int m_commentID;
	private int m_creator;
	private long m_stamp;
	private String m_comment;

	public TeampelTaskComment(int commentID, int creator, long stamp, String comment)
	{
		m_commentID = commentID;
		m_creator = creator;
		m_stamp = stamp;
		m_comment = comment;
	}

	public int getCommentID()
	{
		return m_commentID;
	}

	public int getCreator()
	{
		return m_creator;
	}

	public long getStamp()
	{
		return m_stamp;
	}

	public String getComment()
	{
		return m_comment;
	}
}
