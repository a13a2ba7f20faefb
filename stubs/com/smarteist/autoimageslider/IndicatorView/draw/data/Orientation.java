// Stand-in for autoimageslider's indicator Orientation: the direction the dots are laid out in.
package com.smarteist.autoimageslider.IndicatorView.draw.data;

public enum Orientation {
    HORIZONTAL
}
