/*
 * Shows the recent-conversation list, rebuilds it whenever the app broadcasts a messaging,
 * contact, cache or clock change, and lets the user select conversations and delete them. Every
 * reload goes through updateConversationList, which fills both the conversations list and the
 * adapter from one source, so row positions and list indexes match. Selection state is split
 * between each ContactItem's isDeleted flag and static fields in ConversationListUtil (deleteMode,
 * selectAll and the selected set); these statics outlive any one activity instance. Deletion runs
 * in DeleteConversationsTask: the work happens off the UI thread, and onPostExecute resets
 * selection and reloads. Receivers are registered in onCreate and onStart and removed in onDestroy
 * and onStop, and each onStart also checks for the client-version warning or expiry dialog.
 */
package com.ixvolia.ello.ui;

import android.os.Build;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.support.compat.util.version.FeatureFlags;
import com.ixvolia.ello.R;
import com.ixvolia.ello.message.BaseDraftHelperService;
import com.ixvolia.ello.message.DraftMessageResultReceiver;
import com.ixvolia.ello.message.DraftsMessageModel;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.cache.ContactService;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.common.MessagingActions;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.util.AppUtils;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Show a list of all recent conversations
 */
public class ConversationLists extends AppCompatActivity implements OnClickListener,
        DraftMessageResultReceiver.ResultListener, ConversationListUtil.OnItemActionListener {

    /**
     * Log tag shared by the instance methods and the static helpers, so every log line from this
     * screen can be filtered by one prefix.
     */
    private static final String TAG = "SmartChat:ConversationLists";

    /** The screen's receivers take the app's own broadcasts: not exported, as Android 13+ asks. */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Every registerReceiver call in this class goes through here, including those for
        // messagingReceiver, updateReceiver, draftsReceiver, finishReceiver and sipReceiver. On
        // API 33 and above they all get the not-exported flag; below 33 the plain two-argument
        // form is used. Calling super avoids re-entering this override.
        return Build.VERSION.SDK_INT >= 33 ? super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
                : super.registerReceiver(receiver, filter);
    }

    /**
     * Static visibility flag that other classes can read. onCreate and onStart set it true;
     * onStop, onDestroy and requestFinish set it false.
     */
    public static boolean active = false;

    /**
     * Starts true and goes back to true in onStop. onCreate, onStart and onNewIntent set it false,
     * so it is false only while an instance has been started and not yet stopped.
     */
    static boolean suppressNotification = true;

    /**
     * clearNotification reads this field and does nothing while it is null.
     */
    private static NotificationManager notificationManager = null;

    /**
     * Assigned in onCreate. onPause, the scroll listener and updateConversationList all read it,
     * so none of them can run before onCreate has passed its early-exit checks.
     */
    ListView conversationListView = null;

    private FloatingActionButton composeButton = null;

    /**
     * Receives the same items as conversations on each reload, in the same order, so an adapter
     * position can be used as an index into conversations.
     */
    RecentsConversationAdapter adapter = null;

    /**
     * Covers finishReceiver and sipReceiver together, which are registered in onStart. onStop
     * unregisters them only when this is true, so a second onStop without an onStart in between
     * does not unregister twice.
     */
    private boolean receiversRegistered = false;

    /**
     * Set only by registerForDraftEvents, which runs only when onCreate gets past its EXIT and
     * engine checks. onDestroy therefore unregisters draftsReceiver only if it was actually
     * registered.
     */
    private boolean draftReceiverRegistered = false;

    /**
     * Registered in onCreate for the cache-update actions and nulled after it is unregistered in
     * onDestroy.
     */
    private ConversationUpdateReceiver updateReceiver;

    public static boolean legacyFlag = false;

    /**
     * These four views come from the custom action-bar layout that setMultiSelectionDeleteView
     * inflates afresh on every call. They stay null until the first multi-selection, which is why
     * updateConversationList checks selectAllCheckBox for null. showDeleteAllPopup reads it
     * without a check, so it needs setMultiSelectionDeleteView to have run first.
     */
    protected AppCompatCheckBox selectAllCheckBox;

    protected ImageView closeIcon;

    protected TextView titleText;

    protected TextView countText;

    /**
     * Static so updateConversationList can reach it. That method checks it for null, because the
     * list can load before onCreateOptionsMenu has assigned it.
     */
    public static MenuItem markAllReadItem = null;

    /**
     * When true, onCreateOptionsMenu hides search and returns false, and the scroll listener uses
     * the stricter hide threshold for the compose button.
     */
    private boolean multiSelectActive = false;

    /**
     * updateConversationList replaces this with a new list on every call. Selected items from
     * before a reload are therefore different objects, and they are matched back by matchCount.
     */
    List<ContactItem> conversations;

    protected boolean dismissPending = false;

    /**
     * Passed to the draft helper service in loadRecentsForDraft. onDestroy clears its listener so
     * a late result cannot call back into a finished activity.
     */
    private DraftMessageResultReceiver mReceiver;

    /**
     * Number of spaces appended to the app name when customTitle is set; for example, a
     * 4-character name is right-padded to 6 characters.
     */
    private int titleCountOffset = 2;

    /**
     * Becomes true the first time the custom selection view is found inside a Toolbar. From then
     * on, every restore of the normal title uses the padded form.
     */
    private boolean customTitle = false;

    RelativeLayout defaultSmsBanner;

    TextView defaultSmsTitle;

    TextView defaultSmsSummary;

    ImageView defaultSmsIcon;

    /**
     * Settings.Secure key that showDefaultSmsBanner reads to get the package name of the current
     * default SMS app.
     */
    String defaultSmsKey = "sms_default_application";

    /**
     * loadRecentsDataFromNative sets this before a reload and clears it afterwards through
     * endLoading. onCreate sets it before the first load.
     */
    boolean loading = false;

    /** Clears the message notifications when the list is shown. */
    static void resetNotifications() {
        // Uses the application context from NgnAppInfo, so this static method can run without an
        // activity instance.
        Notifications.clearNotifications(NgnAppInfo.getContext());
    }

    /** Reloads the conversations; isCacheReceiver reads the messaging service cache. */
    void loadRecentsDataFromNative(boolean isCacheReceiver) {
        // updateConversationList runs synchronously on the calling thread, so loading reads true
        // only for the duration of this call.
        loading = true;
        updateConversationList(isCacheReceiver);
        endLoading();
    }

    void endLoading() {
        loading = false;
    }

    /** Opens the screen for calling over cellular data. */
    static void showBuyCreditsScreen() {
        // The application context is not an activity, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK; without the flag Android throws.
        Context context = SmartChatApplication.getContext();
        context.startActivity(new Intent(context, CallingOverCellularDataActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void clearNotification() {
        DebugLog.logDebug(TAG, "clearNotification()");
        if (notificationManager != null) {
            // Cancels only the notification whose id comes from
            // ClientVersionExpiryUtils.notificationId, leaving other notifications from the app in
            // place.
            notificationManager.cancel(ClientVersionExpiryUtils.notificationId);
        }
    }

    /**
     * These two fields hold the dialogs that displayClientVersionPopUp shows. Keeping references
     * lets it skip creating a second copy while one is showing, and lets it dismiss the other kind
     * when the state changes.
     */
    AlertDialog clientWarningDialog = null;

    AlertDialog clientExpiredDialog = null;

    /**
     * Handles every action in the first filter in onCreate. Broadcasts that carry no REASON extra
     * are judged by ThreadResolver.DEFAULT, the same as any other reason value.
     */
    private BroadcastReceiver messagingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logDebug(TAG, "DBGMODE:In onReceive");
            if (intent != null) {
                int reason = intent.getIntExtra(ThreadResolver.REASON,
                        ThreadResolver.DEFAULT);
                // An expiry status report with a false result is dropped here. One with a true
                // result falls into the else branch and, because its action is not
                // ACTION_CONVERSATION_CHANGED, goes through the reason checks like any other
                // action.
                if (intent
                        .getAction()
                        .equals(
                                MessagingActions.ACTION_MESSAGE_EXPIRY_STATUS_REPORT_RECEIVED)
                        && !intent
                                .getBooleanExtra(
                                        MessagingActions.EXPIRY_STATUS_REPORT_RECEIVED_RESULT,
                                        false)) {

                } else {

                    if (intent
                            .getAction()
                            .equals(MessagingActions.ACTION_CONVERSATION_CHANGED)) {
                        DebugLog.logDebug(TAG,
                                 "mCacheUpdateReceiver. cache : " + reason);
                        // refreshPending is set before the reload so updateConversationList marks
                        // ContactService.cacheUpdated even when ConversationActivity.messageSent
                        // is true.
                        refreshPending = true;
                        // Reads the messaging service's in-memory list first, and only then asks
                        // ThreadResolver to refresh.
                        updateConversationList(true);
                        ThreadResolver.refreshConversations(false, false, false);

                    } else {
                        DebugLog.logDebug(TAG,
                                "In mCacheUpdateReceiver. isDeleteMode : " + ConversationListUtil.deleteMode);
                        // Any multi-selection is left before the reload, even when the reason then
                        // turns out to need no reload, such as COMPOSING_STARTED or STATUS_UPDATE.
                        dismissPending = false;
                        if (ConversationListUtil.deleteMode) {
                            exitMultiSelection();
                            invalidateOptionsMenu();
                        }

                        // RECEIVED, NEW_CONVERSATION and any reason not listed all reload from the
                        // cache. COMPOSING_STARTED and STATUS_UPDATE change nothing beyond the
                        // exit from multi-selection above.
                        if (reason == ThreadResolver.RECEIVED
                                || reason == ThreadResolver.NEW_CONVERSATION) {
                            DebugLog.logDebug(
                                    TAG,
                                    "mCacheUpdateReceiver. reason == ThreadResolver.RECEIVED");
                            refreshPending = true;
                            updateConversationList(true);
                        } else if (reason == ThreadResolver.COMPOSING_STARTED) {

                        } else if (reason == ThreadResolver.STATUS_UPDATE) {

                        } else {
                            refreshPending = true;
                            updateConversationList(true);
                        }

                    }

                }
            }

        }
    };

    /**
     * Static, so any context can close the screen. It clears active straight away, but only an
     * instance between onStart and onStop, which is when finishReceiver is registered, receives
     * the broadcast and finishes. It returns true on every call.
     */
    public static boolean requestFinish(Context context) {
        DebugLog.logDebug(TAG, "Enter done");
        active = false;
        context.sendBroadcast(new Intent(
                "com.selnevan.ello.INTENT_FINISH_CONVERSATION_LISTS"));
        return true;
    }

    @Override
    public final void onResult(int resultCode, Bundle resultData) {
        // The draft service's result only reaches this log line; the list is not changed here.
        DebugLog.logDebug(TAG, "Enter onReceiveResult resultCode: "
                + resultCode);
    }

    boolean refreshPending;

    Dialog pendingDialog;

    /**
     * Created by showDeleteAllPopup and dismissed by dismissDeleteDialog.
     */
    Dialog deleteDialog;

    @Override
    public final void onItemClick(int position) {
        DebugLog.logDebug(TAG, "onCustomClick: position: " + position);
        // Works only in delete mode with a non-empty list, and treats position as an index into
        // conversations. Only the item's isDeleted flag changes here, and the row redraws from
        // that flag.
        if (ConversationListUtil.deleteMode && conversations != null
                && conversations.size() > 0) {
            ContactItem contactItem = conversations.get(position);
            if (contactItem.isDeleted) {
                contactItem.isDeleted = false;

            } else {
                contactItem.isDeleted = true;

            }

            adapter.notifyDataSetChanged();

        }

    }

    @Override
    public final void onItemCheckedChange(final int pos, boolean usingCheckbox) {
        DebugLog.logDebug(TAG,
                "setTextCount : pos : " + pos + " isTogglingRequired : "
                        + usingCheckbox);
        if (ConversationListUtil.deleteMode && conversations != null
                && conversations.size() > 0) {
            // With usingCheckbox true the flag is toggled here. When it is false the flag is left
            // as it is, and only the action bar and rows are refreshed.
            if (usingCheckbox) {
                ContactItem contactItem = conversations.get(pos);
                if (contactItem.isDeleted) {
                    contactItem.isDeleted = false;
                } else {
                    contactItem.isDeleted = true;
                }
            }

            // Rebuilds the custom action bar, so the count text is read again from
            // ConversationListUtil.getSelectedConversations().
            setMultiSelectionDeleteView();
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onBackPressed() {
        DebugLog.logDebug(TAG, "Back button pressed");
        // While in delete mode, Back only leaves the selection; the screen closes only on a Back
        // press outside delete mode.
        if (ConversationListUtil.deleteMode) {
            exitMultiSelection();
            invalidateOptionsMenu();

        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.composeButtonCL: {
                DebugLog.logDebug(TAG, "onClick : AdHoc Message");
                // Composing is allowed below KitKat, or when this app is the default SMS app,
                // since from KitKat on only the default SMS app can write SMS. Otherwise the
                // snackbar offers a way to become the default.
                if (!AppUtils.isKitKatOrLater() || AppUtils.isDefaultSmsApp2()) {
                    ConversationListUtil.launchActivity(this, 3, 0);
                } else {
                    showUnavailableSnackbar();
                }
                break;
            }
            default: {
                break;
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.logDebug(TAG, "onConfigurationChanged()");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // This is the AppUtils in the ui package, which is why its name is fully qualified; the
        // imported AppUtils is a different class. The timer started again further down comes from
        // UiHelper.
        com.ixvolia.ello.ui.AppUtils.stopSystemExitTimer();

        // An EXIT extra finishes the activity before any receiver is registered or any view is set
        // up. onDestroy copes with this through its try block and its registration flags.
        boolean exit = getIntent().getBooleanExtra("EXIT", false);
        if (exit) {
            DebugLog.logDebug(TAG, "Exit CLV Activity()");
            this.finish();
            return;

        } else if (!Engine.initMediaStack().isStarted()) {
            DebugLog.logDebug(TAG,
                     "Engine is not started, so exiting");
            Intent intent = new Intent(NgnAppInfo.getContext(),
                    MessagesLauncher.class);
            startActivity(intent);
            this.finish();
            return;

        } else {
            UiHelper.startSystemExitTimer();

            DebugLog.logDebug(TAG,
                    "register for converaation cache Update");
            // All of these actions go to messagingReceiver; the cache-specific actions below go to
            // updateReceiver instead.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter
                    .addAction("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE");
            intentFilter
                    .addAction("com.selnevan.ello.ACTION_CALL_EVENT_UPDATE");
            intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
            intentFilter.addAction("com.selnevan.ello.INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE");
            intentFilter.addAction(MessagingActions.ACTION_CONVERSATION_CHANGED);
            intentFilter.addAction("CELLULAR_SERVICE_STATUS");
            intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            intentFilter.addAction(MessagingActions.ACTION_THREAD_RESOLVE_COMPLETED);
            intentFilter.addAction(MessagingActions.ACTION_CONVERSATION_LIST_REFRESH);
            // Passes through the registerReceiver override above, so the not-exported flag is
            // applied on API 33 and above.
            registerReceiver(messagingReceiver, intentFilter);
            // The cache's own updates (ACTION_CACHE_UPDATE after a reload) and the first load.
            IntentFilter cacheFilter = new IntentFilter("com.selnevan.ello.ACTION_CACHE_UPDATE");
            cacheFilter.addAction(MessagingActions.INTENT_CONVERSATION_UPDATE);
            cacheFilter.addAction(MessagingActions.INTENT_CONVERSATION_INITIAL_CACHE_UPDATE);
            cacheFilter.addAction(MessagingActions.INTENT_SHOW_DB_ERROR);
            // ConversationUpdateReceiver is given this activity so it can act on the screen when
            // the cache updates arrive.
            updateReceiver = new ConversationUpdateReceiver(this);
            registerReceiver(updateReceiver, cacheFilter);

            active = true;
            customTitle = false;
            // The layout has to be set before any findViewById below; otherwise each lookup
            // returns null.
            setContentView(R.layout.activity_conversation_list);

            defaultSmsBanner = (RelativeLayout) findViewById(R.id.clv_default_sms_banner);
            defaultSmsIcon = (ImageView) findViewById(R.id.icon_default_sms);
            defaultSmsTitle = (TextView) findViewById(R.id.title_default_sms);
            defaultSmsSummary = (TextView) findViewById(R.id.summary_default_sms);

            composeButton =
                    (FloatingActionButton) findViewById(R.id.composeButtonCL);
            composeButton.setOnClickListener(this);
            // The same teal tint is applied either way; the flag only chooses between the direct
            // View call and the ViewCompat helper.
            if(FeatureFlags.isEnabled()){
                composeButton.setBackgroundTintList(ColorStateList.valueOf(NgnAppInfo.getContext().getResources().getColor(R.color.rcs_chip_teal)));
            }else {
                ViewCompat.setBackgroundTintList(composeButton, ColorStateList.valueOf(NgnAppInfo.getContext().getResources().getColor(R.color.rcs_chip_teal)));
            }

            Notifications.register(this);

            conversationListView = (ListView) findViewById(R.id.recentsMessageListView);

            LinearLayout emptyLayout = (LinearLayout) findViewById(android.R.id.empty);
            // While the adapter is empty, ListView hides itself and shows this layout instead.
            conversationListView.setEmptyView(emptyLayout);
            adapter = new RecentsConversationAdapter(this, getLayoutInflater(),
                    getSupportFragmentManager(), this);
            conversationListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Starts the draft helper service with command 4 and mReceiver, whose result arrives
            // in onResult.
            loadRecentsForDraft();

            suppressNotification = false;

            // A long press selects the pressed row and enters multi-selection; returning true
            // consumes the event. The size check returns false for a position beyond the current
            // list.
            conversationListView.setOnItemLongClickListener(new OnItemLongClickListener () {
                @Override
                public boolean onItemLongClick (AdapterView<?> parent, View view, int position, long id) {
                    DebugLog.logDebug(TAG, "oncreate onItemLongClick");

                    if (conversations.size() > position) {
                        ContactItem contactItem = conversations.get(position);
                        contactItem.isDeleted = true;
                        ConversationListUtil.selectedConversations.add(contactItem);
                        setMultiSelectionDeleteView();
                        return true;
                    } else {
                        return false;
                    }

                }
            });


            conversationListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // getFirstVisiblePosition and getLastVisiblePosition return -1 before the list
                    // has laid out rows, so the method stops here until they are valid.
                    if (conversationListView == null || conversationListView.getLastVisiblePosition() == -1
                            || conversationListView.getFirstVisiblePosition() == -1) {
                        return;
                    }
                    if (multiSelectActive) {
                        // The button hides only when the last row is visible and the whole list is
                        // short relative to the view height. With a height of 1350 px the limit is
                        // 1350/45 = 30 rows in multi-selection and 1350/30 = 45 rows otherwise, so
                        // a 40-row list at the bottom hides the button only outside
                        // multi-selection.
                        if ((firstVisibleItem + visibleItemCount == totalItemCount)
                                && totalItemCount <= conversationListView.getHeight() / (15 * 3)) {
                            composeButton.hide();
                        } else {

                            composeButton.show();
                        }
                    } else {
                        if ((firstVisibleItem + visibleItemCount == totalItemCount)
                                && totalItemCount <= conversationListView.getHeight() / (15 * 2)) {
                            composeButton.hide();
                        } else {

                            composeButton.show();
                        }

                    }

                }
            });
            com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.bg_default_header));

            // The first load reads ProviderUtil, not the service cache. exitMultiSelection must
            // come after it because it iterates conversations, which is null until the load has
            // run. It also clears the static delete state that a previous instance may have left
            // in ConversationListUtil.
            loading = true;
            updateConversationList(false);
            exitMultiSelection();
            // Registered last, and only on this path, so draftReceiverRegistered stays false when
            // onCreate exits early.
            registerForDraftEvents();

            invalidateOptionsMenu();
        }

    }

    private void registerForDraftEvents() {
        DebugLog.logDebug(TAG, "Enter registerForDraftEvents");
        IntentFilter draftFilter = new IntentFilter();
        draftFilter.addAction("com.selnevan.ello.draftscreated");
        draftFilter.addAction("com.selnevan.ello.draftsrefresh");
        registerReceiver(draftsReceiver, draftFilter);
        draftReceiverRegistered = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem deleteMessageMenuItem = menu
                .findItem(R.id.action_delete);

        MenuItem menuSearch = menu.findItem(R.id.action_search);
        markAllReadItem = menu.findItem(R.id.action_mark_all_read);
        // On devices with a hardware menu key, search is set to collapse its action view.
        if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
            DebugLog.logDebug(TAG, "OS less than kitkat. Disabling search on Actionbar.");
            menuSearch.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        // Delete is offered only when the local list has items. Mark-all-read, below, instead
        // follows the messaging service's own hasConversations.
        if (conversations != null && conversations.size() > 0) {
            deleteMessageMenuItem.setVisible(true);
        } else {
            deleteMessageMenuItem.setVisible(false);
        }
        if (Engine
                .initMediaStack()
                .getMessagingService()
                .hasConversations()) {

            markAllReadItem.setEnabled(true);

        } else {

            markAllReadItem.setEnabled(false);

        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Connects the search widget to the searchable configuration declared for this activity's
        // component.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));

        AppCompatAutoCompleteTextView autoCompleteTextView = (AppCompatAutoCompleteTextView) searchView
                .findViewById(android.support.design.R.id.search_src_text);
        // Sets TextView's private mCursorDrawableRes field on the search text field. Any
        // exception, including one caused by a null text view, is logged and leaves the default
        // cursor.
        try {
            // Replaces the search field's cursor drawable through reflection
            Field mCursorDrawableRes = TextView.class
                    .getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(autoCompleteTextView, R.drawable.search_cursor);
        } catch (Exception e) {
            DebugLog.logDebug(TAG, " Error " + e.toString());
        }

        // Returning false from onCreateOptionsMenu keeps the menu from being shown, so during
        // multi-selection the custom action bar is all that appears.
        if (multiSelectActive) {
            menuSearch.setVisible(false);

            return false;
        } else {

            menuSearch.setVisible(true);
            return super.onCreateOptionsMenu(menu);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {

        DebugLog.logInfo(TAG, "onDestroy()");
        active = false;
        super.onDestroy();
        // Only with a started engine is the draft receiver's listener cleared and
        // ProviderUtil.getRecentConversations called.
        if (Engine.initMediaStack().isStarted()) {
            if (mReceiver != null) {
                mReceiver.setListener(null);
            }

            ProviderUtil.getRecentConversations();
        }
        // Unregistering a receiver that was never registered throws IllegalArgumentException. This
        // happens when onCreate took an early exit, so the failure is logged and ignored. Nulling
        // each field stops a later attempt from unregistering it again.
        try {
            if (messagingReceiver != null) {
                unregisterReceiver(messagingReceiver);
                messagingReceiver = null;
            }
            if (updateReceiver != null) {
                unregisterReceiver(updateReceiver);
                updateReceiver = null;
            }
        } catch (Exception e) {
            DebugLog.logDebug(TAG,
                    "exception in onDestroy. ignoring it...  "
                            + e.getMessage());
        }
        if (draftReceiverRegistered) {
            unregisterReceiver(draftsReceiver);
            draftReceiverRegistered = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onNewIntent(Intent intent) {
        DebugLog.logInfo(TAG, "onNewIntent()");

        // An EXIT extra delivered to a running instance finishes it, as in onCreate. Otherwise
        // setIntent makes later getIntent calls see the new intent.
        boolean exit = intent.getBooleanExtra("EXIT", false);
        if (exit) {
            DebugLog.logDebug(TAG, "Exit CLV Activity()");
            this.finish();
            return;
        } else {
            suppressNotification = false;
            setIntent(intent);
            invalidateOptionsMenu();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_settings: {
                DebugLog.logDebug(TAG, "Settings");
                // Opens screen code 6 through ConversationListUtil.launchActivity.
                ConversationListUtil.launchActivity(this, 6, 0);
                break;
            }
            case R.id.action_mark_all_read: {
                DebugLog.logDebug(TAG, "Mark all as read");
                // Uses the same default-SMS check as the compose button; marking messages read
                // needs write access to SMS.
                if (!AppUtils.isKitKatOrLater() || AppUtils.isDefaultSmsApp2()) {
                    Engine.initMediaStack().getMessagingService().markAllAsRead();
                    ThreadResolver.refreshConversations(false, false, false);
                    Toast.makeText(this, getResources().getString(R.string.mark_all_read),
                            Toast.LENGTH_SHORT).show();
                } else {
                    showUnavailableSnackbar();
                }
                break;
            }

            case android.R.id.home: {
                break;
            }
            case R.id.action_delete: {
                DebugLog.logDebug(TAG, "action_delete");
                if (!AppUtils.isKitKatOrLater() || AppUtils.isDefaultSmsApp2()) {
                    // The delete item toggles between entering and leaving multi-selection, and
                    // does nothing when the list is empty.
                    if (conversations != null && conversations.size() > 0) {
                        if (ConversationListUtil.deleteMode) {
                            exitMultiSelection();
                            invalidateOptionsMenu();
                        } else {
                            setMultiSelectionDeleteView();
                        }

                        adapter.notifyDataSetChanged();
                    }

                } else {

                    showUnavailableSnackbar();
                }

                break;
            }

            default: {

                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        DebugLog.logInfo(TAG, "onPause()");

        super.onPause();
        // The first visible row is saved here and restored by the setSelection calls in
        // updateConversationList and exitMultiSelection, so the scroll position survives a reload.
        listPosition = conversationListView.getFirstVisiblePosition();
        // Resetting messageSent means the next updateConversationList marks
        // ContactService.cacheUpdated unless this flag is set again first.
        ConversationActivity.messageSent = false;
    }

    int listPosition;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        DebugLog.logInfo(TAG, "onResume()");
        super.onResume();
        // onResume already runs on the UI thread, and runOnUiThread runs the task at once in that
        // case, so the resume work finishes inside onResume.
        runOnUiThread(new ConversationListsResumeRunnable(this));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only logs; nothing is written to outState here.
        DebugLog.logInfo(TAG, "onSaveInstanceState()");

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        DebugLog.logInfo(TAG, "onStart()");
        super.onStart();
        active = true;
        suppressNotification = false;

        // Listens for the broadcast that requestFinish sends, and only between onStart and onStop.
        registerReceiver(finishReceiver, new IntentFilter(
                "com.selnevan.ello.INTENT_FINISH_CONVERSATION_LISTS"));

        registerForSipEvents();
        receiversRegistered = true;

        // The version check runs on every start, so the warning or expiry dialog can reappear each
        // time the screen comes back to the foreground.
        displayClientVersionPopUp(this);
    }

    private void registerForSipEvents() {
        DebugLog.logDebug(TAG, "registerForSipEvents()");
        // sipReceiver is registered and unregistered together with finishReceiver, under the
        // receiversRegistered flag.
        IntentFilter sipFilter = new IntentFilter();
        sipFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        sipFilter.addAction("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
        registerReceiver(sipReceiver, sipFilter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        DebugLog.logInfo(TAG, "onStop()");

        super.onStop();

        // Together with the changes in onStart, these two flags track whether the screen is
        // started.
        suppressNotification = true;
        active = false;

        if (receiversRegistered) {
            unregisterReceiver(finishReceiver);
            unregisterReceiver(sipReceiver);
            receiversRegistered = false;
        }
        // onCreate stopped the exit timer; leaving the foreground starts it again.
        UiHelper.startSystemExitTimer();
    }

    /**
     * Receiver that finishes this activity.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            DebugLog.logInfo(TAG, "Enter finish");
            finish();
        }
    };

    private final BroadcastReceiver sipReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    };

    /**
     * DraftEventReceiver gets this activity; registerForDraftEvents registers it and onDestroy
     * removes it.
     */
    private final BroadcastReceiver draftsReceiver = new DraftEventReceiver(this);

    void updateConversationList(boolean isCacheReceiver) {
        DebugLog.logDebug(TAG, "updateConversationList()");

        long start = System.currentTimeMillis();

        // The adapter is emptied before the source is read, so a null source leaves an empty
        // adapter and a hidden list.
        adapter.clear();

        conversations = new ArrayList<ContactItem>();
        conversations.clear();

        List<ContactItem> tempConversations = null;
        // true reads the messaging service's in-memory list, as the broadcast handlers do. false
        // reads ProviderUtil, as onCreate and the delete task do.
        if (isCacheReceiver) {
            tempConversations = Engine.initMediaStack()
                    .getMessagingService().getRecentConversations();

        } else {
            tempConversations = ProviderUtil.getRecentConversations();
        }

        if (tempConversations != null) {

            conversations.addAll(tempConversations);
            if (conversations != null) {
                adapter.addAll(conversations);
            }
            if (conversations.size() > 0) {
                // An empty but non-null source hides the ListView. A later non-empty load makes it
                // visible again.
                if (conversationListView.getVisibility() == View.GONE) {
                    conversationListView.setVisibility(View.VISIBLE);
                }

            } else {
                conversationListView.setVisibility(View.GONE);
            }

            // The selected set still holds items from the previous list, so selection is carried
            // over by matchCount. Example: the set holds old items 7 and 9 and the new list has 7,
            // 9 and 12. finalSet then gets the new 7 and 9 with isDeleted set, and select-all is
            // unchecked because 3 differs from 2. A selected item missing from the new list drops
            // out, and every new item sharing a matched matchCount is selected.
            if (ConversationListUtil.deleteMode) {
                if (ConversationListUtil.getSelectedConversations().size() > 0) {

                    if (conversations.size() != ConversationListUtil.getSelectedConversations()
                            .size()) {
                        ConversationListUtil.selectAll = false;
                        if (selectAllCheckBox != null) {
                            selectAllCheckBox.setChecked(false);
                        }
                    }

                    HashSet<ContactItem> finalSet = new HashSet<ContactItem>();
                    for (ContactItem conv : conversations) {
                        HashSet<ContactItem> selectedSet = ConversationListUtil
                                .getSelectedConversations();
                        if (selectedSet != null && selectedSet.size() > 0) {
                            for (ContactItem selectedItem : selectedSet) {
                                if (selectedItem.matchCount == conv.matchCount) {

                                    finalSet.add(conv);
                                    conv.isDeleted = true;

                                }
                            }
                        }
                    }
                    // Clearing before adding replaces the old objects with the new ones, so later
                    // deletes act on the items that are now displayed.
                    ConversationListUtil.clearSelection();
                    ConversationListUtil.addSelectedConversations(finalSet);
                }

            } else {
                // Outside delete mode the normal header is restored here with the same steps as
                // exitMultiSelection, apart from resetting flags.
                composeButton.setVisibility(View.VISIBLE);
                if (customTitle) {
                    String str = getResources().getString(
                            R.string.app_name);
                    String title = StringUtils.rightPad(str, str.length()
                            + titleCountOffset);
                    getSupportActionBar().setTitle(title);
                } else {
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                }

                getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_header)));
                com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.color_header));
            }

            // The cache is marked updated unless a message was just sent and no refresh has been
            // requested since.
            if (!ConversationActivity.messageSent || refreshPending) {
                ContactService.cacheUpdated = true;
            }
            adapter.notifyDataSetChanged();
            conversationListView.setSelection(listPosition);

            // Mark-all-read follows the messaging service's state, not the size of the local list.
            // The null check covers loads that happen before the menu exists.
            if (Engine
                    .initMediaStack()
                    .getMessagingService()
                    .hasConversations()) {
                if (markAllReadItem != null) {
                    markAllReadItem.setEnabled(true);
                }

            } else {
                if (markAllReadItem != null) {
                    markAllReadItem.setEnabled(false);
                }

            }
            long end = System.currentTimeMillis();
            DebugLog.logDebug(TAG, "updateConversationList() BENCHMARKING: CLV LOAD Duration (ms) : " + (end - start));
        } else {
            conversationListView.setVisibility(View.GONE);
        }

    }

    void loadRecentsForDraft() {
        DebugLog.logDebug(TAG,
                "getUpdatedRecentsForDraft");
        // The Handler is created on the calling thread, so the service's result is delivered on
        // that thread's looper, which is the UI thread when called from onCreate.
        mReceiver = new DraftMessageResultReceiver(new Handler());
        mReceiver.setListener(this);
        Intent intent = new Intent(this, BaseDraftHelperService.class);
        // Command 4 goes to BaseDraftHelperService, together with mReceiver for the reply.
        intent.putExtra("command", 4);
        intent.putExtra("receiver", mReceiver);
        startService(intent);

    }

    /**
     * Takes its two flags from the confirmation dialog: whether locked messages are deleted too,
     * and whether select-all is on. Selection is read from ConversationListUtil's statics while
     * the task runs.
     */
    final class DeleteConversationsTask extends
            AsyncTask<Object, Void, Boolean> {
        private boolean deleteLocked;
        private boolean selectAllChecked;
        private Dialog progressDialog = null;

        DeleteConversationsTask(boolean deleteLockedMsg, boolean selectAllMsg) {
            deleteLocked = deleteLockedMsg;
            selectAllChecked = selectAllMsg;
        }

        /**
         * For each selected conversation it first starts the draft helper service with command 3
         * and a DraftsMessageModel, then it deletes the conversations. The service calls are made
         * one per conversation, before the delete runs.
         */
        @Override
        protected final Boolean doInBackground(Object[] args) {
            DebugLog.logDebug(TAG, "Enter deleteDraftMessages");

            HashSet<ContactItem> contacts = ConversationListUtil
                    .getSelectedConversations();
            if (contacts != null && contacts.size() > 0) {

                Iterator<ContactItem> itr = contacts.iterator();
                while (itr.hasNext()) {
                    ContactItem conversation = itr.next();
                    DraftsMessageModel messageModel = new DraftsMessageModel();
                    messageModel.setGroupId(conversation.contactType);

                    // Number choice: with several numbers, the messaging number is looked up by
                    // matchCount; with exactly one, that number is used; with none, phoneNumber is
                    // used if it is not null. Otherwise, or when the lookup throws
                    // NumberFormatException, the model is sent without a number.
                    NgnPhoneNumber contactNumber = conversation.numbers != null
                            && conversation.numbers.size() > 0
                            ? conversation.numbers.iterator().next() : null;
                    if (conversation.numbers != null
                            && conversation.numbers.size() > 0
                            && contactNumber != null) {
                        if (conversation.numbers.size() > 1) {
                            try {
                                String messagingNumber = Engine
                                        .initMediaStack()
                                        .getMessagingService()
                                        .getMessagingNumber(
                                                conversation.matchCount);
                                DebugLog.logInfo(
                                        TAG,
                                        "getDraftMessage messagingNumber: "
                                                + messagingNumber);
                                messageModel.setContactNumber(new NgnPhoneNumber(
                                        messagingNumber));
                            } catch (NumberFormatException e) {
                                DebugLog.logWarn(
                                        TAG,
                                        "getDraftMessage Invalid thread Id so not proceeding.");
                                e.printStackTrace();
                            }
                        } else {
                            DebugLog.logInfo(TAG,
                                    "getDraftMessage contactNumber: "
                                            + contactNumber);
                            messageModel.setContactNumber(contactNumber);
                        }
                    } else if (conversation.phoneNumber != null) {

                        messageModel.setContactNumber(new NgnPhoneNumber(
                                conversation.phoneNumber));
                    }
                    Intent intent = new Intent(ConversationLists.this,
                            BaseDraftHelperService.class);
                    intent.putExtra("command", 3);
                    intent.putExtra("draftsDataModel", messageModel);
                    startService(intent);
                }
            }
            DebugLog.logDebug(TAG,
                    "handledeleteConversation deleteLockedMsg: " + deleteLocked
                            + " selectAllMsg: " + selectAllChecked);

            boolean isDeleteSuccess = false;
            // There are four cases. Select-all calls deleteAllConversations and then
            // markAllAsRead; otherwise only the selected set is deleted. The boolean passed in
            // each case is deleteLocked.
            if (deleteLocked) {
                if (selectAllChecked) {

                    isDeleteSuccess = Engine.initMediaStack()
                            .getMessagingService()
                            .deleteAllConversations(true);
                    Engine.initMediaStack()
                            .getMessagingService().markAllAsRead();

                } else {
                    isDeleteSuccess = Engine.initMediaStack()
                            .getMessagingService()
                            .deleteConversations(
                                    ConversationListUtil
                                            .getSelectedConversations(), true);
                }
            } else {
                if (selectAllChecked) {

                    isDeleteSuccess = Engine.initMediaStack()
                            .getMessagingService().deleteAllConversations(
                                    false);
                    Engine.initMediaStack()
                            .getMessagingService().markAllAsRead();

                } else {
                    isDeleteSuccess = Engine.initMediaStack()
                            .getMessagingService().deleteConversations(
                                    ConversationListUtil
                                            .getSelectedConversations(), false);
                }

                // ThreadResolver.refreshConversations is called only on the branch where
                // deleteLocked is false.
                ThreadResolver.refreshConversations(false, false, false
                );

                DebugLog.logDebug(TAG,
                        "handledeleteConversation isDeleteSuccess: "
                                + isDeleteSuccess);

            }
            return isDeleteSuccess;
        }

        @Override
        protected final void onPostExecute(final Boolean deleteSuccess) {
            DebugLog.logDebug(TAG,
                    "Enter onPostExecute deleteSuccess: " + deleteSuccess);
            // onPostExecute runs on the UI thread, so the dialog is dismissed and the views are
            // touched here, not in doInBackground.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On success, the static selection and delete mode are cleared in the same way as
            // exitMultiSelection, and the menu is rebuilt so search returns. On failure only a
            // toast appears, and the selection stays so the user can try again.
            if (deleteSuccess) {
                composeButton.setVisibility(View.VISIBLE);
                ConversationListUtil.selectAll = false;
                ConversationListUtil.clearSelection();
                ConversationListUtil.deleteMode = false;
                multiSelectActive = false;
                invalidateOptionsMenu();
                Toast.makeText(
                        ConversationLists.this,
                        getResources().getString(
                                R.string.message_delete_success),
                        Toast.LENGTH_SHORT).show();

                // The adapter is cleared at once when everything, including locked messages, was
                // deleted, or when the service reports that no thread exists. In every success
                // case the list is then reloaded from ProviderUtil.
                if (deleteLocked && selectAllChecked) {
                    DebugLog.logDebug(
                            TAG,
                            "SelectAllDeleteMessages Success. Clear all mRecentsConversationAdapter");
                    adapter.clear();
                } else {

                    boolean isThreadDoesNotExists = false;

                    if (!Engine.initMediaStack()
                            .getMessagingService().threadExists()) {
                        isThreadDoesNotExists = true;

                    }
                    DebugLog.logDebug(TAG,
                            "isThreadDoesNotExists: "
                                    + isThreadDoesNotExists);
                    if (isThreadDoesNotExists) {
                        adapter.clear();
                    }
                }

                updateConversationList(false);
            } else {
                DebugLog.logDebug(TAG, "DeleteMessages Failed");

                Toast.makeText(
                        ConversationLists.this,
                        getResources().getString(
                                R.string.message_delete_failure),
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(deleteSuccess);
        }

        @Override
        protected final void onPreExecute() {
            // DialogFactory may return null; the deletion then goes ahead without a progress
            // dialog, and only a warning is logged.
            progressDialog = DialogFactory.progressDialog(
                    ConversationLists.this,
                    getResources().getString(
                            R.string.deleting_message));
            if (progressDialog != null) {

                // The dialog cannot be cancelled, so the user cannot dismiss it while the
                // background delete is still running.
                progressDialog.setCancelable(false);
                progressDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.show();
            } else {
                DebugLog.logWarn(TAG,
                        "progressDialog == null : cannot show progress dialog");

            }

            super.onPreExecute();
        }

    }

    /**
     * Switches the action bar into the multi-selection delete mode.
     */
    final void setMultiSelectionDeleteView() {
        DebugLog.logDebug(TAG, "setMultiSelectionDeleteView");

        // Entering multi-selection hides the compose button, and invalidateOptionsMenu makes
        // onCreateOptionsMenu hide search.
        composeButton.setVisibility(View.GONE);
        multiSelectActive = true;
        invalidateOptionsMenu();
        int count = 0;

        LayoutInflater mInflater = LayoutInflater.from(this);
        // A new custom view is inflated on every call, and it is called on each checkbox change.
        // The four view fields always point at the views currently shown.
        View customView = mInflater.inflate(
                R.layout.actionbar_delete_selection, null);

        selectAllCheckBox = (android.support.v7.widget.AppCompatCheckBox) customView
                .findViewById(R.id.selectAllCheckBox);
        closeIcon = (ImageView) customView
                .findViewById(R.id.closeImage);
        titleText = (TextView) customView
                .findViewById(R.id.title);
        countText = (TextView) customView
                .findViewById(R.id.textCount);
        customView.findViewById(R.id.deleteImage).setOnClickListener(new DeleteConversationsClickListener(this));
        titleText.setText(getResources().getString(R.string.select_items));

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setCustomView(customView);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Counts below 10 get a leading zero: 3 shows as "03" and 12 as "12". A set size is never
        // negative, so the lower bound always holds.
        count = ConversationListUtil.getSelectedConversations().size();
        if (count >= 0 && count < 10) {
            countText.setText("0" + count);
        } else {
            countText.setText(count + "");
        }


        // After setCustomView the custom view sits inside the action bar's Toolbar. Zero insets
        // let it span the full width, and from then on customTitle pads the normal title.
        Toolbar parent = (Toolbar) customView.getParent();
        if (parent != null) {
            customTitle = true;
            parent.setContentInsetsAbsolute(0, 0);
        }

        ConversationListUtil.deleteMode = true;
        // Hands the checkbox and count text to ConversationListUtil so it can update them as the
        // selection changes.
        ConversationListUtil.setSelectionViews(selectAllCheckBox, countText);

        selectAllCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // The toggle follows the static selectAll, not the checkbox's checked state.
                // Selecting all copies every current conversation into the selected set, and every
                // item's isDeleted flag is then set to match.
                if (ConversationListUtil.selectAll) {

                    ConversationListUtil.selectAll = false;
                    ConversationListUtil.clearSelection();
                } else {
                    ConversationListUtil.selectAll = true;
                    ConversationListUtil.addSelectedConversations(new HashSet<ContactItem>(conversations));
                }

                for (ContactItem item : conversations) {
                    item.isDeleted = ConversationListUtil.selectAll;
                }

                adapter.notifyDataSetChanged();

            }
        });

        closeIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                exitMultiSelection();
                invalidateOptionsMenu();

            }
        });

    }

    /**
     * Set the Recent Conversation List View to its original status
     */
    final void exitMultiSelection() {
        // Needs conversations to be non-null, so it can only run after updateConversationList has
        // assigned the list at least once.
        for (ContactItem item : conversations) {
            item.isDeleted = false;
        }

        // Resets all of ConversationListUtil's static selection state, because that state outlives
        // this activity.
        ConversationListUtil.selectAll = false;
        ConversationListUtil.clearSelection();
        ConversationListUtil.deleteMode = false;
        multiSelectActive = false;

        composeButton.setVisibility(View.VISIBLE);
        if (customTitle) {
            String str = getResources().getString(
                    R.string.app_name);
            String title = StringUtils.rightPad(str, str.length()
                    + titleCountOffset);
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setTitle(
                    getResources().getString(
                            R.string.app_name));
        }
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_header)));
        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.color_header));
        adapter.notifyDataSetChanged();
        conversationListView.setSelection(listPosition);
    }


    final void showUnavailableSnackbar() {
        // Fills the app display name into the "unavailable" text.
        String calledFrom = String.format(getResources().getString(R.string.unavailable), getString(R.string.app_display_name));
        String errorMsg = String.format(calledFrom);
        // Needs the root CoordinatorLayout with id cl_main_container. The action opens
        // ConversationListUtil.SET_DEFAULT_SMS.
        Snackbar snackbar = Snackbar.make((CoordinatorLayout) findViewById(R.id.cl_main_container), errorMsg, Snackbar.LENGTH_LONG)
                .setAction(R.string.default_sms_action, new OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        ConversationListUtil.launchActivity(ConversationLists.this, ConversationListUtil.SET_DEFAULT_SMS, 0);
                    }
                });
        snackbar.setActionTextColor(Color.YELLOW);
        View sbView = snackbar.getView();
        // snackbar_text is the Snackbar's own message view, looked up to recolour its text.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.clv_row_small_text));
        snackbar.show();
    }

    final void dismissClientWarning() {
        // The reference is cleared only when the dialog was showing. A dialog that is not showing
        // is kept, and displayClientVersionPopUp replaces it because of its isShowing check.
        if (clientWarningDialog != null && clientWarningDialog.isShowing()) {
            clientWarningDialog.dismiss();
            clientWarningDialog = null;
        }
    }

    final void dismissClientExpired() {
        if (clientExpiredDialog != null && clientExpiredDialog.isShowing()) {
            clientExpiredDialog.dismiss();
            clientExpiredDialog = null;
        }
    }

    /**
     * Dismisses the delete dialog and leaves the multi-selection mode.
     */
    void dismissDeleteDialog() {
        // Multi-selection is left even when the dialog is already gone.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        exitMultiSelection();
        invalidateOptionsMenu();
    }

    /**
     * Shows the client version warning or expiry dialog when needed.
     *
     * @return true if a dialog was shown
     */
    boolean displayClientVersionPopUp(Context context) {
        DebugLog.logDebug(TAG, "inside displayClientVersionPopUp()");
        // There are three states. In the warning period, any expired dialog is dismissed and a
        // notification is shown. The warning dialog is created only when
        // haveShownWarningPopupToday2 returns true and no warning dialog is showing; the display
        // date is then saved and true is returned.
        if (ClientVersionExpiryUtils.isClientVersionExpiryWarningPeriod2()) {
            DebugLog.logDebug(TAG,
                    "displayClientVersionPopUp()  Client is in version expiry warning period");
            dismissClientExpired();
            ClientVersionExpiryUtils.showVersionExpiryNotification();
            if (ClientVersionExpiryUtils.haveShownWarningPopupToday2()) {
                DebugLog.logDebug(TAG,
                        "displayClientVersionPopUp()  ok to show warning pop-up");
                if (clientWarningDialog == null || !clientWarningDialog.isShowing()) {
                    clientWarningDialog = ClientVersionExpiryUtils.createExpiryWarningDialog(context);
                    ClientVersionExpiryUtils.savePopupDisplayDate(ClientVersionExpiryUtils.getTodayDate());
                    clientWarningDialog.show();
                    return true;
                }
            }
        } else if (ClientVersionExpiryUtils.isClientVersionExpired2()) {
            DebugLog.logDebug(TAG,
                    "displayClientVersionPopUp()  Client version expired");
            dismissClientWarning();
            ClientVersionExpiryUtils.showVersionExpiredNotification();
            if (clientExpiredDialog == null || !clientExpiredDialog.isShowing()) {
                DebugLog.logDebug(TAG, "displayClientVersionPopUp()  unRegistering");
                if (com.selnevan.ello.ngn.cache.FeatureFlags.registered) {
                    Engine.initMediaStack().getRegistrationService().isRegistered();
                }
                DebugLog.logDebug(TAG,
                        "displayClientVersionPopUp()  showing client expired pop-up");
                clientExpiredDialog = ClientVersionExpiryUtils.createClientExpiredDialog(context);
                clientExpiredDialog.setOnKeyListener(new ConversationListsBackKeyListener(this));
                clientExpiredDialog.show();
                return true;
            }
        } else {
            // When the version is fine, the notification and both dialogs are cleared, and false
            // is returned.
            DebugLog.logDebug(TAG,
                    "displayClientVersionPopUp()  Client version check is ok");
            ClientVersionExpiryUtils.cancelVersionExpiryNotification();
            dismissClientWarning();
            dismissClientExpired();
        }
        return false;
    }

    /**
     * Marks the app as the selected default and commits that before refreshing the default-SMS
     * state. It then records that the prompt was handled and restarts the exit timer.
     */
    static void defaultAppSelected() {
        DebugLog.logDebug(TAG, "defaultAppSelected : isDefaultAppSelected : true");
        Engine.initMediaStack().getConfigurationService().putBoolean(ConfigKeys.IS_DEFAULT_APP_SELECTED, true);
        Engine.initMediaStack().getConfigurationService().commit();
        AppUtils.refreshDefaultSmsState();
        Engine.initMediaStack().getConfigurationService().putBoolean(ConfigKeys.DEFAULT_APP_PROMPTED, true);
        UiHelper.startSystemExitTimer();
    }

    /**
     * Shows the banner with the current default SMS application.
     */
    void showDefaultSmsBanner() {
        defaultSmsBanner.setVisibility(View.VISIBLE);
        // The icon comes from the package stored under defaultSmsKey. The label comes from
        // Telephony.Sms.getDefaultSmsPackage, and "(unknown)" is used when no ApplicationInfo is
        // returned.
        String packageName = Settings.Secure.getString(getContentResolver(), defaultSmsKey);
        DebugLog.logDebug(TAG, "Default SMS app PkgName: " + packageName);
        // When no package is set, the banner is still made visible and keeps the icon and texts it
        // already had.
        if (packageName != null) {
            try {
                Drawable applicationIcon = getPackageManager().getApplicationIcon(packageName);
                defaultSmsIcon.setImageDrawable(applicationIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            PackageManager packageManager = getApplicationContext().getPackageManager();
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                        Telephony.Sms.getDefaultSmsPackage(getApplicationContext()), 0);
                String appLabel = (String) (applicationInfo != null
                        ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
                defaultSmsTitle.setText(String.format(getResources().getString(R.string.default_sms_title), appLabel));
                defaultSmsSummary.setText(String.format(String.format(getResources().getString(R.string.default_sms_summary),
                        getString(R.string.app_display_name))));
            } catch (PackageManager.NameNotFoundException e) {
                // Banner keeps its previous texts
            }
        }
        // The click handler is attached on every call, whether or not the package lookups
        // succeeded.
        defaultSmsBanner.setOnClickListener(new DefaultSmsBannerClickListener(this));
    }

    void hideDefaultSmsBanner() {
        defaultSmsBanner.setVisibility(View.GONE);
    }

    /**
     * Shows the confirmation dialog for deleting the selected conversations.
     */
    void showDeleteAllPopup() {
        dismissPending = false;
        deleteDialog = new Dialog(this);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.dialog_delete_conversations);
        TextView messageText = (TextView) deleteDialog.findViewById(R.id.delete_dialog_message);
        // The message depends on the selection. A checked select-all box gives the
        // all-conversations text and one selected item gives the single text. Otherwise the count
        // is prefixed, so 4 items give "4 " followed by the selected-conversations text.
        if (selectAllCheckBox.isChecked()) {
            messageText.setText(getResources().getString(R.string.delete_all_conversations));
        } else if (ConversationListUtil.getSelectedConversations().size() == 1) {
            messageText.setText(getResources().getString(R.string.delete_single_conversation));
        } else {
            messageText.setText(ConversationListUtil.getSelectedConversations().size() + " "
                    + getResources().getString(R.string.delete_selected_conversations));
        }
        Button confirmButton = (Button) deleteDialog.findViewById(R.id.delete_dialog_ok);
        Button cancelButton = (Button) deleteDialog.findViewById(R.id.delete_dialog_cancel);
        CheckBox deleteLockedCheckBox = (CheckBox) deleteDialog.findViewById(R.id.delete_locked_checkbox);
        boolean isLocked = Engine.initMediaStack().getMessagingService()
                .hasLockedMessages(ConversationListUtil.getSelectedConversations());
        DebugLog.logDebug(TAG, "show_delete_all_popup onClick isLocked: " + isLocked);
        // The delete-locked checkbox appears only when the messaging service reports locked
        // messages among the selected conversations.
        if (isLocked) {
            deleteLockedCheckBox.setVisibility(View.VISIBLE);
        } else {
            deleteLockedCheckBox.setVisibility(View.GONE);
        }
        // The checkbox, confirm and cancel handlers are separate classes, each given this
        // activity.
        deleteLockedCheckBox.setOnCheckedChangeListener(new SelectionCheckedChangeListener(this));
        confirmButton.setOnClickListener(new DeleteMessagesClickListener(this));
        cancelButton.setOnClickListener(new ListsDeleteCancelListener(this));
        deleteDialog.show();
    }
}
