/*
 * Takes a model pack passed as JSON in the "model" extra and builds a preview image on a
 * background thread while a waiting dialog shows. It then hosts a CropFragment over that preview,
 * set up with uCrop options. The save menu item runs mPrepare2UploadTask, which renames the model
 * files under a new database id, saves a new model record and hands the fragment's crop parameters
 * to UploadManager. The fragment's more-edit button leads to onEditClick, which switches
 * mModelPack to a new id and goes through onCropDone: it writes resized copies of every frame and
 * then opens EditActivity. Each phase replaces mWaitingDialog, and a later step dismisses it.
 */
package com.selvefen.glo3d.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.DataLogger;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.edit.CropFragment;
import com.selvefen.glo3d.activity.edit.EditActivity;
import com.selvefen.glo3d.datapack.ModelImageInfo;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dto.ReformsDTO;
import com.selvefen.glo3d.dto.UploadModelDTO;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.service.UploadManager;
import com.selvefen.glo3d.service.UploadModelJobService1;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.CropParams;

import java.io.File;

public class CropActivity extends ScreenOnActivity implements CropFragment.CropCallBack {

    /**
     * Created in the constructor but started only in onCreate. Its run() reads mModelPack and
     * mImgProcessing, which exist only after onCreate assigns them, so the start must stay after
     * those assignments.
     */
    private Thread mCreateAndShowCropPreviewThread;

    private ImageProcessing mImgProcessing;
    private SaveManager mSaveMgr;
    private PrefManager mPrefMgr;

    private ModelPack mModelPack;
    private CropFragment mCropFrag;

    private MaterialDialog mWaitingDialog;
    private final int REQUEST_SAVE = 101;


