/*
 * Turns a URI from a file or document picker into a file name and a path to readable bytes.
 * getPath tries in order: the file scheme's own path, the storage or media document resolved to a
 * path through getDataColumn, and a direct DATA query for other content URIs. A found path is kept
 * only when the file can be read; otherwise copyToCache streams the content into the app cache
 * under a name from getFileName. Lookup failures are logged and fall through to the next step.
 */
package com.selvefen.glo3d.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File names and paths behind picker URIs.
 */
public class FileUtilsJ {

    private static final String TAG = "FileUtilsJ";

    /**
     * The display name of the picked file (e.g. "IMG_0012.jpg"), else the URI's last segment.
     */
    public static String getFileName(Context context, Uri uri) {
        // Only content URIs are queried for a display name; other schemes go straight to the last
        // path segment.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(0);
                    if (!TextUtils.isEmpty(name)) return name;
                }
            } catch (Exception e) {
                Log.e(TAG, "getFileName: " + e.getMessage());
            }
        }
        String last = uri.getLastPathSegment();
        if (last == null) return "";
        // A decoded document ID can still hold slashes, e.g. the last segment
        // "primary:DCIM/clip.mp4" gives "clip.mp4".
        int slash = last.lastIndexOf('/');
        return slash >= 0 ? last.substring(slash + 1) : last;
    }

    /**
     * A readable file path for the URI. file:// URIs give their path; media and external-storage
     * documents are resolved to the file they point to. When no readable file is found, the
     * content is copied into the app cache and that copy's path is returned. Null only when the
     * content cannot be read at all.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // File URIs are returned as they are, with no readability check.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();

        String path = null;
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String authority = uri.getAuthority();
                // Only the primary volume is mapped to a path; IDs on other volumes leave path
                // null and end in a cache copy.
                if ("com.android.externalstorage.documents".equals(authority)) {
                    // "primary:DCIM/clip.mp4"
                    String[] split = docId.split(":", 2);
                    // The limit of 2 keeps colons inside the relative path, and the length check
                    // covers IDs without a colon.
                    if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else if ("com.android.providers.media.documents".equals(authority)) {
                    // "video:1234"
                    String[] split = docId.split(":", 2);
                    Uri contentUri = null;
                    // For "video:1234" this picks the video table and appends row 1234. Other
                    // types leave contentUri null, and a non-numeric ID throws, which the catch
                    // turns into a cache copy.
                    if ("image".equals(split[0])) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    else if ("video".equals(split[0])) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    else if ("audio".equals(split[0])) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    if (contentUri != null && split.length > 1)
                        path = getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
                }
            } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                path = getDataColumn(context, uri);
            }
        } catch (Exception e) {
            Log.e(TAG, "getPath: " + e.getMessage());
        }

        // The DATA path may be missing or unreadable to this app, so only a readable file skips
        // the copy.
        if (path != null && new File(path).canRead()) return path;
        return copyToCache(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri) {
        // getColumnIndexOrThrow throws when the provider has no DATA column; the catch turns that
        // into null.
        String column = MediaStore.MediaColumns.DATA;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(cursor.getColumnIndexOrThrow(column));
        } catch (Exception e) {
            Log.e(TAG, "data column: " + e.getMessage());
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        // The millisecond prefix gives copies of same-named files, made at different moments,
        // different names.
        File out = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + getFileName(context, uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            // Without a stream there is nothing to copy, so the result is null.
            if (in == null) return null;
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
            return out.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "copy: " + e.getMessage());
            return null;
        }
    }
}
