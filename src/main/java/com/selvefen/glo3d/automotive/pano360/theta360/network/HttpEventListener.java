/*
 * Callbacks for status checks, a changed latest file URL, completion and errors.
 */
package com.selvefen.glo3d.automotive.pano360.theta360.network;

public interface HttpEventListener {
    void onCheckStatus(boolean newStatus);

    void onObjectChanged(String latestFileUrl);

    void onCompleted();

    void onError(String errorMessage);
}
