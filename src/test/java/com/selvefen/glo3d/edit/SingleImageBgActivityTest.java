/*
 * Robolectric tests of the single-photo background removal screen, run in NATIVE graphics mode.
 * The round-trip test picks one local photo and waits until a request record with a non-empty
 * uploaded zip appears in the database. It then marks that request done, with an output path, and
 * waits for the result to be unpacked into the "Background Removal" folder. The other two tests
 * show that the screen does not open without the paid feature and that a pick of more than 24
 * photos is refused before any request is written.
 */
package com.selvefen.glo3d.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.singleimage.SingleImageBgActivity;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.viewer.Dialogs;
import com.selvefen.glo3d.viewer.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Single photos go up zipped with a removal request; the finished result comes back into Pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SingleImageBgActivityTest {

    /**
     * Application context for writing frames, granting plan features and building SaveManager
     * paths.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pickedPhotoIsRequestedAndItsResultDownloaded() throws Exception {
        Models.signIn();
        // Grants the "singleBgRemoval" feature; without it, start only shows the plan dialog, as
        // the second test shows.
        Models.payFor(app, "singleBgRemoval");
        ModelPack photos = Models.model("p", 1);
        // The lambda names each frame file; with one frame, the only file written is picked.jpg,
        // which the pick result then points at.
        Models.writeLocalFrames(app, photos, i -> "picked.jpg");

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SingleImageBgActivity.Companion.start(host);
        SingleImageBgActivity activity = Robolectric.buildActivity(SingleImageBgActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.fab).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // Answers the photo picker with a single file Uri in the intent's data, the same shape a
        // one-photo pick has; the 25-photo test uses ClipData instead.
        shadowOf(activity).receiveResult(pick, AppCompatActivity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new SaveManager(app).getFileFromInt("picked.jpg"))));
        // Upload and request writing happen asynchronously, so the test polls until the request
        // node exists.
        Models.await(() -> Models.read(DbRef.getInstance().getSingleImageBgRemoveRequest()).exists());

        // Takes the first child, which is the only request this test creates.
        DataSnapshot request = Models.read(DbRef.getInstance().getSingleImageBgRemoveRequest()).getChildren().iterator().next();
        assertEquals("requested", request.child("requested").getValue());
        String zipPath = (String) request.child("zipPath").getValue();
        // In this test environment, storage objects are kept as files under
        // filesDir/firebase-storage/ plus the object path, so a positive length shows the zip was
        // uploaded.
        assertTrue(new File(app.getFilesDir(), "firebase-storage/" + zipPath).length() > 0);

        // the service answers with a zip of the results
        Map<String, Object> done = new HashMap<>();
        done.put("requested", "done");
        done.put("timestamp", 1700000000000L);
        // Points the output at the uploaded zip itself, so the download has a real archive
        // containing picked.jpg to unpack.
        done.put("outputPath", zipPath);
        // Writing "done" into this request is what leads the screen to download and unpack the
        // output.
        DbRef.getInstance().getSingleImageBgRemoveRequest(request.getKey()).updateChildren(done);
        File saved = new File(new SaveManager(app).recreateExternalPath("Background Removal", false));
        // Waits until the first subfolder of the results folder holds single_image_0.jpg.
        Models.await(() -> saved.list().length > 0 && new File(saved, saved.list()[0] + "/single_image_0.jpg").isFile());
    }

    @Test
    public void withoutThePlanFeatureTheScreenDoesNotOpen() {
        Models.signIn();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        SingleImageBgActivity.Companion.start(host);

        // Without payFor, start shows this message naming the Free plan.
        assertEquals("Your Free plan does not support Background Removal feature.", Dialogs.message());
        // No activity was started, so the screen never opens.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void moreThan24PhotosAreRefused() throws Exception {
        Models.signIn();
        Models.payFor(app, "singleBgRemoval");
        // Built directly, without going through the companion start method; the fab then opens the
        // picker.
        SingleImageBgActivity activity = Robolectric.buildActivity(SingleImageBgActivity.class).setup().get();
        activity.findViewById(R.id.fab).performClick();
        ClipData picks = ClipData.newRawUri("photos", Uri.parse("file:///sdcard/p0.jpg"));
        // p0 plus p1 through p24 makes 25 Uris, one more than the 24 allowed.
        for (int i = 1; i < 25; i++) picks.addItem(new ClipData.Item(Uri.parse("file:///sdcard/p" + i + ".jpg")));
        Intent result = new Intent();
        result.setClipData(picks);

        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), AppCompatActivity.RESULT_OK, result);

        assertEquals("You can not select more than 24 images!", Dialogs.message());
        // The refusal happens before upload, so no request node exists.
        assertFalse(Models.read(DbRef.getInstance().getSingleImageBgRemoveRequest()).exists());
    }
}
