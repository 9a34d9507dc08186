/*
 * Displays one information page (a license, a privacy policy or an office address) under a custom
 * action bar, filling a text block and a WebView according to which boolean intent extra is set.
 * The extras are tested in a fixed order, and the first one that is true wins. If none is true,
 * the views keep what the layout defines. Clicks on the Done button are handled by
 * TermsFinishClickListener.
 */
package com.ixvolia.ello.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppLibRegistry;

public class TermsAndConditionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo("SmartChat:TermsAndConditionsActivity",
                "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_and_conditions);
        setTheme(R.style.CarrierSmartChat);

        LayoutInflater inflater = getLayoutInflater();

        //inflate the layout based on your layout
        View customView = inflater.inflate(R.layout.action_bar_all_screens,null);

        //customize the views under action bar
        TextView actionBarTitle = ((TextView) customView.findViewById(android.support.design.R.id.action_bar_title));

        //set custom layout in action bar
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                                                        ActionBar.LayoutParams.MATCH_PARENT,
                                                            ActionBar.LayoutParams.MATCH_PARENT,
                                                                Gravity.CENTER);

        // The custom view replaces the built-in title: custom display is enabled and the default
        // title is hidden, so only the inflated title TextView shows.
        getSupportActionBar().setCustomView(customView,layoutParams);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        AppUtils.applyStatusBarColor(this, this.getResources().getColor(R.color.statusbarbgcolor));

        Intent intent = getIntent();
        final TextView contentText = (TextView) findViewById(R.id.content);
        final WebView webCtrl = (WebView) findViewById(R.id.web_ctrl);
        CarrierRules appCellCheck = AppLibRegistry.getAppHost();
        // Only the first true extra is used, so an intent carrying both display_t_and_c and
        // display_privacy_policy shows the license page.
        if (intent.getBooleanExtra("display_t_and_c", false)) {
            actionBarTitle.setText(R.string.service_activation_enduser_license);
            contentText.setText(getString(R.string.service_activation_enduser_terms_and_condition));
            webCtrl.loadUrl(appCellCheck.getCarrierName());
        } else if (intent.getBooleanExtra("display_privacy_policy", false)) {
            actionBarTitle.setText(R.string.service_activation_privacy_policy_title);
            contentText.setText(getString(R.string.service_activation_privacy_policy_on_terms_and_condition));
            webCtrl.loadUrl(appCellCheck.getMccMnc());
        } else if (intent.getBooleanExtra("display_about", false)) {
            webCtrl.loadUrl("");
        } else if (intent.getBooleanExtra("display_about_addr", false)) {
            actionBarTitle.setText(R.string.service_activation_office_address_title);
            contentText.setText(getString(R.string.service_activation_office_address));
            webCtrl.loadUrl("");
        }

        Button doneButton = (Button) findViewById(R.id.done);
        doneButton.setOnClickListener(new TermsFinishClickListener(this));
    }
}
