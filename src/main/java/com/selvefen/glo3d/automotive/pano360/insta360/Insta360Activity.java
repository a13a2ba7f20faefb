/*
 * Guides the user through shooting one interior panorama per active hotspot with a 360 camera
 * through the camera SDK, then hands the results back to the automotive workflow. onCreate builds
 * the layout and the sorted hotspot list, then checks permissions. Readiness, WiFi and
 * settings-screen callbacks all lead to opening the camera; a connected status switches camera
 * mode and starts the preview stream. A shutter click starts a capture, the finished files are
 * downloaded, and a preview screen returns an action that stores the result on the current hotspot
 * and moves mPanoIndex. Moving past the last hotspot syncs file names and view angles into the
 * pack and starts the next workflow step.
 */
package com.selvefen.glo3d.automotive.pano360.insta360;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arashivision.insta360.basecamera.camera.CameraType;
import com.arashivision.sdkcamera.camera.InstaCameraManager;
import com.arashivision.sdkcamera.camera.callback.ICameraOperateCallback;
import com.arashivision.sdkcamera.camera.callback.ICaptureStatusListener;
import com.arashivision.sdkcamera.camera.callback.IPreviewStatusListener;
import com.arashivision.sdkcamera.camera.resolution.PreviewStreamResolution;
import com.arashivision.sdkmedia.player.capture.InstaCapturePlayerView;
import com.arashivision.sdkmedia.player.listener.PlayerViewListener;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.pano360.BaseNetworkActivity;
import com.selvefen.glo3d.automotive.pano360.Camera360Type;
import com.selvefen.glo3d.automotive.pano360.theta360.PreviewTheta360Activity;
import com.selvefen.glo3d.automotive.workflow.WorkFlowState;
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dialog.ListDialog;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.view.CircularProgressBar;
import com.selvefen.glo3d.view.MorphingButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Capture, download and result handling all read mPanoIndex and mCaptureMode, so these fields must
 * stay consistent while a capture or preview is in flight.
 */
public class Insta360Activity extends ObserveCameraActivity {
    /**
     * Parsed from the JSON extra written by start(), so this is a new object, not the caller's
     * instance.
     */
    private AutomotivePack mAutoPack;
    // 6 = normal capture, 8 = HDR capture
    private int mCaptureMode = 6;
    /**
     * Position in mPanoHotspots after sorting; next and skip raise it, previous lowers it, and
     * reaching the list size ends the screen through done().
     */
    private int mPanoIndex = 0;

    private InstaCapturePlayerView mCapturePlayerView;
    private MorphingButton mBtnShoot;
    private TextView tvHSTitle, tvHSHint, tvPrevious, tvNextSkip, tvGeneralStatus, tvBatteryLevel, tvCM, tvEP, tvEV, tvISO, tvSM, tvSS, tvWB;
    private View mContainerTools;
    /**
     * Kept in fields so updateUI can dismiss both once the camera reports a connection.
     */
    private MaterialDialog mWifiUnavailableDlg, mCameraConnectErrorDlg;

    /**
     * Request codes dispatched in onActivityResult: preview result, gallery pick, and return from
     * WiFi settings.
     */
    private final static int REQUEST_SHOW_RES = 100;
    private final static int REQUEST_PICK_PANORAMA = 101;
    private final static int REQUEST_CONNECT = 102;
    /**
     * Temp file names are this prefix plus the hotspot index, e.g. the third hotspot uses
     * "tmp_hs_pn_2" with ".jpg" added by SaveManager.
     */
    public final static String FILENAME_PTN = "tmp_hs_pn_";

    private SaveManager saveMgr;
    /**
     * Holds the same HotspotPack instances as the pack's panorama list, restricted to active ones
     * and sorted by order.
     */
    private ArrayList<HotspotPack> mPanoHotspots = new ArrayList<>();



