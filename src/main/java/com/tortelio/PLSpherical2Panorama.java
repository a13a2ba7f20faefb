// Stand-in for the panorama renderer's PLSpherical2Panorama: an equirectangular (2:1) panorama.
package com.tortelio;

import android.view.View;

import com.tortelio.hotspots.PLIHotspot;
import com.tortelio.ios.structs.CGPoint;
import com.tortelio.structs.PLPosition;

import java.util.ArrayList;
import java.util.List;

public class PLSpherical2Panorama implements PLIPanorama {

    private static final float NEAR = 0.1f;
    private static final float FAR = 100f;

    private final PLCamera mCamera = new PLCamera();
    private final List<PLIHotspot> mHotspots = new ArrayList<>();
    private PLIImage mImage;
    // The view showing this panorama, or null.
    private PLView mView;

    void attach(PLView view) {
        mView = view;
        mCamera.attach(view);
    }

    public void setImage(PLIImage image) {
        mImage = image;
        if (mView != null) mView.onPanoramaChanged();
    }

    @Override
    public PLIImage getImage() {
        return mImage;
    }

    @Override
    public PLICamera getCamera() {
        return mCamera;
    }

    @Override
    public void getHotspots(List<PLIHotspot> hotspots) {
        hotspots.addAll(mHotspots);
    }

    @Override
    public void addHotspot(PLIHotspot hotspot) {
        mHotspots.add(hotspot);
        if (mView != null) mView.onPanoramaChanged();
    }

    @Override
    public void removeHotspot(PLIHotspot hotspot) {
        mHotspots.remove(hotspot);
        if (mView != null) mView.onPanoramaChanged();
    }

    @Override
    public void removeAllHotspots() {
        mHotspots.clear();
        if (mView != null) mView.onPanoramaChanged();
    }

    @Override
    public int hotspotsLength() {
        return mHotspots.size();
    }

    /**
     * The view shows the panorama linearly, fov degrees across its width and the same number of
     * pixels per degree vertically, centred on the camera. The point's pitch/yaw become the
     * direction (-cos p sin y, sin p, cos p cos y), scaled to the near or far end of the ray.
     */
    @Override
    public PLPosition convertPointTo3DPoint(View glContext, CGPoint point, float z) {
        float pitch = mCamera.getPitch();
        float yaw = mCamera.getYaw();
        int w = glContext != null ? glContext.getWidth() : 0;
        if (w > 0) {
            float degPerPx = mCamera.getFov() / w;
            yaw += (point.x - w / 2f) * degPerPx;
            pitch -= (point.y - glContext.getHeight() / 2f) * degPerPx;
            pitch = Math.max(-90f, Math.min(90f, pitch));
        }
        double p = Math.toRadians(pitch);
        double y = Math.toRadians(yaw);
        float r = NEAR + (FAR - NEAR) * z;
        return PLPosition.PLPositionMake(
                (float) (-Math.cos(p) * Math.sin(y)) * r,
                (float) Math.sin(p) * r,
                (float) (Math.cos(p) * Math.cos(y)) * r);
    }
}
