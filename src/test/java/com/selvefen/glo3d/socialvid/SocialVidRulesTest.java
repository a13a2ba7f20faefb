/*
 * Robolectric tests that drive the social-video screens end to end: the home button's chooser, the
 * VIN or stock screen, and the recording screen's save dialog, consent hand-off, cancel, rotation,
 * offline save and timer. Each test starts from the fixture's fresh signed-in user. It clicks
 * views, then advances the main looper with the fixture's idle helpers. Finally it checks which
 * activity was started, which dialog is open and which database records exist. started() folds the
 * next started intent into "class:type", so one string assertion checks both the target screen and
 * its social_type extra.
 */
package com.selvefen.glo3d.socialvid;

import static com.selvefen.glo3d.socialvid.SocialVidFixture.app;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.dialog;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.idle;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.idleFor;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.records;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.main.MainActivity;
import com.selvefen.glo3d.datapack.SocialType;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the social-video jobs rest on: the kinds offered, the car's identity, consent first, cancel, offline, the time limit. */
@RunWith(RobolectricTestRunner.class)
public class SocialVidRulesTest {
    /**
     * Id of the user the fixture signs in; the membership record is written under this id in
     * gUsers.
     */
    private String uid;

    @Before
    public void setUp() {
        // Runs before every test, so each test begins from the same fresh fixture state instead of
        // inheriting records or files from an earlier one.
        uid = SocialVidFixture.setUp();
    }

    /**
     * Passes the kind as its enum ordinal in social_type, the same int form that started() reads
     * back from intents the app launches.
     */
    private static SocialVidActivity2 recordingScreen(SocialType type) {
        return SocialVidFixture.openCameras(new Intent(app(), SocialVidActivity2.class).putExtra("social_type", type.ordinal()));
    }

    private static String started(Activity from) {
        // getNextStartedActivity removes the intent it returns, so calling this after each choice
        // sees only the activity that choice launched.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Gives null when nothing was started, so assertNull can check that a screen stayed put; a
        // missing social_type extra shows as -1.
        return next == null ? null : next.getComponent().getClassName() + ":" + next.getIntExtra("social_type", -1);
    }

    @Test
    public void homeButtonOffersGeneralCarSpecificAndHappyCustomer() {
        Map<String, Object> membership = new HashMap<>();
        membership.put("videoSocial", true); // a paid plan
        FirebaseDatabase.getInstance("https://default-db.example/").getReference("gUsers").child(uid).child("membership").setValue(membership);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // performClick on a view with no listener does nothing, so the test idles until the home
        // screen has wired the button before clicking it.
        SocialVidFixture.idleUntil(() -> home.findViewById(R.id.fab_social_vid).hasOnClickListeners());

        // The chooser is opened again before each choice because every choice launches an activity
        // and closes the list.
        home.findViewById(R.id.fab_social_vid).performClick();
        SocialVidFixture.choose("General");
        assertEquals(SocialVidActivity2.class.getName() + ":" + SocialType.GeneralVideo.ordinal(), started(home));
        home.findViewById(R.id.fab_social_vid).performClick();
        SocialVidFixture.choose("Car Specific");
        // Car videos go through the VIN or stock screen first, and that intent carries no
        // social_type, hence ":-1".
        assertEquals(VinStockNumActivity.class.getName() + ":-1", started(home));
        home.findViewById(R.id.fab_social_vid).performClick();
        SocialVidFixture.choose("Happy Customer");
        // Happy Customer opens a second list, and only "Record a Video" there reaches the
        // recording screen.
        SocialVidFixture.choose("Record a Video");
        assertEquals(SocialVidActivity2.class.getName() + ":" + SocialType.HappyCustomerVid.ordinal(), started(home));
    }

