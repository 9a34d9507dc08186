/*
 * Shows the current registration status as a status line, a detail message and an optional action
 * button. refreshStatus gets the status from RegistrationRulesUtil and picks the texts, colour and
 * button for that status. For some states it appends the connected Wi-Fi SSID to the message or
 * button. It runs on every onResume. A broadcast receiver created with this activity listens for
 * AP-list and registration-state intents; it is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.ixvolia.ello.Screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.ixvolia.ello.ui.SmartChatApplication;

public class ServiceStatusView extends Activity {
	
	private TextView statusText, detailText;
	/**
	 * Package-visible; refreshStatus changes its text, visibility and click listener depending on
	 * the status.
	 */
	Button actionButton;


	/**
	 * Created when the activity is constructed. The same instance must go to both registerReceiver
	 * and unregisterReceiver, or unregistering fails.
	 */
	private final BroadcastReceiver statusReceiver = new StatusViewEventReceiver(this);

	/**
	 * Each case updates only the views it names. Where a case does not set actionButton or
	 * detailText, those views keep what the layout or the previous refresh gave them. The status
	 * line always changes, and only the two registered states use the authenticated colour.
	 */
	final void refreshStatus() {
		String route = com.ixvolia.ello.ui.AppUtils.getConnectedWifiSsid();
        // A null or empty SSID becomes "", so the concatenations below never print "null". With no
        // connected network, for example, the registered message ends with a single trailing
        // space.
        if(route == null || route.isEmpty()) {
            route = "";
        }
		RegistrationRulesUtil.RegStatus status = RegistrationRulesUtil.getCurrentRegStatus();
		DebugLog.logInfo("SmartChat:StatusView", "Registration Status = " + status);
        switch (status) {
        // Both registered states hide the button and show the registered message followed by the
        // SSID.
        case STATUS_REGISTERED:
        case STATUS_REGISTERED_WIFI_OR_LTE:
            statusText.setText(R.string.imsStatus_registered);
            statusText.setTextColor(getResources().getColor(R.color.imsservice_authenticated));
            actionButton.setVisibility(View.GONE);
            detailText.setText(SmartChatApplication.getContext().getString(R.string.statusviewdetail_msg_registered) + " " + route);
            break;
        case STATUS_WIFI_CALLING_NOT_ENABLED:
        	statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
        	// When pull-back is disabled no detail and no action are offered.
        	if(!RegistrationRulesUtil.isPullBackEnabled())
        	{
        		detailText.setText("");
        		actionButton.setVisibility(View.GONE);
        	}
        	else
        	{
        		// With pull-back enabled the button becomes a reset action handled by
        		// StatusViewResetClickListener.
        		detailText.setText(SmartChatApplication.getContext().getString(R.string.ios_wificalling_not_setup));
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.wfcreset);
                actionButton.setOnClickListener(new StatusViewResetClickListener(this));
        	}
        	break;
        case STATUS_NOT_REGISTERED_WEAK_RSSI:
            statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            detailText.setText(SmartChatApplication.getContext().getString(R.string.statusviewdetail_msg_notregistered_weakrssi));
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.dismisspopuprssi);
            // The weak-signal case offers a dismiss button wired to
            // StatusViewDismissClickListener.
            actionButton.setOnClickListener(new StatusViewDismissClickListener(this));
            break;
        // During an active circuit-switched call only the detail text is set; the button is left
        // as it was.
        case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:
        case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE:
            statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            detailText.setText(SmartChatApplication.getContext().getString(R.string.statusviewdetail_msg_notregistered_csCallActive));
            break;
        case STATUS_NOT_REGISTERED_AP_NOT_ENABLED:
            // The hint string is used as a format pattern with the SSID as its single argument,
            // and the button label gets the SSID appended.
            String hint = SmartChatApplication.getContext().getString(R.string.statusviewdetail_msg_notregistered_wifi_disabled);
            statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            detailText.setText(String.format(hint, route));
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(SmartChatApplication.getContext().getString(R.string.enabledeviceWiFi) + " " + route );
            actionButton.setOnClickListener(new StatusViewSettingsClickListener(this));
            break;
        case STATUS_NOT_REGISTERED_MSG_PROCESSING:
            statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            detailText.setText(SmartChatApplication.getContext().getString(R.string.statusviewdetail_msg_notregistered_processing));
            break;
        // Uses the same button text as the weak-signal case, but wires it to
        // StatusViewHideClickListener instead of the dismiss listener.
        case STATUS_NOT_REGISTERED:
            statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            detailText.setText(SmartChatApplication.getContext().getString(R.string.statusviewdetail_msg_notregistered_wifi_enabled));
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.dismisspopuprssi);
            actionButton.setOnClickListener(new StatusViewHideClickListener(this));
            break;
            
        // Both connecting states hide the button and show the connecting message followed by the
        // SSID.
        case STATUS_CONNECTING:
        case STATUS_CONNECTING_WIFI_OR_LTE:
            statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            actionButton.setVisibility(View.GONE);
            detailText.setText(SmartChatApplication.getContext().getString(R.string.statusviewdetail_msg_connecting) + " " + route);
            break;
            
        case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:
        case STATUS_NOT_REGISTERED_WIFI_OR_LTE:
            statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            actionButton.setVisibility(View.GONE);
            detailText.setText(SmartChatApplication.getContext().getString(R.string.statusviewdetail_msg_notregistered_wifi_enabled));
            break;
            
        case STATUS_DEREGISTERED_WIFI_NOT_ENABLED:
            statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            actionButton.setVisibility(View.GONE);
            // Wi-Fi is off: the hint names no network.
            detailText.setText(SmartChatApplication.getContext().getString(R.string.statusviewdetail_msg_notregistered_wifi_disabled, ""));
        	break;
            
        // The cellular-first, permission-denied and whitelist cases set only the status and detail
        // texts.
        case STATUS_CELLULAR_FIRST_NEEDED:
        	statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            detailText.setText(SmartChatApplication.getContext().getString(R.string.regRules_congested_cs));
            break;
            
        case STATUS_APP_PERMISSIONS_DENIED:
        	statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            detailText.setText(SmartChatApplication.getContext().getString(R.string.app_permission_denied));
            break;
            
        case STATUS_APP_NOT_IN_WHITELIST:
        	statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            detailText.setText(SmartChatApplication.getContext().getString(R.string.regRules_not_in_whitelist));
            break;
        case STATUS_APP_NOT_DEFAULT:
        	statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            detailText.setText(SmartChatApplication.getContext().getString(R.string.regRules_app_not_default));
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.default_app_prompt_btn);
            // The app-not-default case passes this activity twice to the listener's constructor.
            actionButton.setOnClickListener(new StatusViewContextClickListener(this,this));
        	break;
        default:
            // Any status not listed above leaves detailText as it was and hides the button.
            statusText.setText(getString(R.string.imsStatus_not_registered));
            statusText.setTextColor(getResources().getColor(R.color.imsservice_unauthenticated));
            actionButton.setVisibility(View.GONE);
        }
	}        


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logInfo("SmartChat:StatusView", "Enter onCreate");
        // requestWindowFeature has to be called before setContentView; Android throws if a feature
        // is requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.service_status);

        // get references to subviews
        statusText = (TextView) this.findViewById(R.id.service_status_text_view);
        detailText = (TextView) this.findViewById(R.id.service_status_details_view);
        actionButton = (Button) this.findViewById(R.id.service_status_action_button);

        /**
         * Subscribes to AP list and registration state changes.
         */
        final IntentFilter intentFilter = new IntentFilter();

        // These two intent actions are the only broadcasts the receiver is registered for.
        intentFilter.addAction("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
        intentFilter.addAction("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED");

        // Register the receiver
        this.registerReceiver(statusReceiver, intentFilter);
    }
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Matches the registerReceiver call in onCreate, so the receiver stays registered while
		// the activity is paused or stopped and is released only here.
		this.unregisterReceiver(statusReceiver);
	}
	
	 // refresh the status on resume
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume keeps the view current after returning from another screen,
        // without waiting for a broadcast.
        refreshStatus();
    }
	

}
