/*
 * Recipient picker for a broadcast draft, built on the organization user selector and seeded with
 * the draft's current users. Saving writes the selected peer ids into the native draft, rewrites
 * the editor's recipient count label and closes. The save button is enabled only while at least
 * one user is selected.
 */
package com.velvivex.teampel.broadcast;

import android.os.Bundle;
import android.widget.TextView;

import com.velvivex.teampel.SelectOrgnizationUsersActivity;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;

public class TeampelBroadcastSelectRecpActivity extends SelectOrgnizationUsersActivity
{
    private long mBdInfo;
    private TextView mRecpiLabel;
    
    public TeampelBroadcastSelectRecpActivity(long info, ArrayList<TeampelUser> users, TextView recpiLabel)
    {
        super(users, false, null);
        
        mBdInfo = info;
        mRecpiLabel = recpiLabel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveClicked()
    {
        TeampelBroadcastWrapper.saveBroadcastUsers(mBdInfo, getSelectedPeerids());
        
        // The count is read back from the draft rather than taken from the selection size, so the
        // label shows what was actually stored.
        mRecpiLabel.setText(String.format("%d", TeampelBroadcastWrapper.getBroadcastUsers(mBdInfo)));
        
        finish();
    }

    @Override
    public void UpdateSelectedUser()
    {
        super.UpdateSelectedUser();
        
        mBtnSave.setEnabled(getSelectedUserCount() > 0);
    }
   
}
