// Stand-in for Firebase Storage's UploadTask: the result of StorageReference.putFile.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(TaskSnapshot snapshot, Exception error) {
        super(snapshot, error);
    }

    /**
     * Carries only the byte counts, unlike Firebase's snapshot, which also gives the uploaded
     * file's metadata.
     */
    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            super(bytesTransferred, totalByteCount);
        }
    }
}
