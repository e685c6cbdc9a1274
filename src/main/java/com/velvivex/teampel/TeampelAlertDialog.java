/*
 * Wraps an activity-managed dialog that shows a message, an optional title and one or two buttons
 * in a custom layout. showDialog registers the instance with a ZeonActivity host and asks the
 * activity to show the dialog by mDialogID. It relies on onCreateDialog having run during that
 * call to set mDlg, then fills the layout from the stored title, message and button style. Any
 * dismissal runs the listener set in onCreateDialog, which removes the dialog from the activity,
 * unregisters the instance and clears mDlg, so the next showDialog builds a fresh dialog. The
 * static mAlertDialogNum counts dialogs shown and not yet dismissed across all instances.
 */
package com.velvivex.teampel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;
import com.velvivex.teampel.activity.ZeonActivity;

import java.lang.ref.WeakReference;

public class TeampelAlertDialog implements ITeampelDialog{

	/**
	 * Button styles read by showDialog: OK and YES give the one-button layout, OKCancel and YESNO
	 * the two-button layout. Any other value gets the one-button layout, with the OK button text
	 * left as the layout sets it.
	 */
	public final static int TADIALOG_BTN_OK = 0;
	public final static int TADIALOG_BTN_OKCancel = 1;
	public final static int TADIALOG_BTN_YES = 2;
	public final static int TADIALOG_BTN_YESNO = 3;
	/**
	 * Shared by all instances: raised in showDialog, lowered when creation fails or a dialog is
	 * dismissed, and clamped at zero on dismissal.
	 */
	public static int mAlertDialogNum = 0;
	
	private int mTitleID;
	private String mTitleStr;
	private int mMsgID = 0;
	private String mMsgStr = null;
	private int mBtnStyle = 0;
	private OnAlertBtnClickListener mListener= null;
	private OnAlertCancelListener mCancelListener = null;
	protected Dialog mDlg = null;
	/**
	 * A weak reference, so this object alone does not keep the activity from being collected.
	 */
	protected WeakReference<ZRealActivity> mActivity;
	/**
	 * Passed to the activity's showDialog, matched in onCreateDialog, and handed to both listeners
	 * as the dialog's id.
	 */
	private int mDialogID;
	
	public TeampelAlertDialog(ZRealActivity activity, int msgid, int dialogid){
		mActivity = new WeakReference<ZRealActivity>(activity);
		mDialogID = dialogid;
		mMsgID = msgid;
	}
	public TeampelAlertDialog(ZRealActivity activity, int msgid, int dialogid, int btnstyle, OnAlertBtnClickListener listener){
		mActivity = new WeakReference<ZRealActivity>(activity);
		mDialogID = dialogid;
		mListener = listener;
		mMsgID = msgid;
		mBtnStyle = btnstyle;
	}
	public TeampelAlertDialog(ZRealActivity activity, int msgid, int dialogid, OnAlertBtnClickListener listener){
		mActivity = new WeakReference<ZRealActivity>(activity);
		mDialogID = dialogid;
		mListener = listener;
		mMsgID = msgid;
	}
	public TeampelAlertDialog(ZRealActivity activity, String msg, int dialogid){
		mActivity = new WeakReference<ZRealActivity>(activity);
		mDialogID = dialogid;
		mMsgStr = msg;
	}
	public TeampelAlertDialog(ZRealActivity activity, String msg, int dialogid, int btnstyle, OnAlertBtnClickListener listener){
		mActivity = new WeakReference<ZRealActivity>(activity);
		mDialogID = dialogid;
		mListener = listener;
		mMsgStr = msg;
		mBtnStyle = btnstyle;
	}
	public TeampelAlertDialog(ZRealActivity activity, String msg, int dialogid, OnAlertBtnClickListener listener){
		mActivity = new WeakReference<ZRealActivity>(activity);
		mDialogID = dialogid;
		mListener = listener;
		mMsgStr = msg;
	}
	
	public int getDialogID(){
		return mDialogID;
	}

