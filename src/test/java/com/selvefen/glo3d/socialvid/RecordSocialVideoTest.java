/*
 * Covers the capture flows, each starting from the signed-in, two-camera, online device that
 * SocialVidFixture sets up: a general video recorded and saved, the camera card of the same
 * screen, a car-specific video started from the VIN screen, and a happy-customer video with a
 * signed consent. Every flow ends in the save helper, which fills in the title, presses save and
 * returns the one database record for field checks. Stored file sizes are compared with the bytes
 * written before upload: 8 for recorded videos and 3 for the consent video.
 */
package com.selvefen.glo3d.socialvid;

import static com.selvefen.glo3d.socialvid.SocialVidFixture.app;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.dialog;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.idle;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.records;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DataSnapshot;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.SocialType;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The capture jobs: record and save a video, a car-specific video, a happy customer's signed consent. */
@RunWith(RobolectricTestRunner.class)
public class RecordSocialVideoTest {

    @Before
    public void setUp() {
        // This runs before each test, granting the camera and audio permissions, signing in and
        // registering the cameras.
        SocialVidFixture.setUp();
    }

    /**
     * Types the title, presses save and drains the main looper, then requires the database to hold
     * exactly one record. That makes each test able to save only once, and the helper returns that
     * record.
     */
    private static DataSnapshot save(DialogFragment dialog, String name) {
        ((EditText) dialog.requireView().findViewById(R.id.et_title)).setText(name);
        dialog.requireView().findViewById(R.id.btn_save).performClick();
        idle();
        List<DataSnapshot> saved = records();
        assertEquals(1, saved.size());
        return saved.get(0);
    }

    @Test
    public void recordedVideoIsSavedUploadedAndRecorded() throws Exception {
        // The social type travels as the enum's ordinal, not its name.
        Intent intent = new Intent(app(), SocialVidActivity2.class).putExtra("social_type", SocialType.GeneralVideo.ordinal());
        SocialVidActivity2 activity = SocialVidFixture.openCameras(intent);
        SocialVidFixture.record(activity);

        // Turning on the share switch is what makes isAutoShare read true and puts the file into
        // the share preference checked below.
        DialogFragment dialog = dialog(activity);
        ((Switch) dialog.requireView().findViewById(R.id.switch_publish)).setChecked(true);
        ((Switch) dialog.requireView().findViewById(R.id.switch_share)).setChecked(true);
        DataSnapshot record = save(dialog, "Showroom tour");
        assertEquals("Showroom tour", record.child("name").getValue());
        assertEquals(true, record.child("isAutoShare").getValue());
        assertEquals("general", record.child("type").getValue());
        assertEquals(true, record.child("isUploaded").getValue());
        String filename = (String) record.child("filename").getValue();
        // The 8 is the eight bytes that SocialVidFixture.record writes into the output file, so
        // the stored copy has the recorded file's size.
        assertEquals(8, stored(filename).length());
        // The thumbnail name comes from the video name, so x.mp4 gives thumb_x.jpg.
        assertTrue(stored("thumb_" + filename.replace(".mp4", ".jpg")).exists());
        // The home screen shares it when it comes back.
        assertTrue(new PrefManager(app()).getValue("request_share_social_pack").contains(filename));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraCardShowsTheSelectedCaptureMode() {
        Intent intent = new Intent(app(), SocialVidActivity2.class).putExtra("social_type", SocialType.GeneralVideo.ordinal());
        SocialVidActivity2 activity = SocialVidFixture.openCameras(intent);
        ImageView rep = activity.findViewById(R.id.iv_rep);
        assertEquals(View.VISIBLE, rep.getVisibility());
        // assertSame checks that both views hold the identical Drawable instance, not merely an
        // equal one.
        assertSame(((ImageView) activity.findViewById(R.id.iv_pic_to_pic)).getDrawable(), rep.getDrawable());
    }

    @Test
    public void carSpecificVinStartsRecordingForThatCar() throws Exception {
        VinStockNumActivity vinScreen = Robolectric.buildActivity(VinStockNumActivity.class).setup().get();
        ((EditText) vinScreen.findViewById(R.id.et_vin_number)).setText("1M8GDM9AXKP042788");
        ((EditText) vinScreen.findViewById(R.id.et_stock_number)).setText("ST-42");
        // Shadowed activity starts are recorded but not launched, so the captured intent is opened
        // by hand through openCameras.
        vinScreen.findViewById(R.id.btn_start_capture).performClick();
        idle();
        Intent next = shadowOf(vinScreen).getNextStartedActivity();
        assertEquals(SocialVidActivity2.class.getName(), next.getComponent().getClassName());

        SocialVidActivity2 activity = SocialVidFixture.openCameras(next);
        SocialVidFixture.record(activity);
        DataSnapshot record = save(dialog(activity), "Blue sedan");
        assertEquals("carSpecific", record.child("type").getValue());
        // The VIN and the stock number typed on the first screen reach the record through the
        // intent.
        assertEquals("1M8GDM9AXKP042788", record.child("vin").getValue());
        assertEquals("ST-42", record.child("stockNumber").getValue());
    }

    @Test
    public void signedConsentIsSavedWithTheVideo() throws Exception {
        File video = new SaveManager(app()).getFileFromInt("raw_happy.mp4");
        // A 3-byte raw video is written to internal storage, and its absolute path is passed as
        // the filename extra.
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        Intent intent = new Intent(app(), ConsentActivity.class)
                .putExtra("filename", video.getAbsolutePath())
                .putExtra("social_type", SocialType.HappyCustomerVid.ordinal());
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
        ((EditText) consent.findViewById(R.id.et_full_name)).setText("Jane Buyer");
        View pad = consent.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        // A down, move and up gesture from (10,10) to (80,40) draws one stroke, so the stored
        // consent image is expected to be non-empty.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 80, 40, 0));
        // Pressing done brings up the save dialog on the consent activity itself, which is then
        // found by its tag.
        consent.findViewById(R.id.btn_done).performClick();
        idle();

        DataSnapshot record = save(dialog(consent), "Happy Jane");
        assertEquals("happyCustomer", record.child("type").getValue());
        assertEquals(true, record.child("isUploaded").getValue());
        String filename = (String) record.child("filename").getValue();
        // The stored video has the 3 bytes written above.
        assertEquals(3, stored(filename).length());
        assertTrue(stored("consent_" + filename.replace(".mp4", ".jpg")).length() > 0);
        assertTrue(consent.isFinishing());
    }
}
