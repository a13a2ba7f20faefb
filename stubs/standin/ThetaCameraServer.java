// Stand-in for the RICOH THETA camera's HTTP API (Open Spherical Camera API v2.1), on loopback.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A camera that takes equirectangular JPEG pictures (sky over ground, a red marker that moves
 * with each shot), keeps them until deleted, and streams a few preview frames.
 */
public class ThetaCameraServer {
    private static final int CAPACITY = 1000;
    private static final int PREVIEW_FRAMES = 5;
    private static final String BOUNDARY = "---osclivepreview---";
    private static final String OPTIONS = "{'_filter':'off','_filterSupport':['off','DR Comp','Noise Reduction','hdr','Hh hdr'],"
            + "'whiteBalance':'auto','whiteBalanceSupport':['auto','daylight','shade','cloudy-daylight','incandescent',"
            + "'_warmWhiteFluorescent','_dayLightFluorescent','_dayWhiteFluorescent','fluorescent','_bulbFluorescent',"
            + "'_colorTemperature','_underwater'],'exposureProgram':2,'exposureProgramSupport':[1,2,3,4,9],"
            + "'iso':0,'isoSupport':[0,64,80,100,125,160,200,250,320,400,500,640,800,1000,1250,1600,2000,2500,3200],"
            + "'exposureCompensation':0.0,'exposureCompensationSupport':[-2.0,-1.7,-1.3,-1.0,-0.7,-0.3,0.0,0.3,0.7,1.0,1.3,1.7,2.0],"
            + "'fileFormat':{'type':'jpeg','width':5376,'height':2688},'fileFormatSupport':[{'type':'jpeg','width':5376,'height':2688},"
            + "{'type':'jpeg','width':2048,'height':1024}],'captureMode':'image','captureModeSupport':['image']}";

    private final JsonObject options = JsonParser.parseString(OPTIONS).getAsJsonObject();
    /** Path ("/files/100RICOH/R0010001.JPG") to the picture, oldest first. */
    private final Map<String, Picture> files = new LinkedHashMap<>();
    /** takePicture command id to the file it made. */
    private final Map<String, String> commands = new HashMap<>();
    private int shots;
    private int stateVersion;
    private final long startTime = System.currentTimeMillis();
    private HttpServer server;
    private ExecutorService executor;
    private String host;

    private static final class Picture {
        final int number, width, height;
        final byte[] jpeg;
        final Date taken = new Date();

        Picture(int number, int width, int height) throws IOException {
            this.number = number;
            this.width = width;
            this.height = height;
            this.jpeg = draw(width, height, number);
        }
    }

