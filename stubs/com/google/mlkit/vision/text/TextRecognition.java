// Stand-in for ML Kit's TextRecognition: entry point that hands out text recognizers.
package com.google.mlkit.vision.text;

public class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient() {
        return new TextRecognizer();
    }
}
