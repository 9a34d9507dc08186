package com.ixvolia.ello.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ActivationTestSupport;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The status view shows the registration state, offers its action and follows state changes. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStatusViewTest {
    @Test
    public void showsStateOffersItsActionAndFollowsChanges() throws Exception {
        ActivationTestSupport.prepareDevice();
        RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
        ServiceStatusView view = Robolectric.buildActivity(ServiceStatusView.class).setup().get();
        TextView status = view.findViewById(R.id.service_status_text_view);
        View action = view.findViewById(R.id.service_status_action_button);
        assertEquals(view.getString(R.string.imsStatus_not_registered), status.getText().toString());
        assertEquals(View.VISIBLE, action.getVisibility());

        action.performClick();
        assertEquals(View.GONE, action.getVisibility());

        RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_REGISTERED);
        view.sendBroadcast(new Intent("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(view.getString(R.string.imsStatus_registered), status.getText().toString());
    }

    /** With the engineering menu's LTE tick the rules store the registered status's cellular variant. */
    @Test
    public void registeredWithACellularTickShowsConnected() throws Exception {
        ActivationTestSupport.prepareDevice();
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.WIFI_CALLING_ENG_MENU, true);
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.WIFI_CALLING_LTE_ENG_MENU, true);
        RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED);
        RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_REGISTERED);
        ServiceStatusView view = Robolectric.buildActivity(ServiceStatusView.class).setup().get();
        TextView status = view.findViewById(R.id.service_status_text_view);
        assertEquals(view.getString(R.string.imsStatus_registered), status.getText().toString());
    }

    /** With the network not enabled for Wi-Fi calling the hint names it, as the action button does. */
    @Test
    public void networkNotEnabledHintNamesTheNetwork() throws Exception {
        ActivationTestSupport.prepareDevice();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
        ServiceStatusView view = Robolectric.buildActivity(ServiceStatusView.class).setup().get();
        TextView detail = view.findViewById(R.id.service_status_details_view);
        assertTrue(detail.getText().toString(), detail.getText().toString().endsWith(" home"));
    }
}
