/*
 * Packs the model's stored WebP frames into a zip in the Download folder, without building a
 * single image or video. The size is passed as 0 and no internal output name is set.
 * doInBackground returns null and mExternalUri is never set, so onPostExecute hands the callback a
 * null Uri and a null path.
 */
package com.selvefen.glo3d.export.model;

import android.content.Context;
import android.net.Uri;

import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.export.ExportType;
import com.selvefen.glo3d.export.WatermarkData;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.ZipHelper;

import java.io.File;

@SuppressWarnings("Duplicates")
public class ExportWebpFrames extends ExportImage {
    private final String ext = ".webp";

    protected final ImageProcessing mImageProcessing;
    protected String mFrameFilename;

    public ExportWebpFrames(Context context, boolean savePublicly, WatermarkData watermarkData, SaveManager saveManager,
                            ModelPack modelPack, IExportCallBack callBack) {
        super(context, savePublicly, watermarkData, saveManager, modelPack, 0, callBack);
        mImageProcessing = new ImageProcessing(context);
    }

    @Override
    protected void onPreExecute() {
        exportType = ExportType.WebP;
        finalFilename = null;
        mFrameFilename = null;
    }

    @Override
    protected Uri doInBackground(Void... voids) {
        publishProgress(50.f);

        String filename = System.currentTimeMillis() + "_webp.zip";
        String pathname = saveManager.getFileFromDownload(filename).getAbsolutePath();

        // One entry per frame from firstFrame to lastFrame inclusive; for example, frames 0 to 35
        // give 36 internal paths of the form id_n.webp.
        String[] filelist = new String[modelPack.lastFrame - modelPack.firstFrame + 1];
        int fileIndex = 0;
        for (int ii = modelPack.firstFrame; ii <= modelPack.lastFrame; ii++, fileIndex++) {
            String frameFilename = modelPack.id + "_" + ii + ext;
            filelist[fileIndex] = saveManager.getIntPath() + File.separator + frameFilename;
        }

        // retry zipping up to 5 times until the archive is valid
        for (int ii = 0; ii < 5; ii++) {
            // If all five checks fail, the loop ends and the last archive is left as it is.
            ZipHelper.zip(filelist, pathname);
            if (ZipHelper.isValid(pathname)) {
                break;
            }
        }

        publishProgress(70.f);

        // Cancel is not checked during zipping; it only holds back the final 100 report.
        if (!isCanceled) publishProgress(100.0f);
        return null;
    }
}
