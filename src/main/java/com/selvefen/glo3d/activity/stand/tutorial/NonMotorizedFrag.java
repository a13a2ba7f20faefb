/*
 * Shows the tutorial page for a non-motorized turntable. The page inflates its layout, locates the
 * YouTube player fragment in the activity's platform fragment manager and asks DbInteractor for
 * the video stored under "NON_MOTORIZED_TURNTABLE". A valid response is handed to initYouTubeFrag
 * from BaseYouTubeFrag. The floating button records the cardboard choice in DbInteractor and moves
 * on to scanning through TutorialStandActivity.
 */
package com.selvefen.glo3d.activity.stand.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.VidYoutubePack;
import com.selvefen.glo3d.firebase.db.DbException;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.IDbQueryCallback;
import com.google.android.youtube.player.YouTubePlayerFragment;

public class NonMotorizedFrag extends BaseYouTubeFrag {
    /**
     * Loads the video only when the returned pack passes isValid.
     */
    private IDbQueryCallback<VidYoutubePack> mNonMotorizedVideoCallback = new IDbQueryCallback<VidYoutubePack>() {
        @Override
        public void onResponse(VidYoutubePack pack) {
            if (pack.isValid()) {
                initYouTubeFrag(pack);
            }
        }

        @Override
        public void onFailure(DbException e) {

        }
    };

    public static NonMotorizedFrag newInstance(Context context) {
        NonMotorizedFrag frag = new NonMotorizedFrag();
        Bundle args = new Bundle();
        args.putString("title", context.getString(R.string.non_motorized_turntable));
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.frag_stands_non_motorized, container, false);
        initUi();
        return vRoot;
    }

    private void initUi() {
        vRoot.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires the host to be TutorialStandActivity; openScanActivity starts the
                // new-model screen and finishes the tutorial.
                DbInteractor.getInstance().setSelectCardBoard();
                ((TutorialStandActivity) getActivity()).openScanActivity();
            }
        });

        // YouTubePlayerFragment is an android.app.Fragment, so it is looked up in the activity's
        // platform fragment manager rather than the support one, and it is assigned before the
        // query whose callback loads the video.
        mYouTubePlayerFragment = (YouTubePlayerFragment) getActivity().getFragmentManager().findFragmentById(R.id.frag_youtube);
        DbInteractor.getInstance().getVideo("NON_MOTORIZED_TURNTABLE", mNonMotorizedVideoCallback);
    }
}
