// Stands in for the VideoTrimmer library's VideoTrimmingListener callback interface.
package com.selvefen.glo3d.activity.trim.interfaces;

import android.net.Uri;

public interface VideoTrimmingListener {
    void onVideoPrepared();

    void onErrorWhileViewingVideo(int what, int extra);

    void onTrimStarted();

    /** The trimmed copy, written to the view's destination file. */
    void onFinishedTrimming(Uri uri);

    void onRangeUpdated(int startTimeInMs, int endTimeInMs);
}
