package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;

import com.ixvolia.ello.R;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.ixvolia.mmslib.MmsThroughLibraryTest;
import com.ixvolia.stubs.mmsc.MmscServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/** An MMS arriving: its notification, the conversation's download control. */
@RunWith(RobolectricTestRunner.class)
public class MmsReceiveTest {
    private static final String NUMBER = "+15550100";
    private Application app;

    @Before
    public void setUp() {
        app = MessagingTestSupport.start();
    }

    @Test
    public void withAutoRetrieveOffOnlyTheNotificationIsStoredAndOffersItsDownload() throws Exception {
        MmscServer server = new MmscServer();
        String mmscUrl = "http://127.0.0.1:" + server.start(0) + "/mms";
        try {
            MmsLibWrapper.getInstance().setAutoRetrieveSettings(app, false, false);
            // The contact's MMS waits at the MMSC, which pushes its notification (from the contact).
            byte[] sendReq = com.klinker.android.send_message.Transaction.getBytes(app, false, NUMBER,
                    new String[] {"+15550199"}, new com.google.android.mms.MMSPart[0], null).bytes;
            String id = new String(((com.google.android.mms.pdu_alt.SendConf) new com.google.android.mms.pdu_alt
                    .PduParser(MmsThroughLibraryTest.exchange(mmscUrl, sendReq)).parse()).getMessageId(), "US-ASCII");
            ByteArrayOutputStream push = new ByteArrayOutputStream();
            push.write(MmsThroughLibraryTest.exchange(server.contentLocation(id) + "/notification", null));
            byte[] from = (NUMBER + "/TYPE=PLMN\0").getBytes("US-ASCII");
            push.write(new byte[] {(byte) 0x89, (byte) (from.length + 1), (byte) 0x80});
            push.write(from);
            // The system delivers it to the app's push receiver as the manifest declares it
            // (Robolectric registers manifest receivers without their MIME types, and hands a
            // registered receiver intents meant for another component).
            android.content.IntentFilter filter = new android.content.IntentFilter(
                    Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION);
            filter.addDataType("application/vnd.wap.mms-message");
            app.registerReceiver(new com.ixvolia.ello.mms.PushReceiver() {
                @Override
                public void onReceive(android.content.Context context, Intent intent) {
                    if (intent.getComponent() == null) {
                        super.onReceive(context, intent);
                    }
                }
            }, filter);
            app.sendOrderedBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                    .setType("application/vnd.wap.mms-message").putExtra("data", push.toByteArray())
                    .setPackage(app.getPackageName()), null);
            MessagingTestSupport.idle();

            // The library, which would download it, is not handed the notification.
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                assertNull(sent.getComponent());
            }
            Cursor stored = app.getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);
            assertEquals(1, stored.getCount());
            assertTrue(stored.moveToFirst());
            assertEquals(130, stored.getInt(stored.getColumnIndex("m_type")));
            int thread = stored.getInt(stored.getColumnIndex("thread_id"));
            stored.close();

            Intent intent = new Intent(app, ConversationDetailFragment.class).putExtra("contact_number", NUMBER)
                    .putExtra("contact_id", -1).putExtra("thread_id", thread).putExtra("type", "conversation");
            ConversationDetailFragment screen = Robolectric.buildActivity(ConversationDetailFragment.class, intent)
                    .setup().get();
            MessagingTestSupport.idle();
            View row = ((ListView) screen.findViewById(R.id.cdv_message_list)).getChildAt(0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.download_button).getVisibility());
        } finally {
            server.stop();
        }
    }
}
