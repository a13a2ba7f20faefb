/*
 * Holds a model's editing state: seven integer adjustments that start at 0 and one FilterDTO
 * created with the object and kept for its whole life. Setters replace single values, and
 * setFilter writes into that same FilterDTO, so callers holding getFilterPack's result see the
 * change. resetAdjust and anyAdjustChanged cover only the seven adjustments, while anyChange also
 * asks the filter.
 */
package com.selvefen.glo3d.dto;

import com.selvefen.glo3d.utils.ImageProcessing;

/**
 * Edit settings of a model: seven adjustment values, where 0 means unchanged, and one filter.
 */
public class ReformsDTO {
    private int glo = 0;
    private int gamma = 0;
    private int brightness = 0;
    private int contrast = 0;
    private int sharpness = 0;
    private int saturation = 0;
    private int warmth = 0;
    /**
     * Final and never replaced, so getFilterPack returns the same object each time.
     */
    private final FilterDTO filter = new FilterDTO();

    public int getGlo() { return glo; }
    public void setGlo(int glo) { this.glo = glo; }

    public int getGamma() { return gamma; }
    public void setGamma(int gamma) { this.gamma = gamma; }

    public int getBrightness() { return brightness; }
    public void setBrightness(int brightness) { this.brightness = brightness; }

    public int getContrast() { return contrast; }
    public void setContrast(int contrast) { this.contrast = contrast; }

    public int getSharpness() { return sharpness; }
    public void setSharpness(int sharpness) { this.sharpness = sharpness; }

    public int getSaturation() { return saturation; }
    public void setSaturation(int saturation) { this.saturation = saturation; }

    public int getWarmth() { return warmth; }
    public void setWarmth(int warmth) { this.warmth = warmth; }

    public FilterDTO getFilterPack() { return filter; }

    public void setFilter(ImageProcessing.Filter filter, int value) {
        this.filter.filter = filter;
        this.filter.value = value;
    }

    /**
     * Sets the seven adjustments back to 0; the filter is kept.
     */
    public void resetAdjust() {
        glo = gamma = brightness = contrast = sharpness = saturation = warmth = 0;
    }

    public boolean anyAdjustChanged() {
        return glo != 0 || gamma != 0 || brightness != 0 || contrast != 0
                || sharpness != 0 || saturation != 0 || warmth != 0;
    }

    public boolean anyChange() {
        return anyAdjustChanged() || filter.anyChange();
    }
}
