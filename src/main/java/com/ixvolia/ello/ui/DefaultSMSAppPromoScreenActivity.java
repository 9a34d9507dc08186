/*
 * Promo screen that asks the user to make this app the default SMS app and routes onward once the
 * choice is known. onCreate picks the message from the stored DEFAULT_SMS_APP_SET flag and a
 * pull-back rule, and starts a background HandlerThread whose handler sits in a static field. Two
 * message codes reach that handler: 1 from the no-thank-you button, which records the selection,
 * resets settings and calls AppUtils.promptDefaultSmsApp, and 2 from handleDefaultAppCheck, which
 * checks whether the app is now the default and opens the next screen. onDestroy drops the handler
 * and quits its looper.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixvolia.ello.carrier.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.List;

public class DefaultSMSAppPromoScreenActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView messageText;
    private TextView positiveButton;
    private TextView secondaryButton;

    private Looper looper;
    /**
     * Static so handleDefaultAppCheck can post without an instance; it holds the latest activity's
     * handler and is null before onCreate and after onDestroy.
     */
    static DefaultAppHandler  handler = null;
    /**
     * Volatile because the handler thread rewrites it in code 2 while onClick reads it on the main
     * thread.
     */
    private volatile boolean defaultSmsApp;
    private String smsDefaultAppRole = "sms_default_application";


    // Asks the handler thread to check whether the app has become the default SMS app
    static void handleDefaultAppCheck() {
        DebugLog.logDebug("SmartChat:DefaultSMSAppPromoScreenActivity", "Enter handleDefaultAppCheck");
        // With no live handler the call does nothing, and send errors are only logged.
        if (handler != null) {
            try {
                Message message = handler.obtainMessage(2);
                handler.sendMessage(message);
            } catch (Exception e) {
                DebugLog.logError("SmartChat:DefaultSMSAppPromoScreenActivity", "error in handleDefaultAppSelection: " + e.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        DebugLog.logInfo("SmartChat:DefaultSMSAppPromoScreenActivity", "onBackPressed()");
        // finishAffinity after the normal back handling also closes this task's other activities
        // with the same affinity, so the app exits rather than returning to an earlier screen.
        this.finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug("SmartChat:DefaultSMSAppPromoScreenActivity", "onCreate");
        // Initialized before super.onCreate.
        com.ixvolia.ello.ui.AppUtils.getMaterialColors();
        // Window features must be requested before content is set, which setContentView below
        // does.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_app_launch_default_messaging);
        getSupportActionBar().hide();

        startHandlerThread();

        messageText = (TextView) this.findViewById(R.id.drawerTitle);
        positiveButton = (TextView) this.findViewById(R.id.yes_button);
        secondaryButton = (TextView) this.findViewById(R.id.no_thankYou);

        positiveButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);


        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(DefaultSMSAppPromoScreenActivity.this, getResources().getColor(R.color.theme_blue));

        defaultSmsApp = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.DEFAULT_SMS_APP_SET, false);
        // Already marked default shows the done text; otherwise the pull-back text when that rule
        // is on, else the plain promo text.
        if (!defaultSmsApp) {
            boolean isPullBackEnabled = RegistrationRulesUtil.isPullBackEnabled();
            if(isPullBackEnabled){
                messageText.setText(getResources().getString(R.string.pullbackdialog));
            } else {
                messageText.setText(getResources().getString(R.string.default_sms_app_prompt_promo));
            }
        } else {
            messageText.setText(getResources().getString(R.string.default_sms_app_done));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yes_button:
                // With the app marked as default, yes moves on to the About screen when IP calling
                // is on, or to Wi-Fi calling settings otherwise; if not, it opens the conversation
                // list. This screen finishes in every case.
                if (defaultSmsApp) {
                    if(FeaturesUtil.isIPCallingEnabled()) {
                        DebugLog.logInfo("SmartChat:DefaultSMSAppPromoScreenActivity", "IP Calling Enabled");
                        final Intent aboutIntent = new Intent(DefaultSMSAppPromoScreenActivity.this,
                                AboutView.class);
                        aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        aboutIntent.putExtra("isDefaultSMSApp", true);
                        startActivity(aboutIntent);
                    } else {
                        DebugLog.logInfo("SmartChat:DefaultSMSAppPromoScreenActivity", "IP Calling not Enabled");
                        CarrierRules.getInstance();
                        CarrierRules.isCarrierSupported();

                        final Intent intent = new Intent(DefaultSMSAppPromoScreenActivity.this, WiFiCallingSettingsScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {

                    final Intent intent = new Intent(DefaultSMSAppPromoScreenActivity.this, ConversationLists.class);
                    DebugLog.logInfo("SmartChat:DefaultSMSAppPromoScreenActivity", "launchMainActivity() With NewTask");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ane) {
                        DebugLog.logError("SmartChat:DefaultSMSAppPromoScreenActivity", "startDialerActivity: " + ane);
                    }
                }
                finish();
                break;
            // Posts code 1 and leaves this screen open; the handler thread does the work.
            case R.id.no_thankYou:

                DebugLog.logDebug("SmartChat:DefaultSMSAppPromoScreenActivity", "Enter handleDefaultAppSelection");
                if (handler!= null) {
                    try {
                        Message message = handler.obtainMessage(1);
                        handler.sendMessage(message);
                    }catch (Exception e ){
                        DebugLog.logError("SmartChat:DefaultSMSAppPromoScreenActivity", "error in handleDefaultAppSelection: "+e.getMessage());
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume already runs on the main thread, so runOnUiThread runs the runnable at once
        // rather than queuing it.
        runOnUiThread(new DefaultSMSAppPromoRunnable(DefaultSMSAppPromoScreenActivity.this));
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.logInfo("SmartChat:DefaultSMSAppPromoScreenActivity", "onStop");

        final boolean backgrounded;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        // Only the top task is checked: if its top activity belongs to another package the app
        // counts as backgrounded and this task's activities are finished; an empty list counts as
        // foreground.
        backgrounded = !runningTaskInfos.isEmpty() && !runningTaskInfos.get(0).topActivity.getPackageName().equals(getPackageName());

        if (backgrounded) {
            DebugLog.logInfo("SmartChat:DefaultSMSAppPromoScreenActivity", "App entered to background");
            this.finishAffinity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.logInfo("SmartChat:DefaultSMSAppPromoScreenActivity", "onDestroy");
        // Clearing the static handler first makes later handleDefaultAppCheck calls no-ops;
        // quitting the looper ends the background thread.
        handler = null;
        looper.quit();
    }

    void startHandlerThread() {
        DebugLog.logDebug("SmartChat:DefaultSMSAppPromoScreenActivity", "Enter startHandlerThread");
        // Background-priority thread; every message runs here, off the main thread, one at a time
        // in the order sent.
        HandlerThread handlerThread = new HandlerThread("SmartChat:DefaultSMSAppPromoScreenActivity", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new DefaultAppHandler(looper);
    }

    private final class DefaultAppHandler extends Handler {

        public DefaultAppHandler(Looper l) {
            super(l);
        }

        @Override
        public final void handleMessage(Message msg) {

            DebugLog.logInfo("SmartChat:DefaultSMSAppPromoScreenActivity", "handleMessage  msg : " + msg.what);

            switch (msg.what) {
                // Code 1 writes DEFAULT_APP_SELECTED, resets the settings store, calls the
                // default-SMS prompt helper and then writes DEFAULT_APP_PROMO_COMPLETED, in that
                // order.
                case 1:
                    DebugLog.logInfo("SmartChat:DefaultSMSAppPromoScreenActivity", "defaultAppSelected : isDefaultAppSelected : " + true);

                    Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.DEFAULT_APP_SELECTED, true);
                    Engine.initMediaStack().getSettings().reset();

                    AppUtils.promptDefaultSmsApp();

                    Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.DEFAULT_APP_PROMO_COMPLETED, true);
                    break;

                case 2:

                    DebugLog.logDebug("SmartChat:DefaultSMSAppPromoScreenActivity", "Enter startDefaultSMSAppCheck");

                    // Read again because it may have changed since onCreate; the new value also
                    // decides later yes-button clicks.
                    defaultSmsApp = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.DEFAULT_SMS_APP_SET, false);

                    boolean isDefaultApp = AppUtils.isDefaultSmsApp();
                    DebugLog.logDebug("SmartChat:DefaultSMSAppPromoScreenActivity", "SelneVanUtils.isDefaultMsgApp: " + isDefaultApp);

                    // Nothing happens unless the platform is KitKat or later and AppUtils reports
                    // this app as the default SMS app.
                    if (AppUtils.isKitKatOrLater() && isDefaultApp) {
                        DebugLog.logDebug("SmartChat:DefaultSMSAppPromoScreenActivity", "onResume Action is required");

                        // Flag still false: the conversation list opens in a new task that clears
                        // the old one, then this screen finishes. Otherwise the same About or
                        // Wi-Fi choice as the yes button is made, the About path also clearing the
                        // task.
                        if(!defaultSmsApp) {
                            final Intent intent = new Intent(DefaultSMSAppPromoScreenActivity.this, ConversationLists.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            DebugLog.logInfo("SmartChat:DefaultSMSAppPromoScreenActivity", "launchMainActivity() With NewTask");
                            try {
                                startActivity(intent);
                                finish();
                            } catch (ActivityNotFoundException ane) {
                                DebugLog.logError("SmartChat:DefaultSMSAppPromoScreenActivity", "startDialerActivity: " + ane);
                            }
                        }

                        else {

                            if(FeaturesUtil.isIPCallingEnabled()) {
                                DebugLog.logInfo("SmartChat:DefaultSMSAppPromoScreenActivity", "IP Calling Enabled");
                                final Intent aboutIntent = new Intent(DefaultSMSAppPromoScreenActivity.this,
                                        AboutView.class);
                                aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                aboutIntent.putExtra("isDefaultSMSApp", true);
                                startActivity(aboutIntent);
                                finish();
                            } else {
                                DebugLog.logInfo("SmartChat:DefaultSMSAppPromoScreenActivity", "IP Calling not Enabled");
                                CarrierRules.getInstance();
                                CarrierRules.isCarrierSupported();

                                final Intent intent = new Intent(DefaultSMSAppPromoScreenActivity.this, WiFiCallingSettingsScreen.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

}
