// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): value conversion and key/value ordering.
package com.google.firebase.database;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stored values are String, Boolean, Long (integral numbers), Double, or a TreeMap of non-empty
 * children ordered by key. Stored maps are never changed in place: a write copies the maps along
 * its path, so a node handed to a snapshot stays as it was.
 */
final class Values {
    private Values() {
    }

    /** Firebase key order: keys that are 32-bit integers first, by number, then the rest as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    /**
     * POJOs map through Gson, the way the database maps public fields and getters: a field is left
     * out when it carries @Exclude, or when it is not public and has no public getter without
     * @Exclude (a Kotlin property marked @get:Exclude).
     */
    static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getAnnotation(Exclude.class) != null || !mapped(f.getDeclaringClass(), f.getName());
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    private static boolean mapped(Class<?> owner, String name) {
        try {
            if (Modifier.isPublic(owner.getDeclaredField(name).getModifiers())) return true;
        } catch (NoSuchFieldException e) {
            return true;
        }
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[]{"get" + cap, "is" + cap, name}) {
            try {
                Method m = owner.getDeclaredMethod(getter);
                if (Modifier.isPublic(m.getModifiers()) && m.getAnnotation(Exclude.class) == null) return true;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return false;
    }

    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(key);
        return v < Integer.MIN_VALUE || v > Integer.MAX_VALUE ? null : (int) v;
    }

    /** Turns anything the app writes into a stored value; null or an empty map means "absent". */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Character) return v.toString();
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Number) return number((Number) v);
        if (v instanceof JsonElement) return fromJson((JsonElement) v);
        if (v instanceof Map) {
            TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                putChild(m, String.valueOf(e.getKey()), normalize(e.getValue()));
            }
            return m.isEmpty() ? null : m;
        }
        if (v instanceof Collection) v = ((Collection<?>) v).toArray();
        if (v.getClass().isArray()) {
            TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
            for (int i = 0; i < Array.getLength(v); i++) putChild(m, String.valueOf(i), normalize(Array.get(v, i)));
            return m.isEmpty() ? null : m;
        }
        return fromJson(GSON.toJsonTree(v));
    }

    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) return number(p.getAsNumber());
            return p.getAsString();
        }
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) putChild(m, String.valueOf(i), fromJson(a.get(i)));
        } else {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                putChild(m, c.getKey(), fromJson(c.getValue()));
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static void putChild(TreeMap<String, Object> m, String key, Object value) {
        if (value != null) m.put(key, value);
    }

    /** Integral numbers are kept as Long, others as Double. */
    static Object number(Number n) {
        if (!(n instanceof Double || n instanceof Float || n instanceof BigDecimal)) {
            try {
                return Long.parseLong(n.toString());
            } catch (NumberFormatException ignored) {
            }
        }
        double d = n instanceof Float ? Double.parseDouble(n.toString()) : n.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) < 9.0e18) return (long) d;
        return d;
    }

    /**
     * What getValue() hands out: a fresh copy, with maps whose keys are all integers 0..n turned
     * into Lists when at least half the slots are filled (the rest are null), as the database does.
     */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> m = (Map<?, ?>) node;
        int max = -1;
        boolean list = true;
        for (Object k : m.keySet()) {
            Integer i = intKey((String) k);
            if (i == null || i < 0) {
                list = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (list && max < 2 * m.size()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i <= max; i++) out.add(toPlain(m.get(String.valueOf(i))));
            return out;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put((String) e.getKey(), toPlain(e.getValue()));
        return out;
    }

    static <T> T toClass(Object node, Class<T> type) {
        Object plain = toPlain(node);
        return plain == null ? null : GSON.fromJson(GSON.toJsonTree(plain), type);
    }

    /** Firebase value order: null, false, true, numbers, strings, then objects. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
