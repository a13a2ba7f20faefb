// Stand-in for WifiUtils' (com.thanosfisherman.wifiutils) ConnectionErrorCode: why a join failed.
package com.thanosfisherman.wifiutils.wifiConnect;

public enum ConnectionErrorCode {
    COULD_NOT_ENABLE_WIFI
}
