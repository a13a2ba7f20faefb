// Stand-in for the panorama renderer's PLHotspot: keeps id, position (atv = pitch, ath = yaw), textures and data.
package com.tortelio.hotspots;

import com.tortelio.PLIImage;

import java.util.ArrayList;
import java.util.List;

public class PLHotspot implements PLIHotspot {

    private final long mIdentifier;
    private final float mAtv;
    private final float mAth;
    private final List<PLIImage> mImages = new ArrayList<>();
    private Object mData;

    /**
     * width and height are the marker's size on the unit sphere; the view draws the texture at its
     * own pixel size, so they are not kept.
     */
    public PLHotspot(long identifier, PLIImage image, float atv, float ath, float width, float height) {
        mIdentifier = identifier;
        mAtv = atv;
        mAth = ath;
        if (image != null) mImages.add(image);
    }

    @Override
    public long getIdentifier() {
        return mIdentifier;
    }

    @Override
    public float getAtv() {
        return mAtv;
    }

    @Override
    public float getAth() {
        return mAth;
    }

    @Override
    public Object getData() {
        return mData;
    }

    @Override
    public void setData(Object data) {
        mData = data;
    }

    @Override
    public PLIImage getImage() {
        return mImages.isEmpty() ? null : mImages.get(mImages.size() - 1);
    }

    @Override
    public void addImage(PLIImage image) {
        mImages.add(image);
    }

    @Override
    public void removeAllTextures() {
        mImages.clear();
    }
}
