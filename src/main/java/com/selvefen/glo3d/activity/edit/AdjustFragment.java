/*
 * Shows a tabbed row of adjustment methods under a 360-degree preview, with a two-sided seek bar
 * that writes the value of the selected method into the shared EditModelManager. Selecting a tab
 * points the seek bar at that method's range and stored value. Moving the bar stores a rounded
 * value and refreshes the reset button and that tab's badge. The reset button, loop switch and
 * rotation button forward to the manager or the hosting EditActivity and mirror the outcome on the
 * viewer. The manager must be set through newInstance before onCreateView, because view setup
 * reads it at once.
 */
package com.selvefen.glo3d.activity.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.edit.editutils.EditModelManager;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.view.imageview.ImageView360;
import com.google.android.material.tabs.TabLayout;
import com.yalantis.ucrop.view.widget.doubleseekbar.DoubleSideSeekBar;

public class AdjustFragment extends BaseEditFragment {
    private View vRoot;

    private DoubleSideSeekBar dssbAdjust;
    private TabLayout tabLayoutAdjustMethods;
    private View btnResetAll;
    private Switch switchLoop;
    private View btnChangeRotation;

    /**
     * Set only by onAdjustMethodSelected; the seek bar listener reads it without a null check, so
     * a tab must be selected before the bar is moved.
     */
    private ImageProcessing.AdjustMethod currAdjustMethod;

    //////////// Key Event Handlers ////////////
    private DoubleSideSeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new DoubleSideSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTracking(DoubleSideSeekBar seekBar) {
        }

        @Override
        public void onOnSeekBarValueChange(DoubleSideSeekBar seekBar, double value) {
            // snap values close to 0 to exactly 0
            if (value < 9 && value > -9)
            {
                // Values strictly between -9 and 9 collapse to 0, and the thumb is moved back to 0
                // to match the stored value; for example 8.6 becomes 0, while 9.4 later rounds to
                // 9.
                value = 0;
                seekBar.setProgress(0d);
            }

            // Math.round rounds halves upward, so -12.5 becomes -12 and 12.5 becomes 13.
            int intValue = (int) Math.round(value);

            mEditModelMgr.changeAdjustParam(currAdjustMethod, intValue);

            // Checked after the new value is stored, so the button reflects this very change: it
            // stays visible while any adjustment is non-zero.
            btnResetAll.setVisibility(
                    mEditModelMgr.getReformsPack().anyAdjustChanged() ?
                            View.VISIBLE : View.INVISIBLE
            );

            // The tab is looked up by the method's getValue(), while initViews builds the tabs in
            // values() order.
            TabLayout.Tab selectedTab = tabLayoutAdjustMethods.getTabAt(currAdjustMethod.getValue());
            updateBadge(selectedTab, String.valueOf(intValue), intValue != 0);
        }

