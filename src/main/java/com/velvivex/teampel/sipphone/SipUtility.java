/*
 * Static helpers that turn a SipSession's error code, state, direction and mute flags into
 * localized strings and drawables from the given Resources. They also declare the callback
 * interfaces for the call invite prompt and the login prompt. Each helper reads the session
 * through its getters and maps values to a single resource, with codes it does not list falling
 * back to a generic string.
 */
package com.velvivex.teampel.sipphone;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvivex.teampel.R;

public class SipUtility {
	/**
	 * Implemented by SipSessionView: accept or close an incoming call invite.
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
	 * Maps a login result to text. Any code other than OK, unknown user or wrong password is
	 * reported as a network error.
	 */
	public static String FormatLoginResult(int err, Resources res){
		String text;

		if(err == SipPhoneBridge.ERR_SIP_OK){
    		text = res.getString(R.string.sip_login_result_ok);
    	}
    	else if(err == SipPhoneBridge.ERR_SIP_USERNOTEXIST){
    		text = res.getString(R.string.sip_login_result_usernotexist);
    	}
    	else if(err == SipPhoneBridge.ERR_SIP_INVALID_PASSWORD){
    		text = res.getString(R.string.sip_login_result_wrongpasswd);
    	}
    	else{
    		text = res.getString(R.string.sip_login_result_neterror);
    	}

		return text;
	}

	/**
	 * Maps the session's error code to one message. ERR_SIP_EXISTED also depends on the call's
	 * direction, and any unlisted code gives the unknown-error string.
	 */
	public static String FormatSessionError(SipSession session, Resources res){
		int err = session.GetErrorValue();
		String text;

		switch(err){
		case SipPhoneBridge.ERR_SIP_OK:
			text = res.getString(R.string.sip_phone_err_ok);
			break;
		case SipPhoneBridge.ERR_SIP_FAIL:
			text = res.getString(R.string.sip_phone_err_fail);
			break;
		case SipPhoneBridge.ERR_SIP_EXISTED:
			int calltype = session.GetSessionType();
			// Unknown or self-started calls get the start-exists message; incoming calls get the
			// accept-exists message.
			if (calltype == SipPhoneBridge.SST_Unknown || calltype == SipPhoneBridge.SST_Selfstart) {
				text = res.getString(R.string.sip_phone_startexist);
			}
			else
			{
				text = res.getString(R.string.sip_phone_acceptexist);
			}
			break;
		case SipPhoneBridge.ERR_SIP_NOAUDIODEVICE:
			text = res.getString(R.string.sip_phone_err_nodevice);
			break;
		case SipPhoneBridge.ERR_SIP_NoResponse:
			text = res.getString(R.string.sip_phone_err_noresponse);
			break;
		case SipPhoneBridge.ERR_SIP_Forbidden:
			text = res.getString(R.string.sip_phone_err_forbidden);
			break;
		case SipPhoneBridge.ERR_SIP_Declined:
			text = res.getString(R.string.sip_phone_err_declined);
			break;
		case SipPhoneBridge.ERR_SIP_NotFound:
			text = res.getString(R.string.sip_phone_err_notfound);
			break;
		case SipPhoneBridge.ERR_SIP_NotAnswered:
			text = res.getString(R.string.sip_phone_err_notanswered);
			break;
		case SipPhoneBridge.ERR_SIP_Busy:
			text = res.getString(R.string.sip_phone_err_busy);
			break;
		case SipPhoneBridge.ERR_SIP_UnsupportedContent:
			text = res.getString(R.string.sip_phone_err_unsupportedcontent);
			break;
		case SipPhoneBridge.ERR_SIP_IOError:
			text = res.getString(R.string.sip_phone_err_ioerror);
			break;
		case SipPhoneBridge.ERR_SIP_DoNotDisturb:
			text = res.getString(R.string.sip_phone_err_donotdisturb);
			break;
		case SipPhoneBridge.ERR_SIP_Unauthorized:
			text = res.getString(R.string.sip_phone_err_unauthorized);
			break;
		case SipPhoneBridge.ERR_SIP_NotAcceptable:
			text = res.getString(R.string.sip_phone_err_notacceptable);
			break;
		case SipPhoneBridge.ERR_SIP_NoMatch:
			text = res.getString(R.string.sip_phone_err_nomatch);
			break;
		case SipPhoneBridge.ERR_SIP_MovedPermanently:
			text = res.getString(R.string.sip_phone_err_movedpermanently);
		break;
		case SipPhoneBridge.ERR_SIP_Gone:
			text = res.getString(R.string.sip_phone_err_gone);
		break;
		case SipPhoneBridge.ERR_SIP_TemporarilyUnavailable:
			text = res.getString(R.string.sip_phone_err_temporarilyunavailable);
		break;
		case SipPhoneBridge.ERR_SIP_AddressIncomplete:
			text = res.getString(R.string.sip_phone_err_addressincomplete);
		break;
		case SipPhoneBridge.ERR_SIP_NotImplemented:
			text = res.getString(R.string.sip_phone_err_notimplemented);
		break;
		case SipPhoneBridge.ERR_SIP_BadGateway:
			text = res.getString(R.string.sip_phone_err_badgateway);
		break;
		case SipPhoneBridge.ERR_SIP_ServerTimeout:
			text = res.getString(R.string.sip_phone_err_servertimeout);
		break;
		default:
			text = res.getString(R.string.sip_phone_err_unknown);
			break;
		}

		return text;
	}

