/*
 * Shows the broadcast screen with three segments: received, sent and draft. Each segment is backed
 * by a TeampelBroadcastListView inside one layout. onCreate builds the title bar with a create
 * button, fills the three segment counters, builds the received list at once and selects it.
 * switchSegment builds the sent and draft lists only when they are first chosen, and it toggles
 * which refresh container is visible. As a registered broadcast event handler, the activity
 * refreshes the counters on every change, and it forwards back, destroy and pre-logout calls to
 * whichever lists exist.
 */
package com.velvivex.teampel.broadcast;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelFakeActivity;
import com.velvivex.teampel.jnihelper.JniParameter;
import com.velvivex.teampel.user.TUserWrapper;

public class TeampelBroadcastActivity extends TeampelFakeActivity implements TeampelBroadcastWrapper.IBroadcastEventHandler {
    
    /** tracks Broadcast Type */
    private int mBroadcastType = 0;

    /* For Receive broadcastcard */
    private TeampelBroadcastListView mBroadcastViewRecv;
    /* For Send broadcastcard */
    private TeampelBroadcastListView mBroadcastViewSend = null;
    /* For DraftBox */
    private TeampelBroadcastListView mBroadcastViewDraft = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, because every button, list
        // and refresh container is looked up in it.
        setContentView(R.layout.broadcastcards);
        
        enableTitleBar();
        showBackButton();

