package com.selnevan.ello.ngn.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnevan.ello.activation.EncryptedPreferences;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * The engine's settings (NgnSettings) over the app's SharedPreferences file
 * ConfigKeys.PREFERENCES_NAME. Each put is applied at once, so a later get sees it; commit (and
 * the names the callers give it: isSaved, reset, save) writes the file and reports success. A
 * value put with an attribute is stored encrypted (EncryptedPreferences) under that attribute,
 * which is kept in PASSWORD_FLAG for getStringOrDefault to read it back.
 */
public class SettingsStoreImpl implements NgnSettings {
    private static final String TAG = "SmartChat:SettingsStoreImpl";

    private SharedPreferences prefs() {
        return NgnAppInfo.getContext().getSharedPreferences(ConfigKeys.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean start() {
        DebugLog.logInfo(TAG, "starting...");
        return true;
    }

    public boolean stop() {
        DebugLog.logInfo(TAG, "stopping...");
        return commit();
    }

    public boolean commit() {
        return prefs().edit().commit();
    }

    @Override
    public boolean isSaved() {
        return commit();
    }

    @Override
    public void reset() {
        commit();
    }

    public boolean save() {
        return commit();
    }

    @Override
    public boolean isLoaded() {
        return NgnAppInfo.getContext() != null;
    }

    @Override
    public float getFloat(String key) {
        return prefs().getFloat(key, 0f);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    @Override
    public String getStringOrDefault(String key, String defaultValue) {
        String attribute = prefs().getString(ConfigKeys.PASSWORD_FLAG, null);
        if (attribute != null && !ConfigKeys.PASSWORD_FLAG.equals(key)) {
            String value = new EncryptedPreferences(NgnAppInfo.getContext(), ConfigKeys.PREFERENCES_NAME, attribute).getValue(key);
            if (value != null) {
                return value;
            }
        }
        return getString(key, defaultValue);
    }

    @Override
    public boolean putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
        return true;
    }

    @Override
    public boolean putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
        return true;
    }

    @Override
    public boolean putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
        return true;
    }

    @Override
    public boolean putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
        return true;
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
        return true;
    }

    /** The flag asks for the file to be written at once. */
    @Override
    public boolean putLongWithFlag(String key, long value, boolean flag) {
        return putLong(key, value) && (!flag || commit());
    }

    @Override
    public boolean putStringWithFlag(String key, String value, boolean flag) {
        return putString(key, value) && (!flag || commit());
    }

    @Override
    public boolean putBooleanWithFlag(String key, boolean value, boolean flag) {
        return putBoolean(key, value) && (!flag || commit());
    }

    @Override
    public void putStringAttribute(String key, String value, String attribute) {
        putString(ConfigKeys.PASSWORD_FLAG, attribute);
        new EncryptedPreferences(NgnAppInfo.getContext(), ConfigKeys.PREFERENCES_NAME, attribute).putValue(key, value);
    }

    @Override
    public void setStringValue(String key, String value) {
        putString(key, value);
    }

    // The names the engine's callers give the members above.
    public void setString(String key, String value) {
        setStringValue(key, value);
    }

    public boolean setStringSetting(String key, String value) {
        return putString(key, value);
    }

    public boolean setBooleanSetting(String key, boolean value, boolean flag) {
        return putBooleanWithFlag(key, value, flag);
    }

    public int getIntSetting(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public boolean getBooleanSetting(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public String getValue(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public int getValue(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public long getValue(String key, long defaultValue) {
        return getLong(key, defaultValue);
    }

    public boolean getValue(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }
}
