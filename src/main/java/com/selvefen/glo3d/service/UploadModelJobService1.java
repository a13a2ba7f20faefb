/*
 * Runs a queued model upload as a scheduled background job. The request travels as JSON in the job
 * extras. onStartJob registers it with UploadManager and starts one of three Runnable pipelines on
 * a new thread: automotive, video source or photo frames. Each pipeline walks its stages in a
 * fixed order. A stage runs only when the DTO's step field equals that stage's code, and
 * PrefManager.update saves step and frameStep after each stage or frame, so a DTO carrying a later
 * step skips earlier stages. Progress goes out as local broadcasts. A terminal step also ends the
 * job and starts the next queued upload. The last stage sends a zip to Firebase Storage.
 */
package com.selvefen.glo3d.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selvefen.glo3d.cropper.BitmapUtils;
import com.selvefen.glo3d.datapack.BgActionsPack;
import com.selvefen.glo3d.datapack.ModelImageInfo;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dto.UpFile;
import com.selvefen.glo3d.dto.UploadModelDTO;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.FilterHelper;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class UploadModelJobService1 extends JobService {
    /**
     * Action of every local broadcast this service sends. The extras carry the model id with
     * "tmp_" removed, the step or status code, and a float progress that is -1 on failure or
     * removal.
     */
    public static final String ACTION_UPLOAD        = "action_upload";
    public static final String EXTRA_UPLOAD_ADDRESS = "model_address";
    public static final String EXTRA_UPLOAD_PROGRESS= "upload_progress";
    public static final String EXTRA_UPLOAD_STEP    = "upload_step";

    /**
     * Status codes passed as the step of a broadcast. SUCCESS and REMOVE end the job through
     * finish(true), FAILED ends it through finish(false), and IN_PROCESS only reports upload byte
     * progress.
     */
    public static final int UPLOAD_SUCCESS          = 1000;
    public static final int UPLOAD_IN_PROCESS       = 1001;
    public static final int UPLOAD_FAILED           = 1002;
    public static final int UPLOAD_REMOVE           = 1003;

    /**
     * Stage codes stored in the DTO's step field and broadcast as progress steps. The numbers are
     * not in pipeline order: 117 runs before 102 in the automotive pipeline and 113 runs after
     * 112. Every step test in this class uses equality, never an ordering comparison.
     */
    public static final int WAITING_TO_UPLOAD       = 100;
    public static final int CROPPING                = 101;
    public static final int ADJUST_GLO              = 102;
    public static final int ADJUST_GAMMA            = 103;
    public static final int ADJUST_BRIGHTNESS       = 104;
    public static final int ADJUST_CONTRAST         = 105;
    public static final int ADJUST_SHARPNESS        = 106;
    public static final int ADJUST_SATURATION       = 107;
    public static final int ADJUST_WARMTH           = 108;
    public static final int FILTERING               = 109;
    public static final int CREATE_THUMBNAIL        = 111;
    public static final int CREATE_MULTI_SIZE       = 112;
    public static final int CREATE_ZIP              = 114;
    public static final int INIT_MODEL_INFO         = 115;
    public static final int UPLOAD_FILE             = 116;
    public static final int ADJUST_COLOR_CORRECTION = 117;
    public static final int DOWNLOAD_PROMOTIONAL    = 113;
    /**
     * First stage of both the video-source and the automotive pipelines.
     */
    public static final int VIDEO_SOURCE_EXTRACTING = 200;

    /**
     * Helpers created anew in each onStartJob and used by all three runnables and by the private
     * helper methods.
     */
    private ImageProcessing mImgProcessing;
    private SaveManager mSaveMgr;
    private PrefManager mPrefMgr;
    /**
     * Kept so that finish can call jobFinished from whichever thread delivers the terminal
     * broadcast.
     */
    private JobParameters mJobParameters;
    /**
     * Null when the extras are missing or the JSON string is empty.
     */
    private UploadModelDTO uploadModelDTO;

    /**
     * Holds the runnable started for photo uploads; the next field holds whichever automotive or
     * video runnable was started.
     */
    private SavingModelThread mSavingModelThread                        = null;
    private Runnable mSavingVideoSourceModelThread = null;

    /**
     * Each returned label starts with a space. Codes with no case fall back to " (processing...)":
     * ADJUST_COLOR_CORRECTION, DOWNLOAD_PROMOTIONAL, VIDEO_SOURCE_EXTRACTING and the four status
     * codes.
     */
    public static String levelToString(int level) {
        switch(level) {
            case WAITING_TO_UPLOAD:
                return " (processing...)";
            case CROPPING:
                return " (cropping...)";
            case ADJUST_GAMMA:
            case ADJUST_BRIGHTNESS:
            case ADJUST_GLO:
            case ADJUST_CONTRAST:
            case ADJUST_SHARPNESS:
            case ADJUST_SATURATION:
            case ADJUST_WARMTH:
                return " (adjusting...)";
            case FILTERING:
                return " (filtering...)";
            case CREATE_ZIP:
                return " (compressing...)";
            case CREATE_THUMBNAIL:
                return " (creating thumbnail...)";
            case CREATE_MULTI_SIZE:
                return " (creating size...)";
            case INIT_MODEL_INFO:
                return " (saving info...)";
            case UPLOAD_FILE:
                return " (uploading...)";
        }

        return " (processing...)";
    }

    /**
     * When the wifi-only preference is on and wifi is not connected, returns without scheduling
     * anything, so the request is dropped here. Otherwise the DTO is stored as a JSON string,
     * because JobInfo extras must be a PersistableBundle. Under JobScheduler, scheduling with a
     * jobId already in use replaces the pending job with that id.
     */
    public static void scheduleJob(Context context, UploadModelDTO ump, int jobId) {
        PrefManager mPref1 = new PrefManager(context);
        if (mPref1.isUploadViaWifi() && !ConnectivityStatusReceiver.Companion.isWifiConnected(context))
            return;

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("upload_model_dto", JsonUtil.Companion.toJson(ump));

        ComponentName componentName = new ComponentName(context, UploadModelJobService1.class);
        JobInfo.Builder mJobInfoBuilder = new JobInfo.Builder(jobId, componentName);
        mJobInfoBuilder.setExtras(bundle);
        // The job becomes eligible after 1000 ms. The 3000 ms override deadline forces it to run
        // within 3 s of scheduling.
        mJobInfoBuilder.setMinimumLatency(1000);
        mJobInfoBuilder.setOverrideDeadline(3000);

        JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        mJobScheduler.schedule(mJobInfoBuilder.build());
    }

    /**
     * Returning true tells the system that work continues on another thread. The job then stays
     * active until finish calls jobFinished, which happens when a pipeline broadcasts a terminal
     * status.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        mImgProcessing = new ImageProcessing(getApplicationContext());
        mSaveMgr = new SaveManager(getApplicationContext());
        mPrefMgr = new PrefManager(getApplicationContext());
        // Cleared so a missing or empty extra leaves null rather than a value from an earlier run
        // on this instance.
        uploadModelDTO = null;

        mJobParameters = params;
        if (params != null && params.getExtras() != null) {
            String dtoStr = params.getExtras().getString("upload_model_dto");
            if (!TextUtils.isEmpty(dtoStr)) {
                uploadModelDTO = JsonUtil.Companion.getPack(dtoStr, UploadModelDTO.class);
            }
        }

        // A false result ends the job at once, with no reschedule, before any pipeline starts.
        if (!UploadManager.INSTANCE.addToQueue(getApplicationContext(), uploadModelDTO)) {
            jobFinished(mJobParameters, false);
            onStopJob(mJobParameters);
            return false;
        }

        // isFromNewAutomotive is tested first, so a DTO with both flags set takes the automotive
        // pipeline.
        if (uploadModelDTO.isFromNewAutomotive) {
            mSavingVideoSourceModelThread = new SavingAutomotiveThread(uploadModelDTO);
            (new Thread(mSavingVideoSourceModelThread)).start();
        } else if (uploadModelDTO.isFromVideoSource) {
            mSavingVideoSourceModelThread = new SavingVideoSourceModelThread(uploadModelDTO);
            (new Thread(mSavingVideoSourceModelThread)).start();
        } else {
            try {
                mSavingModelThread = new SavingModelThread(uploadModelDTO);
                (new Thread(mSavingModelThread)).start();
            } catch (Exception e) {
                // Only logged: no terminal broadcast is sent, and onStartJob still returns true
                // below.
                Log.e("uploading_model", e.getMessage() + "::");
            }
        }

        return true;
    }

    /**
     * Returning true asks JobScheduler to reschedule when it stops the job early. The running
     * thread and any upload already in flight are not touched.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /**
     * On success the address is marked done in UploadManager; on failure it is removed from the
     * queue. The job is then finished with no reschedule, and the next queued upload is started.
     * Called only from sendBroadcast, sometimes on a Firebase listener thread.
     */
    private void finish(String address, boolean bSuccess) {
        if (bSuccess)
            UploadManager.INSTANCE.done(getApplicationContext(), address);
        else
            UploadManager.INSTANCE.removeFromQueue(address);

        jobFinished(mJobParameters, false);

        UploadManager.INSTANCE.startNext(getApplicationContext());
    }

    /**
     * Automotive variant of image info. For each size key it reads the JPEG of the first spin
     * frame at that size, so spinFrames must not be empty; the automotive pipeline calls it only
     * when contain360SpinFrames is set. It builds a per-size map, takes width and height from the
     * entry with the greatest getRez, and either writes the result to the model post or, for a
     * recapture, stages it in recapturePost.
     */
    private void updateModelImageInfo2(UploadModelDTO ump) {
        // editVersion of 0 or below counts as the first upload. Its data goes under original keys;
        // later edits go under editedImageInfo.
        boolean isSelfUpload = ump.editVersion <= 0;
        // The value is in units of 1024 bytes: 3145728 bytes gives 3072.
        long fileSizeInKb = mSaveMgr.getFileFromInt(ump.getZipFilename()).length() / 1024;
        List<ModelImageInfo> imgInfoList = new ArrayList<>();
        for (String key : ump.sizes.keySet()) {
            // Name is key_filename_frame, and ".jpg" is appended below whatever ump.ext says.
            String filename = key + "_" + ump.getFilename() + "_" + ump.spinFrames.get(0).getFrame();
            ModelImageInfo imgInfo = new ModelImageInfo();
            // Format is the extension without its dot, for example ".jpg" gives "jpg".
            imgInfo.format = ump.ext.replace(".", "");
            imgInfo.prefix = key;
            Bitmap img = mSaveMgr.getBitmapFromInt(filename + ".jpg");
            if (img != null) {
                imgInfo.width = img.getWidth();
                imgInfo.height = img.getHeight();
                // Only the dimensions are needed, so the bitmap is recycled at once to free its
                // pixels. A missing file records 0 by 0.
                img.recycle();
            } else {
                imgInfo.width = 0;
                imgInfo.height = 0;
            }

            imgInfoList.add(imgInfo);
        }

        Map<String, Object> updateData = new HashMap<>();
        // If sizes is empty, this default instance supplies the width and height written below.
        ModelImageInfo highestImgInfo = new ModelImageInfo();
        {
            Map<String, Map<String, Object>> imageInfoMap = new HashMap<>();
            for (ModelImageInfo i : imgInfoList) {
                Map<String, Object> item = new HashMap<>();
                item.put("format", i.format);
                item.put("height", i.height);
                item.put("width", i.width);
                item.put("prefix", i.prefix);
                // The map key is the prefix with "rez" replaced by the format; a prefix "rez1080"
                // with format "jpg" gives the key "jpg1080".
                imageInfoMap.put(i.prefix.replace("rez", i.format), item);
                // Strict comparison, so among entries with equal rez the first one seen is kept.
                if (highestImgInfo.getRez() < i.getRez())
                    highestImgInfo = i;
            }

            double p = Math.pow(10, 3);
            // One is added to each side so a zero height cannot divide by zero. The result is
            // rounded to three decimals: width 1919 and height 1079 give 1920/1080 = 1.7777…, then
            // round(1777.7…) = 1778, then 1.778.
            double aspectRatio = Math.round((highestImgInfo.width + 1.0) / (highestImgInfo.height + 1.0) * p) / p;
            updateData.put("height", highestImgInfo.height);
            updateData.put("width", highestImgInfo.width);
            updateData.put("size", fileSizeInKb);
            updateData.put("isReversed", ump.isReverse);
            if (isSelfUpload) {
                updateData.put("originalImageInfo", imageInfoMap);
                Map<String, Object> originalData = new HashMap<>();
                originalData.put("aspectRatio", aspectRatio);
                originalData.put("size", fileSizeInKb);
                originalData.put("isReversed", ump.isReverse);
                originalData.put("height", highestImgInfo.height);
                originalData.put("width", highestImgInfo.width);
                updateData.put("originalData", originalData);
            } else {
                updateData.put("editedImageInfo", imageInfoMap);
            }
        }

        // For a recapture the data is merged into recapturePost. The automotive upload listeners
        // write that to the model post during or after the upload.
        if (ump.isRecapture) {
            ump.recapturePost.putAll(updateData);
        } else {
            DbInteractor.getInstance().updateModelPost(ump.id, updateData);
        }
    }

    /**
     * Builds one ModelImageInfo per size key from frame 0 of that size, file key_filename_0 plus
     * ump.ext, and saves the list together with the zip size. It must run after the zip exists,
     * because the size is read from the zip file.
     */
    private void updateModelImageInfo(UploadModelDTO ump) {
        boolean isSelfUpload = ump.editVersion <= 0;
        // Integer division truncates, so a 1500-byte zip gives 1, and a missing or empty zip gives
        // 0.
        long fileSizeInKb = mSaveMgr.getFileFromInt(ump.getZipFilename()).length() / 1024;
        List<ModelImageInfo> imgInfoList = new ArrayList<>();
        for (String key : ump.sizes.keySet()) {
            String filename = key + "_" + ump.getFilename() + "_0" + ump.ext;
            ModelImageInfo imgInfo = new ModelImageInfo();
            imgInfo.format = ump.ext.replace(".", "");
            imgInfo.prefix = key;
            Bitmap img = mSaveMgr.getBitmapFromInt(filename);
            if (img != null) {
                imgInfo.width = img.getWidth();
                imgInfo.height = img.getHeight();
                img.recycle();
            } else {
                imgInfo.width = 0;
                imgInfo.height = 0;
            }

            imgInfoList.add(imgInfo);
        }

        DbInteractor.getInstance().saveModelImageInfo(isSelfUpload, ump.id, ump.isReverse, fileSizeInKb, imgInfoList);
    }

    /**
     * String.replace removes every "tmp_" in the address, not only a leading one. Terminal codes
     * call finish before the intent is sent, so UploadManager has already recorded the outcome and
     * started the next job when receivers get the final broadcast.
     */
    private void sendBroadcast(String address, int step, float progress) {
        address = address.replace("tmp_", "");
        if (step == UPLOAD_REMOVE || step == UPLOAD_SUCCESS) {
            finish(address, true);
        } else if (step == UPLOAD_FAILED) {
            finish(address, false);
        }

        Intent intent = new Intent(ACTION_UPLOAD);
        intent.putExtra(EXTRA_UPLOAD_ADDRESS, address);
        intent.putExtra(EXTRA_UPLOAD_STEP, step);
        intent.putExtra(EXTRA_UPLOAD_PROGRESS, progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Uses reflection over the public fields of Build.VERSION_CODES and returns the name of the
     * first field whose int value equals SDK_INT. Fields whose value cannot be read as an int
     * throw and are skipped. Class.getFields returns fields in no set order, so if two names share
     * a value either may be returned. With no match, the number itself is returned, for example
     * "34".
     */
    private static String sdkCodeName() {
        for (Field f : Build.VERSION_CODES.class.getFields()) {
            try {
                if (f.getInt(null) == Build.VERSION.SDK_INT)
                    return f.getName();
            } catch (Exception ignored) {
            }
        }
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Builds a fresh ModelPack for a new model. It copies the capture settings and pin from the
     * given model, then sets everything else to starting values: uninitialized versions of -1,
     * zero size and dimensions, aspectRatio -1, private permission, and not uploaded or deleted.
     * It also fills device, owner and build details.
     */
    public static ModelPack genOriginalModel(Context ctx, String id, ModelPack model, String type) {
        ModelPack originalModel = new ModelPack();
        originalModel.frameRate = model.frameRate;
        originalModel.isReversed = model.isReversed;
        originalModel.fixedAspectRatio = model.fixedAspectRatio;
        originalModel.firstFrame = model.firstFrame;
        originalModel.lastFrame = model.lastFrame;
        originalModel.degree = model.degree;
        originalModel.carType = model.carType;
        originalModel.isRightHandDrive = model.isRightHandDrive;
        originalModel.name = model.name;
        originalModel.description = model.description;
        originalModel.type = type;

        // Automotive models always use "VIN" as the pin title; others take the title from
        // preferences.
        if (originalModel.isAutomotive())
            originalModel.pinTitle = "VIN";
        else
            originalModel.pinTitle = new PrefManager(ctx).getPINTitle();
        originalModel.pin = model.pin;

        originalModel.backgroundActions = new BgActionsPack();
        // The float copy of the fixed aspect ratio goes only into originalData; the top-level
        // aspectRatio stays -1.
        originalModel.originalData.aspectRatio = (float) originalModel.fixedAspectRatio;
        originalModel.unzipVersion = -1; //uninitialized
        originalModel.editVersion = -1; //uninitialized
        originalModel.thumbFrameNumber = 0;

        originalModel.id = id;
        originalModel.size = 0;
        originalModel.aspectRatio = -1;
        originalModel.height = 0;
        originalModel.width = 0;
        originalModel.description = "";
        originalModel.actionContent = "";

        originalModel.dataClassVersion = 1;
        originalModel.permissionState = "private";

        // A single clock reading is used, so the created and updated timestamps are equal.
        long time = System.currentTimeMillis();
        originalModel.createTimestamp = time;
        originalModel.updateTimestamp = time;

        originalModel.isUploaded = false;
        originalModel.isDeleted = false;

        // Device and owner ids are read from the AuthRef singleton at call time.
        originalModel.deviceId = AuthRef.getInstance().getDeviceId();
        originalModel.ownerId = AuthRef.getInstance().getUserId();

        // The OS name is the VERSION_CODES field whose value is SDK_INT.
        String operatingSystem = "Android " + sdkCodeName();
        String hardwareModel = new PrefManager(ctx).getDeviceName();
        String appVersion = Utility.getVersion("");

        originalModel.operatingSystem = operatingSystem;
        originalModel.hardwareModel = hardwareModel;
        originalModel.appVersion = appVersion;
        originalModel.shortId = "";

        return originalModel;
    }

    /**
     * Photo-frame pipeline. Frames numbered 0 to frameRate-1 are cropped, adjusted in place,
     * filtered, resized per size key, zipped and uploaded. prg is the percent already reported and
     * sectionPrg the budget of the current stage. isCancel is checked before and after each unit
     * of work, so interrupt stops it at the next check.
     */
    private class SavingModelThread implements Runnable{
        private UploadModelDTO ump;
        private boolean isCancel = false;

        private float prg = 0.0f;
        private float sectionPrg = 0;

        public SavingModelThread(UploadModelDTO pack) {
            ump = pack;
        }

        @Override
        public void run() {
            if (isCancel)
                return;

            // Cropping starts from the saved frameStep. That step and frameStep are saved once
            // before the loop and not per frame, so a restart crops again from the same frame.
            if (ump.step == WAITING_TO_UPLOAD || ump.step == CROPPING) {
                ump = mPrefMgr.update(ump, ump.id, CROPPING, ump.frameStep);
                sendBroadcast(ump.id, CROPPING, prg);
                sectionPrg = (100 - prg) / 4;
                for (int i=ump.frameStep; i<ump.frameRate; i++) {
                    if (isCancel)
                        return;

                    String src = mSaveMgr.getFile(ump.src, i, ump.ext);
                    String dst = mSaveMgr.getFile(ump.getFilename(), i, ump.ext);

                    File srcFile = new File(src);
                    try {
                        // A missing source frame is skipped without error and no destination file
                        // is written for it.
                        if (srcFile.exists()) {
                            Uri outputUri = Uri.fromFile(new File(dst));
                            BitmapUtils.cropBitmap(getApplicationContext(),
                                    Uri.fromFile(srcFile),
                                    outputUri,
                                    ump.mCropParams.cropPoints,
                                    ump.mCropParams.wholeImageRect,
                                    ump.mCropParams.aspectRatioX,
                                    ump.mCropParams.aspectRatioY);
                            // Only when editVersion equals 1 is the source frame deleted after a
                            // successful crop.
                            if (ump.editVersion == 1) {
                                //original image for this frame is delete here.
                                srcFile.delete();
                            }
                        }
                    } catch (Exception e) {
                        // Any cropping exception ends the pipeline: UPLOAD_FAILED passes through
                        // sendBroadcast into finish(false).
                        Log.e("upload_service_crop", e.getMessage() + ":::");
                        sendBroadcast(ump.id, UPLOAD_FAILED, -1);
                        return;
                    }

                    if (isCancel)
                        return;
                }

                // Moving to the next stage resets frameStep to 0, so the next stage begins at
                // frame 0.
                ump = mPrefMgr.update(ump, ump.id, ADJUST_GLO, 0);
            }

            if (isCancel)
                return;

            // Each adjust stage works the same way. A zero value skips the frame loop but still
            // advances the step. A non-zero value rewrites each frame file in place and saves i+1
            // after each frame, so a restart resumes after the last finished frame.
            if (ump.step == ADJUST_GLO) {
                if (ump.glo != 0) {
                    // Each adjust stage gets a tenth of the remaining percent, spread over
                    // frameRate frames. With prg 0 and 36 frames, sectionPrg is 10 and each frame
                    // adds about 0.278.
                    sectionPrg = (100 - prg) / 10;
                    for (int i = ump.frameStep; i < ump.frameRate; i++) {
                        if (isCancel)
                            return;

                        String src = ump.getFilename() + "_" + i;
                        mImgProcessing.glo_(src, src, ump.ext, ump.glo);

                        if (isCancel)
                            return;

                        // update returns the DTO to use from here on, so ump is replaced each
                        // time.
                        ump = mPrefMgr.update(ump, ump.id, ADJUST_GLO, i + 1);
                        prg += sectionPrg / ump.frameRate;
                        sendBroadcast(ump.id, ADJUST_GLO, prg);
                    }
                }

                ump = mPrefMgr.update(ump, ump.id, ADJUST_GAMMA, 0);
            }

            if (isCancel)
                return;

            if (ump.step == ADJUST_GAMMA) {
                if (ump.gamma != 0) {
                    // Because each budget is a tenth of what remains, budgets shrink when every
                    // stage is non-zero: glo takes 10 (prg 10), gamma 9 (prg 19), brightness 8.1
                    // (prg 27.1).
                    sectionPrg = (100 - prg) / 10;
                    for (int i = ump.frameStep; i < ump.frameRate; i++) {
                        if (isCancel)
                            return;

                        String src = ump.getFilename() + "_" + i;
                        mImgProcessing.gamma_(src, src, ump.ext, ump.gamma);

                        if (isCancel)
                            return;

                        ump = mPrefMgr.update(ump, ump.id, ADJUST_GAMMA, i + 1);
                        prg += sectionPrg / ump.frameRate;
                        sendBroadcast(ump.id, ADJUST_GAMMA, prg);
                    }
                }

                ump = mPrefMgr.update(ump, ump.id, ADJUST_BRIGHTNESS, 0);
            }

            if (isCancel)
                return;

            // Same in-place pattern as the stages above, with brightness as the value.
            if (ump.step == ADJUST_BRIGHTNESS) {
                if (ump.brightness != 0) {
                    sectionPrg = (100 - prg) / 10;
                    for (int i = ump.frameStep; i < ump.frameRate; i++) {
                        if (isCancel)
                            return;

                        String src = ump.getFilename() + "_" + i;
                        mImgProcessing.brightness_(src, src, ump.ext, ump.brightness);

                        if (isCancel)
                            return;

                        ump = mPrefMgr.update(ump, ump.id, ADJUST_BRIGHTNESS, i + 1);
                        prg += sectionPrg / ump.frameRate;
                        sendBroadcast(ump.id, ADJUST_BRIGHTNESS, prg);
                    }
                }

                ump = mPrefMgr.update(ump, ump.id, ADJUST_CONTRAST, 0);
            }

            if (isCancel)
                return;

            // Same in-place pattern as the stages above, with contrast as the value.
            if (ump.step == ADJUST_CONTRAST) {
                if (ump.contrast != 0) {
                    sectionPrg = (100 - prg) / 10;
                    for (int i = ump.frameStep; i < ump.frameRate; i++) {
                        if (isCancel)
                            return;

                        String src = ump.getFilename() + "_" + i;
                        mImgProcessing.contrast_(src, src, ump.ext, ump.contrast);

                        if (isCancel)
                            return;

                        ump = mPrefMgr.update(ump, ump.id, ADJUST_CONTRAST, i + 1);
                        prg += sectionPrg / ump.frameRate;
                        sendBroadcast(ump.id, ADJUST_CONTRAST, prg);
                    }
                }

                ump = mPrefMgr.update(ump, ump.id, ADJUST_SHARPNESS, 0);
            }

            if (isCancel)
                return;

            // Same in-place pattern as the stages above, with sharpness as the value.
            if (ump.step == ADJUST_SHARPNESS) {
                if (ump.sharpness != 0) {
                    sectionPrg = (100 - prg) / 10;
                    for (int i = ump.frameStep; i < ump.frameRate; i++) {
                        if (isCancel)
                            return;

                        String src = ump.getFilename() + "_" + i;
                        mImgProcessing.sharpness_(src, src, ump.ext, ump.sharpness);

                        if (isCancel)
                            return;

                        ump = mPrefMgr.update(ump, ump.id, ADJUST_SHARPNESS, i + 1);
                        prg += sectionPrg / ump.frameRate;
                        sendBroadcast(ump.id, ADJUST_SHARPNESS, prg);
                    }
                }

                ump = mPrefMgr.update(ump, ump.id, ADJUST_SATURATION, 0);
            }

            if (isCancel)
                return;

            // Same in-place pattern as the stages above, with saturation as the value.
            if (ump.step == ADJUST_SATURATION) {
                if (ump.saturation != 0) {
                    sectionPrg = (100 - prg) / 10;
                    for (int i = ump.frameStep; i < ump.frameRate; i++) {
                        if (isCancel)
                            return;

                        String src = ump.getFilename() + "_" + i;
                        mImgProcessing.saturation_(src, src, ump.ext, ump.saturation);

                        if (isCancel)
                            return;

                        ump = mPrefMgr.update(ump, ump.id, ADJUST_SATURATION, i + 1);
                        prg += sectionPrg / ump.frameRate;
                        sendBroadcast(ump.id, ADJUST_SATURATION, prg);
                    }
                }

                ump = mPrefMgr.update(ump, ump.id, ADJUST_WARMTH, 0);
            }

            if (isCancel)
                return;

            // Same in-place pattern as the stages above, with warmth as the value.
            if (ump.step == ADJUST_WARMTH) {
                if (ump.warmth != 0) {
                    sectionPrg = (100 - prg) / 10;
                    for (int i = ump.frameStep; i < ump.frameRate; i++) {
                        if (isCancel)
                            return;

                        String src = ump.getFilename() + "_" + i;
                        mImgProcessing.warmth_(src, src, ump.ext, ump.warmth);

                        if (isCancel)
                            return;

                        ump = mPrefMgr.update(ump, ump.id, ADJUST_WARMTH, i + 1);
                        prg += sectionPrg / ump.frameRate;

                        sendBroadcast(ump.id, ADJUST_WARMTH, prg);
                    }
                }

                ump = mPrefMgr.update(ump, ump.id, FILTERING, 0);
            }

            if (isCancel)
                return;

            // The filter runs on every frame, even when it is Normal. Per-frame saving and
            // progress happen only for a non-Normal filter, so with Normal a restart repeats the
            // whole loop from the saved frameStep.
            if (ump.step == FILTERING) {
                sectionPrg = (100 - prg) / 10;
                for (int i = ump.frameStep; i < ump.frameRate; i++) {
                    if (isCancel)
                        return;
                    String src = ump.getFilename() + "_" + i;
                    FilterHelper.applyFilter(mImgProcessing, ump.filter, src, src, ump.ext);
                    if (isCancel)
                        return;

                    if (ump.filter.filter != ImageProcessing.Filter.Normal) {
                        ump = mPrefMgr.update(ump, ump.id, FILTERING, i + 1);
                        prg += sectionPrg / ump.frameRate;
                        sendBroadcast(ump.id, FILTERING, prg);
                    }
                }

                ump = mPrefMgr.update(ump, ump.id, CREATE_THUMBNAIL, 0);
            }

            if (isCancel)
                return;

            // No thumbnail is made in this stage. It reports CREATE_MULTI_SIZE with progress
            // nudged up by 0.2 and advances the step.
            if (ump.step == CREATE_THUMBNAIL) {
                if (isCancel)
                    return;
                sendBroadcast(ump.id, CREATE_MULTI_SIZE, prg + 0.2f);

                ump = mPrefMgr.update(ump, ump.id, CREATE_MULTI_SIZE, 0);
            }

            if (isCancel)
                return;

            // For each size key every frame is resized from frame 0, ignoring frameStep, into a
            // file prefixed with the key. The upload quality preference is read for each frame.
            // Each key gets a tenth of the remaining percent.
            if (ump.step == CREATE_MULTI_SIZE) {
                for (String key : ump.sizes.keySet()) {
                    if (isCancel)
                        return;
                    sectionPrg = (100 - prg) / 10;
                    int rez = ump.getRezOfSize(key);
                    for (int i=0; i<ump.frameRate; i++) {
                        if (isCancel)
                            return;

                        String src = ump.getFilename() + "_" + i;
                        String dst = key + "_" + ump.getFilename() + "_" + i;
                        mImgProcessing.resize_single_by_rez_(src, dst, ump.ext, rez, mPrefMgr.getModelUploadQuality());

                        if (isCancel)
                            return;

                        prg += sectionPrg / ump.frameRate;
                        sendBroadcast(ump.id, CREATE_MULTI_SIZE, prg);
                    }
                }

                ump = mPrefMgr.update(ump, ump.id, CREATE_ZIP, 0);
            }

            if (isCancel)
                return;

            // Packs frameRate frames of each size key into one zip. This file must exist for the
            // image-info stage and the upload that follow.
            if (ump.step == CREATE_ZIP) {
                mImgProcessing.zip_package(ump.getFilename(), ump.ext, ump.getZipFilename(), ump.frameRate, new ArrayList<String>(ump.sizes.keySet()), null);

                if (isCancel)
                    return;

                ump = mPrefMgr.update(ump, ump.id, INIT_MODEL_INFO, 0);
            }

            if (isCancel)
                return;

            // Runs after the zip stage because updateModelImageInfo reads the zip's length for the
            // size.
            if (ump.step == INIT_MODEL_INFO) {
                updateModelImageInfo(ump);
                if (isCancel)
                    return;

                ump = mPrefMgr.update(ump, ump.id, UPLOAD_FILE, 0);
            }

            if (isCancel)
                return;

            // The upload receives all remaining percent. With prg at 60, sectionPrg is 40, so half
            // the bytes sent reports 80.
            sectionPrg = 100 - prg;

            // A missing zip broadcasts UPLOAD_REMOVE, which finish treats as success, and nothing
            // is uploaded.
            if (mSaveMgr.isFileExist(ump.getZipFilename())) {
                final File zipFile = mSaveMgr.getFileFromInt(ump.getZipFilename());
                // putFile returns at once and the job stays active until a listener sends a
                // terminal broadcast. Tasks listeners added without an executor run on the main
                // thread.
                StorageRef.getInstance().getModelFileStorage(ump.getZipFilename()).putFile(Uri.fromFile(zipFile))
                        .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            float c = sectionPrg * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
                            sendBroadcast(ump.id, UPLOAD_IN_PROCESS, prg + c);
                            }
                        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // After the upload the local zip and the mask files are deleted and the
                        // model is marked uploaded. The success broadcast then ends the job.
                        zipFile.delete();
                        mSaveMgr.deleteMasks(ump.id, ump.frameRate);
                        DbInteractor.getInstance().setModelIsUploaded(ump);
                        sendBroadcast(ump.id, UPLOAD_SUCCESS, 100);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Upload failure ends the job through finish(false); local files are left
                        // in place.
                        sendBroadcast(ump.id, UPLOAD_FAILED, -1);
                    }
                });
            } else {
                sendBroadcast(ump.id, UPLOAD_REMOVE, -1);
            }

        }

        /**
         * Sets the flag that the worker checks between steps. An upload already passed to Firebase
         * is not affected, because its listeners never check isCancel.
         */
        public void interrupt() {
            Log.d("thread", "stop");
            isCancel = true;
        }
    }

    /**
     * Video-source pipeline. It picks frameRate evenly spaced frames from the video at ump.src,
     * keeping the sharpest of up to three nearby times for each. Real frames are packed to the
     * lowest indices and gaps filled from neighbours. The count of real frames then becomes
     * frameRate, and the frames are resized, zipped and uploaded. Progress bands are fixed:
     * extraction 0–60, resizing 60–70, upload 70–100.
     */
    private class SavingVideoSourceModelThread implements Runnable{
        private UploadModelDTO ump;
        private boolean isCancel = false;

        private float prg = 0.0f;
        private float sectionPrg = 0;

        /**
         * Extracted frames are always JPEG, whatever ump.ext holds.
         */
        private final String EXT = ".jpg";

        public SavingVideoSourceModelThread(UploadModelDTO uploadModelDTO) {
            ump = uploadModelDTO;
        }

        private boolean extractAndSave(FFmpegMediaMetadataRetriever retriever, int timeInMs, String filenameToSave, int rotate) {
            // The retriever takes its time in microseconds; a non-zero millisecond value is
            // multiplied by 1000 (500 ms gives 500000), and zero becomes 200 so the first frame is
            // taken just after the start.
            if (timeInMs == 0)
                timeInMs = 200;
            else
                timeInMs = timeInMs * 1000;

            // OPTION_CLOSEST asks for the frame nearest the time rather than the nearest sync
            // frame. A null frame returns false so the caller moves to its next try.
            Bitmap frame = retriever.getFrameAtTime(timeInMs, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
            if (frame == null)
                return false;

            // Applies the container's rotation metadata, so saved frames are stored already
            // rotated.
            if (rotate != 0) {
                Matrix mt = new Matrix();
                mt.postRotate(rotate);
                frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), mt, true);
            }

            mSaveMgr.setFileToInt(frame, filenameToSave, 100, EXT);
            return true;
        }

        @Override
        public void run() {
            if (isCancel)
                return;

            // The extraction stage always restarts at frame 0 even though frameStep is saved. It
            // ends by jumping straight to CREATE_THUMBNAIL.
            if (ump.step == WAITING_TO_UPLOAD || ump.step == VIDEO_SOURCE_EXTRACTING) {
                //extract
                ump = mPrefMgr.update(ump, ump.id, VIDEO_SOURCE_EXTRACTING, ump.frameStep);
                sendBroadcast(ump.id, VIDEO_SOURCE_EXTRACTING, prg);

                // Extraction owns the first 60 percent, and prg restarts at 0.
                sectionPrg = 60;
                prg = 0;

                Uri videoUri = Uri.parse(ump.src);
                FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
                retriever.setDataSource(getApplicationContext(), videoUri);

                String durationStr = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
                String rotateStr = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ROTATE);
                // A missing rotation tag means no rotation.
                int rotate = TextUtils.isEmpty(rotateStr) ? 0 : Integer.parseInt(rotateStr);
                int duration = (int)Long.parseLong(durationStr);

                // Uses the trimmed range unless it is 1000 ms or less, which includes an unset or
                // reversed range; then the whole video is used. It is capped at the real duration.
                // Start 2000 and end 8000 give 6000.
                int actualDuration = ump.endPosInMs - ump.startPosInMs;
                if(actualDuration <= 1000) {
                    actualDuration = duration;
                }

                actualDuration = Math.min(duration, actualDuration);

                // Integer division: 6000 ms over 24 frames gives 250 ms, and realStep below is
                // 250/(3+1) = 62 ms.
                int frameStepInMs = actualDuration / ump.frameRate;
                final int nTry = 3;
                final int realStep = frameStepInMs / (nTry + 1);
                int nRealFrame = 0;
                for (int i=0; i<ump.frameRate; i++) {
                    float bestSharpness = 0;
                    String filename = ump.id + "_" + i + ".jpg";
                    // Frame i is sampled at the range start plus i steps; with start 2000 and step
                    // 250, frame 3 is at 2750.
                    int time = ump.startPosInMs + i * frameStepInMs;
                    // tries the frame time first, then one step before and one step after it
                    int step = 0;
                    int j = 0;
                    for (; j<nTry; j++) {
                        int odd = j % 2;
                        step += odd;
                        int pad = (odd == 0) ? realStep * step : realStep * step * -1;
                        // A candidate outside 0..duration is skipped but still uses up one of the
                        // three tries.
                        if (time + pad < 0)
                            continue;
                        if (time + pad > duration)
                            continue;

                        // Each candidate is written to one temporary file and scored. A score
                        // above the best so far renames it onto the frame's file, replacing the
                        // earlier pick.
                        if (extractAndSave(retriever, time + pad, "tmp_extract_video_source_frame.jpg", rotate)) {
                            float sharpness = mImgProcessing.detectImageSharpness_("tmp_extract_video_source_frame.jpg");
                            if (sharpness > bestSharpness) {
                                bestSharpness = sharpness;
                                mSaveMgr.getFileFromInt("tmp_extract_video_source_frame.jpg").renameTo(mSaveMgr.getFileFromInt(filename));
                            }

                            // Removes the temporary file when it was not renamed; after a rename
                            // there is nothing left to delete.
                            mSaveMgr.getFileFromInt("tmp_extract_video_source_frame.jpg").delete();

                            // A score of 70 or more ends the search for this frame early.
                            if (sharpness >= 70)
                                break;
                        }
                    }

                    // A frame counts as real only if some candidate scored above 0; otherwise no
                    // file is kept for that index.
                    if (bestSharpness > 0) {
                        nRealFrame += 1;
                    }

                    // Each frame adds 60/frameRate, so 24 frames add 2.5 each.
                    prg += sectionPrg / ump.frameRate ;
                    sendBroadcast(ump.id, VIDEO_SOURCE_EXTRACTING, prg);
                }
                retriever.release();

                // move the real frames down to the lowest indices, keeping their order
                int nKept = 0;
                for (int i=0; i<ump.frameRate; i++) {
                    File frameFile = mSaveMgr.getFileFromInt(ump.getFilename() + "_" + i + EXT);
                    if (!frameFile.exists())
                        continue;
                    // Renaming happens only after a gap. If frames 0, 2 and 3 exist, 2 becomes 1
                    // and 3 becomes 2, leaving nKept at 3.
                    if (i != nKept)
                        frameFile.renameTo(mSaveMgr.getFileFromInt(ump.getFilename() + "_" + nKept + EXT));
                    nKept += 1;
                }

                // fill missing frames with the nearest existing neighbour
                for (int i=0; i<ump.frameRate; i++) {
                    String filenameToFill = ump.getFilename() + "_" + i;
                    if (mSaveMgr.isFileExist(filenameToFill + EXT))
                        continue;

                    int s = 0;
                    // Probes offsets +1, -1, +2, -2 and so on, up to +8 and -7. Files filled
                    // earlier count as existing, so a run of missing tail frames copies down the
                    // chain. If none is found in range, the gap stays.
                    for (int di=1; di<16; di++) {
                        int odd = di % 2;
                        s += odd;
                        int pad = (odd == 1) ? s : s * -1;
                        int j = i + pad;
                        if (j < 0)
                            continue;
                        if (j >= ump.frameRate)
                            continue;

                        String fileExisted = ump.getFilename() + "_" + j;
                        if (!mSaveMgr.isFileExist(fileExisted + EXT))
                            continue;

                        mSaveMgr.copyFile(mSaveMgr.getFile(fileExisted, EXT), mSaveMgr.getFile(filenameToFill, EXT));
                        break;
                    }
                }

                // Later stages use only the real frames; filled copies above nRealFrame are not
                // resized or zipped. The thumbnail is the middle frame, for example 24 real frames
                // give 12.
                ump.frameRate = nRealFrame;
                ump.thumbnailFrameNumber = nRealFrame / 2;
                ump.step = CREATE_THUMBNAIL;
                ump.frameStep = 0;

                // Stores the real frame count on the model record before the DTO is saved.
                DbInteractor.getInstance().updateVideoSourceModel(ump.id, nRealFrame);

                ump = mPrefMgr.update(ump);
            }

            if (isCancel)
                return;

            // This stage does no work; it only advances to CREATE_MULTI_SIZE.
            if (ump.step == CREATE_THUMBNAIL) {
                if (isCancel)
                    return;

                ump.step = CREATE_MULTI_SIZE;
                ump.frameStep = 0;
                ump = mPrefMgr.update(ump);
            }

            if (isCancel)
                return;

            // Resizing owns 60–70 percent, split across size keys and frames. Two sizes and 24
            // frames add 5/24 ≈ 0.208 per frame. A resized file already on disk is kept, so a
            // restart skips finished work.
            if (ump.step == CREATE_MULTI_SIZE) {
                prg = 60;
                sectionPrg = 10.0f / ump.sizes.size();
                for (String key : ump.sizes.keySet()) {
                    if (isCancel)
                        return;

                    int rez = ump.getRezOfSize(key);
                    for (int i=0; i<ump.frameRate; i++) {
                        if (isCancel)
                            return;

                        String src = ump.getFilename() + "_" + i;
                        String dst = key + "_" + ump.getFilename() + "_" + i;

                        if (!mSaveMgr.isFileExist(dst + EXT)) {
                            mImgProcessing.resize_single_by_rez_(src, dst, EXT, rez,
                                    mPrefMgr.getModelUploadQuality());

                            if (isCancel)
                                return;
                        }

                        prg += sectionPrg / ump.frameRate;
                        sendBroadcast(ump.id, CREATE_MULTI_SIZE, prg);
                    }
                }

                ump.step = CREATE_ZIP;
                ump.frameStep = 0;
                ump = mPrefMgr.update(ump);
            }

            if (isCancel)
                return;

            // Zips with the fixed ".jpg" extension and the reduced frameRate.
            if (ump.step == CREATE_ZIP) {
                mImgProcessing.zip_package(ump.getFilename(), EXT, ump.getZipFilename(), ump.frameRate, new ArrayList<String>(ump.sizes.keySet()), null);

                if (isCancel)
                    return;

                ump.step = INIT_MODEL_INFO;
                ump.frameStep = 0;
                ump = mPrefMgr.update(ump);
            }

            if (isCancel)
                return;

            // Image info reads frame 0 of each size and the zip length, so it must follow the zip
            // stage.
            if (ump.step == INIT_MODEL_INFO) {
                updateModelImageInfo(ump);
                if (isCancel)
                    return;

                ump.step = UPLOAD_FILE;
                ump.frameStep = 0;
                ump = mPrefMgr.update(ump);
            }

            if (isCancel)
                return;

            // Upload progress is mapped into the final 70–100 band.
            sectionPrg = 30;
            prg = 70;
            if (mSaveMgr.isFileExist(ump.getZipFilename())) {
                final File zipFile = mSaveMgr.getFileFromInt(ump.getZipFilename());
                StorageRef.getInstance().getModelFileStorage(ump.getZipFilename()).putFile(Uri.fromFile(zipFile))
                        .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                                Log.d("service", "uploading");
                                float c = sectionPrg * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
                                sendBroadcast(ump.id, UPLOAD_IN_PROCESS, prg + c);
                            }
                        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // On success the zip and the file at ump.src are deleted before the model
                        // is marked uploaded.
                        zipFile.delete();
                        new File(ump.src).delete();
                        DbInteractor.getInstance().setModelIsUploaded(ump);
                        sendBroadcast(ump.id, UPLOAD_SUCCESS, 100);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        sendBroadcast(ump.id,UPLOAD_FAILED, -1);
                    }
                });
            } else {
                sendBroadcast(ump.id, UPLOAD_REMOVE, -1);
            }

        }

        /**
         * Sets the flag the worker checks between steps; an upload already started still completes
         * or fails on its own.
         */
        public void interrupt() {
            Log.d("thread", "stop");
            isCancel = true;
        }
    }

    /**
     * Automotive pipeline. Frames are named by the frame numbers in spinFrames rather than a 0..n
     * range, and image stages run only when contain360SpinFrames is set. The zip bundles
     * fileAttachments through zipAutomotivePackage. Each stage saves the next step and broadcasts
     * it, so listeners see the stage order.
     */
    private class SavingAutomotiveThread implements Runnable{
        private UploadModelDTO ump;
        private boolean isCancel = false;

        private float prg = 0.0f;
        private float sectionPrg = 0;

        private final String EXT = ".jpg";

        public SavingAutomotiveThread(UploadModelDTO uploadModelDTO) {
            ump = uploadModelDTO;
        }

        @Override
        public void run() {
            if (isCancel)
                return;

            // No frames are extracted here. This stage only records frame count and thumbnail on
            // the model when spin frames exist, sets progress to 10 and moves to color correction.
            if (ump.step == WAITING_TO_UPLOAD || ump.step == VIDEO_SOURCE_EXTRACTING) {
                //extract
                ump = mPrefMgr.update(ump, ump.id, VIDEO_SOURCE_EXTRACTING, ump.frameStep);
                sendBroadcast(ump.id, VIDEO_SOURCE_EXTRACTING, prg);

                sectionPrg = 0;
                prg = 10;

                if (ump.contain360SpinFrames) {
                    DbInteractor.getInstance().updateAutomotiveModel(ump.id, ump.frameRate, ump.thumbnailFrameNumber);
                }

                ump.step = ADJUST_COLOR_CORRECTION;
                ump.frameStep = 0;
                ump = mPrefMgr.update(ump);
                sendBroadcast(ump.id, ump.step, prg);
            }

            if (isCancel)
                return;

            // Walks spinFrames by index from the saved frameStep and saves k+1 after each one, so
            // a restart resumes there. Missing frame files are skipped.
            if (ump.step == ADJUST_COLOR_CORRECTION) {
                if (ump.contain360SpinFrames && ump.colorCorrection != 0) {
                    sectionPrg = 10;
                    for (int k = ump.frameStep; k < ump.spinFrames.size(); k++) {
                        UpFile upFile = ump.spinFrames.get(k);
                        if (isCancel)
                            return;

                        String src = ump.getFilename() + "_" + upFile.getFrame();
                        if (mSaveMgr.isFileExist(src + ".jpg"))
                            mImgProcessing.colorCorrection_(src, src, ".jpg", ump.colorCorrection);

                        if (isCancel)
                            return;

                        ump = mPrefMgr.update(ump, ump.id, ADJUST_COLOR_CORRECTION, k + 1);
                    }

                    // Progress is added once after the loop, not per frame: 10/frameRate, so 36
                    // frames add about 0.278 for the whole stage.
                    prg += sectionPrg / ump.frameRate;
                    sendBroadcast(ump.id, ump.step, prg);
                }

                ump.step = ADJUST_GLO;
                ump.frameStep = 0;
                ump = mPrefMgr.update(ump);
                sendBroadcast(ump.id, ump.step, prg);
            }

            if (isCancel)
                return;

            // Same pattern as color correction, applying glo in place to each spin frame that
            // exists.
            if (ump.step == ADJUST_GLO) {
                if (ump.contain360SpinFrames && ump.glo != 0) {
                    sectionPrg = 10;
                    for (int k = ump.frameStep; k < ump.spinFrames.size(); k++) {
                        UpFile upFile = ump.spinFrames.get(k);
                        if (isCancel)
                            return;

                        String src = ump.getFilename() + "_" + upFile.getFrame();
                        if (mSaveMgr.isFileExist(src + ".jpg"))
                            mImgProcessing.glo_(src, src, ".jpg", ump.glo);

                        if (isCancel)
                            return;

                        ump = mPrefMgr.update(ump, ump.id, ADJUST_GLO, k + 1);
                    }

                    prg += sectionPrg / ump.frameRate;
                    sendBroadcast(ump.id, ump.step, prg);
                }

                ump.step = CREATE_THUMBNAIL;
                ump.frameStep = 0;
                ump = mPrefMgr.update(ump);
                sendBroadcast(ump.id, ump.step, prg);
            }

            if (isCancel)
                return;

            // This stage does no work; it only advances to CREATE_MULTI_SIZE.
            if (ump.step == CREATE_THUMBNAIL) {
                if (isCancel)
                    return;

                ump.step = CREATE_MULTI_SIZE;
                ump.frameStep = 0;
                ump = mPrefMgr.update(ump);
            }

            if (isCancel)
                return;

            // Each size key adds (10/number of keys)/frameRate once after its frames. A frame is
            // resized only when its source exists and its resized file does not, so a restart
            // skips finished files.
            if (ump.step == CREATE_MULTI_SIZE) {
                sectionPrg = 10.0f / ump.sizes.size();
                if (ump.contain360SpinFrames) {
                    for (String key : ump.sizes.keySet()) {
                        if (isCancel)
                            return;

                        int rez = ump.getRezOfSize(key);
                        for (UpFile upFile : ump.spinFrames) {
                            if (isCancel)
                                return;

                            String src = ump.getFilename() + "_" + upFile.getFrame();
                            String dst = key + "_" + ump.getFilename() + "_" + upFile.getFrame();

                            if (mSaveMgr.isFileExist(src + ".jpg") && !mSaveMgr.isFileExist(dst + ".jpg")) {
                                mImgProcessing.resize_single_by_rez_(src, dst, ".jpg", rez,
                                        mPrefMgr.getModelUploadQuality());

                                if (isCancel)
                                    return;
                            }
                        }
                        prg += sectionPrg / ump.frameRate;
                        sendBroadcast(ump.id, ump.step, prg);
                    }
                }

                ump.step = DOWNLOAD_PROMOTIONAL;
                ump.frameStep = 0;
                ump = mPrefMgr.update(ump);
                sendBroadcast(ump.id, ump.step, prg);
            }

            if (isCancel)
                return;

            // This stage does no work; it only advances to CREATE_ZIP.
            if (ump.step == DOWNLOAD_PROMOTIONAL) {
                ump.step = CREATE_ZIP;
                ump.frameStep = 0;
                ump = mPrefMgr.update(ump);
            }

            if (isCancel)
                return;

            // The zip is built from the zip name and fileAttachments.
            if (ump.step == CREATE_ZIP) {
                mImgProcessing.zipAutomotivePackage(ump.getZipFilename(), ump.fileAttachments);
                if (isCancel)
                    return;

                ump.step = INIT_MODEL_INFO;
                ump.frameStep = 0;
                ump = mPrefMgr.update(ump);
            }

            if (isCancel)
                return;

            // Image info follows the zip because it reads the zip's length. The attachments are
            // deleted once zipped, and only then is the step saved as UPLOAD_FILE.
            if (ump.step == INIT_MODEL_INFO) {
                if (ump.contain360SpinFrames)
                    updateModelImageInfo2(ump);
                for (UpFile u : ump.fileAttachments)
                    new File(u.getPath()).delete();

                if (isCancel)
                    return;

                ump.step = UPLOAD_FILE;
                ump.frameStep = 0;
                ump = mPrefMgr.update(ump);
            }

            if (isCancel)
                return;

            // The upload receives whatever percent remains.
            sectionPrg = 100 - prg;
            if (mSaveMgr.isFileExist(ump.getZipFilename())) {
                final File zipFile = mSaveMgr.getFileFromInt(ump.getZipFilename());
                StorageRef.getInstance().getModelFileStorage(ump.getZipFilename()).putFile(Uri.fromFile(zipFile))
                        .addOnProgressListener(taskSnapshot -> {
                            float c = sectionPrg * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
                            sendBroadcast(ump.id, UPLOAD_IN_PROCESS, prg + c);

                            // c is the share of sectionPrg, not a percent of bytes, so it reaches
                            // 80 only when sectionPrg is above 80. With prg at 10 it passes 80 at
                            // about 89 percent of the bytes. The flag is cleared and saved before
                            // the post is written, so the success listener does not write it
                            // again.
                            if (ump.isRecapture && c >= 80) {
                                ump.isRecapture = false;
                                ump = mPrefMgr.update(ump);

                                DbInteractor.getInstance().updateModelPost(ump.id, ump.recapturePost);
                            }

                            Log.d("service", "uploading:" + c);
                        })
                        .addOnSuccessListener(taskSnapshot -> {
                            // Writes the staged recapture post here if the progress listener never
                            // reached its threshold.
                            if (ump.isRecapture) {
                                ump.isRecapture = false;
                                ump = mPrefMgr.update(ump);

                                DbInteractor.getInstance().updateModelPost(ump.id, ump.recapturePost);
                            }

                            // The model is marked uploaded before the source file and zip are
                            // deleted; the success broadcast then ends the job.
                            DbInteractor.getInstance().setAutomotiveModelUploaded(ump);
                            new File(ump.src).delete();
                            zipFile.delete();
                            sendBroadcast(ump.id, UPLOAD_SUCCESS, 100);
                        })
                        .addOnFailureListener(e -> sendBroadcast(ump.id, UPLOAD_FAILED, -1));
            } else {
                sendBroadcast(ump.id, UPLOAD_REMOVE, -1);
            }
        }

        /**
         * Sets the flag the worker checks between steps; the upload listeners above never read it.
         */
        public void interrupt() {
            Log.d("thread", "stop");
            isCancel = true;
        }
    }
}
