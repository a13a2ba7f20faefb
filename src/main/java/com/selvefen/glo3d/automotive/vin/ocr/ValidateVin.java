/*
 * Checks a 17-character vehicle identification number: each character maps to a digit through a
 * lookup string, the weighted digits are summed, and the sum modulo 11, with 10 written as X, must
 * equal the character at index 8.
 */
package com.selvefen.glo3d.automotive.vin.ocr;

import android.text.TextUtils;

public class ValidateVin {
    private String vin;

    public ValidateVin(String vin) {
        this.vin = vin;
    }

    private int transliterate(char c) {
        String transliteration = "0123456789.ABCDEFGH..JKLMN.P.R..STUVWXYZ";
        // A character missing from the table gives -1, and -1 % 10 is still -1, which validate
        // rejects.
        return transliteration.indexOf(c) % 10;
    }

    private char get_check_digit(String vin) {
        String digit_weights = "8765432X098765432";
        int sum = 0;
        for (int i = 0; i < 17; i++)
            sum += transliterate(vin.charAt(i)) * "0123456789X".indexOf(digit_weights.charAt(i));
        return "0123456789X".charAt(sum % 11);
    }

    private boolean validate(String vin) {
        if (TextUtils.isEmpty(vin))
            return false;
        if (vin.length() != 17)
            return false;
        for (int i = 0; i < 17; i++)
            if (transliterate(vin.charAt(i)) < 0)
                return false;
        return get_check_digit(vin) == vin.charAt(8);
    }

    public boolean isValid() {
        return validate(this.vin);
    }
}
