/*
 * Runs the screen for an ongoing video call, identified by the session id in its launch intent. It
 * places the remote video and the local camera preview into two frame containers and offers
 * buttons for camera, audio route, microphone mute, video mute, switching to audio and hang-up.
 * onCreate wires these up and registers a call-state monitor, a broadcast receiver, an audio mode
 * listener, an orientation listener and this screen as the engine's in-call listener;
 * releaseResources undoes them from both finish and onDestroy. updateVideoViews rebuilds both
 * containers on resume, on orientation change and on video mute, and closes the screen once the
 * session has ended. Three static flags carry the user's mute and route choices across screen
 * instances, and onCreate replays them.
 */
package com.ixvolia.ello.incallui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvolia.android.incallui.AudioModeController;
import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallStateMonitor;
import com.ixvolia.android.incallui.CameraIdResolver;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.media.NgnCallState;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ui.util.AvCallManager;

import java.util.ArrayList;

/**
 * Acts as the click handler for every button, as the listener for the audio route popup, for audio
 * mode changes from AudioModeProvider and for engine call events, so all of these callbacks arrive
 * on this one object.
 */
public class InCallUiVideoFragment extends Activity implements View.OnClickListener,
        PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener,
        AudioModeProvider.AudioModeListener, NgnEngine.InCallEventListener {

    private static final String TAG = "SmartChat:InCallUiVideoFragment";
    /**
     * Static, so it survives this screen being recreated during the same call; it is true while
     * the user has muted the microphone here, replayed in onCreate and reset only on hang-up.
     */
    public static boolean audioMuteRequested = false;
    /**
     * Same lifetime and reset rule as audioMuteRequested, for the video mute.
     */
    public static boolean videoMuteRequested = false;
    /**
     * Set once the user touches the audio route button, after which onCreate stops choosing a
     * default route for later screens of the call.
     */
    public static boolean audioSwitchRequested = false;

    /**
     * Stays 0 unless the intent carries a positive "sessionId"; every call into AvSession and
     * AvCallManager is keyed by it.
     */
    private long sessionId;
    /**
     * Wall-clock milliseconds from the intent, used as the start point for the duration text.
     */
    long connectTime;
    private Display display;
    private String contactNumber;
    /**
     * Value 1 makes updateVideoViews fetch the local view before the remote one; any other value
     * attaches the remote view first.
     */
    int callMediaType;
    private FrameLayout localViewContainer;
    /**
     * Shown in the local container in place of the camera preview while video is muted or no
     * preview view is available.
     */
    private ImageView localPlaceholder;
    private FrameLayout remoteViewContainer;
    private View localView;
    private View remoteView;
    private ImageView changeCameraButton;
    private ImageView audioRouteButton;
    private ImageView switchToAudioButton;
    private TextView contactNameText;
    TextView durationText;
    /**
     * Null until the first video mute toggle, then "true" while muted and "false" while not; any
     * non-empty value other than "false" hides the local preview.
     */
    private String videoMuteState = null;
    private LinearLayout videoControls;
    private RelativeLayout topBarLayout;
    /**
     * Created with the object so it exists before onCreate registers it; releaseResources sets it
     * to null after unregistering.
     */
    private BroadcastReceiver callReceiver = new InCallVideoReceiver(this);
    private PopupMenu audioPopup;
    /**
     * Kept in step by showAudioPopup4 and onDismiss, so updateAudioButtons knows whether an open
     * popup must be rebuilt.
     */
    private boolean audioPopupShowing;
    private CallStateMonitor callStateMonitor;
    private ImageButton micButton;
    private ImageButton endCallButton;
    private ImageButton videoButton;
    private PowerManager powerManager;
    /**
     * Turns the screen off when the proximity sensor is covered; acquired in onResume and released
     * in onPause and releaseResources.
     */
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * Holds the mute state read before the last toggle, not the state after it.
     */
    private boolean microphoneMuted;
    /**
     * Static and, like microphoneMuted, holds the state read before the last toggle.
     */
    private static boolean videoMuteOn;
    long callStartTime;
    /**
     * Restarted on every user interaction, so the controls stay up until five seconds after the
     * last touch.
     */
    private UserInactivityTimer inactivityTimer;

    /**
     * Counts down 5000 ms with 1000 ms ticks; only the end of the countdown matters, since onTick
     * does nothing.
     */
    public final class UserInactivityTimer extends CountDownTimer {
        public UserInactivityTimer() {
            super(5000, 1000);
        }

        @Override
        public final void onFinish() {
            // Hiding both the bottom controls and the top bar leaves the video full-screen until
            // the next touch.
            DebugLog.logDebug(TAG, "UserInactivityTimer : onFinish");
            displayVideoControls2(false);
            displayTopBarLayout2(false);
        }

        @Override
        public final void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Looks the call's number up among the contacts and shows the first match's ordered display
     * name, falling back to the raw number when the lookup returns null, an empty list or a null
     * first entry.
     */
    final void updateContactDisplay() {
        DebugLog.logDebug(TAG, "updateContactDisplay");
        ArrayList<NgnContact> contactList = Engine.initMediaStack().getCallService()
                .getContacts(new NgnPhoneNumber(contactNumber));
        if (contactList != null && contactList.size() > 0) {
            DebugLog.logDebug(TAG, "contactList size for contactNumber : " + contactNumber
                    + " is : " + contactList.size());
            // With several contacts sharing the number, only the first one returned is used.
            NgnContact contact = contactList.iterator().next();
            if (contact != null) {
                String contactDiaplyName = contact.getDisplayNameByOrder();
                DebugLog.logDebug(TAG, "contactDiaplyName : " + contactDiaplyName);
                contactNameText.setText(contactDiaplyName);
            } else {
                DebugLog.logDebug(TAG, "contactNumber : " + contactNumber);
                contactNameText.setText(contactNumber);
            }
        } else {
            DebugLog.logDebug(TAG, "contactNumber : " + contactNumber);
            contactNameText.setText(contactNumber);
        }
    }

    // Shows the time elapsed since the call was connected.
    void updateCallDuration() {
        // Elapsed milliseconds are turned into whole seconds for formatElapsedTime; for example
        // 75,000 ms becomes 75 s, shown as "01:15", and an hour or more adds an hours field.
        long elapsed = System.currentTimeMillis() - connectTime;
        durationText.setText(DateUtils.formatElapsedTime(elapsed / 1000L));
    }

    /**
     * Null-checked because the views may not be looked up yet or the screen may be torn down when
     * the timer fires.
     */
    private void displayVideoControls2(boolean show) {
        DebugLog.logDebug(TAG, "displayVideoControls() => " + show);
        if (videoControls != null) {
            if (show) {
                videoControls.setVisibility(View.VISIBLE);
            } else {
                videoControls.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears both containers and rebuilds them from the session; if the session is missing or no
     * longer ongoing the screen finishes instead.
     */
    final void updateVideoViews() {
        if (localViewContainer != null) {
            // Emptying the containers first lets the same views be re-added without being attached
            // twice.
            localViewContainer.removeAllViews();
        }
        if (remoteViewContainer != null) {
            remoteViewContainer.removeAllViews();
        }

        AvSession session = AvSession.getSessionById(sessionId);
        // Both branches below attach the same views and start the same preview; they differ only
        // in whether the local or the remote view is fetched first.
        if (session != null && session.isOngoing()) {
            DebugLog.logDebug(TAG, "callMediaType : " + callMediaType);
            if (callMediaType == 1) {
                // A null videoMuteState counts as not muted, so the camera view is used until the
                // user mutes video.
                if (!TextUtils.isEmpty(videoMuteState) && !videoMuteState.equalsIgnoreCase("false")) {
                    localView = null;
                } else {
                    localView = session.getVideoProducerView(this);
                }
                remoteView = session.makeVideoCall2(this);
                if (remoteView != null && remoteViewContainer != null) {
                    DebugLog.logDebug(TAG, "mRemoteView not null");
                    // A view that still has a parent cannot be added to another ViewGroup, so it
                    // is detached from wherever it currently sits before addView.
                    final ViewParent parent = remoteView.getParent();
                    if ((parent != null) && (parent instanceof ViewGroup)) {
                        ((ViewGroup) parent).removeView(remoteView);
                    }
                    remoteViewContainer.addView(remoteView);
                }
                // The preview is started whether or not a local view was obtained, so it runs
                // before the local view is placed.
                session.startVideoProducerCameraPreview2();
                if (localView != null && localViewContainer != null) {
                    DebugLog.logDebug(TAG, "mLocalView not null 1");
                    final ViewParent parent = localView.getParent();
                    if ((parent != null) && (parent instanceof ViewGroup)) {
                        ((ViewGroup) parent).removeView(localView);
                    }

                    // Puts the small local surface in front of the remote surface, which would
                    // otherwise cover it.
                    if (localView instanceof SurfaceView) {
                        ((SurfaceView) localView).setZOrderOnTop(true);
                    }
                    localViewContainer.setVisibility(View.VISIBLE);
                    localViewContainer.addView(localView);
                } else {
                    // With video muted or no preview view, the container still shows, holding the
                    // placeholder image instead.
                    if (localViewContainer != null) {
                        localViewContainer.setVisibility(View.VISIBLE);
                        localViewContainer.addView(localPlaceholder);
                    }
                }
            } else {
                // Same steps as the branch above, with the remote view attached before the local
                // view is fetched.
                remoteView = session.makeVideoCall2(this);
                if (remoteView != null && remoteViewContainer != null) {
                    DebugLog.logDebug(TAG, "mRemoteView not null");
                    final ViewParent parent = remoteView.getParent();
                    if ((parent != null) && (parent instanceof ViewGroup)) {
                        ((ViewGroup) parent).removeView(remoteView);
                    }
                    remoteViewContainer.addView(remoteView);
                }
                if (!TextUtils.isEmpty(videoMuteState) && !videoMuteState.equalsIgnoreCase("false")) {
                    localView = null;
                } else {
                    localView = session.getVideoProducerView(this);
                }

                session.startVideoProducerCameraPreview2();
                if (localView != null && localViewContainer != null) {
                    DebugLog.logDebug(TAG, "mLocalView not null 2");
                    final ViewParent parent = localView.getParent();
                    if ((parent != null) && (parent instanceof ViewGroup)) {
                        ((ViewGroup) parent).removeView(localView);
                    }

                    if (localView instanceof SurfaceView) {
                        ((SurfaceView) localView).setZOrderOnTop(true);
                    }
                    localViewContainer.setVisibility(View.VISIBLE);
                    localViewContainer.addView(localView);
                } else {
                    if (localViewContainer != null) {
                        localViewContainer.setVisibility(View.VISIBLE);
                        localViewContainer.addView(localPlaceholder);
                    }
                }

            }
        } else {
            // A session that has ended or cannot be found leaves nothing to display, so the screen
            // closes itself.
            finish();
        }
    }

    private void displayTopBarLayout2(boolean show) {
        DebugLog.logDebug(TAG, "displayTopBarLayout() => " + show);
        if (topBarLayout != null) {
            if (show) {
                topBarLayout.setVisibility(View.VISIBLE);
            } else {
                topBarLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from both finish and onDestroy; nulling each container and the receiver after use
     * makes the second call skip them, which matters because unregistering a receiver twice
     * throws.
     */
    private void releaseResources() {
        if (localViewContainer != null) {
            localViewContainer.removeAllViews();
            localViewContainer = null;
        }
        if (remoteViewContainer != null) {
            remoteViewContainer.removeAllViews();
            remoteViewContainer = null;
        }
        if (callReceiver != null) {
            this.unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        // The wake lock is released only if it is held, so repeated calls are harmless.
        releaseProximitySensor();
        AudioModeProvider.getInstance().removeListener(this);
        orientationListener.disable();
        // Cleared only if it still points here, so a newer screen that has already registered
        // itself keeps its registration.
        if (NgnEngine.inCallEventListener == this) {
            NgnEngine.inCallEventListener = null;
        }
    }

    /**
     * Reads the session's current microphone mute and sets the opposite; the button image, the
     * selection and the static flag are then derived from the state read before the change.
     */
    private void toggleMicrophoneMute() {
        DebugLog.logDebug(TAG, "audioMuteClicked");
        microphoneMuted = AvCallManager.isMicrophoneOnMute2(sessionId);
        DebugLog.logDebug(TAG, "isMicrophoneMuteOn : " + microphoneMuted);
        AvCallManager.setMicrophoneMute2(sessionId, !microphoneMuted);
        // For example, if the microphone was unmuted, microphoneMuted is false, the call sets mute
        // on, the mute-on image is shown and the button becomes selected.
        micButton.setImageResource(microphoneMuted ? R.drawable.onscreen_mute_off_button
                : R.drawable.onscreen_mute_on_button);
        micButton.setSelected(!microphoneMuted);
        // The flag ends up equal to the new mute state, which onCreate later replays.
        if (microphoneMuted) {
            audioMuteRequested = false;
        } else {
            audioMuteRequested = true;
        }
    }

    /**
     * Works like toggleMicrophoneMute for video, and also enables the camera switch, updates
     * videoMuteState and rebuilds the video views.
     */
    private void toggleVideoMute() {
        DebugLog.logDebug(TAG, "videoMuteClicked");
        videoMuteOn = AvCallManager.isVideoOnMute2(sessionId);
        DebugLog.logDebug(TAG, "isVideoMuteOn : " + videoMuteOn);
        AvCallManager.setVideoMute2(sessionId, !videoMuteOn);
        videoButton.setImageResource(videoMuteOn ? R.drawable.ic_on_video_mute
                : R.drawable.ic_on_video);
        videoButton.setSelected(!videoMuteOn);
        // The camera switch is enabled and fully opaque (alpha 255) only when video was muted
        // before this toggle, that is, when video is now on; otherwise it is dimmed to alpha 100.
        changeCameraButton.setEnabled(videoMuteOn);
        changeCameraButton.setImageAlpha(videoMuteOn ? 255 : 100);
        // Was muted, so now unmuted, gives "false"; was unmuted gives "true", which makes
        // updateVideoViews show the placeholder.
        videoMuteState = videoMuteOn ? "false" : "true";
        updateVideoViews();
        if (videoMuteOn) {
            videoMuteRequested = false;
        } else {
            videoMuteRequested = true;
        }

    }

    // Route bits used here: 2 bluetooth, 4 wired headset, 8 speaker.
    private static boolean hasAudioRoute(final int route) {
        // True only when every bit of route is in the supported mask; for example, with mask 10,
        // route 8 gives 8 & 10 = 8, which is true, and route 4 gives 0, which is false.
        return (route == (route & AudioModeProvider.getInstance().getSupportedModes()));
    }

    /**
     * Builds a fresh popup each time, because item states cannot change while a popup is showing,
     * and anchors it to the audio route button.
     */
    private void showAudioPopup4() {
        DebugLog.logDebug(TAG, "showAudioPopup()...");
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getApplicationContext(),
                R.style.InCallPopupMenuStyleB);
        audioPopup = new PopupMenu(contextThemeWrapper, audioRouteButton);
        audioPopup.getMenuInflater().inflate(R.menu.incall_audio_routing_options,
                audioPopup.getMenu());
        audioPopup.setOnMenuItemClickListener(this);
        audioPopup.setOnDismissListener(this);
        Menu menu = audioPopup.getMenu();

        MenuItem speakerItem = menu.findItem(R.id.audio_mode_speaker);
        // Each route item is enabled only if its bit is in the supported modes.
        speakerItem.setEnabled(hasAudioRoute(8));

        MenuItem handsetItem = menu.findItem(R.id.audio_mode_earpiece);
        // The handset item is always shown; it routes to the wired headset when one is plugged
        // in, otherwise to the earpiece.
        boolean usingHeadset = hasAudioRoute(4);
        DebugLog.logDebug(TAG, "usingHeadset : " + usingHeadset);

        // Show 'handset' whether or not a wired headset is being used.
        handsetItem.setVisible(true);
        handsetItem.setEnabled(true);

        MenuItem bluetoothItem = menu.findItem(R.id.audio_mode_bluetooth);
        bluetoothItem.setEnabled(hasAudioRoute(2));

        audioPopup.show();
        // Lets updateAudioButtons find the open popup and rebuild it when the audio mode changes.
        audioPopupShowing = true;
    }

    private void releaseProximitySensor() {
        DebugLog.logDebug(TAG, "releaseProxmitySensor");
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    /**
     * Engine callback; runOnUiThread runs the refresh at once when already on the UI thread and
     * otherwise posts it there, since it touches views.
     */
    @Override
    public final void onRotationAngleChange() {
        DebugLog.logDebug(TAG, "onRoationAngleChange called");
        runOnUiThread(new VideoFragmentRefreshTask(this));
    }

    @Override
    public final void onAudioModeChanged(int newMode) {
        DebugLog.logDebug(TAG, "onAudioMode : newMode : " + newMode);
        updateAudioButtons(newMode);
    }

    /**
     * Picks one icon for the audio route button from the current mode and the available routes,
     * and rebuilds an open route popup so its items match.
     */
    private void updateAudioButtons(int audioMode) {
        DebugLog.logDebug(TAG, "updateAudioButtons : audioMode : " + audioMode);
        boolean showMoreIndicator = false;
        boolean showBluetoothIcon = false;
        boolean showSpeakerphoneOnIcon = false;
        boolean showHandsetIcon = false;

        boolean bluetoothSupported = hasAudioRoute(AudioMode.BLUETOOTH);
        boolean headsetSupported = hasAudioRoute(AudioMode.HEADSET);
        boolean speakerSupported = hasAudioRoute(AudioMode.SPEAKER);
        DebugLog.logDebug(TAG, "updateAudioButtons : bluetoothSupported : " + bluetoothSupported
                + " headsetSupported : " + headsetSupported + " speakerSupported : "
                + speakerSupported);

        // When bluetooth is available the icon follows the current mode: bluetooth, speaker, or
        // handset for anything else.
        if (bluetoothSupported) {
            if (audioMode == AudioMode.BLUETOOTH) {
                showBluetoothIcon = true;
                showMoreIndicator = true;
            } else if (audioMode == AudioMode.SPEAKER) {
                showMoreIndicator = true;
                showSpeakerphoneOnIcon = true;
            } else {
                showMoreIndicator = true;
                showHandsetIcon = true;
            }
        } else if (headsetSupported) {
            // With a wired headset but no bluetooth, only speaker or handset are shown.
            if (audioMode == AudioMode.SPEAKER) {
                showSpeakerphoneOnIcon = true;
            } else {
                showHandsetIcon = true;
            }
        } else if (audioMode != AudioMode.EARPIECE) {
            showSpeakerphoneOnIcon = true;
        }

        // Finally, update the "More options" button state accordingly.
        DebugLog.logDebug(TAG, "showMoreIndicator: " + showMoreIndicator);
        DebugLog.logDebug(TAG, "showBluetoothIcon: " + showBluetoothIcon);
        DebugLog.logDebug(TAG, "showSpeakerphoneOnIcon: " + showSpeakerphoneOnIcon);
        DebugLog.logDebug(TAG, "showHandsetIcon: " + showHandsetIcon);

        // Priority order is bluetooth, then handset, then speaker; for example, bluetooth support
        // with mode SPEAKER sets only the speaker flag, so the speaker icon is chosen.
        if (showBluetoothIcon) {
            audioRouteButton.setVisibility(View.VISIBLE);
            audioRouteButton.setImageResource(R.drawable.ic_route_bluetooth);
        } else if (showHandsetIcon) {
            audioRouteButton.setVisibility(View.VISIBLE);
            audioRouteButton.setImageResource(R.drawable.ic_route_earpiece);
        } else if (showSpeakerphoneOnIcon) {
            audioRouteButton.setVisibility(View.VISIBLE);
            audioRouteButton.setImageResource(R.drawable.ic_route_speaker);
        } else {
            // Reached only without bluetooth or headset and in earpiece mode; the image changes
            // but the visibility is left as it was.
            audioRouteButton.setImageResource(R.drawable.onscreen_audio_overflow_button);
        }

        if (audioPopup != null && audioPopupShowing) {
            audioPopup.dismiss(); // Item states can't be changed while the
                                  // popup is showing.
            showAudioPopup4(); // Re-create the menu, with the new
                               // item states.
        }

    }

    /**
     * Route changes need no work here; the icon follows onAudioModeChanged instead.
     */
    @Override
    public final void onAudioRouteChanged(int route) {
    }

    /**
     * Only the case with neither bluetooth nor a wired headset is handled, where speaker is the
     * icon to show; other cases wait for the next mode change.
     */
    @Override
    public final void onSupportedModesChanged(int modeMask) {
        DebugLog.logDebug(TAG, "onSupportedAudioMode : modeMask : " + modeMask);
        boolean bluetoothSupported = hasAudioRoute(AudioMode.BLUETOOTH);
        boolean headsetSupported = hasAudioRoute(AudioMode.HEADSET);
        DebugLog.logDebug(TAG, "onSupportedAudioMode : headsetSupported : " + headsetSupported
                + " headsetSupported : " + headsetSupported);

        if (!bluetoothSupported && !headsetSupported) {
            audioRouteButton.setImageResource(R.drawable.ic_route_speaker);
        }
    }

    /**
     * super is not called, so the back key does not close the call screen.
     */
    @Override
    public void onBackPressed() {
        DebugLog.logDebug(TAG, "onBackPressed()...");
    }

    /**
     * Tears down listeners and stops the call-state monitor before the activity finishes;
     * onDestroy calls releaseResources again, which the null checks make harmless.
     */
    @Override
    public void finish() {
        DebugLog.logInfo(TAG, "finish()");
        releaseResources();
        callStateMonitor.stop();
        super.finish();
    }

    /************************************************************************
     * onClick handler for the various buttons
     ************************************************************************/
    @Override
    public void onClick(View view) {
        int id = view.getId();

        DebugLog.logDebug(TAG, "onClick(View " + view + ", id " + id + ")...");

        // Flips the camera helper's flag, then stops the running preview and sends the camera
        // resolution so the session picks up the change.
        if (id == R.id.changeCameraButton) {
            DebugLog.logDebug(TAG, "changeCameraClicked");
            CameraIdResolver cm = InCallPresenter.getInstance().getCameraHelper();
            boolean isEnabled = cm.isEnabled();
            DebugLog.logDebug(TAG, "isFrontFacingCamera : " + isEnabled);
            cm.setEnabled(!isEnabled);
            AvSession session = AvSession.getSessionById(sessionId);
            if (session != null) {
                session.stopVideoProducerPreview();
                session.sendCameraResolution();
            }
        } else if (id == R.id.audioRoute) {
            DebugLog.logDebug(TAG, "changeAudioClicked");
            // Set before the route changes so that later screens in this call keep the user's
            // choice instead of resetting it.
            audioSwitchRequested = true;
            // With bluetooth available there are more than two routes, so a menu is shown.
            // Otherwise the button switches to mode 5 from speaker and to speaker from any other
            // route.
            if (hasAudioRoute(2)) {
                showAudioPopup4();
            } else {
                // Speaker when on any other route, otherwise mode 5.
                if (AudioModeProvider.getInstance().getAudioMode() != AudioMode.SPEAKER) {
                    AudioModeController.getInstance().setMode(8);
                } else {
                    AudioModeController.getInstance().setMode(5);
                }
            }
        } else if (id == R.id.audioMuteButton) {
            toggleMicrophoneMute();
        } else if (id == R.id.videoEndButton) {
            // Hanging up ends the session; the static flags are cleared so the next video call
            // starts unmuted and with a default route.
            DebugLog.logDebug(TAG, "videoEndClicked");
            AvCallManager.hangUpCall3(sessionId);
            NgnCallState.videoCallActive = false;
            audioMuteRequested = false;
            videoMuteRequested = false;
            audioSwitchRequested = false;
            finish();
        } else if (id == R.id.videoMuteButton) {
            toggleVideoMute();
        } else if (id == R.id.switchVideoToAudioCall) {
            // Only asks the call manager to switch; this screen stays open until the session or a
            // broadcast closes it.
            DebugLog.logDebug(TAG, "switchVideoToAudioCall");
            AvCallManager.switchVideoToAudioCall(sessionId);
        } else {
            // Any other view id is ignored.
            DebugLog.logWarn(TAG, "onClick: unexpected");
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.logDebug(TAG, "onConfigurationChanged : mLastLayoutOrientation : "
                + lastOrientation + " newConfig.orientation : "
                + newConfig.orientation);
        // lastOrientation starts at 0, so the first configuration change with a real orientation
        // rebuilds the views, and changes other than orientation do not.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
            updateVideoViews();
        }
    }

    /**
     * Reads the call's details from the intent, wires the buttons, starts the monitors and
     * listeners, picks a default audio route, and replays any mute the user set earlier in this
     * call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onCreate Enter");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.incall_ui_video_fragment);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        // A missing or non-positive extra leaves sessionId at 0.
        if (getIntent() != null && getIntent().getLongExtra("sessionId", 0) > 0) {
            sessionId = getIntent().getLongExtra("sessionId", 0);
        }
        // connectTime, contactNumber and callMediaType are read without a null check on the
        // intent, unlike sessionId.
        connectTime = getIntent().getLongExtra("callConnectTime", 0);
        contactNumber = getIntent().getStringExtra("number");
        callMediaType = getIntent().getIntExtra("callMediaType", 0);
        DebugLog.logDebug(TAG, "sessionId : " + sessionId + " connectTime : " + connectTime
                + " contactNumber : " + contactNumber + " callMediaType : " + callMediaType);
        localViewContainer = (FrameLayout) findViewById(R.id.local_view);
        localPlaceholder = (ImageView) findViewById(R.id.local_placeholder);
        remoteViewContainer = (FrameLayout) findViewById(R.id.remote_view);
        changeCameraButton = (ImageView) findViewById(R.id.changeCameraButton);
        changeCameraButton.setOnClickListener(this);
        switchToAudioButton = (ImageView) findViewById(R.id.switchVideoToAudioCall);
        switchToAudioButton.setOnClickListener(this);
        audioRouteButton = (ImageView) findViewById(R.id.audioRoute);
        audioRouteButton.setOnClickListener(this);
        contactNameText = (TextView) findViewById(R.id.contactNameText);
        durationText = (TextView) findViewById(R.id.durationText);
        videoControls = (LinearLayout) findViewById(R.id.videoControls);
        topBarLayout = (RelativeLayout) findViewById(R.id.topBarLayout);
        micButton = (ImageButton) findViewById(R.id.audioMuteButton);
        micButton.setOnClickListener(this);
        endCallButton = (ImageButton) findViewById(R.id.videoEndButton);
        endCallButton.setOnClickListener(this);
        videoButton = (ImageButton) findViewById(R.id.videoMuteButton);
        videoButton.setOnClickListener(this);
        contactNameText = (TextView) findViewById(R.id.contactNameText);
        updateContactDisplay();

        durationText = (TextView) findViewById(R.id.durationText);
        // The monitor drives periodic updates through VideoFragmentUpdateTask; finish stops it.
        callStateMonitor = new CallStateMonitor(new VideoFragmentUpdateTask(this));
        callStateMonitor.start();

        // Registers this screen for engine callbacks such as rotation and mute; releaseResources
        // clears it only if it still points here.
        NgnEngine.inCallEventListener = this;

        // Until the user has chosen a route, the speaker (8) is used when no wired headset is
        // active or available, and the headset (4) otherwise.
        if (audioSwitchRequested == false) {
            if (AudioModeProvider.getInstance().getAudioMode() != AudioMode.HEADSET
                    && !hasAudioRoute(AudioMode.HEADSET)) {
                if (AudioModeProvider.getInstance().getAudioMode() != AudioMode.SPEAKER) {
                    AudioModeProvider.getInstance().getAudioMode();
                }
                AudioModeController.getInstance().setMode(8);
            } else {
                AudioModeController.getInstance().setMode(4);
            }
        }

        // Listens for requests to remove the video call view, invite events and contact updates.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnevan.ello.REMOVE_VIDEO_CALL_VIEW");
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
        // The app sends these itself; from Android 13 a receiver of app broadcasts must say so.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(callReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callReceiver, intentFilter);
        }

        // Starts the five-second countdown that hides the controls if the user does not touch the
        // screen.
        inactivityTimer = new UserInactivityTimer();
        inactivityTimer.start();

        // Receive notifications about changes in the device's audio mode.
        AudioModeProvider.getInstance().addListener(this.getApplicationContext(), this);

        // The proximity wake lock is only created here; onResume acquires it.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                TAG);

        // Rotation events are only delivered if the device can detect orientation; otherwise the
        // listener is left disabled.
        orientationListener = new ScreenOrientationListener(this, this);
        if (orientationListener.canDetectOrientation()) {
            DebugLog.logDebug(TAG, "Orientation changed to  Can detect orientation");
            orientationListener.enable();
        } else {
            DebugLog.logDebug(TAG, "Orientation changed to  Cannot detect orientation");
            orientationListener.disable();
        }

        // Each toggle reads the session's state and sets the opposite, so two in a row leave the
        // mute as it was while refreshing the buttons, videoMuteState and the flags from it.
        if (videoMuteRequested) {
            toggleVideoMute();
            toggleVideoMute();
        }
        if (audioMuteRequested) {
            toggleMicrophoneMute();
            toggleMicrophoneMute();
        }
        // Set last, once the screen is fully set up, to tell InCallActivity that the video screen
        // is active.
        InCallActivity.videoFragmentActive = true;
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()...  this = " + this);
        // Safe after finish, since releaseResources skips the parts it already freed.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        DebugLog.logDebug(TAG, "- onDismiss: " + menu);
        // Cleared so that updateAudioButtons does not try to rebuild a popup that is no longer
        // showing.
        audioPopupShowing = false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        DebugLog.logDebug(TAG, "onMenuItemClick()");
        // Earpiece or wired headset route unless another item was chosen.
        int mode = 5;
        // Earpiece, wired headset and unknown ids all keep mode 5; speaker maps to 8 and bluetooth
        // to 2.
        switch (item.getItemId()) {
            case R.id.audio_mode_speaker:
                mode = 8;
                break;

            case R.id.audio_mode_earpiece:
            case R.id.audio_mode_wired_headset:
                break;

            case R.id.audio_mode_bluetooth:
                mode = 2;
                break;

            default:
                DebugLog.logDebug(TAG, "onMenuItemClick:  unexpected View ID " + item.getItemId()
                        + " (MenuItem = '" + item + "')");
                break;
        }
        DebugLog.logDebug(TAG, "mode : " + mode);
        AudioModeController.getInstance().setMode(mode);
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void onPause() {
        DebugLog.logDebug(TAG, "onPause()");
        super.onPause();
        // Releasing here stops the sensor from blanking the screen while another app is in front.
        releaseProximitySensor();
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
        // Rebuilds the video views each time the screen returns to the front, and finishes if the
        // call ended meanwhile.
        updateVideoViews();
        DebugLog.logDebug(TAG, "acquireProxmitySensor");
        // The isHeld check avoids acquiring the lock a second time on repeated resumes.
        if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
            proximityWakeLock.acquire();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "onStop()...");
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        DebugLog.logDebug(TAG, "onUserInteraction");
        super.onUserInteraction();
        // Any touch shows the controls again and restarts the five-second countdown from the
        // beginning.
        displayVideoControls2(true);
        displayTopBarLayout2(true);
        inactivityTimer.cancel();
        inactivityTimer.start();
    }

    /**
     * Compared with each new configuration's orientation; its default of 0 means the first real
     * orientation counts as a change.
     */
    private int lastOrientation;
    /**
     * Created in onCreate and disabled in releaseResources; rotation events reach this screen
     * through onRotationAngleChange.
     */
    OrientationEventListener orientationListener;

    @Override
    public final void onMute(boolean muted) {
    }

    @Override
    public final void onMuteStateChanged(boolean isMuted) {
        // Keeps the mute button's selection in step with mute changes reported by the engine.
        micButton.setSelected(isMuted);
    }

}
