package com.selvefen.glo3d.automotive.pano360.theta360.network;

/**
 * Summing the lengths passed to onDataReceived gives progress against onTotalSize's value.
 */
public interface HttpDownloadListener {

    /**
     * Total size of download file.
     *
     * @param totalSize Total size(bytes)
     */
    void onTotalSize(long totalSize);

    /**
     * Size of received data.
     *
     * @param length Size of received
     */
    void onDataReceived(int length);
}
