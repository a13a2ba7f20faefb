// Stand-in for the BLE peripheral behind FastBle (com.clj.fastble): a simulated Glover rail on the Nordic UART service.
package com.clj.fastble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Takes the app's text commands on the write characteristic ("F secs" forward, "R secs" reverse,
 * "P" park, "C" status) and answers each on the notify characteristic with its battery voltage,
 * "V=4.65" (3.3 V empty, 4.7 V full, as the app reads it). Driving runs for the given seconds and
 * drains the battery. The rail is named GLOVER, the app's default.
 */
public class GloverRail {
    static final String SERVICE_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    static final String WRITE_UUID = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    static final String NOTIFY_UUID = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";
    private static final float FULL_VOLTS = 4.7f, EMPTY_VOLTS = 3.3f, VOLTS_PER_DRIVE_MS = 0.5e-6f;

    final BleDevice device = new BleDevice("GLOVER", "02:00:00:00:0C:01");
    private final List<BluetoothGattService> services;
    boolean connected;
    BleNotifyCallback notifyCallback;
    BleGattCallback gattCallback;

    private float volts = FULL_VOLTS;
    /** Driving time in ms from the start end of the rail; direction 1 forward, -1 reverse, 0 parked. */
    private long position;
    private int direction;
    private long driveFrom, driveUntil;

    GloverRail() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(NOTIFY_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        services = Collections.singletonList(service);
    }

    /** The rail's GATT table. */
    public List<BluetoothGattService> getServices() {
        return services;
    }

    boolean has(String serviceUuid, String characteristicUuid, String expected) {
        return SERVICE_UUID.equalsIgnoreCase(serviceUuid) && expected.equalsIgnoreCase(characteristicUuid);
    }

    /** Runs one command and returns the reply. */
    String command(String cmd) {
        long now = SystemClock.uptimeMillis();
        settle(now);
        String[] parts = cmd.trim().split(" +");
        switch (parts[0]) {
            case "F":
            case "R":
                direction = "F".equals(parts[0]) ? 1 : -1;
                driveFrom = now;
                driveUntil = now + Long.parseLong(parts[1]) * 1000;
                break;
            case "P":
                direction = 0;
                break;
        }
        return String.format(Locale.US, "V=%.2f", volts);
    }

    /** Moves the rail and drains the battery for the driving done since the last command. */
    private void settle(long now) {
        if (direction == 0) return;
        long driven = Math.min(now, driveUntil) - driveFrom;
        position += direction * driven;
        volts = Math.max(EMPTY_VOLTS, volts - driven * VOLTS_PER_DRIVE_MS);
        driveFrom = now;
        if (now >= driveUntil) direction = 0;
    }
}
