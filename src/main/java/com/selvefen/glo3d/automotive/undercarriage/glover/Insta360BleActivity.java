/*
 * Takes the user through the checks needed before a Bluetooth LE scan for a camera, then lists the
 * devices found and connects to the one tapped. Each check calls the next only on success:
 * location permission, Bluetooth permission, GPS provider enabled, Bluetooth adapter enabled, and
 * finally onEverythingReady, which starts the scan. When GPS or Bluetooth is off, a dialog sends
 * the user to system settings, and onActivityResult restarts the chain at checkGPS; Cancel
 * finishes the activity. Scan and connection results arrive through the camera manager's listener
 * callbacks and update the state text and the device list.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arashivision.sdkcamera.camera.InstaCameraManager;
import com.arashivision.sdkcamera.camera.callback.ICameraChangedCallback;
import com.arashivision.sdkcamera.camera.callback.IScanBleListener;
import com.clj.fastble.data.BleDevice;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SensitivePermit;
import com.selvefen.glo3d.activity.ScreenOnActivity;
import com.selvefen.glo3d.automotive.capture.utility.RecordingTimer;
import com.selvefen.glo3d.dialog.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class Insta360BleActivity extends ScreenOnActivity implements IScanBleListener, ICameraChangedCallback {
    public static void start(AppCompatActivity context) {
        context.startActivity(new Intent(context, Insta360BleActivity.class));
    }

    /**
     * Request codes for the two settings screens; onActivityResult handles both the same way.
     */
    private final int REQUEST_ENABLE_GPS = 1000;
    private final int REQUEST_ENABLE_BLE = 1001;

    private TextView tvState;
    private ProgressBar prgConnecting;
    private ImageView btnRefresh;

    private BleDeviceAdapter mBleDeviceAdapter;
    private RecyclerView mRvBleDevice;

    /**
     * Started with each scan. Its tick re-enables Refresh, which onEverythingReady disables, so
     * Refresh stays disabled until the timer ticks.
     */
    private final RecordingTimer mTimer = new RecordingTimer(1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            btnRefresh.setEnabled(true);
        }
    };

    /**
     * Holds whichever settings dialog is showing, GPS or Bluetooth. Each new dialog dismisses the
     * old one first, so at most one is on screen.
     */
    private MaterialDialog mGPSDlg;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_ble);
        setupToolbar();

        tvState = findViewById(R.id.tv_state);
        prgConnecting = findViewById(R.id.prg_connecting);
        btnRefresh = findViewById(R.id.btn_refresh);
        tvState.setText("Waiting for permission");

        mRvBleDevice = findViewById(R.id.recycler);
        mRvBleDevice.setLayoutManager(new LinearLayoutManager(this));
        mRvBleDevice.setAdapter(mBleDeviceAdapter = new BleDeviceAdapter());
        prgConnecting.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.VISIBLE);
        // Stops scanning before connecting, and swaps Refresh for the progress bar until the
        // outcome arrives.
        mBleDeviceAdapter.setOnItemClickListener(device -> {
            // connect to device
            prgConnecting.setVisibility(View.VISIBLE);
            btnRefresh.setVisibility(View.GONE);
            InstaCameraManager.getInstance().stopBleScan();
            InstaCameraManager.getInstance().connectBle(device);
            tvState.setText("Connecting to " + device.getName());
        });
        // Refresh reruns the whole chain from the permissions onward, so a revoked permission or a
        // disabled service is caught again.
        btnRefresh.setOnClickListener(v -> checkForegroundPermissions());
        // A failed connection is reported through onCameraConnectError.
        InstaCameraManager.getInstance().registerCameraChangedCallback(this);
        checkForegroundPermissions();
    }

    private void checkForegroundPermissions() {
        SensitivePermit sensitivePermit = new SensitivePermit(this);
        // A denied permission ends the chain without any message; the state text stays as it was,
        // and Refresh can retry.
        sensitivePermit.locationPermit(isGranted -> {
            if (isGranted) {
                bluetoothPermission();
            }
        });
    }

    private void bluetoothPermission() {
        SensitivePermit sensitivePermit = new SensitivePermit(this);
        sensitivePermit.bluetoothPermit(isGranted -> {
            if (isGranted) {
                checkGPS();
            }
        });
    }

    private void checkGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // If the GPS provider is off, the chain pauses at the settings dialog and resumes through
        // onActivityResult.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            enableLoc();
        } else checkBle();
    }

    private void checkBle() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On a device with no Bluetooth adapter, nothing further happens and no scan starts.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                enableBle();
            } else {
                onEverythingReady();
            }
        }
    }

    private void enableBle() {
        MaterialDialog.SingleButtonCallback positiveCallBack = (dialog, which) -> {
            dialog.dismiss();
            // The result is matched in onActivityResult, which checks again from GPS instead of
            // reading resultCode.
            startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), REQUEST_ENABLE_BLE);
        };
        MaterialDialog.SingleButtonCallback negativeCallBack = (dialog, which) -> {
            dialog.dismiss();
            finish();
        };
        runOnUiThread(() -> {
            DialogHelper.dismissDialog(mGPSDlg);
            mGPSDlg = DialogHelper.showAlertDialog(this, "Turn on Bluetooth", "Please turn on your Bluetooth device.", "Open Setting", "Cancel", positiveCallBack, negativeCallBack);
        });
    }

    private void enableLoc() {
        MaterialDialog.SingleButtonCallback positiveCallBack = (dialog, which) -> {
            dialog.dismiss();
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_GPS);
        };
        MaterialDialog.SingleButtonCallback negativeCallBack = (dialog, which) -> {
            dialog.dismiss();
            finish();
        };
        runOnUiThread(() -> {
            DialogHelper.dismissDialog(mGPSDlg);
            mGPSDlg = DialogHelper.showAlertDialog(this, "Turn on GPS", "Please turn on your location service.", "Open Setting", "Cancel", positiveCallBack, negativeCallBack);
        });
    }

    private void onEverythingReady() {
        mTimer.start();
        btnRefresh.setEnabled(false);
        // Clears the list before each scan so devices from an earlier scan are not mixed in. The
        // listener is set before startBleScan so the scan's first callbacks reach this activity.
        mBleDeviceAdapter.updateData(new ArrayList<>());
        InstaCameraManager.getInstance().setScanBleListener(this);
        InstaCameraManager.getInstance().startBleScan(30 * 1000);
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        // Requires the theme to supply an action bar, because getSupportActionBar returns null
        // otherwise.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
        setTitle("Ble Scan & Connect");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The scan is stopped here only when the activity is finishing. A stop caused by
        // backgrounding or a configuration change leaves the scan running.
        if (isFinishing()) {
            InstaCameraManager.getInstance().setScanBleListener(null);
            InstaCameraManager.getInstance().stopBleScan();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters so that camera callbacks stop reaching a destroyed activity, and repeats the
        // scan teardown for paths that reach destroy without a finishing stop.
        InstaCameraManager.getInstance().unregisterCameraChangedCallback(this);
        InstaCameraManager.getInstance().setScanBleListener(null);
        InstaCameraManager.getInstance().stopBleScan();
        super.onDestroy();
    }

    private static class BleDeviceAdapter extends RecyclerView.Adapter<BleDeviceAdapter.MyHolder> {
        private final List<BleDevice> deviceList = new ArrayList<>();

        private IItemClickListener mItemClickListener;

        private void addData(BleDevice device) {
            // Appends each scan hit as it is reported, so a device reported twice is listed twice
            // until onScanFinish replaces the list.
            deviceList.add(device);
            notifyDataSetChanged();
        }

        private void updateData(List<BleDevice> deviceList) {
            // The elements are copied into the adapter's own list, so later changes to the
            // argument list do not alter what is shown.
            this.deviceList.clear();
            this.deviceList.addAll(deviceList);
            notifyDataSetChanged();
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_ble_device, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            // Alternates row shades: even positions get #f8f8f8 and odd positions white, so rows
            // 0, 2 and 4 are shaded.
            String hexColor = (position % 2 == 0) ? "#f8f8f8" : "#ffffff";
            holder.root.setBackgroundColor(Color.parseColor(hexColor));

            BleDevice device = deviceList.get(position);
            holder.tvDeviceName.setText(device.getName() + "  " + device.getMac());

            // The click listener is set again on each bind, so it captures the device now at this
            // holder's position.
            holder.itemView.setOnClickListener(v -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(device);
                }
            });
        }

        @Override
        public int getItemCount() {
            return deviceList.size();
        }

        private static class MyHolder extends RecyclerView.ViewHolder {
            TextView tvDeviceName;
            View root;

            MyHolder(View itemView) {
                super(itemView);
                tvDeviceName = itemView.findViewById(R.id.tv_device_name);
                root = itemView.findViewById(R.id.root);
            }
        }

        private void setOnItemClickListener(IItemClickListener itemClickListener) {
            mItemClickListener = itemClickListener;
        }

        private interface IItemClickListener {
            void onItemClick(BleDevice device);
        }
    }

    @Override
    public void onCameraStatusChanged(boolean enabled) {
    }

    @Override
    public void onCameraConnectError(int errorCode) {
        // Refresh comes back, so the user can scan and pick a device again.
        prgConnecting.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.VISIBLE);
        tvState.setText("Connection failed!");
    }

    @Override
    public void onScanStartSuccess() {
        tvState.setText("Start scan...");
    }

    @Override
    public void onScanStartFail() {
        tvState.setText("Scan failed!");
    }

    @Override
    public void onScanning(BleDevice device) {
        // Called once per device during the scan; the state text switches to Scanning on the first
        // hit.
        tvState.setText("Scanning...");
        mBleDeviceAdapter.addData(device);
    }

    @Override
    public void onScanFinish(List<BleDevice> deviceList) {
        tvState.setText("Scan finished.");
        // Replaces the rows added one by one in onScanning with the list the scan reports at its
        // end.
        mBleDeviceAdapter.updateData(deviceList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both settings screens restart at checkGPS, so returning from the Bluetooth screen also
        // checks GPS again. If a service is still off, its dialog simply appears again.
        if (requestCode == REQUEST_ENABLE_GPS || requestCode == REQUEST_ENABLE_BLE) {
            checkGPS();
        }
    }
}
