/*
 * A View that draws one Drawable (a bitmap, a GIF or a GUI image), scaled into the view by a
 * Matrix that setRectToRect builds from the drawable's intrinsic size and the view size. Every
 * setter goes through updateDrawable, which releases the previous drawable by type and installs
 * the new one. For a GifDrawable it also registers the view with the shared ImageViewTimer, whose
 * onTimer callback advances frames on the timer thread and posts invalidations. Bitmaps acquired
 * from ImageCache are released on replacement or recycle while mAutoRecycleBitmap is set. recycle
 * runs when the view leaves its window.
 */
package com.velvivex.teampel.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velvivex.teampel.R;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.user.TeampelUser;

public class TeampelImageView extends View implements ImageViewTimer.IOnTimer {
    protected Drawable      mDrawable = null;
    protected Matrix        mMatrix   = new Matrix();
    protected Matrix.ScaleToFit mFitMode = Matrix.ScaleToFit.FILL;
    protected ColorFilter   mColorFilter = null;
    /**
     * Source rectangle: the drawable's intrinsic bounds, or empty when there is no drawable.
     */
    protected RectF         mTempSrc = new RectF();
    /**
     * Destination rectangle: the view's bounds, set in onSizeChanged; configureBounds maps the
     * source rectangle onto this one.
     */
    protected RectF         mTempDst = new RectF();
    /**
     * True when the current BitmapDrawable's bitmap was acquired from ImageCache, so it must be
     * released when replaced or recycled.
     */
    protected boolean       mAutoRecycleBitmap = false;
    
    public TeampelImageView(Context context) {
        super(context);
        initialize();
    }
    
