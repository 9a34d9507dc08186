package com.ixvolia.android.incallui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.lollipopui.LP_CallCardFragment;
import com.ixvolia.custom.samui.SS_AnswerFragment;
import com.ixvolia.custom.samui.SS_ConferenceManagerFragment;
import com.ixvolia.custom.samui.SS_DialpadFragment;

/**
 * The in-call screen: the call card with its buttons, the answer screen while a call rings, and
 * on request the dialpad or the conference manager. InCallPresenter starts and finishes it.
 */
public class InCallActivity extends Activity {
    private static final String TAG = "InCallUI:InCallActivity";
    public static volatile boolean sIsVideoCallConnected = false;
    public static boolean multipleLaunchDetected = false;
    public static boolean videoCallActive = false;
    public static boolean videoFragmentActive = false;
    public static boolean videoCallViewShown = false;
    /** True while the screen exists. */
    public static boolean isActive = false;
    /** True while the screen shows a call in progress. */
    public static boolean isInCall = false;
    public static CallButtonFragment callButtonFragment;
    private static InCallActivity current;

    private CallCardFragment callCardFragment;
    private AnswerFragment answerFragment;
    private DialpadFragment dialpadFragment;
    private ConferenceManagerFragment conferenceManagerFragment;
    private boolean isForeground;

    /** Tells the user why a video upgrade did not go through. */
    public static void showUpgradeStatus(Call.UpgradeStatus status) {
        InCallLogger.getInstance().debug(TAG, "upgrade status: " + status);
        if (status == Call.UpgradeStatus.BUSY && current != null) {
            Toast.makeText(current, R.string.video_upgrade_busy, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.incall_screen);
        if (savedInstanceState == null) {
            callCardFragment = new LP_CallCardFragment();
            answerFragment = new SS_AnswerFragment();
            dialpadFragment = new SS_DialpadFragment();
            conferenceManagerFragment = new SS_ConferenceManagerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.callCardContainer, callCardFragment);
            ft.add(R.id.answerContainer, answerFragment);
            ft.add(R.id.dialpadContainer, dialpadFragment);
            ft.add(R.id.conferenceManagerContainer, conferenceManagerFragment);
            ft.hide(dialpadFragment).hide(conferenceManagerFragment);
            ft.commitNow();
        } else {
            callCardFragment = (CallCardFragment) getFragmentManager().findFragmentById(R.id.callCardContainer);
            answerFragment = (AnswerFragment) getFragmentManager().findFragmentById(R.id.answerContainer);
            dialpadFragment = (DialpadFragment) getFragmentManager().findFragmentById(R.id.dialpadContainer);
            conferenceManagerFragment = (ConferenceManagerFragment)
                    getFragmentManager().findFragmentById(R.id.conferenceManagerContainer);
        }
        isActive = true;
        current = this;
        InCallPresenter.getInstance().setActivity(this);
        if (getIntent().getBooleanExtra("InCallActivity.show_dialpad", false)) {
            displayDialpad(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        current = this;
        InCallPresenter.getInstance().updateInCallStatus(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        InCallPresenter.getInstance().updateInCallStatus(false);
    }

    @Override
    protected void onDestroy() {
        InCallPresenter.getInstance().setActivity(null);
        if (current == this) {
            current = null;
            isActive = false;
            isInCall = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (isDialpadShowing()) {
            displayDialpad(false);
        } else if (conferenceManagerFragment != null && conferenceManagerFragment.isVisible()) {
            showConferenceManager(false);
        } else if (CallList.getInstance().getIncomingCall() == null) {
            super.onBackPressed();
        }
    }

    /** The call card, which shows whatever the state. */
    public Fragment getMainFragment() {
        return callCardFragment;
    }

    public boolean isForeground() {
        return isForeground;
    }

    public boolean isActivityVisible() {
        return isForeground;
    }

    /** A call rings: the dialpad and conference manager make way for the answer screen. */
    public void prepareForIncomingCall() {
        displayDialpad(false);
        showConferenceManager(false);
    }

    public void onCallStateUpdated(boolean hasCall) {
        isInCall = hasCall;
    }

    public void onCallDisconnected() {
        displayDialpad(false);
        showConferenceManager(false);
    }

    public void onSpeakerStateChanged(boolean speakerOn, boolean isNewPress) {
        InCallLogger.getInstance().debug(TAG, "speaker " + speakerOn + " newPress " + isNewPress);
    }

    public void setAudioRoute(int mode) {
        if (callButtonFragment != null) {
            callButtonFragment.setAudioMode(mode);
        }
    }

    public void setHoldState(boolean on, boolean notify) {
        if (notify) {
            InCallPresenter.getInstance().notifyHoldChanged(on);
        }
    }

    public void showDialpad() {
        displayDialpad(true);
    }

    public void displayDialpad(boolean show) {
        showFragment(dialpadFragment, show);
    }

    public boolean isDialpadShowing() {
        return dialpadFragment != null && dialpadFragment.isAdded() && !dialpadFragment.isHidden();
    }

    public void showConferenceManager(boolean show) {
        showFragment(conferenceManagerFragment, show);
    }

    private void showFragment(Fragment fragment, boolean show) {
        if (fragment == null || !fragment.isAdded() || fragment.isHidden() != show) {
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (show) {
            ft.show(fragment);
        } else {
            ft.hide(fragment);
        }
        ft.commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
        findViewById(fragment == dialpadFragment ? R.id.dialpadContainer
                : R.id.conferenceManagerContainer).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** True while the keyguard is up, when replies must not be typed on the call screen. */
    public boolean isLocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }
}
