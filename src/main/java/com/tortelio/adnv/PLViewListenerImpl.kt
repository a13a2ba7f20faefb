/*
 * Relays panorama viewer events to the SphereActivity so it can show or hide processing state,
 * reload hotspots and react to taps. Loader and transition callbacks call onProcessingPanorama
 * with false when work begins and true when it ends, stops or fails. Taps are not handled at once:
 * a hotspot click or a single touch only records a pending action, and onSingleTouche starts an
 * animated lookAt. The pending action runs later, in onDidLookAtCamera. The state shared between
 * these callbacks lives in the private flags, so they depend on the viewer firing touch, click and
 * look-at events in that sequence.
 */
package com.tortelio.adnv

import android.view.MotionEvent
import android.view.View
import com.tortelio.PLICamera
import com.tortelio.PLIView
import com.tortelio.PLViewListener
import com.tortelio.hotspots.PLIHotspot
import com.tortelio.ios.UITouch
import com.tortelio.ios.structs.CGPoint
import com.tortelio.loaders.PLILoader
import com.tortelio.structs.PLPosition
import com.tortelio.transitions.PLITransition
import kotlin.math.abs

class PLViewListenerImpl(val s: SphereActivity) : PLViewListener() {
    /**
     * Records whether the hotspot text view was showing when the touch began, so the tap that
     * dismisses it does not also insert a hotspot.
     */
    private var hotspotTextViewVisible = false
    private var mClickedHotspot: PLIHotspot? = null
    private var onHotspotClicked = false
    private var insertHotspot = false
    private var onSingleTouchLat: Float? = null
    private var onSingleTouchLng: Float? = null

    /**
     * Field of view at the last hotspot reload; starts at 0, so the first zoom event with a field
     * of view above 7 triggers a reload.
     */
    private var prevFov = 0F


    override fun onDidClickHotspot(view: PLIView, hotspot: PLIHotspot, screenPoint: CGPoint, scene3DPoint: PLPosition) {
        // Only remembers the hotspot here; the activity is told once the camera look-at finishes.
        mClickedHotspot = hotspot
        // hotspot click расчитывается в методе didLookAtCamera
        onHotspotClicked = true
    }

    override fun onDidBeginLoader(view: PLIView, loader: PLILoader) {
        s.onProcessingPanorama(false)
    }

    override fun onDidCompleteLoader(view: PLIView, loader: PLILoader) {
        s.onProcessingPanorama(true)
    }

    override fun onDidErrorLoader(view: PLIView, loader: PLILoader, error: String) {
        s.onProcessingPanorama(true)
    }

    override fun onDidBeginTransition(view: PLIView, transition: PLITransition) {
        s.onProcessingPanorama(false)
    }

    override fun onDidStopTransition(view: PLIView, transition: PLITransition, progressPercentage: Int) {
        s.onProcessingPanorama(true)
    }

    override fun onDidEndTransition(view: PLIView, transition: PLITransition) {
        s.onProcessingPanorama(true)
    }

    override fun onDidRunZooming(view: PLIView?, distance: Float, isZoomIn: Boolean, isZoomOut: Boolean) {
        // hardcode, но работает
        val fov = view?.panorama?.camera?.fov ?: 0F
        // Throttles reloads. For example, with prevFov 60, a field of view of 65 differs by 5 and
        // is ignored, while 68 differs by 8, reloads and becomes the new prevFov.
        if (abs(fov - prevFov) > 7) {
            prevFov = fov
            s.reloadPanoramaHotspots()
        }
    }

    override fun onDidLookAtCamera(view: PLIView?, sender: Any?, camera: PLICamera?, pitch: Float, yaw: Float, animated: Boolean) {
        // Runs after the animated lookAt from onSingleTouche, so the activity acts once the camera
        // has turned to the tapped point.
        if (onHotspotClicked && mClickedHotspot != null) {
            onHotspotClicked = false
            s.handleHotspotClick(mClickedHotspot!!)
        }
        if (insertHotspot) {
            insertHotspot = false
            // The coordinates were stored by onSingleTouche in the same call that set
            // insertHotspot, so they are set whenever this branch runs.
            s.insertHotspot(this.onSingleTouchLat!!, this.onSingleTouchLng!!)
        }
    }

    override fun onTouchesBegan(view: PLIView?, touches: List<UITouch>?, event: MotionEvent?) {
        // Must be read before hide() below, or it would always see the view as hidden.
        hotspotTextViewVisible = s.hotspotTextView.visibility == View.VISIBLE
        s.hotspotTextView.hide()
    }

    override fun onSingleTouche(view: PLIView, touches: List<UITouch>, event: MotionEvent) {
        if (touches.size == 1) {
            val coord = HotspotHelper(view).getCoord(touches[0])
            // Inserting a hotspot needs edit mode, no hotspot click pending and no text view being
            // dismissed by this tap.
            insertHotspot = s.isEditMode && !onHotspotClicked && !hotspotTextViewVisible
            onSingleTouchLat = coord.pitch
            onSingleTouchLng = coord.yaw
            s.camera.lookAt(coord.pitch, coord.yaw, true)
        }
    }
}
