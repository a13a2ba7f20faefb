// Stand-in for the panorama renderer's PLTransitionBlend: the new panorama fades in over a duration.
package com.tortelio.transitions;

public class PLTransitionBlend implements PLITransition {

    private final float mDuration;

    public PLTransitionBlend(float duration) {
        mDuration = duration;
    }

    @Override
    public float getDuration() {
        return mDuration;
    }
}
