/*
 * Builds an animated GIF from a model's stored frame images on a background task, then removes the
 * scaled frame copies and can copy the result to public storage. onPreExecute sets the output name
 * and the frame name prefix that resizeFrame, generateGif and deleteResizedFrame share, so it must
 * run before doInBackground. Each frame gets a scaled copy if it has none, is loaded back,
 * watermarked and added to an in-memory encoder.
 */
package com.selvefen.glo3d.export.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.export.ExportType;
import com.selvefen.glo3d.export.WatermarkData;
import com.selvefen.glo3d.export.model.thirdparty.AnimatedGifEncoder;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.SaveManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ExportGif extends ExportImage {

    protected final ImageProcessing mImageProcessing;
    protected boolean addReverse;
    protected float speed;
    /**
     * Prefix of the scaled frame files, built from the model file name and size; frame n is stored
     * as prefix_n plus the pack's extension.
     */
    protected String mFrameFilename;


    public ExportGif(Context context, boolean savePublicly, WatermarkData watermarkData, SaveManager saveManager, ModelPack modelPack,
                     float speed, boolean addReverse, int size, IExportCallBack callBack) {
        super(context, savePublicly, watermarkData, saveManager, modelPack, size, callBack);
        mImageProcessing = new ImageProcessing(context);
        this.speed = speed;
        this.addReverse = addReverse;
    }

    //region Generate the Gif

    @Override
    protected void onPreExecute() {
        exportType = ExportType.Gif;
        finalFilename = "glo_gif__" + mSize + exportType.getExtension();
        mFrameFilename = modelPack.getFileName() + "_" + mSize;
        mExternalPath = getBaseExternalPath();
    }

    @Override
    protected Uri doInBackground(Void... voids) {
        generateGif();
        deleteResizedFrame();
        saveExport();

        return getInternalUri();
    }

    private void generateGif() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setRepeat(0);
        encoder.start(bos);

        int stepdirection = 1;

        int firstframe = modelPack.firstFrame, lastframe = modelPack.lastFrame;
        // Number of frames to emit: each enabled frame once, or twice when the reversed pass is
        // added. Both the delay and the progress figures depend on it.
        int totallength = modelPack.getEnableFrame() * (addReverse ? 2 : 1);
        // frame delay: spread 5600 over all frames, at most 120 per frame
        int divide;
        // Example: 20 frames give 2400, which is under 5600, so each frame gets 5600/20 = 280. 50
        // frames give 6000, so each frame gets 120.
        if (totallength * 120 < 5600) {
            divide = 5600 / totallength;
        } else {
            divide = 120;
        }

        // A higher speed shortens each delay: 280 at speed 2 becomes 140.
        int duration = Math.round(divide / speed);

        int currentposition = firstframe;
        int doingposition = 0;
        while (!isCanceled) {
            resizeFrame(mSize, currentposition);

            // Progress counts two steps per frame, so after frame k of N it reads k/N of 100. The
            // half step marks the frame that is being loaded.
            float progressRatio = ((float) (doingposition + 1) * 100) / (totallength * 2);
            publishProgress(progressRatio);
            if (isCanceled()) break;

            Bitmap tmpBmp = saveManager.getBitmapFromInt(mFrameFilename + "_" + currentposition + modelPack.getExt());

            // A frame whose file could not be read is skipped and the export goes on; progress
            // still advances.
            if (tmpBmp != null) {
                Bitmap bitmap = drawWatermark(tmpBmp);
                encoder.setDelay(duration);
                encoder.addFrame(bitmap);
            }
            doingposition += 2;
            progressRatio = ((float) doingposition * 100) / (totallength * 2);
            publishProgress(progressRatio);
            if (isCanceled) break;

            currentposition += stepdirection;
            // With frames 0 to 3 and reverse on, the order is 0,1,2,3,3,2,1,0. Stepping past the
            // last frame steps back onto it and turns around. Without reverse, passing the last
            // frame ends the loop.
            if (currentposition > lastframe && addReverse) {
                currentposition--;
                stepdirection = -1;
            }
            if (currentposition > lastframe || currentposition < firstframe) {
                break;
            }
        }

        // The encoder is finished even after a cancel, but its bytes are stored only when the task
        // was not canceled.
        encoder.finish();
        if (!isCanceled()) {
            saveManager.setFileToInt(bos.toByteArray(), finalFilename);
            publishProgress(100.0f);
        }

        try {
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales so the longer side equals mSize and keeps the aspect ratio: 800x600 with mSize 400
     * gives 400x300, and 600x800 gives 300x400.
     */
    protected Bitmap optimizeFrame(Bitmap tmpBmp, int mSize) {
        float ratio = (float) tmpBmp.getWidth() / (float) tmpBmp.getHeight();
        int destWidth, destHeight;
        if (ratio > 1) {
            destWidth = mSize;
            destHeight = (int) ((float) destWidth / ratio);
        } else {
            destHeight = mSize;
            destWidth = (int) ((float) destHeight * ratio);
        }
        return Bitmap.createScaledBitmap(tmpBmp, destWidth, destHeight, true);
    }

    //endregion

    protected void resizeFrame(int mSize, int frameNum) {
        // check original frame exist
        String specificSizeFileName = modelPack.getSpecificSizeFileName(mSize);
        String orgFilename = specificSizeFileName + "_" + frameNum;
        if (!saveManager.isFileExist(orgFilename + modelPack.getExt())) return;

        // check resize frame exist or not
        String resizePath = mFrameFilename + "_" + frameNum;
        if (saveManager.isFileExist(resizePath + modelPack.getExt())) return;

        // Reached only when the size-specific source frame exists and no scaled copy does, so
        // repeated calls for the same frame do the work once.
        mImageProcessing.resize_single_by_rez_(orgFilename, resizePath, modelPack.getExt(), mSize * mSize, 78);
    }

    protected void resize(int mSize) {
        String specificSizeFileName = modelPack.getSpecificSizeFileName(mSize);
        mImageProcessing.resize_by_rez_(specificSizeFileName, mFrameFilename, modelPack.getExt(), modelPack.frameRate, mSize * mSize, 78);
    }

    /**
     * Deletes the scaled copies for frame indices 0 to frameRate minus one. It runs after encoding
     * because generateGif reads those files.
     */
    protected void deleteResizedFrame() {
        for (int i = 0; i < modelPack.frameRate; i++) {
            File jpg = saveManager.getFileFromInt(mFrameFilename + "_"
                    + i + modelPack.getExt());
            jpg.delete();
        }
    }

    //region Saving related

    protected boolean save(Bitmap bitmap) {
        // Returns false without writing when public saving is off or the task was canceled;
        // otherwise the file name takes the model id, the size and an mp4 or gif tag.
        if (!saveExportInDownload || isCanceled()) return false;

        String filename = modelPack.id
                + "_" + mSize
                + "_" + ((exportType == ExportType.Mp4) ? "mp4" : "gif") + modelPack.getExt();
        String pathname = saveManager.getFileFromDownload(filename).getAbsolutePath();

        saveManager.saveBitmap(bitmap, pathname);

        return true;
    }

    //endregion

}
