package com.selnevan.ello.ngn;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.telephony.TelephonyManager;
import android.widget.CompoundButton;

import com.ixvolia.ello.R;
import com.ixvolia.ello.Screens.ScreenEnhancedCalling;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.AppInterfaceImpl;
import com.ixvolia.ello.ui.ShellTestSupport;
import com.ixvolia.ello.ui.WiFiCallingSettingsScreen;
import com.ixvolia.stubs.ims.ImsCore;
import com.ixvolia.stubs.provisioning.ProvisioningServer;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigXmlParser;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.apache.http.util.EntityUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Runs the engine as on a phone on Wi-Fi: the IMS core and provisioning stand-ins listen on
 * loopback, the app activates through its own configuration pull (which points the P-CSCF at the
 * IMS core) and registers through the SIP service.
 */
public final class ImsTestHarness {
    static final String MSISDN = "15551234567";
    static final String IMSI = "310260123456789";

    final ImsCore ims = new ImsCore();
    private ProvisioningServer provisioning;
    Context context;

    public void startAndRegister() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(context);
        // The carrier's rules and the app interface, as SmartChatApplication registers them.
        CarrierRules.getInstance().disconnect();
        AppLibRegistry.register(AppInterfaceImpl.getInstance());
        ims.start(0);
        Properties settings = ProvisioningServer.defaultSettings();
        settings.setProperty("pcscf.port", String.valueOf(ims.getPort()));
        provisioning = new ProvisioningServer(settings);
        String url = "http://127.0.0.1:" + provisioning.start(0) + "/";

        shadowOf(context.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(context.getSystemService(TelephonyManager.class)).setSubscriberId(IMSI);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("home");
        shadowOf(wifiInfo).setRssi(-55);
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        HttpUtil.sendOtpRequest(context, url, MSISDN, "model", "1", null);
        ConfigurationDetails details = ConfigXmlParser.parseConfiguration(new ByteArrayInputStream(EntityUtils.toByteArray(
                HttpUtil.sendConfigurationRequest(context, url, provisioning.otpFor(MSISDN), null).getEntity())));
        // As the activation does, the SIM's IMSI is kept with the configuration.
        details.contactRegistrationId = IMSI;
        ConfigurationDetails.saveReceivedParamsForCPull(Engine.initMediaStack().getSettings(), details);
        assertTrue("activation", ServiceActivationUtil.isServiceActivationComplete());
        // The app is the default SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        ShellTestSupport.installPhone((Application) context);
        // The permissions and the battery whitelist the launcher asks the user for.
        shadowOf((Application) context).grantPermissions(AppUtils.getRequiredPermissions().toArray(new String[0]));
        shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        assertTrue("engine start", Engine.initMediaStack().start());
        // The phone reports the Wi-Fi connection, as it does when the engine starts on Wi-Fi.
        NetworkService.handleNetworkStateChanged(context);

        // SMS over Wi-Fi ticked in the engineering menu. The rules also want SMS over IP, which the
        // activation stores from the configuration (a re-pull, as above, leaves it).
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.SMS_REGISTRATION_ENABLED, true);
        ScreenEnhancedCalling menu = Robolectric.buildActivity(ScreenEnhancedCalling.class).setup().get();
        CheckBoxPreference wifiSms = (CheckBoxPreference) ((PreferenceFragment) menu.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("wifi_sms");
        wifiSms.setChecked(true);
        wifiSms.getOnPreferenceClickListener().onPreferenceClick(wifiSms);
        // The user switches Wi-Fi calling on in its settings screen; the timer service then polls
        // the Wi-Fi signal and hands each reading to the rules, which register.
        Activity screen = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((CompoundButton) screen.findViewById(R.id.action_wificalling_switch)).setChecked(true);
        long[] poll = {0};
        waitFor("registered", () -> {
            if (System.currentTimeMillis() >= poll[0]) {
                poll[0] = System.currentTimeMillis() + 200;
                RegistrationRulesUtil.updateRssi(-55);
            }
            return FeatureFlags.registered;
        });
    }

    public void stop() {
        // The in-call screen releases the calls that ended.
        AvSession.releaseAllSessions();
        if (FeatureFlags.registered) {
            Engine.initMediaStack().getRegistrationService().isStarted();
            waitFor("deregistered", () -> !FeatureFlags.registered);
        }
        Engine.initMediaStack().stop();
        ims.stop();
        provisioning.stop();
    }

    /**
     * Runs the main looper (broadcasts, handlers) until the condition holds, for up to 60 s, which
     * holds on a loaded machine.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The broadcasts the app has sent with this action. */
    List<Intent> broadcasts(String action) {
        while (true) {
            // The stack's thread broadcasts while this reads, so a read that overlaps it is retried.
            try {
                List<Intent> found = new ArrayList<>();
                for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if (action.equals(intent.getAction())) {
                        found.add(intent);
                    }
                }
                return found;
            } catch (java.util.ConcurrentModificationException e) {
                Thread.yield();
            }
        }
    }

    /** What the IMS core received, one line per request or response. */
    @SuppressWarnings("unchecked")
    List<String> imsLog() {
        try {
            Field log = ImsCore.class.getDeclaredField("log");
            log.setAccessible(true);
            synchronized (ims) {
                return new ArrayList<>((List<String>) log.get(ims));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The IMS core's registrations, as its console's "users" lists them. */
    public String imsUsers() {
        return ims.command("users");
    }

    public boolean imsReceived(String part) {
        for (String line : imsLog()) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
