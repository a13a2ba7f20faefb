/*
 * Callback pair reporting model download progress figures and a finishing status.
 */
package com.selvefen.glo3d.firebase;

public interface DownloadModelListener {
    void onFinish(int status);

    void onProgress(int totalDownloadSize, int bytesDownloaded, double percent, boolean ended);
}
