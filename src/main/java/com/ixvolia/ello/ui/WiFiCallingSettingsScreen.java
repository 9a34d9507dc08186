/*
 * Activity for Wi-Fi calling settings: an action-bar switch, rows for Wi-Fi calling, the device
 * dialer, an ask-to-enable box and HO settings, and a list of remembered access points read from
 * the provider database. onCreate leaves early on an EXIT extra or when engine phase 2 has not
 * started, and otherwise builds those views. onStart refreshes and reloads the access point list
 * and checks client version expiry. onResume registers a broadcast receiver, which onPause
 * removes, and re-applies the pull-back rules. Settings come from the engine's NgnSettings store,
 * and the switch is null until onCreateOptionsMenu sets it.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.tutorial.IntentHelper;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.AccessPointItem;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.ArrayList;

public class WiFiCallingSettingsScreen extends AppCompatActivity {
    private static final String TAG = "SmartChat:WiFiCallingSettingsScreen";

    private LinearLayout wifiCallingLayout;
    private LinearLayout defaultAppLayout;
    private String smsDefaultAppKey = "sms_default_application";

    private TextView defaultAppSummary;

    private CheckBox askToEnableCheckBox;

    private Dialog popupDialog = null;

    ListView apListView;

    private AlertDialog connectionDialog;

    public DbUpdateTask dbTask = null;


    private ArrayList<com.selnevan.ello.ui.util.AccessPointItem> apList;

    /**
     * Elapsed-realtime stamp of the last reload, used by the one-second throttle in updateApList;
     * starting at 0 lets the first call through once the device has been up for a second.
     */
    private long lastUpdateTime = 0;
    private TextView emptyTextView;

    /**
     * First visible ListView position, saved by updateApList before it replaces the adapter and
     * restored afterwards; positions count the tips header as 0, so 0 means there is nothing to
     * restore.
     */
    int rememberedListPosition;

    private RememberedNetworksAdapter adapter;

    private View placeholderView;

    private AlertDialog versionWarningDialog = null;
    private AlertDialog versionExpiredDialog = null;

    private CoordinatorLayout coordinatorLayout;

    /**
     * Assigned only in onCreateOptionsMenu from the menu item's action view and re-pointed each
     * time the menu is rebuilt; it is null before the first menu build.
     */
    SwitchCompat wifiCallingToggle;

    /**
     * Groups one row's views so getView can hand them together to
     * RememberedNetworkCheckedListener; a new holder is built for every row.
     */
    final class RememberedNetworkViewHolder {
        LinearLayout container;
        TextView titleView;
        TextView summaryView;
        CheckBox checkBox;
    }

    /**
     * Adapter over the remembered access point list. The base ArrayAdapter gets only the layout id
     * and no items, so getCount and getView read the networks list held here. updateApList passes
     * the activity's apList itself, so reordering that list and calling notifyDataSetChanged
     * updates the rows.
     */
    public final class RememberedNetworksAdapter
            extends ArrayAdapter<com.selnevan.ello.ui.util.AccessPointItem> {
        Context context;
        ArrayList<com.selnevan.ello.ui.util.AccessPointItem> networks;

        public RememberedNetworksAdapter(Context context,
                                         ArrayList<com.selnevan.ello.ui.util.AccessPointItem> networks) {
            super(context, R.layout.rememberednetwork);
            DebugLog.logInfo("SmartChat:RememberedNetworksAdapter",
                    "new RememberedNetworksAdapter");
            this.context = context;
            this.networks = networks;
        }

        @Override
        public final int getCount() {
            // A null list counts as empty, giving 0 rows instead of a NullPointerException.
            int i;
            if (networks != null) {
                DebugLog.logInfo("SmartChat:RememberedNetworksAdapter",
                        "getCount : size : " + networks.size());
                i = networks.size();
            } else {
                DebugLog.logInfo("SmartChat:RememberedNetworksAdapter",
                        "getCount : 0");
                i = 0;
            }
            return i;
        }

        /**
         * Every row reports itself as disabled, so the ListView treats no row as a clickable or
         * selectable item; changes go through each row's checkbox instead.
         */
        @Override
        public final boolean isEnabled(int position) {
            return false;
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            DebugLog.logInfo("SmartChat:RememberedNetworksAdapter",
                    "getView position : " + position);

            // convertView is not reused: each call inflates a fresh row, so nothing set on a
            // previously shown row carries over.
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View freshView = inflater.inflate(R.layout.rememberednetwork, parent, false);
            final RememberedNetworkViewHolder viewHolder = new RememberedNetworkViewHolder();

            final com.selnevan.ello.ui.util.AccessPointItem accessPoint = networks.get(position);
            DebugLog.logInfo("SmartChat:RememberedNetworksAdapter",
                    "getView name : " + accessPoint.getName());

            viewHolder.container = (LinearLayout)freshView.findViewById(R.id.container);
            viewHolder.titleView = (TextView)freshView.findViewById(R.id.rememberednetwork_title);
            viewHolder.titleView.setText(accessPoint.getName());

            viewHolder.summaryView  = (TextView)freshView.findViewById(R.id.rememberednetwork_summary);
            viewHolder.checkBox = (CheckBox)freshView.findViewById(R.id.rememberednetwork_enable);

            // While AvCallManager.isActiveSession2 is true, the row and its checkbox are disabled;
            // otherwise only the row is re-enabled, and the checkbox keeps its inflated enabled
            // state.
            if (com.selnevan.ello.ui.util.AvCallManager.isActiveSession2()) {
                viewHolder.checkBox.setEnabled(false);
                freshView.setEnabled(false);
            } else {
                freshView.setEnabled(true);
            }

            if (accessPoint.getEnabled()) {
                viewHolder.checkBox.setChecked(true);
                viewHolder.summaryView.setText(context.getResources().getString(R.string.remembered_network_enabled));
                DebugLog.logInfo("SmartChat:RememberedNetworksAdapter",
                        "remembered_network_enabled : " + accessPoint.getName());
            } else {
                viewHolder.checkBox.setChecked(false);
                viewHolder.summaryView.setText(context.getResources().getString(R.string.remembered_network_disabled));
                DebugLog.logInfo("SmartChat:RememberedNetworksAdapter",
                        "remembered_network_disabled : "+ accessPoint.getName());
            }

            // Pull-back case: on KitKat or later, when this app is not the default SMS app and
            // pull back is enabled, the row and checkbox stop taking clicks and the title gets the
            // disabled color. onResume tests the same three conditions for the snackbar and the
            // ask-to-enable box, so keep them in step.
            if (AppUtils.isKitKatOrLater()
                    && ! AppUtils.isDefaultSmsApp2()
                    && RegistrationRulesUtil.isPullBackEnabled()) {

                viewHolder.container.setClickable(false);//set clickable as false
                viewHolder.container.setEnabled(false);
                viewHolder.checkBox.setClickable(false); // set checkbox as unclickable.
                viewHolder.titleView.setTextColor(getResources().getColor(R.color.sms_pull_desabled_color));
            } else {
                viewHolder.container.setClickable(true);

                viewHolder.container.setEnabled(true);
                viewHolder.checkBox.setClickable(true);
                viewHolder.titleView.setTextColor(getResources().getColor(R.color.sms_pull_enabled_color));
            }

            // The listener is attached after setChecked above, so setting the initial state on
            // this fresh row does not fire it.
            viewHolder.checkBox.setOnCheckedChangeListener(new RememberedNetworkCheckedListener(this,accessPoint,viewHolder));

            return freshView;
        }
    }

    /**
     * Makes the ask-to-enable check box clickable or not; it is made
     * unclickable in the pull back scenario.
     */
    final void setAskToEnableClickable(boolean isUnclickable){
        // true makes the box clickable and enabled, and false makes it neither; before initView
        // has found the box, the call does nothing.
        DebugLog.logInfo(TAG, "Enable_Disable_option_when_Not_DefaultApp : flag : " + isUnclickable);
        if(askToEnableCheckBox != null){
            askToEnableCheckBox.setClickable(isUnclickable);
            askToEnableCheckBox.setEnabled(isUnclickable);
        }

    }

    /**
     * Stores that this app was selected as the default app.
     */
    static void defaultAppSelected() {
        DebugLog.logInfo(TAG, "defaultAppSelected : isDefaultAppSelected : true");
        // Static, so it needs no activity instance. The selected flag is written and committed
        // before AppUtils.onDefaultSmsAppSelected is called, and the handled flag is put after
        // that call.
        com.selnevan.ello.Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.DEFAULT_APP_SELECTED, true);
        com.selnevan.ello.Engine.initMediaStack().getSettings().commit();
        AppUtils.onDefaultSmsAppSelected();
        com.selnevan.ello.Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.DEFAULT_APP_SELECTION_HANDLED, true);
    }

    /**
     * Moves connected ap to the top of the list
     */
    private void moveConnectedApToTop() {
        DebugLog.logInfo(TAG, "move Connected AP to Top of the List");
        // This is the AppUtils of this package, not the imported com.selnevan one used elsewhere
        // in the class.
        String connectedAP = com.ixvolia.ello.ui.AppUtils.getConnectedWifiSsid();

        if (connectedAP != null) {
            DebugLog.logInfo(TAG, "connectedAP = " + connectedAP);
            // Matching ignores case, and only the first match moves. The loop breaks right after
            // the remove and add, because continuing a for-each over a list it has just modified
            // would throw ConcurrentModificationException. Example: [A, B, C] with connected SSID
            // b becomes [B, A, C].
            for (AccessPointItem ap : apList) {
                if (ap.getName().equalsIgnoreCase(connectedAP)) {
                    apList.remove(ap);
                    apList.add(0, ap);
                    break;
                }
            }
        } else {
            DebugLog.logInfo(TAG, "connectedAP = " + connectedAP);
        }

        // Runs even when nothing moved (no connected SSID or no match), so the list redraws either
        // way.
        adapter.notifyDataSetChanged();
    }

    /*
     * Reloads the remembered AP list from the DB and shows it in the list view.
     */
    final void updateApList() {

        DebugLog.logInfo(TAG, "Enter updateAPList");

        // Saved before the throttle check, so a throttled call still records the current scroll
        // position.
        rememberedListPosition = apListView.getFirstVisiblePosition();

        /*
         * Throttle to at most one reload per second.
         */
        if ((SystemClock.elapsedRealtime() - lastUpdateTime) >= 1000) {
            // Example: with the last reload at 5000 ms, a call at 5600 ms gives 600 and is
            // skipped, while a call at 6000 ms reloads. The stamp is taken before the DB read.
            lastUpdateTime = SystemClock.elapsedRealtime();

            DebugLog.logInfo(TAG, "Enter ShowAPListFromDB");

            if (apListView != null) {
                apList = ProviderUtil.getApListFromDb(WiFiCallingSettingsScreen.this);
                DebugLog.logInfo(TAG, "APList is "+apList);
            }

            // The list is shown and the empty text hidden on every reload, whatever the list size.
            apListView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);

                    // A new adapter is built on each reload; setAdapter scrolls the list back to
                    // the top, which is why the saved position is applied after it.
                    adapter = new RememberedNetworksAdapter(WiFiCallingSettingsScreen.this, apList);
                    apListView.setAdapter(adapter);
                    // With one entry or none, there is nothing to reorder and no position is
                    // restored.
                    if (apList.size() > 1) {

                        /*
                         * Restore the remembered list position if it is not 0 and reset it,
                         * then move the connected AP to the top.
                         */
                        DebugLog.logInfo(TAG, "rememberedNetworkListPosition : " + rememberedListPosition);
                        if (rememberedListPosition > 0) {
                            apListView.setSelection(rememberedListPosition);
                            rememberedListPosition = 0;
                        }
                        moveConnectedApToTop();
                    }
            DebugLog.logInfo(TAG, "Exit ShowAPListFromDB");
        }

    }

    /**
     * Updates the Wi-Fi calling toggle depending on
     * the setting value from DB.
     */
    final void updateWifiCallingCheckBox() {
        final NgnSettings settings = com.selnevan.ello.Engine.initMediaStack().getSettings();
        // Both flags default to false when unset; isWifiCallingSupported is only logged here.
        boolean wifiCallingSettingsPrefs = settings.getBoolean(ConfigKeys.WIFI_CALLING_ENABLED, false);
        boolean isWifiCallingSupported = settings.getBoolean(ConfigKeys.WIFI_CALLING_SUPPORTED, false);
        DebugLog.logDebug(TAG, "updateCheckBoxForWiFiCalling : wifiCallingSettingsPrefs : " + wifiCallingSettingsPrefs + " isWifiCallingSupported : " + isWifiCallingSupported);

        // The switch is null until onCreateOptionsMenu runs, as when onCreate calls this method;
        // in that case only a log line is written.
        if (wifiCallingToggle != null ) {
            // With IP calling on, the switch is hidden and no listener is attached, so the stored
            // setting cannot be changed from here.
            if (FeaturesUtil.isIPCallingEnabled()) {
                wifiCallingToggle.setVisibility(View.GONE);
                DebugLog.logDebug(TAG, "IPCalling is enabled. So, hiding the toggle button");
            } else {
                // Checked mirrors the stored flag. The enabled state changes only when the flag is
                // true: disabled during an active session, enabled otherwise. When the flag is
                // false, the enabled state is left as it was.
                if (wifiCallingSettingsPrefs) {
                    wifiCallingToggle.setChecked(true);
                    if (AvCallManager.isActiveSession2()) {
                        wifiCallingToggle.setEnabled(false);
                    } else {
                        wifiCallingToggle.setEnabled(true);
                    }
                } else {
                    wifiCallingToggle.setChecked(false);
                }

                // Pull-back override: checked becomes flag && ((KitKat or later && default SMS
                // app) || Jelly Bean or later). Example: a false flag gives unchecked on any
                // platform; a true flag on a KitKat-or-later device that is not the default SMS
                // app is checked only when isJellyBeanOrLater is true. updateWifiSettings and
                // onResume repeat this rule.
                if (RegistrationRulesUtil.isPullBackEnabled()) {
                    if (wifiCallingSettingsPrefs &&
                            ((AppUtils.isKitKatOrLater() && AppUtils.isDefaultSmsApp2())
                                    || AppUtils.isJellyBeanOrLater())) {
                        if (wifiCallingToggle != null) {
                            wifiCallingToggle.setChecked(true);
                        }
                    } else {
                        if (wifiCallingToggle != null) {
                            wifiCallingToggle.setChecked(false);
                        }
                    }
                }
                // A fresh WiFiCallingCheckedListener is set on each call and replaces any earlier
                // one.
                wifiCallingToggle.setOnCheckedChangeListener(new WiFiCallingCheckedListener(this));
            }
        } else {
            DebugLog.logDebug(TAG, "enableWifiCallingToggleBtn == null");
        }
    }

    /**
     * Updates the ActionBarSwitch based on the setting value from DB and whether DefaultSms app or not.
     */
    final void updateWifiSettings() {
        // Unlike updateWifiCallingCheckBox, this only sets the checked state: no hiding for IP
        // calling, no enabled-state change and no listener. It dereferences wifiCallingToggle
        // without a check, so callers run it only once onCreateOptionsMenu has set it, as
        // onResume's null guard does.
        NgnSettings settings = com.selnevan.ello.Engine.initMediaStack().getSettings();
        boolean isWifiCallingSupported = settings.getBoolean(ConfigKeys.WIFI_CALLING_SUPPORTED, false);
        boolean wifiSettingsEnabled = settings.getBoolean(ConfigKeys.WIFI_CALLING_ENABLED, false);
        DebugLog.logDebug(TAG, "updateWifiSettings : "+" isWifiCallingSupported : "+ isWifiCallingSupported);

        if (wifiSettingsEnabled) {
            wifiCallingToggle.setChecked(true);
        } else {
            wifiCallingToggle.setChecked(false);
        }

        if (RegistrationRulesUtil.isPullBackEnabled()) {
            if (wifiSettingsEnabled &&
                    ((AppUtils.isKitKatOrLater() && AppUtils.isDefaultSmsApp2())
                            || AppUtils.isJellyBeanOrLater())) {
                if (wifiCallingToggle != null) {
                    wifiCallingToggle.setChecked(true);
                }
            } else {
                if (wifiCallingToggle != null) {
                    wifiCallingToggle.setChecked(false);
                }
            }
        }

    }

    private void dismissWarningDialog() {
        // Dismisses and forgets the dialog only when it is showing; a stored dialog that is not
        // showing keeps its reference, and onStart's isShowing checks allow for that.
        if (versionWarningDialog != null && versionWarningDialog.isShowing()) {
            versionWarningDialog.dismiss();
            versionWarningDialog = null;
        }
    }

    private void dismissExpiredDialog() {
        if (versionExpiredDialog != null && versionExpiredDialog.isShowing()) {
            versionExpiredDialog.dismiss();
            versionExpiredDialog = null;
        }
    }

    /**
     * Background task that runs ProviderUtil.updateRememberedApList off the main thread; as an
     * inner class it refers to the activity, and onStop cancels the instance held in dbTask.
     */
    final class DbUpdateTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object... params) {
            ProviderUtil.updateRememberedApList(WiFiCallingSettingsScreen.this);
            return null;
        }
    }

    protected final void showSnackbar() {
        // The app name is formatted into the pull_back_under_progress text, and tapping the Enable
        // action runs WiFiCallingClickListener. The action text is yellow, and the message
        // TextView is recolored with the snackbar_text color.
        Snackbar snackBar = Snackbar.make(coordinatorLayout, String.format(String.format(getResources()
                .getString(R.string.pull_back_under_progress), getString(R.string.app_name))),Snackbar.LENGTH_SHORT)
                .setAction(R.string.Enable, new WiFiCallingClickListener(this));
        snackBar.setActionTextColor(Color.YELLOW);
        View snackbarView = snackBar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.snackbar_text));
        snackBar.show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first; any pending refreshTask is then cancelled, as onStop and
        // onDestroy also do.
        super.onBackPressed();
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
    }

    /**
     * One receiver instance for the activity's lifetime: onResume registers it and onPause
     * unregisters it. These calls must stay paired, because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private BroadcastReceiver apReceiver = new WiFiCallingEventReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the inflated layout uses AppTheme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.wificallingsettings);

        // Launching with EXIT set to true closes the screen at once. finish() inside onCreate
        // sends the activity straight to onDestroy, so onStart, onResume and the receiver
        // registration do not run.
        boolean exitWiFiCallingActivity = getIntent().getBooleanExtra("EXIT", false);

        if (exitWiFiCallingActivity) {
            DebugLog.logInfo(TAG, "Exit WiFiCallingSettingsScreen Activity()");
            finish();
            return;
        }

        // Until the engine has started phase 2, the user is sent to WiFiCallingLauncher and this
        // screen closes.
        if (!com.selnevan.ello.Engine.initMediaStack().isPhase2Started()) {
            DebugLog.logDebug(TAG, "Engine is not started, so exiting");
            startActivity(new Intent(NgnAppInfo.getContext(),WiFiCallingLauncher.class));
            finish();
            return;
        }
        apListView = (ListView) findViewById(R.id.rememberedList);

        // The tips layout goes in as a non-selectable header at ListView position 0, added before
        // any adapter is set, as older platforms require for addHeaderView.
        ViewGroup footer = (ViewGroup) getLayoutInflater().inflate(R.layout.tips, apListView, false);
        apListView.addHeaderView(footer, null, false);

        initView();

        rememberedListPosition = 0;
        placeholderView = findViewById(R.id.placeholder);
        emptyTextView = (TextView) findViewById(R.id.empty);
        WiFiCallingHelper.resetApSelection();
        WiFiCallingHelper.resetDialogState();

        getSupportActionBar().setTitle(getResources().getString(R.string.app_name_androidHD));
        getSupportActionBar().setBackgroundDrawable
                (new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.colorPrimaryDark));
        invalidateOptionsMenu();
        // If the options menu has not been built yet, wifiCallingToggle is null here and the call
        // only logs; onCreateOptionsMenu repeats it once the switch is found.
        updateWifiCallingCheckBox();
    }

    private void initView() {
        DebugLog.logInfo(TAG, "initView");

            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

            wifiCallingLayout = (LinearLayout) findViewById(R.id.incsettings_wificallingsettings_toggle_btn_layout);
            defaultAppSummary = (TextView) findViewById(R.id.default_app_summary);

            AppLibRegistry.getAppHost();
            // The Wi-Fi calling row is shown only when WiFiCallingHelper.isWifiCallingAllowed is
            // true, but its click listener is attached either way.
            if (WiFiCallingHelper.isWifiCallingAllowed()) {
                    wifiCallingLayout.setVisibility(View.VISIBLE);
            } else {
                wifiCallingLayout.setVisibility(View.GONE);
            }

            wifiCallingLayout.setOnClickListener(new CellularDataClickListener(this));

            defaultAppLayout = (LinearLayout) findViewById(R.id.app_dialer_layout);
            AppLibRegistry.getAppHost();
            defaultAppLayout.setVisibility(View.VISIBLE);

            PackageManager pm = this.getPackageManager();
            final ActivityInfo dialerAppinfo = IntentHelper.getDialerActivityInfo();

            ImageView dialerAppIconImageView = (ImageView) findViewById(R.id.dialer_Icon);
            TextView dialerAppNameTextView = (TextView) findViewById(R.id.dialer_name_txt);
            // Without dialer info, the icon and name keep whatever the layout defines.
            if (dialerAppinfo != null) {
                dialerAppIconImageView.setImageDrawable(dialerAppinfo.loadIcon(pm));
                dialerAppNameTextView.setText(dialerAppinfo.loadLabel(pm));
            }

            defaultAppLayout.setOnClickListener(new DialPhoneClickListener(this));

            askToEnableCheckBox = (CheckBox) findViewById(R.id.cb_ask_to_enable);

            // An unset ask_to_enable counts as true. The listener is attached after setChecked, so
            // restoring the saved value does not fire it.
            boolean isChecked = com.selnevan.ello.Engine.initMediaStack().getSettings().getBoolean("ask_to_enable", true);
            DebugLog.logInfo(TAG, "WIFI_SERVICE ASK_TO_ENABLE : " + isChecked);

            if (isChecked) {
                askToEnableCheckBox.setChecked(true);
            } else {
                askToEnableCheckBox.setChecked(false);
            }

            askToEnableCheckBox.setOnCheckedChangeListener(new AskBeforeEnableCheckedListener(this));

        // HoSettings Option

            final NgnSettings settings = com.selnevan.ello.Engine.initMediaStack().getSettings();
            // HO_STATUS defaults to 0 when unset; together with ROAMING_AUTH it decides whether
            // the HO settings row appears.
            int hoStatus = settings.getInt(ConfigKeys.HO_STATUS, 0);
            DebugLog.logDebug(TAG, "displayHoSettingsOption hoStatus: "+hoStatus);
            LinearLayout hoSettingsLayout = (LinearLayout) findViewById(R.id.ho_settings_layout);

            // Row visibility: hidden for defaultCallState or stateNone. For toneEnabled, it is
            // hidden when ROAMING_AUTH is 0 or 1 (including the unset default 0) and shown for any
            // other value. It is shown for every other status. Example: hoStatus toneEnabled with
            // ROAMING_AUTH 2 shows the row and attaches HoSettingsTouchListener.
            if((hoStatus == AvCallManager.defaultCallState) || (hoStatus == AvCallManager.stateNone)) {
                hoSettingsLayout.setVisibility(View.GONE);
                DebugLog.logDebug(TAG, "Not showing Ho settings option as HOStatus is manual or disabled and roaming auth is not allowed.");
            } else if(hoStatus == AvCallManager.toneEnabled){
                int roamingAuth = settings.getInt(ConfigKeys.ROAMING_AUTH, 0);
                DebugLog.logDebug(TAG, "displayHoSettingsOption roamingAuth is: "+roamingAuth);
                if(roamingAuth == 0 || roamingAuth == 1) {
                    hoSettingsLayout.setVisibility(View.GONE);
                    DebugLog.logDebug(TAG, "Not showing Ho settings option as HOStatus is Auto and roaming auth is set to 0 or 1");
                } else {
                    DebugLog.logDebug(TAG, "showing Ho settings option");
                    hoSettingsLayout.setVisibility(View.VISIBLE);
                    hoSettingsLayout.setOnTouchListener(new HoSettingsTouchListener(this));
                }

            } else {
                DebugLog.logDebug(TAG, "showing Ho settings option");
                hoSettingsLayout.setVisibility(View.VISIBLE);
                hoSettingsLayout.setOnTouchListener(new HoSettingsTouchListener(this));
            }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        DebugLog.logDebug(TAG, "onResume =>onCreateOptionsMenu");

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        // The switch lives inside the menu item's action view, so each menu rebuild yields a new
        // switch and the field is re-pointed to it.
        MenuItem menuActionSwitch = menu.findItem(R.id.action_enable_wificalling);
        View view = menuActionSwitch.getActionView();
        wifiCallingToggle = (SwitchCompat) view.findViewById(R.id.action_wificalling_switch);

        // updateWifiSettings runs first; updateWifiCallingCheckBox then may hide the switch for IP
        // calling, sets its enabled state and attaches the checked-change listener.
        updateWifiSettings();
        updateWifiCallingCheckBox();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        DebugLog.logInfo(TAG, "onDestroy Enter");

        if (popupDialog != null) {
            popupDialog.dismiss();
        }

        super.onDestroy();

        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        DebugLog.logInfo(TAG, "onDestroy Exit");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionStatus;
        switch (item.getItemId()) {
            case R.id.action_about:
                DebugLog.logInfo(TAG, "about");
                Intent aboutIntent = new Intent(this, AboutView.class);
                startActivity(aboutIntent);
                actionStatus = true;
                break;
            default:
                actionStatus = super.onOptionsItemSelected(item);
        }

        return actionStatus;
    }

    @Override
    public void onPause() {

        DebugLog.logInfo(TAG, "onPause Enter");

        if (apReceiver != null) {
            this.unregisterReceiver(apReceiver);
        }

        // connectionDialog is closed only if it is showing when the screen leaves the foreground.
        if (connectionDialog != null && connectionDialog.isShowing()) {
            connectionDialog.dismiss();
        }

        if (popupDialog != null) {
            popupDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.logDebug(TAG, "onResume");

        IntentFilter filter = new IntentFilter();
        // Three custom action strings that apReceiver listens for while the screen is resumed.
        filter.addAction("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
        filter.addAction("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
        filter.addAction("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
        registerReceiver(apReceiver, filter);

        // Makes onCreateOptionsMenu run again, which rebuilds and re-syncs the switch; the calls
        // below update the existing switch in the meantime.
        invalidateOptionsMenu();

        AppLibRegistry.getAppHost();

        if (wifiCallingToggle != null) {
            updateWifiSettings();
            updateWifiCallingCheckBox();
        }

        RegistrationRulesUtil.onSmsRoveIn();

        // Whenever Screen launched and if default Sms application is not set and if pull back is
        // enabled, then enable/Disable checkbox change should not be allowed. So making it as
        // unclickable. Otherwise make it as clickable.
        if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2() && RegistrationRulesUtil.isPullBackEnabled()) {

            // While the pull-back condition holds, each resume shows the snackbar and locks the
            // ask-to-enable box; otherwise the box is unlocked again.
            showSnackbar();
            setAskToEnableClickable(false);
        } else {
            setAskToEnableClickable(true);
        }

        // Same pull-back override as in updateWifiCallingCheckBox, applied here through the null
        // checks even before the menu exists.
        if (RegistrationRulesUtil.isPullBackEnabled()) {
            if (com.selnevan.ello.Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_ENABLED, false) &&
                    ((AppUtils.isKitKatOrLater() && AppUtils.isDefaultSmsApp2())
                            || AppUtils.isJellyBeanOrLater())) {
                if (wifiCallingToggle != null) {
                    wifiCallingToggle.setChecked(true);
                }
            } else {
                if (wifiCallingToggle != null) {
                    wifiCallingToggle.setChecked(false);
                }
            }
        }

        // Rows read the active-session and pull-back state on every bind, so redrawing them here
        // picks up changes made while the screen was away.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.logDebug(TAG, "onStart");
        // The phone's saved networks may have changed while the screen was closed.
        ProviderUtil.updateRememberedApList(this);
        // Runs on the main thread right after the DB update; the one-second throttle skips it if
        // updateApList ran less than a second ago.
        updateApList();
        //when wifi setting screen is loaded the client version is checked.
        DebugLog.logDebug(TAG, "inside displayClientVersionPopUp()");
        // Exactly one branch runs: warning period, expired, or neither. The first dismisses the
        // expired dialog, the second the warning dialog, and the last both.
        if(ClientVersionExpiryUtils.isClientVersionExpiryWarningPeriod2()) {
            DebugLog.logDebug(TAG, "displayClientVersionPopUp()  Client is in version expiry warning period");
            dismissExpiredDialog();
            ClientVersionExpiryUtils.showVersionExpiryNotification();
            // The warning dialog is created only when haveShownWarningPopupToday2 returns true and
            // no stored warning dialog is showing; today's date is saved before it is shown.
            if(ClientVersionExpiryUtils.haveShownWarningPopupToday2()){
                DebugLog.logDebug(TAG, "displayClientVersionPopUp()  ok to show warning pop-up");
                if ((versionWarningDialog == null) || (!versionWarningDialog.isShowing())) {
                    versionWarningDialog = ClientVersionExpiryUtils.createExpiryWarningDialog(WiFiCallingSettingsScreen.this);
                    ClientVersionExpiryUtils.savePopupDisplayDate(ClientVersionExpiryUtils.getTodayDate());
                    versionWarningDialog.show();
                }
            }
        } else if (ClientVersionExpiryUtils.isClientVersionExpired2()) {
            DebugLog.logDebug(TAG, "displayClientVersionPopUp()  Client version expired");
            dismissWarningDialog();
            ClientVersionExpiryUtils.showVersionExpiredNotification();
            // A new expired dialog is built only if none is stored or the stored one is not
            // showing, so repeated onStart calls do not stack dialogs.
            if ((versionExpiredDialog == null) || (!versionExpiredDialog.isShowing())) {
                DebugLog.logDebug(TAG, "displayClientVersionPopUp()  unRegistering");
                // Unregistering from the network happens only when FeatureFlags.registered is set.
                // The expired dialog is shown either way.
                if (FeatureFlags.registered) {
                    com.selnevan.ello.Engine.initMediaStack().getRegistrationService().isStarted();
                }
                DebugLog.logDebug(TAG, "displayClientVersionPopUp()  showing client expired pop-up");
                versionExpiredDialog = ClientVersionExpiryUtils.createClientExpiredDialog(WiFiCallingSettingsScreen.this);
                // WiFiCallingBackKeyListener handles key events on the expired dialog.
                versionExpiredDialog.setOnKeyListener(new WiFiCallingBackKeyListener(this));
                versionExpiredDialog.show();
            }
        }else {
            DebugLog.logDebug(TAG, "displayClientVersionPopUp()  Client version check is ok");
            // With the version fine, any expiry notification is cancelled and both dialogs are
            // dismissed.
            ClientVersionExpiryUtils.cancelVersionExpiryNotification();
            dismissWarningDialog();
            dismissExpiredDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Both background tasks are cancelled, with interruption allowed, whenever the screen
        // stops.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        if (dbTask != null) {
            dbTask.cancel(true);
        }
    }


    private AsyncTask<String, Void, String> refreshTask;
}
