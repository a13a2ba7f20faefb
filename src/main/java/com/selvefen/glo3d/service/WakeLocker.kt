/*
 * Holds at most one partial wake lock at a time, replacing any earlier lock on acquire.
 */
package com.selvefen.glo3d.service

import android.content.Context
import android.os.PowerManager
import android.util.Log

object WakeLocker {
    private var wakeLock: PowerManager.WakeLock? = null
    fun acquire(context: Context) {
        // Releasing first keeps a second acquire from leaving the earlier lock held.
        release()
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag")
        wakeLock?.acquire()
        Log.e("WakeLocker", "acquire")
    }

    fun release() {
        if (wakeLock != null) {
            wakeLock!!.release()
            wakeLock = null
        }
        Log.e("WakeLocker", "release")
    }
}
