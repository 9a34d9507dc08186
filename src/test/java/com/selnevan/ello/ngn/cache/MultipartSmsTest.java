package com.selnevan.ello.ngn.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixvolia.ello.provider.KinetoAppProvider;
import com.selnevan.ello.FakeSmsProvider;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The parts of a concatenated SMS received over SIP wait in the store until they make a message. */
@RunWith(RobolectricTestRunner.class)
public class MultipartSmsTest {
    private static final String FROM = "+15550100";
    private Context context;
    private final SmsPartCache parts = new SmsPartCache();

    @Before
    public void setUp() {
        SmartChatDatabaseHelper.resetInstance();
        context = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(context);
        Robolectric.buildContentProvider(KinetoAppProvider.class).create(SmartChatContract.authority);
        FakeSmsProvider.install();
    }

    @After
    public void tearDown() {
        SmartChatDatabaseHelper.resetInstance();
    }

    @Test
    public void theLastPartJoinsTheMessageInPartOrderIntoTheInbox() {
        parts.addPart(FROM, "world", 2000L, 2, 2, 7, 0);
        assertFalse(parts.isComplete(FROM, 2));
        parts.addPart(FROM, "Hello ", 1000L, 1, 2, 7, 0);
        assertTrue(parts.isComplete(FROM, 2));
        parts.setPending(false);

        assertEquals(List.of("Hello world"), inbox());
        assertTrue(parts.isEmpty());
    }

    @Test
    public void anIncompleteMessageWaitsUntilAnotherOneArrives() {
        parts.addPart(FROM, "first of three", 1000L, 1, 3, 9, 0);
        parts.setPending(false);
        assertTrue(inbox().isEmpty());
        assertFalse(parts.isEmpty());

        // Another message while parts wait: what waits is delivered as it is.
        parts.setPending(true);
        assertEquals(List.of("first of three"), inbox());
        assertTrue(parts.isEmpty());
    }

    private List<String> inbox() {
        List<String> bodies = new ArrayList<>();
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), new String[] {"body"},
                "type = ? AND address = ?", new String[] {"1", FROM}, null);
        try {
            while (c.moveToNext()) {
                bodies.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return bodies;
    }
}
