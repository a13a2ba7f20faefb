/*
 * Three named inertia levels, 0, 50 and 100, with no attached behavior.
 */
package com.selvefen.glo3d.automotive.pano360.theta360.model;

public enum RotateInertia {
    INERTIA_0,
    INERTIA_50,
    INERTIA_100
}
