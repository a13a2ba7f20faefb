// Stand-in for Firebase Storage's StorageReference: one object path, kept as <filesDir>/firebase-storage/<path>.
// As the server does, an uploaded model package ModelPics/<uid>/<id>.zip is unpacked into ModelPics/<uid>/<id>/.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StorageReference {
    private final Context context;
    private final String path;

    StorageReference(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    /** Takes one segment or a "/"-separated path; empty segments are dropped. */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(context, joined.toString());
    }

    /** Copies the Uri's content into this object, replacing any earlier one. */
    public UploadTask putFile(Uri uri) {
        File target = objectFile();
        File partial = new File(target.getPath() + ".part");
        // The copy runs at once on the calling thread, and the task comes back already finished,
        // where the real upload runs in the background and reports progress as it goes.
        try {
            if (path.isEmpty()) throw new IOException("Cannot upload to the storage root.");
            target.getParentFile().mkdirs();
            long size;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new FileNotFoundException(String.valueOf(uri));
                size = copy(in, partial);
            }
            if (!partial.renameTo(target)) throw new IOException("Cannot store " + path);
            if (path.matches("ModelPics/[^/]+/[^/]+\\.zip")) unpack(target, new File(target.getPath().replaceAll("\\.zip$", "")));
            return new UploadTask(new UploadTask.TaskSnapshot(size, size), null);
        } catch (IOException e) {
            partial.delete();
            return new UploadTask(null, new StorageException("Upload failed: " + e.getMessage(), e));
        }
    }

    /** Copies this object into the given file; fails when the object was never uploaded. */
    public FileDownloadTask getFile(File destination) {
        File source = objectFile();
        if (path.isEmpty() || !source.isFile())
            return new FileDownloadTask(null, new StorageException("Object does not exist at location.", null));
        // Like the upload, the download copies at once on the calling thread.
        try (InputStream in = new FileInputStream(source)) {
            File parent = destination.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            long size = copy(in, destination);
            return new FileDownloadTask(new FileDownloadTask.TaskSnapshot(size, size), null);
        } catch (IOException e) {
            return new FileDownloadTask(null, new StorageException("Download failed: " + e.getMessage(), e));
        }
    }

    /** The package's flat entries become objects of the model's folder. */
    private static void unpack(File zip, File folder) throws IOException {
        folder.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory()) copy(in, new File(folder, new File(e.getName()).getName()));
            }
        }
    }

    private File objectFile() {
        return new File(new File(context.getFilesDir(), "firebase-storage"), path);
    }

    private static long copy(InputStream in, File to) throws IOException {
        long total = 0;
        byte[] buffer = new byte[64 * 1024];
        try (OutputStream out = new FileOutputStream(to)) {
            for (int n; (n = in.read(buffer)) > 0; total += n) out.write(buffer, 0, n);
        }
        return total;
    }
}
