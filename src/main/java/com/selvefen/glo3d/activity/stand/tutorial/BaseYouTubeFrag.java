/*
 * Shared base for tutorial fragments that play a video in a YouTubePlayerFragment hosted by the
 * activity. A subclass sets mYouTubePlayerFragment and then calls initYouTubeFrag. On success, the
 * player is kept in mVideoPlayer, its fullscreen changes update isFullScreen, and the video is
 * loaded. setFullScreen and isFullScreen let the host switch or check fullscreen afterwards.
 */
package com.selvefen.glo3d.activity.stand.tutorial;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.VidYoutubePack;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

public class BaseYouTubeFrag extends Fragment {

    private static final int RECOVERY_REQUEST = 1;
    protected YouTubePlayer mVideoPlayer;
    protected YouTubePlayerFragment mYouTubePlayerFragment;
    protected View vRoot;
    protected boolean isFullScreen = false;

    /**
     * Looks up the player in the activity's platform fragment manager, not the support one, and
     * does nothing when it is absent.
     */
    public static void removeYouTubeFrag(AppCompatActivity activity){
        YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment)
                activity.getFragmentManager().findFragmentById(R.id.frag_youtube);
        if (youTubePlayerFragment != null)
            activity.getFragmentManager().beginTransaction().remove(youTubePlayerFragment).commit();
    }


    protected void initYouTubeFrag(final VidYoutubePack youtubePack){
        // mYouTubePlayerFragment must be assigned before this call.
        mYouTubePlayerFragment.initialize("youtube_api_key", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean b) {
                mVideoPlayer = player;
                mVideoPlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean b) {
                        isFullScreen = b;
                    }
                });
                player.loadVideo(youtubePack.videoId);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
                if (errorReason.isUserRecoverableError()) {
                    // Recoverable failures get the library's error dialog with RECOVERY_REQUEST;
                    // all others get only a long toast with the reason.
                    errorReason.getErrorDialog(getActivity(), RECOVERY_REQUEST).show();
                } else {
                    String error = String.format("Error initializing YouTube player: %s", errorReason.toString());
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void setFullScreen(boolean isFullScreen){
        this.isFullScreen = isFullScreen;
        // Needs mVideoPlayer, which is set only after initialization succeeds; before that, this
        // call throws a NullPointerException.
        mVideoPlayer.setFullscreen(isFullScreen);
    }

    public boolean isFullScreen(){
        return isFullScreen;
    }

}
