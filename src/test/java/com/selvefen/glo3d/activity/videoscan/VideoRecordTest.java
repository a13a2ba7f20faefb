/*
 * Robolectric tests of VideoCameraActivity's single capture button, which starts recording on the
 * first press and stops it on the second. record() builds the screen, attaches the preview, runs
 * one simulated second and presses the button. Each test then advances simulated time through
 * TestCamera before pressing again or waiting. The cases are: a stop after 6 s returns the file
 * path with RESULT_OK; a stop at 3 s is ignored and recording ends by itself at about 60 s; and
 * walk-around mode sends the file to VideoTrimmerActivity2 instead of returning it.
 */
package com.selvefen.glo3d.activity.videoscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.trim.VideoTrimmerActivity2;
import com.selvefen.glo3d.photography.TestCamera;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Recording a video for a model: record, stop after the 5 s minimum, and the file goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestCamera.Device.class, TestCamera.Session.class, TestCamera.Reader.class, TestCamera.Frame.class})
public class VideoRecordTest {

    @Before
    public void setUp() {
        TestCamera.declare();
        // Robolectric's MediaPlayer shadow needs media info for each data source; this provider
        // answers every source with a default MediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** The camera screen as the given start(...) intent opens it, showing its preview, then recording. */
    private static VideoCameraActivity record(Intent intent) throws InterruptedException {
        VideoCameraActivity activity = Robolectric.buildActivity(VideoCameraActivity.class, intent).setup().get();
        TestCamera.showPreview(activity.findViewById(R.id.texture));
        // One second of camera time first, so the preview is running before recording starts.
        TestCamera.runFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.mbtn_capture).performClick();
        return activity;
    }

    /** The file VideoCameraActivity has the recorder write. */
    private static File video(Activity activity) {
        // Resolves the same download file name the screen records to. Tests use it both to plant
        // content and to compare returned paths.
        return new SaveManager(activity).getFileFromDownload("tmp_video.mp4");
    }

    private static Intent camera() {
        return new Intent(RuntimeEnvironment.getApplication(), VideoCameraActivity.class);
    }

    @Test
    public void recordedVideoIsReturnedToTheCaller() throws Exception {
        // What VideoCameraActivity.start(caller, requestCode) sends.
        VideoCameraActivity activity = record(camera());
        // Six seconds is past the 5 s minimum, so the following press is accepted as a stop.
        TestCamera.runFor(Duration.ofSeconds(6));
        // What the recorder wrote meanwhile.
        File video = video(activity);
        // A short MP4-style header stands in for recorder output. The assertion only compares
        // these eight bytes, proving the returned path names the file written here.
        byte[] recorded = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        // Written while recording is still running, before the stop press.
        Files.write(video.toPath(), recorded);
        activity.findViewById(R.id.mbtn_capture).performClick();
        // One second is enough here because an accepted stop finishes the screen straight away.
        TestCamera.runUntil(activity::isFinishing, Duration.ofSeconds(1));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("video_file_name");
        assertArrayEquals(recorded, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void stopIsRefusedBeforeFiveSecondsAndRecordingEndsAtTheMaximumLength() throws Exception {
        VideoCameraActivity activity = record(camera());
        // Three seconds is under the 5 s minimum, so the press below must have no effect.
        TestCamera.runFor(Duration.ofSeconds(3));
        activity.findViewById(R.id.mbtn_capture).performClick();
        // 3 + 55 = 58 s of recording, still under 60 s, so the screen has not finished.
        TestCamera.runFor(Duration.ofSeconds(55));
        assertFalse(activity.isFinishing());

        // A plain model video lasts at most 60 s.
        assertTrue(TestCamera.runUntil(activity::isFinishing, Duration.ofSeconds(3)));
        // The automatic stop still reports RESULT_OK and the same file path a manual stop would.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(video(activity).getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("video_file_name"));
    }

    @Test
    public void walkaroundVideoGoesOnToTheTrimmer() throws Exception {
        // What ScanFragment2's walk-around mode sends through VideoCameraActivity.startForWalkaround.
        VideoCameraActivity activity = record(camera().putExtra("is_walkaround", true));
        // Past the 5 s minimum, so the press below stops recording.
        TestCamera.runFor(Duration.ofSeconds(6));
        activity.findViewById(R.id.mbtn_capture).performClick();
        TestCamera.runUntil(activity::isFinishing, Duration.ofSeconds(1));

        // In walk-around mode the started activity is the trimmer, not a result returned to the
        // caller.
        Intent trim = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoTrimmerActivity2.class.getName(), trim.getComponent().getClassName());
        assertEquals(video(activity).getAbsolutePath(), trim.getStringExtra("video_path"));
        // The default is false, so true proves the walk-around flag was forwarded.
        assertTrue(trim.getBooleanExtra("is_walkaround", false));
    }
}
