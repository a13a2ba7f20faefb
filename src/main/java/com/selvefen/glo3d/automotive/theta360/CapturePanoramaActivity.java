/*
 * Runs the capture of interior 360° panoramas from a camera reached over its own Wi-Fi network,
 * one active hotspot at a time. start() checks the pack before launching, and onCreate decodes the
 * pack, builds the sorted hotspot list and wires the controls. onResume checks permissions and
 * GPS, scans for the camera's Wi-Fi and registers a network callback. When that callback sees a
 * camera SSID, invalidateConnectionStatus launches the live-view, camera-state and option tasks,
 * which each talk to mCameraIP over HTTP. A shot fetches its thumbnail and opens a preview screen,
 * whose result keeps or discards the hotspot and moves mPanoIndex, and done() copies the results
 * back into the pack and returns to the workflow.
 */
package com.selvefen.glo3d.automotive.theta360;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.automotive.AutomotivePack;
import com.selvefen.glo3d.automotive.common.Util;
import com.selvefen.glo3d.automotive.theta360.network.CameraInfo;
import com.selvefen.glo3d.automotive.theta360.network.HttpConnector;
import com.selvefen.glo3d.automotive.theta360.network.HttpEventListener;
import com.selvefen.glo3d.automotive.theta360.network.OptionInfo;
import com.selvefen.glo3d.automotive.theta360.view.MJpegInputStream;
import com.selvefen.glo3d.automotive.theta360.view.MJpegView;
import com.selvefen.glo3d.automotive.workflow.WorkFlowManagerActivity;
import com.selvefen.glo3d.automotive.workflow.WorkFlowState;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dialog.ListDialog;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.view.CircularProgressBar;
import com.selvefen.glo3d.view.MorphingButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class CapturePanoramaActivity extends AppCompatActivity {

    /**
     * Request code for the location permission prompt; onRequestPermissionsResult matches on this
     * value.
     */
    private final int REQUEST_ACCESS_COARSE_LOCATION = 10;
    private final int REQUEST_ENABLE_LOCATION = 11;
    private final String MSG_NOT_FOUND_CAMERA = "Could not find the 360 camera. Please make sure 360 camera is turned on and in pairing mode.";

    private ConnectivityManager mConnectionManager;
    private WifiManager mWifiManager;
    /**
     * Camera host passed to every HttpConnector, read from the system property "glo3d.theta.host"
     * with a fixed fallback when the property is unset.
     */
    private String mCameraIP = System.getProperty("glo3d.theta.host", "192.168.1.1");
    /**
     * True while the current Wi-Fi SSID passes the camera check; only the network callback sets
     * it, and it decides whether tasks start or a rescan runs.
     */
    private boolean mConnectionWiFiEnabled = false;
    private MaterialDialog mDlgCameraNotFound = null;
    private MaterialDialog mDlgCameraList = null;
    /**
     * The three task handles follow one rule: null means not running, and
     * invalidateConnectionStatus creates a task only when its handle is null, so clearing a handle
     * is what allows a restart.
     */
    private ShowLiveViewTask livePreviewTask = null;
    private GetCameraInfoTask getCameraInfoTask = null;
    private GetOptionTask getOptionTask = null;
    /**
     * Saved network the user picked from the camera list; while non-null, the network callback
     * retries it when Wi-Fi lands elsewhere, and the Reconnect button clears it.
     */
    private WifiConfiguration mSelectedWifiConfiguration = null;

    private SaveManager saveMgr;
    private MorphingButton mBtnShoot;
    private TextView tvGeneralStatus;
    private MJpegView mMv;
    /**
     * Position in mPanoHotspots of the hotspot being captured; it may reach size(), which
     * onHSChanged treats as the end of capture.
     */
    private int mPanoIndex = 0;
    /**
     * Active panorama hotspots filled by initHostposts and sorted by order; done() copies their
     * results back to the pack's panoramas by id.
     */
    private ArrayList<HotspotPack> mPanoHotspots = new ArrayList<>();
    private AutomotivePack mAutoPack;
    private TextView tvHSHint;
    private TextView tvHSTitle;
    private TextView tvPrevious;
    private TextView tvNextSkip;
    private TextView tvBatteryLevel;
    private TextView tvEP;
    private TextView tvEV;
    private TextView tvIso;
    private TextView tvFilter;
    private TextView tvWB;

    /**
     * Request code for the preview screen; onActivityResult handles only this code.
     */
    private static final int REQUEST_SHOW_RES = 100;
    /**
     * Prefix for temporary image names, followed by an index, e.g. tmp_hs_pn_2 for the third slot.
     */
    public final static String FILENAME_PTN = "tmp_hs_pn_";

    /**
     * Gate for opening this screen. It returns with nothing launched when the subscription check
     * fails, and it counts the active panoramas so that an empty set offers a dialog instead of an
     * empty capture screen.
     */
    public static void start(AppCompatActivity activity, AutomotivePack pack) {
        SubscriptionWarningHlp subHlp = new SubscriptionWarningHlp(activity);
        if (!subHlp.isValidToAddInteriorPanorama(true)) return;

        int enabled = 0;
        for (HotspotPack hp : pack.getCarKindPack().getPanoramas()) {
            if (hp.isActive()) {
                enabled++;
            }
        }

        // With no active panoramas, "Next" moves on to the interior-photo step and "Back" reopens
        // the panorama step; both finish the calling activity.
        if (enabled <= 0) {
            DialogHelper.showAlertDialog(activity, null, "There are no panorama photos to capture!", "Next", "Back",
                    (dialog, which) -> {
                        WorkFlowManagerActivity.Companion.start(activity, WorkFlowState.InteriorPhoto, pack);
                        activity.finish();
                    },
                    (dialog, which) -> {
                        WorkFlowManagerActivity.Companion.start(activity, WorkFlowState.PanoramaPhoto, pack);
                        activity.finish();
                    });
        } else {
            Intent intent = new Intent(activity, CapturePanoramaActivity.class);
            // The pack travels as JSON under "automotive_pack", the same key onCreate decodes.
            intent.putExtra("automotive_pack", Util.Companion.toJson(pack));
            activity.startActivity(intent);
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_capture_panorama);

        saveMgr = new SaveManager(this);

        String packStr = getIntent().getStringExtra("automotive_pack");
        mAutoPack = Util.Companion.getPack(packStr, AutomotivePack.class);
        // initHostposts needs both saveMgr, to delete temporary files, and mAutoPack, so it has to
        // come after both are set.
        initHostposts();

        mMv = findViewById(R.id.live_view);

        // Clearing the picked network stops the callback from retrying it, then the GPS check and
        // a fresh scan run again.
        findViewById(R.id.tv_reconnect).setOnClickListener(v -> {
            mSelectedWifiConfiguration = null;
            checkGPS();
        });
        findViewById(R.id.tv_wifi_setting).setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        });

        mBtnShoot = findViewById(R.id.mbtn_capture);
        mBtnShoot.reform(this, false);
        CircularProgressBar cpb = findViewById(R.id.cprg_capture);
        cpb.setStrokeWidth(8);
        cpb.setRoundedCorner(false);
        cpb.setBackProgressColor(Color.WHITE);
        tvGeneralStatus = findViewById(R.id.tv_general_status);

        // Shooting stays disabled until a live-view stream opens, which is when ShowLiveViewTask
        // enables it.
        mBtnShoot.setEnabled(false);

        mBtnShoot.setOnClickListener(view -> {
            // Disabled for the length of a capture so two shots cannot overlap; CaptureListener
            // enables it again on completion with an image or on error.
            mBtnShoot.setEnabled(false);
            new ShootTask().execute();
        });

        tvHSTitle = findViewById(R.id.tv_hs_title);
        tvHSHint = findViewById(R.id.tv_hs_hint);
        tvPrevious = findViewById(R.id.btn_previous);
        tvNextSkip = findViewById(R.id.btn_skip_next);

        // Moving back or forward only changes the index; onHSChanged redraws, hides Previous at
        // index 0, and calls done() once the index passes the last hotspot.
        tvPrevious.setOnClickListener(v -> {
            mPanoIndex--;
            onHSChanged();
        });

        tvNextSkip.setOnClickListener(v -> {
            mPanoIndex++;
            onHSChanged();
        });

        // Shows the first hotspot; with an empty list, index 0 >= size 0, so done() runs at once.
        onHSChanged();

        tvBatteryLevel = findViewById(R.id.tv_battery_level);
        tvEP = findViewById(R.id.tv_exposure_program);
        tvEV = findViewById(R.id.tv_ev);
        tvIso = findViewById(R.id.tv_iso);
        tvFilter = findViewById(R.id.tv_filter);
        tvWB = findViewById(R.id.tv_white_balance);
        // Hides the battery, navigation and option labels until camera data arrives; this also
        // hides the Previous/Next buttons that onHSChanged just showed, and they return when
        // camera state is received.
        updateCameraInfoUI(null);
        updateFunction(null);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectionManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Marks every panorama as a sphere with the 360 icon, active or not, and collects only the
     * active ones. For a "default"-location hotspot it copies its coordinates to the pack. fidx
     * counts active hotspots only, so with panoramas [active, inactive, active] the temporary
     * files tmp_hs_pn_0 and tmp_hs_pn_1 are cleared.
     */
    private void initHostposts() {
        mPanoHotspots = new ArrayList<>();
        int fidx = 0;
        for (HotspotPack hp : mAutoPack.getCarKindPack().getPanoramas()) {
            hp.setContentType("sphere");
            hp.setIcon("360");
            if (hp.isActive()) {
                if ("default".equals(hp.getLocation())) {
                    mAutoPack.setDefaultLatitude(hp.getDefaultLatitude());
                    mAutoPack.setDefaultLongitude(hp.getDefaultLongitude());
                }
                String tmpfn = FILENAME_PTN + fidx;

                File file = new File(saveMgr.getFile(tmpfn, ".jpg"));
                // Removes an image left from an earlier session; delete returns false when there
                // is no file, and that result is ignored.
                file.delete();

                mPanoHotspots.add(hp);
                fidx++;
            }
        }

        // Ascending by order through subtraction, e.g. orders 3, 1, 2 become 1, 2, 3.
        Collections.sort(mPanoHotspots, (h1, h2) -> h1.getOrder() - h2.getOrder());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the stream from drawing and drops the network callback; unregistering a callback
        // that is not registered throws, so the exception is logged and ignored.
        mMv.stopPlay();
        try {
            mConnectionManager.unregisterNetworkCallback(mNetworkCallback);
        } catch (Exception e) {
            Log.e("unregister", e.getMessage() + "::");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runtime permission checks exist only from API 23, and only this branch reaches checkGPS
        // from onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean enabled = checkSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;

            // This second result is the one that decides: a missing coarse-location or
            // Wi-Fi-change permission requests both location permissions, and the answer arrives
            // in onRequestPermissionsResult.
            enabled = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;

            if (!enabled) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, REQUEST_ACCESS_COARSE_LOCATION);
            } else {
                checkGPS();
            }
        }

        // Restarts the MJPEG view; an existing live-view task is cancelled and replaced so the
        // stream reopens after a pause, while a null handle leaves the start to
        // invalidateConnectionStatus.
        mMv.play();
        if (livePreviewTask != null) {
            livePreviewTask.cancel(true);
            livePreviewTask = new ShowLiveViewTask();
            livePreviewTask.execute();
        }

        // Watches every Wi-Fi network; onPause unregisters this callback, so each resume registers
        // it once.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest networkRequest = builder.build();
        mConnectionManager.registerNetworkCallback(networkRequest, mNetworkCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) {
            // Both requested location permissions must be granted, so the result array has to hold
            // exactly two grants; a denial leaves through onBackPressed.
            boolean enabled = grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED;

            if (enabled) {
                checkGPS();
            } else {
                onBackPressed();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Location must be on before the Wi-Fi steps run. A disabled GPS provider leads to the
     * settings prompt, whose return resumes the activity and repeats this check; otherwise Wi-Fi
     * is switched on if needed and a camera scan starts.
     */
    private void checkGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gps) {
            enableLoc();
        } else {
            if (!mWifiManager.isWifiEnabled()) {
                Toast.makeText(getApplicationContext(), "Wi-Fi set enabled.", Toast.LENGTH_LONG).show();
                // From API 29 this call returns false for ordinary apps and leaves Wi-Fi
                // unchanged, so the toast can appear without Wi-Fi turning on.
                mWifiManager.setWifiEnabled(true);
            }
            tryConnectCamera();
        }
    }

    /**
     * Acts only when the user picked a network earlier. startScan is asynchronous, so
     * getScanResults gives the last completed scan. Saved configurations hold quoted SSIDs, so the
     * quotes are stripped before comparing, e.g. "\"abc\"" becomes abc.
     */
    private void tryReconnectCamera() {
        if (mSelectedWifiConfiguration != null) {
            showGeneralStatus("Connecting...");
            mWifiManager.startScan();
            List<ScanResult> scanList = mWifiManager.getScanResults();
            boolean exists = false;
            for (ScanResult scanResult : scanList) {
                if (mSelectedWifiConfiguration.SSID.replace("\"", "").equals(scanResult.SSID)) {
                    exists = true;
                    break;
                }
            }

            if (exists) {
                // The second argument disables the other saved networks, so the device joins this
                // one.
                mWifiManager.enableNetwork(mSelectedWifiConfiguration.networkId, true);
                mWifiManager.reconnect();
            } else {
                // not found.
                showCameraNotFoundDialog();
            }
        }
    }

    private void showCameraNotFoundDialog() {
        // Any earlier not-found dialog is dismissed first so they never stack; Try Again rescans,
        // Connect Manually opens Wi-Fi settings, and Ignore ends capture through done().
        DialogHelper.dismissDialog(mDlgCameraNotFound);

        mDlgCameraNotFound = DialogHelper.showAlertDialog(this, null,
                MSG_NOT_FOUND_CAMERA, "Try Again",
                "Connect Manually", "Ignore Panorama Photos",
                (dialog, which) -> tryConnectCamera(),
                (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                },
                (dialog, which) -> {
                    done();
                });
    }

    private void showCameraList(List<WifiConfiguration> avilableSavedThetas) {
        DialogHelper.dismissDialog(mDlgCameraList);

        // Items keep the list's order, so the position the dialog reports indexes the same
        // WifiConfiguration.
        String[] items = new String[avilableSavedThetas.size()];
        for (int i = 0; i < avilableSavedThetas.size(); i++) {
            items[i] = avilableSavedThetas.get(i).SSID;
        }

        ListDialog dlg = new ListDialog(this, items);
        dlg.setListener((dialog, data, position, value) -> {
            dialog.dismiss();

            showGeneralStatus("Connecting...");
            // Storing the choice lets the network callback retry this network if the device joins
            // another one.
            mSelectedWifiConfiguration = avilableSavedThetas.get(position);
            mWifiManager.enableNetwork(mSelectedWifiConfiguration.networkId, true);
            mWifiManager.reconnect();
        });
        mDlgCameraList = dlg.show("Select Camera");
    }

    private void tryConnectCamera() {
        // The receiver is registered before startScan so the result broadcast is not missed, and
        // it unregisters itself on its first broadcast; if startScan throws, it stays registered
        // until a broadcast arrives or onDestroy.
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mWifiScanReceiver, filter);

        try {
            mWifiManager.startScan();
        } catch (Exception e) {
            Log.e("startScan", e.getMessage());
        }
    }

    /**
     * Both answers act after a one-second delay: YES opens location settings, and returning from
     * there runs onResume again; NO leaves through onBackPressed.
     */
    private void enableLoc() {
        DialogHelper.showAlertDialog(this, null,
                "The GPS function is not turned on at the device.\nDo you want to open the settings screen and turn on GPS?",
                "YES", "NO",
                (materialDialog, dialogAction) -> {
                    materialDialog.dismiss();
                    new Handler().postDelayed(() -> {
                        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(viewIntent);
                    }, 1000);
                },
                (materialDialog, dialogAction) -> {
                    materialDialog.dismiss();
                    new Handler().postDelayed(() -> onBackPressed(), 1000);
                });
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the tasks' background threads; the scan receiver may have
        // unregistered itself already, which makes unregisterReceiver throw
        // IllegalArgumentException, logged here.
        if (livePreviewTask != null) {
            livePreviewTask.cancel(true);
        }
        if (getCameraInfoTask != null) {
            getCameraInfoTask.cancel(true);
        }
        if (getOptionTask != null) {
            getOptionTask.cancel(true);
        }
        try {
            unregisterReceiver(mWifiScanReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("unregister", e.getMessage() + "::");
        }
        super.onDestroy();
    }

    /**
     * Opens the camera's MJPEG preview stream with retries, reporting status through
     * publishProgress.
     */
    private class ShowLiveViewTask extends AsyncTask<String, String, MJpegInputStream> {

        @Override
        protected MJpegInputStream doInBackground(String... args) {
            MJpegInputStream mjpegInputStream = null;

            // Up to 20 attempts 500 ms apart, so a camera that never answers is abandoned after
            // about 10 s plus the request time; the result is null when every attempt fails.
            for (int i = 0; i < 20; i++) {
                try {
                    publishProgress("Starting Live View");
                    InputStream is = new HttpConnector(mCameraIP).getLivePreview();
                    mjpegInputStream = new MJpegInputStream(is);
                    // Setting i to 20 ends the loop after the first stream opens.
                    i = 20;
                } catch (IOException e) {
                    // An IOException and a JSONException get the same treatment: wait 500 ms and
                    // try again.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (JSONException e) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return mjpegInputStream;
        }

        @Override
        protected void onProgressUpdate(String... status) {
            showGeneralStatus(status[0]);
        }

        @Override
        protected void onPostExecute(MJpegInputStream mJpegInputStream) {
            // Success hands the stream to the view and enables shooting. Failure clears the handle
            // so a new task can be made, then retries through invalidateConnectionStatus while on
            // camera Wi-Fi, or rescans otherwise.
            if (mJpegInputStream != null) {
                showGeneralStatus("Live View");

                mMv.setSource(mJpegInputStream);
                mBtnShoot.setEnabled(true);
            } else {
                showGeneralStatus("Failed to start live view");
                livePreviewTask = null;
                if (mConnectionWiFiEnabled) {
                    invalidateConnectionStatus();
                } else {
                    tryConnectCamera();
                }
            }
        }
    }

    /**
     * Posts to the UI thread so background tasks and the network callback can report status.
     */
    private void showGeneralStatus(final String status) {
        runOnUiThread(() -> tvGeneralStatus.setText(status));
    }

    /**
     * Takes one picture. The live source is detached first, takePicture reports progress through
     * CaptureListener, and the final result becomes status text; a result outside the four listed
     * leaves the status as it was.
     */
    private class ShootTask extends AsyncTask<Void, Void, HttpConnector.ShootResult> {

        @Override
        protected void onPreExecute() {
            showGeneralStatus("Take Picture");
        }

        @Override
        protected HttpConnector.ShootResult doInBackground(Void... arg0) {
            mMv.setSource(null);
            CaptureListener current = new CaptureListener();
            HttpConnector camera = new HttpConnector(mCameraIP);
            return camera.takePicture(current);
        }

        @Override
        protected void onPostExecute(HttpConnector.ShootResult result) {
            if (result == HttpConnector.ShootResult.FAIL_CAMERA_DISCONNECTED) {
                showGeneralStatus("FAIL: camera disconnected");
            } else if (result == HttpConnector.ShootResult.FAIL_STORE_FULL) {
                showGeneralStatus("FAIL: Store full");
            } else if (result == HttpConnector.ShootResult.FAIL_DEVICE_BUSY) {
                showGeneralStatus("FAIL: Device busy");
            } else if (result == HttpConnector.ShootResult.SUCCESS) {
                showGeneralStatus("Success");
            }
        }

        /**
         * Receives the capture events from HttpConnector; UI work goes through runOnUiThread
         * because these calls may come off the main thread.
         */
        private class CaptureListener implements HttpEventListener {
            private String latestCapturedFileId;

            /**
             * Becomes true only when the camera reports a new file, and gates the thumbnail fetch
             * on completion.
             */
            private boolean ImageAdd = false;

            @Override
            public void onCheckStatus(boolean newStatus) {
                if (newStatus) {
                    showGeneralStatus("Finished");
                } else {
                    showGeneralStatus("In Progress");
                }
            }

            @Override
            public void onObjectChanged(String latestFileId) {
                ImageAdd = true;
                this.latestCapturedFileId = latestFileId;
                showGeneralStatus("ImageAdd:FileId " + this.latestCapturedFileId);
            }

            @Override
            public void onCompleted() {
                showGeneralStatus("Capture Complete");
                if (ImageAdd) {
                    runOnUiThread(() -> {
                        mBtnShoot.setEnabled(true);
                        // The AsyncTask is created and started on the UI thread, with the id from
                        // the last onObjectChanged.
                        new GetThumbnailTask(this.latestCapturedFileId).execute();
                    });
                }
            }

            @Override
            public void onError(String error) {
                showGeneralStatus("Capture Error " + error);
                runOnUiThread(() -> mBtnShoot.setEnabled(true));
            }
        }
    }

    /**
     * Fetches the new capture's thumbnail, then opens PreviewPanoramaActivity2 with the file id,
     * camera host, zoom level, current index and full hotspot list; the preview's answer returns
     * to onActivityResult under REQUEST_SHOW_RES.
     */
    private class GetThumbnailTask extends AsyncTask<Void, String, Void> {

        private String fileId;

        public GetThumbnailTask(String fileId) {
            this.fileId = fileId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            publishProgress("Get Image Data");

            HttpConnector camera = new HttpConnector(mCameraIP);
            Bitmap bm = camera.getThumb(this.fileId);

            if (bm != null) {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, bao);

                byte[] buf = bao.toByteArray();
                HotspotPack curhs = mPanoHotspots.get(mPanoIndex);

                // A "default"-location hotspot uses the pack's interior silhouette value; every
                // other hotspot passes 0.
                int zlevel = "default".equals(curhs.getLocation()) ? mAutoPack.getCarKindPack().getInteriorSilhouette() : 0;

                PreviewPanoramaActivity2.Companion.start(CapturePanoramaActivity.this, this.fileId, mCameraIP, zlevel, mPanoIndex, mPanoHotspots, REQUEST_SHOW_RES);
            } else {
                // A null thumbnail only shows this status; the preview does not open.
                publishProgress("failed to get file data.");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            showGeneralStatus(values[0]);
        }
    }

    /**
     * A null state, or one without a state object, hides the battery and navigation. Otherwise
     * onHSChanged shows navigation again and the level becomes a truncated percent, e.g. 0.67
     * gives 67 and 0.999 gives 99.
     */
    private void updateCameraInfoUI(CameraInfo state) {
        if (state == null || state.state == null) {
            tvBatteryLevel.setVisibility(View.GONE);
            tvPrevious.setVisibility(View.GONE);
            tvNextSkip.setVisibility(View.GONE);
        } else {
            onHSChanged();
            tvBatteryLevel.setVisibility(View.VISIBLE);
            tvBatteryLevel.setText("BATTERY:" + ((int) (state.state.batteryLevel * 100)) + "%");
        }
    }

    private void invalidateConnectionStatus() {
        // Runs on the UI thread because the network callback calls it. When connected, only tasks
        // whose handle is null start, so repeated callbacks do not duplicate them. When
        // disconnected, every task is cancelled and its handle nulled so the next connection
        // starts fresh ones.
        runOnUiThread(() -> {
            if (!mConnectionWiFiEnabled) {
                updateCameraInfoUI(null);
                updateFunction(null);
            }

            if (mConnectionWiFiEnabled) {
                String ip = mCameraIP;
                if (livePreviewTask == null) {
                    livePreviewTask = new ShowLiveViewTask();
                    // The ip argument is passed, but doInBackground reads mCameraIP itself.
                    livePreviewTask.execute(ip);
                }

                if (getCameraInfoTask == null) {
                    getCameraInfoTask = new GetCameraInfoTask();
                    getCameraInfoTask.execute();
                }

                if (getOptionTask == null) {
                    getOptionTask = new GetOptionTask();
                    getOptionTask.execute();
                }
            } else {
                showGeneralStatus("Disconnected");

                if (livePreviewTask != null) {
                    livePreviewTask.cancel(true);
                    livePreviewTask = null;
                }

                if (getCameraInfoTask != null) {
                    getCameraInfoTask.cancel(true);
                    getCameraInfoTask = null;
                }

                if (getOptionTask != null) {
                    getOptionTask.cancel(true);
                    getOptionTask = null;
                }

                mMv.stopPlay();
            }
        });
    }

    /**
     * onAvailable and onLost share one check that reads the device's current SSID rather than
     * anything about the given network; a null SSID ignores the event.
     */
    ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            connetion(network);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            connetion(network);
        }

        private void connetion(Network network) {
            String ssid = Util.Companion.getCurrentSsid(CapturePanoramaActivity.this);
            if (ssid == null) return;

            if (Util.Companion.isThetaConnection(ssid)) {
                // Binds the process to this network so connections opened through HttpConnector
                // travel over the camera's Wi-Fi.
                ConnectivityManager.setProcessDefaultNetwork(network);
                mConnectionWiFiEnabled = true;
                invalidateConnectionStatus();
                showGeneralStatus("Connecting...");
            } else {
                // Any other SSID counts as disconnected: tasks stop, and a previously picked
                // camera network is tried again.
                mConnectionWiFiEnabled = false;
                invalidateConnectionStatus();

                showGeneralStatus("Waiting...");
                if (mSelectedWifiConfiguration != null) {
                    tryReconnectCamera();
                }
            }
        }
    };

    /**
     * One-shot handler for scan results; it unregisters at once and ignores results while already
     * on camera Wi-Fi. Every camera SSID found is saved or suggested first. From API 29 it
     * requests the first camera in scan order; below that it lists saved camera networks seen in
     * the scan, or shows the not-found dialog.
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context c, Intent intent) {
            unregisterReceiver(mWifiScanReceiver);
            if (mConnectionWiFiEnabled) {
                return;
            }

            List<ScanResult> scanList = mWifiManager.getScanResults();
            for (ScanResult scanResult : scanList) {
                String ssid = scanResult.SSID;
                if (Util.Companion.isThetaConnection(ssid)) {
                    savedNewNetwork(scanResult);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                for (ScanResult scanResult : scanList) {
                    String ssid = scanResult.SSID;
                    if (Util.Companion.isThetaConnection(ssid)) {
                        connectToWifi(scanResult);
                        return;
                    }
                }
            } else {
                List<WifiConfiguration> avilableSavedThetas = getAvilableSavedThetaNetwork(scanList);

                if (avilableSavedThetas.isEmpty()) {
                    // no camera
                    showCameraNotFoundDialog();
                } else {
                    // found
                    showCameraList(avilableSavedThetas);
                }
            }
        }

        // Keeps saved configurations whose unquoted SSID appears in the scan and that pass the
        // camera check; a configuration with a null SSID never matches the scan.
        private List<WifiConfiguration> getAvilableSavedThetaNetwork(List<ScanResult> scanList) {
            List<WifiConfiguration> found = new ArrayList<>();
            List<WifiConfiguration> registedNetworks = mWifiManager.getConfiguredNetworks();
            for (WifiConfiguration network : registedNetworks) {
                boolean exists = false;
                for (ScanResult scanResult : scanList) {
                    if (network.SSID != null && network.SSID.replace("\"", "").equals(scanResult.SSID)) {
                        exists = true;
                        break;
                    }
                }
                if (Util.Companion.isThetaConnection(network.SSID) && exists) {
                    found.add(network);
                }
            }

            return found;
        }

        private void savedNewNetwork(ScanResult scanResult) {
            String ssid = scanResult.SSID;
            // The camera's Wi-Fi password is made of the digits in its SSID.
            String pass = scanResult.SSID.replaceAll("[^0-9]", "");

            // Below API 29 the network is added as a configuration with quoted SSID and key;
            // addNetwork returns -1 on failure, and only a valid id gets saved. From API 29 it
            // becomes a network suggestion with a WPA2 passphrase.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    WifiConfiguration wc = new WifiConfiguration();
                    wc.SSID = String.format("\"%s\"", ssid);
                    wc.preSharedKey = String.format("\"%s\"", pass);

                    int networkId = mWifiManager.addNetwork(wc);

                    if (networkId != -1) {
                        mWifiManager.saveConfiguration();
                    }
                } catch (Exception e) {
                    Log.e("save_network", e.getMessage() + "::");
                }
            } else {
                WifiNetworkSuggestion suggestion =
                        new WifiNetworkSuggestion.Builder().setSsid(ssid).setWpa2Passphrase(pass).build();

                List<WifiNetworkSuggestion> suggestionsList = new ArrayList<>();
                suggestionsList.add(suggestion);
                mWifiManager.addNetworkSuggestions(suggestionsList);
            }
        }

        // Builds a network request for exactly this SSID with the digit passphrase; on API 29 and
        // up the system asks the user to approve the connection.
        @RequiresApi(api = Build.VERSION_CODES.Q)
        private void connectToWifi(ScanResult scanResult) {
            String ssid = scanResult.SSID;
            String pass = scanResult.SSID.replaceAll("[^0-9]", "");

            WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(pass)
                    .build();

            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();
            // Uses the same callback that onResume registers, so a granted request goes through
            // the same SSID check in connetion(). It is unregistered first because a callback
            // cannot be registered twice; onPause releases it and onResume registers it again.
            try {
                mConnectionManager.unregisterNetworkCallback(mNetworkCallback);
            } catch (Exception e) {
                Log.e("unregister", e.getMessage() + "::");
            }
            mConnectionManager.requestNetwork(request, mNetworkCallback);
        }
    };

    /**
     * All five labels are hidden first, so a null state leaves them hidden. Filter and white
     * balance always show, exposure program only when the filter is Off, and ISO and EV follow the
     * program: Manual shows ISO, Normal and Shutter show EV, ISO shows both, Aperture shows
     * neither.
     */
    private void updateFunction(OptionInfo state) {
        tvFilter.setVisibility(View.GONE);
        tvIso.setVisibility(View.GONE);
        tvEP.setVisibility(View.GONE);
        tvWB.setVisibility(View.GONE);
        tvEV.setVisibility(View.GONE);

        if (state != null) {
            tvFilter.setText("FILTER: " + state.filter.title);
            tvWB.setText("WB: " + state.whiteBalance.title);
            tvEP.setText("EP: " + state.exposureProgram.title);
            tvIso.setText("ISO: " + state.iso);
            tvEV.setText("EV: " + state.exposureCompensation);

            tvFilter.setVisibility(View.VISIBLE);
            tvWB.setVisibility(View.VISIBLE);

            if (state.filter == OptionInfo.Filter.Off) {
                tvEP.setVisibility(View.VISIBLE);
            } else {
                tvEP.setVisibility(View.GONE);
            }

            if (state.exposureProgram == OptionInfo.ExposureProgram.Manual) {
                tvIso.setVisibility(View.VISIBLE);
            } else if (state.exposureProgram == OptionInfo.ExposureProgram.Normal) {
                tvEV.setVisibility(View.VISIBLE);
            } else if (state.exposureProgram == OptionInfo.ExposureProgram.Aperture) {
                // aperture priority shows neither ISO nor EV
            } else if (state.exposureProgram == OptionInfo.ExposureProgram.Shutter) {
                tvEV.setVisibility(View.VISIBLE);
            } else if (state.exposureProgram == OptionInfo.ExposureProgram.ISO) {
                tvIso.setVisibility(View.VISIBLE);
                tvEV.setVisibility(View.VISIBLE);
            }

            // Rebinds the label click handlers to this state, so later dialogs offer its supported
            // values.
            setEvent(state);
        }
    }

    /**
     * Reads the camera options, and onPostExecute applies them on the UI thread. The handle stays
     * non-null after completion, so invalidateConnectionStatus does not repeat the read until a
     * disconnect clears it.
     */
    private class GetOptionTask extends AsyncTask<Void, String, OptionInfo> {

        @Override
        protected OptionInfo doInBackground(Void... args) {
            HttpConnector camera = new HttpConnector(mCameraIP);
            return camera.getOptionsInfo();
        }

        @Override
        protected void onPostExecute(OptionInfo state) {
            updateFunction(state);
        }
    }

    /**
     * Sends a single option to the camera, then starts a fresh GetOptionTask so the labels show
     * the camera's value after the change.
     */
    private class SetOptionTask extends AsyncTask<Void, String, Void> {

        private String key;
        private Object value;

        public SetOptionTask(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        protected Void doInBackground(Void... args) {
            HttpConnector camera = new HttpConnector(mCameraIP);

            camera.setOption(key, value);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            getOptionTask = new GetOptionTask();
            getOptionTask.execute();

        }
    }

    /**
     * Reads the camera state once; onPostExecute shows the battery level and restores navigation.
     */
    private class GetCameraInfoTask extends AsyncTask<Void, String, CameraInfo> {

        @Override
        protected CameraInfo doInBackground(Void... args) {
            HttpConnector camera = new HttpConnector(mCameraIP);
            return camera.getStateInfo();
        }

        @Override
        protected void onPostExecute(CameraInfo state) {
            updateCameraInfoUI(state);
        }
    }

    /**
     * Each label opens a list of the values supported in this state and sends the choice through
     * SetOptionTask. Filter, exposure program and white balance map the chosen title back to a key
     * or id with getByTitle, while ISO and EV send the chosen text unchanged.
     */
    private void setEvent(OptionInfo state) {
        tvFilter.setOnClickListener(v -> {
            ArrayList<String> list = new ArrayList<>();
            for (OptionInfo.Filter filter : state.filterSupport) {
                list.add(filter.title);
            }

            ListDialog dlg = new ListDialog(this, list);
            dlg.setListener((dialog, data, position, value) -> {
                new SetOptionTask("_filter", OptionInfo.Filter.getByTitle(value).key).execute();
            });
            dlg.show("Filter");
        });

        tvIso.setOnClickListener(v -> {
            ArrayList<String> list = new ArrayList<>();
            for (int filter : state.isoSupport) {
                list.add(String.valueOf(filter));
            }

            ListDialog dlg = new ListDialog(this, list);
            dlg.setListener((dialog, data, position, value) -> {
                new SetOptionTask("iso", value).execute();
            });
            dlg.show("ISO");
        });

        tvEV.setOnClickListener(v -> {
            ArrayList<String> list = new ArrayList<>();
            for (float filter : state.exposureCompensationSupport) {
                list.add(String.valueOf(filter));
            }

            ListDialog dlg = new ListDialog(this, list);
            dlg.setListener((dialog, data, position, value) -> {
                new SetOptionTask("exposureCompensation", value).execute();
            });
            dlg.show("Exposure Value");
        });

        tvEP.setOnClickListener(v -> {
            ArrayList<String> list = new ArrayList<>();
            for (OptionInfo.ExposureProgram filter : state.exposureProgramSupport) {
                list.add(filter.title);
            }

            ListDialog dlg = new ListDialog(this, list);
            dlg.setListener((dialog, data, position, value) -> {
                new SetOptionTask("exposureProgram", OptionInfo.ExposureProgram.getByTitle(value).id).execute();
            });
            dlg.show("Exposure");
        });

        tvWB.setOnClickListener(v -> {
            ArrayList<String> list = new ArrayList<>();
            for (OptionInfo.WhiteBalance filter : state.whiteBalanceSupport) {
                list.add(filter.title);
            }

            ListDialog dlg = new ListDialog(this, list);
            dlg.setListener((dialog, data, position, value) -> {
                new SetOptionTask("whiteBalance", OptionInfo.WhiteBalance.getByTitle(value).key).execute();
            });
            dlg.show("White Balance");
        });
    }

    private void onHSChanged() {
        // Reaching or passing the end of the list finishes capture; for example, pressing
        // SKIP/DONE on the last of 5 hotspots moves the index to 5 and calls done().
        if (mPanoIndex >= mPanoHotspots.size()) {
            done();
        } else {
            HotspotPack hp = mPanoHotspots.get(mPanoIndex);
            tvHSTitle.setText(hp.getTextContent());
            // The hint counts from 1, so index 1 of 5 hotspots reads "Panoramas (2/5)".
            tvHSHint.setText("Panoramas (" + (mPanoIndex + 1) + "/" + mPanoHotspots.size() + ")");
            // INVISIBLE rather than GONE keeps the layout in place at the first hotspot.
            tvPrevious.setVisibility(mPanoIndex > 0 ? View.VISIBLE : View.INVISIBLE);
            tvNextSkip.setVisibility(View.VISIBLE);

            tvNextSkip.setText(mPanoIndex == (mPanoHotspots.size() - 1) ? "SKIP/DONE" : "SKIP/NEXT");

            // The filename is the temporary name stored by onActivityResult, e.g. tmp_hs_pn_1, or
            // empty after a retake; an existing file reopens the preview with an empty file id.
            File file = new File(saveMgr.getFile(hp.getFilename(), ".jpg"));
            if (file.exists()) {
                int zlevel = "default".equals(hp.getLocation()) ? mAutoPack.getCarKindPack().getInteriorSilhouette() : 0;
                PreviewPanoramaActivity2.Companion.start(this, "", mCameraIP, zlevel, mPanoIndex, mPanoHotspots, REQUEST_SHOW_RES);
            }
        }
    }

    /**
     * Matches each captured hotspot to the pack's panorama with the same id and copies its
     * filename and coordinates, then opens the interior-photo step and finishes.
     */
    private void done() {
        for (HotspotPack hs : mPanoHotspots) {
            for (HotspotPack ohs : mAutoPack.getCarKindPack().getPanoramas()) {
                if (ohs.getId().equals(hs.getId())) {
                    ohs.setFilename(hs.getFilename());
                    ohs.setDefaultLatitude(hs.getDefaultLatitude());
                    ohs.setDefaultLongitude(hs.getDefaultLongitude());
                }
            }
        }

        WorkFlowManagerActivity.Companion.start(CapturePanoramaActivity.this, WorkFlowState.InteriorPhoto, mAutoPack);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SHOW_RES) {
            // "retake" deletes the image for the current index and resets the hotspot while
            // staying on it; "previous" and "next" store the returned coordinates, defaulting to
            // 0, and the temporary name, then move one step and redraw. Other actions change
            // nothing.
            String action = data.getStringExtra("action");
            String tmpfn = FILENAME_PTN + mPanoIndex;

            float lat = data.getFloatExtra("lat", 0f);
            float lon = data.getFloatExtra("lon", 0f);

            if ("retake".equals(action)) {
                File file = new File(saveMgr.getFile(tmpfn, ".jpg"));
                file.delete();

                HotspotPack hp = mPanoHotspots.get(mPanoIndex);
                hp.setDefaultLatitude(0f);
                hp.setDefaultLongitude(0f);
                hp.setFilename("");
            } else if ("previous".equals(action)) {
                HotspotPack hp = mPanoHotspots.get(mPanoIndex);
                hp.setDefaultLatitude(lat);
                hp.setDefaultLongitude(lon);
                hp.setFilename(tmpfn);

                mPanoIndex--;
                onHSChanged();
            } else if ("next".equals(action)) {
                HotspotPack hp = mPanoHotspots.get(mPanoIndex);
                hp.setDefaultLatitude(lat);
                hp.setDefaultLongitude(lon);
                hp.setFilename(tmpfn);

                mPanoIndex++;
                onHSChanged();
            }
        }
    }

    /**
     * Returns to the panorama step with the pack as it stands, without the copy-back that done()
     * performs.
     */
    @Override
    public void onBackPressed() {
        WorkFlowManagerActivity.Companion.start(CapturePanoramaActivity.this, WorkFlowState.PanoramaPhoto, mAutoPack);
        super.onBackPressed();
    }
}
