package com.selvefen.glo3d.utils;

import android.os.Build;

/**
 * Names this device model for per-device settings stored in the database.
 */
public class DeviceNameManager {

    /**
     * Manufacturer and model joined by "_", with characters a database key may not hold
     * (. # $ [ ] /) and spaces replaced by "_", e.g. "samsung_SM-G991B".
     */
    public static String getDeviceNameAsKey() {
        String name = Build.MANUFACTURER + "_" + Build.MODEL;
        return name.trim().replaceAll("[.#$\\[\\]/\\s]", "_");
    }
}
