/*
 * Each constructor makes the view clickable. Each change of drawable state invalidates it, so the
 * dark layer drawn while pressed comes and goes with the press.
 */
package com.velvivex.teampel.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * A TeampelImageView that takes clicks and is shaded while it is pressed.
 */
public class ClickableTeampelImageView extends TeampelImageView {
	/**
	 * ARGB: black at alpha 0x40, about a quarter.
	 */
	private static final int PRESSED_SHADE = 0x40000000;

	public ClickableTeampelImageView(Context context) {
		super(context);
		setClickable(true);
	}

	public ClickableTeampelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public ClickableTeampelImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Without this, a press would not redraw and no shade would show.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isPressed()) {
			canvas.drawColor(PRESSED_SHADE);
		}
	}
}
