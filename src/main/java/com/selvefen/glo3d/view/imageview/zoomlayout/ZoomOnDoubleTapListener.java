package com.selvefen.glo3d.view.imageview.zoomlayout;

/*
 * ZoomLayout을 더블 탭을 했을 때, 줌 효과가 발생하도록 처리하는 리스너,
 * oneStep(), twoStep(), threeStep()은 더블 클릭 동작의 단계별로 구현된 메소드이다.
 * oneStep은 항상 최소 배율로 되돌리고, twoStep은 최소와 최대 배율을 번갈아 적용하며,
 * threeStep은 min-max 사이 30% 배율, 최대 배율, 최소 배율 순서로 전환한다.
 */
public class ZoomOnDoubleTapListener implements ZoomLayout.OnDoubleTapListener {
    private int mSteps;

    public ZoomOnDoubleTapListener(int steps) {
        mSteps = steps;
    }

    @Override
    public boolean onDoubleTap(ZoomLayout view, ZoomLayout.TapInfo info) {
        try {

            // Any step count other than 2 or 3 behaves as one step.
            if (mSteps == 3) {
                threeStep(view, info.getX(), info.getY());
            } else if (mSteps == 2) {
                twoStep(view, info.getX(), info.getY());
            } else {
                oneStep(view, info.getX(), info.getY());
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // ignored
        }
        // The tap is reported as handled even when the exception was swallowed.
        return true;
    }

    private void oneStep(ZoomLayout view, float focusX, float focusY) {
        // The focus point is not used; zooming out needs no anchor.
        view.setScale(view.getMinScale(), true);
    }

    private void twoStep(ZoomLayout view, float focusX, float focusY) {
        if (view.getScale() > view.getMinScale()) {
            view.setScale(view.getMinScale(), true);
        } else {
            view.setScale(view.getMaxScale(), focusX, focusY, true);
        }
    }

    private void threeStep(ZoomLayout view, float focusX, float focusY) {
        final float scale = view.getScale();
        // For min 1 and max 4 this is 1 + 3 * 0.3 = 1.9.
        final float targetScale30 = view.getMinScale() + (view.getMaxScale() - view.getMinScale()) * 0.3f;

        // Cycle: below 1.9 goes to 1.9, from 1.9 up to 4 goes to 4, and 4 or above returns to min.
        if (scale < targetScale30) {
            view.setScale(targetScale30, focusX, focusY, true);
        } else {
            if (scale >= targetScale30 && scale < view.getMaxScale()) {
                view.setScale(view.getMaxScale(), focusX, focusY, true);
            } else {
                view.setScale(view.getMinScale(), true);
            }
        }
    }
}
