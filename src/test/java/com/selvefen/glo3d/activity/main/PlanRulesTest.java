/*
 * Checks that plan and device limits gate three actions: the capture button on home, the watermark
 * text in settings, and the Edit item of an album's more menu. Each test first runs with a freshly
 * signed-in user's defaults and asserts that the action is refused. It then writes fields under
 * gUsers/<uid>/membership and repeats the action, expecting it to pass. Two tests call
 * TestUser.cache(uid) after those writes and build the screen again. The capture test only idles
 * and clicks the same button again.
 */
package com.selvefen.glo3d.activity.main;

import static com.selvefen.glo3d.activity.TestUser.dialog;
import static com.selvefen.glo3d.activity.TestUser.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.AlbumActivity;
import com.selvefen.glo3d.activity.SettingsActivity;
import com.selvefen.glo3d.activity.TestUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.util.HashMap;
import java.util.Map;

/** Plan and device limits: the home screen's capture button, the settings watermark, album editing. */
@RunWith(RobolectricTestRunner.class)
public class PlanRulesTest {

    @Before
    public void grant() {
        // CAMERA is granted as well as media reads, because the capture path is exercised here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA);
    }

    /**
     * Returns the warning text from the custom view of the latest dialog; a refused action shows
     * this text.
     */
    private static String warning() {
        return ((TextView) dialog().getCustomView().findViewById(R.id.tv_warning_content)).getText().toString();
    }

    @Test
    public void captureNeedsFreeSpaceAndCapturesLeftOnThePlan() {
        String uid = TestUser.signIn("capturer@example.com", "capturer");
        MainActivity main = PagesTest.home();
        main.findViewById(R.id.fab_capture).performClick();
        TestUser.idle();
        // No file system stats are registered yet, so the click starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity()); // no free space

        // Registers 1,000,000 total and 500,000 free blocks. With space available, the next click
        // reaches the plan check instead.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        main.findViewById(R.id.fab_capture).performClick();
        TestUser.idle();
        assertTrue(warning().contains("enough credits to use Capture New Model")); // free plan: no captures
        assertNull(shadowOf(main).getNextStartedActivity());

        // Gives the plan 10 captures, then idles so the change reaches the running activity before
        // the third click.
        TestUser.db().getReference("gUsers/" + uid + "/membership/totalCaptures").setValue(10);
        TestUser.idle();
        main.findViewById(R.id.fab_capture).performClick();
        TestUser.idle();
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void watermarkTextIsSavedOnlyWhenThePlanAllowsIt() {
        String uid = TestUser.signIn("marker@example.com", "marker");
        // The watermark is typed and the activity is torn down through pause, stop and destroy. On
        // the free plan, nothing is expected under watermarkContent afterwards.
        ActivityController<SettingsActivity> free = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((EditText) free.get().findViewById(R.id.et_watermark)).setText("Free Motors");
        free.pause().stop().destroy();
        assertNull(TestUser.value("gProfiles/" + uid + "/watermarkContent"));

        TestUser.db().getReference("gUsers/" + uid + "/membership/watermark").setValue("custom");
        // The next payment is set 30 days ahead (86,400,000 ms × 30 = 2,592,000,000 ms), together
        // with watermark "custom", so the plan counts as paid.
        TestUser.db().getReference("gUsers/" + uid + "/membership/nextPaymentTimestamp").setValue(System.currentTimeMillis() + 86_400_000L * 30);
        TestUser.cache(uid);
        ActivityController<SettingsActivity> paid = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((EditText) paid.get().findViewById(R.id.et_watermark)).setText("Paid Motors");
        paid.pause().stop().destroy();
        assertEquals("Paid Motors", TestUser.value("gProfiles/" + uid + "/watermarkContent"));
    }

    @Test
    public void albumEditNeedsAPlanWithAlbums() {
        String uid = TestUser.signIn("albumist@example.com", "albumist");
        Map<String, Object> album = new HashMap<>();
        album.put("id", "a1");
        album.put("ownerId", uid);
        album.put("name", "Trucks");
        TestUser.db().getReference("gAlbums/" + uid + "/a1").setValue(album);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .putExtra("album_id", "a1").putExtra("owner_id", uid);
        Activity screen = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        TestUser.idle();
        screen.findViewById(R.id.img_btn_more).performClick();
        // Child 1 of the more menu is Edit. Without createAlbum, it shows the plan warning instead
        // of the rename dialog.
        laidOut(dialog().getRecyclerView()).getChildAt(1).performClick(); // Edit
        assertTrue(warning().contains("does not support Create Album"));

        TestUser.db().getReference("gUsers/" + uid + "/membership/createAlbum").setValue(true);
        TestUser.cache(uid);
        screen.findViewById(R.id.img_btn_more).performClick();
        laidOut(dialog().getRecyclerView()).getChildAt(1).performClick();
        ((EditText) dialog().getCustomView().findViewById(R.id.edit_text)).setText("Pickups");
        // The rename is read back right after the positive click, with no idle in between.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Pickups", TestUser.value("gAlbums/" + uid + "/a1/name"));
    }
}
