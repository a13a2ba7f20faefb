/*
 * Tutorial page for choosing a turntable type. The Glo3D row pushes Glo3dFrag onto the activity's
 * back stack so the user can pick a listed turntable. The custom-motorized and manual rows each
 * save a fixed StandPack through PrefManager and close the activity at once. Skip closes it
 * through the activity's skip method.
 */
package com.selvefen.glo3d.activity.stand.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.utils.PrefManager;

public class TypesFrag extends Fragment {
    private View vRoot;


    public static TypesFrag newInstance(Context context) {
        TypesFrag frag = new TypesFrag();
        Bundle args = new Bundle();
        args.putString("title", context.getString(R.string.types));
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.frag_stands_types, container, false);
        initUi();
        return vRoot;
    }

    private void initUi() {
        // Cast once and captured by the listeners; the host must be TutorialStandActivity.
        final TutorialStandActivity activity = (TutorialStandActivity) getActivity();

        vRoot.findViewById(R.id.ll_glo3d_turntable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Glo3dFrag frag = Glo3dFrag.newInstance(getActivity());
                activity.addFragment(frag);

            }
        });

        vRoot.findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.skip();
            }
        });

        vRoot.findViewById(R.id.ll_other_motorize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed custom stand with id "0" and a duration of 24 is saved as the selection.
                StandPack custom = new StandPack();
                custom.id = "0";
                custom.name = "Custom";
                custom.standType = StandPack.StandType.MotorizeTurntable;
                custom.durationTime = 24f;
                PrefManager prefManager = new PrefManager(getActivity());
                prefManager.saveSelectedStand(custom);
                // Finishes without calling setResult; the choice is available only through
                // preferences.
                getActivity().finish();
            }
        });

        vRoot.findViewById(R.id.ll_non_motorize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manual stand uses id "1", and its duration is three times the stored frame
                // rate, so a frame rate of 30 gives 90.
                StandPack manual = new StandPack();
                manual.standType = StandPack.StandType.ManualTurnTable;
                manual.id = "1";
                manual.name = "Manual";
                manual.durationTime = 3 * new PrefManager(getActivity()).getFrameRate();
                PrefManager prefManager = new PrefManager(getActivity());
                prefManager.saveSelectedStand(manual);
                getActivity().finish();
            }
        });
    }
}
