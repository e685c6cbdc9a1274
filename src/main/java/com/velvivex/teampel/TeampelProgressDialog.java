/*
 * Shows a modal progress dialog through the activity's managed-dialog mechanism. show registers
 * this object with a ZeonActivity and calls showDialog with mDialogID. It then uses mDlg, which is
 * set only in onCreateDialog here, so showDialog must reach that method before returning. The
 * dialog's content is replaced by the progressdialog layout, title and message are filled in, its
 * width is capped, cancellation is disabled and a static open-dialog counter rises. dismiss lowers
 * the counter, and the dismiss listener unregisters the object and removes the dialog from the
 * activity.
 */
package com.velvivex.teampel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.activity.ZeonActivity;

import java.lang.ref.WeakReference;

public class TeampelProgressDialog implements ITeampelDialog {
	/**
	 * A nonzero resource id takes precedence over mMsgStr when both are set; 0 means no id.
	 */
	private int mMsgID = 0;
	private String mMsgStr = null;
	private int mTitleID;
	private String mTitleStr;
	private int mDialogID;
	private Dialog mDlg = null;
	/**
	 * Held weakly so an open dialog does not keep the activity alive.
	 */
	private WeakReference<ZRealActivity> mActivity = null;
	
	public TeampelProgressDialog(ZRealActivity activity, int msgid, int dialogid){
		mActivity = new WeakReference<ZRealActivity>(activity);
		mDialogID = dialogid;	
		mMsgID = msgid;
	}
	
	public TeampelProgressDialog(ZRealActivity activity, String msg, int dialogid){
		mActivity = new WeakReference<ZRealActivity>(activity);
		mDialogID = dialogid;
		mMsgStr = msg;
	}
	
	@Override
	public int getDialogID(){
		return mDialogID;
	}
	
	public void setTitle(int resid){
		mTitleID = resid;		
	}

	public void setTitle(String title){
		mTitleStr = title;		
	}

	public void setMsg(int resid){
		mMsgID = resid;		
	}

	public void setMsg(String title){
		mMsgStr = title;		
	}

	public void show(){
		addToActivity();
		
		Bundle b = new Bundle();
		mActivity.get().showDialog(mDialogID, b);
		Utility.OutputDebug("TeampelProgressDialog.showDialog");
		// The content view is set after creation because the built AlertDialog has no content of
		// its own.
		mDlg.getWindow().setContentView( R.layout.progressdialog);
		mDlg.getWindow().setBackgroundDrawableResource(R.color.transparent);
		
		// The title row is hidden when neither title form is set; otherwise the resource id wins
		// over the string.
		if (mTitleID == 0 && mTitleStr == null){ 
			LinearLayout titlelayout = (LinearLayout)mDlg.getWindow().findViewById( R.id.titlelayout);
			titlelayout.setVisibility(View.GONE);
		}else{
			TextView titleview = (TextView)mDlg.getWindow().findViewById( R.id.title);
			if (mTitleID != 0){
				titleview.setText(mTitleID);
			}else if (mTitleStr != null){
				titleview.setText(mTitleStr);
			}			
		}

		// When neither message form is set, the msg view keeps whatever text the layout gives it.
		if (mMsgID != 0 || mMsgStr != null){ 
			TextView titleview = (TextView)mDlg.getWindow().findViewById( R.id.msg);
			if (mMsgID != 0){
				titleview.setText(mMsgID);
			}else if (mMsgStr != null){
				titleview.setText(mMsgStr);
			}
		}
		
		LinearLayout progresslayout = (LinearLayout)mDlg.getWindow().findViewById( R.id.progress);
		
		// measure(0,0) passes UNSPECIFIED for both sides, giving the natural content width; with a
		// 1080 screen the cap is 1080*7/10 = 756, so a measured 900 becomes 756 and 600 is left
		// alone. Multiplying before dividing keeps 7/10 from truncating to 0.
		progresslayout.measure(0,0);
		ViewGroup.LayoutParams lp = progresslayout.getLayoutParams();
		if (lp != null) {
			Utility.OutputDebug("TeampelProgressDialog.setayoutwidth " + "measuredwidth="+progresslayout.getMeasuredWidth() + "screenwidth=" + ZeonActivity.mScreenWdith);
			if (progresslayout.getMeasuredWidth() > ZeonActivity.mScreenWdith * 7 / 10){
		     lp.width = ZeonActivity.mScreenWdith * 7 / 10;
			}
		}
		
        mDlg.setCancelable(false);// 不能用“返回键”取消    
        mDlg.setCanceledOnTouchOutside(false);// 不能取消
        mProgressDialogNum ++;
	}
	/**
	 * Shared by all instances: +1 per show, -1 per dismiss, and never below 0.
	 */
	public static int mProgressDialogNum = 0;
	public void dismiss(){
		// A second dismiss is a no-op because mDlg is cleared below.
		if (mDlg != null){
			mProgressDialogNum --;
			if (mProgressDialogNum < 0){
				mProgressDialogNum = 0;
			}
			
			mDlg.dismiss();
			mDlg = null;
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// Other ids return null so the caller can create those dialogs elsewhere.
		if (id == mDialogID){
            Dialog dialog = new AlertDialog.Builder(mActivity.get())
            .create();
			mDlg = dialog;
			// Runs on every dismissal; removeDialog makes the next showDialog with this id build a
			// fresh dialog instead of reusing this one.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeFromActivity();
					mActivity.get().removeDialog(mDialogID);
				}
			});
            return dialog;
		}
		return null;
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Returning false means no preparation is handled here.
		return false;
	}
	
	private void addToActivity(){
		if (mActivity.get() instanceof ZeonActivity){
			ZeonActivity act = (ZeonActivity) mActivity.get();
			act.addAlertDialog(this);
		}
	}

	@Override
	public void dismissDialog() {
		dismiss();
	}

	private void removeFromActivity(){
		if (mActivity.get() instanceof ZeonActivity){
			ZeonActivity act = (ZeonActivity) mActivity.get();
			act.removeAlertDialog(this);
		}
	}	

}
