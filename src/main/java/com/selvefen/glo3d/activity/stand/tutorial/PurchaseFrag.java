/*
 * Tutorial page that offers to buy a Glo3D or a non-motorized turntable, or to skip. One click
 * listener serves all three views and dispatches on the clicked view's id. The two purchase rows
 * create the matching purchase fragment and push it through TutorialStandActivity.addFragment.
 * Skip ends the tutorial through the activity's skip method.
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

public class PurchaseFrag extends Fragment {
    private View vRoot;

    public static PurchaseFrag newInstance(Context context) {
        PurchaseFrag frag = new PurchaseFrag();
        Bundle args = new Bundle();
        args.putString("title", context.getString(R.string.purchase_turntable));
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.frag_stands_purchase, container, false);
        initUi();
        return vRoot;
    }

    private void initUi() {
        // One shared listener is used for all three views, so the switch on the view id decides
        // the action.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialStandActivity activity = (TutorialStandActivity) getActivity();
                Fragment frag;
                switch (v.getId()) {
                    case R.id.ll_buy_glo3d_turntable:
                        frag = BuyGlo3dFrag.newInstance(getActivity(), true);
                        break;
                    case R.id.ll_buy_non_motorize:
                        frag = BuyNonMotorizedFrag.newInstance(getActivity());
                        break;
                    // Returns early so that no fragment is added after the activity starts
                    // finishing.
                    case R.id.btn_skip:
                        activity.skip();
                        return;
                    // Any other id falls back to the Glo3D purchase page; only the three views
                    // above are wired to this listener.
                    default:
                        frag = BuyGlo3dFrag.newInstance(getActivity(), true);
                        break;


                }
                ((TutorialStandActivity) getActivity()).addFragment(frag);
            }
        };

        vRoot.findViewById(R.id.ll_buy_glo3d_turntable).setOnClickListener(onClickListener);
        vRoot.findViewById(R.id.ll_buy_non_motorize).setOnClickListener(onClickListener);
        vRoot.findViewById(R.id.btn_skip).setOnClickListener(onClickListener);
    }
}
