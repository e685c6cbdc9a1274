/*
 * Shows a one-button alert whose text comes from the sip_phone_no_permission_floatwindow string,
 * and reports through FloatWndPermissionDlgEvent when the user presses OK. ShowDialog builds and
 * shows the dialog, and it needs the activity held in the weak reference to still exist. A dismiss
 * by any route goes through DismissDialog, which drops both the dialog and the listener.
 */
package com.velvivex.teampel.sipphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;

import java.lang.ref.WeakReference;

/**
 * 提示用户没有悬浮窗权限的对话框。
 */
public class SipFloatWndPermissionDialog
{
    public interface FloatWndPermissionDlgEvent
    {
        void PermDialog_OnClose();
    }

    /**
     * Cleared after the OK callback and by DismissDialog, so the listener is notified at most once
     * by this class.
     */
    private FloatWndPermissionDlgEvent m_event;
    /**
     * Read twice in ShowDialog; if the activity has been collected, get() returns null.
     */
    private WeakReference<Activity> m_activity;
    private Dialog m_dialog;

    public SipFloatWndPermissionDialog(Activity activity, FloatWndPermissionDlgEvent ev)
    {
        m_activity = new WeakReference<>(activity);
        m_event = ev;
    }

    /**
     * Can be called more than once; later calls find m_dialog null and only clear fields again.
     */
    public void DismissDialog() {
        if(m_dialog != null) {
            m_dialog.dismiss();
        }
        m_dialog = null;
        m_event = null;
    }

    public void ShowDialog () {
        // show() comes before setContentView because AlertDialog installs its own content when it
        // is first shown, which would replace a layout set earlier.
        m_dialog = new AlertDialog.Builder(m_activity.get()).create();
        m_dialog.show();

        m_dialog.setContentView(R.layout.alert_onebutton);
        LinearLayout titlelayout = (LinearLayout) m_dialog.getWindow().findViewById(R.id.titlelayout);

        titlelayout.setVisibility(View.GONE);
        TextView titleview = (TextView) m_dialog.getWindow().findViewById(R.id.msg);

        titleview.setText(m_activity.get().getString(R.string.sip_phone_no_permission_floatwindow));
        Button okbtn = (Button) m_dialog.getWindow().findViewById(R.id.alertbtnok);
        okbtn.setText(R.string.ok);
        okbtn.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                m_dialog.cancel();
                m_event.PermDialog_OnClose();
                m_event = null;
            }
        });

        // Routes back-key, outside-touch and OK dismissals through the same cleanup.
        m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DismissDialog();
            }
        });
    }


}
