/*
 * Tells the user which permission groups are still denied and offers two exits: this app's system
 * details page, where permissions can be granted, or the privacy policy. onResume rebuilds the
 * list from the current denied set each time. Returning from the settings page therefore shows
 * what is still missing, and the screen closes itself once nothing is denied.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class AppPermissionsDeniedScreen extends Activity implements View.OnClickListener
{
    private TextView messageText       = null;

    /**
     * Both buttons register this activity as their listener, so the view id decides the action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.msgAppRequiredButton:
                String pkgName = getPackageName();
                // ACTION_APPLICATION_DETAILS_SETTINGS with a "package:" URI naming this app opens
                // its system app-details page.
                Intent settingsIntent =
                    new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", pkgName, null));
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
                break;

            case R.id.privacypolicy:
                Intent privacyPolicyIntent = new Intent(this, TermsAndConditionsActivity.class);
                // The boolean extra asks TermsAndConditionsActivity to open on the privacy policy.
                privacyPolicyIntent.putExtra("display_privacy_policy", true);
                startActivity(privacyPolicyIntent);
                break;
        }
    }

    @Override
    protected void onCreate (Bundle bundle)
    {
        DebugLog.logInfo("SmartChat:AppPermissionsDeniedScreen", "onCreate Enter");
        super.onCreate (bundle);
        setContentView (R.layout.app_permissions_denied_screen);

        Button btnAppRequired = (Button) findViewById(R.id.msgAppRequiredButton);
        Button btnPrivacyPolicy = (Button) findViewById(R.id.privacypolicy);

        btnAppRequired.setOnClickListener(this);
        btnPrivacyPolicy.setOnClickListener(this);

        messageText     = (TextView)findViewById (R.id.msgAppPermissionsDenied);
        AppLibRegistry.getAppHost();
        messageText.setText(R.string.appPermissionsDeniedMsg);
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
    }

    /** {@inheritDoc}*/
    @Override
    protected void onPause ()
    {
        super.onPause();
        DebugLog.logInfo ("SmartChat:AppPermissionsDeniedScreen", "onPause");
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume ()
    {
        super.onResume();
        DebugLog.logInfo ("SmartChat:AppPermissionsDeniedScreen", "onResume");
        ListView appPermissionsDeniedList  = (ListView)findViewById (R.id.PermissionsDeniedList);
        // Read on every resume rather than in onCreate, so grants made in system settings are
        // reflected when the user comes back.
        HashSet<String> appPermissionsDeniedGroups = AppUtils.getDeniedPermissionGroups();
        if (appPermissionsDeniedGroups.size() > 0)
        {
            // The set is copied into a list for the adapter; its order follows HashSet iteration,
            // which is unspecified.
            ArrayList<String> permissionsDeniedGroups = new ArrayList<String>(appPermissionsDeniedGroups);
            PermissionsDeniedAdapter aPermsDeniedAdapter = new PermissionsDeniedAdapter(this, permissionsDeniedGroups);

            for (String permGroup : permissionsDeniedGroups)
                aPermsDeniedAdapter.add(permGroup);

            appPermissionsDeniedList.setAdapter(aPermsDeniedAdapter);
        }
        else
            finish();
    }
}
