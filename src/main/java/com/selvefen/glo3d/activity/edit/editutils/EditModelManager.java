/*
 * Holds one editing session for a model: working copies of its frames, the current adjustment and
 * filter settings, crop parameters and watermark settings. prepareModel runs first and copies
 * every frame of the model's smallest file set to the tmp_source and tmp_edit names, copies the
 * chosen frame to the preview file and builds the preview-crop image. Adjustment and filter
 * changes cancel the running ReformationTask and start a new one bound to this manager. crop
 * rewrites the tmp_edit frames from tmp_source. reapplyReformsOnPreviewFrame rebuilds the edited
 * preview frame from its tmp_edit copy.
 */
package com.selvefen.glo3d.activity.edit.editutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.WatermarkPack;
import com.selvefen.glo3d.dto.ReformsDTO;
import com.selvefen.glo3d.utils.FilterHelper;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.yalantis.ucrop.model.CropParams;
import com.yalantis.ucrop.task.BitmapCropTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class EditModelManager {

  /**
   * Stays null until crop is called; isFileChanged counts it as a change only when its shouldCrop
   * flag is set.
   */
  public CropParams mCropParams = null;
  private WatermarkPack mTextWatermarkParams;
  private WatermarkPack mImageWatermarkParams;

  final ModelPack mModelPack;
  final PrefManager mPrefMgr;
  final SaveManager mSaveMgr;
  final ImageProcessing mImgProcessing;
  /**
   * The current adjustment values and filter; every mutator here changes this object in place and
   * then starts a task.
   */
  ReformsDTO mReformsDTO;
  private PrepareEditModelCallback mPrepareEditModelCallback;
  /**
   * Only the latest full reform task is tracked, so each new change can cancel the previous one.
   */
  private ReformationTask mReformationTask;
  List<ReformCallback> mReformCallbacks;
  /**
   * These base names are set once in initPath; SaveManager.getFile combines them with a frame
   * index and ext() to form each file.
   */
  String tmpEdit;
  String tmpSource;
  private String tmpPreviewCrop;
  String tmpPreviewFrame;
  /**
   * Index of the frame used for the preview; it is set by prepareModel and
   * onPreviewFrameNumberChange.
   */
  int previewFrameNumber;

  public EditModelManager(Context context, ModelPack modelPack) {
    mModelPack = modelPack;
    mPrefMgr = new PrefManager(context);
    mSaveMgr = new SaveManager(context);
    mImgProcessing = new ImageProcessing(context);
    mReformsDTO = new ReformsDTO();
    mTextWatermarkParams = new WatermarkPack("text");
    mImageWatermarkParams = new WatermarkPack("image");
    mReformCallbacks = new ArrayList<>();
    initPath();
  }

  /**
   * cancel(true) stops the earlier task before it is replaced, so only the task started with the
   * newest settings runs to completion.
   */
  public void resetAdjust() {
    mReformsDTO.resetAdjust();
    if (mReformationTask != null) {
      mReformationTask.cancel(true);
    }
    mReformationTask = new ReformationTask(this);
    mReformationTask.execute();
  }

  public void changeFilter(ImageProcessing.Filter filter, int progress) {
    mReformsDTO.setFilter(filter, progress);
    if (mReformationTask != null) {
      mReformationTask.cancel(true);
    }
    mReformationTask = new ReformationTask(this);
    mReformationTask.execute();
  }

  /**
   * Returns whether the value actually differed, and starts a new task only then. For example,
   * setting Gamma to 10 when it is already 10 returns false and starts nothing, although the
   * setter still runs.
   */
  public boolean changeAdjustParam(ImageProcessing.AdjustMethod method, int progress) {
    boolean changed = false;
    switch (method) {
      case Glo:
        changed = progress != mReformsDTO.getGlo();
        mReformsDTO.setGlo(progress);
        break;
      case Gamma:
        changed = progress != mReformsDTO.getGamma();
        mReformsDTO.setGamma(progress);
        break;
      case Brightness:
        changed = progress != mReformsDTO.getBrightness();
        mReformsDTO.setBrightness(progress);
        break;
      case Contrast:
        changed = progress != mReformsDTO.getContrast();
        mReformsDTO.setContrast(progress);
        break;
      case Sharpness:
        changed = progress != mReformsDTO.getSharpness();
        mReformsDTO.setSharpness(progress);
        break;
      case Saturation:
        changed = progress != mReformsDTO.getSaturation();
        mReformsDTO.setSaturation(progress);
        break;
      case Warmth:
        changed =  progress != mReformsDTO.getWarmth();
        mReformsDTO.setWarmth(progress);
        break;
    }
    if (changed) {
      if (mReformationTask != null) {
        mReformationTask.cancel(true);
      }
      mReformationTask = new ReformationTask(this);
      mReformationTask.execute();
    }
    return changed ;
  }
  public int getAdjustValue(ImageProcessing.AdjustMethod method) {
    // -1 remains for any method that none of the cases below handles.
    int adjustValue = -1;
    switch (method) {
      case Glo:
        adjustValue = mReformsDTO.getGlo();
        break;
      case Gamma:
        adjustValue = mReformsDTO.getGamma();
        break;
      case Brightness:

        adjustValue = mReformsDTO.getBrightness();
        break;
      case Contrast:

        adjustValue = mReformsDTO.getContrast();
        break;
      case Sharpness:

        adjustValue = mReformsDTO.getSharpness();
        break;
      case Saturation:

        adjustValue = mReformsDTO.getSaturation();
        break;
      case Warmth:

        adjustValue = mReformsDTO.getWarmth();
        break;
    }
    return adjustValue;
  }

  /**
   * Counts a change when the reforms object reports one or when a crop with shouldCrop set was
   * requested.
   */
  public boolean isFileChanged() {
    boolean changed = getReformsPack().anyChange();
    boolean crop = mCropParams != null && mCropParams.shouldCrop;
    return changed || crop;
  }

  public ReformsDTO getReformsPack() {
    return mReformsDTO;
  }

  public String getPreviewCrop() {
    return tmpPreviewCrop;
  }

  /**
   * Each change of frame rebuilds the edited preview from that frame's tmp_edit copy.
   */
  public void onPreviewFrameNumberChange(int frameNumber) {
    previewFrameNumber = frameNumber;
    reapplyReformsOnPreviewFrame();
  }

  public Bitmap getPreviewFrame() {
    return mSaveMgr.getBitmapFromInt(tmpPreviewFrame +ext());
  }

  public int getPreviewFrameNumber() {
    return previewFrameNumber;
  }

  public ModelPack getModel() {
    return mModelPack;
  }

  public String getEditFilename() {
    return tmpEdit;
  }

  public String getSourceEditFilename() {
    return tmpSource;
  }

  public void setPrepareEditModelCallback(PrepareEditModelCallback callback) {
    mPrepareEditModelCallback = callback;
  }

  public void addAdjustEditModelCallback(ReformCallback callback) {
    mReformCallbacks.add(callback);
  }

  public void removeAdjustEditModelCallback(ReformCallback callback) {
    mReformCallbacks.remove(callback);
  }



  /**
   * Copies from tmp_edit rather than tmp_source, so the preview includes any crop already applied
   * but starts without adjustments.
   */
  void copyPreview() {
    copyFile(mSaveMgr.getFile(tmpEdit, previewFrameNumber, ext()),
        mSaveMgr.getFile(tmpPreviewFrame, ext()));
  }

  private void initPath() {
    tmpSource = "tmp_source";
    tmpEdit = "tmp_edit";
    tmpPreviewFrame = "tmp_preview_frame";

    tmpPreviewCrop = "tmp_preview_crop";

  }

  public void prepareModel(int previewFrameNumber) {
    this.previewFrameNumber = previewFrameNumber;
    new AsyncTask<Void, Integer, Void>() {

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        if (mPrepareEditModelCallback != null) {
          mPrepareEditModelCallback.onPrepareStart();
        }
      }

      @Override
      protected Void doInBackground(Void... voids) {
        // Progress is published once, as step 1, and the callback always reports a total of 2;
        // completion comes through onPrepareFinish.
        publishProgress(1);
        for (int i = 0; i < mModelPack.frameRate; i++) {
          String strFrame = mSaveMgr.getFile(mModelPack.getSmallestFileName(), i, ext());
          String outFrame = mSaveMgr.getFile(tmpSource, i, ext());
          String outEdit = mSaveMgr.getFile(tmpEdit, i, ext());
          // Each frame is copied first to the source set and then from that copy to the edit set,
          // so both sets start identical.
          copyFile(strFrame, outFrame);
          copyFile(outFrame, outEdit);
        }
        copyPreview();
        // Builds the preview-crop image from the unedited source frames.
        mImgProcessing.overly_(tmpSource, tmpPreviewCrop, ext(), mModelPack.frameRate, 90, 0.25f);
        return null;
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (mPrepareEditModelCallback != null) {
          mPrepareEditModelCallback.onPrepareProgress(2, values[0]);
        }
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (mPrepareEditModelCallback != null) {
          mPrepareEditModelCallback.onPrepareFinish();
        }
      }
    }.execute();
  }

  public void crop(final CropParams cropParams, final View imgCropRatio, final ICropCallback listener) {
    // The format is stored as the CompressFormat ordinal, chosen from the model's extension; any
    // extension other than .png gives JPEG.
    if (".png".equalsIgnoreCase(ext())) {
      cropParams.format = Bitmap.CompressFormat.PNG.ordinal();
    } else {
      cropParams.format = Bitmap.CompressFormat.JPEG.ordinal();
    }
    // Stored before the task starts, so isFileChanged sees the crop while the frames are still
    // being written.
    mCropParams = cropParams;
    new AsyncTask<Void, Integer, Void>() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        listener.onStartCrop();
      }

      @Override
      protected Void doInBackground(Void... voids) {
        int size = getModel().frameRate;
        for (int i = 0; i < getModel().frameRate; i++) {
          // Each crop reads from tmp_source, so a repeated crop starts from the uncropped frames
          // instead of cropping the previous result.
          String strFrame = mSaveMgr.getFile(tmpSource, i, ext());
          String outFrame = mSaveMgr.getFile(tmpEdit, i, ext());
          try {
            BitmapCropTask.crop(strFrame, outFrame,
                mCropParams.left,
                mCropParams.top,
                mCropParams.width,
                mCropParams.height,
                mCropParams.angle,
                mCropParams.resizeScale,
                mCropParams.format,
                mCropParams.quality,
                mCropParams.exifDegrees,
                mCropParams.exifTranslation,
                mCropParams.shouldCrop);
          } catch (IOException e) {
            // A failing frame is only logged and the loop goes on, so that frame's tmp_edit file
            // keeps its earlier content.
            Log.e("edit_crop", e.getMessage());
          }
          // The index is zero-based, so with 36 frames the last report is (36, 35).
          publishProgress(size, i);
        }
        return null;
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        listener.onProgressCrop(values[0], values[1]);
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        listener.onFinishCrop(imgCropRatio);
      }
    }.execute();

  }

  public void reapplyReformsOnPreviewFrame() {
    // This task is not stored in mReformationTask, so later adjustment changes do not cancel it.
    new ReformationTask(this){
      @Override
      protected Void doInBackground(Void... voids) {
        // Each adjustment below overwrites the preview file in place, in a fixed order ending with
        // the filter; a value of 0 skips that step.
        copyPreview();
        if (reformsDTO.getGlo() != 0) {
          mImgProcessing.glo_(tmpPreviewFrame, tmpPreviewFrame, ext(), reformsDTO.getGlo());
        }
        if (reformsDTO.getGamma() != 0) {
          mImgProcessing.gamma_(tmpPreviewFrame, tmpPreviewFrame, ext(), reformsDTO.getGamma());
        }
        if (reformsDTO.getBrightness() != 0) {
          mImgProcessing.brightness_(tmpPreviewFrame, tmpPreviewFrame, ext(), reformsDTO.getBrightness());
        }
        if (reformsDTO.getContrast() != 0) {
          mImgProcessing.contrast_(tmpPreviewFrame, tmpPreviewFrame, ext(), reformsDTO.getContrast());
        }
        if (reformsDTO.getSharpness() != 0) {
          mImgProcessing.sharpness_(tmpPreviewFrame, tmpPreviewFrame, ext(), reformsDTO.getSharpness());
        }
        if (reformsDTO.getSaturation() != 0) {
          mImgProcessing.saturation_(tmpPreviewFrame, tmpPreviewFrame, ext(), reformsDTO.getSaturation());
        }
        if (reformsDTO.getWarmth() != 0) {
          mImgProcessing.warmth_(tmpPreviewFrame, tmpPreviewFrame, ext(), reformsDTO.getWarmth());
        }
        FilterHelper.applyFilter(mImgProcessing, reformsDTO.getFilterPack(), tmpPreviewFrame, tmpPreviewFrame, ext());
        return null;
      }
    }.execute();
  }

  /**
   * Copies in 1024-byte chunks until read returns no more bytes. Any failure is logged and not
   * thrown, so callers cannot tell that a copy failed.
   */
  public void copyFile(String source, String out) {
    try (InputStream in = new FileInputStream(source); OutputStream os = new FileOutputStream(out)) {
      byte[] buffer = new byte[1024];
      int length;
      while ((length = in.read(buffer)) > 0) {
        os.write(buffer, 0, length);
      }
    } catch (Exception e) {
      Log.e("edit_manager_copy_file" , e.getMessage());
    }
  }

  public WatermarkPack getImageWatermarkParams() {
    return mImageWatermarkParams;
  }

  public void setImageWatermarkParams(WatermarkPack imageWatermarkParams) {
    mImageWatermarkParams = imageWatermarkParams;
  }

  public WatermarkPack getTextWatermarkParams() {
    return mTextWatermarkParams;
  }

  public void setTextWatermarkParams(WatermarkPack textWatermarkParams) {
    mTextWatermarkParams = textWatermarkParams;
  }

  /**
   * Every frame path here uses the model's extension, so it must match the files on disk.
   */
  public String ext() {
    return mModelPack.getExt();
  }
}
