/*
 * Drives the interior 360° panorama step of the automotive workflow, using a Theta camera reached
 * over its WiFi at a host address. The AutomotivePack arrives as JSON in the start Intent. Its
 * active panorama hotspots are walked one at a time by mPanoIndex. For each one, the user shoots
 * through the camera's HTTP API or imports a gallery image, and the result is reviewed in
 * PreviewTheta360Activity. That screen's result moves the index back or forward, or clears the
 * shot for a retake. Network work runs in AsyncTasks whose fields are cancelled together on
 * disconnect. Once the index passes the last hotspot, done() copies filenames and default angles
 * back into the pack and advances the workflow.
 */
package com.selvefen.glo3d.automotive.pano360.theta360;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.pano360.BaseNetworkActivity;
import com.selvefen.glo3d.automotive.pano360.Camera360Type;
import com.selvefen.glo3d.automotive.pano360.theta360.model.ImageSize;
import com.selvefen.glo3d.automotive.pano360.theta360.network.CameraInfo;
import com.selvefen.glo3d.automotive.pano360.theta360.network.HttpConnector;
import com.selvefen.glo3d.automotive.pano360.theta360.network.HttpEventListener;
import com.selvefen.glo3d.automotive.pano360.theta360.network.OptionInfo;
import com.selvefen.glo3d.automotive.pano360.theta360.view.MJpegInputStream;
import com.selvefen.glo3d.automotive.pano360.theta360.view.MJpegView;
import com.selvefen.glo3d.automotive.workflow.WorkFlowState;
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dialog.ListDialog;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.view.CircularProgressBar;
import com.selvefen.glo3d.view.MorphingButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class Theta360Activity extends BaseNetworkActivity {
    /**
     * Prefix for temp panorama images; the hotspot index is appended, so index 2 maps to
     * tmp_hs_pn_2.jpg in SaveManager's storage.
     */
    public final static String FILENAME_PTN = "tmp_hs_pn_";
    private static final int REQUEST_PICK_PANORAMA = 101;
    private static final int REQUEST_SHOW_RES = 100;
    private static final int REQUEST_CONNECT = 102;
    /**
     * The system property "glo3d.theta.host" overrides the camera address; otherwise the fixed
     * default is used by every HttpConnector in this class.
     */
    private final String mCameraIP = System.getProperty("glo3d.theta.host", "192.168.1.1");
    /**
     * Non-null once a connection attempt has started; onResume uses this to decide whether to
     * restart live view.
     */
    private ShowLiveViewTask livePreviewTask = null;
    private GetCameraInfoTask getCameraInfoTask = null;
    private GetOptionTask getOptionTask = null;
    private SetDefaultOptionTask setDefaultOptionTask = null;
    private MaterialDialog mDlgWaiting;
    private SaveManager saveMgr;
    private TextView tvGeneralStatus;
    private TextView tvHSTitle, tvHSHint, tvPrevious, tvNextSkip;
    private TextView tvBatteryLevel;
    private TextView tvFilter, tvWB, tvEP, tvIso, tvEV;
    private View mContainerTools;
    private MorphingButton mBtnShoot;
    private MJpegView mMv;
    private AutomotivePack mAutoPack;
    /**
     * Position in mPanoHotspots of the panorama being captured; temp filenames and preview
     * launches are keyed by it.
     */
    private int mPanoIndex = 0;
    private ArrayList<HotspotPack> mPanoHotspots = new ArrayList<>();

    /**
     * Returns without launching when the subscription check rejects adding an interior panorama;
     * otherwise it passes the pack as JSON under the "automotive_pack" key that prepareToRun
     * reads.
     */
    public static void start(AppCompatActivity activity, AutomotivePack pack) {
        SubscriptionWarningHlp warninghlp = new SubscriptionWarningHlp(activity);
        if (!warninghlp.isValidToAddInteriorPanorama(true)) return;

        Intent intent = new Intent(activity, Theta360Activity.class);
        intent.putExtra("automotive_pack", JsonUtil.Companion.toJson(pack));
        activity.startActivity(intent);
    }

    @Override
    public void onEverythingReady() {
        // Called by BaseNetworkActivity when setup is complete; the auto-connect attempt is left
        // to the base class.
        checkToAutoConnect(Camera360Type.Theta360);
    }

    @Override
    public void onPermissionDenied() {
        // Even without the permissions, a direct connection attempt is made on whatever network is
        // current.
        tryConnectToCamera();
    }

    @Override
    public void onWiFiAvailable() {
        tryConnectToCamera();
    }

    @Override
    public void onWiFiUnavailable() {
        // Retry goes back through the base class auto-connect rather than straight to
        // tryConnectToCamera.
        DialogHelper.showAlertDialog(this, "Network unavailable", "Please make sure your Theta camera is turned on.\nIf the problem still persist, delete password and try again.",
                "Retry", "Cancel", (dialog, which) -> {
                    checkToAutoConnect(Camera360Type.Theta360);
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views and the pack must exist before checkPermissions, because its callbacks end up in
        // tryConnectToCamera, which touches mContainerTools and mMv.
        prepareToRun();
        checkPermissions();
    }

    public void prepareToRun() {

        // Window features must be requested before setContentView, so this stays ahead of the
        // layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_theta360);

        // Must be set before initHostposts, which resolves temp file paths through it.
        saveMgr = new SaveManager(this);

        String packStr = getIntent().getStringExtra("automotive_pack");
        mAutoPack = JsonUtil.Companion.getPack(packStr, AutomotivePack.class);
        initHostposts();

        mMv = findViewById(R.id.live_view);

        findViewById(R.id.tv_reconnect).setOnClickListener(v -> checkPermissions());
        findViewById(R.id.tv_wifi_setting).setOnClickListener(v -> BaseNetworkActivity.Companion.startNetworkSettings(this, Camera360Type.Theta360, REQUEST_CONNECT));

        mBtnShoot = findViewById(R.id.mbtn_capture);
        mBtnShoot.reform(this, false);

        CircularProgressBar circularProgressBar = findViewById(R.id.cprg_capture);
        circularProgressBar.setStrokeWidth(8);
        circularProgressBar.setRoundedCorner(false);
        circularProgressBar.setBackProgressColor(Color.WHITE);

        // Shooting stays disabled until ShowLiveViewTask gets a stream; each click disables it
        // again until CaptureListener re-enables it on completion or error.
        mBtnShoot.setEnabled(false);
        mBtnShoot.setOnClickListener((View v) -> {
            mBtnShoot.setEnabled(false);
            new ShootTask().execute();
        });

        tvGeneralStatus = findViewById(R.id.tv_general_status);
        showGeneralStatus("Please wait...");

        tvHSTitle = findViewById(R.id.tv_hs_title);
        tvHSHint = findViewById(R.id.tv_hs_hint);
        tvPrevious = findViewById(R.id.btn_previous);
        tvNextSkip = findViewById(R.id.btn_skip_next);
        // This button is only visible when mPanoIndex is above zero (see onHSChanged), which keeps
        // the index from going negative through it.
        tvPrevious.setOnClickListener(v -> {
            mPanoIndex--;
            onHSChanged();
        });
        // Advancing past the last hotspot makes onHSChanged call done(), so "SKIP/DONE" finishes
        // the step.
        tvNextSkip.setOnClickListener(v -> {
            mPanoIndex++;
            onHSChanged();
        });
        // With no active panoramas the list is empty and this call goes straight to done().
        onHSChanged();

        tvBatteryLevel = findViewById(R.id.tv_battery_level);
        tvEP = findViewById(R.id.tv_exposure_program);
        tvEV = findViewById(R.id.tv_ev);
        tvIso = findViewById(R.id.tv_iso);
        tvFilter = findViewById(R.id.tv_filter);
        tvWB = findViewById(R.id.tv_white_balance);
        // Passing null hides the battery and option labels until the camera reports real values.
        updateCameraInfoUI(null);
        updateFunction(null);

        mContainerTools = findViewById(R.id.container_tools);
        findViewById(R.id.btn_wifi_settings).setOnClickListener(v -> BaseNetworkActivity.Companion.startNetworkSettings(this, Camera360Type.Theta360, REQUEST_CONNECT));
        findViewById(R.id.btn_reconnect).setOnClickListener(v -> checkPermissions());
        findViewById(R.id.btn_import).setOnClickListener(v -> importPanorama());
        findViewById(R.id.btn_skip).setOnClickListener(v -> done());
    }

    /**
     * Builds the working list from active panoramas only; every panorama, active or not, is first
     * marked as a "sphere" with the "360" icon.
     */
    private void initHostposts() {
        mPanoHotspots = new ArrayList<>();

        int count = 0;
        for (HotspotPack hs : mAutoPack.getCarKindPack().getPanoramas()) {
            hs.setContentType("sphere");
            hs.setIcon("360");
            if (!hs.isActive()) continue;

            // The "default" location hotspot supplies the pack-level default viewing angles.
            if ("default".equals(hs.getLocation())) {
                mAutoPack.setDefaultLatitude(hs.getDefaultLatitude());
                mAutoPack.setDefaultLongitude(hs.getDefaultLongitude());
            }

            // Deletes leftover temp images so onHSChanged does not treat a stale file as a
            // capture; with 3 active hotspots this removes tmp_hs_pn_0 to tmp_hs_pn_2.
            File tmpFile = new File(saveMgr.getFile(FILENAME_PTN + count, ".jpg"));
            tmpFile.delete();

            mPanoHotspots.add(hs);
            count = count + 1;
        }
        // Sorted ascending by getOrder(), so mPanoIndex follows display order rather than the
        // pack's list order.
        Collections.sort(mPanoHotspots, (o1, o2) -> o1.getOrder() - o2.getOrder());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Live view is stopped while hidden; onResume restarts it.
        mMv.stopPlay();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mMv.play();
        // The old stream task is only replaced when a connection was already attempted, so
        // resuming before any connection starts no live view.
        if (livePreviewTask != null) {
            livePreviewTask.cancel(true);
            livePreviewTask = new ShowLiveViewTask();
            livePreviewTask.execute();
        }
    }

    /**
     * Despite the name, this only shows the reconnect/WiFi/import/skip tools panel.
     */
    private void showCameraNotFoundDialog() {
        mContainerTools.setVisibility(View.VISIBLE);
    }

    private void hideCameraNotFoundDialog() {
        mContainerTools.setVisibility(View.GONE);
    }

    /**
     * The panel is shown first and stays up until ShowLiveViewTask succeeds and hides it.
     */
    private void tryConnectToCamera() {
        runOnUiThread(() -> {
            showCameraNotFoundDialog();

            // Already on the UI thread here, so this nested runOnUiThread runs at once and every
            // old task is cancelled before the new ones are created below.
            onCameraDisconnected();

            mMv.play();
            livePreviewTask = new ShowLiveViewTask();
            livePreviewTask.execute(mCameraIP);

            getCameraInfoTask = new GetCameraInfoTask();
            getCameraInfoTask.execute();

            // Defaults are pushed to the camera on every connection; its completion triggers the
            // option fetch that fills the settings labels.
            setDefaultOptionTask = new SetDefaultOptionTask();
            setDefaultOptionTask.execute();
        });
    }

    /**
     * Resets the screen to a disconnected state and cancels all four task fields, nulling them so
     * onResume will not restart live view.
     */
    private void onCameraDisconnected() {
        runOnUiThread(() -> {
            updateCameraInfoUI(null);
            updateFunction(null);
            showGeneralStatus("Disconnected");
            if (livePreviewTask != null) {
                livePreviewTask.cancel(true);
                livePreviewTask = null;
            }
            if (getCameraInfoTask != null) {
                getCameraInfoTask.cancel(true);
                getCameraInfoTask = null;
            }
            if (setDefaultOptionTask != null) {
                setDefaultOptionTask.cancel(true);
                setDefaultOptionTask = null;
            }
            if (getOptionTask != null) {
                getOptionTask.cancel(true);
                getOptionTask = null;
            }
            mMv.stopPlay();
        });
    }


    @Override
    protected void onDestroy() {
        if (livePreviewTask != null) {
            livePreviewTask.cancel(true);
        }
        if (getCameraInfoTask != null) {
            getCameraInfoTask.cancel(true);
        }
        if (getOptionTask != null) {
            getOptionTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Safe to call from background threads, which the capture listener and tasks do.
     */
    private void showGeneralStatus(String str) {
        runOnUiThread(() -> tvGeneralStatus.setText(str));
    }

    private void updateCameraInfoUI(CameraInfo info) {

        // A null info or a missing state both hide the battery label.
        if (info == null || info.state == null) {
            tvBatteryLevel.setVisibility(View.GONE);
            return;
        }

        // Re-runs the hotspot refresh once the camera responds, which may also open the preview
        // for the current index if its file exists.
        onHSChanged();

        tvBatteryLevel.setVisibility(View.VISIBLE);
        // batteryLevel is a fraction, so 0.67 becomes 67 and prints "BATTERY:67%"; %% is the
        // literal percent sign.
        tvBatteryLevel.setText(String.format("BATTERY:%s%%", (int) (info.state.batteryLevel * 100)));
    }

    private void updateFunction(OptionInfo opInfo) {
        // Every label is hidden first, so a null opInfo leaves them all hidden and the branches
        // below only need to reveal.
        tvFilter.setVisibility(View.GONE);
        tvIso.setVisibility(View.GONE);
        tvEP.setVisibility(View.GONE);
        tvWB.setVisibility(View.GONE);
        tvEV.setVisibility(View.GONE);

        if (opInfo == null) return;

        if (opInfo.filter != null) {
            tvFilter.setText(String.format("FILTER: %s", opInfo.filter.title));
        }
        if (opInfo.whiteBalance != null) {
            tvWB.setText(String.format("WB: %s", opInfo.whiteBalance.title));
        }
        if (opInfo.exposureProgram != null) {
            tvEP.setText(String.format("EP: %s", opInfo.exposureProgram.title));
        }
        // ISO and EV are always set, since only their visibility depends on the program.
        tvIso.setText(String.format("ISO: %s", opInfo.iso));
        tvEV.setText(String.format("EV: %s", opInfo.exposureCompensation));

        tvFilter.setVisibility(View.VISIBLE);
        tvWB.setVisibility(View.VISIBLE);
        // The exposure program label is shown only when the filter is Off.
        if (opInfo.filter == OptionInfo.Filter.Off) {
            tvEP.setVisibility(View.VISIBLE);
        } else {
            tvEP.setVisibility(View.GONE);
        }
        // Manual shows ISO, Normal and Shutter show EV, ISO shows both, and Aperture or any other
        // program shows neither.
        if (opInfo.exposureProgram == OptionInfo.ExposureProgram.Manual) {
            tvIso.setVisibility(View.VISIBLE);
        } else if (opInfo.exposureProgram == OptionInfo.ExposureProgram.Normal) {
            tvEV.setVisibility(View.VISIBLE);
        } else if (opInfo.exposureProgram == OptionInfo.ExposureProgram.Aperture) {
            // aperture priority shows neither ISO nor EV
        } else if (opInfo.exposureProgram == OptionInfo.ExposureProgram.Shutter) {
            tvEV.setVisibility(View.VISIBLE);
        } else if (opInfo.exposureProgram == OptionInfo.ExposureProgram.ISO) {
            tvIso.setVisibility(View.VISIBLE);
            tvEV.setVisibility(View.VISIBLE);
        }

        setEvent(opInfo);
    }

    /**
     * Rebinds all five label listeners on each options refresh, so each picker lists the supported
     * values from the latest OptionInfo.
     */
    private void setEvent(final OptionInfo opInfo) {
        tvFilter.setOnClickListener(v -> {
            ArrayList<String> items = new ArrayList<>();
            for (OptionInfo.Filter dto : opInfo.filterSupport) {
                items.add(dto.title);
            }

            ListDialog dialog = new ListDialog(this, items);
            dialog.setListener((dialog1, view, position, value) ->
                    new SetOptionTask("_filter", OptionInfo.Filter.getByTitle(value).key).execute());
            dialog.show("Filter");
        });

        tvIso.setOnClickListener(v -> {
            ArrayList<String> items = new ArrayList<>();
            for (Integer dto : opInfo.isoSupport) {
                items.add(String.valueOf(dto));
            }
            ListDialog dialog = new ListDialog(this, items);
            dialog.setListener((dialog1, view, position, value) ->
                    new SetOptionTask("iso", value).execute());
            dialog.show("ISO");
        });

        tvEV.setOnClickListener(v -> {
            ArrayList<String> items = new ArrayList<>();
            for (Float dto : opInfo.exposureCompensationSupport) {
                items.add(String.valueOf(dto));
            }
            ListDialog dialog = new ListDialog(this, items);
            dialog.setListener((dialog1, view, position, value) ->
                    new SetOptionTask("exposureCompensation", value).execute());
            dialog.show("Exposure Value");
        });

        tvEP.setOnClickListener(v -> {
            ArrayList<String> items = new ArrayList<>();
            for (OptionInfo.ExposureProgram dto : opInfo.exposureProgramSupport) {
                items.add(dto.title);
            }

            ListDialog dialog = new ListDialog(this, items);
            dialog.setListener((dialog1, view, position, value) -> {
                // Exposure programs are sent by id, while filter and white balance are sent by
                // key.
                new SetOptionTask("exposureProgram", OptionInfo.ExposureProgram.getByTitle(value).id).execute();
            });
            dialog.show("Exposure");
        });

        tvWB.setOnClickListener(v -> {
            ArrayList<String> items = new ArrayList<>();
            for (OptionInfo.WhiteBalance dto : opInfo.whiteBalanceSupport) {
                items.add(dto.title);
            }

            ListDialog dialog = new ListDialog(this, items);
            dialog.setListener((dialog1, view, position, value) ->
                    new SetOptionTask("whiteBalance", OptionInfo.WhiteBalance.getByTitle(value).key).execute());
            dialog.show("White Balance");
        });
    }

    /**
     * Refreshes the title, counter and navigation for mPanoIndex, or finishes when the index is
     * past the end.
     */
    private void onHSChanged() {

        // With 3 hotspots, index 3 finishes the step, while index 2 shows "Panoramas (3/3)" and
        // "SKIP/DONE".
        if (mPanoIndex >= mPanoHotspots.size()) {
            done();
            return;
        }

        HotspotPack hs = mPanoHotspots.get(mPanoIndex);

        tvHSTitle.setText(hs.getTextContent());
        tvHSHint.setText(String.format("Panoramas (%s/%s)", mPanoIndex + 1, mPanoHotspots.size()));
        tvPrevious.setVisibility(mPanoIndex > 0 ? View.VISIBLE : View.INVISIBLE);
        tvNextSkip.setVisibility(View.VISIBLE);
        tvNextSkip.setText(mPanoIndex == (mPanoHotspots.size() - 1) ? "SKIP/DONE" : "SKIP/NEXT");

        // A hotspot whose filename points to an existing image, such as after import or a "next"
        // from the preview, reopens the preview instead of waiting for a shot.
        File tmpFile = new File(saveMgr.getFile(hs.getFilename(), ".jpg"));
        if (!tmpFile.exists()) return;

        // The interior silhouette overlay is passed only for the "default" location; other
        // hotspots get an empty name.
        String silhouetteName = "default".equals(hs.getLocation()) ? mAutoPack.getCarKindPack().getInteriorSilhouette() : "";
        PreviewTheta360Activity.Companion.start(this, "", mCameraIP, silhouetteName, mPanoIndex, mPanoHotspots, REQUEST_SHOW_RES);
    }

    private void done() {

        // Writes each working hotspot's filename and default angles onto the pack panorama with
        // the same id before passing the pack to the next workflow step.
        for (HotspotPack src : mPanoHotspots) {
            for (HotspotPack dst : mAutoPack.getCarKindPack().getPanoramas()) {
                if (dst.getId().equals(src.getId())) {
                    dst.setFilename(src.getFilename());
                    dst.setDefaultLatitude(src.getDefaultLatitude());
                    dst.setDefaultLongitude(src.getDefaultLongitude());
                }
            }
        }

        WorkFlowUtils heper = new WorkFlowUtils(this, mAutoPack.getVerticalType());
        heper.startNextStep(mAutoPack, WorkFlowState.PanoramaPhoto);
        finish();
    }

    private void importPanorama() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if ("Samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        startActivityForResult(intent, REQUEST_PICK_PANORAMA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The preview result is handled whatever the resultCode, and its "action" extra picks the
        // branch.
        if (requestCode == REQUEST_SHOW_RES) {
            String action = data.getStringExtra("action");
            String FILE_NAME_TEMP = FILENAME_PTN + mPanoIndex;
            float defaultLat = data.getFloatExtra("lat", 0F);
            float defaultLon = data.getFloatExtra("lon", 0F);
            // Retake deletes the temp image and clears the hotspot but leaves the index unchanged,
            // so the same panorama can be shot again.
            if ("retake".equals(action)) {
                File tmpFile = new File(saveMgr.getFile(FILE_NAME_TEMP, ".jpg"));
                tmpFile.delete();

                HotspotPack hs = mPanoHotspots.get(mPanoIndex);
                hs.setDefaultLatitude(0F);
                hs.setDefaultLongitude(0F);
                hs.setFilename("");
            } else if ("previous".equals(action)) {
                HotspotPack hs = mPanoHotspots.get(mPanoIndex);
                hs.setDefaultLatitude(defaultLat);
                hs.setDefaultLongitude(defaultLon);
                hs.setFilename(FILE_NAME_TEMP);

                mPanoIndex--;
                onHSChanged();
            } else if ("next".equals(action)) {
                HotspotPack hs = mPanoHotspots.get(mPanoIndex);
                hs.setDefaultLatitude(defaultLat);
                hs.setDefaultLongitude(defaultLon);
                hs.setFilename(FILE_NAME_TEMP);

                mPanoIndex++;
                onHSChanged();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_PANORAMA) {
            // The imported image is copied into the same temp name a capture would use for this
            // index.
            String imageFileName = FILENAME_PTN + mPanoIndex;
            Uri selectedImage = data.getData();
            String path = saveMgr.getFile(imageFileName, ".jpg");
            saveMgr.copyFile(this, selectedImage, path);

            HotspotPack hs = mPanoHotspots.get(mPanoIndex);
            hs.setDefaultLatitude(0F);
            hs.setDefaultLongitude(0F);
            hs.setFilename(imageFileName);

            // The copied file now exists, so this refresh opens the preview for it.
            onHSChanged();
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CONNECT) {
            tryConnectToCamera();
        }
    }

    @Override
    public void onBackPressed() {
        // The workflow step is cancelled before the activity closes.
        new WorkFlowUtils(this, mAutoPack.getVerticalType()).cancelStep(mAutoPack, WorkFlowState.PanoramaPhoto);

        super.onBackPressed();
    }

    /**
     * Fetches current camera options and redraws the settings labels; SetOptionTask and
     * SetDefaultOptionTask each start one after finishing.
     */
    private class GetOptionTask extends AsyncTask<Void, String, OptionInfo> {
        @Override
        protected OptionInfo doInBackground(Void... params) {
            HttpConnector camera = new HttpConnector(mCameraIP);
            return camera.getOptionsInfo();
        }

        @Override
        protected void onPostExecute(OptionInfo opInfo) {
            updateFunction(opInfo);
        }
    }

    /**
     * Sends one option to the camera, then refetches all options so the labels show what the
     * camera now reports.
     */
    private class SetOptionTask extends AsyncTask<Void, String, Void> {
        private final String key;
        private final Object value;

        public SetOptionTask(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        protected Void doInBackground(Void... params) {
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
     * Each option is set in its own try block, so one rejected setting does not stop the rest.
     */
    private class SetDefaultOptionTask extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            HttpConnector camera = new HttpConnector(mCameraIP);
            try {
                // Defaults are the HDR filter, auto white balance, the ISO exposure program and a
                // 5376x2688 image size.
                camera.setOption("_filter", OptionInfo.Filter.HDR.key);
            } catch (Exception ignored) {
            }
            try {
                camera.setOption("whiteBalance", OptionInfo.WhiteBalance.Auto.key);
            } catch (Exception ignored) {
            }
            try {
                camera.setOption("exposureProgram", OptionInfo.ExposureProgram.ISO.id);
            } catch (Exception ignored) {
            }
            try {
                camera.setImageSize(ImageSize.IMAGE_SIZE_5376x2688);
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            getOptionTask = new GetOptionTask();
            getOptionTask.execute();
        }
    }

    /**
     * One-shot state query; its result only feeds the battery label and hotspot refresh.
     */
    private class GetCameraInfoTask extends AsyncTask<Void, String, CameraInfo> {
        @Override
        protected CameraInfo doInBackground(Void... params) {
            HttpConnector camera = new HttpConnector(mCameraIP);
            return camera.getStateInfo();
        }

        @Override
        protected void onPostExecute(CameraInfo info) {
            updateCameraInfoUI(info);
        }
    }

    /**
     * Triggers a capture, reports progress through CaptureListener and shows the final ShootResult
     * as status text.
     */
    private class ShootTask extends AsyncTask<Void, Void, HttpConnector.ShootResult> {
        @Override
        protected void onPreExecute() {
            showGeneralStatus("Take Picture");
        }

        @Override
        protected HttpConnector.ShootResult doInBackground(Void... params) {
            // Detaches the live stream from the view before capturing.
            mMv.setSource(null);
            CaptureListener listener = new CaptureListener();
            HttpConnector camera = new HttpConnector(mCameraIP);
            return camera.takePicture(listener);
        }

        @Override
        protected void onPostExecute(HttpConnector.ShootResult result) {
            // Results not listed here leave the status text unchanged.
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
         * Capture callbacks that drive the waiting dialog and, once a new file id is known, the
         * thumbnail fetch.
         */
        private class CaptureListener implements HttpEventListener {

            private String latestCapturedFileId;
            private boolean ImageAdd = false;

            @Override
            public void onCheckStatus(boolean newStatus) {
                if (newStatus) {
                    showGeneralStatus("Finished");
                } else {
                    runOnUiThread(() -> {
                        // The check keeps repeated false statuses from stacking several waiting
                        // dialogs.
                        if (mDlgWaiting == null || !mDlgWaiting.isShowing()) {
                            mDlgWaiting = DialogHelper.showWaitingDialog(Theta360Activity.this, "Please Wait", "In Progress");
                        }
                    });
                }
            }

            @Override
            public void onObjectChanged(String latestCapturedFileId) {
                // Records the file id of the new capture so onCompleted knows there is an image to
                // fetch.
                ImageAdd = true;
                this.latestCapturedFileId = latestCapturedFileId;
                showGeneralStatus("Capture Filed");
            }

            @Override
            public void onCompleted() {
                showGeneralStatus("Capture Complete");
                // Without a reported object no thumbnail is fetched and the button is not
                // re-enabled here.
                if (ImageAdd) {
                    runOnUiThread(() -> {
                        mBtnShoot.setEnabled(true);
                        new GetThumbnailTask(latestCapturedFileId).execute();
                    });
                }
            }

            @Override
            public void onError(String error) {
                showGeneralStatus("Capture Error " + error);
                runOnUiThread(() -> {
                    // Closes the waiting dialog and re-enables shooting so the user can try again.
                    DialogHelper.dismissDialog(mDlgWaiting);
                    mBtnShoot.setEnabled(true);
                });
            }
        }
    }

    /**
     * Fetches the captured image's thumbnail and, when one arrives, opens the preview for the
     * current hotspot with that file id.
     */
    private class GetThumbnailTask extends AsyncTask<Void, String, Void> {
        private final String fileId;

        public GetThumbnailTask(String fileId) {
            this.fileId = fileId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // publishProgress routes status text to onProgressUpdate on the UI thread.
            publishProgress("Get Image Data");
            HttpConnector camera = new HttpConnector(mCameraIP);
            Bitmap bmp = camera.getThumb(fileId);
            String silhouetteName = "";
            if (bmp != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.toByteArray();

                HotspotPack hs = mPanoHotspots.get(mPanoIndex);
                silhouetteName = "default".equals(hs.getLocation()) ? mAutoPack.getCarKindPack().getInteriorSilhouette() : "";
                // The waiting dialog is dismissed only when a thumbnail arrives; otherwise the
                // failure status is published.
                DialogHelper.dismissDialog(mDlgWaiting);
                PreviewTheta360Activity.Companion.start(Theta360Activity.this, fileId, mCameraIP, silhouetteName, mPanoIndex, mPanoHotspots, REQUEST_SHOW_RES);
            } else {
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
     * Opens the camera's live preview stream; the execute arguments are unused because the address
     * is taken from mCameraIP.
     */
    private class ShowLiveViewTask extends AsyncTask<String, String, MJpegInputStream> {
        @Override
        protected MJpegInputStream doInBackground(String... params) {
            MJpegInputStream stream = null;
            // Up to 10 attempts spaced 500 ms apart, which allows roughly five seconds plus
            // request time for the camera to come up.
            for (int i = 0; i < 10; i++) {
                try {
                    publishProgress("Starting Live View");
                    HttpConnector camera = new HttpConnector(mCameraIP);
                    InputStream httpStream = camera.getLivePreview();
                    stream = new MJpegInputStream(httpStream);
                    break;
                } catch (Exception ignored) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Null when all 10 attempts failed, which onPostExecute treats as no connection.
            return stream;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            showGeneralStatus(values[0]);
        }

        @Override
        protected void onPostExecute(MJpegInputStream result) {
            if (result != null) {
                showGeneralStatus("Live View");
                mMv.setSource(result);
                // Shooting is enabled only after a live stream is attached.
                mBtnShoot.setEnabled(true);

                hideCameraNotFoundDialog();
            } else {
                showGeneralStatus("Failed to start live view");
                // On failure the tools panel stays visible and the dialog offers to open the
                // network settings, whose result goes back through REQUEST_CONNECT.
                DialogHelper.showAlertDialog(Theta360Activity.this, null, "Please scan and connect to your camera WiFi.",
                        "Start Scanning", "Cancel", (dialog, which) -> {
                            BaseNetworkActivity.Companion.startNetworkSettings(Theta360Activity.this, Camera360Type.Theta360, REQUEST_CONNECT);
                        });
            }
        }
    }
}
