/*
 * Compares floats and doubles within a tolerance and clamps float, long, int and double values
 * into an inclusive range.
 */
package com.selvefen.glo3d.view.imageview.zoomlayout;

/*
 * 숫자 비교를 보다 쉽게하고, 오차 범위를 고려한 비교를 가능하게 하기위한 클래스이다.
 */
public class NumberUtils {

    /**
     * Tolerance used by the two-argument float overload, so 1.0f and 1.0009f count as equal but
     * 1.0f and 1.002f do not.
     */
    public static final float FLOAT_EPSILON = 0.001f;
    public static final double DOUBLE_EPSILON = 0.001;

    public static boolean isEqual(final float a, final float b) {
        return NumberUtils.isEqual(a, b, NumberUtils.FLOAT_EPSILON);
    }

    public static boolean isEqual(final float a, final float b, final float epsilon) {
        // Float.compare handles equal infinities, whose difference is NaN and would fail the
        // tolerance test.
        return Float.compare(a, b) == 0 || Math.abs(a - b) <= epsilon;
    }

    public static boolean isEqual(final double a, final double b) {
        return NumberUtils.isEqual(a, b, NumberUtils.DOUBLE_EPSILON);
    }

    public static boolean isEqual(final double a, final double b, final double epsilon) {
        return Double.compare(a, b) == 0 || Math.abs(a - b) <= epsilon;
    }

    public static float clamp(final float min, final float value, final float max) {
        // min(value, max) runs first, so clamp(0, 15, 10) gives 10 and clamp(0, -3, 10) gives 0;
        // when min exceeds max the result is min.
        return Math.max(min, Math.min(value, max));
    }

    public static long clamp(long min, long value, long max) {
        return Math.max(min, Math.min(value, max));
    }

    public static int clamp(int min, int value, int max) {
        return Math.max(min, Math.min(value, max));
    }

    public static double clamp(double min, double value, double max) {
        return Math.max(min, Math.min(value, max));
    }
}
