// Stand-in for ML Kit's Barcode: one decoded code with its text and position in the upright image.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Holds only the raw text and points; ML Kit's Barcode also reports the format and a typed value.
 */
public class Barcode {
    public static final int FORMAT_ALL_FORMATS = 0;

    private final String rawValue;
    private final Point[] cornerPoints;

    public Barcode(String rawValue, Point[] cornerPoints) {
        this.rawValue = rawValue;
        this.cornerPoints = cornerPoints;
    }

    public String getRawValue() {
        return rawValue;
    }

    public Point[] getCornerPoints() {
        return cornerPoints;
    }

    public Rect getBoundingBox() {
        if (cornerPoints.length == 0) {
            return null;
        }
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point p : cornerPoints) {
            box.union(p.x, p.y);
        }
        return box;
    }
}