        //Add Create Broadcast button
        View btnCreate = getLayoutInflater().inflate(R.layout.addmenu_btn, null);
        // Creating a broadcast opens TeampelBroadcastNewActivity with a freshly created info
        // object and true. The list's edit menu passes true with a cloned info, while tapping a
        // draft in the list passes false.
        btnCreate.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
            	// Authority code 4 gates creation. Without it, only a long toast is shown and no
            	// editor opens. The list's edit menu applies the same check before editing.
            	if (!TUserWrapper.checkUserAuthority(4)) {
                    // doesn't have authority to send a broadcast
                    Toast.makeText(v.getContext(), 
                            R.string.broadcast_cannot_sendbroadcast, 
                            Toast.LENGTH_LONG).show();
            	} else {
                	// has authority to send a broadcast
                TeampelBroadcastActivity.this.startFakeActivity(new TeampelBroadcastNewActivity(
                		 TeampelBroadcastWrapper.createBroadcastInfo(), true));
            	}
            }
        });
        
        // The create button is attached only when the title bar exists; otherwise it is inflated
        // and then dropped.
        if (mTitleBar != null) {
            mTitleBar.addRightBarItem(btnCreate);
        }
        
        showSearchButton();
        setTitleId(R.string.broadcast_title);
        
        // The buttons are looked up here for the initial labels. switchSegment and
        // onBroadcastsChanged look them up again on each call instead of keeping them in fields.
        Activity activity = getRealActivity();
        View theview = getView();
        Button btnRecv = (Button)findViewById(R.id.bdcard_recv);
        Button btnSend = (Button)findViewById(R.id.bdcard_send);
        Button btnDraft = (Button)findViewById(R.id.bdcard_draft);
        
        // Update counter of received items
        {
            // Each counter takes the non-search count of its own box (0 received, 1 sent, 2 draft)
            // and formats it into the button label. onBroadcastsChanged repeats these three steps
            // so the labels follow later changes.
            int nCount = TeampelBroadcastWrapper.getBroadcastCount(0, false, true);
            btnRecv.setText(activity.
                getString(R.string.broadcast_state_recv, nCount));
        }
        
        // Update counter of sent items
        {
            int nCount = TeampelBroadcastWrapper.getBroadcastCount(1, false, true);
            btnSend.setText(activity.
                getString(R.string.broadcast_state_send, nCount));
        }
        
        // Draft box
        {
            // Update counter of broadcasts in draft box
            int nCount = TeampelBroadcastWrapper.getBroadcastCount(2, false, true);
            btnDraft.setText(activity.
                getString(R.string.broadcast_state_draft, nCount));
        }
        
        // The received list is built eagerly with type 0 and not in search mode, so its first
        // query starts here. onBackPressed, onDestroy and onFakePreLogout call it without a null
        // check, which holds only once onCreate has run.
        mBroadcastViewRecv = new TeampelBroadcastListView(activity,
        		theview, 
                (ListView)findViewById(R.id.broadcastcards_recvview),
                R.id.broadcastcards_recvrefresh,
                false,
                0);
        
        btnRecv.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                switchSegment(0);
            }
        });
        
        btnSend.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                switchSegment(1);
            }
        });
        
        btnDraft.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                switchSegment(2);
            }
        });
        
        // The received segment is selected only after its list exists, which sets mBroadcastType
        // to 0. The handler is registered last, after every button has a label, since
        // onBroadcastsChanged updates all three.
        switchSegment(0);
        
        TeampelBroadcastWrapper.registerBroadcastEventHandler(this);
    }
    
    /**
     * Makes nState the current segment. Its button is disabled so it cannot be chosen again and
     * gets white text, the other two are enabled and grey, and only its refresh container is
     * visible. Any value other than 1 or 2 is shown as the received segment, but mBroadcastType
     * keeps the raw value, which the search button passes on.
     */
    public void switchSegment(int nState) {
        Button btnRecv = (Button)findViewById(R.id.bdcard_recv);
        Button btnSend = (Button)findViewById(R.id.bdcard_send);
        Button btnDraft = (Button)findViewById(R.id.bdcard_draft);
        
        View refRecv = findViewById(R.id.broadcastcards_recvrefresh);
        View refSend = findViewById(R.id.broadcastcards_sendrefresh);
        View refDraft = findViewById(R.id.broadcastcards_draftrefresh);

        // Remembered so onSearchClicked opens search for the segment the user is looking at.
        mBroadcastType = nState;
        
        if (nState == 0) {
            btnRecv.setEnabled(false);
            btnSend.setEnabled(true);
            btnDraft.setEnabled(true);
        } else if (nState == 1) {
            btnRecv.setEnabled(true);
            btnSend.setEnabled(false);
            btnDraft.setEnabled(true);
        } else {
            btnRecv.setEnabled(true);
            btnSend.setEnabled(true);
            btnDraft.setEnabled(false);
        }
                
        // The sent and draft lists are built on first selection only, and later selections reuse
        // them. Each is built with the activity's view, so the sent list issues its first query at
        // that moment, while the draft list never queries.
        if (nState == 1) {
            if (mBroadcastViewSend == null) {
                mBroadcastViewSend = new TeampelBroadcastListView(
                    getRealActivity(),
                    getView(),
                    (ListView)findViewById(R.id.broadcastcards_sendview),
                    R.id.broadcastcards_sendrefresh,
                    false,
                    1);
            }            
            refRecv.setVisibility(View.GONE);
            refSend.setVisibility(View.VISIBLE);
            refDraft.setVisibility(View.GONE);
            btnRecv.setTextColor(getResources().getColor(R.color.gray));
            btnSend.setTextColor(getResources().getColor(R.color.white));
            btnDraft.setTextColor(getResources().getColor(R.color.gray));
        } else if (nState == 2) {
            if (mBroadcastViewDraft == null) {
                mBroadcastViewDraft = new TeampelBroadcastListView(
                    getRealActivity(),
                    getView(),
                    (ListView)findViewById(R.id.broadcastcards_draftview),
                    R.id.broadcastcards_draftrefresh,
                    false,
                    2);
            }
            refRecv.setVisibility(View.GONE);
            refSend.setVisibility(View.GONE);
            refDraft.setVisibility(View.VISIBLE);
            btnRecv.setTextColor(getResources().getColor(R.color.gray));
            btnSend.setTextColor(getResources().getColor(R.color.gray));
            btnDraft.setTextColor(getResources().getColor(R.color.white));
        } else {
            refRecv.setVisibility(View.VISIBLE);
            refSend.setVisibility(View.GONE);
            refDraft.setVisibility(View.GONE);
            btnRecv.setTextColor(getResources().getColor(R.color.white));
            btnSend.setTextColor(getResources().getColor(R.color.gray));
            btnDraft.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Refreshes only the three counters. The lists are registered on their own and redraw their
     * own rows. isReceived is not used here.
     */
    @Override
    public void onBroadcastsChanged(boolean isReceived) {
        Activity activity = getRealActivity();
        Button btnRecv = (Button)findViewById(R.id.bdcard_recv);
        Button btnSend = (Button)findViewById(R.id.bdcard_send);
        Button btnDraft = (Button)findViewById(R.id.bdcard_draft);
        
        // Update counter of received items
        {
            int nCount = TeampelBroadcastWrapper.getBroadcastCount(0, false, true);
            btnRecv.setText(activity.
                getString(R.string.broadcast_state_recv, nCount));
        }
        
        // Update counter of sent items
        {
            int nCount = TeampelBroadcastWrapper.getBroadcastCount(1, false, true);
            btnSend.setText(activity.
                getString(R.string.broadcast_state_send, nCount));
        }
        
        // Draft box
        {
            // Update counter of broadcasts in draft box
            int nCount = TeampelBroadcastWrapper.getBroadcastCount(2, false, true);
            btnDraft.setText(activity.
                getString(R.string.broadcast_state_draft, nCount));
        }        
    }
    
    /**
     * The remaining handler callbacks are required by the interface and do nothing on this screen.
     */
    @Override
    public void onBroadcastImageDownloading(JniParameter jniparam) {
        // do nothing
    }
    
    @Override
    public void onBroadcastImageDownloaded(JniParameter jniparam) {
        // do nothing
    }
    
    @Override
    public void onLoadContent(JniParameter para) {
    }

    @Override
    public void onBroadcastOpResponse(int op, int result, JniParameter jniparam) {
    }

	/**
	 * Forwards back to every list built so far, each of which marks itself as closing and passes
	 * back on to its refresh layout. It then returns the superclass result.
	 */
	@Override
	public boolean onBackPressed() {
		mBroadcastViewRecv.onBackPressed();
		
		if (mBroadcastViewSend != null) {
			mBroadcastViewSend.onBackPressed();
		}
		
		if (mBroadcastViewDraft != null) {
			mBroadcastViewDraft.onBackPressed();
		}
		return super.onBackPressed();
	}
	
	@Override
	protected void onSearchClicked() {
        // Search opens for the segment last chosen in switchSegment.
        startFakeActivity(new TeampelBroadcastSearchActivity(mBroadcastType));
    }
	
    @Override
    public void onDestroy() {
        // Unregisters first so no change callback reaches this screen while its lists are torn
        // down. Each list also unregisters itself and dismisses its menu.
        TeampelBroadcastWrapper.unregisterBroadcastEventHandler(this);
        mBroadcastViewRecv.onDestroy();
        
        if (mBroadcastViewSend != null) {
            mBroadcastViewSend.onDestroy();
        }
        
        if (mBroadcastViewDraft != null) {
            mBroadcastViewDraft.onDestroy();
        }        

        super.onDestroy();
    }
    
    @Override
    public void onFakePreLogout() {
        TeampelBroadcastWrapper.unregisterBroadcastEventHandler(this);
        mBroadcastViewRecv.onFakePreLogout();      
        if (mBroadcastViewSend != null) {
            mBroadcastViewSend.onFakePreLogout();
        }
        if (mBroadcastViewDraft != null) {
            mBroadcastViewDraft.onFakePreLogout();
        }
    }
    
}