    /** Starts on 127.0.0.1 and an ephemeral port, points the app at it and returns "127.0.0.1:port". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/osc/", this::osc);
        server.createContext("/files/", this::file);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("glo3d.theta.host", host);
        return host;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void osc(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject in;
        try (InputStream body = ex.getRequestBody()) {
            JsonElement e = JsonParser.parseString(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            in = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
        if ("GET".equals(ex.getRequestMethod()) && path.equals("/osc/info")) {
            send(ex, 200, info());
        } else if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, error(null, "disabledCommand", "Use POST"));
        } else if (path.equals("/osc/state")) {
            send(ex, 200, state());
        } else if (path.equals("/osc/commands/status")) {
            status(ex, in.has("id") ? in.get("id").getAsString() : "");
        } else if (path.equals("/osc/commands/execute") && in.has("name")) {
            String name = in.get("name").getAsString();
            JsonObject p = in.has("parameters") ? in.getAsJsonObject("parameters") : new JsonObject();
            if (name.equals("camera.getLivePreview")) {
                livePreview(ex);
            } else {
                JsonObject out = execute(name, p);
                send(ex, out.has("error") ? 400 : 200, out);
            }
        } else {
            send(ex, 404, error(null, "unknownCommand", "No such endpoint"));
        }
    }

    private synchronized JsonObject execute(String name, JsonObject p) throws IOException {
        switch (name) {
            case "camera.takePicture": {
                if (files.size() >= CAPACITY) return error(name, "disabledCommand", "Storage is full");
                Picture pic = new Picture(++shots, options.getAsJsonObject("fileFormat").get("width").getAsInt(),
                        options.getAsJsonObject("fileFormat").get("height").getAsInt());
                String file = String.format("/files/100RICOH/R%07d.JPG", 10000 + pic.number);
                files.put(file, pic);
                String id = String.valueOf(commands.size() + 1);
                commands.put(id, file);
                stateVersion++;
                JsonObject out = result(name, null);
                out.addProperty("state", "inProgress");
                out.addProperty("id", id);
                return out;
            }
            case "camera.listFiles": {
                JsonArray entries = new JsonArray();
                List<String> names = new ArrayList<>(files.keySet());
                // Unlike the camera, whose listFiles requires entryCount and fileType, this one
                // takes a missing entryCount as every file and a missing fileType as images.
                int start = p.has("startPosition") ? p.get("startPosition").getAsInt() : 0;
                int count = p.has("entryCount") ? p.get("entryCount").getAsInt() : names.size();
                boolean images = !p.has("fileType") || !"video".equals(p.get("fileType").getAsString());
                for (int i = names.size() - 1 - start; images && i >= 0 && entries.size() < count; i--) {
                    Picture pic = files.get(names.get(i));
                    JsonObject e = new JsonObject();
                    e.addProperty("name", names.get(i).substring(names.get(i).lastIndexOf('/') + 1));
                    e.addProperty("fileUrl", url(names.get(i)));
                    e.addProperty("size", pic.jpeg.length);
                    e.addProperty("dateTimeZone", new SimpleDateFormat("yyyy:MM:dd HH:mm:ssXXX").format(pic.taken));
                    e.addProperty("width", pic.width);
                    e.addProperty("height", pic.height);
                    e.addProperty("isProcessed", true);
                    e.addProperty("previewUrl", "");
                    entries.add(e);
                }
                JsonObject r = new JsonObject();
                r.add("entries", entries);
                r.addProperty("totalEntries", images ? files.size() : 0);
                return result(name, r);
            }
            case "camera.delete": {
                List<String> doomed = new ArrayList<>();
                for (JsonElement u : p.has("fileUrls") ? p.getAsJsonArray("fileUrls") : new JsonArray()) {
                    String s = u.getAsString();
                    // The camera also takes "video" here, deleting all videos; this one has no
                    // videos and answers "video" with invalidParameterValue, as it does for an
                    // unknown URL.
                    if (s.equals("all") || s.equals("image")) {
                        doomed.addAll(files.keySet());
                    } else if (s.startsWith("http://" + host) && files.containsKey(s.substring(host.length() + 7))) {
                        doomed.add(s.substring(host.length() + 7));
                    } else {
                        return error(name, "invalidParameterValue", "No such file: " + s);
                    }
                }
                files.keySet().removeAll(doomed);
                stateVersion++;
                return result(name, null);
            }
            case "camera.getOptions": {
                JsonObject o = new JsonObject();
                for (JsonElement n : p.has("optionNames") ? p.getAsJsonArray("optionNames") : new JsonArray()) {
                    if (n.getAsString().equals("remainingPictures")) {
                        o.addProperty("remainingPictures", CAPACITY - files.size());
                    } else if (options.has(n.getAsString())) {
                        o.add(n.getAsString(), options.get(n.getAsString()));
                    } else {
                        return error(name, "invalidParameterName", "Unknown option " + n.getAsString());
                    }
                }
                JsonObject r = new JsonObject();
                r.add("options", o);
                return result(name, r);
            }
            case "camera.setOptions": {
                JsonObject o = p.has("options") ? p.getAsJsonObject("options") : new JsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    JsonArray support = options.getAsJsonArray(e.getKey() + "Support");
                    // Only the options in OPTIONS are known, so any other option the camera has,
                    // such as offDelay or shutterSpeed, is refused here as invalidParameterName,
                    // and getOptions refuses it the same way.
                    if (!options.has(e.getKey()) || e.getKey().endsWith("Support")) {
                        return error(name, "invalidParameterName", "Unknown option " + e.getKey());
                    } else if (support != null && !support.contains(e.getValue())) {
                        return error(name, "invalidParameterValue", "Unsupported " + e.getKey() + ": " + e.getValue());
                    }
                }
                for (Map.Entry<String, JsonElement> e : o.entrySet()) options.add(e.getKey(), e.getValue());
                stateVersion++;
                return result(name, null);
            }
            default:
                return error(name, "unknownCommand", "Unknown command " + name);
        }
    }

    /** The picture is written when the command is taken, so its status is always done. */
    private synchronized void status(HttpExchange ex, String id) throws IOException {
        if (!commands.containsKey(id)) {
            send(ex, 400, error(null, "invalidParameterValue", "Unknown command id " + id));
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("fileUrl", url(commands.get(id)));
        JsonObject out = result("camera.takePicture", r);
        out.addProperty("id", id);
        send(ex, 200, out);
    }

    private void livePreview(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=\"" + BOUNDARY + "\"");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            // The camera keeps sending frames until the client stops reading, while this stream
            // ends after PREVIEW_FRAMES frames about 100 ms apart, each the drawn sky-and-ground
            // picture with its marker moved on.
            for (int i = 0; i < PREVIEW_FRAMES; i++) {
                byte[] frame = draw(1024, 512, i);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** GET of a file URL; "?type=thumb" gives a small version. */
    private void file(HttpExchange ex) throws IOException {
        Picture pic;
        synchronized (this) {
            pic = files.get(ex.getRequestURI().getPath());
        }
        if (pic == null) {
            send(ex, 404, error(null, "invalidParameterValue", "No such file"));
            return;
        }
        byte[] jpeg = "type=thumb".equals(ex.getRequestURI().getQuery()) ? draw(320, 160, pic.number) : pic.jpeg;
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, jpeg.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(jpeg);
        }
    }

    private JsonObject info() {
        JsonObject o = JsonParser.parseString("{'manufacturer':'RICOH','model':'RICOH THETA','serialNumber':'00000001',"
                + "'firmwareVersion':'1.0.0','gps':false,'gyro':true,'apiLevel':[2],'api':['/osc/info','/osc/state',"
                + "'/osc/commands/execute','/osc/commands/status']}").getAsJsonObject();
        o.addProperty("uptime", (System.currentTimeMillis() - startTime) / 1000);
        JsonObject endpoints = new JsonObject();
        endpoints.addProperty("httpPort", server.getAddress().getPort());
        endpoints.addProperty("httpUpdatesPort", server.getAddress().getPort());
        o.add("endpoints", endpoints);
        return o;
    }

    /** Battery drops one percent a shot; the fingerprint changes with every change of state. */
    private synchronized JsonObject state() {
        JsonObject s = new JsonObject();
        s.addProperty("batteryLevel", Math.max(0, 100 - shots) / 100.0);
        s.addProperty("storageUri", "http://" + host + "/files/100RICOH/");
        s.addProperty("_apiVersion", 2);
        s.addProperty("_batteryState", "disconnect");
        s.addProperty("_captureStatus", "idle");
        s.addProperty("_latestFileUrl", files.isEmpty() ? "" : url(new ArrayList<>(files.keySet()).get(files.size() - 1)));
        s.addProperty("_recordedTime", 0);
        s.addProperty("_recordableTime", 0);
        s.addProperty("_capturedPictures", files.size());
        s.addProperty("_pluginRunning", false);
        s.addProperty("_pluginWebServer", false);
        s.add("_cameraError", new JsonArray());
        JsonObject out = new JsonObject();
        out.addProperty("fingerprint", "FIG_" + stateVersion);
        out.add("state", s);
        return out;
    }

    private String url(String path) {
        return "http://" + host + path;
    }

    private static JsonObject result(String name, JsonObject results) {
        JsonObject out = new JsonObject();
        out.addProperty("name", name);
        out.addProperty("state", "done");
        if (results != null) out.add("results", results);
        return out;
    }

    private static JsonObject error(String name, String code, String message) {
        JsonObject out = new JsonObject();
        if (name != null) out.addProperty("name", name);
        out.addProperty("state", "error");
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        out.add("error", e);
        return out;
    }

    /** An equirectangular 2:1 picture: sky over ground, horizon in the middle, a marker on it. */
    private static byte[] draw(int width, int height, int number) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(40, 90, 200), 0, height / 2f, new Color(170, 210, 250)));
        g.fillRect(0, 0, width, height / 2);
        g.setPaint(new GradientPaint(0, height / 2f, new Color(110, 100, 80), 0, height, new Color(60, 55, 45)));
        g.fillRect(0, height / 2, width, height - height / 2);
        int r = height / 10;
        g.setColor(Color.RED);
        g.fillOval((number * width / 8) % width - r, height / 2 - r, 2 * r, 2 * r);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
