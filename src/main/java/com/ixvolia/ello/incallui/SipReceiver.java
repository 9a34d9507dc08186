/*
 * Dispatches one broadcast intent by its action. Registration changes reset handout or MMS state,
 * and invite events bring the in-call UI's call media type, hold flags and video fragment in line
 * with the session. A launch action opens conversation details, and a handout trigger warns once
 * before handing the call over. Invite handling picks the active call id, falls back to the held
 * call id, and acts only when that id is positive. State is shared through static flags in
 * RegistrationRulesUtil, the InCallPresenter singleton and the owner's service, and nothing is
 * handled while a remote test is in progress.
 */
package com.ixvolia.ello.incallui;

import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.widget.Toast;

import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.CallUiUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Runnable that handles a broadcast received by GcReceiver.
 * <br>
 */
final class SipReceiver implements Runnable {
	/**
	 * Owner whose service field gives access to the call service and to the UI actions used by the
	 * invite, launch and handout branches.
	 */
	final GcReceiver owner;
	final Intent intent;
	final Context context;

	/**
	 * Created lazily on the first automatic handout warning and reused for later ones; being
	 * static, it is shared by all instances.
	 */
	private static ToneGenerator sHandoutTone;

	SipReceiver(GcReceiver owner, Intent intent, Context context) {
		this.owner = owner;
		this.intent = intent;
		this.context = context;
	}