    @Test
    public void carNeedsVinOrStockAndADoubtfulVinIsConfirmed() {
        VinStockNumActivity screen = Robolectric.buildActivity(VinStockNumActivity.class).setup().get();
        // Pressed with nothing entered: the result must be the "Info Not Valid" dialog and no
        // started activity.
        screen.findViewById(R.id.btn_start_capture).performClick();
        idle();
        assertEquals("Info Not Valid", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertNull(started(screen));

        ((EditText) screen.findViewById(R.id.et_vin_number)).setText("1M8GDM9AAKP042788");
        // With this VIN the screen still asks first ("VIN Not Valid") and starts nothing until the
        // positive button is pressed; after that it opens recording as a car-specific video.
        screen.findViewById(R.id.btn_start_capture).performClick();
        idle();
        assertEquals("VIN Not Valid", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertNull(started(screen));
        SocialVidFixture.press(DialogAction.POSITIVE);
        assertEquals(SocialVidActivity2.class.getName() + ":" + SocialType.CarSpecificVideo.ordinal(), started(screen));
    }

    @Test
    public void happyCustomerVideoGoesToConsentBeforeAnySave() throws Exception {
        // Built through a controller rather than recordingScreen so the test can pause the
        // activity later.
        ActivityController<SocialVidActivity2> screen = Robolectric.buildActivity(SocialVidActivity2.class,
                new Intent(app(), SocialVidActivity2.class).putExtra("social_type", SocialType.HappyCustomerVid.ordinal()));
        SocialVidActivity2 activity = SocialVidFixture.openCameras(screen);
        File video = SocialVidFixture.record(activity);
        // Unlike a general video, a happy-customer recording opens no save dialog.
        assertNull(dialog(activity));
        idleFor(Duration.ofSeconds(2));
        screen.pause();

        // The consent screen gets the recording's absolute path in "filename", while the file
        // still exists and no database record exists yet, so consent comes before any save.
        Intent consent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), consent.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), consent.getStringExtra("filename"));
        assertTrue(activity.isFinishing());
        assertTrue(video.exists());
        assertTrue(records().isEmpty());
    }

    @Test
    public void cancellingTheSaveDeletesTheRecording() throws Exception {
        SocialVidActivity2 activity = recordingScreen(SocialType.GeneralVideo);
        File video = SocialVidFixture.record(activity);
        // The cancel button lives in the save dialog fragment's own view, not the activity's,
        // hence requireView().
        dialog(activity).requireView().findViewById(R.id.btn_cancel).performClick();
        idle();
        assertFalse(video.exists());
        assertTrue(activity.isFinishing());
        assertTrue(records().isEmpty());
    }

    @Test
    public void aSaveDialogOpenWhenTheScreenRotatesCloses() throws Exception {
        ActivityController<SocialVidActivity2> screen = Robolectric.buildActivity(SocialVidActivity2.class,
                new Intent(app(), SocialVidActivity2.class).putExtra("social_type", SocialType.GeneralVideo.ordinal()));
        SocialVidFixture.record(SocialVidFixture.openCameras(screen));
        assertNotNull(dialog(screen.get()));

        // recreate() rebuilds the activity as a rotation does; the dialog shown before it must not
        // come back in the new instance.
        screen.recreate();
        idle();
        assertNull(dialog(screen.get()));
    }

    @Test
    public void offlineSaveKeepsTheRecordForALaterUpload() throws Exception {
        SocialVidActivity2 activity = recordingScreen(SocialType.GeneralVideo);
        SocialVidFixture.record(activity);
        // The connection is cut after recording but before pressing save, so only the save step
        // runs offline.
        SocialVidFixture.online(false);
        DialogFragment save = dialog(activity);
        ((EditText) save.requireView().findViewById(R.id.et_title)).setText("No signal");
        save.requireView().findViewById(R.id.btn_save).performClick();
        idle();

        // Offline, exactly one record is still written, with isUploaded false. Its file is absent
        // from storage but present in the app's internal folder under the same filename, which is
        // what a later upload needs.
        List<DataSnapshot> saved = records();
        assertEquals(1, saved.size());
        assertEquals(false, saved.get(0).child("isUploaded").getValue());
        String filename = (String) saved.get(0).child("filename").getValue();
        assertFalse(stored(filename).exists());
        assertTrue(new SaveManager(app()).getFileFromInt(filename).exists());
        assertEquals("Please check your internet connection!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void countdownCanBeCancelledAndCarVideosStopAtFiveMinutes() {
        SocialVidActivity2 activity = recordingScreen(SocialType.CarSpecificVideo);
        TextView timer = activity.findViewById(R.id.tv_timer);
        // Car videos start with a five-minute limit, shown as 05:00.00.
        assertEquals("05:00.00", timer.getText().toString());
        // Frames (the countdown's animations) only as the clock moves, so the countdown takes its 3 s.
        ShadowChoreographer.setPaused(true);
        // The first tap starts the countdown; a second tap one second in cancels it. Five seconds
        // later the timer still reads 05:00.00 and no save dialog exists, so nothing was recorded.
        activity.findViewById(R.id.iv_stop_start).performClick();
        idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.iv_stop_start).performClick();
        idleFor(Duration.ofSeconds(5));
        assertEquals("05:00.00", timer.getText().toString());
        assertNull(dialog(activity));

        // Three seconds of countdown, then four minutes of recording: still under the limit, so no
        // dialog. One more minute reaches 5:00, and recording stops on its own into the save
        // dialog.
        activity.findViewById(R.id.iv_stop_start).performClick();
        idleFor(Duration.ofSeconds(3));
        idleFor(Duration.ofMinutes(4));
        assertNull(dialog(activity));
        idleFor(Duration.ofMinutes(1));
        assertTrue(dialog(activity) != null);
    }
}
