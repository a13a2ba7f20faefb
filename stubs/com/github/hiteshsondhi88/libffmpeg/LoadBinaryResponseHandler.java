// Stand-in for libffmpeg's LoadBinaryResponseHandler: callbacks for FFmpeg.loadBinary, all empty by default.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