	/**
	 * Builds the status line for the call screen from the state and the direction. Example: an
	 * incoming call waiting for an answer with ERR_SIP_OK shows the call-in text, but with an
	 * error it shows that error. A running call shows its elapsed-time string, a closed call shows
	 * its error text, and any state not listed gives an empty string.
	 */
	public static String FormatSessionState(SipSession session, Resources res){
		int calltype = session.GetSessionType();
		int state = session.GetSessionState();

		String text = "";

		if(state == SipPhoneBridge.SSS_WaitAnswer){
			// An unknown direction while waiting shows no text.
			if(calltype == SipPhoneBridge.SST_Unknown){
				text = "";
			}
			else if(calltype == SipPhoneBridge.SST_Selfstart){
				text = res.getString(R.string.sip_state_phone_waitanswer);
			}
			else if(calltype == SipPhoneBridge.SST_Callin){
				int err = session.GetErrorValue();
				if(err == SipPhoneBridge.ERR_SIP_OK){
					text = res.getString(R.string.sip_state_phone_callin);
				}
				else{
					text = FormatSessionError(session, res);
				}
			}
		}
		else if(state == SipPhoneBridge.SSS_AfterAnswer){
			text = res.getString(R.string.sip_state_phone_afteranswer);
		}
		else if(state == SipPhoneBridge.SSS_Running){
			text = session.GetRunningTimeStr();
		}
		else if(state == SipPhoneBridge.SSS_Pause){
			text = res.getString(R.string.sip_state_phone_pause);
		}
		else if(state == SipPhoneBridge.SSS_Close){
			text = FormatSessionError(session, res);
		}

		return text;
	}

	/**
	 * Picks the muted or the active microphone icon from IsMicMute.
	 */
	public static Drawable GetMicDrawable(SipSession session, Resources res){
		if(session.IsMicMute()){
			return res.getDrawable(R.drawable.sip_mic_btn_mute);
		}
		else{
			return res.getDrawable(R.drawable.sip_mic_btn_active);
		}
	}

	/**
	 * Picks the muted or the active speaker icon from IsSpeakerMute.
	 */
	public static Drawable GetSpeakerDrawable(SipSession session, Resources res){
		if(session.IsSpeakerMute()){
			return res.getDrawable(R.drawable.sip_speaker_btn_mute);
		}
		else{
			return res.getDrawable(R.drawable.sip_speaker_btn_active);
		}
	}

	/**
	 * Every state other than SSS_Running, including waiting, paused and closed, gets the play
	 * icon.
	 */
	public static Drawable GetPauseResumeDrawable(SipSession session, Resources res){
		// running sessions show the pause button
		if(session.GetSessionState() == SipPhoneBridge.SSS_Running){
			return res.getDrawable(R.drawable.sip_pause_btn);
		}
		else{
			return res.getDrawable(R.drawable.sip_play_btn);
		}
	}
}
