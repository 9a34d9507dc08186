/*
 * Hosts the call engine as an Android service. onCreate builds one CallModeler and wraps it in a
 * CallCommandService and a CallStateHandler. It then registers receivers for SIP and app
 * broadcasts and for Wi-Fi signal changes, and onDestroy unregisters them. The two receivers, and
 * the CallIntentHandler that onStartCommand posts to the main thread, are each given this service.
 * Its package-private methods mostly log and delegate to the modeler, so they are valid only after
 * onCreate has set callService.
 */
package com.ixvolia.ello.incallui;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.ConversationDetailFragment;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class TelephoneService extends Service {
	
	/**
	 * Returned unchanged by every onBind; LocalBinder adds nothing to Binder.
	 */
	private final IBinder binder = new LocalBinder();
	CallModeler callService;
	private CallCommandService commandService;
	private CallStateHandler callStateHandler;
	public static int maxCalls = 2;
	/**
	 * Both receivers are built with this service at construction, before onCreate registers them.
	 */
	private BroadcastReceiver rssiReceiver = new WifiSignalReceiver(this);
	private final BroadcastReceiver sipEventReceiver = new GcReceiver(this);
	
	public final class LocalBinder extends Binder {
	}

	void handleLineBusyTimerExpire() {
		DebugLog.logInfo("SmartChat:TelephoneService", "handleLineBusyTimerExpire >> ");
		callService.handleLineBusyTimerExpire();
	}

	void notifyHandoverStatus(int hoStatus) {
		DebugLog.logDebug("SmartChat:TelephoneService", "notifyHandoverStatus >> hoStatus: " + hoStatus);
		callService.notifyOnHandoverStatus(hoStatus);
	}

	void connectConferenceCall(long sessionId) {
		DebugLog.logInfo("SmartChat:TelephoneService", "connectConferenceCall : sessionId : " + sessionId);
		callService.createConferenceCall(sessionId);
	}

	void updateConferenceCall(long sessionId, String numberRemovedConf) {
		DebugLog.logInfo("SmartChat:TelephoneService", "updateConferenceCall : sessionId : " + sessionId + " numberRemovedConf: " + numberRemovedConf);
		callService.updateConferenceCall(sessionId, numberRemovedConf);
	}

	void showConversationDetailScreen(Context context, String number) {
		DebugLog.logDebug("SmartChat:TelephoneService", "showConversationDetailScreen.number : " + number);
		// -1 stands for no contact found; only a positive id is used, so an id of 0 also falls
		// back to the number.
		int contactId = -1;
		NgnContact contact = Engine.initMediaStack().getContactService().findContact(number);
		if (contact != null) {
			contactId = contact.getContactId();
		}
		DebugLog.logDebug("SmartChat:TelephoneService", "contactId : " + contactId);
		try {
			Intent intent = new Intent(this, ConversationDetailFragment.class);
			// Required because the start may come from a non-activity context, such as this
			// service.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// a known contact is opened by id, anything else by its number
			if (contactId > 0) {
				intent.putExtra("contact_id", contactId);
			} else {
				intent.putExtra("contact_number", number);
			}
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			DebugLog.logError("SmartChat:TelephoneService", "showConversationDetailScreen : ActivityNotFoundException : " + ex.toString());
		}
	}

	void placeMoCall(String number, long sessionId) {
		DebugLog.logInfo("SmartChat:TelephoneService", "placeMoCall : number : " + number + " sessionId : " + sessionId);
		callService.createOutgoingCall(number, sessionId);
	}

	void makeMtCall(String number, long sessionId, boolean isCallWaiting) {
		DebugLog.logInfo("SmartChat:TelephoneService", "makeMtCall : number : " + number + " sessionId : " + sessionId + " isCallWaiting : " + isCallWaiting);
		// An incoming call is created only when no call exists for this session id, so a repeated
		// event for the same session adds nothing; isCallWaiting is only logged.
		if (callService.getCallBySessionId(sessionId) == null) {
			callService.createIncomingCall(number, sessionId);
		}
	}

	final void disconnectCall(final String number, final long sessionId) {
		DebugLog.logInfo("SmartChat:TelephoneService", "disconnectCall : number : " + number + " sessionId : " + sessionId);
		callService.disconnectCall(number, sessionId);
	}

	void showIncomingVideoCall(long sessionId) {
		DebugLog.logInfo("SmartChat:TelephoneService", "showIncomingVideoCall : sessionId : " + sessionId);
		callService.showIncomingVideoCall(sessionId);
	}

	void placeConnectedCall(String number, long sessionId) {
		DebugLog.logInfo("SmartChat:TelephoneService", "placeConnectedCall : number : " + number + " sessionId : " + sessionId);
		// The number is only logged; only the session id reaches the modeler.
		callService.createConnectedCall(sessionId);
	}

	void triggerAddCall() {
		DebugLog.logInfo("SmartChat:TelephoneService", "TriggerAddCall");
		// With the flag set, a new audio call to the stored number is placed only if the dialing
		// call from getDialingCall(2) is active, and the flag is cleared whether or not one is
		// found; otherwise the call from getDialingCall(5) is dialled to its own number.
		if (AvCallManager.inCallFlag) {
			Call call = callService.getDialingCall(2);
			AvCallManager.inCallFlag = false;
			if (call != null && call.isActive()) {
				// The session id returned by makeCall2 is stored on the Call, so
				// getCallBySessionId can find it later.
				call.setSessionId(AvCallManager.makeCall2(CallModeler.getStoredNumber(), MediaType.Audio, false));
			}
		} else {
			Call call = callService.getDialingCall(5);
			if (call != null) {
				call.setSessionId(AvCallManager.makeCall2(call.getNumber(), MediaType.Audio, false));
			}
		}
		DebugLog.logInfo("SmartChat:TelephoneService", "Exit TriggerAddCall");
	}

	void placeCallOnHold(long id) {
		DebugLog.logInfo("SmartChat:TelephoneService", "Enter placeCallOnHold id: " + id);
		callService.placeCallOnHold(id);
	}

	void resumeCallStateOnHoldFailure(long id) {
		DebugLog.logInfo("SmartChat:TelephoneService", "Enter resumeCallStateOnHoldFailure id: " + id);
		callService.resumeCallOnHoldFailure(id);
	}
	
	public final void disconnectAllCalls() {
		
		int currentCallCount = 0;
		
		DebugLog.logInfo("SmartChat:TelephoneService", "Enter handleDisconnectAllCalls");
		// With no active session, only the in-call notification is cleared; otherwise the data
		// connection service is shut down first and then the calls are ended.
		if (AvCallManager.isActiveSession2()) {
			Engine.initMediaStack().getDataConnectionService().stop();
			Engine.initMediaStack().getDataConnectionService().reset();
			Engine.initMediaStack().getDataConnectionService().clear();
			Engine.initMediaStack().getDataConnectionService().release();
			Engine.initMediaStack().getDataConnectionService().close();
			currentCallCount = AvSession.getSessionCount();
			// With exactly two sessions, the active call and the held call are both ended; any
			// other count, such as one or three, ends only the active call.
			if (currentCallCount == 2) {
				
				long activeCallSessionId = AvCallManager.getActiveCallSessionId2();
				long holdCallSessionId = AvCallManager.getHoldCallSessionId2();
				Call activeCall = callService.getCallBySessionId(activeCallSessionId);
				Call holdCall = callService.getCallBySessionId(holdCallSessionId);
				
				// A session id with no matching Call is skipped rather than disconnected.
				if (activeCall != null) {
					disconnectCall(activeCall.getNumber(), activeCallSessionId);
				}
				if (holdCall != null) {
					disconnectCall(holdCall.getNumber(), holdCallSessionId);
				}
				
			} else {
				long activeCallSessionId = AvCallManager.getActiveCallSessionId2();
				Call activeCall = callService.getCallBySessionId(activeCallSessionId);
				if (activeCall != null) {
					disconnectCall(activeCall.getNumber(), activeCallSessionId);
				}
			}
			
		} else {
			DebugLog.logWarn("SmartChat:TelephoneService", "This could be the scenario where user revoked permission and app is killed by Android system but may be call is hanging around. So need to clear call notification");
			InCallPresenter.getInstance();
			InCallPresenter.clearInCallNotification(NgnAppInfo.getContext());
		}		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {	
		DebugLog.logInfo("SmartChat:TelephoneService", "onCreate");	
		// The modeler must exist before the other two objects, which are given it, and before the
		// receivers are registered.
		callService = new CallModeler();
		commandService = new CallCommandService(this, callService);
		callStateHandler = new CallStateHandler(this, callService,
				commandService);
		this.registerForSipEvents();
		this.registerForRSSIChange();
	}
	
	@Override
	public void onDestroy() {
		DebugLog.logInfo("SmartChat:TelephoneService", "onDestroy");
		Toast.makeText(this, getString(R.string.stopping_service),
				Toast.LENGTH_SHORT).show();
		// Clears the static deferral flag so it does not carry over to a later service instance.
		RegistrationRulesUtil.roveOutDeferred = false;
		// Both receivers were registered in onCreate; unregistering one that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(sipEventReceiver);
		unregisterReceiver(rssiReceiver);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.logInfo("TelephoneService", "Received start id " + startId
				+ ": " + intent);
		// Intent handling is posted to the main looper, so it runs on the main thread after this
		// method returns; with START_STICKY a system restart can pass a null intent, which is
		// handed on as is.
		new Handler(getApplicationContext().getMainLooper())
				.post(new CallIntentHandler(this, intent));
		return START_STICKY; // run until explicitly stopped.
	}
	
	private void registerForSipEvents() {
		DebugLog.logInfo("SmartChat:TelephoneService", "registerForSipEvents()");
		// Three actions are app-defined strings and one is the invite event action; all of them
		// arrive at sipEventReceiver.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
		intentfilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intentfilter.addAction("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
		intentfilter.addAction("com.ixvolia.incallui.LAUNCH_CDV");
		// The app sends these itself; from Android 13 a receiver of app broadcasts must say so.
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			registerReceiver(sipEventReceiver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(sipEventReceiver, intentfilter);
		}
	}
	
	private void registerForRSSIChange() {
		DebugLog.logInfo("SmartChat:TelephoneService", "registerForRSSIChange()");
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		// RSSI changes are a system broadcast, so this receiver is registered without an export
		// flag on every SDK level.
		registerReceiver(rssiReceiver, intentfilter);
	}
	
}
