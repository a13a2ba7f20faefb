// Stand-in for autoimageslider's indicator RtlMode: whether the dots run right to left.
package com.smarteist.autoimageslider.IndicatorView.draw.data;

public enum RtlMode {
    Off
}
