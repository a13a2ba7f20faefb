// Stand-in for the panorama renderer's PLViewListener: callbacks of a PLView, all empty by default.
package com.tortelio;

import android.view.MotionEvent;

import com.tortelio.hotspots.PLIHotspot;
import com.tortelio.ios.UITouch;
import com.tortelio.ios.structs.CGPoint;
import com.tortelio.loaders.PLILoader;
import com.tortelio.structs.PLPosition;
import com.tortelio.transitions.PLITransition;

import java.util.List;

/**
 * Every callback has an empty body, so a subclass overrides only the events it needs and ignores
 * the rest.
 */
public abstract class PLViewListener {

    /**
     * The tapped hotspot arrives with two points for the same tap: the screen point in view pixels
     * and the matching point in 3D scene space.
     */
    public void onDidClickHotspot(PLIView view, PLIHotspot hotspot, CGPoint screenPoint, PLPosition scene3DPoint) {
    }

    // Loader callbacks: this PLView loads images synchronously through setImage and never reports
    // them.
    public void onDidBeginLoader(PLIView view, PLILoader loader) {
    }

    public void onDidCompleteLoader(PLIView view, PLILoader loader) {
    }

    public void onDidErrorLoader(PLIView view, PLILoader loader, String error) {
    }

    public void onDidBeginTransition(PLIView view, PLITransition transition) {
    }

    public void onDidStopTransition(PLIView view, PLITransition transition, int progressPercentage) {
    }

    public void onDidEndTransition(PLIView view, PLITransition transition) {
    }

    /**
     * Zoom in and zoom out come as two separate flags next to the distance, so a handler checks
     * each flag rather than reading a direction from the sign of the distance.
     */
    public void onDidRunZooming(PLIView view, float distance, boolean isZoomIn, boolean isZoomOut) {
    }

    public void onDidLookAtCamera(PLIView view, Object sender, PLICamera camera, float pitch, float yaw, boolean animated) {
    }

    /**
     * The touches are UITouch points; locationInView turns one into another view's coordinates,
     * and the raw MotionEvent is passed along for anything the points lack.
     */
    public void onTouchesBegan(PLIView view, List<UITouch> touches, MotionEvent event) {
    }

    public void onSingleTouche(PLIView view, List<UITouch> touches, MotionEvent event) {
    }
}
