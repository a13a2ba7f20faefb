// Stand-in for the Insta360 SDK's WorkWrapper: the files of one capture on the camera.
package com.arashivision.sdkmedia.work;

import com.arashivision.sdkcamera.camera.InstaCameraManager;

/**
 * Holds camera paths (as onCaptureFinish gives them). Their names read KIND_date_time_n_lens_i.ext,
 * lens 3 being both lenses.
 */
public class WorkWrapper {
    private final String[] paths;
    private final String prefix;

    public WorkWrapper(String[] cameraPaths) {
        this(cameraPaths, null);
    }

    WorkWrapper(String[] cameraPaths, String httpPrefix) {
        this.paths = cameraPaths;
        this.prefix = httpPrefix;
    }

    /** With the prefix, full URLs to read the files from; without, the camera paths. */
    public String[] getUrls(boolean withPrefix) {
        if (!withPrefix) return paths.clone();
        String p = prefix != null ? prefix : InstaCameraManager.getInstance().getCameraHttpPrefix();
        String[] urls = new String[paths.length];
        for (int i = 0; i < paths.length; i++) urls[i] = p + paths[i];
        return urls;
    }

    public String[] getUrlsForDelete() {
        return paths.clone();
    }

    public boolean isVideo() {
        return paths.length > 0 && paths[0].endsWith(".mp4");
    }

    public boolean isPanoramaFile() {
        if (paths.length == 0) return false;
        String[] parts = paths[0].substring(paths[0].lastIndexOf('/') + 1).split("_");
        return parts.length >= 2 && "3".equals(parts[parts.length - 2]);
    }
}
