/*
 * Builds one string map by putting the properties file's entries first and the saved preferences
 * second, so a saved key replaces the shipped one. save writes to both the preferences and the
 * live map, so readers see a change at once. The logged-in user is held in a static field.
 */
package com.bravonor.anickd.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bravonor.anickd.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The settings ship with the app in res/raw/settings.properties; values saved with save() are kept
 * in SharedPreferences and override the shipped ones. The logged-in user is kept here too.
 */
public class Settings {

    private static final String PREFS_NAME = "settings";

    /**
     * Empty until init runs, so getters return null before then, except getPrinter, which returns
     * "".
     */
    private static Map<String, String> mgmtList = new HashMap<>();
    private static User loginUser = null;

    public static void init(Context context) {
        Map<String, String> list = new HashMap<>();
        Properties properties = new Properties();
        // A read failure is only logged and leaves the properties empty, so only saved values
        // remain.
        try (InputStream in = context.getResources().openRawResource(R.raw.settings)) {
            properties.load(in);
        } catch (IOException e) {
            Log.e(context.getString(R.string.tag), "ERROR: " + e.getMessage());
        }
        for (String key : properties.stringPropertyNames()) {
            list.put(key, properties.getProperty(key));
        }
        for (Map.Entry<String, ?> item : prefs(context).getAll().entrySet()) {
            // String.valueOf turns non-string preference values into text, e.g. a stored boolean
            // becomes "true".
            list.put(item.getKey(), String.valueOf(item.getValue()));
        }
        mgmtList = list;
    }

    public static void save(Context context, String key, String value) {
        // commit writes synchronously, so the value is stored before save returns.
        prefs(context).edit().putString(key, value).commit();
        mgmtList.put(key, value);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Map<String, String> getMgmtList() {
        return mgmtList;
    }

    public static String getDeviceNo() {
        return mgmtList.get("device_no");
    }

    public static String getPrinter() {
        String printer = mgmtList.get("printer");
        return printer == null ? "" : printer;
    }

    /**
     * The logged-in user's id (null before login).
     */
    public static Object getUser() {
        return loginUser == null ? null : loginUser.getId();
    }

    public static User getLoginUser() {
        return loginUser;
    }

    public static void setLoginUser(SpinObject user) {
        // The cast throws ClassCastException for any SpinObject that is not a User.
        loginUser = (User) user;
    }
}
