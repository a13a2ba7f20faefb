/*
 * Exercises the model editor on a signed-in model with four frames stored locally in both sizes.
 * One test drags the adjust slider to its far end and saves, expecting the model queued with
 * contrast 100. Another drags the crop overlay's top-left corner to its centre and switches tabs,
 * expecting every working copy to be smaller and the activity to report changed files. The last
 * goes back and declines in the dialog, expecting the activity to finish with nothing queued. The
 * shared open helper starts the editor through startForOriginal from a bare host activity and
 * waits for the first fragment.
 */
package com.selvefen.glo3d.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.edit.AdjustFragment;
import com.selvefen.glo3d.activity.edit.FilterFragment;
import com.selvefen.glo3d.activity.edit.EditActivity;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dto.UploadModelDTO;
import com.selvefen.glo3d.service.UploadManager;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.viewer.Dialogs;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.UCropView;
import com.selvefen.glo3d.viewer.Models;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The model editor: tabs over working copies of the frames; Save queues the edited model for upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends a down and an up at the same x with no move in between, 300 ms apart, at height 5.
     */
    private static void drag(View view, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, toX, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, 5, 0));
    }

    /** Opens the editor the way CropActivity does, on a model whose frames were downloaded, and waits for the crop tab. */
    private EditActivity open() throws Exception {
        Models.signIn();
        ModelPack model = Models.model("e1", 4);
        // Each frame is written under both the smallest- and the largest-size file names the model
        // reports.
        Models.writeLocalFrames(app, model, model::getSmallestFileName);
        Models.writeLocalFrames(app, model, model::getLargestFileName);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Uses a plain host activity so the editor's start intent can be captured and built on its
        // own.
        EditActivity.startForOriginal(host, model, 101);
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        Models.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the crop tab sets the model's ratio after 1 s
        return activity;
    }

    /**
     * Clicks the navigation item, then waits until the container holds an instance of the given
     * tab class.
     */
    private static void showTab(EditActivity activity, int nav, Class<?> tab) throws Exception {
        activity.findViewById(nav).performClick();
        Models.await(() -> tab.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
    }

    @Test
    public void adjustedModelIsSavedAndQueuedForUpload() throws Exception {
        EditActivity activity = open();

        showTab(activity, R.id.nav_adjust, AdjustFragment.class);
        View slider = activity.findViewById(R.id.sb_adjust);
        // A touch at the slider's full width is expected to set contrast to its maximum, 100.
        drag(slider, slider.getWidth());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Models.await(activity::isFinishing);

        assertTrue(UploadManager.INSTANCE.inQueue(activity, "e1"));
        UploadModelDTO queued = new PrefManager(activity).getUploadModelQueue().get(0);
        assertEquals(100, queued.contrast);
    }

    @Test
    public void cropMadeOnTheCropTabIsAppliedToEveryFrame() throws Exception {
        EditActivity activity = open();
        OverlayView overlay = ((UCropView) activity.findViewById(R.id.ucrop)).getOverlayView();
        RectF frame = overlay.getCropViewRect();
        long t = SystemClock.uptimeMillis();
        // Drags the crop rectangle's top-left corner to its centre, shrinking the crop to about a
        // quarter of its area.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, frame.left, frame.top, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, frame.centerX(), frame.centerY(), 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, frame.centerX(), frame.centerY(), 0));

        // The working copies are checked only after leaving the crop tab.
        showTab(activity, R.id.nav_filter, FilterFragment.class);

        SaveManager saves = new SaveManager(activity);
        for (int i = 0; i < 4; i++) {
            // Each of the four frames has its own working copy, tmp_edit with the frame index.
            Bitmap cropped = BitmapFactory.decodeFile(saves.getFile("tmp_edit", i, ".jpg"));
            assertTrue(cropped.getWidth() < 40 && cropped.getHeight() < 30);
        }
        assertTrue(activity.isFileChanged());
    }

    @Test
    public void leavingWithoutSavingQueuesNothing() throws Exception {
        EditActivity activity = open();

        activity.onBackPressed();
        // Choosing the negative action in the dialog raised by back is expected to finish the
        // activity without saving.
        Dialogs.press(DialogAction.NEGATIVE);

        assertTrue(activity.isFinishing());
        assertTrue(new PrefManager(activity).getUploadModelQueue().isEmpty());
    }
}
