package com.selvefen.glo3d.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.selvefen.glo3d.utils.PrefManager

/**
 * Registered by MainActivity for connectivity changes. Uploads held back by the Wi-Fi-only
 * preference start again once Wi-Fi is connected.
 */
class ConnectivityStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (PrefManager(context).isUploadViaWifi && isWifiConnected(context)) {
            UploadManager.startNext(context)
        }
    }

    companion object {
        @JvmStatic
        fun isWifiConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }
    }
}
