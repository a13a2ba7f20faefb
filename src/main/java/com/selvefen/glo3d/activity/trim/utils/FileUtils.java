// Stands in for the VideoTrimmer library's FileUtils (only getSize is used).
package com.selvefen.glo3d.activity.trim.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;

public class FileUtils {

    /**
     * Size in bytes of the file behind uri (file path, file:// or content://); 0 when unknown.
     */
    public static long getSize(Context context, Uri uri) {
        if (uri == null) return 0;
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath() == null ? 0 : new File(uri.getPath()).length();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
        } catch (Exception ignored) {
        }
        // Providers without a SIZE column: ask the descriptor.
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd != null) return Math.max(0, pfd.getStatSize());
        } catch (Exception ignored) {
        }
        return 0;
    }
}
