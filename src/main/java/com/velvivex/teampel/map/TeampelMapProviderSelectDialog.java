/*
 * Builds a single-choice dialog for choosing a map provider, then hands the choice back to
 * TeampelMapService to either pick a location or show one. The host activity builds the dialog
 * through its dialog-id mechanism, so ShowDialog only requests the id and GetDialog does the
 * building. Whichever of the callback or the location was supplied decides what OK does. Every
 * dismissal removes the dialog by id and clears the service's stored reference to this object.
 */
package com.velvivex.teampel.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velvivex.gaaiho.singleactivity.ZFakeActivity;
import com.velvivex.teampel.GDialogIds;
import com.velvivex.teampel.R;

public class TeampelMapProviderSelectDialog
{
	private TeampelMapService.PickLocationCallBack mPickCallback = null;
	private TeampelMapLocation mLocation = null;
	private ZFakeActivity mActivity = null;
	/**
	 * Index of the checked provider row, starting at 0 to match the initially checked item given
	 * to setSingleChoiceItems, so pressing OK without touching a row uses the first provider.
	 */
	private int mSelected = 0;
	
	public TeampelMapProviderSelectDialog(ZFakeActivity activity, TeampelMapService.PickLocationCallBack cb, 
			TeampelMapLocation loc)
	{
		mPickCallback = cb;
		mLocation = loc;
		mActivity = activity;
	}
	
	public Dialog GetDialog(Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		Dialog dia = builder
				.setCancelable(true)
				.setTitle(R.string.task_priority_dialog_title)
				.setSingleChoiceItems(context.getResources().getStringArray(R.array.task_map_provider_array), 
				0, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						mSelected = which;
					}
				}
			    )
				.setPositiveButton(R.string.ok, 
						new DialogInterface.OnClickListener() 
						{
		               public void onClick(DialogInterface dialog, int id) 
	               	   {
		            	   // Cancelling also fires the dismiss listener set below, which releases
		            	   // this object from the service; the choice is already held in
		            	   // mSelected, so the provider call that follows still has it.
		            	   dialog.cancel();
		            	   // The callback takes precedence: with both set only a pick starts, and
		            	   // with neither OK just closes the dialog.
		            	   if(mPickCallback!= null)
		            	   {
		            		   TeampelMapService.PickMapLocation(mActivity, mPickCallback, mSelected);
		            	   }
		            	   else if(mLocation!= null)
		            	   {
		            		   TeampelMapService.ShowMapLocation(mActivity, mLocation, mSelected);
		            	   }
		               }
						}
			    ).create();
		dia.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				DismissDialog();
			}
		});
		return dia;
	}
	
	public void DismissDialog()
	{
		mActivity.removeDialog(GDialogIds.DIALOG_ID_SELECT_MAP_PROVIDER);
		TeampelMapService.OnDismissSelectProviderDialog();
	}
	
	public void ShowDialog()
	{
		mActivity.showDialog(GDialogIds.DIALOG_ID_SELECT_MAP_PROVIDER);
	}
}