    /**
     * Opens the screen only when the subscription helper allows another interior panorama;
     * otherwise nothing is started.
     */
    public static void start(AppCompatActivity activity, AutomotivePack pack) {
        if(new SubscriptionWarningHlp(activity).isValidToAddInteriorPanorama(true)) {
            Intent intent = new Intent(activity, Insta360Activity.class);
            intent.putExtra("automotive_pack", JsonUtil.Companion.toJson(pack));
            activity.startActivity(intent);
        }
    }

    @Override
    public void onWiFiAvailable() {
        // Each time WiFi becomes available the camera is closed and reopened from scratch.
        tryConnectToCamera();
    }

    @Override
    public void onWiFiUnavailable() {
        // Retry runs the auto-connect check again; the dialog is stored so a later successful
        // connection can close it.
        mWifiUnavailableDlg = DialogHelper.showAlertDialog(this, "Error",
            "Please make sure your Insta360 camera is turned on.\nIf the problem still persist, wait 2 minuets and try again.", "Retry", "Cancel",
            (dialog, which) -> checkToAutoConnect(Camera360Type.Insta360));
    }


    @Override
    public void onCameraStatusChanged(boolean enabled) {
        updateUI();

        // The mode switch is posted one second later on the current thread's looper;
        // switchToPanoramaLens then starts the preview stream.
        if (enabled)
            new Handler().postDelayed(() -> switchToPanoramaLens(), 1000);

        // Applied after updateUI so the reported flag decides the shutter state for this event.
        mBtnShoot.setEnabled(enabled);
    }

    @Override
    public void onCameraConnectError(int cameraErrorCode) {
        dismissLoading();
        updateUI();

        // Leads to the network settings screen; coming back with RESULT_OK under REQUEST_CONNECT
        // retries the connection.
        mCameraConnectErrorDlg = DialogHelper.showAlertDialog(this, null,
            "Please scan and connect to your camera WiFi.", "Start Scanning", "Cancel",
                (dialog, which) -> BaseNetworkActivity.Companion.startNetworkSettings(this, Camera360Type.Insta360, REQUEST_CONNECT));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and fields must exist before the permission check, because its outcome leads
        // to callbacks that touch the views.
        prepareToRun();
        checkPermissions();
    }

    private void prepareToRun() {
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_insta360);

        saveMgr = new SaveManager(this);
        mAutoPack = JsonUtil.Companion.getPack(getIntent().getStringExtra("automotive_pack"), AutomotivePack.class);

        // Hotspots are built before setupUI because setupUI ends with onHSChanged, which reads
        // mPanoHotspots.
        initHotspots();
        setupUI();

