// Stand-in for FastBle's (com.clj.fastble) BleManager: scans, connects and talks to the simulated Glover rail.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.BleLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The only device in range is the rail (GloverRail). Callbacks arrive on the main looper. A
 * simulated peripheral has no android.bluetooth.BluetoothGatt (its constructor is hidden), so the
 * gatt passed to BleGattCallback is null and getBluetoothGatt returns the rail's own GATT table.
 */
public class BleManager {
    private static final long SCAN_MILLIS = 2000;
    private static BleManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Application app;
    private GloverRail rail = new GloverRail();
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;

    public static synchronized BleManager getInstance() {
        if (instance == null) instance = new BleManager();
        return instance;
    }

    /** A new application (a new process) meets the rail fresh. */
    public void init(Application app) {
        if (this.app != null && this.app != app) rail = new GloverRail();
        this.app = app;
    }

    public BleManager setReConnectCount(int count, long intervalMillis) {
        reConnectCount = count;
        reConnectInterval = intervalMillis;
        return this;
    }

    public BleManager setConnectOverTime(long millis) {
        connectOverTime = millis;
        return this;
    }

    /** The rail answers every operation at once, so no operation times out. */
    public BleManager setOperateTimeout(int millis) {
        return this;
    }

    private boolean bluetoothOn() {
        BluetoothManager bm = app == null ? null : (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void scan(BleScanCallback callback) {
        if (!bluetoothOn()) {
            main.post(callback::onScanReject);
            return;
        }
        BleLog.d("scan started");
        main.post(() -> callback.onScanStarted(1));
        BleDevice found = rail.device;
        main.postDelayed(() -> {
            callback.onScanning(found);
            callback.onScanFinished(new ArrayList<>(Collections.singletonList(found)));
        }, SCAN_MILLIS);
    }

    /** Fails, after every retry has timed out, for any address but the rail's. */
    public void connect(String mac, BleGattCallback callback) {
        main.post(callback::onStartConnect);
        GloverRail target = rail;
        if (target.device.getMac().equalsIgnoreCase(mac) && bluetoothOn()) {
            main.post(() -> {
                target.connected = true;
                target.gattCallback = callback;
                BleLog.d("connected " + mac);
                callback.onConnectSuccess(target.device, null, 0);
            });
        } else {
            long wait = connectOverTime * (reConnectCount + 1) + reConnectInterval * reConnectCount;
            main.postDelayed(() -> callback.onConnectFail(new BleDevice(null, mac), new BleException("No device at " + mac)), wait);
        }
    }

    public boolean isConnected(BleDevice device) {
        return device != null && rail.connected && rail.device.getMac().equalsIgnoreCase(device.getMac());
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        if (rail.connected) list.add(rail.device);
        return list;
    }

    public GloverRail getBluetoothGatt(BleDevice device) {
        return isConnected(device) ? rail : null;
    }

    public void disconnect(BleDevice device) {
        if (!isConnected(device)) return;
        GloverRail target = rail;
        target.connected = false;
        BleGattCallback callback = target.gattCallback;
        if (callback != null) main.post(() -> callback.onDisConnected(true, target.device, null, 0));
    }

    public void clearCharacterCallback(BleDevice device) {
        if (device != null && rail.device.getMac().equalsIgnoreCase(device.getMac())) rail.notifyCallback = null;
    }

    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        if (isConnected(device) && rail.has(serviceUuid, characteristicUuid, GloverRail.NOTIFY_UUID)) {
            rail.notifyCallback = callback;
            main.post(callback::onNotifySuccess);
        } else {
            main.post(() -> callback.onNotifyFailure(new BleException("Cannot notify " + characteristicUuid)));
        }
    }

    /**
     * Sends data to the rail as one packet; the rail's reply then comes through the notify
     * callback. writeType is not used by the simulated link.
     */
    public void write(BleDevice device, String serviceUuid, String characteristicUuid, int writeType, byte[] data,
                      boolean split, BleWriteCallback callback) {
        if (!isConnected(device) || !rail.has(serviceUuid, characteristicUuid, GloverRail.WRITE_UUID)) {
            main.post(() -> callback.onWriteFailure(new BleException("Cannot write " + characteristicUuid)));
            return;
        }
        GloverRail target = rail;
        main.post(() -> {
            callback.onWriteSuccess(1, 1, data);
            String reply = target.command(new String(data));
            BleLog.d("rail: " + new String(data) + " -> " + reply);
            if (target.notifyCallback != null) target.notifyCallback.onCharacteristicChanged(reply.getBytes());
        });
    }
}
