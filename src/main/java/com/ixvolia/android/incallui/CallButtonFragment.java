package com.ixvolia.android.incallui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;

/**
 * Base of the call button skins. The presenter's CallButtonView calls are passed on to the
 * skin's hooks (setCallState, setMute, showHold ...); a hook a skin has no use for does nothing.
 */
public abstract class CallButtonFragment
        extends BasePresenterFragment<CallButtonPresenter, Ui>
        implements CallButtonPresenter.CallButtonView, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, PopupMenu.OnDismissListener,
        PopupMenu.OnMenuItemClickListener {
    /** The mute state the user last chose; AudioModeProvider reports it. */
    public static boolean isMuted = false;
    /** True while a call is up; cleared when the last call ends. */
    public static boolean callActive = false;

    /** The mute state this screen keeps for the current call. */
    protected boolean muteState = false;
    /** A merge needs room for this many users in a conference. */
    protected int minConfUsers = 3;
    protected int maxConferenceUsers = 3;

    @Override
    public abstract CallButtonPresenter createPresenter();

    @Override
    final CallButtonPresenter.CallButtonView getPresenterView() {
        return getCallButtonView();
    }

    public CallButtonPresenter.CallButtonView getCallButtonView() {
        return getCallButtonUi();
    }

    public CallButtonPresenter.CallButtonView getCallButtonUi() {
        return this;
    }

    protected int getLayoutId() {
        return getLayoutResId();
    }

    protected int getLayoutResId() {
        return R.layout.callButtonFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        callActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseUi();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onFinishUi();
    }

    private InCallActivity getInCallActivity() {
        return getActivity() instanceof InCallActivity ? (InCallActivity) getActivity() : null;
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    // CallButtonView, passed on to the skin's hooks.

    @Override
    public void setAudioRoute(int mode) {
        setAudioMode(mode);
    }

    @Override
    public void updateCallState(InCallPresenter.InCallState newState, CallList callList) {
        setCallState(newState, callList);
    }

    @Override
    public void setVoiceMode(boolean enabled) {
        setEnabled(enabled);
        setActionsEnabled(enabled);
    }

    @Override
    public void setDialpadVisible(boolean visible, boolean newlyShown) {
        InCallActivity activity = getInCallActivity();
        if (activity != null) {
            activity.displayDialpad(visible);
        }
    }

    @Override
    public void toggleDialpad() {
        InCallActivity activity = getInCallActivity();
        if (activity != null) {
            activity.displayDialpad(!activity.isDialpadShowing());
        }
    }

    @Override
    public void setMuteChecked(boolean checked) {
        setMute(checked);
    }

    @Override
    public void setAudioRouteState(int supportedRouteMask) {
        refresh();
    }

    @Override
    public void refreshSpeakerState() {
        refresh();
    }

    @Override
    public void setHoldChecked(boolean checked) {
        setHoldSelected(checked);
    }

    /** The presenter passes whether the call is on hold, which the hold button shows. */
    @Override
    public void setHoldEnabled(boolean onHold) {
        setHoldSelected(onHold);
    }

    @Override
    public void setMergeVisible(boolean visible) {
        showMerge(visible);
    }

    @Override
    public void setMergeEnabled(boolean enabled) {
        enableMergeCall(enabled);
    }

    @Override
    public void setMuteVisible(boolean visible) {
        setMuteEnabled(visible);
    }

    @Override
    public void setSwapEnabled(boolean enabled) {
    }

    @Override
    public void setHoldVisible(boolean visible) {
        showHold(visible);
    }

    @Override
    public void setSwapVisible(boolean visible) {
        showSwapButton(visible);
    }

    @Override
    public void setAddCallVisible(boolean visible) {
        showAddCallButton(visible);
        showAddCall2(visible);
    }

    @Override
    public void setAddCallEnabled(boolean enabled) {
        enableAddCall(enabled);
        enableAddCall2(enabled);
    }

    @Override
    public void hideCallOptions() {
        hidePauseVideoButton();
        hideManageConferenceButton();
    }

    @Override
    public void setVideoCallEnabled(boolean enabled) {
        showChangeToVideoButton(enabled);
        enableVideoCallingIcon(!enabled);
    }

    @Override
    public void resetCallButtons() {
        showAudioButton();
        showSpeakerButton();
    }

    @Override
    public void setHandoverVisible(boolean visible) {
        setCallButtonsForHandover(visible);
    }

    @Override
    public void hideDialpadButton() {
    }

    @Override
    public void hideSwapButton() {
        showSwapButton(false);
    }

    @Override
    public void hideMergeButton() {
        showMerge(false);
    }

    // Hooks of the skins.

    public void setCallState(InCallPresenter.InCallState inCallState, CallList callList) {
    }

    public void setAudioMode(int mode) {
        setAudio2(mode);
    }

    public void setAudio2(int mode) {
    }

    public void setEnabled(boolean isEnabled) {
    }

    public void setActionsEnabled(boolean isEnabled) {
    }

    public void setMute(boolean isSelected) {
    }

    public void setMuteEnabled(boolean isEnabled) {
    }

    public void setHoldSelected(boolean isSelected) {
    }

    /** The hold state changed; notify asks the presenter's hold listeners to be told too. */
    public void setHoldState(boolean on, boolean notify) {
        setHoldSelected(on);
    }

    public void enableHold(boolean isEnabled) {
    }

    public void showHold(boolean show) {
    }

    public void showMerge(boolean show) {
    }

    public void enableMergeCall(boolean enabled) {
    }

    public void showSwapButton(boolean show) {
    }

    public void showAddCallButton(boolean show) {
    }

    public void showAddCall2(boolean visible) {
    }

    public void enableAddCall(boolean enabled) {
    }

    public void enableAddCall2(boolean enabled) {
    }

    public void showChangeToVideoButton(boolean show) {
    }

    public void enableVideoCallingIcon(boolean flag) {
    }

    public void showAudioButton() {
    }

    public void showSpeakerButton() {
    }

    public void hidePauseVideoButton() {
    }

    public void hideManageConferenceButton() {
    }

    public void showManageConferenceCallButton(boolean visible) {
    }

    public void setCallButtonsForHandover(boolean isEnabled) {
    }

    public void refresh() {
    }

    public void refreshAudioPopup() {
    }

    protected void updateAudioButtons() {
    }

    protected boolean isAudioRouteAvailable(int route) {
        return (AudioModeProvider.getInstance().getAudioMode() & route) == route;
    }

    public void updateSpeakerState(boolean checked, boolean isNewPress) {
    }

    public void onSpeakerChanged(boolean value) {
    }

    public boolean isCallActivityVisible() {
        InCallActivity activity = getInCallActivity();
        return activity != null && activity.isActivityVisible();
    }

    public void showDialpad() {
        setDialpadVisible(true, true);
    }

    public boolean isDialpadShowing() {
        InCallActivity activity = getInCallActivity();
        return activity != null && activity.isDialpadShowing();
    }

    /** Opens the contact card of the call's number, offering to create one if there is none. */
    public void callContact(String callId) {
        com.ixvolia.android.services.telephony.common.Call call =
                CallList.getInstance().getCallById(callId);
        if (call != null && getActivity() != null) {
            getActivity().startActivity(new android.content.Intent(
                    android.provider.ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                    android.net.Uri.fromParts("tel", call.getNumber(), null)));
        }
    }

    /** Brings the held call, or conference, with this number to the front. */
    public void swapConferenceCall(String number) {
        AudioModeController.getInstance().swapCall();
    }

    public void selectSecondaryCall(String number) {
        AudioModeController.getInstance().swapCall();
    }

    public void playDtmfTone(String digits) {
        com.ixvolia.android.services.telephony.common.CallCommands commands =
                CallActionHelper.commands();
        if (commands != null) {
            for (int i = 0; i < digits.length(); i++) {
                commands.playDtmfTone2(digits.charAt(i), true);
            }
        }
    }

    public void stopDtmfTone(String digits) {
        com.ixvolia.android.services.telephony.common.CallCommands commands =
                CallActionHelper.commands();
        if (commands != null) {
            commands.stopDtmfTone2();
        }
    }

    protected void initPresenter() {
    }

    public void onPauseUi() {
    }

    protected void onFinishUi() {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onDismiss(PopupMenu menu) {
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }
}
