/*
 * Shows the About screen, but only once the engine's second startup phase has begun; otherwise it
 * opens WiFiCallingLauncher and closes. onCreate picks a layout by display width, labels the
 * version, and sets the visibility of the recovery, error-code and top-text views through the
 * shared ConversationUiProvider. It then applies the SMS-over-IP roving rule and colours the
 * status bar. The static helpers each take the activity as a parameter and act on it: showing a
 * two-button input dialog kept in aboutDialog, toggling the log level, or opening the engineering
 * menu.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.Screens.ScreenEngMenu;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class AboutView extends Activity
{
    /**
     * Static, so one handler instance is shared by every AboutView and outlives any single
     * activity.
     */
    static Handler defaultHandler           = new DialogHandler();
    private String smsDefaultAppKey         = "sms_default_application";
    /**
     * Null until showInputDialog runs, then holds the dialog it built and showed.
     */
    AlertDialog aboutDialog                 = null;

    // Builds and shows the dialog with a text input field
    static void showInputDialog(AboutView view)
    {
        DialogFactory dialogFactory = new DialogFactory(view);
        // The input field is taken from the factory's own view before the dialog is built, so the
        // password listener reads the same EditText that appears in the dialog.
        EditText inputText = (EditText) dialogFactory.view.findViewById(2131493126);
        view.aboutDialog = (AlertDialog) dialogFactory.getDialogWithTwoButtons(
            new PasswordClickListener(view, inputText), new AboutCancelListener(view));
        view.aboutDialog.show();
    }

    // Same toggle as the ##564** dial code: the toast tells the level now in force.
    static void toggleDebugLogs(AboutView view)
    {
        DebugLog.toggleDebugAndReleaseLogs();
        // The level is read after the toggle, so the toast reports the new state; if the level is
        // neither debug nor warn, no toast is shown.
        if (DebugLog.getCurrentLevel() == DebugLog.debugLevel) {
            Toast.makeText(view, view.getString(R.string.enabling_debug_log) + view.getString(R.string.enabling_debug_log_message), Toast.LENGTH_SHORT).show();
        } else if (DebugLog.getCurrentLevel() == DebugLog.warnLevel) {
            Toast.makeText(view, view.getString(R.string.enabling_debug_log) + view.getString(R.string.disabling_debug_log_message), Toast.LENGTH_SHORT).show();
        }
    }

    static void startEngMenu(AboutView view)
    {
        view.startActivity(new Intent(view, ScreenEngMenu.class));
    }

    @Override
    protected void onCreate (Bundle bundle)
    {
        super.onCreate (bundle);
        // initMediaStack() supplies the engine instance; everything in the else branch needs phase
        // 2 to have started.
        if(!Engine.initMediaStack().isPhase2Started())
        {
            DebugLog.logDebug("SmartChat:AboutView", "Engine is not started, so exiting");
            Intent i = new Intent(NgnAppInfo.getContext(), WiFiCallingLauncher.class);
            startActivity(i);
            // finish() closes this screen right after the launcher is opened, and the view setup
            // in the else branch never runs.
            finish();
        }
        else
        {
            // Android requires window features to be requested before setContentView, so this call
            // must stay ahead of the layout choice.
            requestWindowFeature (Window.FEATURE_NO_TITLE);
            int displayWidth = AppUtils.getDisplayWidth();

            // Widths up to and including 480 use the WVGA layout, so 480 picks it and 720 picks
            // the 720 layout.
            if (displayWidth <= 480)
            {
                setContentView (R.layout.conversation_screen_about_wvga);
            }
            else
            {
                setContentView (R.layout.conversation_screen_about_720);
            }


            ConversationUiProvider mConvUiProvider = ConversationUiProvider.getInstance();

            TextView aboutVersion = (TextView)findViewById (R.id.version);
            PackageManager manager = this.getPackageManager();
            // Kept as a single space if the package lookup fails, so the label still reads the
            // about text followed by blanks rather than null.
            String aboutVersionStr = " ";
            try
            {
                aboutVersionStr = manager.getPackageInfo(this.getPackageName(), 0).versionName;
                if(aboutVersionStr.contains("Android"))
                {
                    // When the version name contains "Android", its first eight characters are
                    // dropped, wherever in the string the match falls.
                    aboutVersionStr = aboutVersionStr.substring(8);
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                DebugLog.logError("SmartChat:AboutView",
                    "Get version name exception");
                e.printStackTrace();
            }
            aboutVersion.setText(getString(R.string.opt_about) + " " + aboutVersionStr);
            aboutVersion.setOnLongClickListener(new AboutLongClickListener(this));

            TextView activationView     = (TextView)findViewById (R.id.serviceActivationFailed);
            mConvUiProvider.setViewVisibility(this, activationView);

            Button recoveryStatus       = (Button)findViewById(R.id.btnRecoveryStatus);

            // When the feature is enabled, hiding is left to the provider; otherwise the button is
            // removed from layout directly with GONE.
            if (mConvUiProvider.isFeatureEnabled()) {
                mConvUiProvider.hideView(this, recoveryStatus);
            } else {
                recoveryStatus.setVisibility(View.GONE);
            }

            CarrierRules mCarrierRules = CarrierRules.getInstance();
            Button btnFindErrorCode     = (Button)findViewById(R.id.btnFindErrorCode);
            // Set visible here and then also passed to the provider's showView.
            btnFindErrorCode.setVisibility(View.VISIBLE);
            mConvUiProvider.showView(this, btnFindErrorCode);
            btnFindErrorCode.setOnClickListener(new ErrorCodeClickListener(this));
            TextView textview           = (TextView)findViewById (R.id.toptext);
            if (mConvUiProvider.isFeatureAvailable()){
                mConvUiProvider.animateView(this, textview);
            }else{
                textview.setVisibility(View.GONE);
            }
            //Handle SMSoverIP
            AppLibRegistry.getAppHost();
            // Roving is skipped only on KitKat or later when SMS over IP is enabled and this app
            // is not the default SMS app; every other combination calls onSmsRoveIn.
            if(AppUtils.isKitKatOrLater() && (!AppUtils.isDefaultSmsApp2())
                && FeaturesUtil.isWiFiSMSEnabled())
            {
                DebugLog.logDebug("SmartChat:AboutView", "Phone is KK or above, " +
                "SMS over IP is enabled but not a default SMS App");
            }
            else
            {
                RegistrationRulesUtil.onSmsRoveIn();
            }
            // Fully qualified because the imported AppUtils is a different class from the one in
            // this package.
            com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.hs_primary_dark_press));
        }
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
        DebugLog.logInfo ("SmartChat:AboutView", "onPause Enter");
    }
    /** {@inheritDoc} */
    @Override
    protected void onResume ()
    {
        DebugLog.logInfo ("SmartChat:AboutView", "onResume");
        final ImageView feedBackButton = (ImageView)findViewById(R.id.txt_title);
        // A new listener is attached on every resume, replacing the one set on the previous
        // resume.
        feedBackButton.setOnClickListener(new EngMenuClickListener(this));
        if((feedBackButton != null)&&FeaturesUtil.isIPCallingEnabled()){
            ConversationUiProvider mConvUiProvider=ConversationUiProvider.getInstance();
            feedBackButton.setBackgroundResource(R.drawable.action_bar_feedback);
        }else{
            feedBackButton.setBackgroundResource(R.drawable.action_bar_feedback);
        }
        super.onResume();
    }
}
