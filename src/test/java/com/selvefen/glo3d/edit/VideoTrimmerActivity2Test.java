/*
 * Robolectric tests of the video trimmer opened after recording. recordVideo writes a real H.264
 * MP4 with jcodec and makes ShadowMediaPlayer report its length. open launches the trimmer for a
 * result and fires the VideoView's onPrepared by hand, because nothing in Robolectric plays the
 * video. A walkaround video whose whole range is saved becomes a new model in the database and the
 * first entry of PrefManager's upload queue. A one-second range is refused with a "Trim Video"
 * dialog and queues nothing.
 */
package com.selvefen.glo3d.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.trim.VideoTrimmerActivity2;
import com.selvefen.glo3d.dto.UploadModelDTO;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.viewer.Dialogs;
import com.selvefen.glo3d.viewer.Models;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;

/** Trimming a recorded video: a walkaround range is saved as a new model and queued; too short a range is refused. */
@RunWith(RobolectricTestRunner.class)
public class VideoTrimmerActivity2Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private String video;

    /** A real H.264 MP4 of seconds at 5 fps; the media player stand-in reports that length. */
    private String recordVideo(int seconds) throws Exception {
        // Every call overwrites the same walk.mp4 in the cache directory.
        File file = new File(app.getCacheDir(), "walk.mp4");
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 5);
        // Five frames per second of video; for example, 6 seconds gives 30 frames.
        for (int i = 0; i < seconds * 5; i++) {
            Picture picture = Picture.create(64, 48, ColorSpace.RGB);
            // Each frame's first plane gets a different fill value, 4 apart and starting from
            // -128, so consecutive frames differ.
            Arrays.fill(picture.getPlaneData(0), (byte) (i * 4 - 128));
            encoder.encodeNativeFrame(picture);
        }
        // finish() writes the container's index; without it the file is not a complete MP4.
        encoder.finish();
        // ShadowMediaPlayer does not decode files, so any source is reported as seconds × 1000 ms
        // long; 6 gives 6000 ms, the end position the first test expects.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return file.getAbsolutePath();
    }

    private VideoTrimmerActivity2 open(String path, boolean walkaround) throws Exception {
        AppCompatActivity camera = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideoTrimmerActivity2.Companion.start(camera, path, walkaround, 7);
        VideoTrimmerActivity2 activity = Robolectric.buildActivity(VideoTrimmerActivity2.class,
                shadowOf(camera).getNextStartedActivityForResult().intent).setup().get();
        // the device's player opens the video and reports it prepared
        MediaPlayer player = new MediaPlayer();
        // With the media info provider set, prepare() succeeds and the player reports the recorded
        // length.
        player.setDataSource(path);
        player.prepare();
        // The trimmer view's first child is the VideoView whose prepared listener the screen
        // registered.
        VideoView view = (VideoView) ((ViewGroup) activity.findViewById(R.id.video_trimmer_view)).getChildAt(0);
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        // Runs the work that onPrepared posted, so the trim range is set up before the test taps
        // save.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Before
    public void setUp() {
        // Saving writes the model under the signed-in user, so every test signs in first.
        Models.signIn();
    }

    @Test
    public void walkaroundRangeIsSavedAsModelAndQueuedForUpload() throws Exception {
        String path = recordVideo(6);
        VideoTrimmerActivity2 activity = open(path, true);

        activity.findViewById(R.id.btn_save).performClick();

        assertTrue(activity.isFinishing());
        UploadModelDTO upload = new PrefManager(activity).getUploadModelQueue().get(0);
        assertEquals(path, upload.src);
        // No trim handle was moved, so the range covers the whole video, from 0 to 6000 ms.
        assertEquals(0, upload.startPosInMs);
        assertEquals(6000, upload.endPosInMs);
        // The queued upload's id is the key of the new model in the database.
        DataSnapshot model = Models.read(DbRef.getInstance().getModelsRef().child(upload.id));
        assertEquals("walkaround", model.child("type").getValue());
        // Firebase returns integral numbers as Long, hence 36L.
        assertEquals(36L, model.child("frameRate").getValue());
    }

    @Test
    public void rangeShorterThanTwoSecondsIsRefused() throws Exception {
        // A one-second video cannot give the two-second minimum range.
        VideoTrimmerActivity2 activity = open(recordVideo(1), false);

        activity.findViewById(R.id.btn_save).performClick();

        MaterialDialog alert = Dialogs.latest();
        assertEquals("Trim Video", alert.getTitleView().getText().toString());
        assertFalse(activity.isFinishing());
        // The refused save leaves the upload queue empty.
        assertTrue(new PrefManager(activity).getUploadModelQueue().isEmpty());
    }
}
