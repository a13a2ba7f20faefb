/*
 * Plain data holder for a camera's fingerprint and current state, with every field public and
 * written directly; the nested state object and its error list are created at construction, so a
 * freshly built instance has neither of them null.
 */
package com.selvefen.glo3d.automotive.pano360.theta360.network;

import java.util.ArrayList;
import java.util.List;

public class CameraInfo {

    public String fingerprint;

    public State state = new State();

    public static class State {

        public String apiVersion;

        public String batteryState;

        public float batteryLevel;

        public String captureStatus;

        public String latestFileUrl;

        public long recordedTime;

        public long recordableTime;

        public List<String> cameraError = new ArrayList<>();

        public int capturedPictures;

        public boolean pluginRunning;

        public boolean pluginWebServer;

        public String storageUri;
    }
}
