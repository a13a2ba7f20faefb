// Stand-in for Firebase Crashlytics: keeps the user id and custom keys for crash reports, logged to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/** Nothing uploads reports here; the keys stay in memory and are logged when set. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> keys = new TreeMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        setCustomKey("userId", identifier);
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
        Log.d("FirebaseCrashlytics", key + "=" + value);
    }
}
