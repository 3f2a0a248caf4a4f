/*
 * Wraps the app's default SharedPreferences and reads four MMS sending strings from it: mmsc,
 * mms_proxy, mms_port and user_agent. Each getter reads the preference on every call, so values
 * written after get are still seen. An unset key gives the empty string, never null.
 */
package com.dalbenia.smsprivatebox.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The MMS send settings, read from the app's default SharedPreferences; empty when unset.
 */
public class MessageSettings {
    private final SharedPreferences preferences;

    private MessageSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static MessageSettings get(Context context) {
        return new MessageSettings(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public String getMmsc() {
        return preferences.getString("mmsc", "");
    }

    public String getMmsProxy() {
        return preferences.getString("mms_proxy", "");
    }

    public String getMmsPort() {
        return preferences.getString("mms_port", "");
    }

    public String getUserAgent() {
        return preferences.getString("user_agent", "");
    }
}
