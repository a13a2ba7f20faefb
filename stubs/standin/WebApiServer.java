// Stand-in for the app's web API server (the endpoints of webapi.IService, YouTube playlist call included), on loopback.
package standin;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Answers from the database it is given (the app's default database, "https://default-db.example/")
 * and from the request. Reads go through the database's listeners: under Robolectric they arrive on
 * the main looper, so a test keeps idling the main looper while it waits for a reply.
 */
public class WebApiServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String DEMO_MODEL = "--demo-suv-simple";
    /** The credits the app tells the user were added for a review. */
    private static final int REVIEW_CREDITS = 50;
    private static final int[] VIN_WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
    /** Transliteration of A..Z for the check digit; I, O and Q never occur. */
    private static final String VIN_LETTERS = "12345678.12345.7.923456789";
    /** Model-year codes of position 10, one per year from 1980 (and again from 2010). */
    private static final String VIN_YEARS = "ABCDEFGHJKLMNPRSTVWXY123456789";
    private static final Map<String, String> WMI = new HashMap<>();

    static {
        String[] table = {"1FA", "Ford", "1FM", "Ford", "1FT", "Ford", "1G1", "Chevrolet", "1GC", "Chevrolet",
                "1HG", "Honda", "JHM", "Honda", "1N4", "Nissan", "JN1", "Nissan", "2T1", "Toyota", "4T1", "Toyota",
                "JTD", "Toyota", "5YJ", "Tesla", "WBA", "BMW", "WDD", "Mercedes-Benz", "WVW", "Volkswagen",
                "3VW", "Volkswagen", "WAU", "Audi", "KMH", "Hyundai", "KNA", "Kia"};
        for (int i = 0; i < table.length; i += 2) WMI.put(table[i], table[i + 1]);
    }

    private final FirebaseDatabase db;
    private final String channelTitle;
    private final Map<String, String> videos;
    private HttpServer server;
    private ExecutorService executor;

    /** Serves an empty tutorial playlist. */
    public WebApiServer(FirebaseDatabase db) {
        this(db, "", Collections.<String, String>emptyMap());
    }

    /** videos: video id to title, in playlist order; every playlist id gets this playlist. */
    public WebApiServer(FirebaseDatabase db, String channelTitle, Map<String, String> videos) {
        this.db = db;
        this.channelTitle = channelTitle;
        this.videos = new LinkedHashMap<>(videos);
    }

    /** Starts on 127.0.0.1 and an ephemeral port, points the app at it and returns the base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("glo3d.webapi.url", url);
        System.setProperty("glo3d.youtube.url", url);
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        try {
            switch (ex.getRequestMethod() + " " + path) {
                case "GET /checkVinNumber": checkVin(ex, q.get("vin")); break;
                case "POST /inbound/api/v1/inventory/decode": decode(ex, auth, body(ex)); break;
                case "GET /v3/playlistItems": playlist(ex, q); break;
                case "GET /createDemoModelHttps": createDemo(ex, q.get("uid")); break;
                case "PUT /cancel_subscription": cancel(ex, q.get("userId"), q.get("subscriptionId")); break;
                case "GET /createBillingPortal": billingPortal(ex, auth, q.get("user_id")); break;
                case "POST /pricingAPI/v1/credit/setReservedCredits": reserveCredits(ex, body(ex)); break;
                case "GET /search": search(ex, q.get("tag")); break;
                default:
                    String[] p = path.split("/");
                    if ("PUT".equals(ex.getRequestMethod()) && p.length == 5 && "log".equals(p[1])) {
                        log(ex, p[2], p[3], p[4]);
                    } else {
                        send(ex, 404, error("No such endpoint"));
                    }
            }
        } catch (Exception e) {
            send(ex, 500, error(String.valueOf(e)));
        }
    }

    private void checkVin(HttpExchange ex, String vin) throws Exception {
        if (!validVin(vin)) {
            send(ex, 400, error("Invalid VIN"));
            return;
        }
        for (Map.Entry<String, Object> owner : map(read("gModels")).entrySet()) {
            Map<String, Object> m = find(owner.getValue(), vin, null);
            if (m != null) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("modelId", m.get("id"));
                out.put("permissionState", m.get("permissionState"));
                out.put("shortId", m.get("shortId"));
                out.put("userId", owner.getKey());
                send(ex, 200, out);
                return;
            }
        }
        send(ex, 404, error("No model with this VIN"));
    }

    /** By VIN: the VIN's own data plus the user's model with that VIN; by stock: the user's model. */
    private void decode(HttpExchange ex, String auth, Map<String, String> in) throws Exception {
        String uid = in.get("uid"), vin = in.get("vin"), stock = in.get("stock_number");
        if (auth == null || !auth.matches("Bearer \\S+")) {
            send(ex, 401, error("Missing ID token"));
            return;
        }
        if (empty(uid) || empty(vin) == empty(stock) || vin != null && !validVin(vin)) {
            send(ex, 400, error("Send uid and a valid vin or a stock_number"));
            return;
        }
        Map<String, Object> model = find(read("gModels/" + uid), vin, stock);
        if (model == null && stock != null) {
            send(ex, 404, error("Stock number not found"));
            return;
        }
        Map<String, Object> m = model == null ? Collections.<String, Object>emptyMap() : model;
        Map<String, String> specs = new LinkedHashMap<>();
        map(m.get("customFields")).forEach((k, v) -> specs.put(k, String.valueOf(v)));
        if (vin != null) specs.putAll(vinSpecs(vin.toUpperCase(), specs));
        String branch = null;
        for (Object c : values(read("gUsers/" + uid + "/inboundSettings/conditions"))) {
            if ("branchcode".equals(map(c).get("field"))) branch = String.valueOf(map(c).get("value"));
        }
        if (branch != null) specs.putIfAbsent("location", branch);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("category", m.get("verticalType"));
        out.put("stock_number", stock != null ? stock : specs.get("stock_number"));
        out.put("status", m.get("status"));
        if (m.containsKey("isNewCar")) out.put("invCondition", Boolean.TRUE.equals(m.get("isNewCar")) ? "new" : "used");
        out.put("description", m.get("description"));
        out.put("listingUrl", m.get("listingUrl"));
        out.put("specifications", specs);
        send(ex, 200, out);
    }

    /** Keyed like the app's VinDecoded; stored make/model/year fill what the VIN does not tell. */
    private static Map<String, String> vinSpecs(String vin, Map<String, String> stored) {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("VIN", vin);
        String make = WMI.getOrDefault(vin.substring(0, 3), stored.get("make"));
        if (make != null) s.put("Make", make);
        if (stored.containsKey("model")) s.put("Model", stored.get("model"));
        int code = VIN_YEARS.indexOf(vin.charAt(9));
        int year = 1980 + code;
        if (northAmerican(vin)) {
            if (Character.isLetter(vin.charAt(6))) year += 30;
        } else {
            while (year + 30 <= Year.now().getValue() + 1) year += 30;
        }
        if (code >= 0) s.put("ModelYear", String.valueOf(year));
        else if (stored.containsKey("year")) s.put("ModelYear", stored.get("year"));
        return s;
    }

    /** 17 characters without I, O, Q; North American VINs (WMI 1-5) also need a right check digit. */
    private static boolean validVin(String vin) {
        if (vin == null || !(vin = vin.toUpperCase()).matches("[A-HJ-NPR-Z0-9]{17}")) return false;
        if (!northAmerican(vin)) return true;
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = vin.charAt(i);
            sum += (Character.isDigit(c) ? c - '0' : VIN_LETTERS.charAt(c - 'A') - '0') * VIN_WEIGHTS[i];
        }
        return vin.charAt(8) == (sum % 11 == 10 ? 'X' : (char) ('0' + sum % 11));
    }

    private static boolean northAmerican(String vin) {
        return vin.charAt(0) >= '1' && vin.charAt(0) <= '5';
    }

    private void playlist(HttpExchange ex, Map<String, String> q) throws IOException {
        // YouTube's playlistItems call requires part and a key, pages with pageToken and
        // nextPageToken, and accepts maxResults only from 0 to 50; this one ignores those
        // parameters, checks no range, sends no page token and returns just the first maxResults
        // videos.
        int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 5;
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, String> v : videos.entrySet()) {
            if (items.size() == max) break;
            Map<String, Object> snippet = new LinkedHashMap<>();
            snippet.put("title", v.getValue());
            snippet.put("channelTitle", channelTitle);
            snippet.put("playlistId", q.get("playlistId"));
            snippet.put("position", items.size());
            snippet.put("resourceId", mapOf("kind", "youtube#video", "videoId", v.getKey()));
            items.add(mapOf("kind", "youtube#playlistItem", "snippet", snippet));
        }
        send(ex, 200, mapOf("kind", "youtube#playlistItemListResponse", "items", items,
                "pageInfo", mapOf("totalResults", videos.size(), "resultsPerPage", max)));
    }

    /** Copies the demo model into the user's models, as a private model of theirs. */
    private void createDemo(HttpExchange ex, String uid) throws Exception {
        Map<String, Object> demo = map(read("gModels/demo/" + DEMO_MODEL));
        if (empty(uid) || demo.isEmpty()) {
            send(ex, 200, false);
            return;
        }
        Map<String, Object> copy = new LinkedHashMap<>(demo);
        long now = System.currentTimeMillis();
        copy.put("id", DEMO_MODEL);
        copy.put("ownerId", uid);
        copy.put("permissionState", "private");
        copy.put("createTimestamp", now);
        copy.put("updateTimestamp", now);
        db.getReference("gModels/" + uid + "/" + DEMO_MODEL).setValue(copy);
        send(ex, 200, true);
    }

    /** Back to the free plan: paid features and the subscription go, bought credits stay. */
    private void cancel(HttpExchange ex, String uid, String subscriptionId) throws Exception {
        Map<String, Object> membership = map(read("gUsers/" + uid + "/membership"));
        if (empty(uid) || read("gUsers/" + uid) == null) {
            send(ex, 404, error("Unknown user"));
        } else if (!String.valueOf(membership.getOrDefault("membershipId", "")).equals(Objects.toString(subscriptionId, ""))) {
            send(ex, 400, error("Unknown subscription"));
        } else {
            Map<String, Object> free = mapOf("title", "Free", "membershipType", "free", "membershipId", "");
            for (String k : new String[]{"totalCredits", "usedCredits"}) {
                if (membership.containsKey(k)) free.put(k, membership.get(k));
            }
            db.getReference("gUsers/" + uid + "/membership").setValue(free);
            send(ex, 200, null);
        }
    }

    private void billingPortal(HttpExchange ex, String auth, String uid) throws Exception {
        if (auth == null || !auth.matches("Bearer \\S+")) {
            send(ex, 401, error("Missing ID token"));
        } else if (empty(uid) || read("gUsers/" + uid) == null) {
            send(ex, 404, error("Unknown user"));
        } else {
            send(ex, 200, mapOf("url", "https://payments.example/billingPortal?user_id="
                    + URLEncoder.encode(uid, "UTF-8")));
        }
    }

    /** Counts the view under logs/modelViews; the app reads no view counter. */
    private void log(HttpExchange ex, String shortId, String ownerId, String modelId) throws Exception {
        if (read("gModels/" + ownerId + "/" + modelId) == null) {
            send(ex, 404, error("No such model"));
            return;
        }
        db.getReference("logs/modelViews/" + ownerId + "/" + modelId).push()
                .setValue(mapOf("shortId", shortId, "timestamp", System.currentTimeMillis()));
        send(ex, 200, null);
    }

    /** Reserves the review credits once per user. */
    private void reserveCredits(HttpExchange ex, Map<String, String> in) throws Exception {
        String uid = in.get("uid");
        Map<String, Object> user = empty(uid) ? Collections.<String, Object>emptyMap() : map(read("gUsers/" + uid));
        Map<String, Object> out = mapOf("isSuccessful", false);
        if (user.isEmpty()) {
            out.put("error", "Unknown user");
        } else if (!Objects.equals(user.get("email"), in.get("email"))) {
            out.put("error", "Email does not match the account");
        } else if (user.containsKey("reservedCredits")) {
            out.put("error", "Credits already reserved");
        } else {
            db.getReference("gUsers/" + uid + "/reservedCredits").setValue(mapOf("credits", REVIEW_CREDITS,
                    "email", in.get("email"), "timestamp", System.currentTimeMillis()));
            out = mapOf("isSuccessful", true, "message", REVIEW_CREDITS + " credits reserved");
        }
        send(ex, 200, out);
    }

    /** Public, not deleted models whose comma-separated tags hold the tag. */
    private void search(HttpExchange ex, String tag) throws Exception {
        List<Object> found = new ArrayList<>();
        for (Object owner : map(read("gModels")).values()) {
            for (Object o : values(owner)) {
                Map<String, Object> m = new LinkedHashMap<>(map(o));
                if (!"public".equals(m.get("permissionState")) || Boolean.TRUE.equals(m.get("isDeleted"))) continue;
                for (String t : String.valueOf(m.getOrDefault("tags", "")).split(",")) {
                    if (tag != null && t.trim().equalsIgnoreCase(tag.trim())) {
                        if (m.containsKey("likesCounter")) m.put("likeCount", m.get("likesCounter"));
                        if (m.containsKey("commentsCounter")) m.put("commentCount", m.get("commentsCounter"));
                        found.add(m);
                        break;
                    }
                }
            }
        }
        send(ex, 200, found);
    }

    /** The model with that VIN (pin) or stock number among one owner's models, or null. */
    private static Map<String, Object> find(Object models, String vin, String stock) {
        for (Object o : values(models)) {
            Map<String, Object> m = map(o);
            if (Boolean.TRUE.equals(m.get("isDeleted"))) continue;
            if (vin != null && vin.equalsIgnoreCase(String.valueOf(m.get("pin")))
                    || stock != null && stock.equals(map(m.get("customFields")).get("stock_number"))) return m;
        }
        return null;
    }

    private Object read(String path) throws Exception {
        CompletableFuture<Object> value = new CompletableFuture<>();
        db.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.complete(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                value.completeExceptionally(new IOException(error.getMessage()));
            }
        });
        return value.get(30, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Collections.<String, Object>emptyMap();
    }

    /** Children of a node; the database hands out nodes keyed 0..n as lists. */
    private static Collection<?> values(Object o) {
        return o instanceof List ? (List<?>) o : map(o).values();
    }

    private static Map<String, Object> mapOf(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> error(String message) {
        return mapOf("error", message);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static Map<String, String> body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            Map<String, String> m = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType());
            return m == null ? new HashMap<>() : m;
        }
    }

    /** A null body answers with no content. */
    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
