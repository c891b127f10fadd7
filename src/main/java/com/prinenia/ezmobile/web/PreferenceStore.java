/*
 * A process-wide singleton over the default SharedPreferences that stores the client code,
 * registration id, uuid and user key as strings. The first getInstance call fixes the context used
 * to open the preferences; later calls return the same object whatever context they pass. Reads go
 * through getString, and writes go through putString, which reuses one editor for every change.
 */
package com.prinenia.ezmobile.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    private static PreferenceStore instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private PreferenceStore(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if (editor == null) {
            editor = prefs.edit();
        }
    }

    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    public String getClientCode() {
        return getString("SHARED_CLINET_CD", "");
    }

    public String getRegistrationId() {
        return getString("SHARED_REGISTRATION_ID", "");
    }

    /**
     * A null default is replaced by an empty string, so getUuid returns an empty string when
     * nothing is stored.
     */
    public String getString(String key, String defaultValue) {
        String value;
        if (defaultValue == null) {
            value = prefs.getString(key, "");
        } else {
            value = prefs.getString(key, defaultValue);
        }
        return value;
    }

    public String getUuid() {
        return getString("SHARED_UUID", null);
    }

    public String getUserKey() {
        return getString("USER_KEY", "");
    }

    public void setClientCode(String clientCode) {
        putString("SHARED_CLINET_CD", clientCode);
    }

    public void setRegistrationId(String registerId) {
        putString("SHARED_REGISTRATION_ID", registerId);
    }

    public void putString(String key, String str) {
        editor.putString(key, str);
        // commit writes synchronously before returning, so a value stored here is readable right
        // away.
        editor.commit();
    }

    public void setUuid(String uuid) {
        putString("SHARED_UUID", uuid);
    }

    public void setUserKey(String userKey) {
        putString("USER_KEY", userKey);
    }
}
