/*
 * Covers picking and defining a turntable on TutorialStandActivity, timing a turn in
 * CalibrateStandActivity, and the tutorial video lists. Stand screens open through standScreen
 * with a "view" extra that picks the starting page. Results are read back from PrefManager, the
 * test database, or the activity's result code and intent. Calibration uses a shadow
 * rotation-vector sensor timed on the main looper's clock. The playlist screens read from a local
 * WebApiServer whose address is passed in a system property.
 */
package com.selvefen.glo3d.activity.stand;

import static com.selvefen.glo3d.activity.TestUser.dialog;
import static com.selvefen.glo3d.activity.TestUser.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.activity.stand.tutorial.TutorialStandActivity;
import com.selvefen.glo3d.activity.stand.tutorial.TypesFrag;
import com.selvefen.glo3d.activity.tutorial.TutorialActivity2;
import com.selvefen.glo3d.activity.tutorial.TutorialActivity3;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import standin.WebApiServer;

/** Turntable choice (tutorial stand screens, calibration) and the tutorial video lists. */
@RunWith(RobolectricTestRunner.class)
public class StandTutorialTest {
    /**
     * Address of the WebApiServer. Because the field is static, the server is started once and
     * reused by later tests in the same JVM.
     */
    private static String playlistServer;

    /**
     * Builds the stand screen with the given "view" extra, where null opens the default page, and
     * idles so data loaded during setup reaches the views.
     */
    private static TutorialStandActivity standScreen(String view) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialStandActivity.class).putExtra("view", view);
        TutorialStandActivity screen = Robolectric.buildActivity(TutorialStandActivity.class, intent).setup().get();
        TestUser.idle();
        return screen;
    }

    @Test
    public void iHaveAnOtherMotorizedStandSavesTheCustomPreset() {
        TestUser.signIn("stand@example.com", "standuser");
        TutorialStandActivity screen = standScreen(null);
        screen.findViewById(R.id.fl_i_have).performClick();
        TestUser.idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TypesFrag);
        screen.findViewById(R.id.ll_other_motorize).performClick();
        // The preset is read back by stand type, so it must be stored as the selected motorized
        // stand.
        StandPack stand = new PrefManager(screen).getSelectedStand(StandPack.StandType.MotorizeTurntable);
        assertEquals("Custom", stand.name);
        assertEquals(24f, stand.durationTime, 0f);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aGlo3dTurntableIsPickedFromTheList() {
        TestUser.signIn("glo@example.com", "glouser");
        Map<String, Object> table = new HashMap<>();
        table.put("id", "s1");
        table.put("name", "Glo3D Pro");
        table.put("durationTime", 20);
        table.put("isActive", true);
        // One active stand under gAppInit gives one row in the list.
        TestUser.db().getReference("gAppInit/glo3dStands/s1").setValue(table);

        TutorialStandActivity screen = standScreen(TutorialStandActivity.SELECT_GLO3D_TURNTABLE);
        RecyclerView rows = laidOut(screen.findViewById(R.id.recycler));
        ((RadioButton) rows.getChildAt(0).findViewById(R.id.rb_selected_stand)).setChecked(true);
        screen.findViewById(R.id.fab).performClick();
        assertEquals("Glo3D Pro", new PrefManager(screen).getSelectedStand(StandPack.StandType.MotorizeTurntable).name);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void noTurntableLeadsToBuyingOneOnItsPage() {
        TestUser.signIn("buystand@example.com", "buystand");
        Map<String, Object> table = new HashMap<>();
        table.put("id", "s1");
        table.put("name", "Glo3D Pro");
        table.put("isActive", true);
        // actionContent holds the page that the row's action button opens.
        table.put("actionContent", "https://shop.example/turntable");
        TestUser.db().getReference("gAppInit/glo3dStands/s1").setValue(table);

        TutorialStandActivity screen = standScreen(null);
        screen.findViewById(R.id.fl_i_dont).performClick();
        TestUser.idle();
        screen.findViewById(R.id.ll_buy_glo3d_turntable).performClick();
        TestUser.idle();
        RecyclerView rows = laidOut(screen.findViewById(R.id.recycler));
        rows.getChildAt(0).findViewById(R.id.btn_action).performClick();
        assertEquals("https://shop.example/turntable", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void anOtherMotorizedStandNeedsADurationFrom12To200AndIsSaved() {
        String uid = TestUser.signIn("other@example.com", "otherstand");
        TutorialStandActivity screen = standScreen(TutorialStandActivity.ADD_OTHER_MOTORIZED);
        ((EditText) screen.findViewById(R.id.et_stand_name)).setText("Lazy Susan");
        EditText duration = screen.findViewById(R.id.et_stand_duration);
        // 11 is below the 12 s minimum, so the fab sets the error formatted with 12 and saves
        // nothing.
        duration.setText("11");
        screen.findViewById(R.id.fab).performClick();
        assertEquals(String.format(screen.getString(R.string.error_duration_min), 12), duration.getError().toString());

        // 30 is accepted: one stand is written under gStands for the user, marked selected, and
        // also returned in the new_stand extra with RESULT_OK.
        duration.setText("30");
        screen.findViewById(R.id.fab).performClick();
        TestUser.idle();
        @SuppressWarnings("unchecked")
        Map<String, Object> stands = (Map<String, Object>) TestUser.value("gStands/" + uid);
        // Exactly one child shows that the rejected attempt with 11 wrote nothing.
        assertEquals(1, stands.size());
        @SuppressWarnings("unchecked")
        Map<String, Object> saved = (Map<String, Object>) stands.values().iterator().next();
        assertEquals("Lazy Susan", saved.get("name"));
        assertEquals(30.0, ((Number) saved.get("durationTime")).doubleValue(), 0);
        assertEquals(true, saved.get("isSelected"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNotNull(shadowOf(screen).getResultIntent().getStringExtra("new_stand"));
    }

    @Test
    public void calibrationAcceptsOnlyMoreThanTenSeconds() {
        Activity calibrate = Robolectric.buildActivity(CalibrateStandActivity.class).setup().get();
        EditText total = calibrate.findViewById(R.id.et_total_duration);
        // 8 seconds is rejected with an error and the screen stays open. 15.5 is accepted and
        // returned as the stand's durationTime in the result.
        total.setText("8");
        calibrate.findViewById(R.id.btn_next).performClick();
        assertEquals("Enter valid number", total.getError().toString());
        assertFalse(calibrate.isFinishing());
        total.setText("15.5");
        calibrate.findViewById(R.id.btn_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(calibrate).getResultCode());
        StandPack stand = JsonUtil.Companion.getPack(shadowOf(calibrate).getResultIntent().getStringExtra("new_stand"), StandPack.class);
        assertEquals(15.5f, stand.durationTime, 0f);
    }

    /** A rotation vector reading for the given compass heading, the phone lying flat. */
    private static float[] heading(double degrees) {
        // Rotates about the vertical axis only, by minus the heading, so x and y stay zero and the
        // last two values are the quaternion's z and scalar parts at half the angle. For heading
        // 180, half is -π/2, giving z = -1 and a scalar of about 0.
        double half = Math.toRadians(-degrees) / 2;
        return new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)};
    }

    @Test
    @Config(instrumentedPackages = "com.selvefen.glo3d.activity.stand")  // the turn is timed on the looper's clock
    public void aCalibrationTurnIsTimedUnderAGermanLocale() {
        // The default locale is swapped here and restored in finally, so the German decimal comma
        // cannot reach other tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
            Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
            shadowOf(sensors).addSensor(rotation);
            Activity calibrate = Robolectric.buildActivity(CalibrateStandActivity.class).setup().get();
            // As the platform does, the sensor's accuracy is reported before its first reading.
            shadowOf(sensors).getListeners().get(0).onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
            // Start shows a confirmation dialog, and only its positive button begins the turn.
            calibrate.findViewById(R.id.btn_start_calibrate).performClick();
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Readings at 12.34, at 190.5 six seconds later, and at 12.34 again 6.3 s after that
            // make one full turn lasting 6.0 + 6.3 = 12.3 s.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, heading(12.34)).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, heading(190.5)).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6300));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, heading(12.34)).build());
            // The measured duration is written with a dot, not a comma, even under the German
            // locale.
            assertEquals("12.3", ((EditText) calibrate.findViewById(R.id.et_total_duration)).getText().toString());
            calibrate.findViewById(R.id.btn_next).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(calibrate).getResultCode());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The web API the tutorial pages read their playlist from, holding one video. */
    private static void servePlaylist() throws Exception {
        if (playlistServer == null) {
            playlistServer = new WebApiServer(TestUser.db(), "Glo3D", Collections.singletonMap("vid1", "Capture a car")).start();
        }
        // The property is set on every call, so each test points the tutorial screens at the
        // server even when it is already running.
        System.setProperty("glo3d.youtube.url", playlistServer);
    }

    @Test
    public void tutorialPlaylistComesFromTheWebApiAndOpensTheVideo() throws Exception {
        servePlaylist();
        TestUser.signIn("learner@example.com", "learner");
        TutorialActivity3 tutorials = Robolectric.buildActivity(TutorialActivity3.class).setup().get();
        RecyclerView list = tutorials.findViewById(R.id.recycler);
        // The playlist arrives over HTTP, so the test idles until the adapter fills. The
        // empty-state text is the failure message.
        TestUser.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        assertTrue(((TextView) tutorials.findViewById(R.id.tv_empty_des)).getText().toString(), list.getAdapter().getItemCount() > 0);
        laidOut(list).getChildAt(0).performClick();
        // Tapping the row opens a short video link built from the video id.
        assertEquals("https://youtu.be/vid1", shadowOf(tutorials).getNextStartedActivity().getDataString());
    }

    @Test
    public void tutorialPagesLoadTheirPlaylistAgainAfterTheScreenRotates() throws Exception {
        servePlaylist();
        TestUser.signIn("rotator@example.com", "rotator");
        ActivityController<TutorialActivity3> tutorials = Robolectric.buildActivity(TutorialActivity3.class).setup();
        TestUser.idleUntil(() -> ((RecyclerView) tutorials.get().findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);

        // Recreating the activity, as a rotation does, builds a new list that must fetch the
        // playlist again and again hold one video.
        tutorials.recreate();
        RecyclerView list = tutorials.get().findViewById(R.id.recycler);
        TestUser.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void tutorialCardsGroupVideosBySubtitle() {
        TestUser.signIn("cards@example.com", "cardsuser");
        Map<String, Object> video = new HashMap<>();
        video.put("usage", "TUTORIAL");
        video.put("subTitle", "mobile");
        video.put("videoId", "abc");
        video.put("title", "Start here");
        video.put("isActive", true);
        // One active TUTORIAL video with subtitle "mobile" lands in the mobile card's list and
        // none in the web card's.
        TestUser.db().getReference("gAppInit/videos/v1").setValue(video);
        TutorialActivity2 cards = Robolectric.buildActivity(TutorialActivity2.class).setup().get();
        TestUser.idle();
        RecyclerView mobile = cards.findViewById(R.id.ecv_mobile).findViewById(R.id.recycler_album);
        RecyclerView web = cards.findViewById(R.id.ecv_web).findViewById(R.id.recycler_album);
        assertEquals(1, mobile.getAdapter().getItemCount());
        assertEquals(0, web.getAdapter().getItemCount());
        laidOut(mobile).getChildAt(0).performClick();
        assertEquals("https://youtu.be/abc", shadowOf(cards).getNextStartedActivity().getDataString());
        // A second getNextStartedActivity returning null shows that the tap started only one
        // activity.
        assertNull(shadowOf(cards).getNextStartedActivity());
    }
}
