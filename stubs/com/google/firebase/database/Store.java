// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): the local JSON tree of one database URL, its file and its listeners.
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One tree per database URL and app files dir, kept in memory and saved as JSON after each write.
 * Listeners get their events posted to the main looper, like the real client delivers them.
 */
final class Store {
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<String, Object> INFO =
            Collections.singletonMap("connected", (Object) Boolean.TRUE);

    private final File file;
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private Store(File file) {
        this.file = file;
        if (file.exists()) {
            try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                root = Values.fromJson(JsonParser.parseReader(r));
            } catch (IOException e) {
                throw new RuntimeException("Cannot read " + file, e);
            }
        }
    }

    /**
     * Looked up on every use, so a reference kept across app instances (Robolectric gives each test
     * its own Application and files dir) reaches the tree of the current one.
     */
    static synchronized Store forUrl(String url) {
        File file = new File(rootDir(), url.replaceAll("[^A-Za-z0-9]+", "_") + ".json");
        String key = file.getAbsolutePath();
        Store store = STORES.get(key);
        if (store == null) {
            store = new Store(file);
            STORES.put(key, store);
        }
        return store;
    }

    private static File rootDir() {
        Object app = null;
        try {
            app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // not running inside an Android app
        }
        File base = app instanceof Context ? ((Context) app).getFilesDir()
                : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "firebase-database");
    }

    /** Runs r on the main looper, or at once where there is none (plain JVM). */
    static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }

    synchronized Object get(List<String> path) {
        Object node = !path.isEmpty() && ".info".equals(path.get(0)) ? INFO : root;
        for (int i = node == INFO ? 1 : 0; i < path.size() && node != null; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(i)) : null;
        }
        return node;
    }

    /**
     * Applies each path -> value (null removes), runs the server rules, saves, then tells listeners.
     * Events are posted under the lock so they reach the main looper in the order of the writes.
     */
    void write(Map<List<String>, Object> updates) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<List<String>, Object> e : updates.entrySet()) put(e.getKey(), e.getValue());
            ServerRules.afterWrite(this, updates.keySet());
            save();
            for (Registration reg : new ArrayList<>(registrations)) {
                if (!reg.single) reg.update(events);
            }
            for (Runnable r : events) post(r);
        }
    }

    /** Also used by ServerRules; the caller holds the lock. */
    void put(List<String> path, Object value) {
        root = with(root, path, 0, value);
    }

    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>(Values.KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) m.put((String) e.getKey(), e.getValue());
        }
        Object child = with(m.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            m.remove(path.get(i));
        } else {
            m.put(path.get(i), child);
        }
        return m.isEmpty() ? null : m;
    }

    private void save() {
        file.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            Values.GSON.toJson(root, w);
        } catch (IOException e) {
            throw new RuntimeException("Cannot write " + file, e);
        }
    }

    void addValue(Query query, ValueEventListener listener, boolean single) {
        add(new Registration(query, listener, single));
    }

    void addChild(Query query, ChildEventListener listener) {
        add(new Registration(query, listener, false));
    }

    private void add(Registration reg) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            registrations.add(reg);
            reg.update(events);
            for (Runnable r : events) post(r);
        }
    }

    synchronized void remove(Query query, Object listener) {
        for (Registration reg : new ArrayList<>(registrations)) {
            if (reg.listener == listener && reg.query.path.equals(query.path)) {
                reg.active = false;
                registrations.remove(reg);
            }
        }
    }

    /** One attached listener and the last view of its query that it was told about. */
    private final class Registration {
        final Query query;
        final Object listener;
        final boolean single;
        volatile boolean active = true;
        boolean started;
        Object last;

        Registration(Query query, Object listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }

        void drop() {
            active = false;
            synchronized (Store.this) {
                registrations.remove(this);
            }
        }

        /** Queues the events that bring the listener from its last view to the current one. */
        void update(List<Runnable> events) {
            Object now = query.view(get(query.path));
            if (started && Objects.equals(now, last)) return;
            Object before = last;
            boolean first = !started;
            started = true;
            last = now;
            String key = query.key();
            if (listener instanceof ValueEventListener) {
                DataSnapshot snap = new DataSnapshot(key, now);
                events.add(() -> {
                    if (!active) return;
                    if (single) drop();
                    ((ValueEventListener) listener).onDataChange(snap);
                });
                return;
            }
            ChildEventListener l = (ChildEventListener) listener;
            Map<?, ?> old = first || !(before instanceof Map) ? Collections.emptyMap() : (Map<?, ?>) before;
            Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : Collections.emptyMap();
            for (Map.Entry<?, ?> e : old.entrySet()) {
                if (!cur.containsKey(e.getKey())) {
                    DataSnapshot s = new DataSnapshot((String) e.getKey(), e.getValue());
                    events.add(() -> {
                        if (active) l.onChildRemoved(s);
                    });
                }
            }
            String prev = null;
            for (Map.Entry<?, ?> e : cur.entrySet()) {
                String k = (String) e.getKey();
                String p = prev;
                prev = k;
                Object was = old.get(k);
                if (Objects.equals(was, e.getValue())) continue;
                DataSnapshot s = new DataSnapshot(k, e.getValue());
                boolean added = was == null;
                events.add(() -> {
                    if (!active) return;
                    if (added) {
                        l.onChildAdded(s, p);
                    } else {
                        l.onChildChanged(s, p);
                    }
                });
            }
        }
    }
}
