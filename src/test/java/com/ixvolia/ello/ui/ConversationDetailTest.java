package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mms.transaction.TransactionService;
import com.google.android.mms.MMSPart;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.SendConf;
import com.ixvolia.ello.R;
import com.ixvolia.ello.message.BaseDraftHelperService;
import com.ixvolia.mmslib.MmsThroughLibraryTest;
import com.ixvolia.stubs.mmsc.MmscServer;
import com.klinker.android.send_message.Transaction;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** One conversation: read on open, send a text or picture, resend, the message menu, drafts and calling. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneSmsManager.class, PhoneTelephonyManager.class})
public class ConversationDetailTest {
    private static final String NUMBER = "+15550100";
    private Application app;

    @Before
    public void setUp() {
        app = MessagingTestSupport.start();
        RegistrationRulesUtil.RegFeatureTags.wifiSms = false;
    }

    private ConversationDetailFragment open() {
        return openController().get();
    }

    private ActivityController<ConversationDetailFragment> openController() {
        // The conversation's thread, as the system creates it for the number.
        int thread = (int) Telephony.Threads.getOrCreateThreadId(app, NUMBER);
        Intent intent = new Intent(app, ConversationDetailFragment.class)
                .putExtra("contact_number", NUMBER).putExtra("contact_id", -1)
                .putExtra("thread_id", thread).putExtra("type", "conversation");
        ActivityController<ConversationDetailFragment> screen =
                Robolectric.buildActivity(ConversationDetailFragment.class, intent).setup();
        MessagingTestSupport.idle();
        return screen;
    }

    private View longPressFirstMessage(ConversationDetailFragment screen) {
        ListView list = screen.findViewById(R.id.cdv_message_list);
        View row = list.getChildAt(0);
        row.findViewById(R.id.bubble_layout).showContextMenu();
        return row;
    }

    private void pickOption(int labelRes) {
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView options = menu.findViewById(R.id.listview);
        String label = app.getString(labelRes);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            View row = options.getAdapter().getView(i, null, options);
            if (label.contentEquals(((android.widget.TextView) row.findViewById(R.id.text)).getText())) {
                options.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    @Test
    public void openingTheConversationClearsItsUnreadMarkAndTheUsersReplyLeavesItRead() throws Exception {
        // A number of its own: the other tests leave a conversation with NUMBER open.
        String number = "+15550177";
        ConversationLists lists = Robolectric.buildActivity(ConversationLists.class).setup().get();
        ListView list = lists.findViewById(R.id.recentsMessageListView);
        MessagingTestSupport.idle();
        MessagingTestSupport.insertSms(app, number, "read me", 1, 0);
        MessagingTestSupport.waitFor(() -> ConversationListsTest.bold(list, number));
        assertTrue(ConversationListsTest.bold(list, number));

        int thread = (int) Telephony.Threads.getOrCreateThreadId(app, number);
        ConversationDetailFragment screen = Robolectric.buildActivity(ConversationDetailFragment.class,
                new Intent(app, ConversationDetailFragment.class).putExtra("contact_number", number)
                        .putExtra("contact_id", -1).putExtra("thread_id", thread).putExtra("type", "conversation"))
                .setup().get();
        MessagingTestSupport.waitFor(() -> !ConversationListsTest.bold(list, number));
        assertFalse(ConversationListsTest.bold(list, number));

        ((EditText) screen.findViewById(R.id.cdv_type_message)).setText("on my way");
        screen.findViewById(R.id.cdv_send_button1).performClick();
        MessagingTestSupport.waitFor(() -> "on my way".contentEquals(((TextView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.conversation_snippet)).getText()));
        assertEquals("on my way", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.conversation_snippet)).getText().toString());
        assertFalse(ConversationListsTest.bold(list, number));
    }

    @Test
    public void aTextGoesOutOnTheFirstSim() {
        ConversationDetailFragment screen = open();
        ((EditText) screen.findViewById(R.id.cdv_type_message)).setText("hello");
        screen.findViewById(R.id.cdv_send_button1).performClick();
        MessagingTestSupport.idle();

        assertEquals(NUMBER, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(1, MessagingTestSupport.count(app, "body = ?", "hello"));
    }

    @Test
    public void theSecondSendButtonSendsOnSim2() throws Exception {
        // A phone with two SIMs, both ready.
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setPhoneCount(2);
        shadowOf(phone).setActiveModemCount(2);
        shadowOf(phone).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSubscriberId("310260123456789");
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        ConversationDetailFragment screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cdv_sim2_container).getVisibility());
        ((EditText) screen.findViewById(R.id.cdv_type_message)).setText("on sim two");
        screen.findViewById(R.id.cdv_send_button2).performClick();
        // The conversation shows the sent text before the test ends, so no late refresh of it
        // reaches the next test's start.
        ListView list = screen.findViewById(R.id.cdv_message_list);
        MessagingTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        assertEquals(NUMBER, shadowOf(SmsManager.getSmsManagerForSubscriptionId(2))
                .getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Stored with SIM 2 in the store's SIM column (the slot, as the code writes it).
        assertEquals(1, MessagingTestSupport.count(app, "body = ? AND phone_id = 1", "on sim two"));
    }

