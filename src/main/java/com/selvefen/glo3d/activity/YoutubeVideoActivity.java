/*
 * Plays one YouTube video in an embedded player fragment. Callers use either start method, and
 * each serializes a VidYoutubePack to JSON in the "video" extra. onCreate parses that extra back
 * and uses its title, subtitle and video id. The player initializes asynchronously and reports
 * fullscreen changes, so back press can leave fullscreen before leaving the screen.
 */
package com.selvefen.glo3d.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.VidYoutubePack;
import com.selvefen.glo3d.utils.JsonUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

public class YoutubeVideoActivity extends ScreenOnActivity {
    private VidYoutubePack mVidYoutubePack;
    private YouTubePlayerFragment mYouTubePlayerFragment;
    private YouTubePlayer mVideoPlayer;
    /**
     * Set by the player's fullscreen listener and read by onBackPressed.
     */
    private boolean isFullScreen = false;


    public static void start(Context context, VidYoutubePack videoPack) {
        Intent intent = new Intent(context, YoutubeVideoActivity.class);
        intent.putExtra("video", JsonUtil.Companion.toJson(videoPack));
        context.startActivity(intent);
    }


    /**
     * Builds a pack from the hotspot's YouTube id, using its text content as the subtitle. The
     * title is not set here.
     */
    public static void start(Context context, HotspotPack hotspotPack) {
        VidYoutubePack videoPack = new VidYoutubePack();
        videoPack.videoId = hotspotPack.getYoutubeId();
        videoPack.subTitle = hotspotPack.getTextContent();
        Intent intent = new Intent(context, YoutubeVideoActivity.class);
        intent.putExtra("video", JsonUtil.Companion.toJson(videoPack));
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_video);

        // Must be parsed before setupToolbar and bindView, because both read mVidYoutubePack.
        mVidYoutubePack = JsonUtil.Companion.getPack(getIntent().getStringExtra("video"), VidYoutubePack.class);

        setupToolbar();
        bindView();
    }


    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
        setTitle(mVidYoutubePack.subTitle);
    }


    private void bindView() {
        ((TextView) findViewById(R.id.tv_vid_title)).setText(mVidYoutubePack.title);
        mYouTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.frag_youtube);
        mYouTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
                // The flag is the library's wasRestored value. The video is loaded and the player
                // stored only on a fresh initialization.
                if (!b) {
                    mVideoPlayer = youTubePlayer;
                    mVideoPlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                        @Override
                        public void onFullscreen(boolean b) {
                            isFullScreen = b;
                        }
                    });
                    mVideoPlayer.loadVideo(mVidYoutubePack.videoId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                // Recoverable errors show the library's own error dialog, and any other error
                // shows a long toast describing the result.
                if (youTubeInitializationResult.isUserRecoverableError()) {
                    youTubeInitializationResult.getErrorDialog(YoutubeVideoActivity.this, RESULT_OK).show();
                } else {
                    String errorMessage = String
                            .format("Error initializing YouTube player: %s", youTubeInitializationResult.toString());
                    Toast.makeText(YoutubeVideoActivity.this,errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // While fullscreen, back only leaves fullscreen.
        if (isFullScreen) {
            mVideoPlayer.setFullscreen(false);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button behaves like back, so it also leaves fullscreen first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
