// Stand-in for the Insta360 SDK's InstaCameraManager: one simulated 360 camera whose SD card is a folder of the app.
package com.arashivision.sdkcamera.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.arashivision.insta360.basecamera.camera.CameraType;
import com.arashivision.sdkcamera.camera.callback.ICameraChangedCallback;
import com.arashivision.sdkcamera.camera.callback.ICameraOperateCallback;
import com.arashivision.sdkcamera.camera.callback.ICaptureStatusListener;
import com.arashivision.sdkcamera.camera.callback.IPreviewStatusListener;
import com.arashivision.sdkcamera.camera.callback.IScanBleListener;
import com.arashivision.sdkcamera.camera.resolution.PreviewStreamResolution;
import com.clj.fastble.data.BleDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera (an X3) is reached by openCamera or connectBle and answers on the main looper. Its
 * files live under <filesDir>/insta360-sd/DCIM/Camera01, named KIND_date_time_n_lens_i.ext (lens 3
 * = both lenses, a panorama); the HTTP prefix is that folder's file:// URL. Stills are small 2:1
 * JPEGs whose brightness follows the exposure EV (HDR brackets around it, one frame per AEB step);
 * a video is a plain file holding its length. Recording drains the battery 1% a minute.
 */
public class InstaCameraManager {
    private static final int NOT_CONNECTED = -1, CONNECT_BLE = 3;
    private static final int VIDEO_FUNCTION_MODE = 1, HDR_FUNCTION_MODE = 8, HDR_PANO_FUNCTION_MODE = 15;
    private static final int PANORAMA_LENS = 3;
    private static final CameraType TYPE = CameraType.X3;
    private static final String SERIAL = "IXSE3SIM000001";
    private static final String DCIM = "/DCIM/Camera01/";
    private static InstaCameraManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context app;
    private final File sdCard;
    private final BleDevice bleDevice = new BleDevice(TYPE.type + " " + SERIAL.substring(SERIAL.length() - 6), "02:00:00:00:03:60");
    private final List<ICameraChangedCallback> cameraCallbacks = new CopyOnWriteArrayList<>();
    private final Map<Integer, Exposure> exposures = new HashMap<>();
    private ICaptureStatusListener captureListener;
    private IPreviewStatusListener previewListener;
    private IScanBleListener scanListener;
    private Runnable scanFinish;
    private int connectedType = NOT_CONNECTED;
    private int cameraMode, lens = PANORAMA_LENS, functionMode;
    private long recordStart = -1, recordedMs, previewStart;
    private boolean previewOpen;

    private static class Exposure {
        int mode, iso = 100, shutterMode, whiteBalance, aebNum = 3;
        float ev;
        double shutterSpeed = 1.0 / 60;
    }

    private InstaCameraManager(Context app) {
        this.app = app;
        this.sdCard = new File(app.getFilesDir(), "insta360-sd");
    }

