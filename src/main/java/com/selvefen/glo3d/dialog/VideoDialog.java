/*
 * Shows a YouTube video with its title in a dialog. newInstance stores the pack, then onCreateView
 * inflates the layout, finds the embedded player fragment and initialises it with the pack's video
 * id. The success callback keeps the player and tracks its full-screen state. The pack survives
 * recreation by being saved to the state bundle as JSON and read back in onCreateView, and dismiss
 * notifies the registered listener before removing the player fragment.
 */
package com.selvefen.glo3d.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.VidYoutubePack;
import com.selvefen.glo3d.utils.JsonUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

public class VideoDialog extends DialogFragment {
    private static final int RECOVERY_REQUEST = 1;

    private DialogInterface.OnDismissListener mOnDismissListener;
    private YouTubePlayerFragment mYouTubePlayerFragment;
    private VidYoutubePack mVidYoutubePack;
    private YouTubePlayer mVideoPlayer;
    private boolean isFullScreen = false;

    public static VideoDialog newInstance(VidYoutubePack pack) {
        VideoDialog videoDialog = new VideoDialog();
        // The pack is held only in this field, so newInstance must get a non-null pack, because
        // onCreateView reads its title and videoId without a check.
        videoDialog.mVidYoutubePack = pack;
        return videoDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_video, container);
        if (savedInstanceState != null) {
            // A saved bundle replaces the pack with the JSON copy that onSaveInstanceState wrote
            // under the same "pack" key.
            String packJson = savedInstanceState.getString("pack");
            if (packJson != null) {
                mVidYoutubePack = JsonUtil.Companion.getPack(packJson, VidYoutubePack.class);
            }
        }



        view.findViewById(R.id.btn_close_video).setOnClickListener(v -> dismiss());

        ((TextView)view.findViewById(R.id.tv_vid_title)).setText(mVidYoutubePack.title);

        // The player fragment is looked up through getFragmentManager rather than a child manager,
        // so dismiss removes it from that same manager.
        mYouTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.frag_youtube);
        mYouTubePlayerFragment.initialize(mVidYoutubePack.videoId, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                mVideoPlayer = player;
                // Keeps the isFullScreen field in step with the player, so isFullScreen() reports
                // the player's own state, including changes made from its controls.
                mVideoPlayer.setOnFullscreenListener(isFullScreen -> VideoDialog.this.isFullScreen = isFullScreen);
                // A restored player already holds its video, so the load runs only on a fresh
                // initialisation.
                if (!wasRestored) {
                    mVideoPlayer.loadVideo(mVidYoutubePack.videoId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
                if (errorReason.isUserRecoverableError()) {
                    // Recoverable failures show the provider's error dialog with RECOVERY_REQUEST
                    // as the request code; all others only get a long toast.
                    errorReason.getErrorDialog(getActivity(), RECOVERY_REQUEST).show();
                } else {
                    String errorMessage = String.format("Error initializing YouTube player: %s", errorReason.toString());
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /**
     * Usable only after onInitializationSuccess has set mVideoPlayer; before that the field is
     * null.
     */
    public void setFullScreen(boolean fullScreen) {
        mVideoPlayer.setFullscreen(fullScreen);
    }

    public boolean isFullScreen() {
        return this.isFullScreen;
    }

    public void setOnDismiss(DialogInterface.OnDismissListener onDismiss) {
        this.mOnDismissListener = onDismiss;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Full width, content height and a transparent window background, so only the inflated
            // layout is visible.
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void show(FragmentManager fragmentManager) {
        this.show(fragmentManager, "youtube_dialog");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mOnDismissListener != null) {
            // The listener receives null instead of a dialog, so it must not rely on that
            // argument.
            mOnDismissListener.onDismiss(null);
        }
        if (mYouTubePlayerFragment != null) {
            getFragmentManager().beginTransaction().remove(mYouTubePlayerFragment).commit();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pack", JsonUtil.Companion.toJson(mVidYoutubePack));
    }
}
