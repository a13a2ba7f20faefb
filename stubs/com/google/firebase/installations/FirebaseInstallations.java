// Stand-in for Firebase Installations: a random id made once per app install, kept in <filesDir>/firebase-installation-id.
package com.google.firebase.installations;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getId() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            File file = new File(app.getFilesDir(), "firebase-installation-id");
            // The id is a 32-hex-digit random UUID without dashes, unlike the real 22-character
            // installation id, and the Task is already finished.
            if (!file.isFile())
                Files.write(file.toPath(), UUID.randomUUID().toString().replace("-", "").getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
    }
}