    /** A new application (a new process) finds the camera disconnected. */
    public static synchronized InstaCameraManager getInstance() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
        if (instance == null || instance.app != app) instance = new InstaCameraManager(app);
        return instance;
    }

    // ---- connection

    public void openCamera(int connectType) {
        connect(connectType);
    }

    public void closeCamera() {
        if (connectedType == NOT_CONNECTED) return;
        connectedType = NOT_CONNECTED;
        main.post(() -> {
            for (ICameraChangedCallback c : cameraCallbacks) c.onCameraStatusChanged(false);
        });
    }

    private void connect(int type) {
        main.post(() -> {
            connectedType = type;
            for (ICameraChangedCallback c : cameraCallbacks) c.onCameraStatusChanged(true);
        });
    }

    /** -1 while no camera is connected. */
    public int getCameraConnectedType() {
        return connectedType;
    }

    public void registerCameraChangedCallback(ICameraChangedCallback callback) {
        if (!cameraCallbacks.contains(callback)) cameraCallbacks.add(callback);
    }

    public void unregisterCameraChangedCallback(ICameraChangedCallback callback) {
        cameraCallbacks.remove(callback);
    }

    public void setScanBleListener(IScanBleListener listener) {
        scanListener = listener;
    }

    /** The camera advertises at once; the scan ends after timeoutMillis unless stopped. */
    public void startBleScan(long timeoutMillis) {
        stopBleScan();
        main.post(() -> {
            if (scanListener == null) return;
            scanListener.onScanStartSuccess();
            scanListener.onScanning(bleDevice);
        });
        scanFinish = () -> {
            scanFinish = null;
            if (scanListener != null) scanListener.onScanFinish(new ArrayList<>(Collections.singletonList(bleDevice)));
        };
        main.postDelayed(scanFinish, timeoutMillis);
    }

    public void stopBleScan() {
        if (scanFinish != null) main.removeCallbacks(scanFinish);
        scanFinish = null;
    }

    public void connectBle(BleDevice device) {
        // The device argument is ignored and the one simulated camera connects, whereas the SDK
        // connects the device that is passed in.
        connect(CONNECT_BLE);
    }

    public void disconnectBle() {
        if (connectedType == CONNECT_BLE) closeCamera();
    }

    // ---- camera state

    public String getCameraType() {
        return connectedType == NOT_CONNECTED ? "" : TYPE.type;
    }

    public String getCameraSerial() {
        return SERIAL;
    }

    public int getCameraCurrentBatteryLevel() {
        // Only recording time lowers the level, and the SDK instead reports the camera's real
        // battery. For example, 90 minutes recorded gives 100 - 90 = 10, and the level never drops
        // below 1.
        return Math.max(1, 100 - (int) ((recordedMs + getCurrentRecordTime()) / 60000));
    }

    /** 0: the built-in battery. */
    public int getBatteryType() {
        return 0;
    }

    /** The simulated lenses need no calibration, so all offsets are empty. */
    public String getMediaOffset() {
        return "";
    }

    public String getMediaOffsetV2() {
        return "";
    }

    public String getMediaOffsetV3() {
        return "";
    }

    /** The simulated camera is never mounted facing the user. */
    public boolean isCameraSelfie() {
        return false;
    }

    /** When the running preview stream started. */
    public long getGyroTimeStamp() {
        return previewStart;
    }

    public void switchCameraMode(int mode, int lens, ICameraOperateCallback callback) {
        main.post(() -> {
            if (connectedType == NOT_CONNECTED) {
                callback.onCameraConnectError();
                return;
            }
            cameraMode = mode;
            this.lens = lens;
            callback.onSuccessful();
        });
    }

    public int getCurrentCameraMode() {
        return cameraMode;
    }

    public void setFunctionModeToCamera(int functionMode) {
        this.functionMode = functionMode;
    }

    public int getVideoFunctionMode() {
        return VIDEO_FUNCTION_MODE;
    }

    private Exposure exposure(int functionMode) {
        Exposure e = exposures.get(functionMode);
        if (e == null) exposures.put(functionMode, e = new Exposure());
        return e;
    }

    public int getExposureMode(int functionMode) {
        return exposure(functionMode).mode;
    }

    public void setExposureMode(int functionMode, int mode) {
        exposure(functionMode).mode = mode;
    }

    public float getExposureEV(int functionMode) {
        return exposure(functionMode).ev;
    }

    public void setExposureEV(int functionMode, float ev) {
        exposure(functionMode).ev = ev;
    }

    public int getISO(int functionMode) {
        return exposure(functionMode).iso;
    }

    public void setISO(int functionMode, int iso) {
        exposure(functionMode).iso = iso;
    }

    public int getShutterMode(int functionMode) {
        return exposure(functionMode).shutterMode;
    }

    public void setShutterMode(int functionMode, int shutterMode) {
        exposure(functionMode).shutterMode = shutterMode;
    }

    public double getShutterSpeed(int functionMode) {
        return exposure(functionMode).shutterSpeed;
    }

    public void setShutterSpeed(int functionMode, double seconds) {
        exposure(functionMode).shutterSpeed = seconds;
    }

    public int getWhiteBalance(int functionMode) {
        return exposure(functionMode).whiteBalance;
    }

    public void setWhiteBalance(int functionMode, int whiteBalance) {
        exposure(functionMode).whiteBalance = whiteBalance;
    }

    /** Frames per HDR capture. */
    public void setAEBCaptureNum(int functionMode, int count) {
        exposure(functionMode).aebNum = count;
    }

    /** The simulated camera records no RAW files. */
    public void setRawToCamera(int functionMode, boolean raw) {
    }

    // ---- preview

    public void setPreviewStatusChangedListener(IPreviewStatusListener listener) {
        previewListener = listener;
    }

    /**
     * The resolution and lensMode arguments are ignored here, while the SDK opens the stream with
     * them.
     */
    public void startPreviewStream(PreviewStreamResolution resolution, int lensMode) {
        main.post(() -> {
            if (previewListener == null) return;
            if (connectedType == NOT_CONNECTED) {
                previewListener.onError();
                return;
            }
            previewOpen = true;
            previewStart = SystemClock.uptimeMillis();
            previewListener.onOpened();
        });
    }

    public void closePreviewStream() {
        if (!previewOpen) return;
        previewOpen = false;
        IPreviewStatusListener l = previewListener;
        if (l != null) main.post(l::onIdle);
    }

    /** The simulated stream has a single encoding. */
    public void setStreamEncode() {
    }

    /** The player's screen; it shows one frame at the current exposure while the preview runs. */
    public void setPipeline(ImageView pipeline) {
        if (pipeline != null && previewOpen) pipeline.setImageBitmap(frame(exposure(functionMode).ev));
    }

    // ---- capture

    public void setCaptureStatusListener(ICaptureStatusListener listener) {
        captureListener = listener;
    }

    public void startNormalCapture(boolean raw) {
        capture(functionMode, false);
    }

    public void startHDRCapture(boolean raw) {
        capture(HDR_FUNCTION_MODE, true);
    }

    public void startNormalPanoCapture(int count, boolean raw) {
        capture(functionMode, false);
    }

    public void startHDRPanoCapture(int count, boolean raw) {
        capture(HDR_PANO_FUNCTION_MODE, true);
    }

    private void capture(int functionMode, boolean hdr) {
        ICaptureStatusListener l = captureListener;
        if (l == null) return;
        if (connectedType == NOT_CONNECTED) {
            main.post(() -> l.onCaptureFinish(null));
            return;
        }
        main.post(() -> {
            l.onCaptureStarting();
            l.onCaptureWorking();
        });
        Exposure e = exposure(functionMode);
        int frames = hdr ? Math.max(1, e.aebNum) : 1;
        String base = newBase("IMG", "jpg");
        String[] paths = new String[frames];
        try {
            for (int i = 0; i < frames; i++) {
                paths[i] = base + "_" + i + ".jpg";
                try (OutputStream out = new FileOutputStream(file(paths[i]))) {
                    frame(hdr ? (i - (frames - 1) / 2f) * e.ev : e.ev).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
        } catch (IOException ex) {
            paths = null;
        }
        String[] result = paths;
        main.post(() -> {
            l.onCaptureStopping();
            l.onCaptureFinish(result);
        });
    }

    public void startNormalRecord() {
        ICaptureStatusListener l = captureListener;
        if (connectedType == NOT_CONNECTED) {
            if (l != null) main.post(() -> l.onCaptureFinish(null));
            return;
        }
        recordStart = SystemClock.uptimeMillis();
        if (l != null) main.post(() -> {
            l.onCaptureStarting();
            l.onCaptureWorking();
        });
    }

    public void stopNormalRecord() {
        if (recordStart < 0) return;
        long length = getCurrentRecordTime();
        recordStart = -1;
        recordedMs += length;
        String path = newBase("VID", "mp4") + "_0.mp4";
        String[] result;
        try (OutputStream out = new FileOutputStream(file(path))) {
            out.write(("length_ms=" + length + "\n").getBytes(StandardCharsets.UTF_8));
            result = new String[]{path};
        } catch (IOException e) {
            result = null;
        }
        ICaptureStatusListener l = captureListener;
        String[] paths = result;
        if (l != null) main.post(() -> {
            l.onCaptureStopping();
            l.onCaptureFinish(paths);
        });
    }

    /** Milliseconds recorded so far, 0 when not recording. */
    public long getCurrentRecordTime() {
        return recordStart < 0 ? 0 : SystemClock.uptimeMillis() - recordStart;
    }

    private static Bitmap frame(float ev) {
        int level = Math.max(0, Math.min(255, 128 + Math.round(40 * ev)));
        Bitmap bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(level, level, level));
        return bmp;
    }

    private File file(String cameraPath) {
        File f = new File(sdCard, cameraPath);
        f.getParentFile().mkdirs();
        return f;
    }

    /** A name stem not yet used on the card; file i of the capture is stem_i.ext. */
    private String newBase(String kind, String ext) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String base;
        int n = 0;
        do {
            base = DCIM + kind + "_" + stamp + "_" + n++ + "_" + lens;
        } while (new File(sdCard, base + "_0." + ext).exists());
        return base;
    }

    // ---- files on the card

    public String getCameraHttpPrefix() {
        return "file://" + sdCard.getAbsolutePath();
    }

    public Map<String, String> getCameraInfoMap() {
        Map<String, String> info = new HashMap<>();
        info.put("type", TYPE.type);
        info.put("serial", SERIAL);
        return info;
    }

    /** Camera paths of every file on the card, empty while not connected. */
    public List<String> getAllUrlList() {
        List<String> urls = new ArrayList<>();
        String[] names = new File(sdCard, DCIM).list();
        if (connectedType == NOT_CONNECTED || names == null) return urls;
        Arrays.sort(names);
        for (String name : names) urls.add(DCIM + name);
        return urls;
    }

    /** No RAW files are recorded. */
    public List<String> getRawUrlList() {
        return new ArrayList<>();
    }

    /** The simulated camera writes no per-file sensor data. */
    public List<String> getAllInsDataList() {
        return new ArrayList<>();
    }

    public void deleteFileList(List<String> cameraPaths, ICameraOperateCallback callback) {
        main.post(() -> {
            if (connectedType == NOT_CONNECTED) {
                callback.onCameraConnectError();
                return;
            }
            boolean deleted = true;
            for (String path : cameraPaths) deleted &= new File(sdCard, path).delete();
            if (deleted) callback.onSuccessful();
            else callback.onFailed();
        });
    }
}
