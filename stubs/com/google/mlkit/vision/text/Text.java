// Stand-in for ML Kit's Text: the text read from an image, lines separated by "\n".
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
