package com.selvefen.glo3d.export.model;

import android.content.Context;
import android.net.Uri;

import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.export.ExportType;
import com.selvefen.glo3d.export.WatermarkData;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.SaveManager;

import java.io.File;
import java.util.List;

/**
 * Moves gallery items to an external folder: each file is copied, and then its internal original
 * is deleted.
 */
public class ExportGalleryImages extends ExportImage {

    private final String ext = ".jpg";
    protected final ImageProcessing mImageProcessing;
    protected String mFrameFilename;

    public ExportGalleryImages(Context context, boolean hasWatermark, WatermarkData watermarkData, SaveManager saveManager, ModelPack modelPack, IExportCallBack exportCallBack) {
        // Size is passed as 0 because gallery copies are named by time and index, with no size
        // suffix.
        super(context, hasWatermark, watermarkData, saveManager, modelPack, 0, exportCallBack);
        mImageProcessing = new ImageProcessing(context);
    }

    @Override
    protected void onPreExecute() {
        exportType = ExportType.Jpeg;
        // There is no single output file; the exported folder is reached only through
        // mExternalUri.
        finalFilename = null;
        mFrameFilename = null;
        mExternalPath = getBaseExternalPath() + "Gallery\\";
    }

    @Override
    protected Uri doInBackground(Void... voids) {
        publishProgress(60f);
        String directoryName = modelPack.getModelFullName() + File.separator + "Gallery";
        String srcPath;
        String exportPath;
        String dstFile;
        List<HotspotPack> gallery = modelPack.getGalleryItems(0, true);

        exportPath = saveManager.recreateExternalPath(directoryName, true);
        mExternalUri = Uri.fromFile(new File(exportPath));

        String filename;
        for (int i=0; i < gallery.size(); i++) {
            filename = gallery.get(i).getFilename();
            srcPath = saveManager.getIntPath() + File.separator + filename;
            // The destination name is the current time and the item's index plus ".jpg"; the
            // item's own filename is not kept.
            dstFile = exportPath + File.separator + System.currentTimeMillis() + "_" + i + ext;
            saveManager.copyImageFromInToExt(srcPath, dstFile);
            // remove the source file
            File f = new File(srcPath);
            // After this, the item no longer exists in internal storage, so a second export
            // downloads it again.
            if (f.exists()) f.delete();
        }

        publishProgress(70f);
        if (!isCanceled) publishProgress(100f);
        return null;
    }
}
