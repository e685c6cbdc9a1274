package com.velvivex.teampel.sipphone;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvivex.teampel.R;

public class SipUtility {
	/**
	 * Callbacks from the invite UI. The accept callback returns a boolean result.
	 */
	public interface SipPhoneInviteViewEvent{
		public boolean PhoneInvite_OnAccept(SipSession session);
		public void PhoneInvite_OnClose(SipSession session);
	};

	public interface SipLoginInviteEvent{
		public void LoginInvite_OnLogin();
		public void LoginInvite_OnClose();
	};

	/**
	 * Only 0, 2 and 3 have their own text. Every other code, including 1 and negatives, is
	 * reported as a network error.
	 */
	public static String FormatLoginResult(int err, Resources res){
		String text;

		if(err == 0){
    		text = res.getString(R.string.sip_login_result_ok);
    	}
    	else if(err == 2){
    		text = res.getString(R.string.sip_login_result_usernotexist);
    	}
    	else if(err == 3){
    		text = res.getString(R.string.sip_login_result_wrongpasswd);
    	}
    	else{
    		text = res.getString(R.string.sip_login_result_neterror);
    	}

		return text;
	}

	/**
	 * Codes 2–4 and anything above 25 fall through to the unknown-error text.
	 */
	public static String FormatSessionError(SipSession session, Resources res){
		int err = session.GetErrorValue();
		String text;

		switch(err){
		case 0:
			text = res.getString(R.string.sip_phone_err_ok);
			break;
		case 1:
			text = res.getString(R.string.sip_phone_err_fail);
			break;
		// Code 5 depends on session type: types 0 and 1 use the start text, all other types use
		// the accept text.
		case 5:
			int calltype = session.GetSessionType();
			if (calltype == 0 || calltype == 1) {
				text = res.getString(R.string.sip_phone_startexist);
			}
			else
			{
				text = res.getString(R.string.sip_phone_acceptexist);
			}
			break;
		case 6:
			text = res.getString(R.string.sip_phone_err_nodevice);
			break;
		case 7:
			text = res.getString(R.string.sip_phone_err_noresponse);
			break;
		case 8:
			text = res.getString(R.string.sip_phone_err_forbidden);
			break;
		case 9:
			text = res.getString(R.string.sip_phone_err_declined);
			break;
		case 10:
			text = res.getString(R.string.sip_phone_err_notfound);
			break;
		case 11:
			text = res.getString(R.string.sip_phone_err_notanswered);
			break;
		case 12:
			text = res.getString(R.string.sip_phone_err_busy);
			break;
		case 13:
			text = res.getString(R.string.sip_phone_err_unsupportedcontent);
			break;
		case 14:
			text = res.getString(R.string.sip_phone_err_ioerror);
			break;
		case 15:
			text = res.getString(R.string.sip_phone_err_donotdisturb);
			break;
		case 16:
			text = res.getString(R.string.sip_phone_err_unauthorized);
			break;
		case 17:
			text = res.getString(R.string.sip_phone_err_notacceptable);
			break;
		case 18:
			text = res.getString(R.string.sip_phone_err_nomatch);
			break;
		case 19:
			text = res.getString(R.string.sip_phone_err_movedpermanently);
		break;
		case 20:
			text = res.getString(R.string.sip_phone_err_gone);
		break;
		case 21:
			text = res.getString(R.string.sip_phone_err_temporarilyunavailable);
		break;
		case 22:
			text = res.getString(R.string.sip_phone_err_addressincomplete);
		break;
		case 23:
			text = res.getString(R.string.sip_phone_err_notimplemented);
		break;
		case 24:
			text = res.getString(R.string.sip_phone_err_badgateway);
		break;
		case 25:
			text = res.getString(R.string.sip_phone_err_servertimeout);
		break;
		default:
			text = res.getString(R.string.sip_phone_err_unknown);
			break;
		}

		return text;
	}

	/**
	 * States other than 3–7 return the empty string. State 3 is also empty for type 0 and for any
	 * type other than 0–2.
	 */
	public static String FormatSessionState(SipSession session, Resources res){
		int calltype = session.GetSessionType();
		int state = session.GetSessionState();

		String text = "";

		if(state == 3){
			if(calltype == 0){
				text = "";
			}
			else if(calltype == 1){
				text = res.getString(R.string.sip_state_phone_waitanswer);
			}
			else if(calltype == 2){
				// Type 2 in state 3 shows the call-in text only while no error is set; otherwise
				// it shows the error text.
				int err = session.GetErrorValue();
				if(err == 0){
					text = res.getString(R.string.sip_state_phone_callin);
				}
				else{
					text = FormatSessionError(session, res);
				}
			}
		}
		else if(state == 4){
			text = res.getString(R.string.sip_state_phone_afteranswer);
		}
		else if(state == 5){
			// Running sessions show their elapsed time instead of a fixed label.
			text = session.GetRunningTimeStr();
		}
		else if(state == 6){
			text = res.getString(R.string.sip_state_phone_pause);
		}
		else if(state == 7){
			text = FormatSessionError(session, res);
		}

		return text;
	}

	public static Drawable GetMicDrawable(SipSession session, Resources res){
		if(session.IsMicMute()){
			return res.getDrawable(R.drawable.sip_mic_btn_mute);
		}
		else{
			return res.getDrawable(R.drawable.sip_mic_btn_active);
		}
	}

	public static Drawable GetSpeakerDrawable(SipSession session, Resources res){
		if(session.IsSpeakerMute()){
			return res.getDrawable(R.drawable.sip_speaker_btn_mute);
		}
		else{
			return res.getDrawable(R.drawable.sip_speaker_btn_active);
		}
	}

	public static Drawable GetPauseResumeDrawable(SipSession session, Resources res){
		// running sessions show the pause button
		if(session.GetSessionState() == 5){
			return res.getDrawable(R.drawable.sip_pause_btn);
		}
		else{
			return res.getDrawable(R.drawable.sip_play_btn);
		}
	}
}
