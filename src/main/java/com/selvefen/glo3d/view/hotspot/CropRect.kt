/*
 * Maps hotspot positions between the full frame of a model's largest images and a cropped view of
 * it, and rewrites stored hotspot positions after a crop or a rotation. Crop insets are kept in
 * pixels of the largest frame, while hotspot positions are fractions of the full frame. getXY and
 * getLT convert between the two for a view of a given size. isValid and adjust use the same insets
 * to drop hotspots outside the crop and renormalize the rest, and the companion turns stored
 * fractions by quarter and half turns.
 */
package com.selvefen.glo3d.view.hotspot

import android.graphics.PointF

import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.HotspotPosPack
import com.selvefen.glo3d.datapack.ModelPack
import com.yalantis.ucrop.model.CropParams

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class CropRect(
    val c: CropParams?,
    val modelPack: ModelPack?
) {
    /**
     * Sets only the frame size, so the insets stay zero and the conversions reduce to plain
     * scaling; init runs first and does nothing here because modelPack is null.
     */
    constructor(orgWidth: Int, orgHeight: Int) : this(c = null, modelPack = null) {
        width = orgWidth
        height = orgHeight
    }

    /**
     * Insets in largest-frame pixels; right and bottom count inward from the right and bottom
     * edges, so the cropped width is width - left - right.
     */
    var left: Float = 0f
    var top: Float = 0f
    var right: Float = 0f
    var bottom: Float = 0f
    var width: Int = 0
    var height: Int = 0

    var rotate = 0f

    init {
        if (modelPack != null) {
            val info1 = modelPack.smallestImageInfo
            val info2 = modelPack.largestImageInfo
            width = info2.width
            height = info2.height

            if (c != null && c.shouldCrop) {
                // The crop is made on the smallest frames and scaled up to the largest: left 40
                // on 480-wide frames is 160 on 1920-wide ones.
                val scale = info2.width.toFloat() / info1.width
                left = c.left * scale
                top = c.top * scale
                // Right inset is whatever lies past the crop's far edge: with left 40, width 400
                // and scale 4 the crop ends at 1760, so right is 1920 - 1760 = 160.
                right = width - (c.left + c.width) * scale
                bottom = height - (c.top + c.height) * scale
            }
        }
    }

    fun getXY(widthView: Float, heightView: Float, posLeft: Float, posTop: Float): PointF {
        val x = getX(widthView, posLeft)
        val y = getY(heightView, posTop)
        return PointF(x, y)
    }

    fun getLT(widthView: Float, heightView: Float, x: Float, y: Float): PointF {
        val left = getLeft(widthView, x)
        val top = getTop(heightView, y)
        return PointF(left, top)
    }

    /**
     * Shifts a full-frame fraction by the left inset and divides by the cropped width: on a
     * 1920-wide frame with 160 cut from each side, 0.5 gives 800 / 1600 = 0.5 of widthView, which
     * is 400 on an 800-pixel view.
     */
    private fun getX(widthView: Float, posLeft: Float): Float {
        return (posLeft * width - left) / (width - left - right) * widthView
    }

    private fun getY(heightView: Float, posTop: Float): Float {
        return (posTop * height - top) / (height - top - bottom) * heightView
    }

    /**
     * Inverse of getX: 400 on an 800-pixel view is 0.5 of the 1600 cropped width; adding 160 gives
     * 960, which is 0.5 of 1920.
     */
    private fun getLeft(widthView: Float, x: Float): Float {
        return (x / widthView * (width - left - right) + left) / width
    }

    private fun getTop(heightView: Float, y: Float): Float {
        return (y / heightView * (height - top - bottom) + top) / height
    }

    /**
     * True only if every local frame of the hotspot lies inside the crop, edges included; a
     * hotspot with no frames passes.
     */
    fun isValid(hotspot: HotspotPack): Boolean {
        val w = width - left - right
        val h = height - top - bottom
        hotspot.localFrames.forEach { (key, value) ->
            val x = value.left * width - left
            val y = value.top * height - top
            if (x < 0 || x > w || y < 0 || y > h) {
                return false
            }
        }
        return true
    }

    /**
     * Requires modelPack. A hotspot whose frames all lie inside the crop gets its positions
     * rewritten in place as fractions of the cropped region, and any other hotspot is dropped;
     * isValid always sees positions that have not been rewritten yet.
     */
    fun adjust() {
        val iterator = modelPack!!.image360Hotspots.iterator()
        while (iterator.hasNext()) {
            val hotspot = iterator.next()
            if (isValid(hotspot)) {
                val w = width - left - right
                val h = height - top - bottom
                hotspot.localFrames.forEach { (key, value) ->
                    val x = (value.left * width - left) / w
                    val y = (value.top * height - top) / h
                    value.left = x
                    value.top = y
                }
            } else {
                // Removing through the iterator keeps the ongoing loop over the same list valid.
                iterator.remove()
            }
        }
    }

    companion object {

        /**
         * Turns every hotspot frame of the model, using the model's own width and height as the
         * size before rotation.
         */
        fun rotateAdjust(modelPack: ModelPack, angle: Float) {
            val width = modelPack.width.toFloat()
            val height = modelPack.height.toFloat()

            val rotatedWidth = if (angle == 90f || angle == -90f) height else width
            val rotatedHeight = if (angle == 90f || angle == -90f) width else height

            val oldCenter = PointF(width / 2f, height / 2f)

            modelPack.image360Hotspots.forEach { hotspot ->
                hotspot.localFrames.forEach { (_, posPack) ->
                    rotatePoint(angle, posPack, width, height)
                }
            }
        }

        /**
         * Handles only 90, 180 and -90, and any other angle leaves the frame unchanged. At 90 a
         * point at left 0.25, top 0.1 moves to left 0.9, top 0.25, so the old top edge becomes the
         * new right edge.
         */
        private fun rotatePoint(rotateAngle: Float, frame: HotspotPosPack, oldWidth: Float, oldHeight: Float) {
            val x = frame.left * oldWidth
            val y = frame.top * oldHeight

            if (rotateAngle == 90f) {
                frame.left = (oldHeight - y) / oldHeight
                frame.top = x / oldWidth
            } else if (rotateAngle == 180f) {
                frame.left = (oldWidth - x) / oldWidth
                frame.top = (oldHeight - y) / oldHeight
            } else if (rotateAngle == -90f) {
                frame.left = y / oldHeight
                frame.top = (oldWidth - x) / oldWidth
            }
        }

        private fun rotatePoint1(center: PointF, x: Float, y: Float, degrees: Float): PointF {
            val cx = center.x
            val cy = center.y
            val angleRadians = degrees * Math.PI / 180
            val rotatedX = cx + (x - cx) * cos(angleRadians) - (y - cy) * sin(angleRadians)
            val rotatedY = cy + (x - cx) * sin(angleRadians) + (y - cy) * cos(angleRadians)
            return PointF(rotatedX.toFloat(), rotatedY.toFloat())
        }

        private fun rotatePoint2(center: PointF, x: Float, y: Float, degrees: Float): PointF {
            val cx = center.x
            val cy = center.y
            val angleRadians = degrees * Math.PI / 180
            val sin = sin(angleRadians).toFloat()
            val cos = cos(angleRadians).toFloat()
            val rotatedX = (x - cx) * cos - (y - cy) * sin + cx
            val rotatedY = (x - cx) * sin + (y - cy) * cos + cy
            return PointF(rotatedX, rotatedY)
        }

        fun rotatePoint3(center: PointF, x: Float, y: Float, degrees: Float): PointF {
            val distance = sqrt(((x - center.x) * (x - center.x) + (y - center.y) * (y - center.y)).toDouble()).toFloat()
            val arc = atan2((y - center.y).toDouble(), (x - center.x).toDouble()).toFloat()
            val newArc = arc + degrees * Math.PI / 180

            val rotatedX = center.x + distance * cos(newArc)
            val rotatedY = center.y + distance * sin(newArc)
            return PointF(rotatedX.toFloat(), rotatedY.toFloat())
        }

    }

}
