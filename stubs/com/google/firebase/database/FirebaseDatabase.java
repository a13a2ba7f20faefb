// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): FirebaseDatabase, a local JSON store per URL.
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A database named by its URL. Its data lives in a JSON file under the app's files dir (see Store),
 * so it survives a restart of the app and starts empty for a fresh install.
 */
public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    /** The same URL, in any case and with or without the trailing slash, gives the same instance. */
    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = url.toLowerCase(Locale.ROOT).replaceAll("/+$", "");
        FirebaseDatabase db = INSTANCES.get(key);
        if (db == null) {
            db = new FirebaseDatabase(key);
            INSTANCES.put(key, db);
        }
        return db;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Collections.<String>emptyList()).child(path);
    }

    Store store() {
        return Store.forUrl(url);
    }
}