        // Binds the player view to this activity's lifecycle.
        mCapturePlayerView.setLifecycle(getLifecycle());
    }


    @Override
    public void onEverythingReady() {
        checkToAutoConnect(Camera360Type.Insta360);
    }

    @Override
    public void onPermissionDenied() {
        // A denied permission still leads to a connection attempt.
        tryConnectToCamera();
    }

    /**
     * Rebuilds mPanoHotspots from the pack's panoramas, clearing stale temp images for each active
     * slot.
     */
    private void initHotspots() {
        mPanoHotspots = new ArrayList<>();

        // Counts only active panoramas, so with three active ones tmp_hs_pn_0 to tmp_hs_pn_2 are
        // deleted, covering every index mPanoIndex can take.
        int count = 0;
        for (HotspotPack pn : mAutoPack.getCarKindPack().getPanoramas()) {
            // Every panorama, active or not, is marked as a sphere with the "360" icon.
            pn.setContentType("sphere");
            pn.setIcon("360");

            if (pn.isActive()) {
                // The active "default" panorama seeds the pack's default view angle.
                if ("default".equals(pn.getLocation())) {
                    mAutoPack.setDefaultLatitude(pn.getDefaultLatitude());
                    mAutoPack.setDefaultLongitude(pn.getDefaultLongitude());
                }

                new File(saveMgr.getFile(FILENAME_PTN + count, ".jpg")).delete();

                mPanoHotspots.add(pn);
                count++;
            }
        }
        // Ascending by order: orders 3, 1, 2 become 1, 2, 3, which sets the shooting sequence.
        Collections.sort(mPanoHotspots, (HotspotPack o1, HotspotPack o2) -> o1.getOrder() - o2.getOrder());
    }


    private void setupUI() {
        mContainerTools = findViewById(R.id.container_tools);
        mCapturePlayerView = (InstaCapturePlayerView) findViewById(R.id.player_capture);
        mBtnShoot = (MorphingButton) findViewById(R.id.mbtn_capture);
        mBtnShoot.reform(this, false);

        CircularProgressBar cpbCapture = (CircularProgressBar) findViewById(R.id.cprg_capture);
        cpbCapture.setStrokeWidth(8);
        cpbCapture.setRoundedCorner(false);
        cpbCapture.setBackProgressColor(Color.WHITE);
        // Stays disabled until the camera reports an enabled status.
        mBtnShoot.setEnabled(false);

        mBtnShoot.setOnClickListener((view) -> {
            // Loading is shown and the button disabled until the capture listener reports finish
            // or stopping.
            showLoading();

            mBtnShoot.setEnabled(false);

            // The capture listener is set on every click, just before the capture starts.
            InstaCameraManager.getInstance().setCaptureStatusListener(mICaptureStatusListener);

            // Four paths: HDR panorama capture, plain HDR, normal panorama capture, and normal
            // capture; panorama capture depends on supportInstaPanoCapture.
            if(isHDR()) {
                if (supportInstaPanoCapture()) {
                    InstaCameraManager.getInstance().setAEBCaptureNum(15, 3);
                    InstaCameraManager.getInstance().setExposureEV(15, 2.0f);
                    InstaCameraManager.getInstance().startHDRPanoCapture(1, false);
                } else {
                    // isNanoS is also true when the camera type is empty, so the bracket and EV
                    // settings are skipped in that case too.
                    if(!isNanoS()) {
                        InstaCameraManager.getInstance().setAEBCaptureNum(8, 3);
                        InstaCameraManager.getInstance().setExposureEV(8, 2.0f);
                    }

                    InstaCameraManager.getInstance().startHDRCapture(false);
                }
            } else {
                if (supportInstaPanoCapture()) {
                    InstaCameraManager.getInstance().startNormalPanoCapture(1, false);
                } else {
                    // Only reached when not HDR, so mCaptureMode is 6 here.
                    InstaCameraManager.getInstance().setRawToCamera(mCaptureMode, false);
                    InstaCameraManager.getInstance().startNormalCapture(false);
                }
            }
        });

        tvHSTitle = findViewById(R.id.tv_hs_title);
        tvHSHint = findViewById(R.id.tv_hs_hint);
        tvPrevious = findViewById(R.id.btn_previous);
        tvNextSkip = findViewById(R.id.btn_skip_next);
        tvGeneralStatus = findViewById(R.id.tv_general_status);
        tvBatteryLevel = findViewById(R.id.tv_battery_level);
        tvCM = findViewById(R.id.tv_capture_mode);
        tvEP = findViewById(R.id.tv_exposure_program);
        tvEV = findViewById(R.id.tv_ev);
        tvISO = findViewById(R.id.tv_iso);
        tvSM = findViewById(R.id.tv_sm);
        tvSS = findViewById(R.id.tv_ss);
        tvWB = findViewById(R.id.tv_white_balance);

        // Reruns the permission check, the same step onCreate starts with.
        findViewById(R.id.tv_reconnect).setOnClickListener(v-> checkPermissions());
        findViewById(R.id.tv_wifi_setting).setOnClickListener(v-> BaseNetworkActivity.Companion.startNetworkSettings(this, Camera360Type.Insta360, REQUEST_CONNECT));
        

        // Previous is made invisible at index 0 by onHSChanged, so it takes no clicks there.
        tvPrevious.setOnClickListener(v-> {
            mPanoIndex--;
            onHSChanged();
        });

        // Next on the last hotspot raises the index to the list size, which makes onHSChanged call
        // done().
        tvNextSkip.setOnClickListener(v-> {
            mPanoIndex++;
            onHSChanged();
        });

        findViewById(R.id.btn_wifi_settings).setOnClickListener(v-> BaseNetworkActivity.Companion.startNetworkSettings(this, Camera360Type.Insta360, REQUEST_CONNECT));
        findViewById(R.id.btn_reconnect).setOnClickListener(v -> checkPermissions());
        findViewById(R.id.btn_import).setOnClickListener(v -> importPanorama());
        findViewById(R.id.btn_skip).setOnClickListener(v -> done());

        // First render at index 0; with no active panoramas this goes straight to done().
        onHSChanged();
    }

    private void tryConnectToCamera() {
        // Runs on the UI thread so WiFi and result callbacks can call it; the preview stream and
        // camera are closed first so every attempt starts from a closed camera.
        runOnUiThread(()->{
            showLoading();

            InstaCameraManager.getInstance().closePreviewStream();
            InstaCameraManager.getInstance().closeCamera();
            InstaCameraManager.getInstance().openCamera(2);

            tvGeneralStatus.setText("Connecting...");
        });
    }

    private void switchToPanoramaLens() {
        InstaCameraManager.getInstance().setFunctionModeToCamera(6);
        // Every outcome, success or failure, still starts the preview stream.
        InstaCameraManager.getInstance().switchCameraMode(3, 3, new ICameraOperateCallback() {
            @Override
            public void onSuccessful() {
                startPreview();
            }

            @Override
            public void onFailed() {
                startPreview();
            }

            @Override
            public void onCameraConnectError() {
                startPreview();
            }

            private void startPreview() {
                InstaCameraManager.getInstance().setPreviewStatusChangedListener(mIPreviewStatusListener);
                // The preview listener is registered before the stream starts, so onOpened is not
                // missed.
                InstaCameraManager.getInstance().startPreviewStream(PreviewStreamResolution.STREAM_1440_720_30FPS, 0);
            }
        });
    }

    /**
     * Refreshes connection state and, when connected, reads the current mode's exposure settings,
     * writes them back, shows them, and reattaches the setting pickers.
     */
    private void updateUI() {
        if (mBtnShoot == null)
            return;

        // Any connected type other than -1 counts as connected.
        boolean enabled = InstaCameraManager.getInstance().getCameraConnectedType() != -1;

        mBtnShoot.setEnabled(enabled);
        // The reconnect and WiFi tools are shown only while disconnected.
        mContainerTools.setVisibility(enabled ? View.GONE : View.VISIBLE);
        tvGeneralStatus.setText(enabled ? "Connected" : "Disconnected");

        if(!enabled)
            return;

        DialogHelper.dismissDialog(mWifiUnavailableDlg);
        DialogHelper.dismissDialog(mCameraConnectErrorDlg);

        int bettery = InstaCameraManager.getInstance().getCameraCurrentBatteryLevel();
        int ep = InstaCameraManager.getInstance().getExposureMode(mCaptureMode);
        float ev = InstaCameraManager.getInstance().getExposureEV(mCaptureMode);
        int iso = InstaCameraManager.getInstance().getISO(mCaptureMode);
        int sm = InstaCameraManager.getInstance().getShutterMode(mCaptureMode);
        double ss = InstaCameraManager.getInstance().getShutterSpeed(mCaptureMode);
        int wb = InstaCameraManager.getInstance().getWhiteBalance(mCaptureMode);

        // The values just read are written back for the current mode, 4 ms apart; an exception is
        // only logged, and the labels below still show the values read.
        try {
            InstaCameraManager.getInstance().setExposureMode(mCaptureMode, ep);
            Thread.sleep(4);
            InstaCameraManager.getInstance().setExposureEV(mCaptureMode, ev);
            Thread.sleep(4);
            InstaCameraManager.getInstance().setISO(mCaptureMode, iso);
            Thread.sleep(4);
            InstaCameraManager.getInstance().setShutterMode(mCaptureMode, sm);
            Thread.sleep(4);
            InstaCameraManager.getInstance().setShutterSpeed(mCaptureMode, ss);
            Thread.sleep(4);
            InstaCameraManager.getInstance().setWhiteBalance(mCaptureMode, wb);
        } catch (Exception e) {
            Log.e("insta360", e.getMessage() + ":::");
        }

        tvCM.setText("Capture: " + Insta360Info.INSTANCE.getCaptureMode(mCaptureMode));
        tvEP.setText("EP: " + Insta360Info.INSTANCE.getEP(ep));
        tvEV.setText("EV: " + ev);
        tvISO.setText("ISO: " + iso);
        tvSM.setText("Shutter: " + Insta360Info.INSTANCE.getSM(sm));
        tvSS.setText("Shutter Speed: " + Insta360Info.INSTANCE.getSS(ss));
        tvWB.setText("WB: " + Insta360Info.INSTANCE.getWB(wb));
        tvBatteryLevel.setText("BATTERY: " + bettery + "%");



        // ISO and shutter labels are shown or hidden by the exposure program.
        tvISO.setVisibility(Insta360Info.INSTANCE.getISOStat(ep));
        tvSM.setVisibility(Insta360Info.INSTANCE.getShutterStat(ep));
        tvSS.setVisibility(Insta360Info.INSTANCE.getShutterStat(ep));

        // These listeners are replaced on every updateUI call; choosing the first capture type
        // gives mode 6, and any other choice gives 8.
        tvCM.setOnClickListener(v-> {
            ListDialog dialog = new ListDialog((Context) this, Insta360Info.INSTANCE.getCAPTURE_MODES());
            dialog.setListener((d, root, idx, item) -> {
                mCaptureMode = idx == 0 ? 6 : 8;
                updateUI();
            });
            dialog.show("Capture Type");
        });

        tvEP.setOnClickListener(v-> {
            ListDialog dialog = new ListDialog((Context) this, Insta360Info.INSTANCE.getEP());
            dialog.setListener((d, root, idx, item) -> {
                // The list position itself is sent as the exposure mode, so the order of the getEP
                // entries decides the value set.
                InstaCameraManager.getInstance().setExposureMode(mCaptureMode, idx);
                updateUI();
            });
            dialog.show("Exposure Mode");
        });

        tvEV.setOnClickListener(v-> {
            ArrayList<String> list = new ArrayList<>();

            // Steps by one tenth: -3.9 becomes (-39 + 1) / 10 = -3.8, continuing while below 4.0;
            // the chosen text is parsed back to a float.
            for (float f = -3.9f; f < 4.0f; f = (f * 10 + 1) / 10 ) {
                list.add(String.valueOf(f));
            }

            ListDialog dialog = new ListDialog((Context) this, list);
            dialog.setListener((d, root, idx, item) -> {
                InstaCameraManager.getInstance().setExposureEV(mCaptureMode, Float.parseFloat(item));
                updateUI();
            });
            dialog.show("Exposure EV");
        });

        tvISO.setOnClickListener(v-> {
            ListDialog dialog = new ListDialog((Context) this, Insta360Info.INSTANCE.getISO());
            dialog.setListener((d, root, idx, item) -> {
                // The chosen entry is parsed as an int, so ISO entries must be numeric text.
                InstaCameraManager.getInstance().setISO(mCaptureMode, Integer.parseInt(item));
                updateUI();
            });
            dialog.show("ISO");
        });

        tvSM.setOnClickListener(v-> {
            ListDialog dialog = new ListDialog((Context) this, Insta360Info.INSTANCE.getSM());
            dialog.setListener((d, root, idx, item) -> {
                // As with exposure mode, the list position is the shutter mode value.
                InstaCameraManager.getInstance().setShutterMode(mCaptureMode, idx);
                updateUI();
            });
            dialog.show("Shutter Mode");
        });

        tvSS.setOnClickListener(v-> {
            // Maps each label to seconds, e.g. 250 gives "1/250" and 0.004; insertion order is
            // kept, and a repeated value collapses into one entry.
            LinkedHashMap<String, Double> list = new LinkedHashMap<>();

            for (final int val : Insta360Info.INSTANCE.getSS()) {
                list.put("1/" + val, 1.0 / val);
            }

            ListDialog dialog = new ListDialog(this, list.keySet().toArray(new String[0]));
            dialog.setListener((d, root, idx, item) -> {
                // The label chosen is looked up again to get the speed in seconds.
                InstaCameraManager.getInstance().setShutterSpeed(mCaptureMode, list.get(item));
                updateUI();
            });
            dialog.show("Shutter Speed");
        });

        tvWB.setOnClickListener(v-> {
            ListDialog dialog = new ListDialog((Context) this, Insta360Info.INSTANCE.getWB());
            dialog.setListener((d, root, idx, item) -> {
                // The list position is the white balance value.
                InstaCameraManager.getInstance().setWhiteBalance(mCaptureMode, idx);
                updateUI();
            });
            dialog.show("White Balance");
        });
    }

    /**
     * Shows the current hotspot or ends the screen, and reopens the preview when this hotspot
     * already has a saved image.
     */
    private void onHSChanged() {
        if(mPanoIndex >= mPanoHotspots.size()) {
            done();
        } else {
            HotspotPack ptInfo = mPanoHotspots.get(mPanoIndex);

            tvHSTitle.setText(ptInfo.getTextContent());
            tvHSHint.setText("Panoramas (" + (mPanoIndex + 1) + "/" + mPanoHotspots.size() + ")");
            tvPrevious.setVisibility(mPanoIndex > 0 ? View.VISIBLE : View.INVISIBLE);
            tvNextSkip.setVisibility(View.VISIBLE);
            // The last hotspot's button reads "SKIP/DONE" because pressing it reaches done().
            tvNextSkip.setText(mPanoIndex == mPanoHotspots.size() - 1 ? "SKIP/DONE" : "SKIP/NEXT");

            // The hotspot's filename is set by result handling and cleared to "" on retake, so a
            // cleared hotspot opens no preview.
            File file = new File(saveMgr.getFile(ptInfo.getFilename(), ".jpg"));
            if (file.exists()) {
                // Only the "default" location shows the interior silhouette overlay.
                String silhouette = "default".equals(ptInfo.getLocation()) ? mAutoPack.getCarKindPack().getInteriorSilhouette() : "";
                PreviewTheta360Activity.Companion.start(this, "", "", silhouette, mPanoIndex, mPanoHotspots, REQUEST_SHOW_RES);
            }
        }
    }

    /**
     * Writes each hotspot's file and view angle onto every pack panorama with the same id, starts
     * the next workflow step, and closes.
     */
    private void done() {
        // sync changes back to global pack
        for(HotspotPack hs : mPanoHotspots) {
            for(HotspotPack pano : mAutoPack.getCarKindPack().getPanoramas()) {
                if(pano.getId().equals(hs.getId())) {
                    pano.setFilename(hs.getFilename());
                    pano.setDefaultLatitude(hs.getDefaultLatitude());
                    pano.setDefaultLongitude(hs.getDefaultLongitude());
                }
            }
        }
        new WorkFlowUtils(this, mAutoPack.getVerticalType()).startNextStep(mAutoPack, WorkFlowState.PanoramaPhoto);
        // finish() follows the next step's start, so this screen leaves the back stack.
        finish();
    }

    private void importPanorama() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if ("Samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }

        startActivityForResult(intent, REQUEST_PICK_PANORAMA);
    }

    private void downloadFilesAndPlay(final String[] fileUrls) {
        dismissLoading();
        // No file URLs means nothing to download, so the user is told to check the capture mode.
        if(fileUrls == null || fileUrls.length == 0) {
            DialogHelper.showAlertDialog(this, "Error", "Please ensure that your capture mode is set on image and try again!", "Got it");
            return;
        }

        // The download runs with the current HDR flag and hotspot index; on success the preview
        // opens for that same index.
        new Insta360Download(this, isHDR(), mPanoIndex, fileUrls, new IInsta360Download() {
            @Override
            public void onPanoramaDownloadSuccess() {
                // Same silhouette rule as onHSChanged.
                String silhouette = "default".equals(mPanoHotspots.get(mPanoIndex).getLocation()) ?
                        mAutoPack.getCarKindPack().getInteriorSilhouette() : "";

                PreviewTheta360Activity.Companion.start(Insta360Activity.this,
                        "", "", silhouette, mPanoIndex,
                        mPanoHotspots, REQUEST_SHOW_RES);
            }

            @Override
            public void onPanoramaDownloadFail() {
                Toast.makeText(Insta360Activity.this, "Download failed!", Toast.LENGTH_SHORT).show();
            }
        }).startProcess();
    }


    private boolean isHDR() {
        return mCaptureMode == 8;
    }

    private boolean isNanoS() {
        String cameraType = InstaCameraManager.getInstance().getCameraType();
        // An empty camera type counts as NANOS.
        return (TextUtils.isEmpty(cameraType) || (CameraType.getForType(cameraType) == CameraType.NANOS));
    }

    private boolean isOneX2() {
        return CameraType.getForType(InstaCameraManager.getInstance().getCameraType()) == CameraType.ONEX2;
    }

    private boolean isOneX3() {
        return CameraType.getForType(InstaCameraManager.getInstance().getCameraType()) == CameraType.X3;
    }

    private boolean isOneX4() {
        return CameraType.getForType(InstaCameraManager.getInstance().getCameraType()) == CameraType.X4;
    }

    private boolean supportInstaPanoCapture() {
        // Only a ONE X2 in camera mode 3, the mode switchToPanoramaLens requests, uses the
        // panorama capture calls.
        return (isOneX2() && (InstaCameraManager.getInstance().getCurrentCameraMode() == 3));
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Preview results are handled whatever the result code, as long as data is present.
        if (requestCode == REQUEST_SHOW_RES && data != null) {
            String action = data.getStringExtra("action");
            // The image for the current hotspot is always stored as the prefix plus mPanoIndex.
            String filename = FILENAME_PTN + mPanoIndex;
            // The preview returns the chosen view angle; missing extras become 0.
            float lat = data.getFloatExtra("lat", 0f);
            float lng = data.getFloatExtra("lon", 0f);

            // Retake deletes the image and clears the hotspot but leaves the index, so the same
            // hotspot is shot again.
            if ("retake".equals(action)) {
                new File(saveMgr.getFile(filename, ".jpg")).delete();

                HotspotPack hsPt = mPanoHotspots.get(mPanoIndex);
                hsPt.setDefaultLatitude(0f);
                hsPt.setDefaultLongitude(0f);
                hsPt.setFilename("");

            } else if ("previous".equals(action)) {
                // Previous and next keep the angle and file name before moving, so done() can sync
                // them later.
                HotspotPack hsPt = mPanoHotspots.get(mPanoIndex);
                hsPt.setDefaultLatitude(lat);
                hsPt.setDefaultLongitude(lng);
                hsPt.setFilename(filename);

                mPanoIndex--;
                onHSChanged();

            } else if ("next".equals(action)) {
                HotspotPack hsPt = mPanoHotspots.get(mPanoIndex);
                hsPt.setDefaultLatitude(lat);
                hsPt.setDefaultLongitude(lng);
                hsPt.setFilename(filename);

                mPanoIndex++;
                onHSChanged();
            }

        } else if (resultCode == RESULT_OK && requestCode == REQUEST_PICK_PANORAMA) {
            String filename = FILENAME_PTN + mPanoIndex;

            // The picked image is copied over the current hotspot's temp file and its angle reset
            // to 0; onHSChanged then finds the file and opens the preview.
            Uri uri = data.getData();
            String dest = saveMgr.getFile(filename, ".jpg");

            saveMgr.copyFile(this, uri, dest);

            HotspotPack hsPt = mPanoHotspots.get(mPanoIndex);
            hsPt.setDefaultLatitude(0f);
            hsPt.setDefaultLongitude(0f);
            hsPt.setFilename(filename);

            onHSChanged();

        } else if(resultCode == RESULT_OK && requestCode == REQUEST_CONNECT) {
            // Returning from WiFi settings with RESULT_OK reconnects the camera.
            tryConnectToCamera();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Resources are released only when the activity is finishing. The listeners are cleared
        // first so preview and capture callbacks no longer touch destroyed views. The camera itself
        // is not closed here.
        if (isFinishing()) {
            InstaCameraManager.getInstance().setPreviewStatusChangedListener(null);
            InstaCameraManager.getInstance().setCaptureStatusListener(null);
            InstaCameraManager.getInstance().closePreviewStream();
            mCapturePlayerView.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the state after returning from settings, preview or a gallery pick.
        updateUI();
    }

    @Override
    public void onBackPressed() {
        // Back cancels this workflow step before the default back handling closes the screen.
        new WorkFlowUtils(this, mAutoPack.getVerticalType()).cancelStep(mAutoPack, WorkFlowState.PanoramaPhoto);
        super.onBackPressed();
    }

    /**
     * Once the stream opens, the player view is prepared; the camera pipeline is attached only
     * after the player finishes loading, and updateUI then refreshes the labels.
     */
    private final IPreviewStatusListener mIPreviewStatusListener = new IPreviewStatusListener() {
        @Override
        public void onOpened() {
            dismissLoading();

            InstaCameraManager.getInstance().setStreamEncode();
            mCapturePlayerView.setPlayerViewListener(new PlayerViewListener() {
                @Override
                public void onLoadingFinish() {
                    // Attaching the pipeline and refreshing here waits until the player has
                    // loaded.
                    InstaCameraManager.getInstance().setPipeline(mCapturePlayerView.getPipeline());
                    updateUI();
                }

                @Override
                public void onReleaseCameraPipeline() {
                    // Detaches the pipeline when the player releases it.
                    InstaCameraManager.getInstance().setPipeline(null);
                }
            });

            mCapturePlayerView.prepare(createParams());
            mCapturePlayerView.play();
            mCapturePlayerView.setKeepScreenOn(true);
        }

        @Override
        public void onIdle() {
            dismissLoading();
            // An idle stream tears down the player view.
            mCapturePlayerView.destroy();
        }

        @Override
        public void onError() {
            dismissLoading();
        }
    };

    private final ICaptureStatusListener mICaptureStatusListener = new ICaptureStatusListener() {
        @Override
        public void onCaptureFinish(String[] fileUrls) {
            // Re-enables shooting before downloading, so the button is usable again even when the
            // download fails.
            mBtnShoot.setEnabled(true);
            downloadFilesAndPlay(fileUrls);
        }

        @Override
        public void onCaptureStopping() {
            // A stopping capture only clears loading and re-enables the shutter; no files are
            // downloaded.
            dismissLoading();
            mBtnShoot.setEnabled(true);
        }
    };
}
