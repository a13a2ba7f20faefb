/*
 * Exports twelve evenly spaced frames of a model at one size by copying them from internal storage
 * into a freshly recreated external folder. onPreExecute sets the export type and names.
 * doInBackground then copies the frames, sets mExternalUri to the folder and returns null.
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

public class Export12ImageSet extends ExportImage {

    protected final ImageProcessing mImageProcessing;
    protected String mFrameFilename;

    public Export12ImageSet(Context context, boolean hasWatermark, WatermarkData watermarkData, SaveManager saveManager, ModelPack modelPack, int size, IExportCallBack exportCallBack) {
        super(context, hasWatermark, watermarkData, saveManager, modelPack, size, exportCallBack);
        mImageProcessing = new ImageProcessing(context);
    }

    @Override
    protected void onPreExecute() {
        exportType = ExportType.Jpeg;
        finalFilename = modelPack.getFileName() + "_" + mSize + exportType.getExtension();
        mFrameFilename = modelPack.getFileName() + "_" + mSize;
        mExternalPath = getBaseExternalPath() + "12ImageSet\\";
    }

    @Override
    protected Uri doInBackground(Void... voids) {
        int lengthImage = 12;
        // Integer division sets the frame step: frameRate 36 gives 3, copying frames 0, 3, ...,
        // 33. A frameRate below 12 gives 0, so all twelve copies are frame 0.
        int fps = modelPack.frameRate / lengthImage;
        publishProgress(50f);

        String directoryName = modelPack.getModelFullName() + File.separator + "12ImageSet";
        String sourcePath;
        String dstFile;
        String filename;

        String exportPath = saveManager.recreateExternalPath(directoryName, true);
        mExternalUri = Uri.fromFile(new File(exportPath));

        for (int i = 0; i < lengthImage; i++) {
            int index = (fps * i);
            filename = modelPack.getSpecificSizeFileName(mSize) + "_" + (index);
            sourcePath = saveManager.getIntPath() + File.separator + filename + modelPack.getExt();
            // Copies are named by the current time in milliseconds and the frame index, not by the
            // source name.
            dstFile = exportPath + File.separator + System.currentTimeMillis() + "_" + index + modelPack.getExt();
            saveManager.copyImageFromInToExt(sourcePath, dstFile);
        }

        publishProgress(50f);
        // Progress reaches 100 only when the task was not canceled.
        if (!isCanceled) publishProgress(100f);
        return null;
    }
}
