// Stand-in for FastBle's (com.clj.fastble) BleScanCallback.
package com.clj.fastble.callback;

import android.bluetooth.le.ScanResult;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * FastBle's onScanStarted takes a boolean, but this stub's takes an int.
 */
public abstract class BleScanCallback {
    /** success is 1 when the scan started. */
    public abstract void onScanStarted(int success);

    public abstract void onScanReject();

    public abstract void onRawScanResult(int callbackType, ScanResult result);

    public abstract void onScanUpdate(List<BleDevice> scanResultList);

    public abstract void onScanning(BleDevice result);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
