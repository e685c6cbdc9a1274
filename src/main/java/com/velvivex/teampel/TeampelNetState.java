/*
 * Answers connectivity questions from the system ConnectivityManager, reached through the
 * application context of MainActivity.mInstance, and combines that hardware check with
 * ApplicationWrapper.IsNetConnectNoTip in isNetConnected. isNetConnectedEx runs the same combined
 * check and, when it fails, shows NetStateDialogFragment. A static list of INetChangeEventHandler
 * listeners, guarded by sNetChangeListLock, is filled through register and unregister calls.
 * NetChangeProc notifies the listeners from a snapshot copy.
 */
package com.velvivex.teampel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.velvivex.teampel.login.LoginWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TeampelNetState {
	
	/**
	 * Every read or write of sNetChangeList synchronizes on this object, including the snapshot
	 * taken for dispatch.
	 */
	private static final Object sNetChangeListLock = new Object();
	
	public static interface INetChangeEventHandler {
		/**
		 * 当网络状态更改时触发
		 */
		public void OnNetChange();
	}
	
	
	public static boolean isHardWareNetConnected() {
		Context context = null; 
		if ( MainActivity.mInstance != null){
			context = MainActivity.mInstance.getApplicationContext();
		}
		// With no activity context there is nothing to ask, so this reports true and leaves the
		// decision to the app-level check in isNetConnected.
		if (context == null){
			return true;
		}
		// "connectivity" is the value of Context.CONNECTIVITY_SERVICE; a missing service or no
		// active network both count as disconnected.
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService("connectivity");
		if (conn == null)
			return false;
		NetworkInfo info = conn.getActiveNetworkInfo();
		if (info != null) {
			return info.isConnected();
		}
		return false;
	}
	
	public static  boolean isNetConnected(){
		
		boolean bConnected =  TeampelNetState.isHardWareNetConnected();

		// The app-level check is consulted only when the hardware reports a connection, so both
		// must be true for a true result.
		if (bConnected){
			bConnected = ApplicationWrapper.IsNetConnectNoTip();
		}		
		return bConnected;
	}

	/**  
	 * 判断网络连接是否已开 如果没开显示提示对话框
	 * @param   context   上下文
	 * @return  true 已打开  false 未打开   
	 */  
	public static  boolean isNetConnectedEx(Context context){
		
		boolean bConnected =  TeampelNetState.isNetConnected();
		// The dialog is shown only on failure and is tagged "net.state.dialog" in
		// MainActivity.mInstance's fragment manager; the return value is the same as
		// isNetConnected either way.
		if (!bConnected){
			if ( MainActivity.mInstance != null){
				context = MainActivity.mInstance;
			}
			if (context != null){
				NetStateDialogFragment fragment = new NetStateDialogFragment();
				fragment.show(MainActivity.mInstance.getFragmentManager(), "net.state.dialog");		
			}
		}		
		return bConnected;
	}

	
    /**
     * Counts wifi that is still CONNECTING as connected, and unlike isHardWareNetConnected returns
     * false when there is no activity context.
     */
    public static boolean isWifiConnect() { 
		Context context = null; 
		if ( MainActivity.mInstance != null){
			context = MainActivity.mInstance.getApplicationContext();
		}
		if (context == null){
			return false;
		}
        ConnectivityManager manager = (ConnectivityManager) context  
                .getSystemService(Context.CONNECTIVITY_SERVICE);  
        if (manager == null){
        	return false;
        }
        NetworkInfo wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
        if (wifiNetInfo != null && (wifiNetInfo.getState() == NetworkInfo.State.CONNECTED  
                || wifiNetInfo.getState() == NetworkInfo.State.CONNECTING)) {  
            return true;  
        } else {  
            return false;  
        }  
    }

    /**
     * Registering the same handler twice adds two entries, and it is then notified twice per
     * change.
     */
    private static List<INetChangeEventHandler> sNetChangeList = new LinkedList<INetChangeEventHandler>();
    public static void registerNetChangeEventHandler(INetChangeEventHandler pHandler){
    	synchronized (sNetChangeListLock) {
        	// The first message is logged only when the list goes from empty to one handler.
        	if (sNetChangeList.isEmpty()){
        		Utility.OutputDebug("RegisterNetChangeEvent");
        	}
        	sNetChangeList.add(pHandler);
        	Utility.OutputDebug("RegisterNetChangeEventHandler");
		}
    }

    public static void unregisterNetChangeEventHandler(INetChangeEventHandler pHandler){
    	synchronized (sNetChangeListLock) {
    		// Iterator.remove is used so removal inside the loop does not throw
    		// ConcurrentModificationException, and every entry equal to pHandler is removed, not
    		// just the first.
    		Iterator<INetChangeEventHandler> rit = sNetChangeList.iterator();
    		while (rit.hasNext()) {
    			INetChangeEventHandler elem = rit.next();
    			if (elem.equals(pHandler)) {
    				rit.remove();
    				Utility.OutputDebug("UnRegisterNetChangeEventHandler");
    			}
    		}
		}
    }
    private static List<INetChangeEventHandler> getNetChangeProcListCopy(){
    	synchronized (sNetChangeListLock) {
    		LinkedList<INetChangeEventHandler> cloneRef = new LinkedList<INetChangeEventHandler>(sNetChangeList);
    		return cloneRef;
		}
    }
    /**
     * Iterating a copy outside the lock lets a handler register or unregister during OnNetChange
     * without disturbing this loop; handlers added during dispatch wait for the next change, and
     * an exception from one handler skips the rest.
     */
    public static void NetChangeProc(){
    	List<INetChangeEventHandler> cloneRef = getNetChangeProcListCopy();
    	Iterator<INetChangeEventHandler> rit = cloneRef.iterator();
    	
    	while (rit.hasNext()) {
    		INetChangeEventHandler elem = rit.next();
			elem.OnNetChange();
		}

    }

	
	public static native void netStateChange();
	
    /**
     * Single OK-button dialog that also listens for pre-logout so an imminent logout closes it.
     */
    public static class NetStateDialogFragment extends DialogFragment implements LoginWrapper.onPreLogoutObserver{

		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());           
	        builder.setMessage(R.string.network_not_available).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                dialog.dismiss();
	            }
	        });
	        // Registration here is paired with unregistration in onDestroyView, so the observer
	        // lives exactly as long as the fragment's view.
	        LoginWrapper.registerPreLogoutHandler(this);
	        return builder.create();
		}

		@Override
		public void onDestroyView() {
			LoginWrapper.unRegisterPreLogoutHandler(this);
			super.onDestroyView();
		}

		@Override
		public void onPreLogout() {
			// getDialog can be null if the dialog was never created or is already gone.
			Dialog dlg = getDialog();
			if (dlg != null) dlg.dismiss();
		}
		
    }

}
