// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): DataSnapshot of the local store.
package com.google.firebase.database;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data at one location when an event was raised. Children iterate in the order of the query
 * that produced the snapshot (key order otherwise).
 */
public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    /** String, Boolean, Long, Double, Map or List (maps keyed 0..n), or null when absent. */
    @Nullable
    public Object getValue() {
        return Values.toPlain(node);
    }

    /** Maps the data onto the given class through Gson, leaving out @Exclude fields and getters. */
    public <T> T getValue(Class<T> valueType) {
        return Values.toClass(node, valueType);
    }

    public DataSnapshot child(String path) {
        Object n = node;
        String k = key;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            n = n instanceof Map ? ((Map<?, ?>) n).get(part) : null;
            k = part;
        }
        return new DataSnapshot(k, n);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                out.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return out;
    }
}
