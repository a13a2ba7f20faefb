// Stand-in for Firebase Analytics: events go to android.util.Log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Unlike the library, event names aren't checked and parameters print sorted by key.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name);
        if (params != null)
            for (String key : new TreeSet<>(params.keySet()))
                line.append(' ').append(key).append('=').append(params.get(key));
        Log.i("FirebaseAnalytics", line.toString());
    }
}
