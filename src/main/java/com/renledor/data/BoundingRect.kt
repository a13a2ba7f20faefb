/*
 * Holds a quadrilateral as four OpenCV corner points and lets callers move it one edge at a time.
 * The fromPoints methods fill the corners from a four-point list, scaling each axis up or down.
 * Each edge getter returns the midpoint of its two corners, and the matching setter moves both
 * corners so that this midpoint lands on the given point. Width and height are read from the
 * outermost corner coordinates.
 */
package com.renledor.data

import org.opencv.core.Point

class BoundingRect {
    var topLeft = Point(0.0, 0.0)
    var topRight = Point(0.0, 0.0)
    var bottomLeft = Point(0.0, 0.0)
    var bottomRight = Point(0.0, 0.0)

    constructor()

    /**
     * Puts all four corners at the same point (value, value), which gives a degenerate rectangle.
     */
    constructor(value: Double) {
        topLeft = Point(value, value)
        topRight = Point(value, value)
        bottomLeft = Point(value, value)
        bottomRight = Point(value, value)
    }

    /**
     * Reads the list in the order top-right, top-left, bottom-left, bottom-right, multiplying each
     * x by hRatio and each y by vRatio; the list needs at least four points.
     */
    fun fromPoints(points: List<Point>, hRatio: Double, vRatio: Double) {
        topRight = Point(points[0].x * hRatio, points[0].y * vRatio)
        topLeft = Point(points[1].x * hRatio, points[1].y * vRatio)
        bottomLeft = Point(points[2].x * hRatio, points[2].y * vRatio)
        bottomRight = Point(points[3].x * hRatio, points[3].y * vRatio)
    }

    /**
     * Uses the same corner order as fromPoints but divides by the ratios, so it undoes a
     * fromPoints call made with the same ratios.
     */
    fun fromPoints2(points: List<Point>, hRatio: Double, vRatio: Double) {
        topRight = Point(points[0].x / hRatio, points[0].y / vRatio)
        topLeft = Point(points[1].x / hRatio, points[1].y / vRatio)
        bottomLeft = Point(points[2].x / hRatio, points[2].y / vRatio)
        bottomRight = Point(points[3].x / hRatio, points[3].y / vRatio)
    }

    fun getTop(): Point {
        return Point((topLeft.x + topRight.x) / 2.0, (topLeft.y + topRight.y) / 2.0)
    }

    /**
     * Keeps the edge's offset from its midpoint and re-centers the edge on point, so the edge
     * moves without turning or stretching; for example, corners (0,0) and (10,0) with point (5,3)
     * become (0,3) and (10,3).
     */
    fun setTop(point: Point) {
        val top = getTop()
        val xDist: Double = topLeft.x - top.x
        val yDist: Double = topLeft.y - top.y
        topLeft = Point(point.x + xDist, point.y + yDist)
        topRight = Point(point.x - xDist, point.y - yDist)
    }

    fun getBottom(): Point {
        return Point((bottomLeft.x + bottomRight.x) / 2.0, (bottomLeft.y + bottomRight.y) / 2.0)
    }

    fun setBottom(point: Point) {
        val bottom = getBottom()
        val xDist: Double = bottomLeft.x - bottom.x
        val yDist: Double = bottomLeft.y - bottom.y
        bottomLeft = Point(point.x + xDist, point.y + yDist)
        bottomRight = Point(point.x - xDist, point.y - yDist)
    }

    fun getLeft(): Point {
        return Point((topLeft.x + bottomLeft.x) / 2.0, (topLeft.y + bottomLeft.y) / 2.0)
    }

    /**
     * Does the same translation as setTop, but only topLeft and bottomLeft change.
     */
    fun setLeft(point: Point) {
        val left = getLeft()
        val xDist: Double = topLeft.x - left.x
        val yDist: Double = topLeft.y - left.y
        topLeft = Point(point.x + xDist, point.y + yDist)
        bottomLeft = Point(point.x - xDist, point.y - yDist)
    }

    fun getRight(): Point {
        return Point((topRight.x + bottomRight.x) / 2.0, (topRight.y + bottomRight.y) / 2.0)
    }

    fun setRight(point: Point) {
        val right = getRight()
        val xDist: Double = topRight.x - right.x
        val yDist: Double = topRight.y - right.y
        topRight = Point(point.x + xDist, point.y + yDist)
        bottomRight = Point(point.x - xDist, point.y - yDist)
    }

    /**
     * Measures from the leftmost left corner to the rightmost right corner; abs keeps the result
     * non-negative if the corners are swapped.
     */
    fun width(): Double {
        return Math.abs(Math.max(topRight.x, bottomRight.x) - Math.min(topLeft.x, bottomLeft.x))
    }

    fun height(): Double {
        return Math.abs(Math.max(bottomLeft.y, bottomRight.y) - Math.min(topLeft.y, topRight.y))
    }

    override fun toString(): String {
        return "(topLeft=$topLeft, topRight=$topRight, bottomLeft=$bottomLeft, bottomRight=$bottomRight)"
    }

}
