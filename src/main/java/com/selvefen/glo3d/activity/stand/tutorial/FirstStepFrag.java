/*
 * Asks whether the user already owns a turntable and routes the tutorial from there. Both choices
 * push the next fragment through TutorialStandActivity.addFragment: owners go to TypesFrag and
 * everyone else goes to PurchaseFrag, while skip calls the activity's skip.
 */
package com.selvefen.glo3d.activity.stand.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selvefen.glo3d.R;

public class FirstStepFrag extends Fragment {


    private View vRoot;

    public FirstStepFrag() {
    }

    public static FirstStepFrag newInstance(Context ctx){
        FirstStepFrag fragment = new FirstStepFrag();
        Bundle args = new Bundle();
        // Stored under "title" in the arguments, as the other tutorial fragments do.
        args.putString("title", ctx.getString(R.string.first_step));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.frag_stand_first_step, container, false);
        initUi();

        return vRoot;
    }

    private void initUi() {

        // Each click casts getActivity() to TutorialStandActivity, so this fragment only works
        // inside that activity.
        vRoot.findViewById(R.id.fl_i_have).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TutorialStandActivity)getActivity()).addFragment(TypesFrag.newInstance(getActivity()));
            }
        });

        vRoot.findViewById(R.id.fl_i_dont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TutorialStandActivity)getActivity()).addFragment(PurchaseFrag.newInstance(getActivity()));
            }
        });

        vRoot.findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TutorialStandActivity)getActivity()).skip();
            }
        });

    }


}
