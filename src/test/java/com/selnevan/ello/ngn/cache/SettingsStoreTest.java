package com.selnevan.ello.ngn.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's settings, kept in the app's preferences file. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private Context context;
    private SettingsStoreImpl settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(context);
        settings = new SettingsStoreImpl();
    }

    @Test
    public void valuesAreKeptInThePreferencesFileAndDefaultsFillTheGaps() {
        settings.putString(ConfigKeys.IMPU, "sip:+15551234567@ims.example");
        settings.putInt(ConfigKeys.LOG_FILE_SIZE, 42);
        assertTrue(settings.putBooleanWithFlag(ConfigKeys.KEY_WIFI_CALLING, true, true));

        SharedPreferences file = context.getSharedPreferences(ConfigKeys.PREFERENCES_NAME, Context.MODE_PRIVATE);
        assertEquals("sip:+15551234567@ims.example", file.getString(ConfigKeys.IMPU, null));
        assertEquals(42, new SettingsStoreImpl().getInt(ConfigKeys.LOG_FILE_SIZE, 0));
        assertTrue(new SettingsStoreImpl().getBoolean(ConfigKeys.KEY_WIFI_CALLING, false));
        assertEquals(7, settings.getInt(ConfigKeys.AEC_TAIL, 7));
        assertEquals("none", settings.getStringOrDefault(ConfigKeys.IMPI, "none"));
    }

    @Test
    public void aValueWithAnAttributeIsStoredEncryptedAndReadBack() {
        settings.putStringAttribute(ConfigKeys.IMPI, "secret-impi", "attribute");

        assertEquals("secret-impi", settings.getStringOrDefault(ConfigKeys.IMPI, null));
        SharedPreferences file = context.getSharedPreferences(ConfigKeys.PREFERENCES_NAME, Context.MODE_PRIVATE);
        assertFalse(file.contains(ConfigKeys.IMPI));
        assertFalse(file.getAll().values().contains("secret-impi"));
    }
}
