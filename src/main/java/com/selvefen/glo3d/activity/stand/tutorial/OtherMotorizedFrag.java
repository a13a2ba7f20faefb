/*
 * Lets the user define a custom motorized turntable by name and rotation duration, shown next to a
 * tutorial video. The video is fetched under "MOTORIZED_TURNTABLE" and loaded only when the pack
 * is valid. addStand validates both fields and then asks DbInteractor for the currently selected
 * stand. The new stand is marked selected only when no valid selection exists, and it is saved
 * with addOrUpdateStand. Afterwards the flow either goes on to scanning or, when the page was
 * opened as root, returns the stand as JSON to the caller.
 */
package com.selvefen.glo3d.activity.stand.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.datapack.VidYoutubePack;
import com.selvefen.glo3d.firebase.db.DbException;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.IDbQueryCallback;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.view.DecimalDigitsInputFilter;
import com.selvefen.glo3d.view.IconEditText;
import com.google.android.youtube.player.YouTubePlayerFragment;

public class OtherMotorizedFrag extends BaseYouTubeFrag {
    /**
     * Also stored as a bundle argument and restored from it in onCreateView, so it survives when
     * the system recreates the fragment.
     */
    private boolean isRoot = false;

    private IconEditText etName;
    private IconEditText etDuration;
    /**
     * Same pattern as the non-motorized page: a valid pack loads the player, and any other
     * response leaves it as it is.
     */
    private IDbQueryCallback<VidYoutubePack> mMotorizedVideoCallback = new IDbQueryCallback<VidYoutubePack>() {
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

    /**
     * The default is non-root, so saving a stand continues to the scan screen.
     */
    public static OtherMotorizedFrag newInstance(Context context) {
        return newInstance(context, false);
    }

    /**
     * isRoot is set on the instance and also written to the arguments, because a recreated
     * fragment gets only its arguments back.
     */
    public static OtherMotorizedFrag newInstance(Context context, boolean isRoot) {
        OtherMotorizedFrag frag = new OtherMotorizedFrag();
        Bundle args = new Bundle();
        args.putString("title", context.getString(R.string.other_motorized_turntable));
        frag.isRoot = isRoot;
        args.putBoolean("is_root", isRoot);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            isRoot = getArguments().getBoolean("is_root", false);
        }
        vRoot = inflater.inflate(R.layout.frag_stands_other_motorized, container, false);
        initUi();
        return vRoot;
    }

    private void initUi() {
        etName = vRoot.findViewById(R.id.et_stand_name);
        etDuration = vRoot.findViewById(R.id.et_stand_duration);

        etName.enableClearTextIcon();
        etDuration.setFilters(new InputFilter[] { new DecimalDigitsInputFilter() });

        vRoot.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addStand();
            }
        });

        mYouTubePlayerFragment = (YouTubePlayerFragment) getActivity().getFragmentManager().findFragmentById(R.id.frag_youtube);
        DbInteractor.getInstance().getVideo("MOTORIZED_TURNTABLE", mMotorizedVideoCallback);
    }

    private void addStand() {
        String name = etName.getEditableText().toString();
        String duration = etDuration.getEditableText().toString();

        // Each check sets an error on its field and returns, so only the first failing field is
        // flagged and nothing is saved.
        if (TextUtils.isEmpty(name)) {
            etName.setError(getString(R.string.error_field_required));
            return;
        }

        if (TextUtils.isEmpty(duration)) {
            etDuration.setError(getString(R.string.error_field_required));
            return;
        }

        // Runs only after the empty check; "24" parses to 24.0 and passes the range checks below.
        float durationTime = Float.parseFloat(duration);

        // The accepted range is 12 to 200 inclusive. For example, 11.9 fails here with the message
        // formatted with 12, and 200.5 fails the next check with 200.
        if (durationTime < 12.0F) {
            String error = String.format(getString(R.string.error_duration_min), 12);
            etDuration.setError(error);
            return;
        }

        if (durationTime > 200.0F) {
            String error = String.format(getString(R.string.error_duration_max), 200);
            etDuration.setError(error);
            return;
        }

        StandPack standPack = new StandPack(name, durationTime);
        DbInteractor.getInstance().getSelectedStand(new IDbQueryCallback<StandPack>() {
            @Override
            public void onResponse(StandPack pack) {
                // The stand defaults to selected and is cleared when a valid stand is already
                // selected, so the first stand added becomes the selection.
                standPack.isSelected = true;
                if (pack.isValid()) {
                    standPack.isSelected = false;
                }
                DbInteractor.getInstance().addOrUpdateStand(standPack);
                // When not root, the flow continues to scanning. When root, the caller receives
                // RESULT_OK with the stand as JSON under "new_stand".
                if (!isRoot) {
                    ((TutorialStandActivity) getActivity()).openScanActivity();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("new_stand", JsonUtil.Companion.toJson(standPack));
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(DbException e) {

            }
        });

    }
}
