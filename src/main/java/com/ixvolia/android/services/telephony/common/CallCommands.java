package com.ixvolia.android.services.telephony.common;

/**
 * The commands the in-call screens send to the call service.
 */
public interface CallCommands {
    void addCall2();
    void answerCall(int callId);
    void handoutCall2(int callId);
    void merge2();
    void playDtmfTone2(char keyChar, boolean pressed);
    void stopDtmfTone2();
    void swap2();
    void rejectCall2(Call call, boolean sendMessage, String message);
    /** Sets the audio mode given in callId's place (the mode travels as the message's arg2). */
    void pauseCall(int callId);
    void disconnectCall(int id);
    void hold2(int callId, boolean yesno);
    void mute2(boolean yesno);
    void setSpeaker(boolean yesno);
    void switchToVideoCall(int callId);
    void acceptVideoCall(int callId);
    void rejectVideoCall(int callId);
    void onVolumeChange(boolean bVolumeDown);
    void onVolumeKeyPressed2(Boolean pressed);
}
