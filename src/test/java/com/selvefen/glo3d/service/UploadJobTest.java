/*
 * Runs one capture end to end through the model upload path: three frames are written to app
 * storage, the crop screen's save steps are replayed, and UploadManager schedules a job that the
 * test then runs by hand in UploadModelJobService1. Parameters for that job are rebuilt from the
 * pending JobInfo by scheduledJob. The main looper is pumped until the service's shadow reports
 * the job finished. The test then checks the stored zip, the local cleanup, the queue and the
 * database record, and finally makes the viewer fetch frames that were deleted locally.
 */
package com.selvefen.glo3d.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.selvefen.glo3d.datapack.ModelImageInfo;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dto.ReformsDTO;
import com.selvefen.glo3d.dto.UploadModelDTO;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.viewer.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * A cropped capture queued through UploadManager runs in UploadModelJobService1: frames cropped,
 * resized by the native library, zipped, put into storage and the model marked uploaded; the viewer
 * then opens it from storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadJobTest {

    @Test
    public void queuedCaptureIsCroppedZippedUploadedAndMarkedUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("upload@example.com", "secret1");
        // Idling the main looper lets callbacks from the sign-up run, so that AuthRef has a user
        // id when the storage path is built later.
        shadowOf(Looper.getMainLooper()).idle();

        // Three 64x48 captured frames under the local id, as the camera screens save them.
        SaveManager saveMgr = new SaveManager(app);
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 40, 40));
        // The frames are named local_0.jpg to local_2.jpg, three of them to match the frameRate of
        // 3 that is later passed to renameAllRelatedModelFile.
        for (int i = 0; i < 3; i++) saveMgr.setFileToInt(frame, "local_" + i + ".jpg", 90, ".jpg");
        ModelPack captured = new ModelPack();
        captured.id = "local";
        captured.frameRate = 3;
        captured.type = "manualTurntable";

        // What the crop screen does on save: new id, files renamed, model saved, upload queued.
        String id = DbInteractor.getInstance().getNewModelId();
        saveMgr.renameAllRelatedModelFile(captured.id, id, captured.frameRate);
        ModelPack model = UploadModelJobService1.genOriginalModel(app, id, captured, captured.type);
        DbInteractor.getInstance().saveNewModel(model);
        // The increment changes only the in-memory model that the DTO carries, after it has been
        // saved; the stored record is expected to read editVersion 0 once the job is done.
        model.editVersion++;
        UploadModelDTO dto = new UploadModelDTO(app, model, ".jpg", new ReformsDTO());
        // Keep the middle 64x32 band of each frame.
        dto.mCropParams = new UploadModelDTO.CropParams(new float[]{0, 8, 64, 8, 64, 40, 0, 40},
                new Rect(0, 8, 64, 40), 0, new Rect(0, 0, 64, 48), 1, 0, 0);
        dto.src = model.getFileName();
        dto.dst = model.getFileName();
        // UploadManager must put the job in JobScheduler here, because scheduledJob reads it from
        // there next.
        UploadManager.INSTANCE.start(app, dto);

        JobParameters params = scheduledJob(app);
        UploadModelJobService1 service = Robolectric.buildService(UploadModelJobService1.class).create().get();
        // A true return from onStartJob means the work goes on after the call, so the test has to
        // wait for jobFinished rather than assume it is done.
        assertTrue(service.onStartJob(params));
        // The loop polls for up to 60 s of real time and idles the main looper every 20 ms, so
        // that work posted back to that looper can move forward.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // This assertion fails when the deadline ran out before the job finished.
        assertTrue(shadowOf(service).getIsJobFinished());

        // The storage object is read from its on-disk form under the files dir, at
        // firebase-storage/ModelPics/<user id>/<id>.zip.
        File stored = new File(app.getFilesDir(), "firebase-storage/ModelPics/" + AuthRef.getInstance().getUserId() + "/" + id + ".zip");
        try (ZipFile zip = new ZipFile(stored)) {
            // Six entries fit three frames at each of the two sizes named below, rez700 and
            // rez1080.
            assertEquals(6, zip.size());
            assertTrue(zip.getEntry("rez700_" + id + "_2.jpg") != null);
            assertTrue(zip.getEntry("rez1080_" + id + "_0.jpg") != null);
        }
        // The local zip must be gone, and the id must have left the upload queue.
        assertFalse(saveMgr.getFileFromInt(dto.getZipFilename()).exists());
        assertFalse(UploadManager.INSTANCE.inQueue(app, id));

        ModelPack saved = new ModelPack();
        // The single-value read fills saved only when the main looper runs its callback, which is
        // why idle() comes before the assertions.
        DbRef.getInstance().getModelsRef().child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                saved.fillFromDataSnapshot(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(saved.isUploaded);
        assertEquals(0, saved.editVersion);
        // The largest size kept the cropped band's 2:1 shape.
        ModelImageInfo largest = saved.getImageInfo(1080);
        // The crop rect is 0..64 wide and 8..40 tall, so 64x32; resizing keeps 64/32 = 2.0 within
        // 0.01.
        assertEquals(2.0, largest.width / (double) largest.height, 0.01);
        assertEquals("rez1080_" + id + "_0.jpg", saved.getLargestFileName(0));

        // Opened in the viewer on a device without the local frames: it fetches them from the stored model.
        for (int i = 0; i < 3; i++) assertTrue(saveMgr.getFileFromInt(saved.getSmallestFileName(i)).delete());
        Models.openViewer(AuthRef.getInstance().getUserId(), id);
        for (int i = 0; i < 3; i++) assertTrue(saveMgr.isFileExist(saved.getSmallestFileName(i)));
    }

    /** The parameters the system hands the first job the app scheduled. */
    public static JobParameters scheduledJob(Context app) {
        // This takes the first pending job; when nothing is pending, get(0) throws.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        // JobParameters has no public constructor, so reflection builds one with only the job id
        // and its extras filled in, and the rest set to null, 0 or false.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()),
                ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }
}
