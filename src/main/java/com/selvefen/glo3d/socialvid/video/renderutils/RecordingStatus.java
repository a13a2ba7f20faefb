package com.selvefen.glo3d.socialvid.video.renderutils;

/**
 * State of a social video recording: Requested is a start asked for but not yet running.
 */
public enum RecordingStatus {
    Off,
    Requested,
    On,
    Pause,
    Resume
}
