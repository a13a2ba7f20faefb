/*
 * Base for the document scanning tests. Before each test it grants the camera permission and
 * registers a back camera "0" with the characteristics CameraX reads when binding a preview and a
 * capture. Native graphics mode makes Bitmap drawing and JPEG encoding produce real pixels, which
 * photo relies on and the pixel checks read back. The static helpers run the main looper, open
 * activities, read the next started intent and the latest MaterialDialog, and tap rows in list
 * dialogs, all from the test thread. PdfPages is installed as a shadow for every subclass.
 */
package com.selvefen.glo3d.docscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Document scanning under test: the camera permission, a back camera CameraX can bind, pages drawn as photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PdfPages.class)
public abstract class DocScanTestBase {
    /**
     * Set afresh in each test's setup; the helpers and subclasses use it as the Context.
     */
    protected Application app;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Built empty and then filled key by key through the shadow, since CameraCharacteristics
        // has no public setters.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Limited hardware level together with the backward compatible capability.
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadowOf(c).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        // Stream formats are the HAL's: 0x21 BLOB (JPEG), YUV_420_888, and the default PRIVATE one for the preview.
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 360))
                .addOutputSize(new Size(320, 180))
                .build());
        // A 4000 by 3000 sensor whose active area is the whole pixel array.
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4000, 3000));
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // Exposure compensation from -12 to 12 in steps of 1/6 spans 12 × 1/6 = 2 EV each way.
        shadowOf(c).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadowOf(c).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(c).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3, 4});
        shadowOf(c).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{0, 1, 2});
        shadowOf(c).set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1});
        shadowOf(c).set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadowOf(c).set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadowOf(c).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        //noinspection unchecked
        shadowOf(c).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        // The camera is registered under id "0" with the CameraManager shadow, where CameraX finds
        // it.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    /**
     * What the camera writes for a page: a dark blue quadrilateral (corners x,y clockwise from top-left)
     * on a light grey ground, as a JPEG of width x height.
     */
    static File photo(File file, int width, int height, float... quad) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(225, 225, 220));
        // Only a full set of eight numbers draws a page; any other count, including none, leaves a
        // blank ground with no edges.
        if (quad.length == 8) {
            Path page = new Path();
            page.moveTo(quad[0], quad[1]);
            // Steps i = 2, 4 and 6 draw lines to the other three corners, and close() joins the
            // last one back to the first.
            for (int i = 2; i < 8; i += 2) page.lineTo(quad[i], quad[i + 1]);
            page.close();
            Paint paint = new Paint();
            paint.setColor(Color.rgb(30, 40, 110));
            canvas.drawPath(page, paint);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 95 JPEG is lossy, so colours read back are near, not exact.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    static void idle() {
        // Runs every task already due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets worker and camera threads post back to the main looper until the condition holds (at most 10 s). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round moves the looper clock 50 ms and sleeps 20 ms of real time so other threads
        // can post. 500 rounds cap the wait at 10 s of sleeping and 25 s of looper time. If the
        // condition never holds the loop just ends, and the caller's next assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A last idle runs whatever the final round let through.
        idle();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle then runs what those steps posted.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen the activity started last, which must be of the given class. */
    static Intent next(Activity from, Class<?> expected) {
        // Robolectric removes the intent it returns, so each call reads the next one started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static MaterialDialog dialog() {
        // Idles first so that a dialog posted to show is the latest one; the cast fails if the
        // latest dialog is not a MaterialDialog.
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Lays the list out so that its rows exist, and returns the row at position. */
    static View row(RecyclerView list, int position) {
        // A fixed 480 px width and up to 4000 px of height make the RecyclerView bind its rows; a
        // row past what fits has no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row labelled label in the latest list dialog. */
    static void choose(String label) {
        RecyclerView list = dialog().getRecyclerView();
        // Checks rows in order and taps the first whose views contain the label; the text search
        // ignores case and matches part of a text.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = row(list, i);
            ArrayList<View> found = new ArrayList<>();
            item.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                item.performClick();
                idle();
                return;
            }
        }
        // No row holds the label, so the test fails here.
        throw new AssertionError("no row " + label);
    }
}
