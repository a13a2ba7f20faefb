/*
 * Edit-screen fragment that lets the user pick one image filter from a row of tabs and set its
 * strength on a seek bar, sending each change to the shared EditModelManager. On creation it
 * inflates the layout, builds one tab per Filter value and selects the filter and strength stored
 * in the manager's reforms pack, then starts the model viewer and shows the progress bar. Choosing
 * a tab moves the badge to the new filter and sets strength to 50. Dragging the bar updates the
 * current filter's value, label and badge. The rotation and loop controls call EditActivity and
 * apply the result to the 360 viewer.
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
import com.selvefen.glo3d.view.GTextView;
import com.selvefen.glo3d.view.imageview.ImageView360;
import com.google.android.material.tabs.TabLayout;
import com.yalantis.ucrop.view.widget.doubleseekbar.CircleBubbleView;
import com.yalantis.ucrop.view.widget.doubleseekbar.DoubleSideSeekBar;

public class FilterFragment extends BaseEditFragment {
    private View vRoot;
    private View btnChangeRotation;
    private DoubleSideSeekBar dssbFilter;
    private GTextView tvFilterValue;
    private ImageProcessing.Filter currFilter;
    private TabLayout tabLayoutFilter;
    private Switch switchLoop;

    /**
     * The manager is assigned straight to the field, so it must be set before onCreateView, where
     * initViews reads it.
     */
    public static FilterFragment newInstance(EditModelManager editModelMgr) {
        FilterFragment fragment = new FilterFragment();
        fragment.mEditModelMgr = editModelMgr;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        vRoot = inflater.inflate(R.layout.fragment_filter, container, false);

        initViews();

        initializeModelViewer();

        // The progress bar stays visible until onBackgroundProcessFinish hides it.
        onBackgroundProcessStart();

        onFingerUp();

        return vRoot;
    }
    private void initViews(){
        //find view by id
        vControl = vRoot.findViewById(R.id.ll_controls);
        showControl();
        switchLoop = vRoot.findViewById(R.id.switch_loop);
        btnChangeRotation =  vRoot.findViewById(R.id.fl_change_rotation);
        tvFilterValue = vRoot.findViewById(R.id.tv_value_filter);
        dssbFilter = vRoot.findViewById(R.id.dssb_filter);
        CircleBubbleView.addBubble(getActivity(), (ViewGroup) vRoot.findViewById(R.id.container_seekbar_header), dssbFilter);
        dssbFilter.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        tabLayoutFilter = vRoot.findViewById(R.id.tab_filter);
        //Filter tab
        for (int i = 0; i < ImageProcessing.Filter.values().length; i++) {
            TabLayout.Tab tab = tabLayoutFilter.newTab();
            tab.setCustomView(prepareTabView(ImageProcessing.Filter.values()[i].getCaption(), 0));
            boolean isSelected = i == mEditModelMgr.getReformsPack().getFilterPack().filter.getValue();
            tabLayoutFilter.addTab(tab, isSelected);
            if (isSelected) {
                // The stored strength is restored here rather than 50. The tab listener is only
                // attached afterwards, so adding the selected tab does not go through the listener
                // and overwrite this value.
                onFilterSelected(ImageProcessing.Filter.values()[i], mEditModelMgr.getReformsPack().getFilterPack().value);
            }
        }
        tabLayoutFilter.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabId = tab.getPosition();
                ImageProcessing.Filter filter = ImageProcessing.Filter.values()[tabId];
                // A newly chosen filter always starts at strength 50, whatever it was set to
                // before.
                onFilterSelected(filter, 50);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        img360ModelViewer = vRoot.findViewById(R.id.img360_model_viewer);
        btnChangeRotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity flips the model's rotation and returns the new direction, which the
                // viewer then mirrors.
                boolean reverse = ((EditActivity) getActivity()).onModelRotationChange();
                img360ModelViewer.setReverse(reverse);
            }
        });
        // The switch is on only when the model degree is exactly 360. Toggling it writes either
        // 360 or 180.
        switchLoop.setChecked(mEditModelMgr.getModel().degree == 360);
        switchLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((EditActivity) getActivity()).onModelLoopChange(b ? 360: 180);
                img360ModelViewer.setLoop(b ? 360 : 180);
            }
        });
        vRoot.findViewById(R.id.ll_switch_loop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the switch, which fires the checked listener
                // above.
                switchLoop.setChecked(!switchLoop.isChecked());
            }
        });
    }

    /**
     * Clears the previous filter's badge, then badges the new one unless it is Normal. The
     * strength range is 0..100, or -100..100 for double-sided filters. For example, picking a
     * double-sided tab gives the range -100..100 with progress and label at 50.
     */
    private void onFilterSelected(ImageProcessing.Filter filter, int value) {
        if (currFilter != null) {
            updateBadge(tabLayoutFilter.getTabAt(currFilter.getValue()), String.valueOf(0), false);
        }
        updateBadge(tabLayoutFilter.getTabAt(filter.getValue()), String.valueOf(value), filter != ImageProcessing.Filter.Normal);
        this.currFilter = filter;
        // Normal hides the bar and label with INVISIBLE, so they keep their layout space.
        dssbFilter.setVisibility(currFilter == ImageProcessing.Filter.Normal ? View.INVISIBLE : View.VISIBLE);
        tvFilterValue.setVisibility(currFilter == ImageProcessing.Filter.Normal ? View.INVISIBLE : View.VISIBLE);

        int minValue = 0;
        int maxValue = 100;

        if (currFilter.isDoubleSide()) {
            minValue = -100;
        }

        dssbFilter.setAbsoluteMinMaxValue(minValue, maxValue);
        dssbFilter.setProgress(value);
        tvFilterValue.setText(String.valueOf(value));
        mEditModelMgr.changeFilter(filter, value);
    }

    @Override
    protected void onBackgroundProcessStart() {
        vRoot.findViewById(R.id.prg_bar).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onBackgroundProcessFinish() {
        vRoot.findViewById(R.id.prg_bar).setVisibility(View.GONE);
    }

    DoubleSideSeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new DoubleSideSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onOnSeekBarValueChange(DoubleSideSeekBar DoubleSideSeekBar, double value) {
            // snap values close to zero back to zero
            if (value < 9 && value > -9) {
                value = 0;
                DoubleSideSeekBar.setProgress(0.0);
            }
            // Math.round rounds halves upward, so 42.5 gives 43 and -42.5 gives -42.
            int iValue = (int) Math.round(value);
            mEditModelMgr.changeFilter(currFilter, iValue);
            tvFilterValue.setText(String.valueOf(iValue));
            // The badge shows only for a nonzero strength, so snapping to zero also hides it.
            updateBadge(tabLayoutFilter.getTabAt(currFilter.getValue()), String.valueOf(iValue), iValue != 0);
        }

        @Override
        public void onStartTracking(DoubleSideSeekBar DoubleSideSeekBar) {

        }

        @Override
        public void onStopTracking(DoubleSideSeekBar DoubleSideSeekBar) {

        }
    };
}
