// Stand-in for ML Kit's BarcodeScannerOptions: the formats a scanner looks for (only "all formats" is used).
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    private BarcodeScannerOptions() {
    }

    public static class Builder {
        /** Only Barcode.FORMAT_ALL_FORMATS is defined, so scanners always try every format. */
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}
