/*
 * Tests the hotspot editor over the 360 viewer for signed-in models stored in the database. One
 * test picks the "Standard" type, taps the viewer's centre, attaches text, finishes, and reads
 * back exactly one hotspot with that text, parent and position. Another checks that attaching
 * content before placing a hotspot only shows a message. The third opens the panorama offset
 * screen for a sphere hotspot, turns its camera, returns the result and expects the interior
 * hotspot's longitude to have moved.
 */
package com.selvefen.glo3d.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.attachments.hotspot.EditHotspotActivity;
import com.selvefen.glo3d.activity.attachments.interior.PanoramaOffsetActivity;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.view.imageview.ImageView360;
import com.selvefen.glo3d.viewer.Dialogs;
import com.selvefen.glo3d.viewer.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Hotspot editor on the 360 viewer: a placed hotspot with content is written into the model in the database. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditHotspotActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A down and up at one point 50 ms apart, then 500 ms of main-looper time so any delayed tap
     * handling runs before the next step.
     */
    private static void tap(ImageView360 view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void addedHotspotIsSavedIntoTheModel() throws Exception {
        String uid = Models.signIn();
        ModelPack model = Models.saveWithFrames(app, "h1", 4);
        Models.writeLocalFrames(app, model, model::getSmallestFileName);

        EditHotspotActivity activity = Robolectric.buildActivity(EditHotspotActivity.class,
                EditHotspotActivity.Companion.getIntent(app, model)).setup().get();
        // Lets pending main-thread work finish before the add button is used.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_add_new_hotspot).performClick();
        Dialogs.choose("Standard");
        ImageView360 viewer = activity.findViewById(R.id.img360_model_viewer);
        // Tapping the viewer's centre is what places the hotspot; its left is expected as 0.5 on
        // frame 0, the middle of the width.
        tap(viewer, viewer.getWidth() / 2f, viewer.getHeight() / 2f);

        activity.findViewById(R.id.btn_hotspot_attach).performClick();
        // The attach button's content dialog is the most recently shown one.
        Dialog content = ShadowDialog.getLatestDialog();
        ((EditText) content.findViewById(R.id.et_text)).setText("Leather seats");
        content.findViewById(R.id.btn_save).performClick();
        // Done finishes this hotspot, and all done writes the model, after which the looper is
        // drained so the write completes.
        activity.findViewById(R.id.btn_hotspot_done).performClick();
        activity.findViewById(R.id.btn_all_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot hotspots = Models.read(DbRef.getInstance().getModelRef(uid, "h1")).child("hotspots");
        java.util.Iterator<DataSnapshot> all = hotspots.getChildren().iterator();
        DataSnapshot saved = all.next();
        // The hotspots node must hold exactly one child.
        assertEquals(false, all.hasNext());
        assertEquals("Leather seats", saved.child("textContent").getValue());
        assertEquals("360Image", saved.child("parentId").getValue());
        assertEquals(0.5, (Double) saved.child("frames").child("0").child("left").getValue(), 0.01);
    }

    @Test
    public void contentNeedsTheHotspotPlacedFirst() throws Exception {
        Models.signIn();
        ModelPack model = Models.saveWithFrames(app, "h2", 4);
        EditHotspotActivity activity = Robolectric.buildActivity(EditHotspotActivity.class,
                EditHotspotActivity.Companion.getIntent(app, model)).setup().get();
        activity.findViewById(R.id.btn_add_new_hotspot).performClick();
        Dialogs.choose("Standard");

        // No tap on the viewer has placed a hotspot yet, so attaching is refused with a message.
        activity.findViewById(R.id.btn_hotspot_attach).performClick();

        assertEquals("Please insert a hotspot first.", Dialogs.message());
    }

    @Test
    public void panoramaDefaultViewShiftsTheInteriorHotspots() throws Exception {
        String uid = Models.signIn();
        ModelPack model = Models.model("h3", 4);
        // A sphere hotspot with default longitude 10, and an interior hotspot of longitude 30
        // whose parent it is.
        HotspotPack panorama = new HotspotPack();
        panorama.setId("pano");
        panorama.setParentId("default");
        panorama.setContentType("sphere");
        panorama.setDefaultLongitude(10f);
        HotspotPack seat = new HotspotPack();
        seat.setId("seat");
        seat.setParentId("pano");
        seat.setTextContent("Seat");
        seat.setLongitude(30f);
        model.hotspots.add(panorama);
        model.hotspots.add(seat);
        Models.save(app, model);
        EditHotspotActivity activity = Robolectric.buildActivity(EditHotspotActivity.class,
                EditHotspotActivity.Companion.getIntent(app, model)).setup().get();

        PanoramaOffsetActivity.Companion.start(activity, model, panorama, "", EditHotspotActivity.REQUEST_OFFSET);
        // Captures the intent started with REQUEST_OFFSET, so the offset screen's result can be
        // returned under it.
        Intent offsetIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PanoramaOffsetActivity offset = Robolectric.buildActivity(PanoramaOffsetActivity.class, offsetIntent).setup().get();
        // The assertion expects 15, which is 30 less 15, the change from the old default of 10 to
        // the 25 passed here.
        offset.getCamera().lookAt(0f, 25f); // the dealer turns the panorama to its default view
        offset.findViewById(R.id.btn_next).performClick();
        shadowOf(activity).receiveResult(offsetIntent, shadowOf(offset).getResultCode(), shadowOf(offset).getResultIntent());
        activity.findViewById(R.id.btn_all_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot saved = Models.read(DbRef.getInstance().getModelRef(uid, "h3")).child("hotspots").child("seat");
        assertEquals(15.0, ((Number) saved.child("longitude").getValue()).doubleValue(), 0.01);
    }
}
