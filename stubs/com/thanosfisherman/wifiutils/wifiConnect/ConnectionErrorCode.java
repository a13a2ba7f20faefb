// Stand-in for WifiUtils' (com.thanosfisherman.wifiutils) ConnectionErrorCode; the stand-in's connect never fails.
package com.thanosfisherman.wifiutils.wifiConnect;

public enum ConnectionErrorCode {
}