    public CropActivity() {
        mCreateAndShowCropPreviewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String pathWithModelName = mModelPack.id;
                String pathWithPreviewName = "tmp_preview_crop";


                // The name and extension passed here match the preview path getCropFragment gives
                // the fragment as its input, so the fragment is only built after this call
                // returns.
                mImgProcessing.overly_(pathWithModelName, pathWithPreviewName, ".jpg", mModelPack.frameRate, 90, 0.25f);

                // Dismissing the dialog and committing the fragment transaction touch the UI, so
                // they are posted back to the main thread.
                runOnUiThread(() -> {
                    DialogHelper.dismissDialog(mWaitingDialog);

                    mCropFrag = getCropFragment();
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, mCropFrag)
                            .commit();

                    // The fragment's more-edit click is routed into onEditClick, the path that
                    // opens the editor instead of uploading.
                    mCropFrag.setOnMoreEditClick( view -> CropActivity.this.onEditClick(view));
                });
            }


        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        setupToolbar();

        Intent intent = getIntent();
        // The whole model state comes from this extra; the preview thread and every later step
        // read mModelPack.
        mModelPack = JsonUtil.Companion.getPack(intent.getStringExtra("model"), ModelPack.class);
        mSaveMgr = new SaveManager(this);
        mPrefMgr = new PrefManager(this);
        mImgProcessing = new ImageProcessing(this);

        // Shown before the thread starts, so the dialog the thread dismisses already exists.
        mWaitingDialog = DialogHelper.showWaitingDialog(this, getString(R.string.prepare_crop), getString(R.string.please_wait_dots));

        mCreateAndShowCropPreviewThread.start();
    }

    private void setupToolbar() {
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
    }

    /**
     * The fragment reads the preview image and writes to "crop_" plus the model id plus ".jpg",
     * both in the SaveManager internal path. uCrop's own option bundle is merged into the same
     * Bundle as the glo3d_crop keys.
     */
    private CropFragment getCropFragment() {
        String orgFilePath = mSaveMgr.getIntPath() + File.separator + mModelPack.id + ".jpg";
        String previewFilePath = mSaveMgr.getIntPath() + File.separator + "tmp_preview_crop.jpg";
        String outputPath = mSaveMgr.getIntPath() + File.separator + "crop_" + mModelPack.id + ".jpg";
        Uri uriSrc = Uri.fromFile(new File(previewFilePath));
        Uri uriDst = Uri.fromFile(new File(outputPath));


        UCrop.Options options = new UCrop.Options();
        // Free-style cropping with no kept aspect ratio lets the crop box take any shape. A 3 by 3
        // grid is drawn over it.
        options.setFreeStyleCropEnabled(true);
        options.setKeepAspectRatioCrop(false);
        options.setMoreEditButton(false);
        options.withAspectRatio(0, 0);
        options.setCropGridRowCount(3);
        options.setCropGridColumnCount(3);
        options.setAllowedGestures(2, 1, 3);
        options.setHideBottomControls(false);

        Bundle cropConfig = new Bundle();
        cropConfig.putBoolean("glo3d_crop.SingleRowBottomControls", false);
        cropConfig.putParcelable("glo3d_crop.InputUri", uriSrc);
        cropConfig.putParcelable("glo3d_crop.OutputUri", uriDst);
        cropConfig.putAll(options.getOptionBundle());
        return CropFragment.newInstance(mModelPack, cropConfig, this);
    }

    /**
     * The task is a single field instance, and AsyncTask accepts only one execute per instance, so
     * one activity can start the upload once.
     */
    public void onUploadClick(View view) {
        mPrepare2UploadTask.execute();
    }

    private AsyncTask<Void, Void, Void> mPrepare2UploadTask = new AsyncTask<Void, Void, Void>() {
        String serverId;

        @Override
        protected void onPreExecute() {
            mWaitingDialog = DialogHelper.showWaitingDialog(CropActivity.this, getString(R.string.prepare_save), getString(R.string.please_wait_dots));
            // Fetched on the UI thread before the background step, so doInBackground and
            // onPostExecute share the same id.
            serverId = DbInteractor.getInstance().getNewModelId();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Passes the current local id, the new server id and the frame count, so each frame's
            // files follow the model to its new id.
            mSaveMgr.renameAllRelatedModelFile(mModelPack.id, serverId, mModelPack.frameRate);
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                //DO NOTHING
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Builds the pack that is saved and uploaded from the current pack, under the new
            // server id.
            ModelPack originalModel = UploadModelJobService1.genOriginalModel(CropActivity.this, serverId, mModelPack, mModelPack.type);
            DataLogger dl = new DataLogger();
            dl.capturedModel(CropActivity.this, originalModel.type);
            // backgroundActions are copied onto the new pack before it is saved, so the stored
            // record keeps them.
            originalModel.backgroundActions = mModelPack.backgroundActions;
            DbInteractor.getInstance().saveNewModel(originalModel);


            String savedFileName = originalModel.getFileName();
            String originalFileName = originalModel.getFileName();

            // The saved and original file names are the same value here. Both are taken after the
            // rename, so the crop parameters refer to files under the new id.
            CropParams cropParams = mCropFrag.getCropParams(savedFileName, originalFileName);
            // Incremented after saveNewModel, so the stored record keeps the earlier value and
            // only the upload DTO carries the incremented one.
            originalModel.editVersion++;

            ReformsDTO reformsDTO = new ReformsDTO();
            // An empty ReformsDTO is sent with the crop parameters, so this upload carries the
            // crop and no other reforms.
            UploadModelDTO dto = new UploadModelDTO(CropActivity.this, originalModel, ".jpg", reformsDTO, cropParams);
            UploadManager.INSTANCE.start(CropActivity.this, dto);

            DialogHelper.dismissDialog(mWaitingDialog);

            CropActivity.this.setResult(RESULT_OK);
            CropActivity.this.finish();
        }
    };


    /**
     * Used by the more-edit button. mModelPack is replaced with a pack under a fresh id before
     * onCropDone, so the resizing and EditActivity both work on the renamed files.
     */
    public void onEditClick(View view) {
        // Duplicate the model

        String newModelId = DbInteractor.getInstance().getNewModelId();
        mSaveMgr.renameAllRelatedModelFile(mModelPack.id, newModelId, mModelPack.frameRate);
        mModelPack = UploadModelJobService1.genOriginalModel(this, newModelId, mModelPack, mModelPack.type);

        mSaveMgr.getFile(mModelPack.getFileName(), ".jpg");

        // onCropDone ignores its arguments, so a null uri and zero bounds give the same result as
        // a real crop completion.
        onCropDone(null, 0, 0, 0, 0, 0);
    }

    @Override
    public void onCropStart(int numberOfFrames) {
        // Replaces mWaitingDialog, so onCropProgress and onCropDone update this dialog.
        mWaitingDialog = DialogHelper.showWaitingDialog(CropActivity.this, getString(R.string.cropping), getString(R.string.please_wait_dots));
    }

    @Override
    public void onCropProgress(int total, int current) {
        if (mWaitingDialog != null &&
                mWaitingDialog.isShowing()) {
            // For example, total 36 and current 5 show "Please wait (Step 5 / 36)". Progress is
            // dropped silently when the dialog is gone.
            mWaitingDialog.setContent("Please wait (Step " + current + " / " + total + ")");
        }
    }

    @Override
    public void onCropDone(Uri resultUri, int count, int l, int t, int r, int b) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Reuses the dialog if cropping left it open; otherwise, as on the onEditClick
                // path, a new one is shown.
                if (mWaitingDialog != null &&
                        mWaitingDialog.isShowing()) {
                    mWaitingDialog.setTitle(R.string.prepare_edit);
                    mWaitingDialog.setContent(R.string.please_wait_dots);
                } else {
                    mWaitingDialog = DialogHelper.showWaitingDialog(CropActivity.this, getString(R.string.prepare_edit), getString(R.string.please_wait_dots));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {


                // The upload size from preferences decides the second resolution. If it is 700,
                // the second put overwrites the "jpg700" entry with equal values, so only one set
                // of files is made.
                int size = mPrefMgr.getModelUploadSize();

                ModelImageInfo imgInf700 = new ModelImageInfo();
                imgInf700.prefix = "rez700";
                imgInf700.format = "jpg";
                imgInf700.width = 700;
                imgInf700.height = 700;
                mModelPack.originalImageInfo.put("jpg700", imgInf700);

                ModelImageInfo imgInf = new ModelImageInfo();
                imgInf.prefix = "rez" + size;
                imgInf.format = "jpg";
                imgInf.width = size;
                imgInf.height = size;
                mModelPack.originalImageInfo.put("jpg" + size, imgInf);


                // Covers every entry in originalImageInfo, including any the pack already had.
                // Each frame's "fileName_frame" is written to "prefix_fileName_frame". For
                // example, with only the two entries added above, a size of 1024 and a frameRate
                // of 24, this makes 48 resize calls.
                for (String k : mModelPack.originalImageInfo.keySet()) {
                    int rez = mModelPack.originalImageInfo.get(k).getRez();
                    for (int frame = 0; frame < mModelPack.frameRate; frame++) {
                        String fromSrc = mModelPack.getFileName() + "_" + frame;
                        String toDest = mModelPack.originalImageInfo.get(k).prefix + "_" + mModelPack.getFileName() + "_" + frame;
                        mImgProcessing.resize_single_by_rez_(fromSrc, toDest, ".jpg", rez, mPrefMgr.getModelUploadQuality());
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                DialogHelper.dismissDialog(mWaitingDialog);

                CropActivity.this.setResult(RESULT_OK);
                CropActivity.this.finish();
                // Started after finish() using this activity as the context. The request code is
                // tied to an activity that is finishing.
                EditActivity.startForOriginal(CropActivity.this, mModelPack, REQUEST_SAVE);
            }
        }.execute();


    }

    /**
     * The screen stays open after a failure, so the user can try the crop again.
     */
    @Override
    public void onCropFailure(Throwable t) {
        Log.e("onCropFailure", String.valueOf(t.getMessage()));
        DialogHelper.dismissDialog(mWaitingDialog);
        Toast.makeText(CropActivity.this, R.string.crop_fail, Toast.LENGTH_SHORT).show();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home acts as back and the save item starts the upload; every item is reported as
        // handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_save:
                onUploadClick(null);
                break;
        }


        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }
}
