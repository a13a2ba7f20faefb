// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): the server-side rule run on writes (username check).
package com.google.firebase.database;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's answer to a chosen username. When gUsers/{uid}/username is written, the server sets
 * gUsers/{uid}/usernameStatus: "invalid" when the name breaks the rules UsernameActivity shows,
 * "duplicate" when gLookups/username2uid maps it to another user, else "valid", and then the
 * lookup maps the name to this user (and no longer maps the user's former names). A lookup entry
 * holds the user's id as ownerId, the field ExploreActivity reads from it. A valid username, and
 * the personal fields that the app writes only on gUsers/{uid}, are copied to gProfiles/{uid},
 * where the app reads them.
 */
public final class ServerRules {
    /** 4 to 15 letters or digits, with at most one '-' that is neither first nor last. */
    private static final String USERNAME = "(?=.{4,15}$)[0-9A-Za-z]+(-[0-9A-Za-z]+)?";
    /** The app's default database, which holds the user and profile records. */
    private static final String DEFAULT_DB = "https://default-db.example/";
    private static final List<String> PROFILE_FIELDS =
            Arrays.asList("displayName", "webpage", "description", "avatarVersion", "profession", "location");

    private ServerRules() {
    }

    /**
     * The records the server keeps for a new account: gUsers/{uid} with id, email and a username
     * made as UsernameActivity suggests one (the email's local part without dots), brought within
     * the rules and numbered where another user has it; gProfiles/{uid} with the id.
     */
    public static void accountCreated(String uid, String email) {
        Store store = FirebaseDatabase.getInstance(DEFAULT_DB).store();
        Map<List<String>, Object> record = new LinkedHashMap<>();
        synchronized (store) {
            String name = email.split("@")[0].replace(".", "").replaceAll("[^0-9A-Za-z]", "");
            name = (name + "0000").substring(0, Math.max(4, Math.min(15, name.length())));
            String free = name;
            for (int n = 1; !isFree(store, free, uid); n++) {
                free = name.substring(0, Math.min(name.length(), 15 - String.valueOf(n).length())) + n;
            }
            record.put(Arrays.asList("gUsers", uid, "id"), uid);
            record.put(Arrays.asList("gUsers", uid, "email"), email);
            record.put(Arrays.asList("gUsers", uid, "username"), free);
            record.put(Arrays.asList("gProfiles", uid, "id"), uid);
        }
        store.write(record);
    }

    private static boolean isFree(Store store, String name, String uid) {
        Object owner = store.get(Arrays.asList("gLookups", "username2uid", name, "ownerId"));
        return owner == null || uid.equals(owner);
    }

    /** Called by Store with its lock held, after the writes at the given paths were applied. */
    static void afterWrite(Store store, Collection<List<String>> paths) {
        Set<String> uids = new LinkedHashSet<>();
        for (List<String> p : paths) {
            if (p.size() >= 2 && "gUsers".equals(p.get(0))) copyToProfile(store, p);
            if (p.size() < 2 && (p.isEmpty() || "gUsers".equals(p.get(0)))) {
                Object users = store.get(Arrays.asList("gUsers"));
                if (users instanceof Map) {
                    for (Object uid : ((Map<?, ?>) users).keySet()) uids.add((String) uid);
                }
            } else if ("gUsers".equals(p.get(0)) && (p.size() == 2 || "username".equals(p.get(2)))) {
                uids.add(p.get(1));
            }
        }
        for (String uid : uids) checkUsername(store, uid);
    }

    private static void checkUsername(Store store, String uid) {
        Object name = store.get(Arrays.asList("gUsers", uid, "username"));
        if (!(name instanceof String) || ((String) name).isEmpty()) return;
        String status;
        if (!((String) name).matches(USERNAME)) {
            status = "invalid";
        } else {
            Object owner = store.get(Arrays.asList("gLookups", "username2uid", (String) name, "ownerId"));
            if (owner != null && !uid.equals(owner)) {
                status = "duplicate";
            } else {
                status = "valid";
                Object lookup = store.get(Arrays.asList("gLookups", "username2uid"));
                if (lookup instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) lookup).entrySet()) {
                        if (e.getValue() instanceof Map && uid.equals(((Map<?, ?>) e.getValue()).get("ownerId"))
                                && !name.equals(e.getKey())) {
                            store.put(Arrays.asList("gLookups", "username2uid", (String) e.getKey()), null);
                        }
                    }
                }
                store.put(Arrays.asList("gLookups", "username2uid", (String) name, "ownerId"), uid);
                store.put(Arrays.asList("gProfiles", uid, "username"), name);
            }
        }
        store.put(Arrays.asList("gUsers", uid, "usernameStatus"), status);
    }

    /** Copies the profile fields written at gUsers/{uid} (the whole record or one field) to gProfiles/{uid}. */
    private static void copyToProfile(Store store, List<String> path) {
        for (String field : PROFILE_FIELDS) {
            if (path.size() == 2 || field.equals(path.get(2))) {
                Object value = store.get(Arrays.asList("gUsers", path.get(1), field));
                if (value != null || path.size() > 2) store.put(Arrays.asList("gProfiles", path.get(1), field), value);
            }
        }
    }
}
