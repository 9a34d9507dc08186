package com.ixvolia.ello.incallui;

import android.content.Context;

import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallActionHelper;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.debug.DebugLog;

import java.util.List;

/**
 * Carries CallModeler's call and audio events into CallList, AudioModeProvider and
 * InCallPresenter, and gives the screens the command service to act through.
 */
final class CallStateHandler implements CallModeler.CallModelerListener {
    private static final String TAG = "SmartChat:CallStateHandler";
    private final Context context;

    CallStateHandler(TelephoneService service, CallModeler callModeler,
            CallCommandService commandService) {
        context = service;
        CallActionHelper.setCommands(commandService);
        InCallPresenter.getInstance().setUp(service, CallList.getInstance(),
                AudioModeProvider.getInstance());
        callModeler.addListener(this);
    }

    @Override
    public void onDisconnected(Call call) {
        DebugLog.logDebug(TAG, "onDisconnected " + call);
        CallList.getInstance().onDisconnect(call);
    }

    @Override
    public void onCallListUpdated(List<Call> callList) {
        CallList.getInstance().onUpdate(callList);
    }

    @Override
    public void onIncomingCall(Call incomingCall) {
        CallList.getInstance().onIncoming(incomingCall);
    }

    @Override
    public void onAudioModeChanged(int mode, boolean isMuted) {
        AudioModeProvider.getInstance().setAudioMode(context, mode, isMuted);
    }

    @Override
    public void onBluetoothStatusChanged(int bluetoothConnectedStatus) {
        AudioModeProvider.getInstance().notifyAudioRouteChanged(
                AudioModeProvider.getInstance().getSupportedModes());
    }

    @Override
    public void onSupportedModesChanged(int supportedCallCapabilities) {
        AudioModeProvider.getInstance().setSupportedModes(supportedCallCapabilities);
    }

    @Override
    public void onHandoverStatusChanged(int hoStatus) {
        InCallPresenter.getInstance().notifyHandoverStatus(hoStatus);
    }
}
