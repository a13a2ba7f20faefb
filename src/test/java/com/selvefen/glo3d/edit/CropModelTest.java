/*
 * Covers the three outcomes of cropping a captured model. Confirming a crop from the preview
 * finishes it with RESULT_OK, queues one upload and writes the model and its last frame file under
 * the queued id. Saving from CropActivity does the same, keeping the capture's glass setting and
 * using the queued id as its own source. A cancelled crop leaves the preview open with nothing
 * queued and the capture's files in place. Each test signs in and writes the capture's frames to
 * local storage before opening a screen.
 */
package com.selvefen.glo3d.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.google.firebase.database.DataSnapshot;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.CropActivity;
import com.selvefen.glo3d.activity.PreviewCameraImageActivity;
import com.selvefen.glo3d.cropper.CropImage;
import com.selvefen.glo3d.cropper.CropImageActivity;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dto.UploadModelDTO;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.viewer.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** A captured model is cropped on the overlay of its frames, saved as a new model and queued for upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropModelTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void croppedCaptureIsSavedAsNewModelAndQueued() throws Exception {
        String uid = Models.signIn();
        // With lastFrame 3 the frames are indexes 0 to 3, which is why the saved copy is checked
        // for its _3 file. frameRate 4 is read back from the database.
        ModelPack captured = new ModelPack(); // as ScanActivity2 hands it to the preview
        captured.id = "cap1";
        captured.type = "manualTurntable";
        captured.frameRate = 4;
        captured.degree = 180;
        captured.lastFrame = 3;
        // The capture's files are named by frame index, cap1_0.jpg to cap1_3.jpg.
        Models.writeLocalFrames(app, captured, i -> "cap1_" + i + ".jpg");
        Intent intent = new Intent(app, PreviewCameraImageActivity.class).putExtra("model", JsonUtil.Companion.toJson(captured));
        PreviewCameraImageActivity preview = Robolectric.buildActivity(PreviewCameraImageActivity.class, intent).setup().get();

        preview.findViewById(R.id.btn_next).performClick();
        // The next button starts the crop screen; its intent is kept so the crop result can be
        // delivered back to the preview.
        Intent cropIntent = shadowOf(preview).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(crop).clickMenuItem(R.id.crop_image_menu_crop);
        Models.await(crop::isFinishing);
        // The crop's own result code and intent are passed through unchanged, exactly as the crop
        // screen left them.
        shadowOf(preview).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        List<UploadModelDTO> queue = new PrefManager(preview).getUploadModelQueue();
        assertEquals(1, queue.size());
        UploadModelDTO upload = queue.get(0);
        assertTrue(upload.mCropParams.cropRect.width() > 0);
        // The model is read under the queued id, the id the new model was saved with.
        DataSnapshot saved = Models.read(DbRef.getInstance().getModelRef(uid, upload.id));
        assertEquals(4L, saved.child("frameRate").getValue());
        assertTrue(new SaveManager(app).isFileExist(upload.id + "_3.jpg"));
        assertEquals(64, BitmapFactory.decodeFile(new SaveManager(app).getFile("tmp_preview_crop", ".jpg")).getWidth());
    }

    @Test
    public void cropScreenQueuesTheCaptureUnderItsServerId() throws Exception {
        String uid = Models.signIn();
        ModelPack captured = Models.model("cap2", 4);
        // Set to false so the saved model can be checked for carrying the same value.
        captured.backgroundActions.isRemoveGlassDisabled = false;
        Models.writeLocalFrames(app, captured, i -> "cap2_" + i + ".jpg");
        Intent intent = new Intent(app, CropActivity.class).putExtra("model", JsonUtil.Companion.toJson(captured));
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        // Save is only clicked once the fragment container is filled.
        Models.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);

        shadowOf(activity).clickMenuItem(R.id.action_save);
        Models.await(activity::isFinishing);

        UploadModelDTO upload = new PrefManager(activity).getUploadModelQueue().get(0);
        assertTrue(new SaveManager(app).isFileExist(upload.id + "_3.jpg"));
        assertEquals(4L, Models.read(DbRef.getInstance().getModelRef(uid, upload.id)).child("frameRate").getValue());
        // For this path the queued upload's source equals its own id.
        assertEquals(upload.id, upload.src);
        assertEquals(false, Models.read(DbRef.getInstance().getModelRef(uid, upload.id)).child("backgroundActions/isRemoveGlassDisabled").getValue());
    }

    @Test
    public void cancelledCropSavesNothing() throws Exception {
        Models.signIn();
        ModelPack captured = Models.model("cap3", 4);
        Models.writeLocalFrames(app, captured, i -> "cap3_" + i + ".jpg");
        Intent intent = new Intent(app, PreviewCameraImageActivity.class).putExtra("model", JsonUtil.Companion.toJson(captured));
        PreviewCameraImageActivity preview = Robolectric.buildActivity(PreviewCameraImageActivity.class, intent).setup().get();
        preview.findViewById(R.id.btn_next).performClick();

        // A cancel with an empty intent takes the place of a crop result.
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());

        assertTrue(!preview.isFinishing());
        assertTrue(new PrefManager(preview).getUploadModelQueue().isEmpty());
        assertTrue(new SaveManager(app).isFileExist("cap3_0.jpg"));
    }
}
