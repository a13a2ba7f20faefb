// Stand-in for WifiUtils (com.thanosfisherman.wifiutils): joins and leaves a Wi-Fi network; a join fails while the phone's Wi-Fi is off.
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;

/**
 * The phone's current network is one SSID per application (kept while the process runs). A join
 * makes it current, a disconnect clears it; results arrive on the main looper.
 */
public class WifiUtils implements WifiConnectorBuilder.WifiUtilsBuilder {
    private static Context app;
    private static String connectedSsid;

    private final Handler main = new Handler(Looper.getMainLooper());

    private WifiUtils(Context context) {
        Context appContext = context.getApplicationContext();
        if (app != appContext) {
            app = appContext;
            connectedSsid = null;
        }
    }

    public static WifiConnectorBuilder.WifiUtilsBuilder withContext(Context context) {
        return new WifiUtils(context);
    }

    @Override
    public boolean isWifiConnected(String ssid) {
        return ssid != null && ssid.equals(connectedSsid);
    }

    @Override
    public WifiConnectorBuilder connectWith(String ssid, String password) {
        return new WifiConnectorBuilder() {
            private ConnectionSuccessListener listener;

            /** The join completes or fails at once, so the timeout never runs out. */
            @Override
            public WifiConnectorBuilder setTimeout(long timeoutMillis) {
                return this;
            }

            @Override
            public WifiConnectorBuilder onConnectionResult(ConnectionSuccessListener listener) {
                this.listener = listener;
                return this;
            }

            @Override
            public void start() {
                WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                if (wifi == null || !wifi.isWifiEnabled()) {
                    if (listener != null) main.post(() -> listener.failed(ConnectionErrorCode.COULD_NOT_ENABLE_WIFI));
                    return;
                }
                connectedSsid = ssid;
                if (listener != null) main.post(listener::success);
            }
        };
    }

    @Override
    public void disconnect(DisconnectionSuccessListener listener) {
        connectedSsid = null;
        main.post(listener::success);
    }
}
