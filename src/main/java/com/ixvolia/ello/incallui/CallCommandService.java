/*
 * Turns in-call UI commands into numbered messages for the CallModeler. Each method logs, then
 * builds a message with callService.obtainMessage and passes it to callService.sendMessage. The
 * message's what code names the command, and its first argument carries the call id where one
 * applies. The second argument is zero except for DTMF and pause. Adding a call goes to
 * PhoneUtils, and the speaker is set on the modeler directly without a message.
 */
package com.ixvolia.ello.incallui;

import android.content.Context;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.services.telephony.common.CallCommands;
import com.selnevan.ello.debug.DebugLog;

final class CallCommandService implements CallCommands {
	private final Context context;
	private final CallModeler callService;
	
	public CallCommandService(Context context, CallModeler callService) {
		this.context = context;
		this.callService = callService;
	}

	@Override
	public final void addCall2() {
		DebugLog.logInfo("SmartChat:CallCommandService", "addCall()");
		PhoneUtils.startNewCall();
	}

	@Override
	public final void answerCall(final int callId) {
		DebugLog.logInfo("SmartChat:CallCommandService", "answerCall");
		callService.sendMessage(callService.obtainMessage(10, callId, 0));
	}
	
	@Override
	public final void handoutCall2(int callId){
		DebugLog.logInfo("SmartChat:CallCommandService","handoutCall() : callId : "+callId);
		callService.sendMessage(callService.obtainMessage(26, callId, 0));
	}
	
	@Override
	public final void merge2() {
		DebugLog.logInfo("SmartChat:CallCommandService", "merge()");
		callService.sendMessage(callService.obtainMessage(25, 0, 0));
	}

	@Override
	public final void playDtmfTone2(final char keyChar, final boolean pressed) {
		DebugLog.logInfo("SmartChat:CallCommandService", "playDtmfTone() : " + keyChar );
		
		// Maps the key to a tone index: '0'–'9' to 0–9, '*' to 10, '#' to 11, and A–E in either
		// case to 12–16; any other character gets its code minus '0'.
		int digit = 0;
		switch (keyChar) {
                case '1': digit = 1; break;
                case '2': digit = 2; break;
                case '3': digit = 3; break;
                case '4': digit = 4; break;
                case '5': digit = 5; break;
                case '6': digit = 6; break;
                case '7': digit = 7; break;
                case '8': digit = 8; break;
                case '9': digit = 9; break;
                case '0': digit = 0; break;
                case '*': digit = 10; break;
                case '#': digit = 11; break;
                case 'A': case 'a': digit = 12; break;
                case 'B': case 'b': digit = 13; break;
                case 'C': case 'c': digit = 14; break;
                case 'D': case 'd': digit = 15; break;
                case 'E': case 'e': digit = 16; break;
                default: digit = keyChar - '0'; break;
        } 
		// A press sends 300 as the second argument and a release sends -1; for example, pressing
		// '#' queues code 22 with 11 and 300.
		int time =  pressed? 300 : -1 ;
		this.callService.sendMessage(callService.obtainMessage(22, digit, time));
		
	}
	
	@Override
	public final void stopDtmfTone2() {
		DebugLog.logInfo("SmartChat:CallCommandService", "stopDtmfTone() : " );
		this.callService.sendMessage(callService.obtainMessage(23,0,0));
	}
	
	@Override
	public final  void swap2() {
		DebugLog.logInfo("SmartChat:CallCommandService", "swap()");
		callService.sendMessage(callService.obtainMessage(24, 0, 0));
	}

	@Override
	public final  void rejectCall2(Call call, boolean sendMessage,
			final String message) {
		DebugLog.logInfo("SmartChat:CallCommandService", "rejectCall");
		if(call!=null)
		DebugLog.logDebug("SmartChat:CallCommandService", "rejectCall()" + "  callId="+call.getCallId() +"  rejectWithMessage="+ sendMessage +"  message="+ message);
		// The text message goes out before the reject (code 11) is queued, and only when
		// sendMessage is true and the number is non-empty.
		if (sendMessage && !call.getNumber().isEmpty()) {
            SmsUtils.sendMessage(call.getNumber(), message);
        }
		callService.sendMessage(callService.obtainMessage(11, call.getCallId(), 0));

	}

	@Override
	public final void pauseCall(int callId) {
		// Unlike the other commands, the call id is sent in both message arguments.
		callService.sendMessage(callService.obtainMessage(19, callId, callId));
	}

	@Override
	public final void disconnectCall(final int id) {
		DebugLog.logInfo("SmartChat:CallCommandService", "disconnectCall");
		callService.sendMessage(callService.obtainMessage(16, id, 0));
	}

	@Override
	public final void hold2(int callId, boolean yesno) {
		
		DebugLog.logInfo("SmartChat:CallCommandService", "hold() callId : "+ callId +"  hold : " + yesno );
		// Hold maps to code 12 and resume to 13, both carrying the call id.
		callService
				.sendMessage(callService
						.obtainMessage(
								yesno == true ? 12
										: 13,
								callId, 0));
		
	}

	@Override
	public final void mute2(final boolean yesno) {
		DebugLog.logInfo("SmartChat:CallCommandService", "mute()");
		// Mute is code 14 and unmute is 15, with no call id.
		callService
				.sendMessage(callService
						.obtainMessage(
								yesno ? 14 : 15,
								0, 0));
	}
	
	@Override
	public final void setSpeaker(final boolean yesno) {
		// The only command applied by a direct call on the modeler instead of a queued message.
		callService.setSpeakerOn(yesno);
	}

	@Override
	public final void switchToVideoCall(int callId) {
		DebugLog.logInfo("SmartChat:CallCommandService", "switchToVideoCall callid : "+ callId);
		// Codes 31, 32 and 33 cover switching to, accepting and rejecting a video call, each with
		// the call id.
		this.callService.sendMessage(this.callService.obtainMessage(31, callId, 0));
	}

	@Override
	public final void acceptVideoCall(int callId) {
		DebugLog.logInfo("SmartChat:CallCommandService", "acceptVideoCall callid : "+ callId);
		this.callService.sendMessage(this.callService.obtainMessage(32, callId, 0));
	}

	@Override
	public final void rejectVideoCall(int callId) {
		DebugLog.logInfo("SmartChat:CallCommandService", "rejectVideoCall callid : "+ callId);
		this.callService.sendMessage(this.callService.obtainMessage(33, callId, 0));
	}
	
	@Override
	public final void onVolumeChange(boolean bVolumeDown) {
		DebugLog.logInfo("SmartChat:CallCommandService", "onVolumeChange : bVolumeDown : "+ bVolumeDown);
		
		// Volume down sends code 36 and volume up sends 35.
		this.callService.sendMessage(bVolumeDown ? this.callService.obtainMessage(36,0,0)
				:this.callService.obtainMessage(35,0,0));
	}
	@Override
	public final void onVolumeKeyPressed2(Boolean pressed) {
		DebugLog.logInfo("SmartChat:CallCommandService", "onVolumeKeyPressed()");
		// pressed is unboxed here, so a null value throws; true is sent as 1 and false as 0 under
		// code 30.
		this.callService.sendMessage(this.callService.obtainMessage(30,pressed?1:0,0));
	}
}
