// Stand-in for the Insta360 SDK's IScanBleListener.
package com.arashivision.sdkcamera.camera.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public interface IScanBleListener {
    void onScanStartSuccess();

    /**
     * The simulated manager never calls this, because its scans always start.
     */
    void onScanStartFail();

    void onScanning(BleDevice device);

    void onScanFinish(List<BleDevice> deviceList);
}
