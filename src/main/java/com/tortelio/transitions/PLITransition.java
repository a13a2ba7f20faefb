// Stand-in for the panorama renderer's PLITransition: how a new panorama replaces the shown one.
package com.tortelio.transitions;

public interface PLITransition {
    /**
     * Length of the transition in seconds.
     */
    float getDuration();
}