        @Override
        public void onStopTracking(DoubleSideSeekBar seekBar) {

        }
    };
    /////////////////////////////////////////////

    public static AdjustFragment newInstance(EditModelManager mCbx) {
        AdjustFragment fragment = new AdjustFragment();
        // The manager goes straight into the field; onCreateView and every later callback read it
        // from there.
        fragment.mEditModelMgr = mCbx;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        vRoot = inflater.inflate(R.layout.fragment_adjust, container, false);

        // initViews must run first, since it finds the viewer that initializeModelViewer
        // configures; the progress bar then stays visible until onReformFinish hides it, and
        // onFingerUp reports the current frame to the manager.
        initViews();
        initializeModelViewer();
        onBackgroundProcessStart();
        onFingerUp();

        return vRoot;
    }

    private void initViews() {
        vControl = vRoot.findViewById(R.id.ll_controls);
        showControl();

        dssbAdjust = vRoot.findViewById(R.id.sb_adjust);
        btnResetAll = vRoot.findViewById(R.id.fl_reset);
        switchLoop = vRoot.findViewById(R.id.switch_loop);
        btnChangeRotation = vRoot.findViewById(R.id.fl_change_rotation);
        tabLayoutAdjustMethods = vRoot.findViewById(R.id.tab_filter);

        // The listener is attached before the tabs are added, so the tab added as selected at
        // index 1 goes through onAdjustMethodSelected and sets currAdjustMethod.
        tabLayoutAdjustMethods.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int idx = tab.getPosition();
                onAdjustMethodSelected(ImageProcessing.AdjustMethod.values()[idx]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Adds one tab per AdjustMethod, in values() order, so tab position i maps to values()[i];
        // badges start hidden because 0 is passed.
        for (int i = 0; i < ImageProcessing.AdjustMethod.values().length; i++)
        {
            TabLayout.Tab newTab = tabLayoutAdjustMethods.newTab();
            newTab.setCustomView(prepareTabView(ImageProcessing.AdjustMethod.values()[i].getCaption(), 0));
            tabLayoutAdjustMethods.addTab(newTab, i == 1);
        }

        img360ModelViewer = vRoot.findViewById(R.id.img360_model_viewer);

        //////////// Attaching Handlers ////////////
        dssbAdjust.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        btnResetAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dssbAdjust.setProgress(0d);

                mEditModelMgr.resetAdjust();

                // Hidden directly because every adjustment is now zero; invalidateTabs then hides
                // each tab's badge.
                btnResetAll.setVisibility(View.INVISIBLE);

                // Invalidate tab badges
                invalidateTabs();
            }
        });
        btnChangeRotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean reverse = ((EditActivity) getActivity()).onModelRotationChange();
                img360ModelViewer.setReverse(reverse);
            }
        });

        // Checked only when the model's degree is exactly 360; any other degree shows the switch
        // unchecked.
        switchLoop.setChecked(mEditModelMgr.getModel().degree ==
                360 ? true : false);
        // Both the activity and the viewer receive 360 when the switch is on and 180 when it is
        // off.
        switchLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((EditActivity) getActivity()).onModelLoopChange(isChecked ?
                        360 : 180);

                img360ModelViewer.setLoop(isChecked ?
                        360 : 180);
            }
        });
        vRoot.findViewById(R.id.ll_switch_loop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the switch from the row also fires the checked listener above.
                switchLoop.setChecked(!switchLoop.isChecked());
            }
        });
        /////////////////////////////////////////////

        btnResetAll.setVisibility(mEditModelMgr.getReformsPack().anyAdjustChanged() ?
                View.VISIBLE : View.INVISIBLE);
        invalidateTabs();
    }

    /**
     * Rebuilds every tab badge from the stored values; a zero value still sets the text "0" but
     * leaves the badge hidden.
     */
    private void invalidateTabs() {
        for (int i = 0; i < ImageProcessing.AdjustMethod.values().length; i++)
        {
            ImageProcessing.AdjustMethod currMethod = ImageProcessing.AdjustMethod.values()[i];
            int currCommonValue = mEditModelMgr.getAdjustValue(currMethod);
            TabLayout.Tab selectedTab = tabLayoutAdjustMethods.getTabAt(i);
            updateBadge(selectedTab, String.valueOf(currCommonValue), currCommonValue != 0);
        }
    }

    private void onAdjustMethodSelected(ImageProcessing.AdjustMethod selected) {
        currAdjustMethod = selected;
        int commonValue = mEditModelMgr.getAdjustValue(currAdjustMethod);
        // Double-sided methods span -100 to 100, and every other method spans 0 to 100.
        int minValue = currAdjustMethod.isDoubleSide() ? -100 : 0;
        final int maxValue = 100;

        // The range is set before the progress, so the stored value is placed within the new
        // bounds.
        dssbAdjust.setAbsoluteMinMaxValue(minValue, maxValue);
        dssbAdjust.setProgress(commonValue);
    }

    @Override
    protected void onBackgroundProcessStart() {
        vRoot.findViewById(R.id.prg_bar).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onBackgroundProcessFinish() {
        vRoot.findViewById(R.id.prg_bar).setVisibility(View.GONE);
    }




}
