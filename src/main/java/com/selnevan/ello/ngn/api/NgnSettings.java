/*
 * Key-value settings store with typed getters and putters for float, int, long, string and boolean
 * values. Most putters return a boolean, and some also take an extra flag or attribute.
 */
package com.selnevan.ello.ngn.api;

public interface NgnSettings extends Availability {
    float getFloat(String key);
    void putStringAttribute(String key, String value, String attribute);
    boolean putFloat(String key, float value);
    boolean putInt(String key, int value);
    boolean putLong(String key, long value);
    boolean putLongWithFlag(String key, long value, boolean flag);
    boolean putString(String key, String value);
    boolean putStringWithFlag(String key, String value, boolean flag);
    boolean putBoolean(String key, boolean value);
    boolean putBooleanWithFlag(String key, boolean value, boolean flag);

    /**
     * Every getter except getFloat takes a default value along with the key.
     */
    int getInt(String key, int defaultValue);
    long getLong(String key, long defaultValue);
    String getString(String key, String defaultValue);
    boolean getBoolean(String key, boolean defaultValue);
    String getStringOrDefault(String key, String defaultValue);

    boolean isSaved();
    void setStringValue(String key, String value);

    boolean isLoaded();
    void reset();

    /** Writes the settings file; true when it was written. */
    boolean commit();
    int getIntSetting(String key, int defaultValue);
}
