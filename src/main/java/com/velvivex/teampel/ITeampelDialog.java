/*
 * Contract for dialogs identified by an integer id, with create, prepare and dismiss steps keyed
 * by that id and an argument bundle.
 */
package com.velvivex.teampel;

import android.app.Dialog;
import android.os.Bundle;

public interface ITeampelDialog {
	
	public int getDialogID();
	public Dialog onCreateDialog(int id, Bundle args);
	public void dismissDialog();
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args);
}