    public TeampelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    
    public TeampelImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refit on resize: with FILL, a 200x100 image in a 100x100 view scales by 0.5 horizontally
        // and 1 vertically.
        mTempDst.set(0, 0, w, h);
        configureBounds();
    }
    
    private void initialize() {
	}
    
    /**
     * Only stores the mode; the matrix changes at the next configureBounds (resize or new
     * drawable), so the current image is not refit here.
     */
    public void setScaleToFit(Matrix.ScaleToFit fitmode){
    	mFitMode = fitmode;
    }
    
    public void recycle() {
        if (mDrawable != null) {
            if (mDrawable instanceof GifDrawable) {
                GifDrawable gif = (GifDrawable)mDrawable;
                // The callback is cleared under the same lock that onTimer takes, so a tick
                // already running either finishes first or then fails the callback check and skips
                // the stopped GIF.
                ImageViewTimer.sharedTimer().removeObject(this);
                synchronized (this) {
                    gif.setCallback(null);
                    gif.stop();
                    gif.recylce();
                }
            } else if( mDrawable instanceof GUIDrawable ){
                GUIDrawable gui = (GUIDrawable)mDrawable;
                gui.recylce();
            }else if( mDrawable instanceof BitmapDrawable ){
            	// Releases only a bitmap this view acquired, then clears the flag.
            	if( mAutoRecycleBitmap ){
            		ImageCache.releaseBitmap(((BitmapDrawable)mDrawable).getBitmap());
            		mAutoRecycleBitmap = false;
            	}
            }
            mDrawable.setCallback(null);
            unscheduleDrawable(mDrawable);
        }
        mDrawable = null;
    }
    
    /**
     * Tears down the old drawable exactly as recycle does, then installs d; passing null leaves
     * the view blank.
     */
    private void updateDrawable(Drawable d){
    	if (mDrawable != null) {
            if (mDrawable instanceof GifDrawable) {
                GifDrawable gif = (GifDrawable)mDrawable;
                ImageViewTimer.sharedTimer().removeObject(this);
                synchronized (this) {
                    gif.setCallback(null);
                    gif.stop();
                    gif.recylce();
                }
            } else if( mDrawable instanceof GUIDrawable ){
                GUIDrawable gui = (GUIDrawable)mDrawable;
                gui.recylce();
            }else if( mDrawable instanceof BitmapDrawable ){
            	if( mAutoRecycleBitmap ){
            		ImageCache.releaseBitmap(((BitmapDrawable)mDrawable).getBitmap());
            		mAutoRecycleBitmap = false;
            	}
            }
            mDrawable.setCallback(null);
            unscheduleDrawable(mDrawable);
        }
    	
        mDrawable = d;
        
    	if( d != null ) {
	        mDrawable.setCallback(this);
	        
	        if( d.isStateful() ) {
	            d.setState(getDrawableState());
	        }
	        
	        if( d instanceof GifDrawable ){
	            GifDrawable gif = (GifDrawable)mDrawable;
	            gif.start();
	            // Registers with getDuration() as the minimum interval between onTimer frame
	            // advances.
	            ImageViewTimer.sharedTimer().addObject(this, gif.getDuration());
	        }
	        
	        d.setLevel(0);
	        // Bounds stay at intrinsic size; scaling to the view comes only from mMatrix in
	        // onDraw.
	        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	        
	        mTempSrc.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	        // Reapplying the stored filter keeps a gray setting across image changes.
	        applyColorMod();
	        configureBounds();
    	}else{
    		mTempSrc.setEmpty();
    	}
        
        invalidate();
    }
    
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mDrawable;
    }

    private void configureBounds() {
        if( mDrawable != null ) {
        	mMatrix.setRectToRect(mTempSrc, mTempDst, mFitMode);
        }
    }
    
    public void setImageResource(int id) {
    	Drawable d = null;
    	try{
    		// On failure, the previous drawable stays in place.
    		d = getResources().getDrawable(id);
    	}catch( Exception e ){
    		e.printStackTrace();
    		return;
    	}
    	updateDrawable(d);
    }

    public void setImageBitmap(Bitmap bm){ setImageBitmap(bm, false); }
    
    public void setImageBitmap(Bitmap bm, boolean autoRecycle){
    	// The old flag is used and cleared by updateDrawable when it releases the previous bitmap,
    	// so the new flag is set only after that call.
    	if( autoRecycle ) ImageCache.acquireBitmap(bm);
    	updateDrawable(new BitmapDrawable(getResources(), bm));
    	mAutoRecycleBitmap = autoRecycle;
    }
    
    public void setBitmapFile(String filepath){
    	Bitmap bm = ImageCache.acquireBitmap(filepath);
		updateDrawable(new BitmapDrawable(getResources(), bm));
		// setBitmapFile always acquires its bitmap, so it is always released later.
		mAutoRecycleBitmap = true;
    }
    
    public void setGifFile(String filepath) {
    	updateDrawable(new GifDrawable(filepath));
    }
    
    public void setGUIGif(long nativeGUIImage) {
        updateDrawable(new GifDrawable(nativeGUIImage));
    }
    
    public void setGUIFile(String filepath) {
        updateDrawable(new GUIDrawable(filepath));
    }
    
    public void setGUIImage(long nativeGUIImage) {
        updateDrawable(new GUIDrawable(nativeGUIImage));
    }
    
    public void setGray(boolean gray) {
    	ColorMatrix cm = new ColorMatrix();
    	// Saturation 0 gives grayscale and 1 leaves colors unchanged; a filter is installed in
    	// both cases.
    	cm.setSaturation(gray ? 0F : 1F);
    	
    	ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
    	
    	mColorFilter = cmcf;
    	applyColorMod();
    	invalidate();
    }
    
    private void applyColorMod() {
        if( mDrawable != null && mColorFilter != null){
            // mutate gives this drawable its own state, so the filter does not spread to other
            // drawables that share it.
            mDrawable = mDrawable.mutate();
            mDrawable.setColorFilter(mColorFilter);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( mDrawable == null ) return;
        
        // Save and restore to the prior count so the matrix does not affect later drawing on the
        // canvas.
        int saveCount = canvas.getSaveCount();
        canvas.save();
        
        if( mMatrix != null ) {
            canvas.concat(mMatrix);
        }
        
        mDrawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
    
	@Override
	public void onTimer(long start, long now) {
		synchronized (this) {
			Drawable d = mDrawable;
			// A callback equal to this shows the GIF is still this view's; updateDrawable and
			// recycle clear it under this lock before stopping the GIF.
			if( d instanceof GifDrawable && d.getCallback() == this ){
	            GifDrawable gif = (GifDrawable)d;
	            gif.run();
	            // postInvalidate is used because this runs on the timer thread.
	            postInvalidate();
	        }
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
	    super.setVisibility(visibility);
		if( mDrawable != null )
	        mDrawable.setVisible(visibility == VISIBLE, false);
	}

	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // After detaching, a reattached view shows nothing until a setter is called again.
	    recycle();
	}
	
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
	    super.onInitializeAccessibilityEvent(event);
	    event.setClassName(TeampelImageView.class.getName());
	}
	
	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
	    super.onInitializeAccessibilityNodeInfo(info);
	    info.setClassName(TeampelImageView.class.getName());
	}
	
	public void setUserIcon(TeampelUser user, boolean showstate){
	    String strIconFile = user.getUserIconFile();
	    
	    Utility.OutputDebug("UserIconFile: " + strIconFile);
	    
	    // A user without an icon file gets the contact resource; a GIF icon animates through
	    // setGifFile, and any other file loads as a bitmap.
	    if( strIconFile == null ){
	        setImageResource(R.drawable.contact);
	    }else if( user.isUserIconGif() ){
	        setGifFile( strIconFile );
	    }else{
	        setBitmapFile( strIconFile );
	    }

	    
	    // When showstate is set, offline users are drawn in grayscale and online users in full
	    // color.
	    if(showstate) setGray(!user.isOnline());
	}

}
