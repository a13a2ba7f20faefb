// Stand-in for the panorama renderer's PLIView: the view a panorama is shown in.
package com.tortelio;

import android.view.View;

public interface PLIView {
    View getGLSurfaceView();

    /**
     * There is no GL here: the context is the view the panorama is drawn in, whose size the
     * panorama needs to map screen points.
     */
    View getGLContext();

    PLIPanorama getPanorama();
}
