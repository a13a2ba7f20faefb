/*
 * Lets export tasks report progress, the finished file's Uri and path, or cancellation, to their
 * caller.
 */
package com.selvefen.glo3d.export.model;

import android.net.Uri;

import com.selvefen.glo3d.export.ExportType;

public interface IExportCallBack {
    void onExportReady(Uri uri, String path, ExportType exportType);

    void onExportProgress(ExportType exportType, float progress);

    void onExportCancel();
}
