/*
 * Sends JSON commands to the camera over HTTP and turns the answers into app models and listener
 * callbacks. Most calls go through execute, which wraps a command name and its parameters for the
 * commands endpoint, and then through request, which posts via post and parses the JSON answer
 * even when the status is an error. results and errorMessage unpack the answer's state, results
 * and error fields. Files are fetched with plain GET connections from get, using the URLs the
 * camera reports. Failures come back as null, a ShootResult, a listener onError or nothing at all;
 * only getLivePreview throws.
 */
package com.selvefen.glo3d.automotive.pano360.theta360.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvefen.glo3d.automotive.pano360.theta360.model.ImageSize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the 360 camera over its HTTP API (Open Spherical Camera API, level 2.1). Files are
 * named by the URLs the camera reports. Every call blocks, so run it off the UI thread.
 */
public class HttpConnector {

    /**
     * Tells the caller which step of takePicture failed: FAIL_STORE_FULL when no pictures remain,
     * FAIL_DEVICE_BUSY when the command ends in a state other than done, FAIL_CAMERA_DISCONNECTED
     * on any exception.
     */
    public enum ShootResult {
        SUCCESS, FAIL_CAMERA_DISCONNECTED, FAIL_STORE_FULL, FAIL_DEVICE_BUSY
    }

    /**
     * Connect timeout for every call, and the read timeout for commands and downloads.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Wait between status polls while a capture is in progress.
     */
    private static final int CHECK_STATUS_PERIOD_MS = 500;

    private final String mIpAddress;

    /**
     * @param cameraIpAddress host of the camera, optionally with ":port"
     */
    public HttpConnector(String cameraIpAddress) {
        mIpAddress = cameraIpAddress;
    }

