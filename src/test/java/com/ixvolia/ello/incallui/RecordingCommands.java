package com.ixvolia.ello.incallui;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.services.telephony.common.CallCommands;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the screens' commands on to the app's CallCommandService and notes each one, so a test
 * can see what a click sent.
 */
final class RecordingCommands implements CallCommands {
    final List<String> sent = new ArrayList<String>();
    private final CallCommands target;

    RecordingCommands(CallCommands target) {
        this.target = target;
    }

    @Override public void addCall2() { sent.add("addCall"); target.addCall2(); }
    @Override public void answerCall(int callId) { sent.add("answer " + callId); target.answerCall(callId); }
    @Override public void handoutCall2(int callId) { sent.add("handout " + callId); target.handoutCall2(callId); }
    @Override public void merge2() { sent.add("merge"); target.merge2(); }
    @Override public void playDtmfTone2(char keyChar, boolean pressed) { sent.add("dtmf " + keyChar); target.playDtmfTone2(keyChar, pressed); }
    @Override public void stopDtmfTone2() { target.stopDtmfTone2(); }
    @Override public void swap2() { sent.add("swap"); target.swap2(); }
    @Override public void rejectCall2(Call call, boolean sendMessage, String message) {
        sent.add("reject " + call.getCallId() + " " + sendMessage + " " + message);
        target.rejectCall2(call, sendMessage, message);
    }
    @Override public void pauseCall(int mode) { sent.add("audioMode " + mode); target.pauseCall(mode); }
    @Override public void disconnectCall(int id) { sent.add("hangup " + id); target.disconnectCall(id); }
    @Override public void hold2(int callId, boolean yesno) { sent.add("hold " + callId + " " + yesno); target.hold2(callId, yesno); }
    @Override public void mute2(boolean yesno) { sent.add("mute " + yesno); target.mute2(yesno); }
    @Override public void setSpeaker(boolean yesno) { sent.add("speaker " + yesno); target.setSpeaker(yesno); }
    @Override public void switchToVideoCall(int callId) { sent.add("video " + callId); target.switchToVideoCall(callId); }
    @Override public void acceptVideoCall(int callId) { sent.add("acceptVideo " + callId); target.acceptVideoCall(callId); }
    @Override public void rejectVideoCall(int callId) { sent.add("rejectVideo " + callId); target.rejectVideoCall(callId); }
    @Override public void onVolumeChange(boolean down) { target.onVolumeChange(down); }
    @Override public void onVolumeKeyPressed2(Boolean pressed) { target.onVolumeKeyPressed2(pressed); }
}