	public void setDialogID(int id){
		this.mDialogID = id;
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
	
	public void setBtnStyle(int style){
		mBtnStyle = style;
	}

	public void setOnClickListener(OnAlertBtnClickListener listener){
		mListener = listener;
	}

	public void setOnCancelListener(OnAlertCancelListener listener){
		mCancelListener = listener;
	}
	
	public interface OnAlertBtnClickListener {

		/**
		 * Invoked when the OK/Yes button of the dialog is clicked.
		 * 
		 * @param id
		 *            The id of the dialog.
		 */
		public void onClickOKBtn(int id);
	}

	public interface OnAlertCancelListener {

		/**
		 * Invoked when the dialog is cancelled.
		 * 
		 * @param id
		 *            The id of the dialog.
		 */
		public void onCancelListener(int id);
	}
	
	@Override
	public void dismissDialog(){
		if(mDlg != null)
			mDlg.dismiss();
	}
	
	public void showDialog() {
		mAlertDialogNum++;
		addToActivity();
		boolean twobtn = false;
		Bundle bundle = new Bundle();
		// The activity is expected to call back into onCreateDialog here. If no dialog with a
		// matching id was built, mDlg stays null and the counter and registration are rolled back
		// below.
		mActivity.get().showDialog(mDialogID, bundle);
		Utility.OutputDebug("TeampelAlertDialog.showDialog");
		if (mDlg == null) {
			mAlertDialogNum--;
			removeFromActivity();
			return;
		}
        if(mBtnStyle == TeampelAlertDialog.TADIALOG_BTN_OKCancel || mBtnStyle == TeampelAlertDialog.TADIALOG_BTN_YESNO)
        	twobtn = true;
        
        if(twobtn)
        	mDlg.getWindow().setContentView(R.layout.alert_twobutton);
        else{
        	mDlg.getWindow().setContentView(R.layout.alert_onebutton);
        }	
        // A resource id wins over a string when both are set, and with neither the whole title row
        // is hidden. The message has no such fallback: with neither set, the msg view keeps the
        // layout's own text.
        if(mTitleID != 0 || mTitleStr != null){
            TextView titleview = (TextView)mDlg.getWindow().findViewById(R.id.title);
			if(mTitleID != 0)
				titleview.setText(mTitleID);
			else if(mTitleStr != null)
				titleview.setText(mTitleStr);
        }else{
        	((LinearLayout)mDlg.getWindow().findViewById(R.id.titlelayout)).setVisibility(View.GONE);
        }
        if(mMsgID != 0 || mMsgStr != null){
	        TextView msgview = (TextView)mDlg.getWindow().findViewById(R.id.msg);
			if(mMsgID != 0)
				msgview.setText(mMsgID);
			else if(mMsgStr != null)
				msgview.setText(mMsgStr);
        }
        Button okbtn = (Button)mDlg.getWindow().findViewById(R.id.alertbtnok);
        if(mBtnStyle == TeampelAlertDialog.TADIALOG_BTN_OKCancel || mBtnStyle == TeampelAlertDialog.TADIALOG_BTN_OK){
        	okbtn.setText(R.string.ok);
        }else if(mBtnStyle == TeampelAlertDialog.TADIALOG_BTN_YESNO || mBtnStyle == TeampelAlertDialog.TADIALOG_BTN_YES){
        	okbtn.setText(R.string.yes);
        }
        // One listener serves both buttons and tells them apart by view id.
        AlertOnClickListener listen = new AlertOnClickListener(mDlg);
        okbtn.setOnClickListener(listen);
        if(twobtn){
            Button cancelbtn = (Button)mDlg.getWindow().findViewById(R.id.alertbtncancel);
	        if(mBtnStyle == TeampelAlertDialog.TADIALOG_BTN_OKCancel){
	        	cancelbtn.setText(R.string.cancel);
	        }else if(mBtnStyle == TeampelAlertDialog.TADIALOG_BTN_YESNO){
	        	cancelbtn.setText(R.string.no);
	        }
	        cancelbtn.setOnClickListener(listen);
        }
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		if(id == mDialogID){
			// Built without content; showDialog replaces the window content after the activity has
			// shown it.
			mDlg = new AlertDialog.Builder(mActivity.get()).create();
			mDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){

							@Override
							public void onDismiss(
									DialogInterface arg0) {
								// removeDialog makes the activity drop its cached dialog, so the
								// next showDialog goes through onCreateDialog again. Clearing mDlg
								// makes a later dismissDialog do nothing.
								mActivity.get().removeDialog(mDialogID);
								removeFromActivity();
								mDlg = null;
								mAlertDialogNum--;
								if(mAlertDialogNum < 0)
									mAlertDialogNum = 0;
							}
						});
			// The cancel listener is attached only at creation, so setOnCancelListener must be
			// called before showDialog to take effect.
			if(mCancelListener != null){
				mDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								mCancelListener.onCancelListener(mDialogID);
							}
				});
			}
			return mDlg;
		}else{
			return null;
		}
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Nothing is prepared here; all content is applied in showDialog.
		return false;
	}
	
	/**
	 * Registration only happens for ZeonActivity hosts; other activities are left untouched.
	 */
	private void addToActivity(){
		if(mActivity.get() instanceof ZeonActivity){
			ZeonActivity activity = (ZeonActivity)mActivity.get();
			activity.addAlertDialog(this);
		}
	}

	private void removeFromActivity(){
		if(mActivity.get() instanceof ZeonActivity){
			ZeonActivity activity = (ZeonActivity)mActivity.get();
			activity.removeAlertDialog(this);
		}
	}
	
	private class AlertOnClickListener extends OnOneClickListener {
		/**
		 * The dialog captured when showDialog ran, kept apart from the outer mDlg, which the
		 * dismiss listener sets to null.
		 */
		Dialog mDlg = null;

		public AlertOnClickListener(Dialog dlg) {
			super();
			mDlg = dlg;
		}

		/**
		 * OK/Yes reports to mListener with the dialog id. Cancel/No calls cancel() so any
		 * OnAlertCancelListener fires. Both then dismiss, which runs the cleanup in the dismiss
		 * listener.
		 */
		@Override
		public void onOneClick(View v) {
			int id = v.getId();
			if (id == R.id.alertbtnok) {
				if (mListener != null)
					mListener.onClickOKBtn(mDialogID);
			} else if (id == R.id.alertbtncancel) {
				mDlg.cancel();
			}
			mDlg.dismiss();
		}

	}

}
