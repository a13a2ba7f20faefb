// Stand-in for WifiUtils' (com.thanosfisherman.wifiutils) WifiConnectorBuilder: one connection request.
package com.thanosfisherman.wifiutils;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;

/**
 * Requests are set up by chained calls, then run by start; WifiUtilsBuilder's connectWith makes
 * one.
 */
public interface WifiConnectorBuilder {
    WifiConnectorBuilder setTimeout(long timeoutMillis);

    WifiConnectorBuilder onConnectionResult(ConnectionSuccessListener listener);

    void start();

    interface WifiUtilsBuilder {
        boolean isWifiConnected(String ssid);

        WifiConnectorBuilder connectWith(String ssid, String password);

        void disconnect(DisconnectionSuccessListener listener);
    }
}
