/*
 * Hosts the tutorial as a chain of fragments in one container, starting with WifiCallingFragment
 * on a fresh launch. Each fragment calls onNext through TutorialListener. onNext identifies the
 * current step by the shown fragment's simple class name and replaces it with the next, pushing a
 * back-stack entry so back returns one step. The order is WifiCalling, TutorialEnd, Intro,
 * IntroFragment2, the SMS step only when needed, and then AppIcon. After AppIcon the activity
 * finishes according to the starting intent's action.
 */
package com.ixvolia.ello.ui.tutorial;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.ixvolia.ello.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.AppUtils;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class TutorialActivity extends AppCompatActivity implements TutorialListener {

    /**
     * The fragment's simple class name serves as both its tag and its back-stack name, and onNext
     * relies on it to recognise the step.
     */
    private void replaceFragment(TutorialFragment fragment,
                                 boolean addBackStackEntry) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.replace(R.id.tutorial_host_container,
                fragment,
                fragment.getClass().getSimpleName());

        if (addBackStackEntry) {
            ft.addToBackStack(fragment.getClass().getSimpleName());
        }
        ft.commit();
    }

    public static boolean isDefaultSmsApp(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
        } else {
            return true; // there is no default sms app before KitKat
        }
    }

    /**
     * The system's answer is not returned here; callers learn it by calling isDefaultSmsApp when
     * they resume.
     */
    public static void requestDefaultSms(Context context) {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                context.getPackageName());
        context.startActivity(intent);
    }

    public static boolean shouldShowSetup() {
        return !RegistrationRulesUtil.isPullBackEnabled();
    }

    public static boolean isFeatureDisabled() {
        AppLibRegistry.getAppHost();
        return false;
    }

    @Override
    public final void onNext() {
        // The tag is read once before any replacement, and the step names differ, so only one
        // branch below matches per call even though the replace commits are queued. If the
        // container holds no fragment, this throws.
        String topFragmentTAG =
                getFragmentManager()
                        .findFragmentById(R.id.tutorial_host_container)
                        .getClass()
                        .getSimpleName();
        DebugLog.logDebug("SmartChat:TutorialActivity", "topFragmentTag : " + topFragmentTAG);

        String wifiCallingTAG = WifiCallingFragment.class.getSimpleName();
        if (wifiCallingTAG.equals(topFragmentTAG)) {
            CarrierRules.getInstance();
            CarrierRules.isCarrierSupported();
            boolean isVoDC = AppUtils.isRatsEnabledOverCellular();

            final Engine engine = Engine.initMediaStack();
            final int hoStatus = engine.getConfigurationService().getInt(ConfigKeys.HO_STATUS, 0);

            AppLibRegistry.getAppHost().isWifiCallEnabled();
            DebugLog.logDebug("SmartChat:TutorialActivity",
                    "isWiFiCallingNetworkSupported : true"
                            + " isVoDC : " + isVoDC + " hoStatus : " + hoStatus
                            + " howToMakeCallTutReq : true");

            replaceFragment(TutorialEndFragment.newInstance(), true);
        }

        String tutorialEndTAG = TutorialEndFragment.class.getSimpleName();
        if (tutorialEndTAG.equals(topFragmentTAG)) {
            AppLibRegistry.getAppHost().isWifiCallEnabled();
            replaceFragment(IntroFragment.newInstance(), true);
        }

        String introTAG = IntroFragment.class.getSimpleName();
        String intro2TAG = IntroFragment2.class.getSimpleName();

        if (introTAG.equals(topFragmentTAG)) {
            AppLibRegistry.getAppHost();
            replaceFragment(IntroFragment2.newInstance(), true);
        }

        if (intro2TAG.equals(topFragmentTAG)) {
            // The SMS step is skipped when this app is already default or when shouldShowSetup
            // holds, meaning pull-back is disabled.
            if (isDefaultSmsApp(this) || shouldShowSetup()) {
                if ("action_start_from_activation".equals(getIntent().getAction())) {
                    RegistrationRulesUtil.onRoveInReady();
                }
                replaceFragment(AppIconFragment.newInstance(), true);
            } else {
                replaceFragment(DefaultSmsFragment.newInstance(), true);
            }
        }

        String defaultSmsTAG = DefaultSmsFragment.class.getSimpleName();
        if (defaultSmsTAG.equals(topFragmentTAG)) {
            // Popping the SMS entry before pushing AppIcon means back from AppIcon returns to
            // IntroFragment2, not to the SMS prompt.
            getFragmentManager().popBackStack();
            if ("action_start_from_activation".equals(getIntent().getAction())) {
                RegistrationRulesUtil.onRoveInReady();
            }
            replaceFragment(AppIconFragment.newInstance(), true);
        }

        String appIconTAG = AppIconFragment.class.getSimpleName();
        // The last step ends the activity. Launched from activation, it also opens the home screen
        // as a new task; an unknown action is logged as an error before finishing.
        if (appIconTAG.equals(topFragmentTAG)) {
            if ("action_start_from_about_screen".equals(getIntent().getAction())) {
                finish();
            } else if ("action_start_from_activation".equals(getIntent().getAction())) {
                finish();
                final Intent homeActivity = new Intent(Intent.ACTION_MAIN);
                homeActivity.addCategory(Intent.CATEGORY_HOME);
                homeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeActivity);
            } else {
                DebugLog.logError("SmartChat:TutorialActivity",
                        "Error. Tutorial was started with an unknown intent: action = "
                                + getIntent().getAction());
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        DebugLog.logDebug("SmartChat:TutorialActivity", "onBackPressed()");
        // With an empty back stack, meaning only the first step is shown, the default handling
        // closes the activity.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features can only be requested
        // before content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sc_tutorial_host);
        // On recreation the fragment manager restores the steps and back stack itself, so adding
        // the first step again would duplicate it.
        if (savedInstanceState == null) {
            replaceFragment(WifiCallingFragment.newInstance(), false);
        }
    }
}