    /** Picks a picture from the gallery, as the user does through the attach menu. */
    private void attachPicture(ConversationDetailFragment screen) throws Exception {
        File picture = new File(app.getCacheDir(), "pic.png");
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        screen.findViewById(R.id.cdv_attach_button).performClick();
        screen.findViewById(R.id.cdv_gallery_button).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        View container = screen.findViewById(R.id.cdv_attachment_container);
        MessagingTestSupport.waitFor(() -> container.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cdv_attachment_container).getVisibility());
    }

    @Test
    public void aPictureFromTheGalleryIsSentAsMms() throws Exception {
        ConversationDetailFragment screen = open();
        attachPicture(screen);

        screen.findViewById(R.id.cdv_send_button1).performClick();
        MessagingTestSupport.idle();
        assertTrue(ConversationActivity.messageSent);
        assertEquals(View.GONE, screen.findViewById(R.id.cdv_attachment_container).getVisibility());
        // The library stores the picture in the phone's store and hands the message to its MMS service.
        assertNotNull(shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams());
        // Its bubble shows the picture.
        ListView list = screen.findViewById(R.id.cdv_message_list);
        MessagingTestSupport.waitFor(() -> list.findViewById(R.id.attachment_preview) != null);
        assertTrue(list.findViewById(R.id.attachment_preview).isShown());
    }

    @Test
    public void aPhotoFromTheCameraIsAttached() throws Exception {
        ConversationDetailFragment screen = open();
        screen.findViewById(R.id.cdv_attach_button).performClick();
        Intent capture = MessagingTestSupport.takePhoto(screen, R.id.cdv_camera_button);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        View container = screen.findViewById(R.id.cdv_attachment_container);
        MessagingTestSupport.waitFor(() -> container.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void aLongPressOnTheAttachedPictureRemovesIt() throws Exception {
        ConversationDetailFragment screen = open();
        attachPicture(screen);

        View container = screen.findViewById(R.id.cdv_attachment_container);
        container.findViewById(R.id.attachment_preview).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        MessagingTestSupport.idle();
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void cancelInRemoveAttachmentKeepsThePictureForTheMms() throws Exception {
        ConversationDetailFragment screen = open();
        attachPicture(screen);

        View picture = screen.findViewById(R.id.cdv_attachment_container).findViewById(R.id.attachment_preview);
        picture.performLongClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) ask).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        MessagingTestSupport.idle();
        assertFalse(ask.isShowing());
        assertNull(picture.getBackground());
        ((EditText) screen.findViewById(R.id.cdv_type_message_attachment)).setText("kept");
        screen.findViewById(R.id.cdv_send_button1).performClick();
        // The library stores the text and the picture as one message in the phone's store.
        Uri parts = Uri.parse("content://mms/part");
        MessagingTestSupport.waitFor(() -> countRows(parts, "text = ?", "kept") == 1);
        assertEquals(1, countRows(parts, "ct LIKE 'image/%' AND mid IN (SELECT mid FROM part WHERE text = ?)", "kept"));
    }

    @Test
    public void removeAttachmentKeepsTheCaptionForTheSms() throws Exception {
        ConversationDetailFragment screen = open();
        attachPicture(screen);

        ((EditText) screen.findViewById(R.id.cdv_type_message_attachment)).setText("Caption first");
        screen.findViewById(R.id.cdv_attachment_container).findViewById(R.id.attachment_preview).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.cdv_send_button1).performClick();
        MessagingTestSupport.idle();
        assertEquals("Caption first", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
    }

    @Test
    public void resendPutsTheFailedTextBackInTheComposer() {
        MessagingTestSupport.insertSms(app, NUMBER, "did not go", 5, 1);
        ConversationDetailFragment screen = open();
        longPressFirstMessage(screen);
        pickOption(R.string.option_resend);
        assertEquals("did not go", ((EditText) screen.findViewById(R.id.cdv_type_message)).getText().toString());
    }

    @Test
    public void copyPutsTheTextOnTheClipboardAndLockedDeleteAsksFirst() throws Exception {
        MessagingTestSupport.insertSms(app, NUMBER, "keep me", 1, 1);
        ConversationDetailFragment screen = open();
        longPressFirstMessage(screen);
        pickOption(R.string.option_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("keep me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPressFirstMessage(screen);
        pickOption(R.string.option_lock);
        // The screen reloads the conversation in the background, as after a delete.
        ListView list = screen.findViewById(R.id.cdv_message_list);
        MessagingTestSupport.waitFor(() -> list.getChildAt(0) != null
                && list.getChildAt(0).findViewById(R.id.lock_icon).getVisibility() == View.VISIBLE);
        longPressFirstMessage(screen);
        pickOption(R.string.option_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm.findViewById(R.id.btn_unlock_delete));
        confirm.findViewById(R.id.btn_unlock_delete).performClick();
        MessagingTestSupport.waitFor(() -> MessagingTestSupport.count(app, "body = ?", "keep me") == 0);
        assertEquals(0, MessagingTestSupport.count(app, "body = ?", "keep me"));
    }

    @Test
    public void forwardOpensTheComposerWithTheText() {
        MessagingTestSupport.insertSms(app, NUMBER, "pass it on", 1, 1);
        ConversationDetailFragment screen = open();
        longPressFirstMessage(screen);
        pickOption(R.string.option_forward);
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(AdHocMessageFragment.class.getName(), forward.getComponent().getClassName());
        assertEquals("pass it on", forward.getStringExtra("forward_sms_snippet"));
    }

    /** Runs the draft requests the screens started, as the system would start the service. */
    private void runDraftService() {
        Intent request;
        while ((request = shadowOf(app).getNextStartedService()) != null) {
            if (BaseDraftHelperService.class.getName().equals(request.getComponent().getClassName())) {
                Robolectric.buildService(BaseDraftHelperService.class, request).create().startCommand(0, 1);
                // The service stores the draft on its own worker thread.
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper.getThread().getName().startsWith("IntentService[")) {
                        shadowOf(looper).idle();
                    }
                }
            }
        }
    }

    @Test
    public void theCallIconCallsOverTheCellularNetworkWhenNotRegistered() {
        ConversationDetailFragment screen = open();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.cdv_menu_call));
        MessagingTestSupport.idle();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + Uri.encode(NUMBER), call.getDataString());
    }

    @Test
    public void theTypedTextIsKeptAsDraftAndShownAgain() throws Exception {
        // Drafts are kept for conversations that hold messages.
        MessagingTestSupport.insertSms(app, NUMBER, "earlier", 1, 1);
        ActivityController<ConversationDetailFragment> screen = openController();
        ((EditText) screen.get().findViewById(R.id.cdv_type_message)).setText("half written");
        // Leaving the screen saves what is typed.
        screen.pause().stop().destroy();
        MessagingTestSupport.idle();
        runDraftService();

        ConversationDetailFragment again = open();
        EditText typed = again.findViewById(R.id.cdv_type_message);
        for (int i = 0; i < 50 && !"half written".equals(typed.getText().toString()); i++) {
            runDraftService();
            Thread.sleep(100);
            MessagingTestSupport.idle();
        }
        assertEquals("half written", typed.getText().toString());
    }

    @Test
    public void aPictureWithTextIsKeptAsDraftAndShownAgain() throws Exception {
        MessagingTestSupport.insertSms(app, NUMBER, "earlier", 1, 1);
        ActivityController<ConversationDetailFragment> screen = openController();
        attachPicture(screen.get());
        ((EditText) screen.get().findViewById(R.id.cdv_type_message_attachment)).setText("look at this");
        screen.pause().stop().destroy();
        MessagingTestSupport.idle();
        runDraftService();

        ConversationDetailFragment again = open();
        View container = again.findViewById(R.id.cdv_attachment_container);
        for (int i = 0; i < 50 && container.getVisibility() != View.VISIBLE; i++) {
            runDraftService();
            Thread.sleep(100);
            MessagingTestSupport.idle();
        }
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("look at this",
                ((EditText) again.findViewById(R.id.cdv_type_message_attachment)).getText().toString());
    }

    @Test
    public void aNotifiedMmsIsDownloadedThroughTheSystemAndStored() throws Exception {
        MmscServer server = new MmscServer();
        String mmscUrl = "http://127.0.0.1:" + server.start(0) + "/mms";
        try {
            // The contact's MMS waits at the MMSC; the phone's store holds its notification.
            MMSPart text = new MMSPart();
            text.Name = "text";
            text.MimeType = "text/plain";
            text.Data = "see you at 8".getBytes("UTF-8");
            byte[] sendReq = Transaction.getBytes(app, false, NUMBER, new String[] {"+15550199"},
                    new MMSPart[] {text}, null).bytes;
            SendConf conf = (SendConf) new PduParser(MmsThroughLibraryTest.exchange(mmscUrl, sendReq)).parse();
            String location = server.contentLocation(new String(conf.getMessageId(), "US-ASCII"));
            long now = System.currentTimeMillis() / 1000;
            ContentValues notification = new ContentValues();
            notification.put("thread_id", Telephony.Threads.getOrCreateThreadId(app, NUMBER));
            notification.put("msg_box", 1);
            notification.put("m_type", 130);
            notification.put("ct_l", location);
            notification.put("m_size", 2048);
            notification.put("exp", now + 7 * 24 * 3600);
            notification.put("date", now);
            app.getContentResolver().insert(Uri.parse("content://mms/inbox"), notification);
            // The phone has its MMS network (not yet connected).
            int mmsNetwork = ConnectivityManager.TYPE_MOBILE_MMS;
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(mmsNetwork, ShadowNetworkInfo
                    .newInstance(NetworkInfo.DetailedState.DISCONNECTED, mmsNetwork, 0, true, NetworkInfo.State.DISCONNECTED));

            ConversationDetailFragment screen = open();
            View row = ((ListView) screen.findViewById(R.id.cdv_message_list)).getChildAt(0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.download_button).getVisibility());
            assertTrue(((TextView) row.findViewById(R.id.size_text)).getText().toString().startsWith("2"));
            row.findViewById(R.id.download_button).performClick();
            assertEquals(View.VISIBLE, row.findViewById(R.id.download_progress).getVisibility());

            // The system starts the MMS library's service, which hands the download to the platform.
            for (Intent started : shadowOf(app).getAllStartedServices()) {
                if (TransactionService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(TransactionService.class, started).create().startCommand(0, 1);
                }
            }
            ShadowSmsManager platform = shadowOf(SmsManager.getDefault());
            MessagingTestSupport.waitFor(() -> platform.getLastDownloadedMultimediaMessageParams() != null);
            ShadowSmsManager.DownloadMultimediaMessageParams request = platform.getLastDownloadedMultimediaMessageParams();
            assertEquals(location, request.getLocationUrl());
            // The platform fetches the message, writes it where the request says and reports back.
            // (Through the descriptor: closing a ParcelFileDescriptor needs java.io opened on Java 17.)
            try (OutputStream out = new FileOutputStream(app.getContentResolver()
                    .openFileDescriptor(request.getContentUri(), "w").getFileDescriptor())) {
                out.write(MmsThroughLibraryTest.exchange(request.getLocationUrl(), null));
            }
            Uri mms = Uri.parse("content://mms/");
            request.getDownloadedIntent().send(app, Activity.RESULT_OK, null);

            // The downloaded message replaces the notification in the phone's store.
            MessagingTestSupport.waitFor(() -> countRows(mms, "m_type = 132") == 1);
            android.database.Cursor message = app.getContentResolver().query(mms, null, "m_type = 132", null, null);
            assertTrue(message.moveToFirst());
            String id = message.getString(message.getColumnIndex("_id"));
            message.close();
            assertEquals(1, countRows(Uri.parse("content://mms/" + id + "/part"), "text = ?", "see you at 8"));
            MessagingTestSupport.waitFor(() -> countRows(mms, "m_type = 130") == 0);
            assertEquals(0, countRows(mms, "m_type = 130"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedMmsDownloadIsOfferedAgain() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        ContentValues notification = new ContentValues();
        notification.put("thread_id", Telephony.Threads.getOrCreateThreadId(app, NUMBER));
        notification.put("msg_box", 1);
        notification.put("m_type", 130);
        notification.put("m_size", 2048);
        notification.put("exp", now + 7 * 24 * 3600);
        app.getContentResolver().insert(Uri.parse("content://mms/inbox"), notification);
        int mmsNetwork = ConnectivityManager.TYPE_MOBILE_MMS;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(mmsNetwork, ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.DISCONNECTED, mmsNetwork, 0, true, NetworkInfo.State.DISCONNECTED));

        ConversationDetailFragment screen = open();
        ((ListView) screen.findViewById(R.id.cdv_message_list)).getChildAt(0).findViewById(R.id.download_button).performClick();
        Uri mms = Uri.parse("content://mms/");
        assertEquals(1, countRows(mms, "st = 129"));
        // The library reports that the download failed.
        app.sendBroadcast(new Intent("com.ixvolia.mmslib.MMS_ERROR").setPackage(app.getPackageName()));
        MessagingTestSupport.idle();
        assertEquals(0, countRows(mms, "st = 129"));
    }

    private int countRows(Uri uri, String selection, String... args) {
        android.database.Cursor c = app.getContentResolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