    /**
     * The live view as the camera sends it: a multipart MJPEG stream, one JPEG per part.
     */
    public InputStream getLivePreview() throws IOException {
        try {
            // A read timeout of 0 means no timeout, because the preview stream stays open. The
            // connection is not disconnected here, so closing the returned stream is up to the
            // caller.
            HttpURLConnection conn = post("/osc/commands/execute", new JSONObject().put("name", "camera.getLivePreview"), 0);
            return conn.getInputStream();
        } catch (JSONException e) {
            // Wraps the JSON error so that callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * Current filter, white balance, exposure program, ISO and EV with the values the camera
     * supports for each, or null when the camera can't be read.
     */
    public OptionInfo getOptionsInfo() {
        try {
            // Each option is asked for together with its Support list, so the current value and
            // its choices come from one request.
            JSONArray names = new JSONArray()
                    .put("_filter").put("_filterSupport")
                    .put("whiteBalance").put("whiteBalanceSupport")
                    .put("exposureProgram").put("exposureProgramSupport")
                    .put("iso").put("isoSupport")
                    .put("exposureCompensation").put("exposureCompensationSupport");
            // results throws when the command's state isn't done; the catch below turns that into
            // null.
            JSONObject options = results(execute("camera.getOptions", new JSONObject().put("optionNames", names)))
                    .getJSONObject("options");

            OptionInfo info = new OptionInfo();
            info.filter = OptionInfo.Filter.get(options.optString("_filter"));
            info.whiteBalance = OptionInfo.WhiteBalance.get(options.optString("whiteBalance"));
            // A missing field gives 0 or "" to get() rather than failing.
            info.exposureProgram = OptionInfo.ExposureProgram.get(options.optInt("exposureProgram"));
            info.iso = options.optInt("iso");
            info.exposureCompensation = (float) options.optDouble("exposureCompensation", 0);

            // list returns an empty array for a missing key, so the loop simply adds nothing.
            JSONArray list = list(options, "_filterSupport");
            for (int i = 0; i < list.length(); i++) info.filterSupport.add(OptionInfo.Filter.get(list.getString(i)));
            list = list(options, "whiteBalanceSupport");
            for (int i = 0; i < list.length(); i++) info.whiteBalanceSupport.add(OptionInfo.WhiteBalance.get(list.getString(i)));
            list = list(options, "exposureProgramSupport");
            for (int i = 0; i < list.length(); i++) info.exposureProgramSupport.add(OptionInfo.ExposureProgram.get(list.getInt(i)));
            list = list(options, "isoSupport");
            for (int i = 0; i < list.length(); i++) info.isoSupport.add(list.getInt(i));
            list = list(options, "exposureCompensationSupport");
            for (int i = 0; i < list.length(); i++) info.exposureCompensationSupport.add((float) list.getDouble(i));
            return info;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Sets one camera option. The pickers pass numbers as text ("100", "0.3"); they are sent as
     * numbers.
     */
    public void setOption(String key, Object value) {
        try {
            // Errors are dropped, so the caller can't tell whether the option was applied.
            execute("camera.setOptions", new JSONObject().put("options", new JSONObject().put(key, jsonValue(value))));
        } catch (IOException | JSONException ignored) {
        }
    }

    public void setImageSize(ImageSize imageSize) {
        // Any size other than 2048x1024 maps to 5376 wide; the height is always half the width,
        // e.g. 5376 gives 2688.
        int width = imageSize == ImageSize.IMAGE_SIZE_2048x1024 ? 2048 : 5376;
        try {
            // The object passes through jsonValue unchanged, since only Strings are converted
            // there.
            setOption("fileFormat", new JSONObject().put("type", "jpeg").put("width", width).put("height", width / 2));
        } catch (JSONException ignored) {
        }
    }

    /**
     * The camera's state, or null when the camera can't be reached.
     */
    public CameraInfo getStateInfo() {
        try {
            // The state endpoint is posted with an empty body.
            JSONObject response = request("/osc/state", null);
            JSONObject state = response.getJSONObject("state");
            CameraInfo info = new CameraInfo();
            // Missing fields fall back to 0, "" or false instead of failing.
            info.fingerprint = response.optString("fingerprint");
            info.state.batteryLevel = (float) state.optDouble("batteryLevel", 0);
            info.state.storageUri = state.optString("storageUri");
            info.state.apiVersion = state.optString("_apiVersion");
            info.state.batteryState = state.optString("_batteryState");
            info.state.captureStatus = state.optString("_captureStatus");
            info.state.latestFileUrl = state.optString("_latestFileUrl");
            info.state.recordedTime = state.optLong("_recordedTime");
            info.state.recordableTime = state.optLong("_recordableTime");
            info.state.capturedPictures = state.optInt("_capturedPictures");
            info.state.pluginRunning = state.optBoolean("_pluginRunning");
            info.state.pluginWebServer = state.optBoolean("_pluginWebServer");
            JSONArray errors = list(state, "_cameraError");
            for (int i = 0; i < errors.length(); i++) info.state.cameraError.add(errors.getString(i));
            return info;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Takes a still and waits for it. While the camera works the listener gets
     * onCheckStatus(false); then onCheckStatus(true), onObjectChanged with the new file's URL and
     * onCompleted. Every failure reports onError.
     */
    public ShootResult takePicture(HttpEventListener listener) {
        try {
            // Storage is checked before shooting. The default of 1 means an answer without
            // remainingPictures doesn't block the shot.
            JSONObject remaining = results(execute("camera.getOptions",
                    new JSONObject().put("optionNames", new JSONArray().put("remainingPictures"))));
            if (remaining.getJSONObject("options").optInt("remainingPictures", 1) <= 0) {
                listener.onError("No space left on the camera");
                return ShootResult.FAIL_STORE_FULL;
            }

            JSONObject response = execute("camera.takePicture", null);
            // The command id is what the status endpoint is polled with.
            String id = response.optString("id");
            // Polls every CHECK_STATUS_PERIOD_MS until the state leaves inProgress, with one
            // onCheckStatus(false) per poll.
            while ("inProgress".equals(response.optString("state"))) {
                listener.onCheckStatus(false);
                Thread.sleep(CHECK_STATUS_PERIOD_MS);
                response = request("/osc/commands/status", new JSONObject().put("id", id));
            }
            // Any ending state other than done, such as error, is reported as busy with the
            // camera's message.
            if (!"done".equals(response.optString("state"))) {
                listener.onError(errorMessage(response));
                return ShootResult.FAIL_DEVICE_BUSY;
            }

            listener.onCheckStatus(true);
            // The new file's URL is read from the final status answer's results.
            listener.onObjectChanged(response.getJSONObject("results").getString("fileUrl"));
            listener.onCompleted();
            return ShootResult.SUCCESS;
        } catch (IOException | JSONException | InterruptedException e) {
            // String.valueOf turns a null message into the text "null" instead of passing null.
            listener.onError(String.valueOf(e.getMessage()));
            return ShootResult.FAIL_CAMERA_DISCONNECTED;
        }
    }

    /**
     * The thumbnail of a file, or null when it can't be read.
     */
    public Bitmap getThumb(String fileUrl) {
        try {
            // The same file URL with type=thumb asks for the thumbnail instead of the full file.
            HttpURLConnection conn = get(fileUrl + "?type=thumb");
            try (InputStream in = conn.getInputStream()) {
                // decodeStream gives null for data it can't decode, so null also covers a bad
                // image.
                return BitmapFactory.decodeStream(in);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Downloads a file, reporting its size and each received chunk, or returns null on failure.
     */
    public ImageData getImage(String fileUrl, HttpDownloadListener listener) {
        try {
            HttpURLConnection conn = get(fileUrl);
            try (InputStream in = conn.getInputStream()) {
                // HttpURLConnection reports -1 when the camera sends no length, and the listener
                // gets that value as it is.
                listener.onTotalSize(conn.getContentLengthLong());
                // The whole file is buffered in memory before ImageData is built.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    // Reports the size of this chunk only; the listener must add them up itself.
                    listener.onDataReceived(length);
                }
                return new ImageData(out.toByteArray());
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void deleteFile(String fileUrl, HttpEventListener listener) {
        try {
            JSONObject response = execute("camera.delete", new JSONObject().put("fileUrls", new JSONArray().put(fileUrl)));
            if ("done".equals(response.optString("state"))) {
                listener.onCompleted();
            } else {
                listener.onError(errorMessage(response));
            }
        } catch (IOException | JSONException e) {
            listener.onError(String.valueOf(e.getMessage()));
        }
    }

    private JSONObject execute(String name, JSONObject parameters) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("name", name);
        // Without parameters the body is just the name, e.g. {"name":"camera.takePicture"}.
        if (parameters != null) body.put("parameters", parameters);
        return request("/osc/commands/execute", body);
    }

    /**
     * Posts the body and reads the JSON answer; an error status still carries a JSON answer.
     */
    private JSONObject request(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection conn = post(path, body, TIMEOUT_MS);
        try {
            // Status 400 and above is read from the error stream, which carries the camera's JSON
            // error; that stream can be null, hence the check below.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) throw new IOException("HTTP " + conn.getResponseCode());
            try (InputStream input = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = input.read(buffer)) != -1) out.write(buffer, 0, length);
                // Decoded as UTF-8; a non-JSON answer surfaces as JSONException.
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Disconnects only after the answer has been fully read.
            conn.disconnect();
        }
    }

    private HttpURLConnection post(String path, JSONObject body, int readTimeout) throws IOException {
        // Commands always go over plain http to the host given to the constructor.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + mIpAddress + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(TIMEOUT_MS);
        // Takes the read timeout as a parameter so the live preview can pass 0.
        conn.setReadTimeout(readTimeout);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // A null body still sends a POST with an empty body; writing it is what sends the
            // request.
            out.write((body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    private HttpURLConnection get(String url) throws IOException {
        // Uses the camera's full URL as given, without adding the host.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    private static JSONObject results(JSONObject response) throws IOException, JSONException {
        // Any state other than done becomes an IOException carrying the camera's message.
        if (!"done".equals(response.optString("state"))) throw new IOException(errorMessage(response));
        return response.getJSONObject("results");
    }

    private static JSONArray list(JSONObject object, String key) {
        JSONArray list = object.optJSONArray(key);
        return list != null ? list : new JSONArray();
    }

    private static String errorMessage(JSONObject response) {
        JSONObject error = response.optJSONObject("error");
        // Uses the error message, else the error code, else the whole answer's text.
        return error != null ? error.optString("message", error.optString("code")) : response.toString();
    }

    private static Object jsonValue(Object value) {
        if (value instanceof String) {
            try {
                // Integers are tried first, so "100" is sent as 100 and "0.3" falls through to a
                // Double; other strings such as names go out unchanged.
                return Integer.valueOf((String) value);
            } catch (NumberFormatException ignored) {
            }
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return value;
    }
}
