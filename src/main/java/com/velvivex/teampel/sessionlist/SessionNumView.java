package com.velvivex.teampel.sessionlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A number, such as a session's unread count, drawn on a badge.
 */
public class SessionNumView extends TextView
{
	public SessionNumView(Context context)
	{
		super(context);
	}
	
	public SessionNumView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Sets the badge drawable; 0 takes the badge away.
	 */
	public void setDrawableID(Context context, int drawableID)
	{
		if (drawableID == 0)
			setBackground(null);
		else
			setBackground(context.getResources().getDrawable(drawableID));
	}
}
