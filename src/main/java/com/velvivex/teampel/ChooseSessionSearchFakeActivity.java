/*
 * Search screen for choosing a session: each edit of the search text reloads matching sessions
 * from the native list and rebuilds the rows of a ChooseSessionItems bound to this screen's list
 * view. The listener from setListener reaches that item list whether it is set before or after
 * onCreate. onDestroy removes the text watcher and the change registrations that onCreate made.
 */
package com.velvivex.teampel;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.sessionlist.SessionListWrapper;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

public class ChooseSessionSearchFakeActivity extends TeampelFakeSearchActivity implements TextWatcher
{
    private ChooseSessionItems    mSessionItems;
    private ChooseSessionFakeActivity.ChooseSessionListener mListener;
    
    /**
     * Passes the listener on now if the item list exists; otherwise onCreate passes it on.
     */
    public void setListener(ChooseSessionFakeActivity.ChooseSessionListener listener)
    {
        mListener = listener;
        if (mSessionItems != null)
        {
            mSessionItems.mListener = mListener;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        this.getSearchBar().getSearchView().addTextChangedListener(this);
        
        ListView listView = (ListView)this.getView();
        mSessionItems = new ChooseSessionItems(listView);
        mSessionItems.mListener = mListener;
        mSessionItems.onActivityCreate();
    }
    
    @Override
    public void onDestroy()
    {
        this.getSearchBar().getSearchView().removeTextChangedListener(this);
        // Undoes the registrations from onActivityCreate in onCreate.
        mSessionItems.onActivityDestroy();
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) 
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) 
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Each search starts from an empty list; an empty key is still sent to loadListByKey.
        mSessionItems.clearItems();
        
        long[] sessions = SessionListWrapper.loadListByKey(s.toString());
        if (sessions != null)
        {
            for (int i=0; i<sessions.length; ++i)
            {
                // personal chats with admin users are not offered
                if (SessionListWrapper.getSessionType(sessions[i]).equals("session.personalchat"))
                {
                    // The user is looked up by peer id without creating one, and the admin check
                    // uses that user's id.
                    TeampelUser user = TUserWrapper.userFromPeerIDNoCreate(SessionListWrapper.getSessionPeerID(sessions[i]));
                    if (PeopleWrapper.isUserInAdmin(user.getUserId()))
                    {
                        continue;
                    }
                }
                mSessionItems.addNormalItem(sessions[i]);
            }
            // The loaded array is released once its handles are read; the rows keep copied
            // strings, not handles.
            SessionListWrapper.releaseListLoadedByKey(sessions);
        }
        
        // One redraw after all rows are added.
        mSessionItems.refresh();
    }
}
