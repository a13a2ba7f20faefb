/*
 * Upload result callback: onFinish gets true on success, false on failure.
 */
package com.selvefen.glo3d.firebase;

public interface UploadListener {
    void onFinish(boolean status);
}
