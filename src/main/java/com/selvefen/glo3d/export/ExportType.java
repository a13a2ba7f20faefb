/*
 * Lists export formats, each with a display label, a file extension and a MIME type; plain text
 * has an empty extension, and video and WebP use wildcard MIME types.
 */
package com.selvefen.glo3d.export;

public enum ExportType {
    PlainText("text","", "text/plain"),
    Jpeg("Image",".jpg", "image/jpeg"),
    Gif("GIF",".gif", "image/gif"),
    Mp4("Video",".mp4", "video/*"),
    WebP("WebP",".webp", "image/*");

    private final String label;
    private final String extension;
    private final String mimeType;

    ExportType(String label, String extension, String mimeType) {
        this.label = label;
        this.extension = extension;
        this.mimeType = mimeType;
    }

    public String getLabel() {
        return label;
    }

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }
}
