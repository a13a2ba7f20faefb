/*
 * Joins a given Wi-Fi network from the app on Android 10 and later and reports progress as status
 * codes. connectToWiFi saves a network suggestion and files a specifier request with this object
 * as the callback. Platform callbacks and direct checks each post a status through a main-looper
 * Handler, which turns it into text and calls the stored callback. clearConnectionResources undoes
 * the request, the process binding, queued statuses and the stored credentials.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.NetworkSpecifier
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

class NetworkManager private constructor(val context: AppCompatActivity) : ConnectivityManager.NetworkCallback() {
    companion object {

        private var instance: NetworkManager? = null

        /**
         * Keeps the first activity ever passed. Later calls return that same instance and ignore
         * their argument, even after clearConnectionResources.
         */
        fun getInstance(context: AppCompatActivity): NetworkManager {
            if (instance == null) {
                instance = NetworkManager(context)
            }
            return instance!!
        }
    }

    /**
     * Each status travels as its ordinal in Message.what and is decoded with values() on the main
     * thread.
     */
    enum class NetworkCheckingStatus {
        StartConnecting,
        InfoEmpty,
        Lost,
        RetryConnecting,
        NotFound,
        NotSupport,
        Connected,
        InternetConnected
    }
    private var ssid = ""
    private var password = ""
    private var mConnectivityManager: ConnectivityManager? = null
    /**
     * True while this callback is registered through requestNetwork.
     */
    private var isRequested = false
    private var mNetworkCheckingCallback: ((status: NetworkCheckingStatus, msg: String) -> Unit)? = null
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val status = NetworkCheckingStatus.values()[msg.what]
            mNetworkCheckingCallback?.invoke(status, msg(status))
        }

        // Reads ssid when the message is handled, not when it was posted. A newer connectToWiFi
        // call made before delivery therefore changes the text of earlier statuses.
        fun msg(s: NetworkCheckingStatus): String {
            return when (s) {
                NetworkCheckingStatus.NotSupport ->
                    "Your device doesn't support auto connect Wifi!"
                NetworkCheckingStatus.StartConnecting ->
                    "Connecting to $ssid"
                NetworkCheckingStatus.RetryConnecting ->
                    "Retry connecting to $ssid"
                NetworkCheckingStatus.NotFound ->
                    "$ssid not found."
                NetworkCheckingStatus.InfoEmpty ->
                    "Connection information not found."
                NetworkCheckingStatus.Connected ->
                    "$ssid available."
                NetworkCheckingStatus.Lost ->
                    "Connection lost... $ssid."
                NetworkCheckingStatus.InternetConnected ->
                    "Internet available."
            }
        }
    }


    fun connectToWiFi(ssid0: String, password0: String, callback: ((state: NetworkCheckingStatus,  msg: String) -> Unit)?) {
        Log.e("network-manager","connectToWiFi:" + ssid0)
        this.ssid = ssid0
        this.password = password0
        mNetworkCheckingCallback = callback
        // An empty SSID or password stops here with InfoEmpty. Credentials and callback are stored
        // first, so the callback still receives this status.
        if (ssid0.isEmpty() || this.password.isEmpty()) {
            onStatusChanged(NetworkCheckingStatus.InfoEmpty)
            return
        }

        onStatusChanged(NetworkCheckingStatus.StartConnecting)
        if (mConnectivityManager == null) {
            mConnectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }
        // Below Q the callback sees StartConnecting followed by NotSupport, and no suggestion or
        // request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onStatusChanged(NetworkCheckingStatus.NotSupport)
            return
        }

        saveNetwork()

        // The specifier accepts only a network with this exact SSID and a WPA2 passphrase.
        val specifier: NetworkSpecifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(this.password)
            .build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()

        // Outcomes arrive through onAvailable or onUnavailable on this object. A repeat call first
        // drops the earlier request, as the platform refuses a callback registered twice.
        if (isRequested) mConnectivityManager?.unregisterNetworkCallback(this)
        mConnectivityManager?.requestNetwork(request, this)
        isRequested = true
    }

    fun saveNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiNetworkSuggestion = WifiNetworkSuggestion.Builder()
                .setSsid(ssid).setWpa2Passphrase(password).setPriority(9999).setIsAppInteractionRequired(false).build()
            wifiManager.removeNetworkSuggestions(listOf(wifiNetworkSuggestion))
            val retCode = wifiManager.addNetworkSuggestions(listOf(wifiNetworkSuggestion))
            Log.e("network-manager", "saveNetwork:" + retCode)
        }
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        // Connected is reported only if binding the whole process to the network succeeds, so the
        // app's later sockets use that network by default.
        if (mConnectivityManager?.bindProcessToNetwork(network) == true) {
            onStatusChanged(NetworkCheckingStatus.Connected)
        }
    }

    override fun onUnavailable() {
        super.onUnavailable()
        // The platform's failure to satisfy the request is reported as NotFound.
        onStatusChanged(NetworkCheckingStatus.NotFound)
    }

    private fun onStatusChanged(v: NetworkCheckingStatus) {
        // The -1 arguments are unused. Posting through the main-looper handler moves statuses from
        // callback threads to the main thread in the order they were posted.
        mHandler.obtainMessage(v.ordinal, -1, -1).sendToTarget()
    }

    fun clearConnectionResources() {
        Log.e("network-manager","clearConnectionResources:" + ssid)
        mNetworkCheckingCallback = null
        // The callback is cleared and queued messages removed, so no status reaches the caller
        // after this. bindProcessToNetwork(null) restores default routing.
        mHandler.removeCallbacksAndMessages(null)
        mConnectivityManager?.bindProcessToNetwork(null)
        // Below Q the manager is set but no request is made, so there is nothing to unregister.
        if (isRequested) mConnectivityManager?.unregisterNetworkCallback(this)
        isRequested = false
        mConnectivityManager = null
        password = ""
        ssid = ""
    }
}
