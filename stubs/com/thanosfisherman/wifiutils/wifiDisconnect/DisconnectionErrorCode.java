// Stand-in for WifiUtils' (com.thanosfisherman.wifiutils) DisconnectionErrorCode; the stand-in's disconnect never fails.
package com.thanosfisherman.wifiutils.wifiDisconnect;

public enum DisconnectionErrorCode {
}
