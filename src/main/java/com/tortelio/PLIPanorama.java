// Stand-in for the panorama renderer's PLIPanorama: image, camera and hotspots of one panorama.
package com.tortelio;

import android.view.View;

import com.tortelio.hotspots.PLIHotspot;
import com.tortelio.ios.structs.CGPoint;
import com.tortelio.structs.PLPosition;

import java.util.List;

public interface PLIPanorama {
    PLICamera getCamera();

    PLIImage getImage();

    /**
     * Adds this panorama's hotspots to the given list.
     */
    void getHotspots(List<PLIHotspot> hotspots);

    void addHotspot(PLIHotspot hotspot);

    void removeHotspot(PLIHotspot hotspot);

    void removeAllHotspots();

    int hotspotsLength();

    /**
     * Maps a point of the view the panorama is shown in to a point on the ray through it; z 0 gives
     * the near end of the ray, 1 the far end.
     */
    PLPosition convertPointTo3DPoint(View glContext, CGPoint point, float z);
}
