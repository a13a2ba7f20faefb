package com.selvefen.glo3d.view;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts a decimal number with up to 3 digits before the point and 2 after, e.g. "120" or
 * "1.25"; an edit that would leave anything else is refused.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private static final Pattern DECIMAL = Pattern.compile("[0-9]{0,3}(\\.[0-9]{0,2})?");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        return DECIMAL.matcher(result).matches() ? null : "";
    }
}
