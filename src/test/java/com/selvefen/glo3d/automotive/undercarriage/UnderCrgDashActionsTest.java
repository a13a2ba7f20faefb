/*
 * One end-to-end test of the undercarriage dashboard. It seeds a finished capture record whose
 * output image is in test storage, adds a rail device to the stored settings, and opens the
 * dashboard. It runs the first three actions from the row's menu, checking the preview title, the
 * bytes behind the share intent and the PNG copied into public Pictures. It then taps the
 * new-capture, sync and settings buttons and checks which screen each one starts. One
 * ShadowActivity pops the started intents in order, so each check reads the intent its own tap
 * produced.
 */
package com.selvefen.glo3d.automotive.undercarriage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.storage.FirebaseStorage;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.automotive.pack.UndercarriageVidPack;
import com.selvefen.glo3d.automotive.undercarriage.glover.GloverSettings;
import com.selvefen.glo3d.automotive.undercarriage.glover.RemoteDevice;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgCaptureActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgDashActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgSettingsActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgSyncPreparingActivity;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The dashboard's actions on a processed capture and its buttons to the other undercarriage screens. */
public class UnderCrgDashActionsTest extends UnderCrgBase {

    @Test
    public void processedCaptureIsPreviewedEmailedAndSavedAndButtonsOpenTheirScreens() throws Exception {
        PrefManager pref = new PrefManager(app);
        GloverSettings settings = pref.getGloverSettings();
        // Adds a rail device with a Bluetooth address next to the camera the base setup stored,
        // then saves the settings back.
        settings.setGlover(new RemoteDevice("GLOVER", "02:00:00:00:0C:01", ""));
        pref.setGloverSettings(settings);
        byte[] image = "undercarriage image".getBytes(StandardCharsets.UTF_8);
        File local = new File(app.getCacheDir(), "out.png");
        Files.write(local.toPath(), image);
        // The bytes of a known string are uploaded as the capture's output image. Preview, share
        // and save can then all be compared byte for byte.
        FirebaseStorage.getInstance().getReference().child("undercarriage/" + uid + "/VINDONE.png").putFile(Uri.fromFile(local));
        UndercarriageVidPack done = new UndercarriageVidPack();
        done.setVin("VINDONE");
        done.setStockNumber("ST-7");
        done.setUndercarriageProcessingState("done");
        done.setOutputPath("undercarriage/" + uid + "/VINDONE.png");
        // A record in state done, whose output path points at that upload, gives the dashboard one
        // processed row.
        DbInteractor.getInstance().saveOrUpdateUndercarriageVid(done);
        TestUser.idle();

        UnderCrgDashActivity dash = Robolectric.buildActivity(UnderCrgDashActivity.class).setup().get();
        ShadowActivity screen = shadowOf(dash);
        RecyclerView list = dash.findViewById(R.id.recycler);
        // Waits until the list has loaded the single record from the database.
        TestUser.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // action takes the values 0, 1 and 2. Each pass taps the row again to reopen its list
        // dialog and then picks that item.
        for (int action = 0; action < 3; action++) {
            TestUser.laidOut(list).getChildAt(0).performClick();
            TestUser.laidOut(TestUser.dialog().getRecyclerView()).getChildAt(action).performClick();
            TestUser.idle();
        }
        // Preview, then the email chooser with the image, then the copy in the Pictures folder.
        assertEquals("VINDONE\nST-7", ((TextView) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.tv_title) != null).findFirst().get().findViewById(R.id.tv_title)).getText().toString());
        // The started intent wraps the send intent in EXTRA_INTENT, so the test unwraps it before
        // checking the action.
        Intent send = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Opening the stream through the content resolver proves the shared uri resolves to the
        // uploaded bytes.
        try (InputStream in = app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(image, in.readAllBytes());
        }
        // Only .png files are counted, and exactly one copy must be present.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, saved.length);
        assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));

        dash.findViewById(R.id.fab_new_capture).performClick();
        // The new-capture button asks for confirmation first, so the positive button is pressed
        // before the capture screen starts.
        confirm();
        ShadowActivity.IntentForResult capture = screen.getNextStartedActivityForResult();
        assertEquals(UnderCrgCaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        dash.findViewById(R.id.page_glover_sync).performClick();
        ShadowActivity.IntentForResult sync = screen.getNextStartedActivityForResult();
        assertEquals(UnderCrgSyncPreparingActivity.class.getName(), sync.intent.getComponent().getClassName());
        // The settings screen is started without asking for a result, so it is read with
        // getNextStartedActivity.
        dash.findViewById(R.id.page_glover_settings).performClick();
        assertEquals(UnderCrgSettingsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }
}
