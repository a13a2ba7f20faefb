/*
 * Holds one mutable, process-wide tolerance in degrees that Angle equality reads.
 */
package com.selvefen.glo3d.automotive.capture.sensor

class ConstSensor {
    companion object {
        var angleSensitive = 0.4999f
    }
}
