/*
 * Checks a VIN by requiring exactly 17 characters, rejecting characters absent from the
 * transliteration table, and comparing the ninth character with a computed check digit. The
 * weighted sum of transliterated values, taken modulo 11, selects that digit.
 */
package com.selvefen.glo3d.activity.textrecognize;

import android.text.TextUtils;

/// <summary>
/// Methods for validation of a VIN number.
/// </summary>
public class ValidateVin {
    private String vin;

    public ValidateVin(String vin) {
        this.vin = vin;
    }

    private int transliterate(char c){
        String vals = "0123456789.ABCDEFGH..JKLMN.P.R..STUVWXYZ";
        // A character missing from the table gives indexOf -1, and -1 % 10 is -1 in Java, which
        // validate treats as invalid.
        return vals.indexOf(c) % 10;
    }

    private char get_check_digit(String vin){
        int map_sum = 0;
        String weights = "8765432X098765432";
        String vals = "0123456789X";
        for(int d=0; d < 17; d++){
            // Each weight character is mapped through vals to a number from 0 to 10, with X
            // standing for 10.
            map_sum += transliterate(vin.charAt(d)) * vals.indexOf(weights.charAt(d));
        }
        // The remainder 0–10 indexes vals, so a remainder of 10 yields 'X'.
        return vals.charAt(map_sum % 11);
    }

    private boolean validate(String vin){
        // must be 17 characters and the check digit in position 9 must match
        // the calculated check digit.
        if(TextUtils.isEmpty(vin) || vin.length() != 17){
            return false;
        }
        else {
            for(int d=0; d < 17; d++){
                if(transliterate(vin.charAt(d)) < 0){
                    return false;
                }
            }
            // Index 8 is the ninth character, where the check digit sits.
            return (get_check_digit(vin) == vin.charAt(8));
        }
    }

    public boolean isValid() {
        return validate(vin);
    }
}
