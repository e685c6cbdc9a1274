/*
 * List-item counterpart of OnOneClickListener that debounces with the same static
 * OnOneClickListener.mFirstClickDateTime, so an accepted button click also blocks item clicks for
 * 500 ms, and the reverse.
 */
package com.velvivex.teampel;

import android.view.View;
import android.widget.AdapterView;

import java.util.Date;

public class OnOneItemClickListenter implements AdapterView.OnItemClickListener {

	private final long clickDuration = 500;
	
	public OnOneItemClickListenter() {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
		Date currentDate = new Date();

		if(OnOneClickListener.mFirstClickDateTime == null || currentDate.getTime()-OnOneClickListener.mFirstClickDateTime.getTime() < 0 || currentDate.getTime()-OnOneClickListener.mFirstClickDateTime.getTime() > clickDuration)
		{
			onOneItemClick(parent, view, pos, id);
			
			OnOneClickListener.mFirstClickDateTime = new Date();
		}
	}
	
	/**
	 * Does nothing here; subclasses override it to receive the item clicks that get through.
	 */
	public void onOneItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
	}

}
