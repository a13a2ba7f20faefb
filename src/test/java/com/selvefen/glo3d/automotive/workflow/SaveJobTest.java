/*
 * Takes a capture from the step overview's SaveTour state to a stored model, then runs the upload
 * job that the save queued. Eight frames, tmp_mi_done_0 to tmp_mi_done_7, are saved with the
 * original background effect. The model, its background request and the frames under the model's
 * id are then read back, along with the upload queue and the cleared interrupted-step record.
 * Last, the scheduled job's parameters are passed to a service built by hand, and the test waits
 * for it to finish and checks the uploaded flag and the stored files.
 */
package com.selvefen.glo3d.automotive.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.dto.UploadModelDTO;
import com.selvefen.glo3d.service.UploadJobTest;
import com.selvefen.glo3d.service.UploadModelJobService1;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Save: the step overview's Save turns the capture into a model in the database and queues its upload job. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveJobTest extends AutomotiveTestBase {

    @Test
    public void savedCaptureBecomesAModelWithItsFramesQueuedForUpload() throws Exception {
        paidPlan();
        AutomotivePack pack = newPack();
        pack.setVinNumber("1HGCM82633A004352");
        pack.setName("Accord");
        SaveManager files = new SaveManager(app);
        for (int k = 0; k < 8; k++) {
            // Each frame file is written and also marked as captured in the pack, index by index.
            Files.write(files.getFileFromInt("tmp_mi_done_" + k + ".jpg").toPath(), jpeg(300, 200));
            pack.getCapturedFrames().put(k, true);
        }
        // The prefix and the rate of 8 name the frames the save works from: tmp_mi_done_0 to
        // tmp_mi_done_7.
        pack.setResultFrameName("tmp_mi_done");
        pack.setFrameRate(8);
        pack.setCapture360SpinSkipped(false);

        CaptureAutomotiveWorkFlowActivity overview = open(CaptureAutomotiveWorkFlowActivity.class,
                withPack(CaptureAutomotiveWorkFlowActivity.class, pack).putExtra("state", WorkFlowState.SaveTour.ordinal()));
        // Choosing the original effect is what the bgRequest type "original" checked below comes
        // from.
        overview.findViewById(R.id.rb_effect_original).performClick();
        overview.findViewById(R.id.chk_effect_auto_align).performClick();
        overview.findViewById(R.id.btn_next).performClick();
        // The database is read only once the overview is finishing, not after a fixed wait.
        idleUntil(overview::isFinishing);

        @SuppressWarnings("unchecked")
        Map<String, Object> models = (Map<String, Object>) stored("gModels/" + uid);
        // Exactly one model exists under the user, so its only key is the new model's id.
        assertEquals(1, models.size());
        String id = models.keySet().iterator().next();
        @SuppressWarnings("unchecked")
        Map<String, Object> model = (Map<String, Object>) models.get(id);
        assertEquals("1HGCM82633A004352", model.get("pin"));
        assertEquals("automotive-multiImages", model.get("type"));
        assertEquals("original", stored("gRequests/" + uid + "/" + id + "/bgRequest/type"));
        // Frames are stored under the model's id; the last of the eight, index 7, is checked.
        assertTrue(files.getFileFromInt(id + "_7.jpg").exists());

        List<UploadModelDTO> queue = new PrefManager(app).getUploadModelQueue();
        assertEquals(id, queue.get(0).id);
        assertTrue(queue.get(0).isReadyToUpload);
        // The interrupted-step record is cleared, so the home screen has nothing to resume.
        assertEquals(null, new PrefManager(app).getAutoStep());

        // The upload job the save scheduled puts the frames into storage and marks the model uploaded.
        JobParameters params = UploadJobTest.scheduledJob(app);
        // onStartJob is called directly with the scheduled parameters; the test then waits on the
        // shadow's finished flag.
        UploadModelJobService1 service = Robolectric.buildService(UploadModelJobService1.class).create().get();
        service.onStartJob(params);
        idleUntil(() -> shadowOf(service).getIsJobFinished());
        assertEquals(true, stored("gModels/" + uid + "/" + id + "/isUploaded"));
        File[] uploaded = new File(app.getFilesDir(), "firebase-storage/ModelPics/" + uid).listFiles();
        assertTrue(uploaded.length > 0);
    }
}
