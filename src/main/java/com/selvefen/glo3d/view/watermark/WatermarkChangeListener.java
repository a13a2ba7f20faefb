/*
 * Receives a watermark view's size, position and rotation changes, its content and color, and
 * remove taps, with container size where given.
 */
package com.selvefen.glo3d.view.watermark;

public interface WatermarkChangeListener {
    void onWatermarkSizeChange(int w, int h, int pW, int pH);

    void onWatermarkPositionChange(int x, int y, int pW, int pH);

    void onWatermarkRotateChange(float angle);

    void onWatermarkMetadataChange(String text, int color);

    void onRemoveClick();
}
