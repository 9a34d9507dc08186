package com.selnevan.ello.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {

    @Test
    public void storesEncryptedAndReadsBackOnlyWithTheSamePassword() {
        Context context = RuntimeEnvironment.getApplication();
        EncryptedPreferences prefs = new EncryptedPreferences(context, "secure", "pw-one");
        prefs.putValue("imsi", "001010123456789");

        assertEquals("001010123456789", new EncryptedPreferences(context, "secure", "pw-one").getValue("imsi"));
        assertFalse(context.getSharedPreferences("secure", 0).getAll().containsValue("001010123456789"));
        assertNull(new EncryptedPreferences(context, "secure", "pw-two").getValue("imsi"));

        prefs.putValue("imsi", null);
        assertNull(prefs.getValue("imsi"));
    }
}
