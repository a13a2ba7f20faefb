package com.selvefen.glo3d.view;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws its text at half size, raised so that its top lines up with the top of the full-size
 * text. shiftRatio scales the raise: 1 aligns the tops, 0 leaves the small text on the baseline.
 */
public class AlignSuperscriptSpan extends MetricAffectingSpan {
    private final float shiftRatio;

    public AlignSuperscriptSpan(float shiftRatio) {
        this.shiftRatio = shiftRatio;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        float fullAscent = tp.ascent();
        tp.setTextSize(tp.getTextSize() / 2);
        // Ascents are negative, so the difference moves the baseline up.
        tp.baselineShift += (int) ((fullAscent - tp.ascent()) * shiftRatio);
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        updateDrawState(tp);
    }
}
