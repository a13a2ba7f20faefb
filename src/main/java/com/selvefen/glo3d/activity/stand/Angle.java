package com.selvefen.glo3d.activity.stand;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The type Angle.
 */
public class Angle {

    private float degree;

    /**
     * Instantiates a new Angle.
     *
     * @param degree the degree
     */
    public Angle(float degree) {
        this.degree = degree;
    }

    /**
     * Get rounded degree int.
     *
     * @return the rounded degree
     */
    public int getRoundedDegree() {
        return Math.round(degree);
    }

    /**
     * Get degree float.
     *
     * @return the degree
     */
    public Float getDegree() {
        return round(degree);
    }

    /**
     * Get label degree string.
     *
     * @return the label degree
     */
    public String getLabelDegree() {
        return Math.round(this.degree) + "\u00b0";
    }

    /**
     * Get accurate degree float.
     *
     * @return the accurate degree
     */
    public float getAccurateDegree() {
        return degree;
    }

    public static float round(float d) {
        // Rounds to at most two decimals, for example 12.3456 becomes 12.35.
        return Float.valueOf(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(d));
    }

    public static float diff(Angle first, Angle second) {
        return Math.abs(first.degree - second.degree);
    }

    @Override
    public boolean equals(Object obj) {
        Angle other = (Angle) obj;
        // Angles within 0.4999 degrees of each other count as equal, so 10.2 and 10.6 match. The
        // difference is not wrapped, so 359.9 and 0.1 differ by 359.8 and do not match.
        return diff(this, other) < 0.4999f;
    }

}
