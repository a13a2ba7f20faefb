// Stand-in for the Insta360 SDK's ExportImageParamsBuilder: where an image export reads and writes.
package com.arashivision.sdkmedia.export;

public class ExportImageParamsBuilder {
    String targetPath;
    String urlForExport;

    /** The camera's stills are already equirectangular panoramas, so the mode changes nothing. */
    public ExportImageParamsBuilder setExportMode(ExportUtils.ExportMode mode) {
        return this;
    }

    /** The simulated camera's two lenses need no seam fusion. */
    public ExportImageParamsBuilder setImageFusion(boolean fusion) {
        return this;
    }

    public ExportImageParamsBuilder setTargetPath(String path) {
        targetPath = path;
        return this;
    }

    /** Exports this file (a URL or a local path) instead of the work's first file. */
    public ExportImageParamsBuilder setUrlForExport(String url) {
        urlForExport = url;
        return this;
    }
}
