/*
 * Tests for the YouTube video screen, the video dialog and WebViewActivity. A bare
 * CreditDefinitionActivity only serves as a running host for starting the screen or showing the
 * dialog. The video id handed to the player is read from private fields through reflection, so the
 * tests can tell which video was loaded.
 */
package com.selvefen.glo3d.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.payments.CreditDefinitionActivity;
import com.selvefen.glo3d.datapack.VidYoutubePack;
import com.selvefen.glo3d.dialog.VideoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The YouTube video screen and dialog, and the in-app web page. */
@RunWith(RobolectricTestRunner.class)
public class VideoWebTest {

    /**
     * Reads the private mVideoPlayer field of the screen or dialog, then that player's videoId
     * field. The result is the id the player was given.
     */
    private static String loaded(Object screen) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "mVideoPlayer"), "videoId");
    }

    /**
     * The title should appear in tv_vid_title and the subtitle as the screen's title, as the first
     * test asserts.
     */
    private static VidYoutubePack video() {
        VidYoutubePack video = new VidYoutubePack();
        video.videoId = "vid1";
        video.title = "Capture a car";
        video.subTitle = "Basics";
        return video;
    }

    @Test
    public void videoScreenPlaysTheVideoAndBackLeavesFullscreenFirst() {
        Activity host = Robolectric.buildActivity(CreditDefinitionActivity.class).setup().get();
        // start only fires an intent from the host. The test takes that intent and builds the
        // screen from it.
        YoutubeVideoActivity.start(host, video());
        Intent next = shadowOf(host).getNextStartedActivity();
        YoutubeVideoActivity screen = Robolectric.buildActivity(YoutubeVideoActivity.class, next).setup().get();
        TestUser.idle();
        assertEquals("Basics", screen.getTitle().toString());
        assertEquals("Capture a car", ((TextView) screen.findViewById(R.id.tv_vid_title)).getText().toString());
        assertEquals("vid1", loaded(screen));

        ((com.google.android.youtube.player.YouTubePlayer) ReflectionHelpers.getField(screen, "mVideoPlayer")).setFullscreen(true);
        // In fullscreen, the first back press only leaves fullscreen and the screen keeps running.
        // The second one finishes it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void videoDialogPlaysTheVideoAndCloses() {
        Activity host = Robolectric.buildActivity(CreditDefinitionActivity.class).setup().get();
        VideoDialog dialog = VideoDialog.newInstance(video());
        boolean[] closed = new boolean[1];
        // The flag is kept in an array because a lambda cannot assign to a local variable.
        dialog.setOnDismiss(d -> closed[0] = true);
        // The dialog is shown with the host's platform fragment manager.
        dialog.show(host.getFragmentManager());
        TestUser.idle();
        assertEquals("Capture a car", ((TextView) dialog.getView().findViewById(R.id.tv_vid_title)).getText().toString());
        assertEquals("vid1", loaded(dialog));
        dialog.setFullScreen(true);
        assertTrue(dialog.isFullScreen());
        // The close button dismisses the dialog, and the dismiss listener fires once the looper
        // has idled.
        dialog.getView().findViewById(R.id.btn_close_video).performClick();
        TestUser.idle();
        assertTrue(closed[0]);
    }

    @Test
    public void webPageLoadsItsUrlAndClosesWithoutOne() {
        String url = "https://help.example/start";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The page also enables JavaScript on its web view.
        assertTrue(((WebView) page.findViewById(R.id.web_view)).getSettings().getJavaScriptEnabled());

        // Started without a "url" extra, the page finishes straight away.
        Activity none = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertTrue(none.isFinishing());
    }
}
