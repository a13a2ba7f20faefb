/*
 * Checks the limits ScanActivity2 applies before and around capture: seconds per frame on a
 * motorized stand, the plan's frame maximum, its resolution ceiling, and how device memory caps
 * the chosen resolution. Each test writes a membership with plan(), saves a stand and frame count
 * in PrefManager with open(), and builds the camera with its preview running. It then presses a
 * control and reads the latest MaterialDialog, the PrefManager values, a label or the fragment's
 * capturing flag.
 */
package com.selvefen.glo3d.activity.scan.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.photography.TestCamera;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The turntable camera's rules: time per frame on a motorized stand, the plan's frame and resolution limits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestCamera.Device.class, TestCamera.Session.class, TestCamera.Reader.class, TestCamera.Frame.class})
public class ScanRulesTest {
    // Set in setUp for each test; plan() writes the membership under this user.
    private String uid;
    private PrefManager pref;

    @Before
    public void setUp() {
        uid = TestUser.signIn("maker@example.com", "maker");
        pref = new PrefManager(RuntimeEnvironment.getApplication());
        // Each test starts at 4 GiB, and a test may lower it with memory() before opening the
        // screen.
        memory(4L << 30);
        TestCamera.declare();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    // Replaces the memory info reported by the ActivityManager shadow. The low-memory test calls
    // it before open() so the screen is built with the new total.
    private static void memory(long bytes) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = bytes;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    // Writes a Pro membership with 10 captures, 4 to 72 frames and the given resolution, then
    // passes the user to TestUser.cache.
    private void plan(int resolution) {
        Map<String, Object> plan = new HashMap<>();
        plan.put("title", "Pro");
        plan.put("totalCaptures", 10);
        plan.put("numberOfFramesMin", 4);
        plan.put("numberOfFramesMax", 72);
        plan.put("resolution", resolution);
        TestUser.db().getReference("gUsers").child(uid).child("membership").setValue(plan);
        TestUser.cache(uid);
    }

    /** The stand and frame count as the product dialog and frame settings leave them, then the camera screen. */
    private ScanActivity2 open(StandPack.StandType type, float duration, int frames) throws InterruptedException {
        StandPack stand = new StandPack();
        stand.standType = type;
        stand.name = "Custom";
        // durationTime is the stand's time in seconds, which the motorized checks compare against
        // the frame count.
        stand.durationTime = duration;
        pref.saveSelectedStand(stand);
        pref.saveFrameRate(frames);
        ScanActivity2 camera = Robolectric.buildActivity(ScanActivity2.class).setup().get();
        TestCamera.showPreview(camera.findViewById(R.id.texture));
        TestCamera.runFor(Duration.ofSeconds(2));
        return camera;
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    // Plan-limit refusals put their text in the custom view's warning field, not in the dialog's
    // content view, so it is read from there.
    private static String warning() {
        return ((TextView) dialog().getCustomView().findViewById(R.id.tv_warning_content)).getText().toString();
    }

    // Reads the capture state from the ScanFragment2 held in the activity's container.
    private static boolean capturing(ScanActivity2 camera) {
        return ((ScanFragment2) camera.getSupportFragmentManager().findFragmentById(R.id.container)).isCapturing();
    }

    private static String resolutionLabel(ScanActivity2 camera) {
        return ((TextView) camera.findViewById(R.id.tv_model_resolution)).getText().toString();
    }

    @Test
    public void motorizedStandRefusesLessThanHalfASecondPerFrame() throws Exception {
        plan(2160);
        // 10 seconds is too short for 31 frames. At half a second each they need 15.5 s, shown
        // rounded up as 16.
        ScanActivity2 camera = open(StandPack.StandType.MotorizeTurntable, 10, 31);
        camera.findViewById(R.id.mbtn_capture).performClick();
        TestUser.idle();

        assertTrue(dialog().getContentView().getText().toString().startsWith("Minimum duration time for 31 frames is 16Sec."));
        // The refusal comes before capture starts, so the fragment reports it is not capturing.
        assertFalse(capturing(camera));
    }

    @Test
    public void newFrameCountRaisesTheMotorizedDuration() throws Exception {
        plan(2160);
        ScanActivity2 camera = open(StandPack.StandType.MotorizeTurntable, 10, 36);
        // The frame-rate button opens an input dialog. Entering 31 and confirming saves the new
        // count.
        camera.findViewById(R.id.btn_turntable_frame_rate).performClick();
        TestUser.idle();
        ((EditText) dialog().getCustomView().findViewById(R.id.edit_text)).setText("31");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestUser.idle();

        assertEquals(31, pref.getFrameRate());
        // The stand's 10 s is below the 16 s needed for 31 frames, so confirming raises the stored
        // duration to 16 and updates the duration label.
        assertEquals(16f, pref.getSelectedStand().durationTime, 0f);
        assertEquals("16.0 Sec", ((TextView) camera.findViewById(R.id.btn_turntable_duration)).getText().toString());
    }

    @Test
    public void framesAboveThePlanMaximumAreRefused() throws Exception {
        plan(2160);
        // 60 s covers 80 frames at half a second each (40 s), so only the plan's 72-frame maximum
        // can refuse this capture.
        ScanActivity2 camera = open(StandPack.StandType.MotorizeTurntable, 60, 80);
        camera.findViewById(R.id.mbtn_capture).performClick();
        TestUser.idle();

        assertEquals("Your Pro plan does not support 80 Number of frame feature.", warning());
        assertFalse(capturing(camera));
    }

    @Test
    public void firstOpenTakesTheHighestResolutionThePlanAllows() throws Exception {
        plan(4320);
        // No upload size is saved beforehand, so with 4 GiB of memory the first open takes the
        // plan's highest, 4320.
        ScanActivity2 camera = open(StandPack.StandType.MotorizeTurntable, 24, 36);

        assertEquals(4320, pref.getModelUploadSize());
        assertEquals("Resolution: 4k(4320p)", resolutionLabel(camera));
    }

    @Test
    public void phoneWithLittleMemoryStaysAtFullHd() throws Exception {
        plan(4320);
        // With 512 MiB of memory the screen stays at 1080, even though the plan allows 4320.
        memory(512L << 20);
        ScanActivity2 camera = open(StandPack.StandType.MotorizeTurntable, 24, 36);

        assertEquals(1080, pref.getModelUploadSize());
        assertEquals("Resolution: Full-HD(1080p)", resolutionLabel(camera));
    }

    @Test
    public void savedResolutionAboveThePlanIsLoweredBeforeCapture() throws Exception {
        plan(2160);
        // A saved 4320 above the 2160 plan is only caught when capture is pressed. The dialog
        // blocks capture, and its positive button lowers the saved size to the plan's 2160.
        pref.setModelUploadSize(4320);
        ScanActivity2 camera = open(StandPack.StandType.MotorizeTurntable, 24, 36);
        camera.findViewById(R.id.mbtn_capture).performClick();
        TestUser.idle();

        String content = dialog().getContentView().getText().toString();
        assertTrue(content, content.startsWith("Your current plan supports up to 2K(2160p) .To activate 4k(4320p)"));
        assertFalse(capturing(camera));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestUser.idle();
        assertEquals(2160, pref.getModelUploadSize());
        assertEquals("Resolution: 2K(2160p)", resolutionLabel(camera));
    }

    @Test
    public void resolutionAboveThePlanCannotBeChosen() throws Exception {
        plan(2160);
        ScanActivity2 camera = open(StandPack.StandType.MotorizeTurntable, 24, 36);
        camera.findViewById(R.id.tv_model_resolution).performClick();
        TestUser.idle();
        // Row 2 of the resolution list is the 4k choice. Picking it shows the plan warning and
        // leaves both the saved size and the label at 2160.
        dialog().getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
        TestUser.idle();

        assertEquals("Your Pro plan does not support 4k feature.", warning());
        assertEquals(2160, pref.getModelUploadSize());
        assertEquals("Resolution: 2K(2160p)", resolutionLabel(camera));
    }
}
