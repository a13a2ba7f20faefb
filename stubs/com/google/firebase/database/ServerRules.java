// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): the server-side rule run on writes (username check).
package com.google.firebase.database;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's answer to a chosen username. When gUsers/{uid}/username is written, the server sets
 * gUsers/{uid}/usernameStatus: "invalid" when the name breaks the rules UsernameActivity shows,
 * "duplicate" when gLookups/username2uid maps it to another user, else "valid", and then the
 * lookup maps the name to this user (and no longer maps the user's former names). A lookup entry
 * holds the user's id as ownerId, the field ExploreActivity reads from it.
 */
final class ServerRules {
    /** 4 to 15 letters or digits, with at most one '-' that is neither first nor last. */
    private static final String USERNAME = "(?=.{4,15}$)[0-9A-Za-z]+(-[0-9A-Za-z]+)?";

    private ServerRules() {
    }

    /** Called by Store with its lock held, after the writes at the given paths were applied. */
    static void afterWrite(Store store, Collection<List<String>> paths) {
        Set<String> uids = new LinkedHashSet<>();
        for (List<String> p : paths) {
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
            }
        }
        store.put(Arrays.asList("gUsers", uid, "usernameStatus"), status);
    }
}
