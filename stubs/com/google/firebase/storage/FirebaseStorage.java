// Stand-in for Firebase Storage: objects kept as files under <filesDir>/firebase-storage/.
package com.google.firebase.storage;

import android.app.Application;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final Application app;

    private FirebaseStorage(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseStorage getInstance() {
        Application app;
        try {
            app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
        if (instance == null || instance.app != app) instance = new FirebaseStorage(app);
        return instance;
    }

    public StorageReference getReference() {
        // Objects are files under this app's files dir, not in a Cloud Storage bucket.
        return new StorageReference(app, "");
    }
}
