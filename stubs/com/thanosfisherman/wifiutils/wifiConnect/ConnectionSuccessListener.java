// Stand-in for WifiUtils' (com.thanosfisherman.wifiutils) ConnectionSuccessListener.
package com.thanosfisherman.wifiutils.wifiConnect;

public interface ConnectionSuccessListener {
    void success();

    void failed(ConnectionErrorCode errorCode);
}
