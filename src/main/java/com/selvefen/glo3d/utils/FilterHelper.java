package com.selvefen.glo3d.utils;

import com.selvefen.glo3d.dto.FilterDTO;

/**
 * Runs the ImageProcessing wrapper of the chosen filter over one frame.
 */
public class FilterHelper {

    /**
     * src and dst are frame names without extension in the internal directory (they may be the
     * same, to filter in place). Normal or no filter leaves the frame untouched.
     */
    public static void applyFilter(ImageProcessing ip, FilterDTO filter, String src, String dst, String ext) {
        if (filter == null || filter.filter == null) return;
        int v = filter.value;
        switch (filter.filter) {
            case Normal:
                break;
            case Clarendon:
                ip.clarendon_(src, dst, ext, v);
                break;
            case Gingham:
                ip.gingham_(src, dst, ext, v);
                break;
            case Gray:
                ip.gray_(src, dst, ext, v);
                break;
            case Hefe:
                ip.hefe_(src, dst, ext, v);
                break;
            case Hudson:
                ip.hudson_(src, dst, ext, v);
                break;
            case HueRotate:
                ip.hueRotate_(src, dst, ext, v);
                break;
            case Juno:
                ip.juno_(src, dst, ext, v);
                break;
            case Lark:
                ip.lark_(src, dst, ext, v);
                break;
            case Ludwig:
                ip.ludwig_(src, dst, ext, v);
                break;
            case Moon:
                ip.moon_(src, dst, ext, v);
                break;
            case Reyes:
                ip.reyes_(src, dst, ext, v);
                break;
            case Sepia:
                ip.sepia_(src, dst, ext, v);
                break;
            case SepiaTone:
                ip.sepiaTone_(src, dst, ext, v);
                break;
            case Sierra:
                ip.sierra_(src, dst, ext, v);
                break;
            case Willow:
                ip.willow_(src, dst, ext, v);
                break;
            case XProII:
                ip.xProII_(src, dst, ext, v);
                break;
        }
    }
}
