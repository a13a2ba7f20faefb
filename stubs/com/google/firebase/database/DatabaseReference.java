// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): DatabaseReference, writes to the local store.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location in a database. Writes apply at once to the local tree and return completed tasks.
 */
public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    /** The path may hold several segments ("a/b"); empty segments are skipped. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, append(path, pathString));
    }

    static List<String> append(List<String> base, String pathString) {
        List<String> out = new ArrayList<>(base);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            boolean info = out.isEmpty() && ".info".equals(part);
            if (!info && part.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid Firebase Database path: " + pathString
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            out.add(part);
        }
        return Collections.unmodifiableList(out);
    }

    /** A child with a new key: 8 characters of time then 12 random ones, so keys sort by creation. */
    public DatabaseReference push() {
        return child(pushId());
    }

    private static synchronized String pushId() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (sameTime) {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        } else {
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }

    public String getKey() {
        return key();
    }

    /** POJOs, maps, lists and primitives; null removes the location. */
    public Task<Void> setValue(Object value) {
        db.store().write(Collections.singletonMap(path, Values.normalize(value)));
        return Tasks.forResult(null);
    }

    /** Each key is a path below this location ("a/b" allowed); all of them are written together. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(append(path, e.getKey()), Values.normalize(e.getValue()));
        }
        db.store().write(writes);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
