package com.selvefen.glo3d.automotive.vin.ocr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A VIN entered for a car video counts only with 17 characters and a matching check digit (position 9). */
@RunWith(RobolectricTestRunner.class)
public class ValidateVinTest {

    @Test
    public void checkDigitMustMatchTheWeightedSum() {
        assertTrue(new ValidateVin("1HGCM82633A004352").isValid());
        // A remainder of 10 is written as X.
        assertTrue(new ValidateVin("1M8GDM9AXKP042788").isValid());
        // One misread character changes the sum.
        assertFalse(new ValidateVin("1HGCM82633A004362").isValid());
        assertFalse(new ValidateVin("1HGCM82683A004352").isValid());
    }

    @Test
    public void onlySeventeenCharactersCanBeAVin() {
        assertFalse(new ValidateVin("").isValid());
        assertFalse(new ValidateVin(null).isValid());
        assertFalse(new ValidateVin("1HGCM82633A00435").isValid());
        assertFalse(new ValidateVin("1HGCM82633A0043521").isValid());
    }
}
