/*
 * Lets the user trim frames from the start and end of a model and switch between a 360 and a 180
 * degree loop. All edits go to a separate ModelPack that newInstance builds from the manager's
 * model, so that model keeps its values until a caller takes the edited pack from save(). Frame
 * changes in the 360 viewer move the trimmer's current frame. Each button click goes to the
 * trimmer or resets the range, then setupFrameButtons recomputes which buttons are enabled.
 * isChanged compares the edited pack with the manager's model.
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
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.view.imageview.Image360FrameChangeListener;
import com.selvefen.glo3d.view.imageview.ImageView360;
import com.selvefen.glo3d.view.trimmer.TimeFrameView;

public class TrimFragment extends BaseEditFragment{

  private View vRoot;
  private TimeFrameView mFramesTrimmer;
  private ModelPack mModelPack;


  /**
   * Use this factory rather than the constructor: it sets mEditModelMgr and mModelPack, and
   * initViews dereferences both. The new pack's id is the manager's edit file name, so the viewer
   * and trimmer are given that name rather than the model's own id.
   */
  public static TrimFragment newInstance(EditModelManager mEditModelMgr) {
    final TrimFragment edit = new TrimFragment();
    edit.mEditModelMgr = mEditModelMgr;
    final ModelPack model = mEditModelMgr.getModel();
    ModelPack modelPack = new ModelPack();
    modelPack.id = mEditModelMgr.getEditFilename();
    modelPack.editedImageInfo = model.editedImageInfo;
    modelPack.originalImageInfo = model.originalImageInfo;
    modelPack.frameRate = model.frameRate;
    modelPack.firstFrame = model.firstFrame;
    modelPack.lastFrame = model.lastFrame;
    modelPack.thumbFrameNumber = model.thumbFrameNumber;
    modelPack.isReversed = model.isReversed;
    modelPack.aspectRatio = model.aspectRatio;
    modelPack.degree = model.degree;
    modelPack.width = model.width;
    modelPack.height = model.height;
    modelPack.aspectRatio = model.aspectRatio;
    edit.mModelPack = modelPack;
    return edit;
  }

  @Override
  protected void onBackgroundProcessStart() {

  }

  @Override
  protected void onBackgroundProcessFinish() {

  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is not attached here (attachToRoot false); the container adds the returned root
    // itself.
    vRoot =  inflater.inflate(R.layout.fragment_trim, container, false);
    initViews();
    return vRoot;
  }

  private void initViews() {
    // vControl and img360ModelViewer are inherited fields, so they are assigned here rather than
    // declared in this class.
    vControl = vRoot.findViewById(R.id.ll_controls);
    showControl();
    img360ModelViewer = (ImageView360) vRoot.findViewById(R.id.img360_model_viewer);
    mFramesTrimmer = (TimeFrameView) vRoot.findViewById(R.id.trim_frame_view);
    img360ModelViewer.initialize(mModelPack.getFileName(), mModelPack);
    img360ModelViewer.setEnableFling(true);
    img360ModelViewer.showFrameNumber(true);
    // Keeps the trimmer's highlighted frame in step with whichever frame the user flings or drags
    // to in the viewer.
    img360ModelViewer.setFrameChangeListener(new Image360FrameChangeListener() {
      @Override
      public void onFrameChange(int frameNumber) {
        mFramesTrimmer.setCurrentFrame(frameNumber);
      }
    });

    // The trimmer gets the same mModelPack instance that setupFrameButtons, isChanged and save
    // read.
    mFramesTrimmer.setModelPack(mModelPack, mEditModelMgr.getEditFilename(), mModelPack.thumbFrameNumber);
    vRoot.findViewById(R.id.btn_add_first_frame).setOnClickListener(mOnClick);
    vRoot.findViewById(R.id.btn_remove_first_frame).setOnClickListener(mOnClick);
    vRoot.findViewById(R.id.btn_add_last_frame).setOnClickListener(mOnClick);
    vRoot.findViewById(R.id.btn_remove_last_frame).setOnClickListener(mOnClick);
    vRoot.findViewById(R.id.fl_reset).setOnClickListener(mOnClick);
    // The loop switch toggles between a full 360 and a 180 degree model
    ((Switch) vRoot.findViewById(R.id.switch_loop)).setChecked(mModelPack.degree == 360);
    ((Switch) vRoot.findViewById(R.id.switch_loop)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the edited pack changes; the manager's model keeps its degree, which is how
        // isChanged detects this edit.
        mModelPack.degree = isChecked ? 360 : 180;
      }
    });
    setupFrameButtons();
  }

  private View.OnClickListener mOnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        // Reset restores the full range, for example 0 to 35 when frameRate is 36, then redraws
        // the trimmer and refreshes the buttons.
        case R.id.fl_reset:
          mModelPack.firstFrame = 0;
          mModelPack.lastFrame = mModelPack.frameRate - 1;
          mFramesTrimmer.invalidate();
          setupFrameButtons();
          break;
        case R.id.btn_add_first_frame:
          mFramesTrimmer.addFirstFrame();
          setupFrameButtons();
          break;
        case R.id.btn_add_last_frame:
          mFramesTrimmer.addLastFrame();
          setupFrameButtons();
          break;
        case R.id.btn_remove_first_frame:
          mFramesTrimmer.removeFirstFrame();
          setupFrameButtons();
          break;
        case R.id.btn_remove_last_frame:
          mFramesTrimmer.removeLastFrame();
          setupFrameButtons();
          break;
      }
    }
  };

  /**
   * Returns the edited pack itself, not a new copy, so later edits in this fragment also show in
   * the returned object.
   */
  public ModelPack save() {


    return mModelPack;
  }

  /**
   * Adding back is possible only while frames remain trimmed at that end, and removing only while
   * getEnableFrame() is above 1. For example, with frameRate 36, firstFrame 0 and lastFrame 35,
   * both add buttons are disabled.
   */
  private void setupFrameButtons() {
    vRoot.findViewById(R.id.btn_add_first_frame)
        .setEnabled(mModelPack.firstFrame > 0);
    vRoot.findViewById(R.id.btn_remove_first_frame)
        .setEnabled(mModelPack.getEnableFrame() > 1);
        vRoot.findViewById(R.id.btn_add_last_frame)
        .setEnabled(mModelPack.lastFrame < mModelPack.frameRate - 1);
        vRoot.findViewById(R.id.btn_remove_last_frame)
        .setEnabled(mModelPack.getEnableFrame() > 1);
  }

  /**
   * Because && binds tighter than ||, a frame change counts only when the range is actually
   * trimmed and differs from the manager's model; a degree change always counts. For example, if
   * the model had firstFrame 2 and the user resets to 0..35, the first clause is false, so the
   * result is false unless the degree also changed.
   */
  public boolean isChanged() {
    return (mModelPack.firstFrame > 0 || mModelPack.lastFrame < mModelPack.frameRate - 1) &&
        (mModelPack.firstFrame != mEditModelMgr.getModel().firstFrame || mModelPack.lastFrame != mEditModelMgr.getModel().lastFrame ) ||
        mEditModelMgr.getModel().degree != mModelPack.degree;
  }

}
