/*
 * Shows one TeampelUser's contact card as a list: a head-icon header row, then detail rows whose
 * kinds the constructor picks into mItems. Taps are routed by row kind to mail, a call/SMS dialog,
 * a chat-history search or a SIP call. A footer with a send-message button and an optional SIP
 * call button is added only for another user in the team or admin list. onCreate sets up the list,
 * asks for fresh user data and registers for team events, which onDestroy undoes. Team changes
 * either close the card or rebuild the footer, and any open dialog is held in mAlertDialog so it
 * can be dismissed on destroy or pre-logout.
 */
package com.velvivex.teampel.vcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvivex.teampel.OnOneClickListener;
import com.velvivex.teampel.OnOneItemClickListenter;
import com.velvivex.teampel.R;
import com.velvivex.teampel.people.PeopleWrapper;
import com.velvivex.teampel.personalchat.TeampelPersonalChatBridge;
import com.velvivex.teampel.sipphone.SipPhoneBridge;
import com.velvivex.teampel.user.TUserWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.util.ArrayList;

public class VCardMainActivity  extends VCardBaseActivity
	implements PeopleWrapper.ITeamEventHandler
{

	/**
	 * Null until onCreate runs, and refreshList depends on it.
	 */
	private VCardMainAdapter mAdapter = null;
	
	/**
	 * Read once in the constructor, so a later change to the setting does not add or remove the IP
	 * row on this card.
	 */
	private boolean mIsShowIP = false;
	
	/**
	 * Row kind codes kept in mItems, not list positions. Rows appear in the order they are added
	 * to mItems, so SIP (7) is shown before search (6).
	 */
	private static final int VCARD_ITEM_POS_MAIL = 0;
	private static final int VCARD_ITEM_POS_DEPARMENT = 1;
	private static final int VCARD_ITEM_POS_DUTY = 2;
	private static final int VCARD_ITEM_POS_PHONE = 3;
	private static final int VCARD_ITEM_POS_MOBILE = 4;
	private static final int VCARD_ITEM_POS_IP = 5;
	private static final int VCARD_ITEM_POS_SEARCH = 6;
	private static final int VCARD_ITEM_SIP = 7;

	/**
	 * Row kinds for the rows after the header: list position p shows mItems.get(p - 1).
	 */
	private ArrayList<Integer> mItems;
	
	/**
	 * The footer currently attached to the base view, or null if none, so refreshFooterView can
	 * remove it before rebuilding.
	 */
	private View mFooterView = null;
	
	/**
	 * Builds mItems from all kinds, then drops the hidden ones. For example, with IP hidden and
	 * viewing oneself, mItems is [0, 1, 2, 3, 4, 7], giving six detail rows plus the header.
	 */
	public VCardMainActivity(TeampelUser user) {
		super(user);
		
		mIsShowIP = PeopleWrapper.isShowIP();
		
		mItems = new ArrayList<Integer>();
		mItems.add(VCARD_ITEM_POS_MAIL);
		mItems.add(VCARD_ITEM_POS_DEPARMENT);
		mItems.add(VCARD_ITEM_POS_DUTY);
		mItems.add(VCARD_ITEM_POS_PHONE);
		mItems.add(VCARD_ITEM_POS_MOBILE);
		mItems.add(VCARD_ITEM_POS_IP);
		mItems.add(VCARD_ITEM_SIP);
		mItems.add(VCARD_ITEM_POS_SEARCH);
		
		if (!mIsShowIP) {
			// Integer.valueOf makes this call remove(Object). remove(int) would treat the code as
			// an index: for search (6) it would drop the SIP entry, which sits at index 6.
			mItems.remove(Integer.valueOf(VCARD_ITEM_POS_IP));
		}
		
		// The search row stays only for another user in the team or admin list, when the viewer is
		// not in self-viewer mode. This matches the footer condition in refreshFooterView.
		if (getUser().isSelf()
		||  PeopleWrapper.isSelfViewer()
		||(!PeopleWrapper.isUserInTeam(getUser().getUserId())
		&& !PeopleWrapper.isUserInAdmin(getUser().getUserId()))) {
			mItems.remove(Integer.valueOf(VCARD_ITEM_POS_SEARCH));
		}
		
		
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Runs after super.onCreate because it casts the base's view to a LinearLayout and adds
		// the footer to it.
		refreshFooterView();
		
		mAdapter = new VCardMainAdapter();
		super.getList().setAdapter(mAdapter);		
		super.getList().setOnItemClickListener(new VCardMainOnItemClick());
		
		// query the latest user information
		TUserWrapper.queryUserInformation(getUser().getUserId());
		// Paired with unregisterEventHandler in onDestroy, so onTeamListChanged only reaches a
		// live card.
		PeopleWrapper.registerEventHandler(this);
	}

	public void onDestroy() {
		PeopleWrapper.unregisterEventHandler(this);
		
		// Dismissing fires the dialog's dismiss listener, which also clears mAlertDialog.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		
		super.onDestroy();	
	}
	
	
	/**
	 * The message button label depends on whether the user is an admin. The SIP button and its
	 * spacer are hidden together for oneself, when there is no SIP configuration or account, or
	 * when this device lacks SIP support.
	 */
	private View createFooterView() {
		final View v = getRealActivity().getLayoutInflater().inflate(R.layout.footer_button, null);
		
		final Button btnSendMsg = (Button) ((Button) v.findViewById(R.id.button));
		if (PeopleWrapper.isUserInAdmin(getUser().getUserId())) {
			btnSendMsg.setText(R.string.people_card_openmessage);
		}
		else {
			btnSendMsg.setText(R.string.people_card_sendmessage);
		}
		btnSendMsg.setOnClickListener(new OnOneClickListener() {

			@Override
			public void onOneClick(View v) {
				onClickSendMessage();
			}
			
		});
		
		
		final Button btnSipCall = (Button) v.findViewById(R.id.sipbutton);
		final View space = v.findViewById(R.id.space);
		boolean isSelf = getUser().isSelf();
		boolean hasConfig = SipPhoneBridge.HasSipConfiguration();
		// isEmpty is called directly, so getSipAccount is expected to return a non-null string.
		boolean noAccount = getUser().getSipAccount().isEmpty();
		if (isSelf || !hasConfig
		||  noAccount || !SipPhoneBridge.SelfSupportSipPhone()) {
			btnSipCall.setVisibility(View.GONE);
			space.setVisibility(View.GONE);
		}
		btnSipCall.setOnClickListener(new OnOneClickListener() {

			@Override
			public void onOneClick(View v) {
				onClickSip();
			}
			
		});
		
		
		return v;
	}
	
	/**
	 * Removes the previous footer before adding a new one, so repeated calls from
	 * onTeamListChanged never leave two footers. Rebuilding also refreshes the admin-dependent
	 * label and the SIP button's visibility.
	 */
	private void refreshFooterView() {
		final LinearLayout parent = (LinearLayout) super.getView();
		if (mFooterView != null) {
			parent.removeView(mFooterView);
			mFooterView = null;
		}
		
		if (!getUser().isSelf() &&
			!PeopleWrapper.isSelfViewer() &&
			( PeopleWrapper.isUserInTeam(getUser().getUserId()) || 
			  PeopleWrapper.isUserInAdmin(getUser().getUserId()) )
		) {
			mFooterView = createFooterView();
			parent.addView(mFooterView);
		}				
	}


	@Override
	public void refreshList() {		
		mAdapter.notifyDataSetChanged();
	}
	
	protected void onChooseHeadIcon() {
		getRealActivity().startFakeActivity(new VCardDetailInfoActivity(getUser()));
	}
	
	/**
	 * An empty address does nothing. Otherwise a mailto: SENDTO intent hands the address to a mail
	 * app.
	 */
	protected void onChooseMail() {
		String strMail = getUser().getMail();
		if(!strMail.isEmpty()) {
			Intent act = new Intent(Intent.ACTION_SENDTO);
		    act.setData(Uri.parse("mailto:" + strMail)); 
			getRealActivity().startActivity(act);
		}
	}
	
	/**
	 * The desk phone goes straight to the call confirmation dialog, while the mobile number goes
	 * to the call/SMS chooser in onChooseMobile.
	 */
	protected void onChoosePhone() {
		String strPhone = getUser().getPhone();
		if(!strPhone.isEmpty()) {
			showDialog(VCARD_DIALOG_TEL_PHONE);
		}
	}
	
	protected void onChooseMobile() {
		String strMobile = getUser().getMobile();
		if(!strMobile.isEmpty()) {
			showDialog(VCARD_DIALOG_TEL_SMS_MOBILE);
		}
	}
	
	protected void onChooseSearch() {
        TeampelPersonalChatBridge.searchHistory(getUser().getUserId(), getRealActivity());
	}
	
	/**
	 * Re-checks the footer condition at click time because team membership can change after the
	 * footer was built.
	 */
	protected void onClickSendMessage() {		
		if (!getUser().isSelf() &&
			!PeopleWrapper.isSelfViewer() &&
			( PeopleWrapper.isUserInTeam(getUser().getUserId()) || 
			  PeopleWrapper.isUserInAdmin(getUser().getUserId()) )
			) {
					
			TeampelPersonalChatBridge.chatToEx(getUser().getUserId());	
			
		}
	}
	
	protected void onClickSip() {
		SipPhoneBridge.CallTo(this, getUser());
	}
	
	
	/**
	 * Position 0 is the header; other positions map to row kinds through getItemPos. Department,
	 * duty and IP rows have no case, so tapping them does nothing.
	 */
	public class VCardMainOnItemClick extends OnOneItemClickListenter {
		@Override
		public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) 
		{			
			// head info
			if (position == 0) 
			{
				onChooseHeadIcon();
				return;
			}
			
			int pos = getItemPos(position);
			switch(pos){
			
			case VCARD_ITEM_POS_MAIL:
				{
					onChooseMail();
				}
				break;
			case VCARD_ITEM_POS_PHONE:
				{
					onChoosePhone();
				}
				break;
			case VCARD_ITEM_POS_MOBILE:
				{
					onChooseMobile();
				}
				break;
			case VCARD_ITEM_POS_SEARCH:
				{
					onChooseSearch();
				}
				break;
			case VCARD_ITEM_SIP:
				onClickSip();
				break;
			}			
		}
	};


	
	/**
	 * One header plus one row per mItems entry. getItem and getItemId return placeholders because
	 * rows are looked up by position only.
	 */
	private class VCardMainAdapter extends BaseAdapter 
	{
		public int getCount() {			
		    return mItems.size() + 1;
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(
			int position, View convertView, ViewGroup parent
		) {
			View ret = null;
			// header view
			if (position == 0) {
					ret = HeadIconCell.createConvertView(getRealActivity(), convertView, parent);
					HeadIconCell.setListItemInfo(getUser(), HeadIconCell.getViewHolder(ret));
					return ret;
			}
			
			final int pos = getItemPos(position);
			switch(pos){
			// Mail ***************************
			case VCARD_ITEM_POS_MAIL:
				{
					ret = DetailInfoCell.createConvertView(getRealActivity(), convertView, parent);
					DetailInfoCell.setListItemInfo(
							getRealActivity().getString(R.string.me_item_email),
							getUser().getMail(),
							false, 
							true, 
							DetailInfoCell.getViewHolder(ret));	
				}
				break;
			case VCARD_ITEM_POS_DEPARMENT:
				{
					ret = DetailInfoCell.createConvertView(getRealActivity(), convertView, parent);
					DetailInfoCell.setListItemInfo(
							getRealActivity().getString(R.string.me_item_department),
							getUser().getDepartment(),
							false, 
							false, 
							DetailInfoCell.getViewHolder(ret));	
					
				}
				break;
			case VCARD_ITEM_POS_DUTY:
				{
					ret = DetailInfoCell.createConvertView(getRealActivity(), convertView, parent);
					DetailInfoCell.setListItemInfo(
							getRealActivity().getString(R.string.me_item_duty),
							getUser().getDuty(),
							false, 
							false, 
							DetailInfoCell.getViewHolder(ret));	
				}
				break;
			case VCARD_ITEM_POS_PHONE:
				{
				    ret = DetailInfoCell.createConvertView(getRealActivity(), convertView, parent);
					DetailInfoCell.setListItemInfo(
							getRealActivity().getString(R.string.me_item_phone),
							getUser().getPhone(),
							getUser().isSelf(), 
							true, 
							DetailInfoCell.getViewHolder(ret));	
					
				}
				break;
			case VCARD_ITEM_POS_MOBILE:
				{
					ret = DetailInfoCell.createConvertView(getRealActivity(), convertView, parent);
					DetailInfoCell.setListItemInfo(
							getRealActivity().getString(R.string.me_item_mobile),
							getUser().getMobile(),
							getUser().isSelf(), 
							true, 
							DetailInfoCell.getViewHolder(ret));	
					
				}
				break;
			case VCARD_ITEM_POS_IP:
				{					
					// Prefers the IP of the user's "teampel_mobile" resource and falls back to the
					// "teampel" resource when that IP is null or empty.
					final String mobileIP = getUser().getIPByResource("teampel_mobile");
					String ip = mobileIP;
					if (ip == null || ip.length() <= 0) {
						ip = getUser().getIPByResource("teampel");
					}
					ret = DetailInfoCell.createConvertView(getRealActivity(), convertView, parent);
					DetailInfoCell.setListItemInfo(
							getRealActivity().getString(R.string.me_item_ip) , 
							ip,
							false, 
							false, 
							DetailInfoCell.getViewHolder(ret));						
				}
				break;
			case VCARD_ITEM_POS_SEARCH:
				{
					ret = DetailInfoCell.createConvertView(getRealActivity(), convertView, parent);
					DetailInfoCell.setListItemInfo(
							getRealActivity().getString(R.string.chat_search_history) , 
							"",
							false, 
							true, 
							DetailInfoCell.getViewHolder(ret));	
				}    					
				break;
			case VCARD_ITEM_SIP:
				{
					String sipInfo = getUser().getSipAccount();
					// Only for one's own card with an account and SIP configuration is the login
					// state appended, for example account "(logining text)" for state 2. States 3
					// and 4 share the has-login text, and any other value leaves sipStateStr null,
					// so nothing is appended.
					if (getUser().isSelf()
					&&  !sipInfo.isEmpty()
					&&  SipPhoneBridge.HasSipConfiguration()) {
						
						String sipStateStr = null;
						int sipState = SipPhoneBridge.GetSipState();
						// append the current sip login state to the account
						switch(sipState) {
                        case 1:
                            sipStateStr = getResources().getString(R.string.sip_state_not_login);
							break;
						case 2:
							sipStateStr = getResources().getString(R.string.sip_state_logining);
							break;
                        case 3:
						case 4:
							sipStateStr = getResources().getString(R.string.sip_state_has_login);
							break;
						}
						
						if (sipStateStr != null) {
							sipInfo += "("+sipStateStr+")";
						}
					}
					ret = DetailInfoCell.createConvertView(getRealActivity(), convertView, parent);
					DetailInfoCell.setListItemInfo(
							getRealActivity().getString(R.string.user_info_sip) , 
							sipInfo,
							false, 
							sipInfo.isEmpty()?false:true, 
							DetailInfoCell.getViewHolder(ret));	
				}
				break;
			default:
				// Reached only for a kind with no case, which hands back the recycled view
				// unchanged (possibly null).
				ret = convertView;
				break;
			}
			
			return ret;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 1;
			}
			else {
				return 0;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}
	
	/**
	 * Position 1 maps to mItems.get(0). Position 0 would ask for index -1, so callers handle the
	 * header before calling this.
	 */
	private int getItemPos(int position) {
		return mItems.get(position - 1);
	}


	@Override
	public void onTeamListChanged() {
		// Checks only team membership, so a user who is an admin but not in the team closes the
		// card here. Otherwise the footer is rebuilt.
		if (!PeopleWrapper.isUserInTeam(getUser().getUserId())) {
			getRealActivity().finishFakeActivityWithClearAbove(this, true);
		}
		else {
			refreshFooterView();
		}
	}

	private static final int VCARD_DIALOG_TEL_PHONE = 1120;
	private static final int VCARD_DIALOG_TEL_MOBILE = 1121;
	private static final int VCARD_DIALOG_TEL_SMS_MOBILE = 1122;
	
	private AlertDialog mAlertDialog = null;
	
	/**
	 * Each case saves the new dialog in mAlertDialog and sets a dismiss listener that calls
	 * removeDialog with its own id, so onDestroy and onFakePreLogout can dismiss whichever dialog
	 * is open.
	 */
	public Dialog onCreateDialog(int id) {
		
		switch (id) {
		case VCARD_DIALOG_TEL_PHONE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getRealActivity());
	    	builder.setMessage(getUser().getPhone())
	    		   .setPositiveButton(R.string.tel_title, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   dialog.dismiss();
	    	        	   telToUser(getUser().getPhone());	    	        	   
	    	           }
	    	       })
	    		   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	           }
	    	       });
	    	mAlertDialog = builder.create();
	    	mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
	    		@Override
	    		public void onDismiss(DialogInterface dialog) {
	    			removeDialog(VCARD_DIALOG_TEL_PHONE);
	    			mAlertDialog = null;
	    		}
	    	});

	    	return mAlertDialog;
		}
		case VCARD_DIALOG_TEL_MOBILE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getRealActivity());
	    	builder.setMessage(getUser().getMobile())
	    		   .setPositiveButton(R.string.tel_title, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   dialog.dismiss();
	    	        	   telToUser(getUser().getMobile());	    	        	   
	    	           }
	    	       })
	    		   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	           }
	    	       });
	    	mAlertDialog = builder.create();
	    	mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
	    		@Override
	    		public void onDismiss(DialogInterface dialog) {
	    			removeDialog(VCARD_DIALOG_TEL_MOBILE);
	    			mAlertDialog = null;
	    		}
	    	});
	    		    	
	    	return mAlertDialog;
		}
		case VCARD_DIALOG_TEL_SMS_MOBILE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getRealActivity());
		        builder.setTitle(getUser().getMobile())
		               .setItems(R.array.tel_sms_array, new DialogInterface.OnClickListener() {
		                   
		            	   public void onClick(DialogInterface dialog, int which) {
		                       switch(which){
		                        case 0:
		                        	// Opens the mobile call confirmation while this chooser is
		                        	// closing, and that new dialog replaces mAlertDialog.
		                        	showDialog(VCARD_DIALOG_TEL_MOBILE);
		                            break;
		                            
		                        case 1:
		                        	smsToUser(getUser().getMobile());
		                            break;
		                        default : 
		                    	    break;
		                       }
		                   }
		               });
		        mAlertDialog = builder.create();
		    	mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
		    		@Override
		    		public void onDismiss(DialogInterface dialog) {
		    			removeDialog(VCARD_DIALOG_TEL_SMS_MOBILE);
		    			// Clears the field only if it still holds this chooser, so picking "call"
		    			// does not null out the confirmation dialog that replaced it.
		    			if (mAlertDialog == dialog) {
		    				mAlertDialog = null;
		    			}
		    		}
		    	});
		    	return mAlertDialog;
		}
		default:
			return null;
		}		
	}

	@Override
	public void onFakePreLogout() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}		
	}
	
	private void telToUser(String tel) {
		 // ACTION_CALL places the call without a dialer confirmation, which on Android requires
		 // the CALL_PHONE permission.
		 Intent act = new Intent(Intent.ACTION_CALL);  
		 act.setData(Uri.parse("tel:" + tel ));
		getRealActivity().startActivity(act);
	}
	
	private void smsToUser(String phone) {
        // An smsto: SENDTO intent opens a messaging app addressed to the number.
        Intent act = new Intent(Intent.ACTION_SENDTO);
		act.setData(Uri.parse("smsto:" + phone));
		getRealActivity().startActivity(act);
	}
}
