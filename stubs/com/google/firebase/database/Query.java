// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): Query over the local store.
package com.google.firebase.database;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location plus an optional ordering, range and limit. Without orderByChild, children are
 * ordered by key. Listeners get their first event with the current data, then one per change.
 */
public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private String orderBy;
    private boolean hasStart, hasEnd;
    private Object start, end;
    private int limitFirst, limitLast;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.start = start;
        q.end = end;
        q.limitFirst = limitFirst;
        q.limitLast = limitLast;
        return q;
    }

    /**
     * The library throws on a second orderBy call; here the later one replaces the earlier.
     */
    public Query orderByChild(String path) {
        Query q = copy();
        q.orderBy = path;
        return q;
    }

    public Query startAt(double value) {
        Query q = copy();
        q.hasStart = true;
        q.start = value;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.hasEnd = true;
        q.end = value;
        return q;
    }

    public Query equalTo(String value) {
        return range(value);
    }

    public Query equalTo(boolean value) {
        return range(value);
    }

    /**
     * The library throws when equalTo follows startAt or endAt; here it overwrites both bounds.
     */
    private Query range(Object value) {
        Query q = copy();
        q.hasStart = q.hasEnd = true;
        q.start = q.end = value;
        return q;
    }

    /**
     * The library throws for a limit of zero or less and for a second limit; here zero or less
     * means no limit, a later call replaces the earlier one, and limitToFirst and limitToLast may
     * both be set.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limitFirst = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitLast = limit;
        return q;
    }

    /** Everything is local, so there is nothing to keep in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.store().addValue(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.store().addValue(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.store().addChild(this, listener);
        return listener;
    }

    /** Detaches the listener from every query at this location; events not yet delivered are dropped. */
    public void removeEventListener(ValueEventListener listener) {
        db.store().remove(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.store().remove(this, listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** The data this query shows of the node at its location: ordered, filtered and cut. */
    Object view(Object node) {
        if (orderBy == null && !hasStart && !hasEnd && limitFirst == 0 && limitLast == 0) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            list.add(new AbstractMap.SimpleEntry<>((String) e.getKey(), e.getValue()));
        }
        if (orderBy != null) {
            list.sort((a, b) -> {
                int c = Values.compare(sortValue(a), sortValue(b));
                return c != 0 ? c : Values.KEY_ORDER.compare(a.getKey(), b.getKey());
            });
        }
        list.removeIf(e -> hasStart && Values.compare(sortValue(e), start) < 0
                || hasEnd && Values.compare(sortValue(e), end) > 0);
        if (limitFirst > 0 && list.size() > limitFirst) list = list.subList(0, limitFirst);
        if (limitLast > 0 && list.size() > limitLast) list = list.subList(list.size() - limitLast, list.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }

    private Object sortValue(Map.Entry<String, Object> e) {
        if (orderBy == null) return e.getKey();
        Object v = e.getValue();
        for (String part : orderBy.split("/")) {
            if (part.isEmpty()) continue;
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        }
        return v;
    }
}
