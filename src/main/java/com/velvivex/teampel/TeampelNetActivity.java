/*
 * Shows a translucent, title-less activity whose only visible content is a dialog saying the
 * network is unavailable; pressing its button or cancelling it finishes the activity, so the
 * screen never outlives the message.
 */
package com.velvivex.teampel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velvivex.gaaiho.singleactivity.ZRealActivity;

public class TeampelNetActivity extends ZRealActivity {

    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it takes effect before the window is built.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        // tell the user the network is not available, then close
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setMessage(R.string.network_not_available);
        d.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        });
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        d.show();
    }

}
