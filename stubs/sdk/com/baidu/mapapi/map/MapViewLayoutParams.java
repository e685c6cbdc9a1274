// Stand-in for the Baidu map SDK's layout parameters of a view laid over the map. The stand-in
// map view reads the size and the alignment; the anchor point is kept.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.ViewGroup;

public class MapViewLayoutParams extends ViewGroup.LayoutParams
{
	public enum ELayoutMode
	{
		absoluteMode
	}

	final ELayoutMode mLayoutMode;
	final Point mPoint;
	final int mAlignX;
	final int mAlignY;

	MapViewLayoutParams(Builder builder)
	{
		super(builder.mWidth, builder.mHeight);
		mLayoutMode = builder.mLayoutMode;
		mPoint = builder.mPoint;
		mAlignX = builder.mAlignX;
		mAlignY = builder.mAlignY;
	}

	public static class Builder
	{
		private ELayoutMode mLayoutMode = ELayoutMode.absoluteMode;
		private int mWidth = WRAP_CONTENT;
		private int mHeight = WRAP_CONTENT;
		private Point mPoint;
		private int mAlignX;
		private int mAlignY;

		public Builder layoutMode(ELayoutMode mode)
		{
			mLayoutMode = mode;
			return this;
		}

		public Builder width(int width)
		{
			mWidth = width;
			return this;
		}

		public Builder height(int height)
		{
			mHeight = height;
			return this;
		}

		public Builder point(Point point)
		{
			mPoint = point;
			return this;
		}

		/** The callers pass 1 for centred across and 16 for along the bottom. */
		public Builder align(int alignX, int alignY)
		{
			mAlignX = alignX;
			mAlignY = alignY;
			return this;
		}

		public MapViewLayoutParams build()
		{
			return new MapViewLayoutParams(this);
		}
	}
}
