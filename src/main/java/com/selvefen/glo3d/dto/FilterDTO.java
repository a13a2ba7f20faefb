/*
 * Holds an image filter choice and its value; anyChange reports a change only when the filter is
 * not Normal.
 */
package com.selvefen.glo3d.dto;

import com.selvefen.glo3d.utils.ImageProcessing;

public class FilterDTO {
    public ImageProcessing.Filter filter;
    public int value;

    public FilterDTO() {
        filter = ImageProcessing.Filter.Normal;
        value = 0;
    }

    public boolean anyChange() {
        return filter != ImageProcessing.Filter.Normal;
    }
}
