/*
 * Overlays a TeampelProgressView centred in a FrameLayout with a percentage TextView along the
 * bottom edge. setProgressPercent always updates the text but redraws the arc only when asked.
 */
package com.velvivex.teampel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TeampelProgressViewEx extends FrameLayout{

	private TeampelProgressView mProgressView;
	private TextView mPercentView;
	public TeampelProgressViewEx(Context context) {
		super(context);
		init();
	}
	
	public TeampelProgressViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TeampelProgressViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		mProgressView = new TeampelProgressView(getContext());
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity= Gravity.CENTER;
		addView(mProgressView,lp);
		
		mPercentView = new TextView(getContext());
		mPercentView.setTextAppearance(getContext(), R.style.teampel_progress_percent_TextAppearance);
		
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// The bottom margin comes from a dimension resource so the label's position follows
		// density.
		lp.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.teampel_progress_percent_bottom_margin);
		addView(mPercentView, lp);
		
		// The first call skips invalidate because the view has not been drawn yet.
		setProgressPercent(0, false);
	}

	public void setProgressPercent(int percent, boolean updateProgressView){
		mProgressView.setProgressPercent(percent);
		// With false the new value is stored but the arc keeps its old drawing until something
		// else redraws the view.
		if (updateProgressView) mProgressView.invalidate();
		
		// The text is not clamped: 150 shows "150%" while the arc stops at a full circle.
		String text = percent + "%";
		mPercentView.setText(text);		
	}
}
