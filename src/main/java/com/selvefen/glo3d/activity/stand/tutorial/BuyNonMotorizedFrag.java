/*
 * Shows a video about buying a non-motorized turntable, plus a caption with clickable links.
 * initUi finds the activity's YouTube player fragment, then asks DbInteractor for the video stored
 * under "BUY_NON_MOTORIZED_TURNTABLE". A valid answer is handed to initYouTubeFrag from
 * BaseYouTubeFrag.
 */
package com.selvefen.glo3d.activity.stand.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.VidYoutubePack;
import com.selvefen.glo3d.firebase.db.DbException;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.IDbQueryCallback;
import com.google.android.youtube.player.YouTubePlayerFragment;

public class BuyNonMotorizedFrag extends BaseYouTubeFrag {


    public static BuyNonMotorizedFrag newInstance(Context ctx){
        BuyNonMotorizedFrag fragment = new BuyNonMotorizedFrag();
        Bundle args = new Bundle();
        args.putString("title", ctx.getString(R.string.buy_non_motorized_turntable));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.frag_stands_buy_non_motorized, container, false);
        initUi();

        return vRoot;
    }

    private void initUi() {
        TextView tvCaption = (TextView) vRoot.findViewById(R.id.tv_caption);
        // LinkMovementMethod lets links in the caption text respond to taps.
        tvCaption.setMovementMethod(LinkMovementMethod.getInstance());

        vRoot.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        // Assigned before the video request below, because the callback relies on it inside
        // initYouTubeFrag.
        mYouTubePlayerFragment = (YouTubePlayerFragment) getActivity().getFragmentManager().findFragmentById(R.id.frag_youtube);
        DbInteractor.getInstance().getVideo("BUY_NON_MOTORIZED_TURNTABLE", mBuyNonMotorizedVideoCallback);


    }

    private IDbQueryCallback<VidYoutubePack> mBuyNonMotorizedVideoCallback = new IDbQueryCallback<VidYoutubePack>() {
        @Override
        public void onResponse(VidYoutubePack response) {
            // An invalid response leaves the player uninitialised; onFailure below also does
            // nothing, so no error is shown.
            if (response.isValid()){
                initYouTubeFrag(response);
            }
        }

        @Override
        public void onFailure(DbException ex) {
        }
    };
}
