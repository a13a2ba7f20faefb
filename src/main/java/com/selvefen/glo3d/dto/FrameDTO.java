/*
 * Plain frame record: file names, order, URI and current-frame flag.
 */
package com.selvefen.glo3d.dto;

import android.net.Uri;

public class FrameDTO {
    public String filename;
    public String lightFilename;
    public boolean isCurrent;
    public int order;
    public Uri uri;
}
