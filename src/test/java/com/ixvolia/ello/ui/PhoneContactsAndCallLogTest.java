package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.ui.util.AppLibRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The app on the phone's contacts and call log: names where numbers show, the phone's calls in its history. */
@RunWith(RobolectricTestRunner.class)
public class PhoneContactsAndCallLogTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        FakeContactsProvider.install();
        FakeContactsProvider.addContact("Ann Lee", "+15551230081");
        app = MessagingTestSupport.start();
        // The engine's observers of the two stores register on threads of their own.
        MessagingTestSupport.waitFor(() -> !Engine.initMediaStack().getContactService().getAllContacts().isEmpty()
                && !shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty()
                && !shadowOf(app.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI).isEmpty());
    }

    @After
    public void tearDown() {
        Engine.initMediaStack().stop();
    }

    @Test
    public void theComposeScreenOffersThePhonesContactsAddedOnesToo() throws Exception {
        AdHocMessageFragment compose = Robolectric.buildActivity(AdHocMessageFragment.class).setup().get();
        EditText to = compose.findViewById(R.id.adhoc_recipients);
        ListView list = compose.findViewById(R.id.adhoc_search_list);
        to.setText("ann");
        MessagingTestSupport.idle();
        assertTrue(offers(list, "Ann Lee"));
        // Saved while the screen is open: the app reloads the contacts 5 s after it hears of the change.
        FakeContactsProvider.addContact("Bob Stone", "+15551230082");
        MessagingTestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            to.setText("5551230082");
            return offers(list, "Bob Stone");
        });
        assertTrue(offers(list, "Bob Stone"));
    }

    @Test
    public void anSmsFromAContactIsListedUnderItsName() throws Exception {
        // In the order the messaging settings picked: last name first.
        Engine.initMediaStack().getSettings().putInt(ConfigKeys.contactNameDisplay, 1);
        MessagingTestSupport.insertSms(app, "+15551230081", "Hello from Ann", 1, 0);
        MessagingTestSupport.waitFor(() -> !Engine.initMediaStack().getMessagingService().getRecentConversations().isEmpty());
        ContactItem row = Engine.initMediaStack().getMessagingService().getRecentConversations().get(0);
        assertEquals("Lee, Ann", row.sortName);
        assertEquals("Hello from Ann", row.displayName);
    }

    @Test
    public void aContactSavedAfterItsNumbersConversationRenamesItsRowAsDoesTheNameOrder() throws Exception {
        MessagingTestSupport.insertSms(app, "+15551230085", "Before contact", 1, 0);
        MessagingTestSupport.waitFor(() -> !Engine.initMediaStack().getMessagingService().getRecentConversations().isEmpty());
        // Saved later: the app reloads the contacts 5 s after it hears of the change.
        FakeContactsProvider.addContact("Eve Ray", "+15551230085");
        MessagingTestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "Eve Ray".equals(firstRow().sortName);
        });
        assertEquals("Eve Ray", firstRow().sortName);
        // "View contact names as" Last name first: the settings screen's broadcast starts the worker service.
        Engine.initMediaStack().getSettings().putInt(ConfigKeys.contactNameDisplay, 1);
        app.sendBroadcast(new Intent("com.selnevan.ello.INTENT_SETTINGS_CHANGE").setPackage(app.getPackageName()));
        MessagingTestSupport.idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (NgnWorkerService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(NgnWorkerService.class, started).create().startCommand(0, 1);
            }
        }
        MessagingTestSupport.waitFor(() -> "Ray, Eve".equals(firstRow().sortName));
        assertEquals("Ray, Eve", firstRow().sortName);
    }

    private static ContactItem firstRow() {
        return Engine.initMediaStack().getMessagingService().getRecentConversations().get(0);
    }

    @Test
    public void eachCallOfThePhonesLogGoesIntoTheAppsHistoryOnce() throws Exception {
        // The dialer's rows for two cellular calls, the second after the app took in the first.
        dialerRow("611", 25);
        MessagingTestSupport.waitFor(() -> history("number = ?", "611") > 0);
        dialerRow("411", 4);
        MessagingTestSupport.waitFor(() -> history("number = ?", "411") > 0);
        assertEquals(1, history("number = ? AND call_type = 2 AND call_path = 1 AND call_duration = 25", "611"));
        assertEquals(2, history(null));
    }

    @Test
    public void aCallWithNoNumberInThePhonesLogLeavesTheLaterCallsToTheHistory() throws Exception {
        dialerRow(null, 10);
        dialerRow("611", 25);
        MessagingTestSupport.waitFor(() -> history("number = ?", "611") > 0);
        assertEquals(1, history("number = ?", "611"));
    }

    @Test
    public void aCallLogChangeWithNoNewMissedCallClearsTheMissedCallNotification() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        AppLibRegistry.appLib.showWifiMissedCallNotification(System.currentTimeMillis(), "+15551230081");
        assertEquals(1, notifications.getActiveNotifications().length);
        // The user has seen the missed calls in the dialer: none of the phone's is new any more.
        dialerRow("611", 25);
        MessagingTestSupport.waitFor(() -> notifications.getActiveNotifications().length == 0);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    private static boolean offers(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((ContactItem) list.getAdapter().getItem(i)).displayName)) return true;
        }
        return false;
    }

    private void dialerRow(String number, int seconds) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis() - seconds * 1000L);
        row.put(CallLog.Calls.DURATION, seconds);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    private int history(String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(SmartChatContract.CallContract.uri, null, selection, args, null)) {
            return c.getCount();
        }
    }
}