	@Override
	public final void run() {
		DebugLog.logInfo("SmartChat:TelephoneService",
				"mSipReceiver : onReceive Enter");
		// Returning here drops the broadcast entirely, so no registration, call or handout state
		// changes during a remote test.
		if (RemoteTestUtil.isRemoteTestInProgress()) {
			// Ignore events when in test-mode
			DebugLog.logInfo("SmartChat:TelephoneService",
					"mSipReceiver : onReceive ignoring events in test mode");
			return;
		}
		String action = intent.getAction();
		DebugLog.logDebug("SmartChat:TelephoneService",
				"mSipReceiver onReceive : action : " + action);
		// Registration Event
		if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action)) {
			final NgnRegistrationEventArgs args = intent
					.getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS);
			// Registration events only touch RegistrationRulesUtil state; a missing args extra
			// ends handling after a warning.
			if (args == null) {
				DebugLog.logWarn("SmartChat:TelephoneService", "Invalid event args");
				return;
			}
			DebugLog.logDebug("SmartChat:TelephoneService",
					"Inside onReceive event type = " + args.getEventType());
			switch (args.getEventType()) {
			case REGISTRATION_OK:
				// Clearing the deferred flag on a successful registration means the next automatic
				// handout trigger during a call plays the warning again instead of handing over at
				// once.
				RegistrationRulesUtil.roveOutDeferred=false;
				break;

			case UNREGISTRATION_OK:
				// Stop MMS download timer
				RegistrationRulesUtil.stopMmsDownloadTimer();
				break;

			default:
				break;

			}
		} else if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
			final NgnInviteEventArgs args = intent
					.getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS);
			// As in the registration branch, a missing args extra ends handling after a warning.
			if (args == null) {
				DebugLog.logWarn("SmartChat:TelephoneService", "Invalid event args");
				return;
			}
			// mediaType and phrase come from the event, while most branches below inspect the
			// media type of the session looked up by id.
			final MediaType mediaType = args.getMediaType();
			String phrase = args.getPhrase();
			DebugLog.logDebug("SmartChat:TelephoneService", "mediaType : "
					+ mediaType + "args.getEventType() : " + args.getEventType());
			DebugLog.logDebug("SmartChat:TelephoneService", "phrase : " + phrase);

			switch (args.getEventType()) {
			case INCOMING: {
				if(MediaType.hasVideo(mediaType)){
				}
				break;
			}
			case INPROGRESS:
				if(MediaType.hasVideo(mediaType)){
				}
				break;

			case MEDIA_UPDATING:
				if (AvCallManager.isActiveSession2()) {
					// Session choice shared by the media cases: take the active call id, and if it
					// is zero or negative use the held call id. For example, active 0 and held 7
					// picks 7, while both 0 leave sessionId at 0 and skip the update.
					long sessionId = 0;
					sessionId = AvCallManager.
							getActiveCallSessionId2();
					if (sessionId <= 0) {
						sessionId = AvCallManager.
								getHoldCallSessionId2();
					}
					DebugLog.logDebug("SmartChat:TelephoneService", "sessionId : "+sessionId);
					if(sessionId > 0){
						AvSession sess = AvSession.getSessionById(sessionId);
						DebugLog.logDebug("SmartChat:TelephoneService", "sess.getMediaType() : "+sess.getMediaType());
						Call call = owner.service.callService.getCallBySessionId(sessionId);
						DebugLog.logDebug("SmartChat:TelephoneService", "sess.isVideoInCallUIShown : "+sess.videoCallRequested);
						// Only a session that now carries audio and video and already had video
						// requested gets its UI call marked with media type 1.
						if(call != null && sess.getMediaType() == MediaType.AudioVideo && sess.videoCallRequested){
							call.setMediaType(1);
							owner.service.callService.updateCall(sessionId, call);
						}
					}
				}
				break;

			case MEDIA_NOCHANGE:
				if (AvCallManager.isActiveSession2()) {
					long sessionId = 0;
					sessionId = AvCallManager.
							getActiveCallSessionId2();
					if (sessionId <= 0) {
						sessionId = AvCallManager.
								getHoldCallSessionId2();
					}
					DebugLog.logDebug("SmartChat:TelephoneService", "sessionId : "+sessionId);
					if(sessionId > 0){
						AvSession sess = AvSession.getSessionById(sessionId);
						DebugLog.logDebug("SmartChat:TelephoneService", "sess.getMediaType() : "+sess.getMediaType());
						DebugLog.logDebug("SmartChat:TelephoneService", "sess.isVideoInCallUIShown : "+sess.videoCallRequested);
						// An audio session closes the video fragment only if video had been
						// requested; an audio-video session instead marks its UI call with media
						// type 2.
						if(sess.getMediaType() == MediaType.Audio){
							// Demote call to voice call and end video call
							if(sess.videoCallRequested){
								owner.service.callService.stopVideoFragment(sessionId);
							}
						}else if(sess.getMediaType() == MediaType.AudioVideo){
							Call call = owner.service.callService.getCallBySessionId(sessionId);
							if(call != null) {
								DebugLog.logDebug("SmartChat:TelephoneService", "call.getCallMediaType() : "+call.getMediaType());
								call.setMediaType(2);
								owner.service.callService.updateCall(sessionId, call);
							}
						}

					}
				}
				break;

			case CONNECTED:
			case MEDIA_UPDATED: {
				if (AvCallManager.isActiveSession2()) {
					long sessionId = 0;
					sessionId = AvCallManager.
							getActiveCallSessionId2();
					if (sessionId <= 0) {
						sessionId = AvCallManager.
								getHoldCallSessionId2();
					}
					DebugLog.logDebug("SmartChat:TelephoneService", "sessionId : "+sessionId);
					if(sessionId > 0){
						AvSession sess = AvSession.getSessionById(sessionId);
						DebugLog.logDebug("SmartChat:TelephoneService", "sess.isMTVoiceCall : "+sess.isIncoming);
						DebugLog.logDebug("SmartChat:TelephoneService", "sess.getMediaType() : "+sess.getMediaType());
						Call call = owner.service.callService.getCallBySessionId(sessionId);
						if(call != null) {
							DebugLog.logDebug("SmartChat:TelephoneService", "call.getCallMediaType() : "+call.getMediaType());
							DebugLog.logDebug("SmartChat:TelephoneService", "sess.isVideoInCallUIShown : "+sess.videoCallRequested);
							// If video was already requested, the call is set to type 2 unless it
							// is already type 1. Otherwise the flag is set before showing the
							// incoming video screen, so a repeated event takes the first path
							// instead of showing it again.
							if(sess.getMediaType() == MediaType.AudioVideo){
								if(sess.videoCallRequested){
									if(call.getMediaType()!= 1){
										call.setMediaType(2);
										owner.service.callService.updateCall(sessionId, call);
									}
								}else{
									sess.videoCallRequested = true;
									owner.service.showIncomingVideoCall(sessionId);
								}
							}else if(sess.getMediaType() == MediaType.Audio
									&& (sess.isIncoming || phrase.contains("incoming"))){
								if(sess.videoCallRequested){
									Thread uiThread = new Thread(
											new SessionTask(this, sess)
									);
									uiThread.start();
									owner.service.callService.stopVideoFragment(sessionId);
								}
							}else if(sess.getMediaType() == MediaType.Audio){
								// Demote call to voice call and end video call
								if(sess.videoCallRequested){
									owner.service.callService.stopVideoFragment(sessionId);
								}
							}
						}else{
							DebugLog.logWarn("SmartChat:TelephoneService", "call is getting null when MEDIA_UPDATED invoked");
						}
					}
				}
				break;
			}
			case TERMWAIT:
			case TERMINATED:
				if (AvCallManager.isActiveSession2()) {
					long sessionId = 0;
					sessionId = AvCallManager.
							getActiveCallSessionId2();
					if (sessionId <= 0) {
						sessionId = AvCallManager.
								getHoldCallSessionId2();
					}
					DebugLog.logDebug("SmartChat:TelephoneService", "sessionId : "+sessionId);

					// Video teardown: when no active session remains, the deferred handout flag is
					// cleared and the data connection service is reset, cleared and has its call
					// service stopped. The UI is refreshed and triggerAddCall runs either way.
					if (MediaType.hasVideo(mediaType)) {
						boolean isActiveSession = AvCallManager.isActiveSession2();
						if(!isActiveSession){
							RegistrationRulesUtil.roveOutDeferred = false;
							Engine.initMediaStack().
									getDataConnectionService().
									resetNetwork();
							Engine.initMediaStack().
									getDataConnectionService().
									clearSessionState();
							Engine.initMediaStack().
									getDataConnectionService().
									resetNativeServices();
							Engine.initMediaStack().
									getDataConnectionService().
									clearSettings();
							Engine.initMediaStack().
									getDataConnectionService().
									stopCallService();
						}
						CallUiUtil.refresh();
						owner.service.triggerAddCall();
					}
					// Any video fragment of the terminating session is closed whether or not the
					// event itself carried video.
					if(sessionId > 0){
						AvSession sess = AvSession.getSessionById(sessionId);
						if(sess != null && sess.videoCallRequested){
							owner.service.callService.stopVideoFragment(sessionId);
						}
					}
				}
				break;

			case LOCAL_HOLD_OK:
				// Hold success moves the call to held state in the service and sets both the
				// combined hold flag and the local hold flag.
				owner.service.placeCallOnHold(args.getSessionId());
				CallUiUtil.refresh();
				owner.service.triggerAddCall();
				InCallPresenter.getInstance().setHoldState(true);
				InCallPresenter.getInstance().setLocalHold(true);
				break;

			case LOCAL_HOLD_NOK:
				// On hold failure the service restores the call's state and the UI is refreshed;
				// the presenter hold flags are left unchanged.
				owner.service.resumeCallStateOnHoldFailure(args.getSessionId());
				CallUiUtil.refresh();
				owner.service.triggerAddCall();
				break;

			case LOCAL_RESUME_OK:
				DebugLog.logDebug("SmartChat:TelephoneService",
						"Local resume is success for swap call or multiCall Session or single call.");
				owner.service.callService.onLocalResume();
				InCallPresenter.getInstance().setLocalHold(false);
				// The combined hold flag is cleared only when neither a remote hold nor a
				// multi-call hold remains. For example, after a local resume while the peer still
				// holds, the call stays shown as held.
				if (!InCallPresenter.getInstance().isRemoteHold()
						&& !InCallPresenter.getInstance().isMultiCallHold()) {
					InCallPresenter.getInstance().setHoldState(false);
				}
				break;

			case LOCAL_RESUME_NOK:
				if(MediaType.hasVideo(mediaType)){
				}
				break;

			case REMOTE_HOLD:
				InCallPresenter.getInstance().setRemoteHold(true);
				InCallPresenter.getInstance().setHoldState(true);
				if(MediaType.hasVideo(mediaType)){
				}
				break;

			case REMOTE_RESUME:
				InCallPresenter.getInstance().setRemoteHold(false);
				// Mirrors the local resume rule: the combined hold flag stays set while a local or
				// multi-call hold remains.
				if (!InCallPresenter.getInstance().isLocalHold()
						&& !InCallPresenter.getInstance().isMultiCallHold()) {
					InCallPresenter.getInstance().setHoldState(false);
				}
				MediaType.hasVideo(mediaType);
				break;

			default:
				break;
			}
		} else if (action.equals("com.ixvolia.incallui.LAUNCH_CDV")) {
			String number = intent.getStringExtra("number");
			DebugLog.logInfo("SmartChat:TelephoneService", "number : " + number);
			// The conversation detail screen opens only when no call is active, so a launch during
			// a call is ignored.
			if (!AvCallManager.isActiveSession2()) {
				owner.service.showConversationDetailScreen(context, number);
			}
		} else if (action.equals("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC")) {
			DebugLog.logInfo("SmartChat:TelephoneService", " INTENT_TRIGGER_HANDOUT_AUTOMATIC");
			// Handout takes two steps: the first trigger during an active call beeps, shows a
			// toast and sets roveOutDeferred, and the next trigger calls handoverCall. A trigger
			// with no active call hands over at once. The flag is cleared again by REGISTRATION_OK
			// and by video termination with no active session.
			if (AvCallManager.isActiveSession2() && !RegistrationRulesUtil.roveOutDeferred) {
				DebugLog.logInfo("SmartChat:TelephoneService",
						"Call is Active and Toast is displayed for first time");
				if (sHandoutTone == null) {
					sHandoutTone = new ToneGenerator(3, 100);
				}
				sHandoutTone.startTone(27);
				Toast.makeText(NgnAppInfo.getContext(),
						SmartChatApplication.getInstance().getResources().getString(2131559440), 1).show();
				RegistrationRulesUtil.roveOutDeferred = true;
			} else {
				DebugLog.logInfo("SmartChat:TelephoneService",
						"Toast/Tone is not displayed for first time");
				owner.service.callService.handoverCall();
			}
		}
	}
}
