/*
 * Exports every frame of a model at one size by copying them from internal storage into a freshly
 * recreated external folder. onPreExecute sets the export type and names. doInBackground performs
 * the copies, records the folder in mExternalUri and returns null.
 */
package com.selvefen.glo3d.export.model;

import android.content.Context;
import android.net.Uri;

import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.export.ExportType;
import com.selvefen.glo3d.export.WatermarkData;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.SaveManager;

import java.io.File;

public class ExportAllFrames extends ExportImage {

    protected final ImageProcessing mImageProcessing;
    protected String mFrameFilename;

    public ExportAllFrames(Context context, boolean hasWatermark, WatermarkData watermarkData, SaveManager saveManager, ModelPack modelPack, int size, IExportCallBack exportCallBack) {
        super(context, hasWatermark, watermarkData, saveManager, modelPack, size, exportCallBack);
        mImageProcessing = new ImageProcessing(context);
    }

    @Override
    protected void onPreExecute() {
        exportType = ExportType.Jpeg;
        finalFilename = modelPack.getFileName() + "_" + mSize + exportType.getExtension();
        mFrameFilename = modelPack.getFileName() + "_" + mSize;
        mExternalPath = getBaseExternalPath() + "AllFrames\\";
    }

    @Override
    protected Uri doInBackground(Void... voids) {
        publishProgress(50f);
        String directoryName = modelPack.getModelFullName() + File.separator + "AllFrames";
        String srcPath;
        String exportPath;
        String dstFile;
        String filename;

        exportPath = saveManager.recreateExternalPath(directoryName, true);
        mExternalUri = Uri.fromFile(new File(exportPath));

        // Both bounds are inclusive: firstFrame 0 and lastFrame 35 copy 36 files, and no file is
        // copied when lastFrame is below firstFrame.
        for (int i = modelPack.firstFrame; i <= modelPack.lastFrame; i++) {
            filename = modelPack.getSpecificSizeFileName(mSize) + "_" + (i);
            srcPath = saveManager.getIntPath() + File.separator + filename + modelPack.getExt();
            // Each copy is named by the current time in milliseconds and the frame index.
            dstFile = exportPath + File.separator + System.currentTimeMillis() + "_" + (i) + modelPack.getExt();
            saveManager.copyImageFromInToExt(srcPath, dstFile);
        }

        publishProgress(50f);
        // The second 50 repeats the first; 100 follows only when the task was not canceled.
        if (!isCanceled) publishProgress(100f);
        return null;
    }
}
