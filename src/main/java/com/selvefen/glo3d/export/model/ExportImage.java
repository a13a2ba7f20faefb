/*
 * Runs one export as an Android AsyncTask and holds the steps that the GIF, video and WebP exports
 * reuse. By default it takes the model's thumbnail frame at the requested size, draws the
 * watermark on it and stores it internally under finalFilename. When public saving was asked for,
 * it copies the file to a timestamped name in the model's external folder. Progress and the result
 * reach the caller through IExportCallBack on the main thread, and cancellation is a plain flag
 * that the background steps poll.
 */
package com.selvefen.glo3d.export.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;

import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.export.ExportType;
import com.selvefen.glo3d.export.WatermarkData;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;

import java.io.File;

public class ExportImage extends AsyncTask<Void, Float, Uri> {

    protected final Context context;
    protected final SaveManager saveManager;
    protected final ModelPack modelPack;
    protected IExportCallBack callBack;
    protected boolean saveExportInDownload;
    /**
     * Set by setCancel and read by the background loops; it is separate from AsyncTask's own
     * cancel state.
     */
    protected boolean isCanceled = false;

    protected ExportType exportType;
    protected CopyRightWatermark mCopyRightWatermark;
    protected final int mSize;
    protected PrefManager mPrefMgr;
    protected Uri mExternalUri;
    protected String mExternalPath;
    protected String finalFilename;
    protected WatermarkData mCustomWatermark;

    public ExportImage(Context context, boolean savePublicly, WatermarkData watermarkData, SaveManager saveManager, ModelPack modelPack,
                       int size, IExportCallBack callBack) {
        this.context = context;
        this.saveManager = saveManager;
        this.modelPack = modelPack;
        this.callBack = callBack;
        mPrefMgr = new PrefManager(context);
        saveExportInDownload = savePublicly;
        mCustomWatermark = watermarkData;
        mSize = size;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCancel() {
        isCanceled = true;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, which needs exportType and finalFilename
        // already set; subclasses replace both.
        exportType = ExportType.Jpeg;
        finalFilename = "export_"+modelPack.getFileName() + "_0" + exportType.getExtension();
    }

    @Override
    protected Uri doInBackground(Void... voids) {
        publishProgress(50f);

        String intSourcePath = modelPack.getSpecificSizeFileName(mSize) + "_" + modelPack.thumbFrameNumber;
        Bitmap tmpBmp = saveManager.getBitmapFromInt(intSourcePath + modelPack.getExt());
        Bitmap finalBitmap = drawWatermark(tmpBmp);

        // Written at quality 100. saveExport then copies this internal file, so it must be written
        // first.
        saveManager.setFileToInt(finalBitmap, finalFilename, 100, modelPack.getExt());
        saveExport();
        if (!isCanceled) publishProgress(100.0f);
        return getInternalUri();
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        if (callBack != null) {
            callBack.onExportProgress(exportType, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Uri uri) {
        // Cleared so the watermark built on this task's canvas is not kept after the task ends.
        mCopyRightWatermark = null;
        if (!isCanceled()) {
            if (callBack != null) {
                // Without a public copy (saveExport not run or not asked for), the internal file
                // is what gets shared.
                callBack.onExportReady(mExternalUri != null ? mExternalUri : uri, mExternalPath, exportType);
            }
        }
        // Only one of ready or cancel is reported, chosen by the cancel flag when the task ends.
        if (isCanceled()) {
            if (callBack != null) {
                callBack.onExportCancel();
            }
        }
    }

    protected Uri getInternalUri() {
        File tmpImage = saveManager.getFileFromInt(finalFilename);

        String path = tmpImage.getAbsolutePath();
        return saveManager.getFileUri(path);
    }

    protected void saveExport() {
        if (!saveExportInDownload || isCanceled()) return;

        // The public copy is named by the current time in milliseconds plus the size, so each
        // export gets its own name.
        String filename = System.currentTimeMillis() + "_"
                + mSize + exportType.getExtension();
        String externalFilePath = saveManager.recreateExternalPath(modelPack.getModelFullName(), false) + File.separator + filename;
        String imageFromIntPath = saveManager.getFileFromInt(finalFilename).getAbsolutePath();
        // Setting mExternalUri here is what makes onPostExecute report the public copy instead of
        // the internal one.
        mExternalUri = saveManager.getFileUri(externalFilePath);
        saveManager.copyFile(imageFromIntPath, externalFilePath);
    }

    protected Bitmap drawWatermark(Bitmap tmpBmp) {
        // Works on a mutable ARGB_8888 copy and recycles the input, so callers must not use the
        // bitmap they passed in afterwards.
        Bitmap bitmap = tmpBmp.copy(Bitmap.Config.ARGB_8888, true);
        tmpBmp.recycle();


        Canvas canvas = new Canvas(bitmap);
        // Built once per task from the first frame's canvas and reused for later frames.
        if (mCopyRightWatermark == null) mCopyRightWatermark = new CopyRightWatermark(context, mSize, mCustomWatermark, canvas);
        mCopyRightWatermark.writeWatermark(canvas);

        return bitmap;
    }

    protected String getBaseExternalPath() {
        // Relative folder under Pictures, named after the model's folder and joined with
        // backslashes.
        return "\\Pictures" + "\\" + modelPack.getFolderName() + "\\";
    }
}
